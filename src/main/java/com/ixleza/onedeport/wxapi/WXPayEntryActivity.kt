/*
 * Shows the outcome of a WeChat Pay request. `onCreate` creates and registers an API object with
 * `APP_ID`, then passes it the intent so the SDK calls `onResp`. Only pay responses are handled,
 * and each outcome shows a toast and finishes the activity.
 */
package com.ixleza.onedeport.wxapi

import android.os.Bundle
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.ixleza.onedeport.core.BaseActivity
import com.ixleza.onedeport.core.bean.AppConstant
import com.ixleza.onedeport.ui.PayResultActivity
import com.ixleza.onedeport.util.ToastUtil
import org.jetbrains.anko.startActivity

class WXPayEntryActivity : BaseActivity(), IWXAPIEventHandler {

    private val APP_ID = "YOUR_WECHAT_APP_ID"

    override fun onResp(baseResp: BaseResp?) {
        // Responses of any other type are ignored, and the activity stays open.
        if (baseResp!!.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            when (baseResp.errCode) {
                BaseResp.ErrCode.ERR_OK -> {
                    ToastUtil.showShortToast("支付成功")
                    // When `isRecharge` is set, a successful payment clears the flag and skips
                    // `PayResultActivity`, so the next payment opens the result screen by default.
                    if (AppConstant.isRecharge) {
                        AppConstant.isRecharge=false
                    } else {
                        startActivity<PayResultActivity>()
                    }
                    finish()
                }
                BaseResp.ErrCode.ERR_USER_CANCEL -> {
                    ToastUtil.showShortToast("支付已取消")
                    finish()
                }

                else -> {
                    ToastUtil.showShortToast("支付失败")
                    finish()
                }
            }
        }
    }

    override fun onReq(baseReq: BaseReq?) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A new API object is created for each instance here, unlike `WXEntryActivity`, which uses
        // the shared one in `MyApplication`.
        val api = WXAPIFactory.createWXAPI(this, APP_ID)
        api.registerApp(APP_ID)

        api.handleIntent(intent, this)


    }
}
