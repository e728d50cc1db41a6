/*
 * Lets the user pay the order named by the "ordersn" extra by Alipay, WeChat Pay or account
 * balance, with the chosen method kept in paycode as "1", "2" or "3". Every pay method posts
 * orderSN and pay_code to the same PAY_ORDER endpoint and then acts on the reply. Alipay runs the
 * SDK PayTask on a worker thread and sends its result back through handler. WeChat Pay sends a
 * PayReq through iwxapi, which must be created and registered in onCreate before WXPay runs.
 * Balance payment checks the reply code. initData can start payment as soon as the screen opens,
 * using the "paycode" extra, unless "type" is 1.
 */
package com.ixleza.onedeport.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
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
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import org.json.JSONObject

class PayOrderActivity : BaseActivity() {
    private var iwxapi: IWXAPI? = null
    val SDK_PAY_FLAG = 1
    private val APP_ID = "YOUR_WECHAT_APP_ID"
    var sn = ""
    var paycode = "1"
    /**
     * The handler is built while the activity is being constructed, so it runs on the main thread.
     * That lets the Alipay result posted from the worker thread update the UI and start activities
     * here. Only resultStatus "9000" moves on to PayResultActivity; any other status is dropped
     * with no message to the user.
     */
    internal var handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                SDK_PAY_FLAG -> {
                    val payResult = PayResult(msg.obj as String)
                    val resultStatus = payResult.resultStatus
                    if (resultStatus == "9000") {
                        Toast.makeText(this@PayOrderActivity, "支付成功", android.widget.Toast.LENGTH_SHORT).show()
                        startActivity<PayResultActivity>()
                        finish()
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay_order)
        // WeChat is registered with APP_ID here so that the later sendReq in WXPay goes out
        // through the same registered app.
        iwxapi = WXAPIFactory.createWXAPI(this, APP_ID, true)
        iwxapi!!.registerApp(APP_ID)
        val ivMainTitleTool = findViewById<ImageView>(R.id.iv_main_title_tool)
        AppHelper.setTitleHighLin(this, ivMainTitleTool)
        val title = findViewById<TextView>(R.id.tv_title)
        title.text = "订单支付"
        val tvmymoney = findViewById<TextView>(R.id.tv_mymoney)
        tvmymoney.text = "￥" + AppConstant.instance.user_money
        findViewById<ImageView>(R.id.iv_left).setOnClickListener {
            finish()
        }
        // sn must be set before initView and initData, because both show it and every pay method
        // sends it as orderSN. An empty sn makes all three pay methods do nothing.
        sn = intent.getStringExtra("ordersn")
        initView()
        initData()
    }

    override fun initView() {
        val tvOrderId = findViewById<TextView>(R.id.tv_order_id)
        tvOrderId.text = "订单号:" + sn
        val tvMoeny = findViewById<TextView>(R.id.tv_moeny)
        tvMoeny.text = "￥" + intent.getStringExtra("money")
        val tvTime = findViewById<TextView>(R.id.tv_time)
        tvTime.text = "时间:" + intent.getStringExtra("time")
        findViewById<RelativeLayout>(R.id.rl_wx).setOnClickListener {
            val ivWx = findViewById<ImageView>(R.id.iv_wx)
            // Clicking a row that is already selected does nothing. Otherwise the three icons act
            // as a single-choice group, so exactly one ends up selected.
            if (!ivWx.isSelected) {
                paycode = "2"
                findViewById<ImageView>(R.id.iv_wx).isSelected = t
                findViewById<ImageView>(R.id.iv_zfb).isSelected = f
                findViewById<ImageView>(R.id.iv_yue).isSelected = f
            }
        }

        findViewById<RelativeLayout>(R.id.rl_zfb).setOnClickListener {
            val ivZfb = findViewById<ImageView>(R.id.iv_zfb)
            if (!ivZfb.isSelected) {
                paycode = "1"
                findViewById<ImageView>(R.id.iv_zfb).isSelected = t
                findViewById<ImageView>(R.id.iv_wx).isSelected = f
                findViewById<ImageView>(R.id.iv_yue).isSelected = f
            }
        }

        findViewById<RelativeLayout>(R.id.rl_yue).setOnClickListener {
            // Balance can be chosen only when user_money, read as a double, is at least the
            // "money" extra. For example, a balance of "50.00" and money of "68.5" gives 50.0 <
            // 68.5, so a toast is shown and paycode stays unchanged.
            if(AppConstant.instance.user_money!!.toDouble()>=intent.getStringExtra("money").toDouble()){
                val ivYue = findViewById<ImageView>(R.id.iv_yue)
                if (!ivYue.isSelected) {
                    paycode = "3"
                    findViewById<ImageView>(R.id.iv_yue).isSelected = t
                    findViewById<ImageView>(R.id.iv_wx).isSelected = f
                    findViewById<ImageView>(R.id.iv_zfb).isSelected = f
                }
            }else{
                toast("余额不足以支付订单!!")
            }
        }

        findViewById<Button>(R.id.bt_commit).setOnClickListener {
            // A paycode other than "1", "2" or "3" does nothing. Because the default is "1",
            // Alipay is used if the user never changes the selection.
            if (paycode == "1")
                AliPay()
            else if (paycode == "2")
                WXPay()
            else if (paycode == "3")
                AccountPay()
        }
    }

