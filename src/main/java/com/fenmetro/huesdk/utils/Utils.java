package com.fenmetro.huesdk.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.fenmetro.huesdk.data.bridge.BridgeData;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class Utils {

    /**
     * WifiManager reports this when the SSID cannot be read.
     */
    private static final String UNKNOWN_SSID = "<unknown ssid>";

    private Utils() {}

    /**
     * Bodies go through Gson; methods may return a Call or an RxJava 1 Observable.
     */
    public static <T> T createRetrofitService(Class<T> serviceClass, String baseUrl) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build();
        return retrofit.create(serviceClass);
    }

    /**
     * The bridge is reached over plain HTTP at its stored IP address.
     */
    public static BridgeCommunicationService createServiceForBridge(BridgeData bridge) {
        return createRetrofitService(BridgeCommunicationService.class, "http://" + bridge.getIpAddress());
    }

    /**
     * For requests whose result nobody reads.
     */
    public static <T> Callback<T> emptyRetrofitCallback() {
        return new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
            }
        };
    }

    public static void requireNonNull(Object object) {
        if (object == null) {
            throw new NullPointerException();
        }
    }

    /**
     * True when the active network is a connected Wi-Fi or Ethernet one, where bridges can be
     * reached.
     */
    public static boolean isConnectedToLAN(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected()
                && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET);
    }

    /**
     * @return the SSID of the current Wi-Fi network as WifiManager gives it, null if there is none
     * or it cannot be read
     */
    public static String getCurrentSSID(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            return null;
        }
        String ssid = wifiInfo.getSSID();
        if (isStringEmpty(ssid) || UNKNOWN_SSID.equals(ssid)) {
            return null;
        }
        return ssid;
    }

    public static boolean isStringEmpty(String string) {
        return string == null || string.isEmpty();
    }
}
