/*
 * Shows the order confirmation screen: the goods being ordered, the delivery address, a delivery
 * time choice, the payment method and the total, and submits the order. In onCreate the cart
 * snapshot is copied from AppConstant, then initView wires the clicks and initData fetches the
 * default address. When the intent carries "info" = 1, initData also reloads the goods list and
 * total from the server. The fields addressId, sendTimeID and paycode are filled by the address
 * result, the time popup callback and the payment rows, and the commit button reads them. A
 * successful commit moves on to PayResultActivity when paying from the balance and to
 * PayOrderActivity otherwise, then closes this screen.
 */
package com.ixleza.onedeport.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message

import com.ixleza.onedeport.R
import com.ixleza.onedeport.adapter.SureAdapter
import com.ixleza.onedeport.core.BaseActivity
import com.ixleza.onedeport.core.bean.AppConstant
import com.ixleza.onedeport.core.bean.Goods
import com.ixleza.onedeport.helper.AppHelper
import com.ixleza.onedeport.helper.JSONHelper
import com.ixleza.onedeport.net.ApiClient
import com.ixleza.onedeport.net.CallBack
import com.ixleza.onedeport.util.DialogFragmentHelper
import com.ixleza.onedeport.util.PopupWindowUtils
import com.ixleza.onedeport.util.StringUtil
import com.ixleza.onedeport.widget.PromptDialog

import kotlinx.android.synthetic.main.activity_sure_order.*
import org.jetbrains.anko.toast
import org.json.JSONObject

