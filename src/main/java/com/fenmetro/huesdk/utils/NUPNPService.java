/*
 * Retrofit definition of a GET request that returns discovered bridges as an RxJava Observable.
 */
package com.fenmetro.huesdk.utils;

import java.util.List;

import retrofit2.http.GET;

import rx.Observable;

interface NUPNPService {
    static final String SERVICE_ENDPOINT = "https://www.meethue.com/";

    @GET("api/nupnp")
    Observable<List<NUPNPResult>> load();
}
