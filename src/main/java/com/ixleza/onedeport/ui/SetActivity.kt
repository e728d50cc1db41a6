/*
 * Settings screen that links to an about page, a password screen and a logout action, with the
 * title and back button set up in onCreate before initView wires the rows.
 */
package com.ixleza.onedeport.ui

import android.content.Intent
import android.os.Bundle
import com.ixleza.onedeport.R
import com.ixleza.onedeport.core.BaseActivity
import com.ixleza.onedeport.core.MyApplication
import com.ixleza.onedeport.core.bean.Constant
import com.ixleza.onedeport.helper.AppHelper
import com.ixleza.onedeport.util.ActivityUtils
import com.ixleza.onedeport.util.SPUtils
import kotlinx.android.synthetic.main.activity_set.*

class SetActivity : BaseActivity() {
    override fun initView() {
        rlYszc.setOnClickListener {
            val intent = Intent(this@SetActivity, AboutMeActivity::class.java)
            intent.putExtra("info", "1251")
            startActivity(intent)
        }
        rl_set_pwd.setOnClickListener { startActivity(Intent(this@SetActivity, SetPwdActivity::class.java)) }
        // Logout writes false to the Constant.IS_LOGIN preference and finishes every activity tracked
        // by ActivityUtils, then opens LoginActivity.
        rl_logout.setOnClickListener {
            SPUtils.getInstance().putBoolean(Constant.IS_LOGIN, f)
            ActivityUtils.FinishAll()
            startActivity(Intent(this@SetActivity, LoginActivity::class.java))
        }
    }

    // Starts LoginActivity from the application context, which needs FLAG_ACTIVITY_NEW_TASK
    // because no activity is the caller, and then kills the current process.
    fun restartApplication() {
        val intent = Intent(MyApplication.instance(), LoginActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        MyApplication.instance().startActivity(intent)
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    override fun initData() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set)
        AppHelper.setTitleHighLin(this@SetActivity, iv_main_title_tool)
        tv_title.setText("设置")
        iv_left.setOnClickListener { finish() }
        initView()
        initData()
    }
}
