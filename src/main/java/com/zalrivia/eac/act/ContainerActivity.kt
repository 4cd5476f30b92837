/*
 * Hosts the app's screens in one activity. On first creation it shows either a bound-user or an
 * enrollment screen, depending on the view model. Permissions are requested only when tryToApprove
 * returns false for the launch intent. The client context is a map held in the companion object
 * and shared by every instance, and it is adjusted for fragment presentation before the base
 * class's creation runs. Permission results either open the QR scanner on the current fragment or
 * show a snackbar, and a static flag stops startActivity from launching a second instance while
 * one is alive.
 */
package com.zalrivia.eac.act

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import com.zalrivia.eac.R
import com.zalrivia.eac.bound.BoundUserFragment
import com.zalrivia.eac.enroll.EnrollFragment
import com.zalrivia.eac.frag.BaseQrViewFragment
import com.ts.exampleapp.arch.EACViewModel
import com.ts.mobile.sdk.UIContext
import com.ts.sdk.ui.base.utils.getColorHex
import com.ts.sdk.ui.uihandler.DefaultUIHandlerHostingContext
import com.ts.sharedui.arch.DefaultUIContainerActivity
import com.ts.sharedui.arch.DefaultUIPermissionManager
import timber.log.Timber

/**
 * This is the main container activity of the engine.
 * It holds the main ViewModel and host engine fragments.
 * This class can be extended and its existing methods overridden.
 */
open class ContainerActivity : DefaultUIContainerActivity() {

    /**
     * The backing map sits in the companion object, so its entries outlive any single activity
     * instance and are shared with the view model.
     */
    override val clientContext: MutableMap<String, @JvmSuppressWildcards Any> get() = _clientContext

    override val viewModel: EACViewModel by lazy { EACViewModel.instance(this, clientContext) }

    override val permissionManager by lazy {
        // The callback forwards the newly granted and denied permission lists to
        // onPermissionResult.
        DefaultUIPermissionManager(this, PERMISSIONS_LIST) { newPermissions, deniedPermissions ->
            onPermissionResult(newPermissions, deniedPermissions)
        }
    }

    /**
     * This is resolved on first use, so it must not be read before setContentView runs in
     * onCreateActivity.
     */
    val rootView: View by lazy { findViewById(R.id.rootView) }
    private var snackbar: Snackbar? = null

    override val rootViewId: Int
        get() = rootView.id

    override fun onCreateActivity(savedInstanceState: Bundle?) {
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        setContentView(R.layout.main_activity)

        // This runs before super.onCreateActivity, so the client context is already adjusted when
        // the base creation logic reads it.
        DefaultUIHandlerHostingContext.modifyClientContextForPresentingFragments(
            _clientContext,
            this,
            this@ContainerActivity
        )

        super.onCreateActivity(savedInstanceState)

        val backgroundColor = getColorHex(this, R.color.ts_screen_background)
        window?.setBackgroundDrawable(ColorDrawable(backgroundColor))

    }

    override fun onCreateNewInstance() {
        switchFragment(if(viewModel.isBound) BoundUserFragment() else EnrollFragment())
        // When the launch intent is handled as an approval, the permission request is skipped.
        if (!tryToApprove(intent))
            permissionManager.requestPermissions()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the flag lets the next startActivity call launch a fresh instance.
        isAlive = false
    }

    fun switchFragment(fragment: Fragment) {
        switchScreen(fragment)
    }

    override fun requestActivityIndicator(showActivityIndicator: Boolean,uiContext: UIContext?) {
        requestActivityIndicator(showActivityIndicator)
    }

    fun requestActivityIndicator(showActivityIndicator: Boolean) {
        Timber.d("requestActivityIndicator() with ts_ic_visibility_show '$showActivityIndicator' called")
        if (showActivityIndicator) {
            // The !! throws if the current layout has no pbView.
            findViewById<FrameLayout>(R.id.pbView)!!.visibility = View.VISIBLE
        } else {
            findViewById<FrameLayout>(R.id.pbView)!!.visibility = View.GONE
        }
    }

    override fun requestRemoveAllFragments() {
        super.requestRemoveAllFragments()
    }

    fun onPermissionResult(
        newPermissions: List<String>,
        deniedPermissions: List<String>
    ) {
        // The scanner opens only when CAMERA is in the newly granted list. Any other result shows
        // a long snackbar whose cancel action finishes the activity.
        if (newPermissions.contains(Manifest.permission.CAMERA)) {
            showQrScannerView()
        } else {
            snackbar = Snackbar.make(rootView, R.string.ts_authenticator_otp_error_qr_permission, Snackbar.LENGTH_LONG).apply {
                setAction(R.string.ts_gen_cancel) {
                    finish()
                }

                val textView = view.findViewById<TextView>(R.id.snackbar_text)
                // Raising the line limit lets a longer permission message show without being cut
                // off.
                textView.maxLines = 5

                show()
            }
        }
    }

    fun showQrScannerView() {
        // Any permission snackbar still on screen is dismissed before the scanner appears.
        snackbar?.dismiss()

        val currFrag = fcm.findCurrentFragment()

        // Only a BaseQrViewFragment reacts; any other current fragment is left unchanged.
        when (currFrag) {
            is BaseQrViewFragment -> currFrag.showQrScannerView()
        }
    }

    companion object {
        private val _clientContext = mutableMapOf<String, Any>()
        var isAlive = false

        fun startActivity(context: Activity, url: String? = null) {
            // A second call while an instance is alive does nothing, not even finishing the
            // caller.
            if (isAlive) {
                Timber.d("startActivity: already alive")
                return
            }

            isAlive = true
            Timber.d("startActivity: creating with intent")
            val intent = Intent(context, ContainerActivity::class.java).apply {
                if (url != null)
                    putExtra(ARG_DEEPLINK_URL, url)
            }
            context.startActivity(intent)
            // Finishing the caller lets the container take its place instead of sitting on top of
            // it.
            context.finish()
        }
        const val ARG_DEEPLINK_URL = "deeplink"
    }
}
