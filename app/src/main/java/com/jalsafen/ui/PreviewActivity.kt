/*
 * Shows a zoomable image whose bytes arrive as a Base64 string in the data extra.
 */
package com.jalsafen.ui

import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64

import com.jalsafen.R
import com.jalsafen.base.BaseActivity
import com.github.chrisbanes.photoview.PhotoView

class PreviewActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val decode = Base64.decode(intent.getStringExtra("data"),Base64.NO_WRAP)
        // decodeByteArray returns null for bytes that are not a decodable image, and the view is
        // then left without a bitmap.
        findViewById<PhotoView>(R.id.iv_image).setImageBitmap(BitmapFactory.decodeByteArray(
                decode,0,decode.size
        ))
    }

    override fun getLayoutResId(): Int = R.layout.activity_preview
}
