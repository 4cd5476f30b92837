/*
 * Starts QR scanning on each resume when the camera permission is granted, shows the scanner's
 * hints in a text view and, on a failed acquisition, reports it and scans again.
 */
package com.zalrivia.eac.frag

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.TextView

import androidx.core.os.bundleOf

import com.google.android.material.snackbar.Snackbar
import com.zalrivia.eac.R
import com.ts.sdk.ui.base.utils.checkSelfPermissionCompat
import com.ts.sdk.ui.views.QrScannerView

import timber.log.Timber

/**
 * A screen that scans QR codes once the camera may be used; its hints show in [floatingView].
 */
abstract class BaseQrViewFragment : BaseEACFragment(), QrScannerView.Listener {

    /**
     * The subclass must set both before resume or the first hint, or reading them throws.
     */
    lateinit var floatingView: TextView
    lateinit var qrScannerView: QrScannerView

    /**
     * Carries the default scanning hint; subclasses may supply another.
     */
    open val styleBundle: Bundle get() = bundleOf(QrScannerView.KEY_HINT to getString(R.string.enroll_hint_scan))

    override fun onResume() {
        super.onResume()
        // Without the permission nothing starts here; scanning waits for a later resume.
        if (requireContext().checkSelfPermissionCompat(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            showQrScannerView()
        }
    }

    fun showQrScannerView() {
        qrScannerView.startScan()
    }

    override fun onNewHint(view: QrScannerView, hint: String?) {
        floatingView.text = hint
    }

    /** The code is reported and scanning goes on. */
    override fun onAcquisitionError(view: QrScannerView, error: Exception) {
        Timber.e(error, "onAcquisitionError()")
        Snackbar.make(errorRootView, R.string.enroll_invalid_qr, Snackbar.LENGTH_LONG).show()
        floatingView.text = view.defaultHint
        view.startScan()
    }
}
