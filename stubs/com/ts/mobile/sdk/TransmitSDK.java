// Stand-in for the vendor's mobile SDK (not served by any registry): only what this project calls.
package com.ts.mobile.sdk;

import android.content.Context;

public final class TransmitSDK {
    private static TransmitSDKXm instance;

    private TransmitSDK() {
    }

    /** A new application context starts a new SDK, which reads what that device stored. */
    public static synchronized void setApplicationContext(Context context) {
        instance = new TransmitSDKXm(context.getApplicationContext());
    }

    public static synchronized TransmitSDKXm getInstance() {
        if (instance == null) throw new IllegalStateException("setApplicationContext was not called");
        return instance;
    }
}
