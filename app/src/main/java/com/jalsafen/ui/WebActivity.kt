/*
 * Reuses MainActivity's web screen with its own layout, loading the url extra into html5WebView,
 * sliding in from the right on open and out on finish.
 */
package com.jalsafen.ui

import android.os.Bundle
import android.view.ViewGroup
import android.widget.FrameLayout

import com.jalsafen.R

class WebActivity : MainActivity() {

    override fun getWebContainer(): ViewGroup = findViewById<FrameLayout>(R.id.fl_container)

    /**
     * Empty bodies replace whatever MainActivity does in these hooks.
     */
    override fun customOnCreate() {
    }

    override fun customWindow() {

    }

    override fun getLayoutResId(): Int = R.layout.activity_web

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        overridePendingTransition(R.anim.right_in,R.anim.view_stay)
    }

    override fun loadWeb() {
        // Nothing loads if html5WebView is still null.
        html5WebView?.loadUrl(intent.getStringExtra("url"))
    }

    override fun finish() {
        super.finish()
        // Set right after super.finish so this close uses the slide-out animation.
        overridePendingTransition(R.anim.view_stay,R.anim.right_out)
    }

}
