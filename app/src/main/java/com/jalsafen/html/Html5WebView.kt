/*
 * Sets up a WebView with JavaScript and DOM storage on, and routes its page, error, title,
 * progress, full-screen and scroll events to one WebViewDelegate. Both clients are installed in
 * init, so replacing webViewClient or webChromeClient later would cut that delegate off. Events
 * that arrive before setWebViewDelegate are dropped, since every forward is a null-safe call.
 */
package com.jalsafen.html

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.net.http.SslError
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Description: 开启 JavaScript 和 DOM 存储的 WebView，回调交给 WebViewDelegate
 */
@SuppressLint("SetJavaScriptEnabled")
class Html5WebView(context: Context) : WebView(context) {

    /**
     * Only one delegate is held, and each setWebViewDelegate call replaces the last.
     */
    private var delegate: WebViewDelegate? = null

    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                delegate?.onPageStarted(view, url)
            }

            override fun onPageFinished(view: WebView, url: String) {
                delegate?.onPageFinished(view, url)
            }

            @Suppress("OverridingDeprecatedMember")
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                delegate?.onReceiveError(view, errorCode, description, failingUrl)
            }

            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                delegate?.onReceiveHttpError(view, request, errorResponse)
            }

            // The handler is passed on untouched, so the delegate alone decides whether to proceed
            // or cancel.
            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                delegate?.onReceiveSslError(view, handler, error)
            }
        }
        webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                delegate?.onPageLoading(view, newProgress)
            }

            override fun onReceivedTitle(view: WebView, title: String) {
                delegate?.onReceiveTitle(view, title)
            }

            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                delegate?.onShowCustomView(view, callback)
            }

            override fun onHideCustomView() {
                delegate?.onHideCustomView()
            }
        }
    }

    fun setWebViewDelegate(delegate: WebViewDelegate) {
        this.delegate = delegate
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // Reports the change since the last scroll, not the position: moving from y 100 to 160
        // gives dy 60, and scrolling back up gives negative values.
        delegate?.onScroll(l - oldl, t - oldt)
    }
}
