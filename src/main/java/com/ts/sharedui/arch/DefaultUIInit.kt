package com.ts.sharedui.arch

import android.app.Application
import android.content.SharedPreferences
import android.os.Looper

import com.ts.mobile.sdk.AuthenticationError
import com.ts.mobile.sdk.ConnectionCryptoMode
import com.ts.mobile.sdk.SDKConnectionSettings
import com.ts.mobile.sdk.TransmitSDK
import com.ts.mobile.sdk.util.ObservableFuture
import com.ts.mobile.sdk.util.PromiseFuture
import com.ts.sdk.ui.uihandler.DefaultUIHandler
import com.ts.sdk.ui.uihandler.DefaultUIHandlerHostingContext
import com.ts.sdk.ui.uihandler.DefaultUIHandlerUnsupportedException
import com.ts.sharedui.gcm.FirebaseUpdateTokenIntentService
import com.ts.sharedui.provision.TSAuthServer
import com.ts.sharedui.util.transmitPreferences

import java.net.URLDecoder

import timber.log.Timber

/**
 * Helper for [DefaultUIHandler]
 * In order to use [DefaultUIHandler], you need connection credentials
 * [connectionSettings] for the SDK, and [uiHandler].
 * the order of events here is:
 * 1. provide connection credentials to [TransmitSDK]
 * 2. initialize [TransmitSDK] with a [DefaultUIHandler].
 */
object DefaultUIInit {

    /**
     * Logs out the user using [TransmitSDK], clears its data and optionally clears [pref].
     * @param app required for the [DefaultUIHandler] to reference. does not initialize or save anything.
     * @param pref an option to optimize the operation. by default it pulls data from shared preferences.
     * @return a [PromiseFuture], a synchronized [Observable].
     */
    fun withClear(
        app: Application,
        pref: SharedPreferences = app.transmitPreferences,
        clearPreferences: Boolean = true
    ): PromiseFuture<Boolean, AuthenticationError> {
        // The cleanup listener runs on both completion and rejection, so SDK data and preferences
        // are cleared even when the server-side logout fails.
        val future = TransmitSDK.getInstance().logout()
        future.addListener(object : ObservableFuture.Listener<Boolean, AuthenticationError> {
            override fun onComplete(result: Boolean?) {
                complete()
            }

            override fun onReject(error: AuthenticationError) {
                complete()
            }

            // commit() writes synchronously on the thread delivering the callback, so the
            // preferences are empty once this returns.
            private fun complete() {
                TransmitSDK.getInstance().clearAllData()
                if (clearPreferences) {
                    pref
                        .edit()
                        .clear()
                        .commit()
                }
            }
        })
        return future
    }

    /**
     * Initializes [TransmitSDK] and sets up the [uiHandler] in it.
     * commits the [connectionSettings] into [pref].
     * @param app required for the [DefaultUIHandler] to reference. does not initialize or save anything.
     * @param uiHandler an option to customize the ui handler. by default we create one.
     * @param pref an option to optimize the operation. by default it pulls data from shared preferences.
     * @return a [PromiseFuture], a synchronized [Observable].
     */
    fun initializeAndSave(
        app: Application,
        connectionSettings: SDKConnectionSettings,
        uiHandler: DefaultUIHandler =
            DefaultUIHandler(
                app
            ),
        pref: SharedPreferences = app.transmitPreferences
    ): PromiseFuture<Boolean, AuthenticationError> {
        // Settings are committed before initialize starts, so they stay stored even if initialize
        // is rejected, and initialize(app, uiHandler, pref) can rebuild them later.
        commitConnection(app, connectionSettings, pref)
        return initialize(app, connectionSettings, uiHandler, pref)
    }

