package com.ts.sdk.ui.views

import android.graphics.ImageFormat
import android.os.Build

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy

import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer

import timber.log.Timber

/**
 * Analyzes camera frames, decodes only QR codes, and reports hints, a Base64 result or an error to
 * the view's listener.
 */
class QrCodeAnalyzer(var view: QrScannerView) : ImageAnalysis.Analyzer {

    private val YUV_FORMATS = mutableListOf(ImageFormat.YUV_420_888)

    private val reader = MultiFormatReader().apply {
        setHints(mapOf(DecodeHintType.POSSIBLE_FORMATS to arrayListOf(BarcodeFormat.QR_CODE)))
    }

    init {
        // The 4:2:2 and 4:4:4 YUV format constants only exist from API 23, so older devices accept
        // 4:2:0 alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) YUV_FORMATS.addAll(arrayOf(ImageFormat.YUV_422_888, ImageFormat.YUV_444_888))
    }

    override fun analyze(image: ImageProxy) {
        if (!YUV_FORMATS.contains(image.format)) {
            Timber.e("analyze: Expected YUV, now = " + image.format)
            return
        }

        // Plane 0 of a YUV image is the luminance plane, which is all the QR reader needs. Its rows
        // are rowStride bytes apart, which may be more than the width.
        val buffer = image.planes[0].buffer
        val data = buffer.toByteArray()

        val source = PlanarYUVLuminanceSource(
                data, image.planes[0].rowStride, image.height,
                0, 0, image.width, image.height, false
        )

        val binaryImage = BinaryBitmap(HybridBinarizer(source))

        // Frames without a QR code throw NotFoundException; they only refresh the hint so the next
        // frame is tried.
        try {
            val result = reader.decode(binaryImage)
            if (result?.text == null) {
                reportHint()
            } else {
                val b64 = result.text.toBase64()
                // The hint is cleared before the result is delivered.
                view.listener.onNewHint(view, null)
                view.listener.onAcquisitionComplete(view, b64)
                view.cancelScan()
            }
        } catch (e: NotFoundException) {
            reportHint()
        } catch (e: Exception) {
            view.listener.onAcquisitionError(view, e)
        }

        image.close() // Important! Otherwise, the ImageAnalysis will observe that this Image is still open and will not serve us any more Image-s!
    }

    internal fun reportHint() {
        view.listener.onNewHint(view, view.defaultHint)
    }
}
