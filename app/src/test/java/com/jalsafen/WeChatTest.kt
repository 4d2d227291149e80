/*
 * Robolectric tests of the WeChat flows reached from the page bridge: sharing a web page or mini
 * program, login and payment. Each test reads the request the app sent from the next started
 * activity's extras and rebuilds it with the SDK's request classes. Answers come back by building
 * an SDK entry activity with a response intent, and then the page script is checked.
 */
package com.jalsafen

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import com.jalsafen.entity.WxPayEntity
import com.jalsafen.helper.WeiXinHelper
import com.jalsafen.hxm.wxapi.WXEntryActivity
import com.jalsafen.hxm.wxapi.WXPayEntryActivity
import com.jalsafen.ui.MainActivity
import com.tencent.mm.opensdk.channel.a.a as MMessageChecksum
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.modelpay.PayResp
import io.reactivex.plugins.RxJavaPlugins
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** WeChat is installed with the certificate the SDK expects; its answers are built with the SDK's own classes. */
@RunWith(RobolectricTestRunner::class)
class WeChatTest {
    private lateinit var main: MainActivity

    @Before
    fun installWeChat() {
        val signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE")
        signature.isAccessible = true
        val info = PackageInfo()
        info.packageName = "com.tencent.mm"
        info.signatures = arrayOf(Signature(signature.get(null) as String))
        info.applicationInfo = ApplicationInfo()
        info.applicationInfo!!.packageName = "com.tencent.mm"
        info.applicationInfo!!.metaData = Bundle()
        info.applicationInfo!!.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.Pay")
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(info)
        // MainActivity starts only after the package is installed, so everything it sets up sees
        // WeChat as present.
        main = start(MainActivity::class.java)
    }

    @After
    fun resetRx() = RxJavaPlugins.reset()

    /**
     * Idles first so posted sends have run, then takes the extras of the next started activity;
     * each call uses up one started activity.
     */
    private fun sentToWeChat(): Bundle {
        idle()
        return shadowOf(main).nextStartedActivity.extras!!
    }

    /**
     * Decodes the thumbnail bytes attached to a share request.
     */
    private fun thumbnail(req: SendMessageToWX.Req) = BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.size)

    /**
     * Builds the intent an entry activity receives from WeChat: the response's own fields plus the
     * SDK message envelope for the same app id string, SDK version and package. The command is 1
     * for auth and 5 for pay below.
     */
    private fun answer(type: Class<out Activity>, command: Int, resp: BaseResp) {
        val content = "weixin://sendresp?appid=YOUR_WX_APP_ID"
        val extras = Bundle()
        resp.toBundle(extras)
        extras.putString("wx_token_key", "com.tencent.mm.openapi.token")
        extras.putString("_mmessage_content", content)
        extras.putInt("_mmessage_sdkVersion", Build.SDK_INT)
        extras.putString("_mmessage_appPackage", "com.tencent.mm")
        extras.putByteArray("_mmessage_checksum", MMessageChecksum.a(content, Build.SDK_INT, "com.tencent.mm"))
        extras.putInt("_wxapi_command_type", command)
        Robolectric.buildActivity(type, Intent().putExtras(extras)).setup()
        idle()
    }

    @Test
    fun shareSendsWebPageWithThumbnailOrAppIcon() {
        // Scene 0 maps to a chat session, and the 400x300 red image becomes the thumbnail.
        main.page().share("Sale", "Half price", "https://app.webshop.example/sale", 0, imageFile(main.cacheDir, 400, 300).path)
        val req = SendMessageToWX.Req(sentToWeChat())
        assertEquals(listOf("Sale", "Half price", "https://app.webshop.example/sale"),
            listOf(req.message.title, req.message.description, (req.message.mediaObject as WXWebpageObject).webpageUrl))
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene)
        // A red-dominant pixel shows the thumbnail came from the source image.
        val image = thumbnail(req).getPixel(75, 75)
        assertTrue(Color.red(image) > 200 && Color.green(image) < 60)

        // Scene 1 maps to the timeline, and a path with no file falls back to the app icon, mostly
        // green and scaled to 150 px wide.
        main.page().share("Sale", "Half price", "https://app.webshop.example/sale", 1, "/no/such.png")
        val timeline = SendMessageToWX.Req(sentToWeChat())
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, timeline.scene)
        val icon = thumbnail(timeline).getPixel(75, 75)
        assertTrue(Color.green(icon) > 120 && Color.red(icon) < 100)
        assertEquals(150, thumbnail(timeline).width)
    }

    @Test
    fun shareMiniShrinksThumbnailToAtMost90000Pixels() {
        // A 1000x1000 image must be shrunk: the result is 280 wide, and 280 × 280 = 78,400 pixels,
        // within 90,000.
        main.page().shareMini("gh_mini", "pages/item?id=7", "Item", "Seven", "https://app.webshop.example/7", imageFile(main.cacheDir, 1000, 1000).path)
        val sent = sentToWeChat()
        val req = SendMessageToWX.Req(sent)
        val mini = WXMiniProgramObject()
        // The mini program fields are read back from the same extras bundle.
        mini.unserialize(sent)
        assertEquals(listOf("gh_mini", "pages/item?id=7"), listOf(mini.userName, mini.path))
        assertEquals(280, thumbnail(req).width)
    }

    @Test
    fun oauthAnswerReachesPageAsAuthCode() {
        main.page().oauth()
        val req = SendAuth.Req(sentToWeChat())
        // Login uses the snsapi_userinfo scope and a fixed state value.
        assertEquals(listOf("snsapi_userinfo", "bmqj_auth"), listOf(req.scope, req.state))
        val resp = SendAuth.Resp()
        resp.code = "abc"
        // Command 1 routes the response to WXEntryActivity, whose broadcast reaches the page as
        // getAuthCode with the code.
        answer(WXEntryActivity::class.java, 1, resp)
        assertEquals("javascript:getAuthCode('abc')", main.lastScript())
    }

    @Test
    fun payRequestsCarryFieldsAndAnswerReachesPage() {
        // The bridge takes the seven pay fields as separate strings, in WxPayEntity order.
        main.page().wxpay("wx1", "p1", "prepay1", "Sign=WXPay", "nonce1", "1700000000", "sign1")
        val fields = { req: PayReq -> listOf(req.appId, req.partnerId, req.prepayId, req.packageValue, req.nonceStr, req.timeStamp, req.sign) }
        val expected = listOf("wx1", "p1", "prepay1", "Sign=WXPay", "nonce1", "1700000000", "sign1")
        assertEquals(expected, fields(PayReq().apply { fromBundle(sentToWeChat()) }))
        WeiXinHelper.payment(main, WxPayEntity("wx1", "p1", "prepay1", "Sign=WXPay", "nonce1", "1700000000", "sign1"))
        // WeiXinHelper.payment with the same entity must send an identical request.
        assertEquals(expected, fields(PayReq().apply { fromBundle(sentToWeChat()) }))
        val resp = PayResp()
        // -2 is the SDK's user-cancel code, and it reaches the page as a string in getWxPayReData.
        resp.errCode = -2
        answer(WXPayEntryActivity::class.java, 5, resp)
        assertEquals("javascript:getWxPayReData('-2')", main.lastScript())
    }
}
