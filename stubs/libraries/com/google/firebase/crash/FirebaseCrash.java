// Stand-in for Firebase Crash Reporting's FirebaseCrash.log: writes to the device log only; not the
// real library.
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {

	private static final String TAG = "FirebaseCrash";

	private FirebaseCrash() {
	}

	public static void log( String message ) {
		Log.i( TAG, message );
	}
}
