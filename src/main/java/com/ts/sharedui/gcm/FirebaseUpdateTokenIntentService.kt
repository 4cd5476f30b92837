/*
 * The service's only work is to fetch the current FCM token and pass it to the SDK. newInstance
 * starts the service, but only when Play services report success. On its worker thread the service
 * checks again and calls updateToken(Looper). That call asks FirebaseInstanceId for the instance
 * ID without waiting for it. Its completion listener posts to the main looper, and there
 * updateToken(String?) hands a non-blank token to TransmitSDK.setPushToken. Every stage catches
 * and logs its exceptions rather than passing them on, so a failure at any step only leaves the
 * SDK token unchanged.
 */
package com.ts.sharedui.gcm

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.annotation.MainThread
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.iid.FirebaseInstanceId
import com.ts.mobile.sdk.TransmitSDK
import timber.log.Timber

/**
 * A [IntentService] that will use Google Play's [FirebaseInstanceId] in order to retrieve a new
 * FCM token and then update the current [TransmitSDK] instance by invoking [TransmitSDK.setPushToken].
 */
class FirebaseUpdateTokenIntentService : IntentService {

    /**
     * The name becomes the IntentService worker thread's name.
     */
    constructor() : super("AuthControlFCMRegistrationIntentService")
    constructor(name: String) : super(name)

    companion object {
        private val TAG = FirebaseUpdateTokenIntentService::class.java.name

        /**
         * Retrieves the current FCM token and updates the [TransmitSDK] instance by invoking
         * the [TransmitSDK.setPushToken]
         */
        fun updateToken(mainLooper: Looper) {
            try {
                // The request is asynchronous, so this method returns before any listener runs.
                // The outer try only covers registering the listeners, not exceptions thrown later
                // inside them.
                FirebaseInstanceId.getInstance().instanceId
                        .addOnCompleteListener {
                            try {
                                // The completion listener also fires on failure and cancellation.
                                // In those cases reading it.result inside the posted block throws,
                                // and the inner catch logs it. The hop to mainLooper satisfies the
                                // @MainThread contract of the String overload.
                                Handler(mainLooper).post {
                                    try {
                                        val token = it.result?.token
                                        updateToken(token)
                                    } catch (ex: Exception) {
                                        Timber.e(ex, "updateToken: result is null")
                                    }

                                }
                            } catch (ex: Exception) {
                                Timber.e(ex, "updateToken: Failed to retrieve push token")
                            }
                        }
                        .addOnFailureListener {
                            // A failed task also reaches the completion listener above, so a
                            // failure can be logged twice.
                            Timber.e(it, "updateToken: Failed to retrieve push token")
                        }
                        .addOnCanceledListener {
                            Timber.i("updateToken: Canceled to retrieve push token")
                        }
            } catch (ex: Exception) {
                Timber.e(ex, "updateToken: failed to fetch instance ID due to ${ex.message}")
            }
        }

        @MainThread
        fun updateToken(token: String?) {
            // Null, empty and whitespace-only tokens such as "  " are all skipped, so the SDK
            // never receives a blank token.
            if (token.isNullOrBlank().not()) {
                try {
                    Timber.d("updateToken: Received new token, updating SDK.")
                    // Any exception from getInstance or setPushToken is logged and swallowed, so
                    // the main-thread caller is not interrupted.
                    TransmitSDK.getInstance().setPushToken(token)
                } catch (ex: Exception) {
                    Timber.e(ex, "updateToken: Could not post token. Reason: ${ex.message}")
                }

            } else {
                Timber.d("updateToken: Received 'null' for token")
            }
        }

        /**
         * This method will register the current device for push notifications
         * only if Google Play services are available and enabled.
         *
         * @see hasGooglePlay
         */
        fun newInstance(context: Context) {
            if (context.hasGooglePlay) {
                Log.d(TAG, "Google play services are available, trying to get push token")
                context.startService(Intent(context, FirebaseUpdateTokenIntentService::class.java))
            } else {
                Log.w(TAG, "No google play services, push notifications are disabled.")
            }
        }

        // Only ConnectionResult.SUCCESS counts as available. Any other status, such as missing,
        // disabled or needing an update, yields false.
        val Context.hasGooglePlay: Boolean
            get() = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS
    }

    /**
     * Runs on the IntentService worker thread. The availability check is repeated here, so a start
     * that bypasses newInstance still does nothing on devices without Play services.
     */
    override fun onHandleIntent(intent: Intent?) {
        try {
            if (hasGooglePlay) updateToken(mainLooper)
        } catch (ex: Exception) {
            Timber.e(ex, "onHandleIntent: failed to handle intent due to ${ex.message}")
        }
    }
}
