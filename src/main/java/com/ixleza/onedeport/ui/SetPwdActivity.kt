/*
 * Lets the user change their password. The commit button checks three text fields locally, then
 * sends the old and new values through ApiClient's token request, using the inherited params map
 * as the body. On a success reply, a one-button dialog appears; confirming it finishes all
 * activities, writes the IS_LOGIN preference and opens LoginActivity. On failure, the reply's msg
 * field is shown as a toast.
 */
package com.ixleza.onedeport.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.ixleza.onedeport.R
import com.ixleza.onedeport.core.BaseActivity
import com.ixleza.onedeport.core.bean.Constant
import com.ixleza.onedeport.helper.AppHelper
import com.ixleza.onedeport.helper.JSONHelper
import com.ixleza.onedeport.net.ApiClient
import com.ixleza.onedeport.net.CallBack
import com.ixleza.onedeport.util.ActivityUtils
import com.ixleza.onedeport.util.DialogFragmentHelper
import com.ixleza.onedeport.util.SPUtils
import com.ixleza.onedeport.widget.SingleDialog
import kotlinx.android.synthetic.main.activity_set_pwd.*
import org.jetbrains.anko.toast
import org.json.JSONObject

/**
 * 修改密码
 */
class SetPwdActivity : BaseActivity() {

    /**
     * setContentView must run before initView, because the synthetic view references such as
     * bt_commit resolve against the inflated layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_pwd)
        AppHelper.setTitleHighLin(this, findViewById(R.id.iv_main_title_tool))
        tv_title.text = "修改密码"
        iv_left.setOnClickListener {
            finish()
        }
        initView()
        initData()
    }

    override fun initView() {
        bt_commit.setOnClickListener {
            // The checks run in this order and the first one that fails shows a toast and stops.
            // For example, an old password of 7 characters stops here even if both new fields
            // match. Only ed_renew's length is checked, which is enough because it must equal
            // ed_new once the previous check passes.
            if (ed_old.text.length < 8) {
                toast("密码输入错误")
                return@setOnClickListener
            }
            if (ed_new.text.toString() != ed_renew.text.toString()) {
                toast("两次密码不一致")
                return@setOnClickListener
            }
            if (ed_renew.text.length < 8) {
                toast("新密码长度不够")
                return@setOnClickListener
            }
            // The same two keys are overwritten on every tap, so a retry always sends the latest
            // input.
            params!!["old_password"] = ed_old.text.toString()
            params!!["password"] = ed_new.text.toString()

            ApiClient.instance.RequestTokenUrl(ApiClient.UPDATE_PWD, params!!, object : CallBack() {
                override fun onSuccess(result: String?) {
                    if (JSONHelper.IsSuccess(result)) {
                        DialogFragmentHelper.showSingleDialog(supportFragmentManager, "修改密码成功了", object : SingleDialog.OnSureClickListener {
                            override fun OnSureClick(view: View?) {
                                ActivityUtils.FinishAll()
                                SPUtils.getInstance().putBoolean(Constant.IS_LOGIN, f)
                                startActivity(Intent(this@SetPwdActivity, LoginActivity::class.java))
                            }
                        })
                    } else {
                        toast(JSONObject(result).getString("msg"))
                    }
                }
            })
        }
    }


    override fun initData() {

    }
}
