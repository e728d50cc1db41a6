/*
 * Lets the user top up a balance with Alipay or WeChat Pay. The two rows toggle a pair of
 * selection icons and set paycode. The commit button sends the entered amount and paycode to
 * RECHARGE and gets back an order_sn. That number goes to AliPay or WXPay, which both ask
 * PAY_ORDER for payment data: the Alipay path runs PayTask on a worker thread and reports back
 * through handler, while the WeChat path builds a PayReq, sends it through iwxapi and closes the
 * screen. All requests reuse the inherited params map, which is never cleared here, so PAY_ORDER
 * also carries the account sent to RECHARGE.
 */
package com.ixleza.onedeport.ui

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.widget.Toast
import com.alipay.sdk.app.PayTask
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.ixleza.onedeport.R
import com.ixleza.onedeport.core.BaseActivity
import com.ixleza.onedeport.core.bean.AppConstant
import com.ixleza.onedeport.helper.AppHelper
import com.ixleza.onedeport.helper.JSONHelper
import com.ixleza.onedeport.net.ApiClient
import com.ixleza.onedeport.net.CallBack
import com.ixleza.onedeport.util.PayResult
import com.ixleza.onedeport.util.StringUtil
import kotlinx.android.synthetic.main.activity_recharge.*
import org.json.JSONObject

class RechargeActivity : BaseActivity() {
    /**
     * Created and registered with APP_ID in onCreate, before WXPay can dereference it.
     */
    private var iwxapi: IWXAPI? = null
    /**
     * Message code that lets handler recognise an Alipay result posted from the payment thread.
     */
    internal val SDK_PAY_FLAG = 1
    private val APP_ID = "YOUR_WECHAT_APP_ID"
    var paycode = "1" //1 支付宝 2微信
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recharge)
        iwxapi = WXAPIFactory.createWXAPI(this, APP_ID, true)
        iwxapi!!.registerApp(APP_ID)
        AppHelper.setTitleHighLin(this, iv_main_title_tool)
        tv_title.text = "充值"
        iv_left.setOnClickListener { finish() }
        initView()
        initData()
    }

    override fun initView() {
        // Alipay starts out selected, which matches the initial paycode of "1".
        iv_zfb.isSelected = t
        rl_wx.setOnClickListener {
            // wx
            if (!iv_wx.isSelected) {
                iv_wx.isSelected = t
                iv_zfb.isSelected = f
                paycode = "2"
            }
        }
        rl_zfb.setOnClickListener {
            // zfb
            if (!iv_zfb.isSelected) {
                iv_wx.isSelected = f
                iv_zfb.isSelected = t
                paycode = "1"
            }
        }
        // The amount is sent exactly as typed. Once the server returns an order_sn, paycode
        // decides which payment path runs: for example, "2" skips AliPay and calls WXPay.
        bt_commit.setOnClickListener {
            params!!.put("pay_code", paycode)
            params!!.put("account", ed_money.text.toString())
            ApiClient.instance.RequestTokenUrl(ApiClient.RECHARGE, params!!, object : CallBack() {
                override fun onSuccess(result: String?) {
                    if (JSONHelper.IsSuccess(result)) {
                        var sn = JSONObject(result).getJSONObject("data").getString("order_sn")
                        if (paycode == "1") {
                            AliPay(sn)
                        }
                        if (paycode == "2") {
                            WXPay(sn)
                        }
                    }
                }

            })
        }
    }

    fun AliPay(sn: String) {
        // An empty order number sends no payment request.
        if (StringUtil.isNotEmpty(sn)) {
            params!!.put("orderSN", sn)
            params!!.put("pay_code", paycode)
            ApiClient.instance.RequestTokenUrl(ApiClient.PAY_ORDER, params!!, object : CallBack() {
                override fun onSuccess(result: String?) {
                    if (JSONHelper.IsSuccess(result)) {
                        var payinfo = JSONObject(result).getJSONObject("data").getString("alipaycode")
                        // PayTask.pay blocks until Alipay finishes, so it runs on its own thread.
                        // Its result string is handed to handler on the main thread, where showing
                        // the Toast and calling finish are allowed.
                        val payRunnable = Runnable {
                            val alipay = PayTask(this@RechargeActivity)
                            val result = alipay.pay(payinfo, t)
                            val msg = Message()
                            msg.what = SDK_PAY_FLAG
                            msg.obj = result
                            handler.sendMessage(msg)
                        }
                        val payThread = Thread(payRunnable)
                        payThread.start()
                    }
                }
            })
        }
    }

    fun WXPay(sn: String) {
        if (StringUtil.isNotEmpty(sn)) {
            params!!.put("orderSN", sn)
            params!!.put("pay_code", paycode)
            ApiClient.instance.RequestTokenUrl(ApiClient.PAY_ORDER, params!!, object : CallBack() {
                override fun onSuccess(result: String?) {
                    if (JSONHelper.IsSuccess(result)) {
                        var json = JSONObject(result).getJSONObject("data")
                        val req = PayReq()
                        req.appId = json.getString("appid")
                        req.partnerId = json.getString("partnerid")
                        req.prepayId = json.getString("prepayid")
                        req.packageValue = json.getString("packages")
                        req.nonceStr = json.getString("noncestr")
                        req.timeStamp = json.getString("timestamp")
                        req.sign = json.getString("sign")
                        // The flag is set and the screen closes as soon as the request is handed
                        // to WeChat, without waiting for any payment outcome.
                        iwxapi!!.sendReq(req)
                        AppConstant.isRecharge = true
                        finish()
                    }
                }
            })
        }
    }

    /**
     * Created during field initialisation on the main thread, so handleMessage runs there. Any
     * message code other than SDK_PAY_FLAG is ignored.
     */
    internal var handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                SDK_PAY_FLAG -> {
                    val payResult = PayResult(msg.obj as String)

                    val resultStatus = payResult.resultStatus
                    // 判断resultStatus 为9000则代表支付成功
                    if (resultStatus == "9000") {
                        Toast.makeText(this@RechargeActivity, "支付成功", Toast.LENGTH_SHORT).show()
                        finish()
                    }
                }
            }
        }
    }
}
