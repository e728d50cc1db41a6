/*
 * Shows one order's details, identified by the "id" string passed in the launching intent.
 * onCreate sets up the title bar and back button, stores the id, then calls initView and initData.
 * initData, only when the id is non-empty, shows a wait dialog and requests
 * ApiClient.DETAIL_ORDER. On success it fills the text views from data.orderinfo, turns goods_list
 * into Goods beans and binds them to the ListView through SureAdapter. The list and adapter fields
 * persist across calls: the adapter is created once and holds the same list instance, so later
 * loads only notify it.
 */
package com.ixleza.onedeport.ui

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.ixleza.onedeport.R
import com.ixleza.onedeport.adapter.SureAdapter
import com.ixleza.onedeport.core.BaseActivity
import com.ixleza.onedeport.core.bean.Constant
import com.ixleza.onedeport.core.bean.Goods
import com.ixleza.onedeport.helper.AppHelper
import com.ixleza.onedeport.helper.JSONHelper
import com.ixleza.onedeport.net.ApiClient
import com.ixleza.onedeport.net.CallBack
import com.ixleza.onedeport.util.DialogFragmentHelper
import com.ixleza.onedeport.util.StringUtil
import org.json.JSONObject

class OrderDetailActivity : BaseActivity() {
    /**
     * Backing rows for the ListView, shared with the adapter. It is never cleared, so each
     * successful load appends its goods after any earlier ones.
     */
    var list:ArrayList<Goods> = ArrayList()
    /**
     * Read from the intent in onCreate. A null or empty value makes initData do nothing.
     */
    var id:String? = null
    /**
     * Stays null until the first successful response creates it.
     */
    var adapter:SureAdapter? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_detail)
        var iv_main_title_tool:ImageView  = findViewById(R.id.iv_main_title_tool)
        AppHelper.setTitleHighLin(this,iv_main_title_tool)
        var tv_title:TextView =findViewById(R.id.tv_title)
        tv_title.setText("订单详情")
        findViewById<ImageView>(R.id.iv_left).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                finish()
            }

        })
         // Must be assigned before initData runs, because initData checks it.
         id = intent.getStringExtra("id")
        initView()
        initData()
    }

    override fun initData() {
        // With no id, no wait dialog is shown and no request is sent.
        if (StringUtil.isNotEmpty(id)){
            params!!.put("id",id!!)
            // The dialog is dismissed when any reply arrives, before it is checked.
            DialogFragmentHelper.showWaitDialog(supportFragmentManager)
            ApiClient.instance
                .RequestTokenUrl(ApiClient.DETAIL_ORDER,params!!,object : CallBack(){
                    override fun onSuccess(result: String?) {
                        DialogFragmentHelper.dismissWaitDialog()
                        // The body is parsed only when JSONHelper.IsSuccess accepts it. Otherwise
                        // the views keep their layout values.
                        if (JSONHelper.IsSuccess(result)){
                            var data = JSONObject(result).getJSONObject("data")
                            var order = data.getJSONObject("orderinfo")
                            findViewById<TextView>(R.id.tv_name).setText(order.getString("consignee"))
                            findViewById<TextView>(R.id.tv_phone).setText(order.getString("mobile"))
                            findViewById<TextView>(R.id.tv_address).setText(order.getString("address"))
                            findViewById<TextView>(R.id.tv_total_moeny).setText(order.getString("total_amount"))
                            findViewById<TextView>(R.id.tv_send_time).setText(order.getString("post_time"))
                            findViewById<TextView>(R.id.tv_pay_type).setText(order.getString("pay_name"))
                            findViewById<TextView>(R.id.tv_order_id).setText(order.getString("order_sn"))
                            findViewById<TextView>(R.id.tv_add_time).setText(order.getString("add_time"))
                            findViewById<TextView>(R.id.tv_beizhu).setText(order.getString("user_note"))
                            // An order whose code is exactly "FINISH" hides tv_commit. Any other
                            // status shows its order_status_desc text there.
                            if (order.getString("order_status_code").equals("FINISH")){
                                findViewById<TextView>(R.id.tv_commit).setVisibility(GON)
                            }else{
                                findViewById<TextView>(R.id.tv_commit).setText(order.getString("order_status_desc"))
                            }
                            var goods_list = order.optJSONArray("goods_list")
                            // For an array of length 3 this runs i = 0, 1, 2. For length 0 the
                            // range 0..-1 is empty and no rows are added.
                            for (i in 0..goods_list.length() -1) {
                                var goods = goods_list.optJSONObject(i)
                                var goods_bean =Goods()
                                goods_bean.id = goods.getString("rec_id")
                                // The image path from the response is prefixed with
                                // Constant.BASE_URL to form the full location.
                                goods_bean.image = Constant.BASE_URL + goods.getString("original_img")
                                goods_bean.name = goods.getString("goods_name")
                                goods_bean.spec = goods.getString("spec_key_name")
                                goods_bean.number = goods.getString("goods_num")
                                goods_bean.fales_price = goods.getString("market_price")
                                goods_bean.price = goods.getString("goods_price")
                                list.add(goods_bean)
                            }
                            // The first success creates the adapter and attaches it. Later
                            // successes reuse it and only notify it of the grown list.
                            if (adapter == null){
                                adapter =SureAdapter(this@OrderDetailActivity,list)
                                findViewById<ListView>(R.id.lv_order).setAdapter(adapter)
                            }else{
                                adapter!!.notifyDataSetChanged()
                            }
                            // Passes AppHelper the ListView, a row view built by the adapter for
                            // position 0, and the row count, so the list's height can be set from
                            // the row size and count.
                            AppHelper.setListViewHeight(findViewById<ListView>(R.id.lv_order),adapter!!.getView(0,null,findViewById<ListView>(R.id.lv_order)),list.size)
                        }
                    }

                })
        }
    }

    override fun initView() {


    }
}
