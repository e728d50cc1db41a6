/*
 * Shows one goods item, looked up by the id taken from the "cid" extra, and lets the user pick a
 * spec and quantity, then add the item to the cart or buy it. onCreate wires the title bar and
 * then calls initView and initData in that order. initView attaches the quantity and popup
 * listeners and sets up the WebView. initData requests GOODS_INFO and fills the image pager, text
 * fields, HTML description and the guige spec list. The popup built by showSharePopup reads that
 * shared state and writes specid back through the GvSpecAdapter callback. Its cart and buy buttons
 * reuse params and send CART_INTO only once isLoad has been set after a successful load.
 */
package com.ixleza.onedeport.ui

import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.GridView
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView

import com.ixleza.onedeport.R
import com.ixleza.onedeport.adapter.GvSpecAdapter
import com.ixleza.onedeport.core.BaseActivity
import com.ixleza.onedeport.core.bean.AppConstant
import com.ixleza.onedeport.core.bean.Constant
import com.ixleza.onedeport.core.bean.Goods
import com.ixleza.onedeport.helper.AppHelper
import com.ixleza.onedeport.helper.JSONHelper
import com.ixleza.onedeport.net.ApiClient
import com.ixleza.onedeport.net.CallBack
import com.ixleza.onedeport.util.DialogFragmentHelper
import com.ixleza.onedeport.util.ImageUtil
import com.ixleza.onedeport.util.StringUtil

import java.util.ArrayList

import org.json.JSONObject
import org.xutils.x

