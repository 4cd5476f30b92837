package com.ts.sharedui.arch

import android.content.Intent
import android.os.Bundle
import android.os.PersistableBundle

import androidx.appcompat.app.AppCompatActivity

import com.ts.mobile.sdk.AuthenticationError
import com.ts.mobile.sdk.util.ObservableFuture
import com.ts.mobile.sdk.util.PromiseFuture
import com.ts.sharedui.gcm.FirebaseUpdateTokenIntentService

/**
 * An activity base class that can be overrided in order to use the deep link mechanisms provided by the SDK.
 */
abstract class DefaultUIDeeplinkActivity : AppCompatActivity() {

    /**
     * The layout set as content view when the UI is not skipped.
     */
    abstract var defaultLayout: Int

    /**
     * Override this method in order to handle finishing off the creation, as well as do any further processing on the incoming intent.
     * This is called on initialization success.
     */
    abstract fun initializeSuccess(payload: Intent = intent)

    /**
     * Override this in order to handle the failure case of an initialization.
     */
    abstract fun initializeFailed(e: AuthenticationError, payload: Intent = intent)

    open val initializeSchemePrefix = DefaultUIInit.DEFAULT_SCHEME_INITIALIZE
    open val allowSkippingUI = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onCreateAndInitialize(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        // super calls the one-argument onCreate, which initializes.
        super.onCreate(savedInstanceState, persistentState)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        onCreateAndInitialize(intent)
    }

    /**
     * Returns true to indicated that no UI should be shown.
     */
    open fun onCreateAndInitialize(intent: Intent?): Boolean {
        if (!allowSkippingUI) {
            handleOnCreateWithoutSkipUI()
        }
        FirebaseUpdateTokenIntentService.newInstance(this)
        val dataString = intent?.dataString
        if (dataString != null && dataString.contains(initializeSchemePrefix)) {
            // Clear the stored state first; initialize with the scheme options whether or not clearing succeeded
            clearInitializePromise().addListener(object : ObservableFuture.Listener<Boolean, AuthenticationError> {
                override fun onComplete(result: Boolean?) {
                    initializeWithSchemePromise(dataString)
                            ?.addListener(object : ObservableFuture.Listener<Boolean, AuthenticationError> {
                                override fun onComplete(v: Boolean) {
                                    initializeSuccess()
                                }

                                override fun onReject(e: AuthenticationError) {
                                    handleInitializeFailed(e)
                                }
                            })
                }

                override fun onReject(error: AuthenticationError?) {
                    onComplete(true)
                }
            })
            return handleOnCreateWithSkipUI()
        } else {
            val initializePromise = initializePromise()
            return if (initializePromise != null) {
                initializePromise.addListener(object : ObservableFuture.Listener<Boolean, AuthenticationError> {
                    override fun onComplete(v: Boolean) {
                        initializeSuccess()
                    }

                    override fun onReject(e: AuthenticationError) {
                        handleInitializeFailed(e)
                    }
                })
                if (allowSkippingUI) {
                    handleOnCreateWithSkipUI()
                } else {
                    false
                }
            } else {
                handleOnCreateWithoutSkipUI()
            }
        }
    }

    private fun handleOnCreateWithoutSkipUI(): Boolean {
        setContentView(defaultLayout)
        return false
    }

    private fun handleOnCreateWithSkipUI(): Boolean {
        return true
    }

    private fun handleInitializeFailed(e: AuthenticationError, payload: Intent = intent) {
        handleOnCreateWithoutSkipUI()
        initializeFailed(e, payload)
    }

    open fun clearInitializePromise(): PromiseFuture<Boolean, AuthenticationError> {
        return DefaultUIInit.withClear(application)
    }

    open fun initializeWithSchemePromise(options: String): PromiseFuture<Boolean, AuthenticationError>? {
        return DefaultUIInit.initializeAndSave(application, options)
    }

    open fun initializePromise(): PromiseFuture<Boolean, AuthenticationError>? {
        return DefaultUIInit.initialize(application)
    }
}
