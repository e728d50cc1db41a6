/*
 * Shows the payment-result screen after a payment finishes. The back arrow closes it, and two
 * links open OrderActivity or MainActivity.
 */
package com.ixleza.onedeport.ui

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.ixleza.onedeport.R
import com.ixleza.onedeport.core.BaseActivity
import com.ixleza.onedeport.helper.AppHelper

class PayResultActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay_result)
        val ivMainTitleTool = findViewById<ImageView>(R.id.iv_main_title_tool)
        AppHelper.setTitleHighLin(this, ivMainTitleTool)
        val title = findViewById<TextView>(R.id.tv_title)
        title.text ="支付结果"
        findViewById<ImageView>(R.id.iv_left).setOnClickListener {
            finish()
        }
        // initData is not overridden in this class, so the BaseActivity version runs.
        initView()
        initData()
    }

    /**
     * Neither link finishes this activity, so pressing back from the opened screen returns here.
     */
    override fun initView() {
        findViewById<TextView>(R.id.tv_order).setOnClickListener {
            //查看订单
            startActivity(Intent(this@PayResultActivity,OrderActivity::class.java))
        }
        findViewById<TextView>(R.id.tv_back).setOnClickListener {
            //返回首页
            startActivity(Intent(this@PayResultActivity,MainActivity::class.java))

        }
    }
}