    /**
     * Initializes [TransmitSDK] and sets up the [uiHandler] in it.
     * commits the connection settings parsed from [scheme] into [pref].
     * @param app required for the [DefaultUIHandler] to reference. does not initialize or save anything.
     * @param uiHandler an option to customize the ui handler. by default we create one.
     * @param pref an option to optimize the operation. by default it pulls data from shared preferences.
     * @return a [PromiseFuture], a synchronized [Observable].
     */
    fun initializeAndSave(
        app: Application,
        scheme: String,
        uiHandler: DefaultUIHandler =
            DefaultUIHandler(
                app
            ),
        pref: SharedPreferences = app.transmitPreferences
    ): PromiseFuture<Boolean, AuthenticationError>? {
        // Any exception while parsing ends in the outer catch and returns null. That covers a
        // missing "aid" (!!), a missing "secured" or one other than "1"/"0", or a scheme with no
        // '?', where index 1 does not exist.
        try {
            val schemeValueMap = mutableMapOf<String, String>()
            (scheme.split("?").takeIf { it.size > 0 })?.let { schemeParts ->
                val query = schemeParts[1]
                (query.split("&").takeIf { it.size > 1 })?.let {
                    // At least two '&'-separated pairs are required.
                    // "v1:initialize?server_url=a%2Fb&aid=x" parses, but a query with a single
                    // pair falls through to the "Invalid parsing" log and null.
                    for (singleKeyValue in it) {
                        (singleKeyValue.split("="))
                            .run {
                                try {
                                    // Keys are lowercased and values are kept raw. A pair without
                                    // '=' throws on get(1) and is skipped with a log. For "a=b=c"
                                    // only "b" is kept. With a duplicate key, the last value wins.
                                    schemeValueMap[get(0).toLowerCase()] =
                                        get(1)
                                } catch (e: Exception) {
                                    Timber.e("error: split has the values")
                                }
                            }
                    }
                    // protocol
                    val securePrefix =
                        schemeValueMap[SchemeKeys.SERVER_URL_IS_SECURE].let { secured ->
                            when (secured) {
                                // Only "1" and "0" are accepted here; an absent value is not.
                                // Decoding happens after splitting, so %26 or %3D inside a value
                                // survives as '&' or '='.
                                SchemeKeys.VALUE_TRUE -> "https"
                                SchemeKeys.VALUE_FALSE -> "http"
                                else -> throw DefaultUIHandlerUnsupportedException("secured only supports true/false(1/0). Value received: $secured")
                            }
                        }
                    val serverUrl =
                        "$securePrefix://${URLDecoder.decode(
                            schemeValueMap[SchemeKeys.SERVER_URL],
                            "UTF-8"
                        )}"
                    // "aid" is mandatory: the !! throws when it is absent, and the outer catch
                    // turns that into a null return.
                    val appId =
                        URLDecoder.decode(schemeValueMap[SchemeKeys.APPLICATION_ID]!!, "UTF-8")
                    val tokenName =
                        URLDecoder.decode(schemeValueMap[SchemeKeys.TOKEN_NAME], "UTF-8")
                    val token =
                        URLDecoder.decode(schemeValueMap[SchemeKeys.TOKEN], "UTF-8")
                    // A missing crypto key, or one cryptoFromString maps to null, falls back to
                    // ConnectionCryptoMode.None.
                    val cryptoMode = TSAuthServer.cryptoFromString(schemeValueMap[SchemeKeys.CRYPTO])
                        ?: ConnectionCryptoMode.None
                    // Realm is optional and stays null when the key is absent.
                    val realm = schemeValueMap[SchemeKeys.REALM]?.run {
                        URLDecoder.decode(this, "UTF-8")
                    }
                    val connection =
                        SDKConnectionSettings.createWithCryptoMode(
                            serverUrl,
                            appId,
                            tokenName,
                            token,
                            cryptoMode
                        )
                    connection.realm = realm
                    // Delegates to the settings overload, so the parsed connection is also
                    // committed to pref.
                    return initializeAndSave(
                        app,
                        connection,
                        uiHandler,
                        pref
                    )
                }
            }
            Timber.e("initializeAndSave() Invalid parsing. scheme: $scheme")
        } catch (e: Exception) {
            Timber.e(e, "initializeAndSave: Failed to create scheme. reason: ${e.message}")
        }
        return null
    }

    /**
     * Initializes [TransmitSDK] and sets up the [uiHandler] in it.
     * it gets the connection credentials from [pref].
     * @param app required for the [DefaultUIHandler] to reference. does not initialize or save anything.
     * @param uiHandler an option to customize the ui handler. by default we create one.
     * @param pref an option to optimize the operation. by default it pulls data from shared preferences.
     * @return a [PromiseFuture], a synchronized [Observable].
     */
    fun initialize(
        app: Application,
        uiHandler: DefaultUIHandler =
            DefaultUIHandler(
                app
            ),
        pref: SharedPreferences = app.transmitPreferences
    ): PromiseFuture<Boolean, AuthenticationError>? {
        try {
            val serverUrl = pref.getString(PrefKeys.CONNECTION_URL, null)
            // All four of url, app id, token name and token must be stored. If any is missing,
            // this returns null instead of initializing.
            if (serverUrl != null) {
                val appId = pref.getString(PrefKeys.CONNECTION_APP_ID, null)
                val tokenName = pref.getString(PrefKeys.CONNECTION_TOKEN_NAME, null)
                val token = pref.getString(PrefKeys.CONNECTION_TOKEN, null)

                if (appId != null && tokenName != null && token != null) {
                    // Stored modes are written with toString(), and absent ones default to
                    // None.name. Both go through cryptoFromString, with None as the fallback for
                    // null.
                    val cryptoMode =
                        TSAuthServer.cryptoFromString(
                            pref.getString(
                                PrefKeys.CONNECTION_CRYPTO,
                                ConnectionCryptoMode.None.name
                            )
                        )
                            ?: ConnectionCryptoMode.None
                    val connection =
                        SDKConnectionSettings.createWithCryptoMode(
                            serverUrl,
                            appId, tokenName, token, cryptoMode
                        )
                    // putString with a null realm removes the key, so a null realm comes back as
                    // "" after a store/load round trip.
                    connection.realm = pref.getString(PrefKeys.CONNECTION_REALM, "")
                    return initialize(app, connection, uiHandler, pref)
                }
            }
            // Logs only key names from pref, not their values.
            Timber.e("initialize: failed. no creds. pref keys: ${pref.all.keys}")
        } catch (e: Exception) {
            Timber.e(e, "initialize: Failed to create scheme. reason: ${e.message}")
        }
        return null
    }

    /**
     * Initializes [TransmitSDK] and sets up the [uiHandler] in it.
     * once initialization completes (or is rejected) the push token is updated.
     * @param app required for the [DefaultUIHandler] to reference. does not initialize or save anything.
     * @param uiHandler an option to customize the ui handler. by default we create one.
     * @param pref an option to optimize the operation. by default it pulls data from shared preferences.
     * @return a [PromiseFuture], a synchronized [Observable].
     */
    fun initialize(
        app: Application,
        connectionSettings: SDKConnectionSettings,
        uiHandler: DefaultUIHandler =
            DefaultUIHandler(
                app
            ),
        pref: SharedPreferences = app.transmitPreferences
    ): PromiseFuture<Boolean, AuthenticationError> {
        // These are global static flags, overwritten on every initialize call from pref. They
        // default to false when never stored.
        DefaultUIHandlerHostingContext.SECURED = pref.getBoolean(PrefKeys.DEFAULT_UI_SECURED, false)
        DefaultUIHandlerHostingContext.ORIENTATION_SUPPORT =
            pref.getBoolean(PrefKeys.DEFAULT_UI_ORIENTATION, false)
        // Connection settings and UI handler are assigned to the shared SDK instance before
        // initialize() is called.
        TransmitSDK.getInstance().connectionSettings = connectionSettings
        TransmitSDK.getInstance().uiHandler = uiHandler
        val future = TransmitSDK.getInstance().initialize()
        // The push token update runs whether initialization completes or is rejected.
        future.addListener(object : ObservableFuture.Listener<Boolean, AuthenticationError> {
            override fun onComplete(result: Boolean?) {
                complete()
            }

            override fun onReject(error: AuthenticationError) {
                complete()
            }
        })
        return future
    }

    /**
     * Object-level helper used only by initialize. It is separate from the listener-local
     * complete() in withClear.
     */
    private fun complete() {
        FirebaseUpdateTokenIntentService.updateToken(Looper.getMainLooper())
    }

    /**
     * Commits the credentials to [pref].
     */
    fun commitConnection(
        app: Application,
        connectionSettings: SDKConnectionSettings,
        pref: SharedPreferences = app.transmitPreferences
    ) {
        // commit() is synchronous, so initializeAndSave has the values persisted before initialize
        // runs.
        pref
            .edit()
            .apply {
                putString(PrefKeys.CONNECTION_URL, connectionSettings.serverAddress)
                putString(PrefKeys.CONNECTION_APP_ID, connectionSettings.appId)
                putString(PrefKeys.CONNECTION_TOKEN_NAME, connectionSettings.tokenName)
                putString(PrefKeys.CONNECTION_TOKEN, connectionSettings.token)
                putString(PrefKeys.CONNECTION_REALM, connectionSettings.realm)
                // A null cryptoMode writes nothing, so any mode stored earlier stays in place.
                connectionSettings.cryptoMode?.run {
                    putString(PrefKeys.CONNECTION_CRYPTO, toString())
                }
            }
            .commit()
    }

    /**
     * Retrieves [SharedPreferences] set by [commitConnection].
     * important: you should not be calling this function is you haven't used [commitConnection]
     * prior to [initialize].
     */
    fun fetchConnection(
        app: Application,
        pref: SharedPreferences = app.transmitPreferences
    ): SDKConnectionSettings {
        // Missing keys read back as "", never null, so this always returns a settings object.
        // Compare initialize(app, uiHandler, pref), which returns null in that case.
        val serverUrl = pref.getString(PrefKeys.CONNECTION_URL, "")
        val appId = pref.getString(PrefKeys.CONNECTION_APP_ID, "")
        val tokenName = pref.getString(PrefKeys.CONNECTION_TOKEN_NAME, "")
        val token = pref.getString(PrefKeys.CONNECTION_TOKEN, "")
        val realm = pref.getString(PrefKeys.CONNECTION_REALM, "")
        val cryptoMode = TSAuthServer.cryptoFromString(pref.getString(PrefKeys.CONNECTION_CRYPTO, ""))
            ?: ConnectionCryptoMode.None
        val connection =
            SDKConnectionSettings.createWithCryptoMode(
                serverUrl,
                appId, tokenName, token, cryptoMode
            )
        connection.realm = realm
        return connection
    }

    /**
     * Removes [SharedPreferences] set by [commitConnection].
     * important: you should not be calling this function is you haven't used [commitConnection]
     * prior to [initialize]
     */
    fun removeConnection(
        app: Application,
        pref: SharedPreferences = app.transmitPreferences
    ) {
        // apply() updates the in-memory preferences immediately and writes to disk asynchronously.
        // The DEFAULT_UI_* keys are left untouched.
        pref
            .edit()
            .apply {
                remove(PrefKeys.CONNECTION_URL)
                remove(PrefKeys.CONNECTION_APP_ID)
                remove(PrefKeys.CONNECTION_TOKEN_NAME)
                remove(PrefKeys.CONNECTION_TOKEN)
                remove(PrefKeys.CONNECTION_CRYPTO)
                remove(PrefKeys.CONNECTION_REALM)
            }
            .apply()
    }

    /**
     * These strings are persisted keys. Changing one strands values already stored under the old
     * name.
     */
    object PrefKeys {
        const val CONNECTION_URL = "connection_url"
        const val CONNECTION_APP_ID = "connection_app"
        const val CONNECTION_TOKEN_NAME = "connection_token_name"
        const val CONNECTION_TOKEN = "connection_token"
        const val CONNECTION_CRYPTO = "connection_mode_list"
        const val CONNECTION_REALM = "realm"
        const val DEFAULT_UI_SECURED = "secure_mode"
        const val DEFAULT_UI_ORIENTATION = "orientation_support"
    }

    /**
     * Query keys are lowercased before lookup, so these key constants must stay lowercase to
     * match.
     */
    object SchemeKeys {
        const val VALUE_TRUE = "1"
        const val VALUE_FALSE = "0"

        const val SERVER_URL_IS_SECURE = "secured"
        const val SERVER_URL = "server_url"
        const val APPLICATION_ID = "aid"
        const val TOKEN_NAME = "token_name"
        const val TOKEN = "token"
        const val CRYPTO = "crypto"
        const val CRYPTO_VALUE_NONE = "none"
        const val REALM = "realm"
    }

    const val DEFAULT_SCHEME_INITIALIZE = "v1:initialize"
}
