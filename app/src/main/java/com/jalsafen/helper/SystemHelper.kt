/*
 * Makes the status bar transparent and lays the activity's content out beneath it.
 */
package com.jalsafen.helper

import android.app.Activity
import android.graphics.Color
import android.view.View
import android.view.WindowManager

/**
 * Description: 系统窗口设置
 */
object SystemHelper {

    /** 透明状态栏，内容延伸到状态栏下 */
    @JvmStatic
    fun transparentStatusBar(activity: Activity) {
        val window = activity.window
        // statusBarColor takes effect only while the window draws system bar backgrounds.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = Color.TRANSPARENT
        // ORing keeps the flags that are already set.
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    }
}
