// Stand-in for the vendor's UI SDK (not served by any registry): only what this project calls.
package com.ts.sdk.ui.controlflow.promise.scan.qr

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.ts.mobile.sdk.InputOrControlResponse
import com.ts.mobile.sdk.QrCodeFormat
import com.ts.mobile.sdk.QrCodeResult
import com.ts.mobile.sdk.ScanQrCodeInput
import com.ts.mobile.sdk.UIContext
import com.ts.mobile.sdk.util.PromiseFuture
import com.ts.sdk.ui.base.mvvm.TSView
import com.ts.sdk.ui.uihandler.DefaultUIFragment
import com.ts.sdk.ui.uihandler.DefaultUIHandlerHostingContext
import com.ts.sdk.ui.views.QrScannerView

/**
 * Presents a scanner screen through the client context's listener and completes with the scanned code, or with
 * no input when the user goes back or there is nowhere to present it. It never rejects.
 */
class TSScanQrPromise(uiContext: UIContext?, clientContext: MutableMap<String, Any>, title: String, format: QrCodeFormat) :
    PromiseFuture<InputOrControlResponse<ScanQrCodeInput>, Void>() {

    init {
        if (!DefaultUIHandlerHostingContext.present(clientContext, ScanFragment(this, title))) cancel()
    }

    internal fun scanned(code: String) = complete(InputOrControlResponse.createInputResponse(ScanQrCodeInput.create(QrCodeResult(code))))

    internal fun cancel() = complete(InputOrControlResponse.createCancelResponse())

    class ScanFragment(private val promise: TSScanQrPromise? = null, private val title: String = "") : DefaultUIFragment(), QrScannerView.Listener {
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            QrScannerView(inflater.context).apply {
                defaultHint = title
                setListener(viewLifecycleOwner, this@ScanFragment)
                startScan()
            }

        override fun onNewHint(view: QrScannerView, hint: String?) = Unit

        override fun onAcquisitionComplete(view: QrScannerView, response: String) {
            promise?.scanned(response)
        }

        override fun onAcquisitionError(view: QrScannerView, error: Exception) = Unit

        override fun onBackPressed(backClickType: TSView.BackClickType): Boolean {
            promise?.cancel()
            return true
        }
    }
}