class GoodsDetailActivity : BaseActivity() {
    private val MIME_TYPE = "text/html; charset=utf-8"
    private val ENCODING = "utf-8"
    /**
     * Swapped in for every opening style=" in the description, so its rules are prepended to the
     * element's own: style="color:red" becomes style="max-width: 100%; ... float:none;color:red".
     * The max-width keeps images inside the WebView width.
     */
    private val IMAGE_STYLE = "style=\"max-width: 100%; font-size: 14px; text-align: center; white-space: normal; float:none;"
    /**
     * Goods id read from the "cid" extra. initData and both popup requests dereference it with !!,
     * so the activity must be started with that extra.
     */
    var id: String? = null
    /**
     * Set to true only at the end of a successful GOODS_INFO response. The popup's cart and buy
     * buttons do nothing until then.
     */
    var isLoad = f
    private var sharepopup: PopupWindow? = null
    /**
     * One inflated page per entry of goods_images_list, handed to MainAdapter.
     */
    var list = ArrayList<View>()
    /**
     * Spec entries from filter_spec. The first entry is shown by default and is the fallback
     * goods_spec when the user picked none.
     */
    var guige = ArrayList<Goods>()
    var adap: GvSpecAdapter? = null
    /**
     * URL of the first gallery image, shown again as the popup thumbnail.
     */
    var image = ""
    var name = ""
    var number: String? = null
    /**
     * market_price, shown struck through next to the shop price.
     */
    var falesprice = ""
    var price = ""
    /**
     * item id of the spec chosen in the popup, set only by the GvSpecAdapter callback.
     */
    var specid: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_goods_detail)
        id = intent.getStringExtra("cid")
        AppHelper.setTitleHighRel(this, findViewById<RelativeLayout>(R.id.iv_main_title_tool))
        findViewById<ImageView>(R.id.iv_left).setOnClickListener { finish() }
        findViewById<ImageView>(R.id.iv_cart).setOnClickListener {
            AppConstant.instance.MainIndex = 2
            val intent = Intent(this@GoodsDetailActivity, MainActivity::class.java)
            startActivity(intent)
            finish()
        }
        initView()
        initData()
    }

    override fun initView() {
        findViewById<RelativeLayout>(R.id.rl_guige).setOnClickListener {
            if (guige.size > 0) {
                showSharePopup()
            }
        }
        findViewById<ImageView>(R.id.iv_ad).setOnClickListener {
            // Keeps the main-screen quantity between 1 and 99. For example, "98" becomes "99", and
            // then the plus button is marked selected; leaving 1 clears the minus button's mark.
            if (String2Int(findViewById<TextView>(R.id.tv_number).text.toString()) < 99) {
                findViewById<TextView>(R.id.tv_number).text = (String2Int(findViewById<TextView>(R.id.tv_number).text.toString()) + 1).toString()
                findViewById<ImageView>(R.id.iv_re).isSelected = f
                if (String2Int(findViewById<TextView>(R.id.tv_number).text.toString()) == 99) {
                    findViewById<ImageView>(R.id.iv_ad).isSelected = t
                }
            }
        }
        findViewById<ImageView>(R.id.iv_re).setOnClickListener {
            // Mirror of the plus button. For example, "2" becomes "1", and then the minus button
            // is marked selected; leaving 99 clears the plus button's mark.
            if (String2Int(findViewById<TextView>(R.id.tv_number).text.toString()) > 1) {
                findViewById<TextView>(R.id.tv_number).text = (String2Int(findViewById<TextView>(R.id.tv_number).text.toString()) - 1).toString()
                findViewById<ImageView>(R.id.iv_ad).isSelected = f
                if (String2Int(findViewById<TextView>(R.id.tv_number).text.toString()) == 1) {
                    findViewById<ImageView>(R.id.iv_re).isSelected = t
                }
            }
        }
        findViewById<TextView>(R.id.tv_add_cart).setOnClickListener { showSharePopup() }
        findViewById<TextView>(R.id.tv_buy).setOnClickListener { showSharePopup() }
        // Only static HTML is loaded into web_content, so scripts and zoom are turned off.
        val settings = findViewById<WebView>(R.id.web_content).settings
        settings.javaScriptEnabled = false
        settings.setSupportZoom(false)
        settings.builtInZoomControls = false
        settings.displayZoomControls = true
    }

    override fun initData() {
        // params is shared with the popup requests, which clear it before use.
        params!!["id"] = id!!
        DialogFragmentHelper.showWaitDialog(supportFragmentManager)
        ApiClient.instance.RequestTokenUrl(ApiClient.GOODS_INFO, params!!, object : CallBack() {
            override fun onSuccess(result: String?) {
                DialogFragmentHelper.dismissWaitDialog()
                if (JSONHelper.IsSuccess(result)) {
                    // The response carries a data object holding goods_images_list, goods and
                    // filter_spec. The org.json getters throw if any required key is missing.
                    val jsonObject = JSONObject(result).getJSONObject("data")
                    val array = jsonObject.getJSONArray("goods_images_list")
                    for (i in 0 until array.length()) {
                        val view = layoutInflater.inflate(R.layout.item_vp_detail, null)
                        val iv = view.findViewById<ImageView>(R.id.iv_img)
                        x.image().bind(iv, Constant.BASE_URL + array.optJSONObject(i).getString("image_url"), ImageUtil.getOptions())
                        // Every pass stores the same first-image URL, so image ends up pointing at
                        // entry 0 whenever the list is not empty.
                        image = Constant.BASE_URL + array.optJSONObject(0).getString("image_url")
                        list.add(view)
                    }
                    findViewById<ViewPager>(R.id.vp_detail).adapter = MainAdapter(list)
                    name = jsonObject.getJSONObject("goods").getString("goods_name")
                    falesprice = jsonObject.getJSONObject("goods").getString("market_price")
                    price = jsonObject.getJSONObject("goods").getString("shop_price")
                    // brand_name is optional. Every other goods field read below is required.
                    if (jsonObject.getJSONObject("goods").has("brand_name")) {
                        findViewById<TextView>(R.id.tv_pinpai).text = jsonObject.getJSONObject("goods").getString("brand_name")
                    }
                    findViewById<TextView>(R.id.tv_sn).text = jsonObject.getJSONObject("goods").getString("goods_sn")
                    findViewById<TextView>(R.id.tv_maozhong).text = jsonObject.getJSONObject("goods").getString("weight")
                    findViewById<TextView>(R.id.tv_city).text = jsonObject.getJSONObject("goods").getString("is_gc_jk")
                    findViewById<TextView>(R.id.tv_fenlei).text = jsonObject.getJSONObject("goods").getString("cat_name")
                    findViewById<TextView>(R.id.tv_content).text = name
                    findViewById<TextView>(R.id.tv_price).text = "￥$price"
                    findViewById<TextView>(R.id.tv_sale).text = "￥$falesprice"
                    findViewById<TextView>(R.id.tv_sale).paint.apply { flags = flags or Paint.STRIKE_THRU_TEXT_FLAG }
                    val content = jsonObject.getJSONObject("goods").getString("goods_content")
                    findViewById<WebView>(R.id.web_content).loadDataWithBaseURL(null, zhuan(content).replace("style=\"", IMAGE_STYLE), MIME_TYPE, ENCODING, null)
                    val guigearray = jsonObject.getJSONArray("filter_spec")
                    for (i in 0 until guigearray.length()) {
                        val g = Goods()
                        g.name = guigearray.optJSONObject(i).getString("item")
                        g.id = guigearray.optJSONObject(i).getString("item_id")
                        g.price = guigearray.optJSONObject(i).getString("price")
                        guige.add(g)
                    }
                    // When no specs arrive, tv_spec keeps its layout text, and rl_guige will not
                    // open the popup.
                    if (guige.size > 0) {
                        findViewById<TextView>(R.id.tv_spec).text = guige[0].name
                    }
                    isLoad = t
                }
            }
        })
    }

    /**
     * Pages are the views themselves: instantiateItem adds the view at that position and returns
     * it as the key, and isViewFromObject matches by identity. The list must not change while the
     * pager is showing it.
     */
    class MainAdapter(var list: ArrayList<View>) : PagerAdapter() {

        override fun getCount(): Int {
            return list.size
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view === obj
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(list[position])
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            container.addView(list[position])
            return list[position]
        }
    }

    /**
     * Builds a fresh popup on every call from rl_guige, tv_add_cart or tv_buy. Its quantity field
     * is separate from the main screen's and starts at the layout's value, so only the popup count
     * is sent.
     */
    fun showSharePopup() {
        val popupshare = layoutInflater.inflate(R.layout.popup_goods, null)
        val specgv = popupshare.findViewById<GridView>(R.id.gv_guige)
        val iv = popupshare.findViewById<ImageView>(R.id.iv_img)
        x.image().bind(iv, image, ImageUtil.getOptions())
        popupshare.findViewById<TextView>(R.id.tv_content).text = name
        val tv_price = popupshare.findViewById<TextView>(R.id.tv_price)
        tv_price.text = price
        val tv_number = popupshare.findViewById<TextView>(R.id.tv_number)
        adap = GvSpecAdapter(this, guige)
        specgv.adapter = adap
        // Choosing a spec stores its id in specid and shows its price both in the popup and on the
        // main screen.
        adap!!.addCallback(object : GvSpecAdapter.callbacklistene {
            override fun backsprc(spec: String, moeny: String) {
                specid = spec
                tv_price.text = moeny
                findViewById<TextView>(R.id.tv_price).text = moeny
            }
        })
        popupshare.findViewById<ImageView>(R.id.iv_ad).setOnClickListener {
            if (String2Int(tv_number.text.toString()) < 99) {
                tv_number.text = (String2Int(tv_number.text.toString()) + 1).toString()
            }
        }
        popupshare.findViewById<ImageView>(R.id.iv_re).setOnClickListener {
            if (String2Int(tv_number.text.toString()) > 1) {
                tv_number.text = (String2Int(tv_number.text.toString()) - 1).toString()
            }
        }
        popupshare.findViewById<TextView>(R.id.tv_add_cart).setOnClickListener {
            if (isLoad) {
                // Cleared because initData left the "id" entry in the shared map.
                params!!.clear()
                params!!["goods_id"] = id!!
                params!!["goods_num"] = tv_number.text.toString()
                // Sends the picked spec or falls back to the first one. With no specs at all,
                // goods_spec is left out.
                if (StringUtil.isNotEmpty(specid)) {
                    params!!["goods_spec"] = specid!!
                } else {
                    if (guige.size > 0) {
                        params!!["goods_spec"] = guige[0].id!!
                    }
                }
                // type "1" marks a cart add, and the buy button sends "2" to the same endpoint.
                params!!["type"] = "1"
                ApiClient.instance.RequestTokenUrl(ApiClient.CART_INTO, params!!, object : CallBack() {
                    override fun onSuccess(result: String?) {
                        if (JSONHelper.IsSuccess(result)) {
                            DialogFragmentHelper.showSingleDialog(supportFragmentManager, "添加到购物车成功")
                        } else {
                            // On failure, the server's msg field is shown instead of the fixed
                            // success text.
                            DialogFragmentHelper.showSingleDialog(supportFragmentManager, JSONObject(result).getString("msg"))
                        }
                    }
                })
            }
        }
        popupshare.findViewById<TextView>(R.id.tv_buy).setOnClickListener {
            if (isLoad) {
                params!!.clear()
                params!!["goods_id"] = id!!
                params!!["goods_num"] = tv_number.text.toString()
                if (StringUtil.isNotEmpty(specid)) {
                    params!!["goods_spec"] = specid!!
                } else if (guige.size > 0) {
                    params!!["goods_spec"] = guige[0].id!!
                }
                // A successful "2" request opens SureOrderActivity with info = 1.
                params!!["type"] = "2"
                DialogFragmentHelper.showWaitDialog(supportFragmentManager)
                ApiClient.instance.RequestTokenUrl(ApiClient.CART_INTO, params!!, object : CallBack() {
                    override fun onSuccess(result: String?) {
                        DialogFragmentHelper.dismissWaitDialog()
                        if (JSONHelper.IsSuccess(result)) {
                            val intent = Intent(this@GoodsDetailActivity, SureOrderActivity::class.java)
                            intent.putExtra("info", 1)
                            startActivity(intent)
                        }
                    }
                })
            }
        }
        popupshare.findViewById<RelativeLayout>(R.id.rl_space).setOnClickListener { dismissShare() }
        // Full-screen and focusable, so the popup takes touches until rl_space is clicked.
        sharepopup = PopupWindow(popupshare, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true)
        // With clipping off, the window may extend past the screen edges.
        sharepopup!!.isClippingEnabled = false
        sharepopup!!.showAsDropDown(popupshare, 0, 0, Gravity.BOTTOM)
    }

    fun dismissShare() {
        // sharepopup is set by showSharePopup, and this is only reached from a view inside that
        // popup, so it is non-null here.
        if (sharepopup!!.isShowing) {
            sharepopup!!.dismiss()
        }
    }

    // Turns the HTML entities of the goods description back into characters
    private fun zhuan(content: String): String {
        // Each entity is replaced independently, for example "&lt;p&gt;" becomes "<p>". Entities
        // not listed here stay as they are.
        return content.replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&le;", "≤")
                .replace("&ge;", "≥")
                .replace("&quot;", "\"")
                .replace("&ldquo;", "“")
                .replace("&rdquo;", "”")
                .replace("&lsquo;", "‘")
                .replace("&rsquo;", "’")
    }
}
