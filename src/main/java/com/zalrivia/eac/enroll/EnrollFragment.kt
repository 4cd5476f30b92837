/*
 * Runs a QR-based enrollment screen. A QR code from the scanner, or from a deeplink extra on the
 * hosting activity's intent, is passed to the view model. Three observers react to the view
 * model's results for SDK initialization, the anonymous policy and logout. A successful anonymous
 * policy stores the provisioned user id and then posts a logout, and a completed logout switches
 * the container to BindSuccessFragment. A failure at any step removes prompt views from the client
 * context and shows an error snackbar, except an enrollment rejection flagged for background
 * restart, which initializes again instead.
 */
package com.zalrivia.eac.enroll

import android.os.Bundle
import android.os.Handler
import android.view.View
import com.zalrivia.eac.R
import com.zalrivia.eac.act.ContainerActivity
import com.zalrivia.eac.customs.showSnackbarError
import com.zalrivia.eac.frag.BaseFragment
import com.zalrivia.eac.frag.BaseQrViewFragment
import com.ts.mobile.sdk.AuthenticationError
import com.ts.mobile.sdk.AuthenticationResult
import com.ts.sdk.ui.base.mvvm.TSView
import com.ts.sdk.ui.uihandler.DefaultUIHandlerHostingContext
import com.ts.sdk.ui.uihandler.TSObserver
import com.ts.sdk.ui.views.QrScannerView
import com.ts.sharedui.provision.TSAction
import timber.log.Timber

class EnrollFragment : BaseQrViewFragment() {

    /**
     * Handler on the activity's main looper, created lazily on first use so requireActivity() runs
     * only once the fragment is attached; it posts the logout out of the anonymous-policy
     * callback.
     */
    internal val handler: Handler by lazy {
        Handler(requireActivity().mainLooper)
    }

    override fun provideLayoutView(): Int {
        return R.layout.enrollment_screen
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        floatingView = view.findViewById(R.id.ftv_qr_hint)
        qrScannerView = view.findViewById(R.id.ts_qr_scanner_view)
        qrScannerView.applyStyleBundle(styleBundle)
        // Registering with viewLifecycleOwner ties scanner callbacks such as onAcquisitionComplete
        // to the lifetime of this view.
        qrScannerView.setListener(viewLifecycleOwner, this)

        view.findViewById<View>(R.id.toolbar).visibility = View.GONE

        // The observers are attached before any deeplink code below is handed to the view model.
        viewModel.initSDKObserver.observe(this, onInitSDKObserver())
        viewModel.anonymousObserver.observe(this, onCompleteAnonymous())
        viewModel.logoutObserver.observe(this, onCompleteLogout())

        // A QR code delivered by deeplink is processed like a scanned one; the extra is
        // removed so it is handled only once.
        activity?.intent?.getStringExtra(ContainerActivity.ARG_DEEPLINK_URL)?.let { qrCode ->
            activity?.intent?.removeExtra(ContainerActivity.ARG_DEEPLINK_URL)
            // A failing deeplink code is only logged, while a failing scanned code goes through
            // onAcquisitionError.
            viewModel.qrCodeAcquired(qrCode) {
                Timber.e(it, "Processing deeplink qr %s failed", qrCode)
            }
        }

    }

    override fun onAcquisitionComplete(view: QrScannerView, response: String) {
        Timber.d("onAcquisitionComplete() qr: %s", response)
        // The hint shows a verifying message while the view model checks the code, and any error
        // is passed to onAcquisitionError with this scanner view.
        floatingView.setText(R.string.enroll_verifying_qr)

        viewModel.qrCodeAcquired(response) {
            onAcquisitionError(view, it)
        }

    }

    override fun onBackPressed(backClickType: TSView.BackClickType): Boolean {
        Timber.d("scan qr fragment onBackPressed")
        // Back press only cancels the scan and returns true, so the event counts as handled.
        qrScannerView.cancelScan()
        return true
    }

    private fun onInitSDKObserver(): TSObserver<Boolean, AuthenticationError> =
        object : TSObserver<Boolean, AuthenticationError>() {
            override fun onComplete(r: Boolean) {
                Timber.d("SDK initialization completed")
            }
            override fun onReject(e: AuthenticationError) {
                Timber.e("SDK initialization failed for %s with %s.. ", e.errorCode, e.message)
                clientContext?.let { DefaultUIHandlerHostingContext.removeViews(it) }
                e.showSnackbarError(errorRootView, R.string.enroll_enrollment_failed)
            }
        }

    private fun onCompleteAnonymous() = object : TSObserver<AuthenticationResult, AuthenticationError>() {

        override fun onComplete(r: AuthenticationResult) {
            Timber.d("Anonymous policy completed")
            // A null provisioned user id is stored as an empty string.
            viewModel.userId = viewModel.getProvision().userAssociation.userId ?: ""
            viewModel.getProvision().userAssociation.authServer
            // Posting runs the logout in a later main-looper message rather than inside this
            // callback.
            handler.post {
                // Perform immediate logout after enrollment
                viewModel.logout(TSAction("logout"))
            }
        }
        override fun onReject(e: AuthenticationError) {
            Timber.e("Enrollment failed for %s with %s.. ", e.errorCode, e.message)
            // Comparing with == true treats a missing context, a missing key or a non-Boolean
            // value as false, which leads to the error branch.
            if (clientContext?.get("restartPolicyInBackground") == true) {
                // The policy was restarted in the background: remove the flag and initialize again
                clientContext?.remove("restartPolicyInBackground")
                viewModel.initialize(clientContext)
            } else {
                // Remove any prompt views and show an error snackbar
                clientContext?.let { DefaultUIHandlerHostingContext.removeViews(it) }
                e.showSnackbarError(errorRootView, R.string.enroll_enrollment_failed)
            }
        }
    }

    private fun onCompleteLogout() = object : TSObserver<Boolean, AuthenticationError>() {
        override fun onComplete(r: Boolean) {
            Timber.d("Logout completed")
            // The screen is left for BindSuccessFragment only after logout succeeds.
            containerActivity.switchFragment(BindSuccessFragment())
        }
        override fun onReject(e: AuthenticationError) {
            Timber.e("Logout failed for %s with %s.. ", e.errorCode, e.message)
            clientContext?.let { DefaultUIHandlerHostingContext.removeViews(it) }
            e.showSnackbarError(errorRootView, R.string.error_logout_failed)
        }
    }

    /**
     * Home navigation on this screen acts as Back.
     */
    override fun homeNavigationType(): BaseFragment.HomeNavigationType {
        return BaseFragment.HomeNavigationType.Back
    }
}
