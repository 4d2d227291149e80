/*
 * Exposes native actions to JavaScript in a WebView: photo picking, WeChat sharing, login and
 * payment, time picking, scanning, opening pages, downloading, location, clearing web data and
 * closing. Most methods check the concrete type of the hosting activity and delegate to it,
 * logging and doing nothing when the type does not match. oauth, closeAView, clearCache and
 * closeTheApp work with any AppCompatActivity. The page invokes these methods on a WebView bridge
 * thread, not the main thread.
 */
package com.jalsafen.html

import android.os.Process
import android.util.Log
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.JavascriptInterface
import android.webkit.WebStorage

import androidx.appcompat.app.AppCompatActivity

import com.jalsafen.base.TakePhotoActivity
import com.jalsafen.helper.WeiXinHelper
import com.jalsafen.ui.MainActivity

/**
 * Description: h5传递，和app交互
 */

class WebAppInterface (private val mContext: AppCompatActivity) {

    @JavascriptInterface
    fun pick(reqWidth:Int,reqHeight:Int,quality:Float,type:Int) {
        // Picking needs a TakePhotoActivity host, unlike the other type-checked methods, which
        // need MainActivity.
        if(mContext is TakePhotoActivity) {
            mContext.onPickSingleNone(reqWidth,reqHeight,quality,type)
        }
       else{
           Log.e("WebAppInterface","ignore at this time ")
        }
    }

    @JavascriptInterface
    fun share(title: String,description: String,url: String,platform:Int,imageUrl: String) {
        if(mContext is MainActivity) {
            // Returns at once; the image load and the WeChat request happen asynchronously in
            // WeiXinHelper.
            WeiXinHelper.shareToWeiXin(mContext, title,description,url,platform,imageUrl)
        }
        else{
            Log.e("WebAppInterface","ignore at this time ")
        }
    }

    @JavascriptInterface
    fun shareMini(miniProgramId: String,path: String,title: String,description: String,url: String,imageUrl: String) {
        if(mContext is MainActivity) {
            WeiXinHelper.shareToMiniWX(mContext,miniProgramId,path, title,description,url,imageUrl)
        }
        else{
            Log.e("WebAppInterface","ignore at this time ")
        }
    }

    @JavascriptInterface
    fun timePicker() {
        if(mContext is MainActivity) {
            mContext.showTimePicker()
        }
        else{
            Log.e("WebAppInterface","ignore at this time ")
        }
    }

    @JavascriptInterface
    fun oauth() {
         // There is no host check here, because authorization only needs an Activity for the
         // WeChat API.
         WeiXinHelper.doAuth(mContext)
    }

    @JavascriptInterface
    fun openScanner() {
        if(mContext is MainActivity) {
            mContext.openScanner()
        }
        else{
            Log.e("WebAppInterface","ignore at this time ")
        }
    }

    @JavascriptInterface
    fun wxpay(appid: String, partnerid: String,prepayid: String,packageX: String,noncestr: String,timestamp: String,sign: String) {
        if(mContext is MainActivity) {
            // The seven payment strings are passed through untouched to the host activity.
            mContext.wxpay(appid,partnerid,prepayid,packageX,noncestr,timestamp,sign)
        }
        else{
            Log.e("WebAppInterface","ignore at this time ")
        }
    }

    @JavascriptInterface
    fun openAView(url:String) {
        if(mContext is MainActivity) {
            mContext.openWeb(url)
        }
        else{
            Log.e("WebAppInterface","ignore at this time ")
        }
    }

    @JavascriptInterface
    fun closeAView() {
        // Finishes whatever activity hosts the page, whatever its type.
        mContext.finish()
    }

    @JavascriptInterface
    fun download(src:String) {
        if(mContext is  MainActivity) {
            mContext.download(src)
        }
        else{
            Log.e("WebAppInterface","ignore at this time ")
        }
    }

    @JavascriptInterface
    fun startLocation() {
        if(mContext is  MainActivity) {
            mContext.startLocation()
        }
        else{
            Log.e("WebAppInterface","ignore at this time ")
        }
    }


    @JavascriptInterface
    fun clearCache(){
        try {
            CookieSyncManager.createInstance(mContext)
            val cookieManager = CookieManager.getInstance()
            // The null callbacks mean no completion notice is received; flush then writes the
            // cookie store's current state to persistent storage.
            cookieManager.removeSessionCookies(null)
            cookieManager.removeAllCookies(null)
            cookieManager.flush()
            // Also wipes Web Storage data such as localStorage, which removing cookies leaves
            // behind.
            WebStorage.getInstance().deleteAllData()
        }catch (e:Exception){
            // Failures are only printed, so the page gets no signal that clearing failed.
            e.printStackTrace()
        }
    }

    @JavascriptInterface
    fun closeTheApp(){
        // Kills the app's own process immediately, skipping normal activity shutdown callbacks.
        Process.killProcess(Process.myPid())
    }
}
