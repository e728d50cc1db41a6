/*
 * Runs the sign-in screen: a stored login flag skips straight to the main screen, and otherwise
 * the user logs in with phone and password or by WeChat authorization. The submit handler checks
 * agreement consent, phone length and password presence in that order, then posts the credentials
 * through ApiClient. A successful reply stores the token and login flag in SPUtils and the phone
 * and user id in AppConstant before opening MainActivity, so the next launch takes the skip path.
 */
package com.ixleza.onedeport.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.ixleza.onedeport.R
import com.ixleza.onedeport.core.BaseActivity
import com.ixleza.onedeport.core.MyApplication
import com.ixleza.onedeport.core.bean.AppConstant
import com.ixleza.onedeport.core.bean.Constant
import com.ixleza.onedeport.helper.JSONHelper
import com.ixleza.onedeport.net.ApiClient
import com.ixleza.onedeport.net.CallBack
import com.ixleza.onedeport.util.SPUtils
import kotlinx.android.synthetic.main.activity_login.*
import org.jetbrains.anko.sdk15.listeners.onClick
import org.jetbrains.anko.toast
import org.json.JSONObject

class LoginActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // When the flag is set, the layout is never inflated and initView is not called, so the
        // synthetic view references must not be touched on this path.
        if (SPUtils.getInstance().getBoolean(Constant.IS_LOGIN)) {
            startActivity(Intent(this@LoginActivity, MainActivity::class.java))
            finish()
        } else {
            setContentView(R.layout.activity_login)
            initView()
            initData()
        }
    }

    override fun initView() {
        // The selected state of tvArg acts as the consent checkbox; the commit handler reads it,
        // and each tap flips it.
        tvArg.onClick {
            tvArg.isSelected = !tvArg.isSelected
        }
        // Both links open the same screen, and only the "info" extra tells it which text to show.
        tvArg1.onClick {
            startActivity(Intent(this, AboutMeActivity::class.java).putExtra("info", "1247"))
        }
        tvArg2.onClick {
            startActivity(Intent(this, AboutMeActivity::class.java).putExtra("info", "1251"))
        }

        bt_commit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (!tvArg.isSelected) {
                    this@LoginActivity.toast("请阅读用户协议和隐私政策")
                    return
                }
                // Only the character count is checked, so any 11-character entry passes, digits or
                // not.
                if (ed_phone.text.length != 11) {
                    this@LoginActivity.toast("手机号码格式有误")
                    return
                }
                // An empty password stops the flow with no toast and no request.
                if (ed_pwd.getText().length != 0) {
                    // These keys are written into the shared params map on every attempt, so a
                    // retry overwrites the previous values rather than adding to them.
                    params!!.put("username", ed_phone.text.toString())
                    params!!.put("password", ed_pwd.text.toString())
                    showWaitDialog()
                    ApiClient.instance.RequestUrl(
                        ApiClient.LOGIN,
                        params!!,
                        object : CallBack() {
                            override fun onSuccess(result: String?) {
                                // The dialog is closed before the result is checked, so it also
                                // closes on a failure reply, which shows nothing else to the user.
                                dismissWaitDialog()
                                if (JSONHelper.IsSuccess(result)) {
                                    // getJSONObject and getString throw if "data", "token",
                                    // "mobile" or "user_id" is missing, and this happens after the
                                    // dialog has already been dismissed.
                                    val data = JSONObject(result).getJSONObject("data")
                                    SPUtils.getInstance().putString(
                                        Constant.TOKEN,
                                        data.getString("token")
                                    )
                                    AppConstant.instance.phone = data.getString("mobile")
                                    AppConstant.instance.user_id = data.getString("user_id")
                                    SPUtils.getInstance().putBoolean(Constant.IS_LOGIN, t)
                                    startActivity(
                                        Intent(
                                            this@LoginActivity,
                                            MainActivity::class.java
                                        )
                                    )
                                    // finish removes this screen from the back stack, so pressing
                                    // back on the main screen does not return here.
                                    finish()
                                }
                            }
                        })
                }
            }
        })

        tv_register.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startActivity(Intent(this@LoginActivity, RegisterActivity::class.java))
            }
        })

        tv_forget.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                startActivity(Intent(this@LoginActivity, ForgetPwdActivity::class.java))
            }
        })

        tv_wx_login.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                wxLogin()
            }
        })
    }

    override fun initData() {

    }

    /**
     * Builds a WeChat SendAuth request asking for the user-info scope and sends it through the API
     * object kept on MyApplication; the !! throws if that object was never created.
     */
    fun wxLogin() {
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo"
        // The state string is sent with the request and returned with the authorization reply, so
        // the reply can be matched to this request.
        req.state = "diandi_wx_login"
        MyApplication.iwxapi.sendReq(req)
    }
}
