/*
 * Switches status bar icons and text to dark while keeping every other system UI flag already set
 * on the decor view.
 */
package com.jalsafen.helper

import android.app.Activity
import android.view.View

/**
 * Description: 状态栏字体颜色
 */
object StatusBarHelper {

    /** 状态栏字体设为黑色 */
    @JvmStatic
    fun statusBarLightMode(activity: Activity) {
        val decorView = activity.window.decorView
        decorView.systemUiVisibility = decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }
}
