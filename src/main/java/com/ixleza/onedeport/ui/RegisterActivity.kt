/*
 * Registration screen: it checks a phone number and an image captcha from CodeUtils, asks the
 * server for an SMS code, then submits phone, SMS code and password. The selected state of
 * tv_get_code gates the code request. The phone text watcher and the countdown set that state, and
 * the click handler sends only when it is not selected. A reply with error 0 starts a 60-second
 * CountDownTimer, which relabels the button each second. The timer is nulled on finish, which the
 * watcher checks.
 */
package com.ixleza.onedeport.ui

import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.ixleza.onedeport.R
import com.ixleza.onedeport.core.BaseActivity
import com.ixleza.onedeport.helper.JSONHelper
import com.ixleza.onedeport.net.ApiClient
import com.ixleza.onedeport.net.CallBack
import com.ixleza.onedeport.util.CodeUtils
import kotlinx.android.synthetic.main.activity_register.*
import org.jetbrains.anko.onClick
import org.jetbrains.anko.toast
import org.json.JSONObject

class RegisterActivity : BaseActivity() {
    /**
     * Non-null only from startTime until the timer's onFinish, so the phone watcher can tell
     * whether a countdown is running.
     */
    var countDownTimer: CountDownTimer? = null;
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        initView()
        initData()
    }

    override fun initView() {
        // Starts with the same value startTime assigns while a countdown runs.
        tv_get_code.isSelected=t
        ed_phone.addTextChangedListener(object :TextWatcher{
            // Not unlocked while the countdown runs.
            override fun afterTextChanged(s: Editable?) = if (s!!.length==11 && countDownTimer == null){
                tv_get_code.isSelected=f
            }else{
                tv_get_code.isSelected=t
            }



            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        // The check below reads the code held by the CodeUtils singleton after its latest
        // createBitmap call.
        ivCode.onClick {
            ivCode.setImageBitmap(CodeUtils.getInstance().createBitmap())
        }
        tv_get_code.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // A tap does nothing unless the button is unselected and the phone text has
                // exactly 11 characters.
                if (!tv_get_code.isSelected){
                    if (ed_phone.text.length==11) {
                        // The image captcha is compared case-insensitively
                        val typedCode = ed_code1.text.toString().toUpperCase();
                        val generatedCode =
                            CodeUtils.getInstance().code.toUpperCase();
                        if (typedCode == generatedCode) {
                            // Writes into the shared params map, replacing any earlier values for
                            // these two keys.
                            params!!.put("mobile", ed_phone.text.toString())
                            params!!["type"] = "0"
                            ApiClient.instance
                                .RequestUrl(ApiClient.GET_CODE, params!!, object : CallBack() {
                                    override fun onSuccess(result: String?) {
                                        // The server's msg is shown whatever the outcome, and only
                                        // error 0 starts the countdown.
                                        val jsonObject = JSONObject(result)
                                        val msg = jsonObject.getString("msg")
                                        toast(msg)
                                        val error = jsonObject.getInt("error");
                                        if (error == 0) {
                                            startTime()
                                        }
                                    }
                                })
                        } else {
                            toast("验证码有误")
                        }

                    }
                }
            }
        })
        bt_commit.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // Checks stop at the first failure, so a 7-character password typed identically
                // twice fails only the length check.
                if (ed_phone.text.length!=11){
                    toast("手机号错误")
                    return
                } else if (ed_code.text.isEmpty()){
                    toast("请输入验证码")
                    return
                } else if (ed_pwd.text.toString()!=ed_rpwd.text.toString()){
                    toast("两次密码不一致")
                    return
                }else if (ed_pwd.text.length<8) {
                    toast("密码长度不够")
                    return
                }
                // Cleared so the mobile and type keys left by a code request are not sent with the
                // registration.
                params!!.clear()
                params!!["username"]=ed_phone.text.toString()
                params!!["mes_code"]=ed_code.text.toString()
                params!!["password"]=ed_pwd.text.toString()
                ApiClient.instance.RequestUrl(ApiClient.REGISTER,params!!,object : CallBack(){
                    override fun onSuccess(result: String?) {
                        // The screen closes only when JSONHelper reports success; otherwise it
                        // stays open with the input kept.
                        if (JSONHelper.IsSuccess(result)){
                            finish()
                        }
                    }
                })
            }

        })
    }

    override fun initData() {
        ivCode.setImageBitmap(CodeUtils.getInstance().createBitmap())
    }
    fun startTime() {
        // Runs 60,000 ms with a tick every 1,000 ms. For example, 42,300 ms left shows 42 by
        // integer division.
        countDownTimer = object : CountDownTimer((1000 * 60).toLong(), 1000) {
            override fun onFinish() {
                // Cleared so the phone watcher may change the button state again.
                countDownTimer = null
                tv_get_code.text = "获取验证码"
                tv_get_code.isSelected=f
            }

            override fun onTick(millisUntilFinished: Long) {
                tv_get_code.text = (millisUntilFinished / 1000).toString() + "s后重新获取"
            }
        }
        countDownTimer!!.start()
        // The watcher skips its f branch while countDownTimer is non-null, so this value holds for
        // the whole countdown.
        tv_get_code.isSelected=t
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops pending ticks so onTick and onFinish do not touch the views of a destroyed
        // activity.
        countDownTimer?.cancel()
    }
}
