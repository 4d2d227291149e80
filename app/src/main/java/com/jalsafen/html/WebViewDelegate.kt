/*
 * Callbacks that an Html5WebView owner implements. Every member is abstract, so implementers must
 * handle all ten, even the ones they ignore.
 */
package com.jalsafen.html

import android.net.http.SslError
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

/**
 * Description: Html5WebView 的页面、错误和全屏回调
 */
interface WebViewDelegate {
    fun onPageStarted(view: WebView, url: String)
    fun onPageFinished(view: WebView, url: String)
    /**
     * progress is the WebChromeClient progress value, from 0 to 100.
     */
    fun onPageLoading(view: WebView, progress: Int)
    fun onReceiveTitle(view: WebView, title: String)
    fun onReceiveHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?)
    fun onReceiveError(view: WebView, errorCode: Int, description: String, failingUrl: String)
    fun onReceiveSslError(view: WebView, handler: SslErrorHandler, error: SslError)
    fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback)
    fun onHideCustomView()
    /**
     * dx and dy are scroll offsets in pixels since the previous scroll event.
     */
    fun onScroll(dx: Int, dy: Int)
}