class SureOrderActivity : BaseActivity() {
    /**
     * Created in initView around the same list instance, so later in-place changes to list only
     * need notifyDataSetChanged; initView must therefore run before initData.
     */
    var adapter: SureAdapter? = null
    /**
     * Starts as a copy of the cart snapshot and may be cleared and refilled from the SURE_ORDER
     * response.
     */
    var list = ArrayList<Goods>()
    var addressId = ""//地址id
    /**
     * Holds the "time" value from the delivery-time popup callback; commit refuses to proceed
     * while it is empty.
     */
    var sendTimeID = ""
    /**
     * Payment method code set by the rows below: "1" for rl_zfb (the default, matching iv_zfb
     * being preselected), "2" for rl_wx and "3" for rl_yue (balance).
     */
    var paycode = "1"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sure_order)
        // A null cart leaves list empty and the total label untouched until initData possibly
        // fills them.
        if (AppConstant.list_cart != null) {
            list.addAll(AppConstant.list_cart)
            tv_total_moeny.text = "\uffe5" + AppConstant.totalMoney
        }
        AppHelper.setTitleHighLin(this, iv_main_title_tool)
        tv_title.text = "确定订单"
        iv_left.setOnClickListener {
            finish()
        }

        initView()
        initData()
    }

    private val SDK_PAY_FLAG = 1

    internal var handler: Handler = object : Handler() {
        override fun handleMessage(msg: Message) {

            when (msg.what) {
                SDK_PAY_FLAG -> {


                }
            }
        }
    }

    override fun initView() {
        adapter = SureAdapter(this, list)
        lv_order.adapter = adapter
        rl_set_address.setOnClickListener {
            val intent = Intent(this, SetAddressActivity::class.java)
            intent.putExtra("tag", 123)
            startActivityForResult(intent, 123)
        }
        rl_time.setOnClickListener {
            DialogFragmentHelper.showWaitDialog(supportFragmentManager)
            // Fetches the delivery options: "numday" becomes a list of strings, and each "pslist"
            // entry becomes a Goods used only as a carrier (id from ps_id, name from ps_name, spec
            // from ps_value). Both lists go to the shared popup.
            ApiClient.instance.RequestTokenUrl(ApiClient.GET_SEND_TIME, params!!, object : CallBack() {
                override fun onSuccess(result: String?) {
                    DialogFragmentHelper.dismissWaitDialog()
                    if (JSONHelper.IsSuccess(result)) {
                        val js = JSONObject(result)
                        var jd = js.getJSONObject("data")
                        val ja = jd.getJSONArray("numday")
                        // This local list shadows the field of the same name, so the goods shown
                        // by the adapter are not touched here.
                        var list = java.util.ArrayList<String>()
                        var len = ja.length()
                        for (i in 0 until len) {
                            list.add(ja.optString(i))
                        }
                        var plist = java.util.ArrayList<Goods>()
                        val pa = jd.getJSONArray("pslist")
                        var plen = pa.length()
                        for (i in 0 until plen) {
                            var goods = Goods()
                            goods.id = pa.optJSONObject(i).getString("ps_id")
                            goods.name = pa.optJSONObject(i).getString("ps_name")
                            goods.spec = pa.optJSONObject(i).getString("ps_value")
                            plist.add(goods)
                        }
                        // The listener is registered on the shared popup instance before the popup
                        // is shown, so the choice made in it comes back through bacck: the first
                        // argument becomes sendTimeID and the second is shown as the time text.
                        PopupWindowUtils.getInstance().addbackListener(object : PopupWindowUtils.Result {
                            override fun bacck(time: String, address: String) {
                                tv_send_time.text = address
                                sendTimeID = time
                            }
                        })
                        PopupWindowUtils.getInstance().showSharePopup(this@SureOrderActivity, list, plist)
                    }
                }
            })
        }
        tv_commit.setOnClickListener {
            params!!["address_id"] = addressId
            // Without a chosen delivery time the click ends here with a dialog, and no request is
            // sent.
            if (StringUtil.isNotEmpty(sendTimeID)) {
                params!!["ps_id"] = sendTimeID
                params!!["post_time"] = tv_send_time.text.toString()
            } else {
                DialogFragmentHelper.showSingleDialog(supportFragmentManager, "请选择配送时间")
                return@setOnClickListener
            }
            if (StringUtil.isNotEmpty(ed_note.text.toString())) {
                params!!["user_note"] = ed_note.text.toString()
            }
            params!!["pay_code"] = paycode
            // Balance payment ("3") asks for confirmation first and sends the commit only from the
            // prompt's sure button; success is checked by reading "code" == 1 directly rather than
            // through JSONHelper.
            if (paycode == "3") {
                DialogFragmentHelper.showPromptDialog(supportFragmentManager,
                        "确认用余额支付订单", PromptDialog.OnSureClickListener {
                    params!!["ps_id"] = sendTimeID
                    params!!["post_time"] = tv_send_time.text.toString()
                    DialogFragmentHelper.showWaitDialog(supportFragmentManager)
                    ApiClient.instance.RequestTokenUrl(ApiClient.COMMIT_ORDER,
                            params!!, object : CallBack() {
                        override fun onSuccess(result: String?) {
                            val jo = JSONObject(result)
                            if (jo.getInt("code") == 1) {
                                // After a balance payment nothing is left to pay, so the flow goes
                                // straight to the result screen and this activity finishes.
                                var inte = Intent(this@SureOrderActivity, PayResultActivity::class.java)
                                DialogFragmentHelper.dismissWaitDialog()
                                startActivity(inte)
                                finish()

                            } else {
                                DialogFragmentHelper.dismissWaitDialog()
                                toast(jo.getString("msg"))
                            }
                        }
                    })
                })
            } else {
                DialogFragmentHelper.showWaitDialog(supportFragmentManager)
                // For the other payment methods the server's order_sn, total_amount and post_time,
                // together with the chosen paycode, are passed to PayOrderActivity, which handles
                // the actual payment.
                ApiClient.instance.RequestTokenUrl(ApiClient.COMMIT_ORDER,
                        params!!, object : CallBack() {
                    override fun onSuccess(result: String?) {
                        if (JSONHelper.IsSuccess(result)) {
                            DialogFragmentHelper.dismissWaitDialog()
                            var jo = JSONObject(result).getJSONObject("data")
                            var inte = Intent(this@SureOrderActivity, PayOrderActivity::class.java)
                            inte.putExtra("ordersn", jo.getString("order_sn"))
                            inte.putExtra("money", jo.getString("total_amount"))
                            inte.putExtra("time", jo.getString("post_time"))
                            inte.putExtra("paycode", paycode)
                            startActivity(inte)
                            finish()
                        } else {
                            DialogFragmentHelper.dismissWaitDialog()
                            toast(JSONObject(result).getString("msg"))

                        }
                    }
                })
            }
        }
        // The three payment rows act as a radio group: a click on an unselected row sets paycode
        // and selects its icon while clearing the other two, and a click on an already selected
        // row does nothing.
        rl_wx.setOnClickListener {
            if (!iv_wx.isSelected) {
                paycode = "2"
                iv_wx.isSelected = t
                iv_zfb.isSelected = f
                iv_yue.isSelected = f
            }
        }
        rl_zfb.setOnClickListener {
            if (!iv_zfb.isSelected) {
                paycode = "1"
                iv_zfb.isSelected = t
                iv_wx.isSelected = f
                iv_yue.isSelected = f
            }
        }
        // Balance can be chosen only when user_money covers the total parsed from the label after
        // the currency prefix is stripped; for example, a balance of 50.00 against a shown total
        // of 42.5 selects "3", while 30 shows a toast and keeps the current method.
        rl_yue.setOnClickListener {
            var money = AppConstant.instance.user_money!!.toDouble()
            if (money >= tv_total_moeny.text.toString().replace("\uffe5", "").toDouble()) {
                if (!iv_yue.isSelected) {
                    paycode = "3"
                    iv_yue.isSelected = t
                    iv_wx.isSelected = f
                    iv_zfb.isSelected = f
                }
            } else {
                toast("余额不足以支付订单!!")
            }

        }
        iv_zfb.isSelected = t
        tv_mymoney.text = "\uffe5" + AppConstant.instance.user_money
    }

    /**
     * Requests the default address; the view is filled only when the data array holds exactly one
     * entry, so an empty or longer array leaves the select prompt (tv_selt) visible and addressId
     * empty.
     */
    override fun initData() {
        ApiClient.instance.RequestTokenUrl(ApiClient.GTE_ADDRESS_DEFAULT, params!!, object : CallBack() {
            override fun onSuccess(result: String?) {
                if (JSONHelper.IsSuccess(result)) {
                    val js = JSONObject(result)
                    var ja = js.getJSONArray("data")
                    if (ja.length() == 1) {
                        tv_selt.visibility = GON
                        var jd = ja.optJSONObject(0)
                        addressId = jd.getString("address_id")
                        tv_name.text = jd.getString("consignee")
                        tv_phone.text = jd.getString("mobile")
                        tv_address.text = jd.getString("str_add_mess") + jd.getString("address")
                    }
                }
            }
        })
        var intent = getIntent()
        // A missing extra reads as -1, so only callers that pass "info" = 1 trigger the server
        // reload of the order contents.
        var tag = intent.getIntExtra("info", -1)
        if (tag == 1) {
            ApiClient.instance.RequestTokenUrl(ApiClient.SURE_ORDER, params!!,
                    object : CallBack() {
                        override fun onSuccess(result: String?) {
                            if (JSONHelper.IsSuccess(result)) {
                                DialogFragmentHelper.dismissWaitDialog()
                                if (StringUtil.isNotEmpty(result)) {
                                    var jo = JSONObject(result).getJSONObject("data")
                                    var jt = jo.getJSONObject("total_price")
                                    tv_total_moeny.setText("\uffe5" + jt.getString("total_fee"))
                                    var ja = jo.getJSONArray("cartList")
                                    // The field list is cleared and refilled in place so that the
                                    // adapter, which holds this same instance, shows the server's
                                    // items after notifyDataSetChanged.
                                    list.clear()
                                    var len = ja.length()
                                    for (i in 0 until len) {
                                        var goods = Goods()
                                        goods.id = ja.optJSONObject(i).getString("id")
                                        goods.name = ja.optJSONObject(i).getString("goods_name")
                                        goods.fales_price = ja.optJSONObject(i).getString("market_price")
                                        goods.price = ja.optJSONObject(i).getString("goods_price")
                                        goods.number = ja.optJSONObject(i).getString("goods_num")
                                        goods.spec = ja.optJSONObject(i).getString("spec_key_name")
                                        goods.image = ja.optJSONObject(i).getString("goods_img")

                                        list.add(goods)
                                    }
                                }
                                adapter!!.notifyDataSetChanged()

                            }

                        }
                    })
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Handles only the address picker started with request code 123 and returning 321; the
        // chosen address comes in the "ads" bundle under id, name, mobile and address, and it
        // replaces the default address and hides the select prompt.
        if (requestCode == 123 && resultCode == 321) {
            tv_selt.visibility = GON
            var bundle = data!!.getBundleExtra("ads")
            addressId = bundle.getString("id")
            tv_name.text = bundle.getString("name")
            tv_phone.text = bundle.getString("mobile")
            tv_address.text = bundle.getString("address")

        }
    }
}
