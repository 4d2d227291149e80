// Stand-in for lib_zxing (not served here): ZXingLibrary, CodeUtils and CaptureFragment. The camera is a
// device and is not rebuilt: whoever stands in for it hands frames to CaptureFragment.onPreviewFrame, and
// each frame is decoded for real by com.google.zxing:core.
package com.uuzuche.lib_zxing.activity

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.ReaderException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer

object ZXingLibrary {
    /** The screen's width in pixels: the side of the square preview. */
    var screenWidth = 0
        private set

    @JvmStatic
    fun initDisplayOpinion(context: Context) {
        screenWidth = context.resources.displayMetrics.widthPixels
    }
}

object CodeUtils {
    const val RESULT_TYPE = "result_type"
    const val RESULT_STRING = "result_string"
    const val RESULT_SUCCESS = 1
    const val RESULT_FAILED = 2

    interface AnalyzeCallback {
        fun onAnalyzeSuccess(mBitmap: Bitmap, result: String)
        fun onAnalyzeFailed()
    }
}

class CaptureFragment : Fragment() {
    private var analyzeCallback: CodeUtils.AnalyzeCallback? = null
    private var preview: ImageView? = null

    fun setAnalyzeCallback(callback: CodeUtils.AnalyzeCallback) {
        analyzeCallback = callback
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ImageView(inflater.context).apply {
            layoutParams = ViewGroup.LayoutParams(ZXingLibrary.screenWidth, ZXingLibrary.screenWidth)
            preview = this
        }

    /** One camera frame: shown, then decoded. */
    fun onPreviewFrame(frame: Bitmap) {
        preview?.setImageBitmap(frame)
        val pixels = IntArray(frame.width * frame.height)
        frame.getPixels(pixels, 0, frame.width, 0, 0, frame.width, frame.height)
        val text = try {
            MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(frame.width, frame.height, pixels)))).text
        } catch (e: ReaderException) {
            null
        }
        if (text != null) analyzeCallback?.onAnalyzeSuccess(frame, text) else analyzeCallback?.onAnalyzeFailed()
    }
}
