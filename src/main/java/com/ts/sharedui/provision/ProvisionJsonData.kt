/*
 * Provisioning commands are kept in the transmit preferences. Both promise overloads take the
 * first "commands" element whose "command" is "provision". They store its JSON string under
 * KEY_PROVISION_COMMAND, together with a true KEY_DELTA flag, in one commit. The second overload
 * also copies auth_server fields into the stored connection settings through DefaultUIInit and
 * reports what changed. fetchProvision reads the stored string back and parses it with the shared
 * Gson. When no command is stored, it clears the delta flag. remove clears only the command, so
 * the flag is dropped on the next fetchProvision.
 */
package com.ts.sharedui.provision

import android.app.Application
import android.content.SharedPreferences
import com.google.gson.Gson
import com.ts.mobile.sdk.JsonDataProcessingResult
import com.ts.mobile.sdk.util.PromiseFuture
import com.ts.sdk.ui.base.DIProvider
import com.ts.sdk.ui.base.utils.toStrings
import com.ts.sharedui.arch.DefaultUIInit
import com.ts.sharedui.util.transmitPreferences
import com.ts.sharedui.util.transmitPreferencesEditor
import org.json.JSONObject
import timber.log.Timber

object ProvisionJsonData {

    /**
     * When the injector has no Gson, a new one is created and registered so later reads can reuse
     * it.
     */
    val gson: Gson
        get() {
            return DIProvider.injector.requestInstance(Gson::class.java) ?: Gson().also {
                DIProvider.injector.addInstance(Gson::class.java, it)
            }
        }

    /**
     * For commands [{"command":"x"},{"command":"provision",...}] the second object is returned.
     * Several conditions throw a JSONException, which is caught and yields null even if a later
     * element would match: a missing "commands" array, a non-object element, or an element without
     * "command" before the match.
     */
    private fun parseProvisionJSON(orgJSON: JSONObject): JSONObject? {
        try {
            val commandsArray = orgJSON.getJSONArray("commands")
            val maxCommands = commandsArray.length()
            for (i in 0 until maxCommands) {
                val provPart = commandsArray.getJSONObject(i)
                val command = provPart.getString("command")
                if (command == "provision") {
                    return provPart
                }
            }
        } catch (ex: Exception) {
            Timber.e("Error parsing command: %s", ex.message)
        }

        return null
    }

    /**
     * Returns null when there is no provision command. Otherwise it returns a future that is
     * already completed with a success result.
     */
    fun promise(orgJSON: JSONObject,
                app: Application): PromiseFuture<JsonDataProcessingResult, Void>? {
        val provJSON: JSONObject? = parseProvisionJSON(orgJSON)
        return provJSON?.let {
            // Passing false keeps the delta flag uncommitted, so the flag and the command are
            // written by the single commit below.
            val edit = app.setHasDeltas(false)
            edit.putString(PrefKeysProvision.KEY_PROVISION_COMMAND, it.toString())
            edit.commit()

            val result = JsonDataProcessingResult.create(true)
            PromiseFuture<JsonDataProcessingResult, Void>().apply {
                this.complete(result)
            }
        }
    }

