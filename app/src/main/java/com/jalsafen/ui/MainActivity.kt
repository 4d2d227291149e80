/*
 * Hosts the app's main web page in a WebView and connects it to native features: splash countdown,
 * time picker, image capture, QR scanning, saving images, location and WeChat pay. onCreate sets
 * up the window, runs customOnCreate (splash and receiver), registers WebAppInterface under a
 * JavaScript name, loads the page and builds the picker. The public bridge methods wrap their work
 * in runOnUiThread so they can be called from any thread. Results go back to the page by
 * evaluating named JavaScript functions. isError is shared by the error view helpers and the retry
 * click, and the broadcast receiver is registered in customOnCreate and released in onDestroy.
 */
package com.jalsafen.ui

import android.Manifest
import android.animation.Animator
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.Toast

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.bigkoo.pickerview.view.TimePickerView
import com.jalsafen.R
import com.jalsafen.base.BaseWebActivity
import com.jalsafen.entity.ImageEntity
import com.jalsafen.glide.GlideApp
import com.jalsafen.helper.CompressHelper
import com.jalsafen.helper.FileHelper
import com.jalsafen.helper.LocationProvider
import com.jalsafen.helper.PickerHelper
import com.jalsafen.html.WebAppInterface
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.tbruyelle.rxpermissions2.RxPermissions
import com.uuzuche.lib_zxing.activity.CodeUtils
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_main.*

import org.devio.takephoto.model.TResult
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.json.JSONObject

/**
 * Open so a subclass can override customWindow, customOnCreate and loadWeb to change the window
 * setup, the splash and receiver setup, and the first page loaded.
 */
open class MainActivity : BaseWebActivity() {
    companion object {
        /**
         * JvmField makes this a plain static field for Java callers; it is false only between
         * onPause and the next onResume.
         */
        @JvmField
        var isForeground: Boolean = true
    }

    /**
     * Set only in customOnCreate, so a subclass override that skips it leaves this null, which
     * onDestroy checks.
     */
    private var broadcastReceiver: BroadcastReceiver? = null
    /**
     * True while the error view is shown; it stops hideErrorView from undoing showErrorView when
     * the about:blank load fires onPageStarted, and only the retry click clears it.
     */
    private var isError = false
    private var timePicker: TimePickerView? = null
    /**
     * Request code that onActivityResult matches to tell scanner results from results the base
     * class handles.
     */
    private val requestScannerCode = 1
    /**
     * Lazy, so RxPermissions is built on first use from a bridge call rather than while the
     * activity is being constructed.
     */
    private val rxPermissions by lazy { RxPermissions(this) }
    private val locationProvider by lazy { LocationProvider() }
    /**
     * Countdown length in seconds; the interval takes count + 1 ticks, so with 3 the counter shows
     * 3s, 2s, 1s, 0s.
     */
    private val count = 3

    override fun getLayoutResId(): Int {
        return R.layout.activity_main
    }

    override fun getWebContainer(): ViewGroup {
        return findViewById(R.id.fl_container)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // requestWindowFeature only works before the content view is set, so customWindow must run
        // ahead of super.onCreate.
        customWindow()
        super.onCreate(savedInstanceState)

        customOnCreate()

        locationProvider.initProvider(this)
        // A JavaScript interface is seen only by pages loaded after it is added, so it is
        // registered before loadWeb.
        html5WebView?.addJavascriptInterface(WebAppInterface(this), "BMQJAndroid")
        loadWeb()

        // The first listener formats the chosen time as yyyy-MM-dd HH:mm and passes it to the
        // page's receiveTime as a string; the second handles the picker's button index.
        timePicker = PickerHelper.buildTimePicker(this, OnTimeSelectListener { date, v ->
            val dateString = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(date)
            html5WebView?.evaluateJavascript("javascript:receiveTime('$dateString')", { })
        }, {
            // 0 = cancel, 1 = confirm
            when (it) {
                0 -> timePicker?.dismiss()
                1 -> {
                    // On confirm, returnData runs before dismiss, so the chosen time is read while
                    // the picker is still open.
                    timePicker?.returnData()
                    timePicker?.dismiss()
                }
            }
        })

        html5WebView?.isLongClickable = true
        // Returning true consumes every long press, so the WebView's default long-press handling
        // never runs.
        html5WebView?.setOnLongClickListener { true }
    }

