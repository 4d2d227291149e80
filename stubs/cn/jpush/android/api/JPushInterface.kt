// Plain stand-in for JPush's JPushInterface: a push service is not rebuilt here, so nothing is registered
// and no push ever arrives.
package cn.jpush.android.api

import android.content.Context

object JPushInterface {
    @JvmStatic
    fun setDebugMode(debug: Boolean) {
    }

    @JvmStatic
    fun init(context: Context) {
    }
}
