/*
 * Relays WeChat payment results: onCreate builds the IWXAPI and hands it the launch intent,
 * onNewIntent hands it later ones, and the SDK then calls onResp, which broadcasts pay results
 * locally and closes the screen.
 */
package com.jalsafen.hxm.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    private var api: IWXAPI? = null
    override public fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID")
        api!!.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent pointing at the newest delivery.
        setIntent(intent)
        api!!.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) {}

    override fun onResp(resp: BaseResp) {
        if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {//用户微信客户端支付返回
            // Listeners of action_payment_RESULT read the SDK errCode from the code extra.
            LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("action_payment_RESULT").putExtra("code", resp.errCode))
        }
        // Runs for every response type, so responses other than pay close the screen without a
        // broadcast.
        finish()
    }
}
