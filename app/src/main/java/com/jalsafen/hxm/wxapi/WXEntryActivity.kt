/*
 * Receives WeChat's answers to this app's requests through the open SDK and passes a login result
 * on as a local broadcast. The SDK's handleIntent parses each incoming intent and calls onReq or
 * onResp on this activity.
 */
package com.jalsafen.hxm.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXEntryActivity : Activity(), IWXAPIEventHandler {

    private var api: IWXAPI? = null
    override public fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", false)
        api!!.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the newest answer when the activity is reused.
        setIntent(intent)
        api!!.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) {}

    override fun onResp(resp: BaseResp) {
        // Only auth answers are broadcast, with their code under the key code, and every answer
        // then closes the activity.
        if (resp is SendAuth.Resp) {//微信登录返回
            LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("action_wei_xin_auth").putExtra("code", resp.code))
        }
        finish()
    }
}
