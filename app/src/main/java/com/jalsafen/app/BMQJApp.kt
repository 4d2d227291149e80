/*
 * Application subclass that publishes itself as a process-wide singleton and initializes the QR
 * scanning and push libraries at startup.
 */
package com.jalsafen.app

import android.app.Application
import cn.jpush.android.api.JPushInterface
import com.uuzuche.lib_zxing.activity.ZXingLibrary
import kotlin.properties.Delegates

class BMQJApp:Application() {



    companion object {
        /**
         * Reading this before onCreate assigns it throws an IllegalStateException.
         */
        var instance: BMQJApp by Delegates.notNull()
    }



    override fun onCreate() {
        super.onCreate()
        instance = this
        ZXingLibrary.initDisplayOpinion(this)
        JPushInterface.setDebugMode(true)
        JPushInterface.init(this)
    }

}