    /**
     * A call with only orgJSON and app resolves to the overload above, because Kotlin prefers the
     * candidate that needs no default argument. This overload is reached by passing pref. It
     * returns (false, false, false) when no provision command is found.
     */
    fun promise(orgJSON: JSONObject,
                app: Application,
                pref: SharedPreferences = app.transmitPreferences): PromiseAuthServerResult {

        val provJSON: JSONObject? = parseProvisionJSON(orgJSON)
        return provJSON?.let {
            val edit = app.setHasDeltas(false)
            val provJSONstr = it.toString()


            // check and update the auth_server from the provisioning, if available.
            val provision = parseProvision(provJSONstr)
            val authServer = provision?.userAssociation?.authServer
            if (authServer != null) {

                val settings = DefaultUIInit.fetchConnection(app, pref)
                Timber.i("promiseWithNewServer: current: ${settings.toStrings()}" +
                        " and new $authServer")

                // Only URL and realm changes set this flag. Token name, token value, app ID and
                // crypto mode are updated without marking the update critical. For example, a new
                // realm "r2" replacing "r1" yields authServerCriticalUpdated = true.
                var authServerCriticalUpdated = false
                authServer.url?.let { url ->
                    url.takeIf { it != settings.serverAddress }?.let { newAddress ->
                        Timber.i("promiseWithNewServer: updated from ${settings.serverAddress} " +
                                "to $newAddress")
                        settings.serverAddress = newAddress
                        authServerCriticalUpdated = true
                    }
                }
                authServer.realm?.let { realm ->
                    realm.takeIf { it != settings.realm }?.let { newRealm ->
                        Timber.i("promiseWithNewServer: updated from ${settings.realm} to $newRealm")
                        settings.realm = newRealm
                        authServerCriticalUpdated = true
                    }
                }
                authServer.tokenId?.let { token ->
                    token.takeIf { it != settings.tokenName }?.let { newToken ->
                        Timber.i("promiseWithNewServer: updated from ${settings.tokenName} to $newToken")
                        settings.tokenName = newToken
                    }
                }
                authServer.tokenValue?.let { token ->
                    token.takeIf { it != settings.token }?.let { newToken ->
                        Timber.i("promiseWithNewServer: updated token value")
                        settings.token = newToken
                    }
                }
                authServer.appId?.let { appId ->
                    appId.takeIf { it != settings.appId }?.let { newApp ->
                        Timber.i("promiseWithNewServer: updated from ${settings.appId} to $newApp")
                        settings.appId = newApp
                    }
                }
                // The crypto mode is replaced only when the settings already hold a non-null mode
                // and the parsed mode differs. A null current mode or a null parsed mode leaves
                // the setting unchanged.
                val newCryptoMode = TSAuthServer.cryptoFromString(authServer.crypto)
                newCryptoMode?.takeIf { settings.cryptoMode != null &&
                        (it != settings.cryptoMode) }
                        ?.let { newCrypto ->
                    Timber.i("promiseWithNewServer: updated from ${settings.cryptoMode} to $newCrypto")
                    settings.cryptoMode = newCrypto
                }

                // persist the changes!
                DefaultUIInit.commitConnection(app, settings, pref)

                // store the command in the preferences.
                edit.putString(PrefKeysProvision.KEY_PROVISION_COMMAND, provJSONstr)
                // This commit writes both the command and the delta flag staged by
                // setHasDeltas(false).
                edit.commit()
                // return@let ends only the let lambda, and its value becomes the function's
                // result.
                return@let PromiseAuthServerResult(true, true, authServerCriticalUpdated)

            }

            // Without auth_server the connection stays as it is; the command and the staged delta
            // flag are still stored.
            edit.putString(PrefKeysProvision.KEY_PROVISION_COMMAND, provJSONstr)
            edit.commit()
            Timber.w("promiseWithNewServer: auth_server not found")
            return@let PromiseAuthServerResult(true, false, false)

        } ?: PromiseAuthServerResult(false, false, false)
    }

    /**
     * The delta flag is left in place here. fetchProvision removes it the next time it finds no
     * stored command.
     */
    fun remove(app: Application) {
        app.transmitPreferencesEditor
                .remove(PrefKeysProvision.KEY_PROVISION_COMMAND)
                .commit()
    }

    /**
     * Returns null when nothing is stored. In that case it also commits removal of the delta flag,
     * so a read has a side effect.
     */
    fun fetchProvision(app: Application): TSProvision? {
        val preferences = app.transmitPreferences
        val str = preferences.getString(PrefKeysProvision.KEY_PROVISION_COMMAND, null)
        return if (str != null) {
            parseProvision(str)
        } else {
            app.removeDeltas()
            null
        }
    }

    fun parseProvision(json: String): TSProvision? {
        return gson.fromJson(json, TSProvision::class.java)
    }

    /**
     * Despite the name, this always sets the flag to true. It returns the editor so callers can
     * add more edits before one commit. With shouldCommit false, nothing is written until the
     * caller commits.
     */
    fun Application.setHasDeltas(shouldCommit: Boolean = true): SharedPreferences.Editor {
        val preferenceEditor = transmitPreferencesEditor
        preferenceEditor.putBoolean(PrefKeysProvision.KEY_DELTA, true)
        if (shouldCommit) {
            preferenceEditor.commit()
        }
        return preferenceEditor
    }

    fun Application.removeDeltas(shouldCommit: Boolean = true): SharedPreferences.Editor {
        val preferenceEditor = transmitPreferencesEditor
        preferenceEditor.remove(PrefKeysProvision.KEY_DELTA)
        if (shouldCommit) {
            preferenceEditor.commit()
        }
        return preferenceEditor
    }

    fun Application.hasDeltas(): Boolean {
        // Returns false when the flag was never set or has been removed.
        return transmitPreferences.getBoolean(PrefKeysProvision.KEY_DELTA, false)
    }

    object PrefKeysProvision {

        const val KEY_PROVISION_COMMAND = "KEY_PROVISION_COMMAND"
        const val KEY_DELTA = "KEY_PROVISION_COMMAND_DELTA"
    }

    /**
     * The possible results are (false, false, false) when no provision command exists, (true,
     * false, false) when auth_server is absent, and (true, true, critical) when the settings were
     * updated.
     */
    data class PromiseAuthServerResult(
            /**
             * `true` if we are talking about the `provision` command
             */
            val isProvision: Boolean,
            /**
             * `true` if we found the `auth_server` in the JSON.
             */
            val containsAuthServer: Boolean,
            /**
             * `true` if we updated a critical part of auth_server such as URL or realm.
             */
            val authServerCriticalUpdated: Boolean
    )
}
