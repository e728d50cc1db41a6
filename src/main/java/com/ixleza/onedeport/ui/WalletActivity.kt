/*
 * Shows the user's balance and a history of money changes. Both requests are sent from onResume,
 * so coming back from RechargeActivity reloads them. The two requests are independent and either
 * may finish first. The balance reply also updates the shared AppConstant user_money, and the
 * history reply rebuilds list and sets a new WalletAdapter on lv_recode.
 */
package com.ixleza.onedeport.ui

import android.content.Intent
import android.os.Bundle
import com.ixleza.onedeport.R
import com.ixleza.onedeport.adapter.WalletAdapter
import com.ixleza.onedeport.core.BaseActivity
import com.ixleza.onedeport.core.bean.Goods
import com.ixleza.onedeport.helper.AppHelper
import com.ixleza.onedeport.helper.JSONHelper
import com.ixleza.onedeport.net.ApiClient
import com.ixleza.onedeport.net.CallBack
import com.ixleza.onedeport.core.bean.AppConstant
import kotlinx.android.synthetic.main.activity_wallet.*
import org.json.JSONObject

class WalletActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet)
        AppHelper.setTitleHighLin(this, findViewById(R.id.iv_main_title_tool))
        iv_left.setOnClickListener { finish() }
        initView()
    }

    override fun initView() {
        tv_recharge.setOnClickListener {
            startActivity(Intent(this@WalletActivity, RechargeActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        initData()
    }

    override fun initData() {
        ApiClient.instance.RequestTokenUrl(ApiClient.MAIN_INFO, params!!, object : CallBack() {
            override fun onSuccess(result: String?) {
                if (JSONHelper.IsSuccess(result)) {
                    // user_money is read as a string from data.userinfo and shown after a yen
                    // sign.
                    val userinfo = JSONObject(result).getJSONObject("data").getJSONObject("userinfo")
                    AppConstant.instance.user_money = userinfo.getString("user_money")
                    tv_money.text = "￥" + AppConstant.instance.user_money
                }
            }
        })

        ApiClient.instance.RequestTokenUrl(ApiClient.MONEY_LIST, params!!, object : CallBack() {
            override fun onSuccess(result: String?) {
                if (JSONHelper.IsSuccess(result)) {
                    val jArr = JSONObject(result).getJSONArray("data")
                    // The list is cleared before it is refilled, so repeated onResume calls don't
                    // duplicate rows. An empty data array still sets the adapter, which then shows
                    // no rows.
                    list.clear()
                    if (jArr.length() > 0) {
                        // The range is inclusive, so a length of 3 visits indices 0, 1 and 2. Each
                        // entry maps desc, change_time_date and user_money onto one Goods row.
                        for (i in 0..jArr.length() - 1) {
                            val goods = Goods()
                            goods.name = jArr.optJSONObject(i).getString("desc")
                            goods.time = jArr.optJSONObject(i).getString("change_time_date")
                            goods.moeny = jArr.optJSONObject(i).getString("user_money")
                            list.add(goods)
                        }
                    }
                    lv_recode.adapter = WalletAdapter(this@WalletActivity, list)
                }
            }
        })
    }

    /**
     * Holds the rows shown by lv_recode. As a property, the same list is reused by every callback
     * and every resume.
     */
    var list: ArrayList<Goods> = arrayListOf()

}
