// Stand-in for Firebase Analytics (getInstance, logEvent, Event.APP_OPEN): events go to the device
// log only, nothing is sent; not the real library.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {

	private static final String TAG = "FirebaseAnalytics";
	private static FirebaseAnalytics instance;

	public static class Event {
		public static final String APP_OPEN = "app_open";
	}

	private FirebaseAnalytics() {
	}

	public static synchronized FirebaseAnalytics getInstance( Context context ) {
		if( instance == null )
			instance = new FirebaseAnalytics();
		return instance;
	}

	public void logEvent( String name, Bundle params ) {
		Log.d( TAG, name + " " + params );
	}
}
