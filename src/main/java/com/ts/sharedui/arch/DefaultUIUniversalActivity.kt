/*
 * Extends the deeplink activity so that, after base initialization, a pending Firebase Dynamic
 * Link on the launching intent is resolved. A found link is turned into its string form, the
 * shared UI state is cleared through DefaultUIInit.withClear, and then
 * DefaultUIInit.initializeAndSave runs with that string. Its outcome reaches initializeSuccess or
 * initializeFailed, while lookup failures go to onFirebaseLinkFailure; both link handlers are open
 * for subclasses.
 */
package com.ts.sharedui.arch

import android.content.Intent
import android.net.Uri
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.PendingDynamicLinkData
import com.ts.mobile.sdk.AuthenticationError
import com.ts.mobile.sdk.util.ObservableFuture
import com.ts.mobile.sdk.util.PromiseFuture
import timber.log.Timber

/**
 * Adds Firebase Dynamic Links support to [DefaultUIDeeplinkActivity].
 */
abstract class DefaultUIUniversalActivity : DefaultUIDeeplinkActivity() {

  override fun onCreateAndInitialize(intent: Intent?): Boolean {
    // The base result is returned unchanged, and the link lookup starts whatever that result was.
    val initialize = super.onCreateAndInitialize(intent)
    initFirebaseLink()
    return initialize
  }

  /**
   * Resolves a pending Firebase Dynamic Link from the launching intent and forwards it
   * to [onNewFirebaseLink], or reports the failure to [onFirebaseLinkFailure].
   */
  private fun initFirebaseLink() {
    // Listeners are bound to this activity, so they are removed once it stops.
    FirebaseDynamicLinks.getInstance()
      .getDynamicLink(this.intent)
      .addOnSuccessListener(this) { data: PendingDynamicLinkData? ->
        val deepLink: Uri? = data?.link
        // Both null result data and data without a link end here, with neither handler called.
        if (deepLink == null) {
          Timber.w("No URI provided")
          return@addOnSuccessListener
        }

        this.onNewFirebaseLink(deepLink)
      }
      .addOnFailureListener(this) { e: Exception ->
        this.onFirebaseLinkFailure(e)
      }
  }

  /**
   * Clears the current UI state, then initializes and saves using the link's string form.
   * Clearing is continued with even when it is rejected.
   */
  open fun onNewFirebaseLink(link: Uri) {
    val json = link.toString()
    Timber.i("onNewFirebaseLink: uri: $json")
    DefaultUIInit.withClear(application)
      .addListener(object : ObservableFuture.Listener<Boolean, AuthenticationError> {
        override fun onComplete(value: Boolean?) {
          val promiseAuth: PromiseFuture<Boolean, AuthenticationError>? = DefaultUIInit.initializeAndSave(application, json)
          // A null promise is only logged, so neither initializeSuccess nor initializeFailed runs.
          if (promiseAuth != null) {
            promiseAuth
              .addListener(object : ObservableFuture.Listener<Boolean, AuthenticationError> {
                override fun onComplete(value: Boolean?) {
                  // Passes the activity's current intent, not the resolved link.
                  initializeSuccess(intent)
                }

                override fun onReject(error: AuthenticationError) {
                  Timber.e("onNewFirebaseLink()#onReject() failed due to '${error.errorCode}' because '${error.message}'\ndata:${error.data}")
                  initializeFailed(error)
                }
              })
          } else {
            Timber.e("onNewFirebaseLink() failed to create scheme from JSON.\n$json")
          }
        }

        override fun onReject(error: AuthenticationError?) {
          // A rejected clear continues as if it completed; onComplete never reads the value
          // passed.
          this.onComplete(true)
        }
      })
  }

  open fun onFirebaseLinkFailure(e: Exception) {
    Timber.e(e, "onFirebaseLinkFailure() failed to create scheme.")
  }


}
