package com.ts.sdk.ui.views

import android.content.Context
import android.os.Bundle
import android.util.AttributeSet
import android.widget.FrameLayout

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner

import com.ts.common.internal.core.encryption.pre18.Base64

import java.nio.ByteBuffer

import timber.log.Timber

/** Extension for byte buffer to get byte array */
fun ByteBuffer.toByteArray(): ByteArray {
    // Copying starts at position zero even if the buffer was already read.
    rewind()    // Rewind the buffer to zero
    val data = ByteArray(remaining())
    get(data)   // Copy the buffer into a byte array
    return data // Return the byte array
}

fun String.toBase64(): String {
    return try {
        Base64.encodeToString(toByteArray(), 0).replace("\n", "") //Sometimes, the new line character may sneak in
    } catch (e: Exception) {
        Timber.e("toBase64() parsing failed. reason: " + e.message)
        // On failure the original text is returned unencoded.
        return this
    }
}


/**
 * The camera preview of a QR scanner: while scanning, each frame goes through [QrCodeAnalyzer], which reports to
 * [listener].
 */
class QrScannerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    interface Listener {
        fun onNewHint(view: QrScannerView, hint: String?)
        fun onAcquisitionComplete(view: QrScannerView, response: String)
        fun onAcquisitionError(view: QrScannerView, error: Exception)
    }

    lateinit var listener: Listener
    var defaultHint: String? = null

    private val preview = PreviewView(context).also { addView(it) }
    private var lifecycleOwner: LifecycleOwner? = null
    private var cameraProvider: ProcessCameraProvider? = null
    private var analysis: ImageAnalysis? = null

    /** The camera is bound to [owner]'s lifecycle. */
    fun setListener(owner: LifecycleOwner, listener: Listener) {
        lifecycleOwner = owner
        this.listener = listener
    }

    /** The bundle's [KEY_HINT] becomes the default hint. */
    fun applyStyleBundle(bundle: Bundle?) {
        bundle?.getString(KEY_HINT)?.let { defaultHint = it }
    }

    fun startScan() {
        val owner = lifecycleOwner ?: return
        val future = ProcessCameraProvider.getInstance(context)
        future.addListener({
            try {
                val provider = future.get()
                val previewCase = Preview.Builder().build().also { it.setSurfaceProvider(preview.surfaceProvider) }
                val analysisCase = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                    .also { it.setAnalyzer(ContextCompat.getMainExecutor(context), QrCodeAnalyzer(this)) }
                provider.unbindAll()
                provider.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, previewCase, analysisCase)
                cameraProvider = provider
                analysis = analysisCase
            } catch (e: Exception) {
                Timber.e(e, "startScan: no camera")
            }
        }, ContextCompat.getMainExecutor(context))
    }

    fun cancelScan() {
        analysis?.clearAnalyzer()
        analysis = null
        cameraProvider?.unbindAll()
    }

    companion object {
        const val KEY_HINT = "ts_qr_hint"
    }
}
