package com.zalrivia.eac.customs

import android.app.Application

import com.ts.mobile.sdk.JsonDataProcessingResult
import com.ts.mobile.sdk.util.PromiseFuture
import com.ts.sdk.ui.uihandler.DefaultUIHandler
import com.ts.sharedui.provision.ProvisionJsonData

import org.json.JSONObject

/**
 * Stores the provision that a journey's JSON data carries; other data goes to the default handling.
 */
class AuthClientUIHandler(private val app: Application) : DefaultUIHandler(app) {
    override fun processJsonData(jsonData: JSONObject, clientContext: Map<String, Any>?): PromiseFuture<JsonDataProcessingResult, Void> =
        ProvisionJsonData.promise(jsonData, app) ?: super.processJsonData(jsonData, clientContext)
}
