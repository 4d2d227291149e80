/*
 * Connects app features to the WeChat SDK: login authorization, payment, and sharing either a web
 * page card or a mini program card. Each public method builds its SDK request and sends it through
 * an IWXAPI created inside that call, so no API instance is kept between calls. The two share
 * methods first load a thumbnail off the main thread through url2Bitmap. They then build and send
 * the request in its callback on the main thread, so sharing finishes asynchronously and the
 * caller gets no result.
 */
package com.jalsafen.helper

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.widget.Toast

import com.jalsafen.R
import com.jalsafen.entity.WxPayEntity
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.ByteArrayOutputStream

/**
 * Description: 微信助手类（登录分享支付）
 */

object WeiXinHelper {
    private const val THUMB_SIZE = 300
    @JvmStatic
    fun doAuth(activity: Activity) {
        // Sends an authorization request for the user info scope with a fixed state string; no
        // result is returned from this method.
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        req.state = "bmqj_auth"
        WXAPIFactory.createWXAPI(
            activity,
            "YOUR_WX_APP_ID",
            false
        ).sendReq(req)
    }

    @JvmStatic
    fun payment(activity: Activity,  it: WxPayEntity) {
        val iwxapi: IWXAPI = WXAPIFactory.createWXAPI(activity, "YOUR_WX_APP_ID")
        // Each field is copied unchanged from the entity, so the signature and the values it
        // covers come from the same source.
        val payReq = PayReq()
        payReq.appId = it.appid
        payReq.partnerId = it.partnerid
        payReq.prepayId = it.prepayid
        payReq.packageValue = it.packageX
        payReq.nonceStr = it.noncestr
        payReq.timeStamp = it.timestamp
        payReq.sign = it.sign
        iwxapi.sendReq(payReq);
    }

    @JvmStatic
    fun shareToWeiXin(
        activity: Activity,
        title: String,
        description: String,
        url: String,
        platform: Int,
        imageUrl: String
    ) {
        // Everything in this block runs later on the main thread, once the image has loaded or the
        // fallback icon has been used instead.
        url2Bitmap(activity, imageUrl) { bitmap ->
            val webPage = WXWebpageObject()
            webPage.webpageUrl = url
            val msg = WXMediaMessage(webPage)
            msg.title = title
            msg.description = description
            // The thumbnail is forced to 150 by 150 whatever the source aspect ratio, so
            // non-square images are stretched.
            val thumbBmp = Bitmap.createScaledBitmap(bitmap, 150, 150, true)
            msg.thumbData = WeiXinHelper.bmpToByteArray(thumbBmp, true)
            bitmap.recycle()
            val req = SendMessageToWX.Req()
            req.transaction = WeiXinHelper.buildTransaction("webpage")
            req.message = msg
            // Only platform 1 posts to Timeline; 0, 2 or any other value sends to a chat session.
            req.scene = when (platform) {
                1 -> SendMessageToWX.Req.WXSceneTimeline
                else -> SendMessageToWX.Req.WXSceneSession
            }
            val wxapi = WXAPIFactory.createWXAPI(activity, "YOUR_WX_APP_ID", false)
            wxapi.sendReq(req)
        }
    }

    @JvmStatic
    fun shareToMiniWX(
        activity: Activity,
        miniProgramId: String,
        path: String,
        title: String,
        description: String,
        url: String,
        imageUrl: String
    ) {
        url2Bitmap(activity, imageUrl){ bitmap ->
            val miniProgram = WXMiniProgramObject()
            miniProgram.webpageUrl = url
            miniProgram.miniprogramType = WXMiniProgramObject.MINIPTOGRAM_TYPE_RELEASE// 正式版:0，测试版:1，体验版:2
            miniProgram.userName = miniProgramId
            miniProgram.path = path
            val msg = WXMediaMessage(miniProgram)
            msg.title = title
            msg.description = description
            var thumbBmp: Bitmap

            // shrink the thumbnail until it has at most 90000 pixels
            var width = bitmap.width
            var height = bitmap.height;
            // Both sides shrink by 10% per pass with flooring, roughly keeping the aspect ratio;
            // e.g. 400x300 (120000) becomes 360x270 (97200), then 324x243 (78732), where the loop
            // stops. An image already at or under the limit is scaled to its own size.
            while(width*height>90000){
                width = kotlin.math.floor((width * 0.9)).toInt()
                height = kotlin.math.floor((height * 0.9)).toInt()
            }
            thumbBmp = Bitmap.createScaledBitmap(bitmap, width, height, true)
            msg.thumbData =  WeiXinHelper.bmpToByteArray(thumbBmp, true)
            bitmap.recycle()
            val req = SendMessageToWX.Req()
            // The transaction id here is the bare millisecond time, unlike the webpage share,
            // which prefixes it with a type.
            req.transaction = System.currentTimeMillis().toString()
            req.message = msg
            req.scene = SendMessageToWX.Req.WXSceneSession

            val wxapi = WXAPIFactory.createWXAPI(activity, "YOUR_WX_APP_ID", false)
            wxapi.sendReq(req)
        }
    }

    @JvmStatic
    private fun bmpToByteArray(bmp: Bitmap, needRecycle: Boolean): ByteArray {
        var width = bmp.width
        var height = bmp.height
        // Redrawing onto an RGB_565 bitmap of the same size drops the alpha channel before JPEG
        // encoding.
        val output = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
        val canvas = Canvas(output)
        draw@ while (true) {
            canvas.drawBitmap(
                bmp,
                Rect(0, 0, width, height),
                Rect(0, 0, width, height),
                null
            )
            if (needRecycle) {
                bmp.recycle()
            }
            val output_ = ByteArrayOutputStream()
            // Encoded at maximum JPEG quality, so the pixel dimensions chosen by the caller are
            // what bound the byte size.
            output.compress(Bitmap.CompressFormat.JPEG, 100, output_)
            output.recycle()
            val result = output_.toByteArray()
            try {
                output_.close()
                return result
            } catch (e: Exception) {
                width = bmp.height
                height = bmp.height
                continue@draw
            }

        }
    }

    @JvmStatic
    private fun buildTransaction(type: String?): String {
        // e.g. type "webpage" at time 1000 gives "webpage1000"; null gives just "1000".
        return if (type == null) System.currentTimeMillis().toString() else type + System.currentTimeMillis()
    }

    @JvmStatic
    @SuppressLint("CheckResult")
    private fun url2Bitmap(context: Context,imageUrl: String,callback:(Bitmap)->(Unit)){
        val disposable = Observable.create<Bitmap> {
            // Runs on an IO thread, so a network fetch does not block the UI.
            var bitmap = BitmapHelper.getLocalOrNetBitmap(imageUrl)
            if (bitmap == null) {
                // A failed load falls back to the launcher icon instead of raising an error, so
                // the callback still receives a bitmap.
                bitmap = BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher)
            }
            it.onNext(bitmap)
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                callback(it)
            }, {
                // Errors from the loader are shown as a short toast, and the share callback is
                // skipped.
                val toast = Toast.makeText(
                    context, it.localizedMessage, Toast.LENGTH_SHORT
                )
                toast.show()
            })
    }
}
