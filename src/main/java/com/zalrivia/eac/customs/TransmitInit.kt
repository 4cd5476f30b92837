/*
 * Starts the SDK's default UI layer with a new AuthClientUIHandler and the app's private
 * "eac_settings" preferences. One path builds connection settings from a ConnectionUrl and saves
 * them; the other paths start from what is already stored. Each path returns a PromiseFuture that
 * completes with success or an AuthenticationError.
 */
package com.zalrivia.eac.customs

import android.app.Application
import android.content.Context
import android.content.SharedPreferences

import com.zalrivia.eac.MainApp
import com.zalrivia.eac.enroll.ConnectionUrl
import com.ts.mobile.sdk.AuthenticationError
import com.ts.mobile.sdk.SDKConnectionSettings
import com.ts.mobile.sdk.util.PromiseFuture
import com.ts.sharedui.arch.DefaultUIInit

object TransmitInit {
    object SharedPrefKeys {
        const val KEY_PREF_NAME = "eac_settings"
        const val KEY_BLE_DEVICE_WHITELIST = "ble_whitelist"
    }

    /**
     * Opens the same private preferences file on every call; it is used through MainApp.instance,
     * not through the passed Context.
     */
    fun Context.getPref(): SharedPreferences = getSharedPreferences(SharedPrefKeys.KEY_PREF_NAME, Context.MODE_PRIVATE)

    // Initialize the SDK with the given connection url and save the settings.
    fun init(app: Application, connectionUrl: ConnectionUrl): PromiseFuture<Boolean, AuthenticationError> =
        DefaultUIInit.initializeAndSave(app,
            SDKConnectionSettings.create(connectionUrl.url,
                connectionUrl.aid,
                connectionUrl.tokenId,
                connectionUrl.tokenValue) .apply {
                // The realm is set on the settings object before it is handed over, so it is saved
                // together with the URL, app id and token.
                setRealm(connectionUrl.realm)
            }, AuthClientUIHandler(app), MainApp.instance.getPref())

    // Initialize the SDK UI from the app's stored preferences.
    fun init(app: Application, pref: SharedPreferences): PromiseFuture<Boolean, AuthenticationError>? =
        DefaultUIInit.initialize(app, AuthClientUIHandler(app), MainApp.instance.getPref())

    // Initialize with the app's default preferences.
    fun init(app: Application): PromiseFuture<Boolean, AuthenticationError>? = init(app, MainApp.instance.getPref())
}
