/*
 * Sets up Firebase and the Transmit SDK when the app starts; in debug builds it also turns off the
 * UI handler's SECURED flag, plants Timber trees, and sends Debug-level SDK logs through Timber.
 */
package com.ts.sharedui.arch

import android.util.Log

import androidx.multidex.MultiDexApplication

import com.google.firebase.FirebaseApp
import com.testfairy.TestFairy
import com.ts.mobile.sdk.LogLevel
import com.ts.mobile.sdk.TransmitSDK
import com.ts.sdk.ui.uihandler.DefaultUIHandlerHostingContext

import timber.log.Timber

abstract class DefaultUIApplication : MultiDexApplication() {

    abstract val isDebug: Boolean

    override fun onCreate() {
        super.onCreate()

        FirebaseApp.initializeApp(this)

        TransmitSDK.setApplicationContext(this)

        if (isDebug) {
            DefaultUIHandlerHostingContext.SECURED = false
            Timber.plant(DefaultUIDebugTree())
            TransmitSDK.getInstance().setLogLevel(LogLevel.Debug)
            TransmitSDK.getInstance().setExternalLogger { level, category, message -> Timber.i("Tarsus log >> $level/$category : $message") }

            // An exception from TestFairy.begin skips the second Timber tree and is logged with
            // Log.w instead, so startup still continues.
            try {
                TestFairy.begin(this, "YOUR_TESTFAIRY_APP_TOKEN")

                Timber.plant(DefaultUITimberTree())
            } catch (e: Exception) {
                Log.w("DefaultUIApplication", "TestFairy wasn't found. " + e.message)
            }
        }
    }
}
