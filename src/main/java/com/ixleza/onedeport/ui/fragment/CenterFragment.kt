/*
 * Shows the user's centre screen: a profile header, order-status shortcuts with pending counts,
 * and links to other pages. initView wires click listeners once the activity exists. initData then
 * sends two token requests that fill the profile fields, the support phone and the count badges.
 * The phone field is shared state: the dial listener reads it when tapped, and the first request
 * replaces it when it succeeds. initData runs again whenever the fragment is shown after being
 * hidden, and when a launched activity returns result code 103.
 */
package com.ixleza.onedeport.ui.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.ixleza.onedeport.R
import com.ixleza.onedeport.core.BaseFragment
import com.ixleza.onedeport.core.bean.Constant
import com.ixleza.onedeport.helper.JSONHelper
import com.ixleza.onedeport.net.ApiClient
import com.ixleza.onedeport.net.CallBack
import com.ixleza.onedeport.ui.AboutMeActivity
import com.ixleza.onedeport.ui.MyInfoActivity
import com.ixleza.onedeport.ui.OrderActivity
import com.ixleza.onedeport.ui.QuestionActivity
import com.ixleza.onedeport.ui.SetActivity
import com.ixleza.onedeport.ui.SetAddressActivity
import com.ixleza.onedeport.ui.WalletActivity
import com.ixleza.onedeport.util.ImageUtil
import kotlinx.android.synthetic.main.fragment_center.*
import org.json.JSONObject
import org.xutils.x

class CenterFragment : BaseFragment() {

    /**
     * Number the contact listener dials until the main info request succeeds and overwrites it
     * with the server's value.
     */
    private var phone = "400000000"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return layoutInflater.inflate(R.layout.fragment_center, container, f)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        initView()
        initData()
    }

    override fun initView() {
        // The five order listeners share this one intent. Each sets the "type" extra before
        // starting it, so the latest value wins: tapping tv_dfh after tv_dzf sends 2, not 1.
        val intent = Intent(activity!!, OrderActivity::class.java)

        tv_all_order.setOnClickListener {
            intent.putExtra("type", 0)
            startActivity(intent)
        }
        tv_dzf.setOnClickListener {
            intent.putExtra("type", 1)
            startActivity(intent)
        }
        tv_dfh.setOnClickListener {
            intent.putExtra("type", 2)
            startActivity(intent)
        }
        tv_yfh.setOnClickListener {
            intent.putExtra("type", 3)
            startActivity(intent)
        }
        tv_ywc.setOnClickListener {
            intent.putExtra("type", 4)
            startActivity(intent)
        }
        iv_set.setOnClickListener { startActivity(Intent(activity!!, SetActivity::class.java)) }
        tv_wdqb.setOnClickListener { startActivity(Intent(activity!!, WalletActivity::class.java)) }
        tv_wddz.setOnClickListener { startActivity(Intent(activity!!, SetAddressActivity::class.java)) }
        // The dial intent is built at click time, so it reads the current phone value rather than
        // the value held when the listeners were set up.
        tv_lxkf.setOnClickListener {
            val phoneInten = Intent(Intent.ACTION_DIAL)
            val data = Uri.parse("tel:" + "$phone")
            phoneInten.data = data
            startActivity(phoneInten)
        }
        // Also shared: each of the two listeners overwrites "info" with its own value before
        // starting.
        val infoIntent = Intent(activity!!, AboutMeActivity::class.java)
        tv_gywm.setOnClickListener {
            infoIntent.putExtra("info", "1246")
            startActivity(infoIntent)
        }
        tv_cjwt.setOnClickListener { startActivity(Intent(activity!!, QuestionActivity::class.java)) }
        tv_yhxy.setOnClickListener {
            infoIntent.putExtra("info", "1247")
            startActivity(infoIntent)
        }
        // Sends request code 101. onActivityResult checks only the result code.
        rl_info.setOnClickListener { startActivityForResult(Intent(activity!!, MyInfoActivity::class.java), 101) }

    }

    override fun initData() {
        // Nothing changes unless JSONHelper.IsSuccess passes, so the previous texts and phone stay
        // in place.
        ApiClient.instance.RequestTokenUrl(ApiClient.MAIN_INFO, params!!, object : CallBack() {
            override fun onSuccess(result: String?) {
                if (JSONHelper.IsSuccess(result)) {
                    val json = JSONObject(result)
                    // These org.json getters throw JSONException if a key is missing, which aborts
                    // the remaining updates in this callback.
                    val user = json.getJSONObject("data").getJSONObject("userinfo")
                    tv_phone.text = user.getString("mobile")
                    tv_nick.text = user.getString("nickname")
                    // The avatar URL is Constant.BASE_URL followed by the head_pic value from the
                    // response.
                    x.image().bind(iv_avatar, Constant.BASE_URL + user.getString("head_pic"), ImageUtil.getOptions())
                    phone = json.getJSONObject("data").getString("kefu_phone")
                }
            }
        })

        val params = HashMap<String, String>()
        ApiClient.instance.RequestTokenUrl(ApiClient.INFO, params, object : CallBack() {
            override fun onSuccess(result: String?) {
                if (JSONHelper.IsSuccess(result)) {
                    // Each count sets its badge text and shows the badge only when positive: a
                    // waitPay of 0 hides tvDzfNum, and 3 shows "3".
                    val waitPay = JSONObject(result).getJSONObject("data").getInt("waitPay")
                    tvDzfNum.text = waitPay.toString()
                    if (waitPay > 0) {
                        tvDzfNum.visibility = View.VISIBLE
                    } else {
                        tvDzfNum.visibility = View.GONE
                    }
                    val waitSend = JSONObject(result).getJSONObject("data").getInt("waitSend")
                    tvDfhNum.text = waitSend.toString()
                    if (waitSend > 0) {
                        tvDfhNum.visibility = View.VISIBLE
                    } else {
                        tvDfhNum.visibility = View.GONE
                    }
                    val waitReceive = JSONObject(result).getJSONObject("data").getInt("waitReceive")
                    tvYfhNum.text = waitReceive.toString()
                    if (waitReceive > 0) {
                        tvYfhNum.visibility = View.VISIBLE
                    } else {
                        tvYfhNum.visibility = View.GONE
                    }
                }
            }
        })
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Reloads the data each time the fragment becomes visible again, so the counts reflect
        // orders changed on other screens.
        if (!hidden) {
            initData()
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reloads only for result code 103, whatever the request code.
        if (resultCode == 103) {
            initData()
        }

    }
}