    open fun customWindow() {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    open fun customOnCreate() {
        // Fades the counter in over 3 s while the countdown ticks.
        tv_counter.animate().alpha(1f)
            .setDuration(3000)
            .start()

        // Splash countdown; the mask fades out once it completes
        Observable.interval(1, TimeUnit.SECONDS).take(count + 1L)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<Long> {
                override fun onSubscribe(d: Disposable) {

                }

                @SuppressLint("SetTextI18n")
                override fun onNext(t: Long) {
                    // interval emits 0 after one second, so t = 0..3 shows 3s through 0s, and
                    // onComplete follows the last tick about 4 s after subscribing.
                    tv_counter.text = (count - t).toString() + "s"
                }

                override fun onError(e: Throwable) {
                }

                override fun onComplete() {
                    // Fades the splash mask out over 1 s once the countdown completes.
                    fl_mask.animate()
                        .alpha(0f)
                        .setDuration(1000)
                        .setListener(object : Animator.AnimatorListener {
                            override fun onAnimationEnd(animation: Animator?) {
                                // Fullscreen is dropped only after the mask has faded; GONE also
                                // takes the mask out of layout so it stops catching touches.
                                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                                fl_mask.visibility = View.GONE
                            }

                            override fun onAnimationCancel(animation: Animator?) {
                            }

                            override fun onAnimationRepeat(animation: Animator?) {
                            }

                            override fun onAnimationStart(animation: Animator?) {
                            }
                        })
                        .start()
                }
            })

        // Forwards two local actions to the page: the auth action passes its string extra "code",
        // and the payment action passes its int "code", which is 0 when the extra is missing.
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                when (intent?.action) {
                    "action_wei_xin_auth" -> {
                        val code = intent.getStringExtra("code")
                        html5WebView?.evaluateJavascript("javascript:getAuthCode('$code')", { })
                    }

                    "action_payment_RESULT" -> {
                        val code = intent.getIntExtra("code", 0)
                        html5WebView?.evaluateJavascript("javascript:getWxPayReData('$code')", { })
                    }
                }
            }
        }
        val intentFilter = IntentFilter()
        intentFilter.addAction("action_wei_xin_auth")
        intentFilter.addAction("action_payment_RESULT")
        // Registered with LocalBroadcastManager, so only broadcasts sent inside this process reach
        // it; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver!!, intentFilter)

        // Retry reloads the start page and clears isError, so the onPageStarted that follows can
        // hide the error view.
        ll_error.setOnClickListener {
            html5WebView?.loadUrl("https://app.webshop.example")
            isError = false
        }
    }

    open fun loadWeb() {
        html5WebView?.loadUrl("https://app.webshop.example")
    }

    override fun onResume() {
        isForeground = true
        super.onResume()
    }

    override fun onPause() {
        isForeground = false
        super.onPause()
    }

    /**
     * Loads about:blank to clear the failed page; the onPageStarted this fires reaches
     * hideErrorView while isError is still true, so the error view stays up.
     */
    private fun showErrorView() {
        isError = true
        ll_error.visibility = View.VISIBLE
        fl_container.visibility = View.GONE
        html5WebView?.loadUrl("about:blank")
    }

    /**
     * Called on every page start; it does nothing while isError is set.
     */
    private fun hideErrorView() {
        if (isError) {
            return
        }
        if (ll_error != null) {
            ll_error.visibility = View.GONE
            fl_container.visibility = View.VISIBLE
        }
    }

    /**
     * Any load error reported by the base class swaps the page for the error view.
     */
    override fun onReceiveError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
        super.onReceiveError(view, errorCode, description, failingUrl)
        showErrorView()
    }

    override fun onPageStarted(view: WebView, url: String) {
        super.onPageStarted(view, url)
        hideErrorView()
    }

    @SuppressLint("CheckResult")
    override fun takeSuccess(result: TResult?) {
        // Compresses the picked image on an io thread into a new path from FileHelper, using the
        // inherited reqWidth, reqHeight and quality, then passes the ImageEntity to the page on
        // the main thread; a failure shows its message, or an empty toast if there is none.
        super.takeSuccess(result)
        if (result?.image?.originalPath != null) {
            Observable.just(result.image.originalPath)
                .map { t: String ->
                    val dstPath = FileHelper.makeImageUrl(this@MainActivity)
                    CompressHelper.compress(t, dstPath, reqWidth, reqHeight, quality)
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ it ->
                    evaluateJavascript(it)
                }, {
                    Toast.makeText(this, it.message ?: "", Toast.LENGTH_SHORT).show()
                })
        }
    }

    override fun takeFail(result: TResult?, msg: String?) {
        super.takeFail(result, msg)
        Toast.makeText(this, msg ?: "", Toast.LENGTH_SHORT).show()
    }

    /**
     * Sends base64, the inherited type, width, height and size to receiveImagePath, each as a
     * quoted string; a null image sends nothing.
     */
    private fun evaluateJavascript(image: ImageEntity?) {
        if (image != null) {
            html5WebView?.evaluateJavascript("javascript:receiveImagePath('${image.base64}'," +
                "'$type','${image.width}','${image.height}','${image.size}')", { })
        }
    }

    /**
     * Writes the bitmap as PNG, where the quality value 100 has no effect, then broadcasts a media
     * scan so the gallery sees the file. It returns the file Uri, or null after a failed open or
     * write, and the success toast shows only when the write succeeded.
     */
    fun saveBitmap(bm: Bitmap): Uri? {
        try {
            val file = File(FileHelper.makeImageUrl(this))
            val out = FileOutputStream(file)
            bm.compress(Bitmap.CompressFormat.PNG, 100, out)
            out.flush()
            out.close()
            val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            val uri = Uri.fromFile(file)
            intent.data = uri
            sendBroadcast(intent)

            Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show()
            return uri
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return null
    }

    fun showTimePicker() {
        runOnUiThread {
            timePicker?.show()
        }
    }

    fun openScanner() {
        runOnUiThread {
            // The scanner's result comes back through onActivityResult under requestScannerCode.
            startActivityForResult<ScannerActivity>(requestScannerCode)
        }
    }

    fun openWeb(url: String) {
        runOnUiThread {
            startActivity<WebActivity>("url" to url)
        }
    }

    /**
     * Asks for storage permission first. When it is granted, Glide loads src as a Bitmap and
     * saveBitmap runs once it is ready; when it is refused, a toast is shown. Nothing is reported
     * to the page.
     */
    fun download(src: String) {
        runOnUiThread {
            rxPermissions.request(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe {
                    if (it) {
                        val target = object : SimpleTarget<Bitmap>() {
                            override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                saveBitmap(resource)
                            }
                        }
                        GlideApp.with(this)
                            .asBitmap()
                            .load(src)
                            .into(target)
                    } else {
                        Toast.makeText(this, "权限被拒绝", Toast.LENGTH_SHORT).show()
                    }
                }
        }
    }

    fun startLocation() {
        runOnUiThread {
            rxPermissions.request(Manifest.permission.ACCESS_FINE_LOCATION)
                .subscribe {
                    if (it) {
                        // After the first location callback the listener unregisters itself,
                        // whether or not a location came back; a null location sends nothing to
                        // the page.
                        locationProvider.getBestLocation(object : LocationProvider.LocationGetListener {
                            override fun getLocationInfo(location: Location?) {
                                if (location != null) {
                                    html5WebView?.evaluateJavascript("javascript:getLatLng('${location.latitude}','${location.longitude}')", { })
                                }
                                locationProvider.unregisterLocationUpdaterListener()
                            }
                        })
                    } else {
                        // Permission refused: the page is told through getLatLngError instead of
                        // getLatLng.
                        html5WebView?.evaluateJavascript("javascript:getLatLngError()", { })
                    }
                }
        }
    }

    fun wxpay(appid: String, partnerid: String, prepayid: String, packageX: String,
              noncestr: String, timestamp: String, sign: String) {
        runOnUiThread {
            // Builds a PayReq from the page's fields unchanged and sends it through the WeChat
            // SDK; nothing is returned here, and the payment action handled by the receiver passes
            // a code to getWxPayReData.
            val msgApi: IWXAPI = WXAPIFactory.createWXAPI(this@MainActivity,
                "YOUR_WECHAT_APP_ID")
            val request = PayReq()
            request.appId = appid
            request.partnerId = partnerid
            request.prepayId = prepayid
            request.packageValue = packageX
            request.nonceStr = noncestr
            request.timeStamp = timestamp
            request.sign = sign
            msgApi.sendReq(request)
        }
    }

    // Back key is always consumed; the page decides whether the activity closes
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                // evaluateJavascript returns the result JSON-encoded, so a boolean true arrives as
                // the text true and closes the activity, while a string "true" arrives quoted and
                // does not.
                html5WebView?.evaluateJavascript("javascript:canGoBack()", object : ValueCallback<String> {
                    override fun onReceiveValue(s: String?) {
                        if (s == "true") {
                            finish()
                        }
                    }
                })
            }
        }
        // Only Back is consumed; every other key goes on to the default handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == requestScannerCode) {
            if (data != null) {
                val bundle = data.extras
                // RESULT_SUCCESS means a decoded result and RESULT_FAILED a failed decode; other values,
                // or no data, are ignored.
                if (bundle != null && bundle.getInt(CodeUtils.RESULT_TYPE) == CodeUtils.RESULT_SUCCESS) {
                    val result = bundle.getString(CodeUtils.RESULT_STRING)
                    // JSONObject.quote escapes the text into a valid JavaScript string literal,
                    // for example a"b becomes "a\"b"; a null result is sent as the string "null",
                    // not as JavaScript null.
                    html5WebView?.evaluateJavascript("javascript:getScannerResult(" + JSONObject.quote(result ?: "null") + ")", { })
                } else if (bundle != null && bundle.getInt(CodeUtils.RESULT_TYPE) == CodeUtils.RESULT_FAILED) {
                    Toast.makeText(this@MainActivity, "二维码解析失败", Toast.LENGTH_SHORT).show()
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops location updates in case a request is still pending, then unregisters the
        // broadcast receiver if one was created.
        locationProvider.unregisterLocationUpdaterListener()
        if (broadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver!!)
        }
    }
}
