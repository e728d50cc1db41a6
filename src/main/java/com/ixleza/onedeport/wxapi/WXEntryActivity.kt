/*
 * Receives the WeChat SDK callback after a user authorizes login. `onCreate` passes the launching
 * intent to the shared API held by `MyApplication`, which then calls `onReq` or `onResp`. `onResp`
 * sends the returned authorization code to the `OTHER_LOGIN` endpoint. The server's `code` field
 * chooses the next screen: 5 opens phone binding, and 1 stores the token and user details and then
 * opens the main screen. Any other code leaves this activity open. A cancelled or denied
 * authorization closes it.
 */
package com.ixleza.onedeport.wxapi

import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.ixleza.onedeport.R
import com.ixleza.onedeport.core.BaseActivity
import com.ixleza.onedeport.core.MyApplication
import com.ixleza.onedeport.core.bean.AppConstant
import com.ixleza.onedeport.core.bean.Constant
import com.ixleza.onedeport.net.ApiClient
import com.ixleza.onedeport.net.CallBack
import com.ixleza.onedeport.ui.BindPhoneActivity
import com.ixleza.onedeport.ui.MainActivity
import com.ixleza.onedeport.util.SPUtils
import com.ixleza.onedeport.util.ToastUtil
import org.json.JSONObject

class WXEntryActivity : BaseActivity(), IWXAPIEventHandler {
    override fun onResp(baseResp: BaseResp?) {
        // A cancelled or denied authorization carries no code: nothing is sent and the screen closes.
        if (baseResp!!.errCode != BaseResp.ErrCode.ERR_OK) {
            ToastUtil.showShortToast("授权失败")
            finish()
            return
        }

        // The cast assumes every response is a `SendAuth.Resp`. Any other response type throws
        // `ClassCastException`.
        val code = (baseResp as SendAuth.Resp).code
        params!!.put("code", code)
        ApiClient.instance.RequestUrl(ApiClient.OTHER_LOGIN, params!!, object :  CallBack() {



            override fun onSuccess(result: String?) {
                // Each check parses `result` again. A result that isn't JSON, or has no `code`
                // field, throws here.
                if (JSONObject(result).getInt("code") == 5) {
                    startActivity(Intent(this@WXEntryActivity, BindPhoneActivity::class.java))
                    finish()
                }
                if (JSONObject(result).getInt("code") == 1) {
                    val data=JSONObject(result).getJSONObject("data")
                    // The token goes to `SPUtils`, while `mobile` and `user_id` are kept only on
                    // the `AppConstant` instance.
                    SPUtils.getInstance().putString(Constant.TOKEN, data.getString("token"))
                    AppConstant.instance.phone=data.getString("mobile")
                    AppConstant.instance.user_id=data.getString("user_id")
                    SPUtils.getInstance().putBoolean(Constant.IS_LOGIN, t)
                    startActivity(Intent(this@WXEntryActivity, MainActivity::class.java))
                    finish()
                }
            }
        })

    }

    override fun onReq(baseReq: BaseReq?) {
        Log.d("onReq", baseReq!!.toString())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_wxentry)

        // `handleIntent` parses the intent and passes any request or response to this activity as
        // the handler.
        MyApplication.iwxapi.handleIntent(intent, this)
    }
}
