/*
 * Runs a QR scan in a CaptureFragment placed in fl_scanner and ends with the outcome as extras.
 * Success and failure both close the activity with RESULT_OK, so callers tell them apart by the
 * RESULT_TYPE extra, not by the result code.
 */
package com.jalsafen.ui

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle

import com.jalsafen.R
import com.jalsafen.base.BaseActivity
import com.uuzuche.lib_zxing.activity.CaptureFragment
import com.uuzuche.lib_zxing.activity.CodeUtils

/**
 * 扫描二维码，结果以 result_type / result_string 返回
 */
class ScannerActivity : BaseActivity() {

    override fun getLayoutResId(): Int = R.layout.activity_scanner

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val captureFragment = CaptureFragment()
        captureFragment.setAnalyzeCallback(object : CodeUtils.AnalyzeCallback {
            override fun onAnalyzeSuccess(mBitmap: Bitmap, result: String) {
                finishWithResult(CodeUtils.RESULT_SUCCESS, result)
            }

            override fun onAnalyzeFailed() {
                // A failed decode still returns an empty string under RESULT_STRING.
                finishWithResult(CodeUtils.RESULT_FAILED, "")
            }
        })
        // fl_scanner can be found here because super.onCreate has already set the layout from
        // getLayoutResId.
        supportFragmentManager.beginTransaction().replace(R.id.fl_scanner, captureFragment).commit()
    }

    private fun finishWithResult(type: Int, result: String) {
        setResult(RESULT_OK, Intent().putExtra(CodeUtils.RESULT_TYPE, type).putExtra(CodeUtils.RESULT_STRING, result))
        finish()
    }
}
