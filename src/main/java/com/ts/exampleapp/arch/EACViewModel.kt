package com.ts.exampleapp.arch

import android.app.Application
import android.util.Base64

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders

import com.zalrivia.eac.customs.TransmitInit
import com.zalrivia.eac.enroll.ConnectionUrl
import com.ts.mobile.sdk.AuthenticationError
import com.ts.mobile.sdk.util.ObservableFuture
import com.ts.sdk.ui.uihandler.TSLiveData
import com.ts.sharedui.arch.DefaultUIViewModel
import com.ts.sharedui.arch.InvokeConfig
import com.ts.sharedui.provision.TSAction

import org.json.JSONObject

class EACViewModel(app: Application) : DefaultUIViewModel(app) {

    /**
     * This observer handles the SDK initialization that an enrollment code starts.
     */
    var initSDKObserver = TSLiveData<Boolean, AuthenticationError>()

    private var connectionUrl: ConnectionUrl? = null

    /**
     * Enrolls with [code]: the scanner gives Base64 text, a deeplink the link itself. The SDK is initialized with
     * the link's connection, then [initialize] runs its policy. A code that is no enrollment link goes to [onError].
     */
    fun qrCodeAcquired(code: String, onError: (Exception) -> Unit) {
        // A link that ConnectionUrl cannot read fails through onError, as one that is no enrollment link does.
        val url = try {
            val link = if (ConnectionUrl.validateQrScheme(code)) code else try {
                String(Base64.decode(code, Base64.DEFAULT))
            } catch (e: IllegalArgumentException) {
                code
            }
            ConnectionUrl.create(link) ?: throw IllegalArgumentException("not an enrollment link: $link")
        } catch (e: RuntimeException) {
            return onError(e)
        }
        connectionUrl = url
        TransmitInit.init(app, url).apply {
            addListener(initSDKObserver.withClientContext(defaultHostingClientContext))
            addListener(object : ObservableFuture.Listener<Boolean, AuthenticationError> {
                override fun onComplete(result: Boolean?) = initialize(defaultHostingClientContext)

                override fun onReject(error: AuthenticationError?) = Unit
            })
        }
    }

    /**
     * Runs the anonymous policy named in the enrollment link, with its ticket.
     */
    fun initialize(clientContext: MutableMap<String, Any>?) {
        val url = connectionUrl ?: return
        anonymous(TSAction(url.policy, url.policy), InvokeConfig(clientContext, JSONObject().put("ticket", url.ticket)))
    }

    companion object {
        fun instance(activity: AppCompatActivity, clientContext: MutableMap<String, Any>): EACViewModel =
            ViewModelProviders.of(activity).get(EACViewModel::class.java).apply {
                clientContext.putAll(defaultHostingClientContext)
                defaultHostingClientContext = clientContext
            }
    }
}