    override fun initData() {
        val tvOrderId = findViewById<TextView>(R.id.tv_order_id)
        tvOrderId.text = "订单号:" + sn
        val tvMoeny = findViewById<TextView>(R.id.tv_moeny)
        tvMoeny.text = "￥" + intent.getStringExtra("money")
        val tvTime = findViewById<TextView>(R.id.tv_time)
        tvTime.text = "时间:" + intent.getStringExtra("time")

        // Unless the "type" extra is 1 (a missing extra reads as -1), payment starts at once with
        // the "paycode" extra. Only "1" and "2" start here, so balance payment always waits for
        // the commit button.
        if (intent.getIntExtra("type", -1) != 1) {
            paycode = intent.getStringExtra("paycode")
            if (paycode == "1")
                AliPay()
            if (paycode == "2")
                WXPay()
        }
    }

    fun AliPay() {
        if (StringUtil.isNotEmpty(sn)) {
            // The request carries the order number and the selected pay code. The reply is used
            // only when JSONHelper.IsSuccess accepts it.
            params!!.put("orderSN", sn)
            params!!.put("pay_code", paycode)
            ApiClient.instance.RequestTokenUrl(ApiClient.PAY_ORDER, params!!, object : CallBack() {
                override fun onSuccess(result: String?) {
                    if (JSONHelper.IsSuccess(result)) {
                        val jobj = JSONObject(result)
                        val jObjData = jobj.getJSONObject("data")
                        // The server-built alipaycode string is handed to PayTask unchanged.
                        val payinfo = jObjData.getString("alipaycode")
                        // PayTask.pay blocks until the Alipay flow ends, so it runs on a new
                        // thread. Its result string returns to the main thread through handler,
                        // tagged with what = SDK_PAY_FLAG.
                        val payRunnable = Runnable {
                            val alipay = PayTask(this@PayOrderActivity)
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

    fun WXPay() {
        if (StringUtil.isNotEmpty(sn)) {
            params!!.put("orderSN", sn)
            params!!.put("pay_code", paycode)
            ApiClient.instance.RequestTokenUrl(ApiClient.PAY_ORDER, params!!, object : CallBack() {
                override fun onSuccess(result: String?) {
                    if (JSONHelper.IsSuccess(result)) {
                        val jobj = JSONObject(result)
                        val jObjData = jobj.getJSONObject("data")
                        // Every PayReq field is copied from the reply's data object, with the
                        // "packages" key going into packageValue. A missing key makes getString
                        // throw inside onSuccess.
                        val req = PayReq()
                        req.appId = jObjData.getString("appid")
                        req.partnerId = jObjData.getString("partnerid")
                        req.prepayId = jObjData.getString("prepayid")
                        req.packageValue = jObjData.getString("packages")
                        req.nonceStr = jObjData.getString("noncestr")
                        req.timeStamp = jObjData.getString("timestamp")
                        req.sign = jObjData.getString("sign")

                        iwxapi!!.sendReq(req)//发起支付
                        // The activity closes right after the request is handed to WeChat, so this
                        // screen never sees the payment outcome.
                        finish()
                    }
                }
            })
        }
    }
    fun AccountPay() {
        if (StringUtil.isNotEmpty(sn)) {
            params!!.put("orderSN", sn)
            params!!.put("pay_code", paycode)
            ApiClient.instance.RequestTokenUrl(ApiClient.PAY_ORDER, params!!, object : CallBack() {
                override fun onSuccess(result: String?) {
                    // Unlike the other two methods, this reply is parsed without IsSuccess. Code 1
                    // opens PayResultActivity; any other code shows the server's msg as a toast.
                    val jobj = JSONObject(result)
                    val code = jobj.getInt("code")
                    if(code == 1){
                        startActivity(Intent(this@PayOrderActivity,PayResultActivity::class.java))
                        finish()
                    }else{
                        var msg = jobj.getString("msg")
                        toast(msg)
                    }
                }
            })
        }
    }
}
