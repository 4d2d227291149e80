/*
 * Base activity that builds one Html5WebView during onCreate, adds it to the container the
 * subclass supplies, and registers itself as the view's delegate. Every delegate callback is an
 * empty hook for subclasses to override, except SSL errors, which cancel the load. getWebContainer
 * is called from within onCreate, so a subclass must be able to return a usable container at that
 * point.
 */
package com.jalsafen.base

import android.content.MutableContextWrapper
import android.net.http.SslError
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.jalsafen.helper.StatusBarHelper
import com.jalsafen.helper.SystemHelper
import com.jalsafen.html.Html5WebView
import com.jalsafen.html.WebViewDelegate

abstract class BaseWebActivity : TakePhotoActivity(),
        WebViewDelegate {

    /**
     * Null until onCreate builds it; subclasses may replace it through the protected setter.
     */
    var html5WebView: Html5WebView? = null
        protected set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //设置透明状态栏
        SystemHelper.transparentStatusBar(this)
        //设置状态栏字体黑色
        StatusBarHelper.statusBarLightMode(this)

        // The MutableContextWrapper lets the view's base context be swapped later with
        // setBaseContext instead of staying bound to this activity.
        html5WebView = Html5WebView(MutableContextWrapper(this))
        attachWebContainer()

        html5WebView?.setWebViewDelegate(this)


    }

    protected abstract fun getWebContainer(): ViewGroup

    private fun attachWebContainer() {
        // The view fills the container in both directions and is appended as its last child.
        val webParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        getWebContainer().addView(html5WebView, webParams)
    }


    override fun onPageStarted(view: WebView, url: String) {

    }

    override fun onPageFinished(view: WebView, url: String) {
    }

    override fun onPageLoading(view: WebView, progress: Int) {

    }

    override fun onReceiveTitle(view: WebView, title: String) {

    }


    override fun onReceiveHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {

    }

    override fun onReceiveError(view: WebView, errorCode: Int, description: String, failingUrl: String) {

    }

    override fun onReceiveSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
        // 证书无效时拒绝加载
        handler.cancel()
    }

    /*进入全屏模式时调用*/
    override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {

    }

    /*退出全屏模式时调用 */
    override fun onHideCustomView() {

    }



    override fun onScroll(dx: Int, dy: Int) {
    }
}
