/*
 * Turns an SDK AuthenticationError into user-facing text and into a red, centred Snackbar, and
 * adds extra action key names to ActionKeys. showSnackbarError calls createSnackbarError, which
 * calls generateError, which maps the error code to a string resource. sessionErrorMessage only
 * logs the error and returns one general message.
 */
package com.zalrivia.eac.customs

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.core.widget.TextViewCompat

import com.google.android.material.snackbar.Snackbar
import com.zalrivia.eac.R
import com.ts.mobile.sdk.AuthenticationError
import com.ts.mobile.sdk.AuthenticationErrorCode
import com.ts.sdk.ui.base.utils.getColorHex
import com.ts.sharedui.provision.ActionKeys

import timber.log.Timber

@StringRes
fun AuthenticationError.sessionErrorMessage(clientContext:Map<String,Any?>?): Int?{
    Timber.e("sessionErrorMessage() code: ${this.errorCode}. message: ${this.message}. data: ${this.data ?: "{}"}" + " cc: ${clientContext}")
    return R.string.sa_action_error_general
}

/**
 * Picks a detail message from the error code, resolves it to text, then formats it as the single
 * argument of the prefix resource. If the prefix string has no format placeholder, the detail text
 * is dropped.
 */
fun AuthenticationError.generateError(context: Context, @StringRes prefix: Int): String {
    val errorMessage =
        when (this.errorCode) {
            AuthenticationErrorCode.ControlFlowExpired -> R.string.sa_error_control_flow_expired
            AuthenticationErrorCode.AuthenticatorLocked -> R.string.sa_error_lock
            AuthenticationErrorCode.Communication -> R.string.sa_error_connection
            // SessionRequired shows the same text as ControlFlowExpired, and
            // AllAuthenticatorsLocked below reuses the lock text, so one message can come from two
            // codes.
            AuthenticationErrorCode.SessionRequired -> R.string.sa_error_control_flow_expired
            AuthenticationErrorCode.PolicyRejection -> R.string.sa_error_policy_rejection
            AuthenticationErrorCode.InvalidInput -> R.string.sa_error_invalid_input
            AuthenticationErrorCode.DeviceNotFound -> R.string.sa_error_device_not_found
            AuthenticationErrorCode.AuthenticatorExternalConfigError -> R.string.sa_error_external_config
            AuthenticationErrorCode.ApprovalWrongState -> R.string.sa_error_approval_wrong
            AuthenticationErrorCode.ApprovalExpired -> R.string.sa_error_approval_expired
            AuthenticationErrorCode.ApprovalDenied -> R.string.sa_error_approval_denied
            AuthenticationErrorCode.TotpNotProvisioned -> R.string.sa_error_totp_unavailable
            AuthenticationErrorCode.InvalidDeviceBinding -> R.string.sa_error_bind_invalid
            AuthenticationErrorCode.NoRegisteredAuthenticator -> R.string.sa_error_authenticator_not_registered
            AuthenticationErrorCode.RegisteredSecretAlreadyInHistory -> R.string.sa_error_secret_in_history
            AuthenticationErrorCode.AuthenticatorInvalidated-> R.string.sa_error_authenticator_invalidated
            AuthenticationErrorCode.AllAuthenticatorsLocked -> R.string.sa_error_lock
            else -> R.string.sa_error_else
        }.run { context.getString(this)}
    return context.getString(prefix, errorMessage)
}

/**
 * apply shows the Snackbar and still returns it, so the caller can keep a handle and dismiss it.
 */
fun AuthenticationError.showSnackbarError(bg: View, @StringRes prefix: Int) = createSnackbarError(bg, prefix).apply { show() }

/**
 * Builds the Snackbar without showing it, so callers can change it before calling show().
 */
fun AuthenticationError.createSnackbarError(bg: View, @StringRes prefix: Int) : Snackbar {
    val context = bg.context
    val errorSnackbar =
        Snackbar.make(bg, generateError(context, prefix), Snackbar.LENGTH_LONG)
    errorSnackbar.view.setBackgroundColor(context.getColorHex(R.color.eac_red_opacity))
    // snackbar_text is the message TextView inside Material's Snackbar layout. The styling below
    // only takes effect if that id resolves.
    val snackbarText = errorSnackbar.view.findViewById<TextView>(R.id.snackbar_text)
    TextViewCompat.setTextAppearance(snackbarText, R.style.AppTheme_Error_Snackbar)
    // Set after the text appearance, so the style cannot override the centring.
    snackbarText.gravity = Gravity.CENTER
    return errorSnackbar
}

/**
 * Each getter returns its literal on every access. The values are used as written, for example
 * OFFLINE_LOGIN gives "offline_logon".
 */
val ActionKeys.QR_LOGIN            get() = "qr_login"
val ActionKeys.OFFLINE_LOGIN  get() = "offline_logon"
val ActionKeys.SETTINGS            get() = "config"
