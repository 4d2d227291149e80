/*
 * Sets the logo, then opens MainActivity and closes itself at once.
 */
package com.jalsafen.ui

import android.os.Bundle
import android.widget.ImageView

import com.jalsafen.R
import com.jalsafen.base.BaseActivity

import org.jetbrains.anko.startActivity

class SplashActivity : BaseActivity() {
    override fun getLayoutResId(): Int = R.layout.activity_splash

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The subject is the constant "hxm", so the logo_hxm branch is the one taken.
        when ("hxm"){
            "hxm"->findViewById<ImageView>(R.id.iv_logo).setImageResource(
                    R.drawable.logo_hxm)
            else ->findViewById<ImageView>(R.id.iv_logo).setImageResource(
                    R.drawable.logo)
        }
        startActivity<MainActivity>()
        finish()
    }

    /**
     * The empty body keeps Back from closing the splash.
     */
    override fun onBackPressed() {
        // 屏蔽返回键
    }
}
