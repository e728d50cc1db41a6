/*
 * Binds a phone number to the account: a locally drawn image code gates the request for an SMS
 * code, and the SMS code plus phone number are then posted to finish binding. onCreate sets up the
 * title bar, then initView wires the two buttons and initData draws the first image code. A
 * successful SMS request starts a 60-second countdown that uses the button's selected state as a
 * lock. A successful bind stores the returned token and user fields, marks the session logged in
 * and replaces this screen with MainActivity.
 */
package com.ixleza.onedeport.ui

import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.ixleza.onedeport.R
import com.ixleza.onedeport.core.BaseActivity
import com.ixleza.onedeport.core.bean.AppConstant
import com.ixleza.onedeport.core.bean.Constant
import com.ixleza.onedeport.helper.AppHelper
import com.ixleza.onedeport.helper.JSONHelper
import com.ixleza.onedeport.net.ApiClient
import com.ixleza.onedeport.net.CallBack
import com.ixleza.onedeport.util.CodeUtils
import com.ixleza.onedeport.util.SPUtils
import org.jetbrains.anko.onClick
import org.jetbrains.anko.toast
import org.json.JSONObject

class BindPhoneActivity():BaseActivity() {
    /**
     * Holds the running countdown; startTime cancels it and assigns a new timer here each time it
     * is called.
     */
    var countDownTimer: CountDownTimer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind_phone)
        AppHelper.setTitleHighLin(this,findViewById<ImageView>(R.id.iv_main_title_tool))
        findViewById<TextView>(R.id.tv_title).text = "绑定手机号"
        findViewById<ImageView>(R.id.iv_left).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                finish()
            }

        })
        initView()
        initData()
    }

    override fun initView() {
        findViewById<TextView>(R.id.tv_get_code).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                // A selected button means a countdown is still running, so taps are ignored until
                // onFinish clears the selected state.
                if (!findViewById<TextView>(R.id.tv_get_code).isSelected) {
                    // Both sides are upper-cased, so the typed image code matches regardless of
                    // letter case: "ab3k" equals "AB3K".
                    var typedCode=findViewById<EditText>(R.id.ed_code1).text.toString().toUpperCase()
                    var generatedCode=CodeUtils.getInstance().code.toUpperCase()
                    if (typedCode.equals(generatedCode)) {
                        params!!.put("mobile", findViewById<EditText>(R.id.ed_phone).text.toString())
                        params!!.put("type", "1")
                        // The server's msg is toasted on every reply, but the countdown starts
                        // only when error is 0.
                        ApiClient.instance.RequestUrl(ApiClient.GET_CODE, params!!, object : CallBack() {
                            override fun onSuccess(result: String?) {
                                JSONObject(result).apply {
                                    toast(getString("msg"))
                                    if (getInt("error") == 0) startTime()
                                }
                            }
                        })
                    }
                    else{
                        toast("验证码有误")
                    }
                }
            }})

        //提交
        findViewById<Button>(R.id.bt_commit).setOnClickListener(object:View.OnClickListener{
            override fun onClick(v: View?) {
                // No local check is made here; the phone and SMS code are sent as typed and the
                // server's reply decides the outcome.
                params!!.put("mobile",findViewById<EditText>(R.id.ed_phone).text.toString())
                params!!.put("mes_code",findViewById<EditText>(R.id.ed_code).text.toString())
                ApiClient.instance.RequestUrl(ApiClient.WX_BIND_PHONE,params!!,object:CallBack(){
                    override fun onSuccess(result: String?) {
                        // On success the token goes to SPUtils, while the phone and user id go to
                        // AppConstant; the login flag is written only after these.
                        if (JSONHelper.IsSuccess(result)) {
                            val data = JSONObject(result).getJSONObject("data")
                            SPUtils.getInstance().putString(Constant.TOKEN, data.getString("token"))
                            AppConstant.instance.phone = data.getString("mobile")
                            AppConstant.instance.user_id = data.getString("user_id")

                            SPUtils.getInstance().putBoolean(Constant.IS_LOGIN, t)
                            var intent= Intent(this@BindPhoneActivity,MainActivity::class.java)
                            startActivity(intent)
                            // Finishing keeps Back from MainActivity from returning to this
                            // binding screen.
                            this@BindPhoneActivity.finish()
                        } else toast(JSONObject(result).getString("msg"))
                    }
                })
            }
        })
    }

    override fun initData() {
        val image = CodeUtils.getInstance().createBitmap()
        //生成的验证码图片
        findViewById<ImageView>(R.id.ivCode).setImageBitmap(image)

        // Tapping the image draws a new code, so the user can replace one that is hard to read.
        findViewById<ImageView>(R.id.ivCode).onClick {
            //生成的验证码图片
            findViewById<ImageView>(R.id.ivCode).setImageBitmap(CodeUtils.getInstance().createBitmap())
        }

    }
    /**
     * Counts down 60000 ms in 1000 ms steps; onTick shows whole seconds left by integer division,
     * so 59400 ms left shows 59.
     */
    fun startTime(){
        countDownTimer?.cancel()
        countDownTimer=object : CountDownTimer(60000, 1000) {
            override fun onTick(l: Long) {
                findViewById<TextView>(R.id.tv_get_code).text="${l/1000}s后重新获取"
            }

            override fun onFinish() {
                findViewById<TextView>(R.id.tv_get_code).text="获取验证码"
                findViewById<TextView>(R.id.tv_get_code).isSelected=f
            }
        }.start()
        // Marked selected right after starting, so a second tap during the countdown does nothing.
        findViewById<TextView>(R.id.tv_get_code).isSelected=t
    }

    override fun onDestroy() {
        super.onDestroy()
        countDownTimer?.cancel()
    }
}
