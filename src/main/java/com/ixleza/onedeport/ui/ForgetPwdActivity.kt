/*
 * Resets an account password from a phone number, a picture captcha, an SMS code and a new
 * password typed twice. initView wires a phone watcher and two click handlers, and the selected
 * state of tv_get_code works as a lock, since its click only acts while it is not selected. A
 * matching captcha sends a type-2 code request, and a zero error code starts a 60-second countdown
 * that keeps the lock on. The commit click checks the fields in order before posting the reset.
 */
package com.ixleza.onedeport.ui

import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import com.ixleza.onedeport.R
import com.ixleza.onedeport.core.BaseActivity
import com.ixleza.onedeport.helper.JSONHelper
import com.ixleza.onedeport.net.ApiClient
import com.ixleza.onedeport.net.CallBack
import com.ixleza.onedeport.util.CodeUtils
import kotlinx.android.synthetic.main.activity_forget_pwd.*
import org.jetbrains.anko.onClick
import org.jetbrains.anko.toast
import org.json.JSONObject

/**
 * 忘记密码页面
 */
class ForgetPwdActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forget_pwd)
        initView()
        initData()
    }

    override fun initView() {
        tv_get_code.isSelected = t
        ed_phone.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Only an exact length of 11 unlocks, and not while the countdown runs, so a 10-
                // or 12-digit entry takes the other branch.
                if (s!!.length == 11 && countDownTimer == null) {
                    tv_get_code.isSelected = f
                } else {
                    tv_get_code.isSelected = t
                }

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
        tv_get_code.setOnClickListener(object : android.view.View.OnClickListener {
            override fun onClick(v: android.view.View) {
                // While the countdown runs, or before 11 digits are typed, the click does nothing.
                if (!tv_get_code.isSelected) {
                    if (ed_phone.text.length == 11) {
                        // compare the typed picture code with the generated one, ignoring case
                        val typedCode = ed_code1.text.toString().toUpperCase()
                        val generatedCode = CodeUtils.getInstance().code.toUpperCase()
                        if (typedCode == generatedCode) {
                            // The same params map is shared with the commit click; both clear it
                            // before use.
                            params!!.clear()
                            params!!.put("mobile", ed_phone.text.toString())
                            params!!.put("type", "2")
                            showWaitDialog()
                            // The wait dialog is dismissed only in onSuccess, the one callback
                            // overridden here.
                            ApiClient.instance.RequestUrl(ApiClient.GET_CODE, params!!, object : CallBack() {
                                override fun onSuccess(result: String?) {
                                    dismissWaitDialog()
                                    val jsonObject = JSONObject(result)
                                    var msg = jsonObject.getString("msg")
                                    toast(msg)
                                    // The server's msg is always toasted first, and only error 0
                                    // adds the sent notice and starts the countdown.
                                    if (jsonObject.getInt("error") == 0) {
                                        msg = "短信已发出"
                                        toast(msg)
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
        bt_commit.setOnClickListener(object : android.view.View.OnClickListener {
            override fun onClick(v: android.view.View) {
                // Each check that fails falls through silently, except a short password, which
                // shows a toast.
                if (ed_phone.text.length == 11) {
                    if (ed_code.text.length == 6) {
                        if (ed_pwd.text.toString() == ed_rpwd.text.toString()) {
                            params!!.clear()
                            params!!.put("username", ed_phone.text.toString())
                            params!!.put("mes_code", ed_code.text.toString())
                            params!!.put("password", ed_pwd.text.toString())
                            // Checked after the map is filled, so a 7-character password returns
                            // early and the map keeps the values just put.
                            if (ed_pwd.text.length < 8) {
                                toast("密码长度不够")
                                return
                            }

                            // The activity closes only when JSONHelper reports success, and other
                            // replies leave the form as typed.
                            ApiClient.instance.RequestUrl(ApiClient.FORGET_PWD, params!!, object : CallBack() {
                                override fun onSuccess(result: String?) {
                                    if (JSONHelper.IsSuccess(result)) {
                                        toast("找回成功")
                                        finish()
                                    }
                                }

                            })
                        }
                    }
                }
            }

        })
    }

    override fun initData() {
        // Tapping the image draws a new bitmap from the same CodeUtils instance whose code the
        // get-code click compares against.
        ivCode.setImageBitmap(CodeUtils.getInstance().createBitmap())
        ivCode.onClick {
            ivCode.setImageBitmap(CodeUtils.getInstance().createBitmap())
        }
    }

    var countDownTimer: CountDownTimer? = null

    internal fun startTime() {
        // 60 000 ms total with a tick every 1000 ms, so onTick fires about once per second.
        countDownTimer = object : CountDownTimer(60 * 1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division drops the fraction: 59 400 ms left shows as "59".
                tv_get_code.text = (millisUntilFinished / 1000).toString() + "s后重新获取"
            }

            override fun onFinish() {
                countDownTimer = null
                tv_get_code.text = "获取验证码"
                tv_get_code.isSelected = f
            }
        }
        countDownTimer!!.start()
        // Set after start so the get-code click stays locked until onFinish clears it.
        tv_get_code.isSelected = t

    }

    override fun onDestroy() {
        super.onDestroy()
        countDownTimer?.cancel()
    }

}
