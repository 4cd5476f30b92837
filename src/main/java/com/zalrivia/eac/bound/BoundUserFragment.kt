/*
 * Shows the bound user's name and three buttons, each tied to an action the stored user
 * association holds under one of the app's keys; a button whose action is absent is hidden. Clicks
 * hand the action to the shared view model, and errors from its authentication and session
 * observers show as snackbars.
 */
package com.zalrivia.eac.bound

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.google.android.material.snackbar.Snackbar
import com.zalrivia.eac.R
import com.zalrivia.eac.customs.OFFLINE_LOGIN
import com.zalrivia.eac.customs.QR_LOGIN
import com.zalrivia.eac.customs.SETTINGS
import com.zalrivia.eac.customs.sessionErrorMessage
import com.zalrivia.eac.frag.BaseEACFragment
import com.ts.mobile.sdk.AuthenticationError
import com.ts.sdk.ui.uihandler.TSObserver
import com.ts.sharedui.provision.ActionKeys
import com.ts.sharedui.provision.TSAction

/**
 * Shows the bound user and runs the provision's actions that the app knows.
 */
class BoundUserFragment : BaseEACFragment() {

    override fun provideLayoutView() = R.layout.bound_user_screen

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbarView.setTitle(R.string.bound_user_title)
        view.findViewById<TextView>(R.id.tv_bound_user).text = viewModel.getUsername()

        val association = viewModel.getUserAssociation()
        // QR login authenticates, offline login runs TOTP and settings runs configuration, each
        // with the action found for its key.
        bindAction(R.id.btn_qr_login, association.findAction(ActionKeys.QR_LOGIN)) { viewModel.authenticate(it) }
        bindAction(R.id.btn_offline_login, association.findAction(ActionKeys.OFFLINE_LOGIN)) { viewModel.totp(it) }
        bindAction(R.id.btn_settings, association.findAction(ActionKeys.SETTINGS)) { viewModel.configuration(it) }

        viewModel.authenticationObserver.observe(this, errorObserver())
        viewModel.sessionObserver.observe(this, errorObserver())
    }

    /** A button for the action, hidden when the provision has none. */
    private fun bindAction(id: Int, action: TSAction?, run: (TSAction) -> Unit) {
        requireView().findViewById<Button>(id).apply {
            visibility = if (action == null) View.GONE else View.VISIBLE
            // The action is read again on click, so a missing one does nothing, though its button
            // is already hidden.
            setOnClickListener { action?.let(run) }
        }
    }

    /**
     * Generic, so one builder serves observers whose result types differ; results are ignored.
     */
    private fun <T> errorObserver() = object : TSObserver<T, AuthenticationError>() {
        override fun onComplete(r: T) = Unit

        override fun onReject(e: AuthenticationError) {
            // No snackbar when no message is found for the error.
            e.sessionErrorMessage(clientContext)?.let { Snackbar.make(errorRootView, it, Snackbar.LENGTH_LONG).show() }
        }
    }
}
