/*
 * Runs a keyword product search and shows the results in a grid. Tapping the search text sends the
 * entered keywords to ApiClient.SEARCH, and each returned item, with its filter_spec options,
 * becomes a Goods in list_fav. Tapping a grid item opens GoodsDetailActivity. onCreate sets the
 * layout before calling initView, because the click handler and the callback reach views through
 * synthetic properties.
 */
package com.ixleza.onedeport.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import com.ixleza.onedeport.R
import com.ixleza.onedeport.adapter.GvIndexTwoAdapter
import com.ixleza.onedeport.core.BaseActivity
import com.ixleza.onedeport.core.bean.Constant
import com.ixleza.onedeport.core.bean.Goods
import com.ixleza.onedeport.helper.AppHelper
import com.ixleza.onedeport.helper.JSONHelper
import com.ixleza.onedeport.net.ApiClient
import com.ixleza.onedeport.net.CallBack
import com.ixleza.onedeport.util.DialogFragmentHelper
import com.ixleza.onedeport.util.StringUtil
import kotlinx.android.synthetic.main.activity_search.*
import org.jetbrains.anko.toast
import org.json.JSONObject

class SearchActivity : BaseActivity() {
    /**
     * Holds the results of the latest search. It is cleared before each refill, so a new search
     * replaces the old results rather than appending to them, and the grid click handler reads it
     * to find the tapped item.
     */
    var list_fav = ArrayList<Goods>()
    /**
     * Stays null until the first search that returns at least one item.
     */
    var fav_adapter: GvIndexTwoAdapter? = null
    override fun initView() {
        tv_search.setOnClickListener {
            // An empty field sends no request and only shows a toast asking for a keyword.
            if (StringUtil.isNotEmpty(ed_search.text.toString())) {
                params!!.put("keywords", ed_search.text.toString())
                DialogFragmentHelper.showWaitDialog(this@SearchActivity.supportFragmentManager)
                ApiClient.instance.RequestTokenUrl(ApiClient.SEARCH, params!!, object : CallBack() {
                    override fun onSuccess(json: String?) {
                        DialogFragmentHelper.dismissWaitDialog()
                        if (JSONHelper.IsSuccess(json)) {
                            val jsArrData = JSONObject(json).getJSONArray("data")
                            list_fav.clear()
                            // With zero items, the empty view is set to VIS and the grid adapter,
                            // if any, is told the list is empty.
                            if (jsArrData.length() > 0) {
                                rl_empty.visibility = GON
                                for (j in 0 until jsArrData.length()) {
                                    val gg = Goods()
                                    gg.id = jsArrData.optJSONObject(j).getString("goods_id")
                                    // original_img is treated as a path relative to
                                    // Constant.BASE_URL, so /a.jpg becomes BASE_URL followed by
                                    // /a.jpg.
                                    gg.image = Constant.BASE_URL + jsArrData.optJSONObject(j).getString("original_img")
                                    gg.name = jsArrData.optJSONObject(j).getString("goods_name")
                                    gg.fales_price = jsArrData.optJSONObject(j).getString("market_price")
                                    gg.price = jsArrData.optJSONObject(j).getString("shop_price")
                                    // Each filter_spec entry becomes a child Goods in gg.goods
                                    // holding item_id, item and price. getJSONArray throws
                                    // JSONException if an item has no such array.
                                    val filter_spec = jsArrData.optJSONObject(j).getJSONArray("filter_spec")
                                    for (u in 0 until filter_spec.length()) {
                                        val gs = Goods()
                                        gs.id = filter_spec.optJSONObject(u).getString("item_id")
                                        gs.name = filter_spec.optJSONObject(u).getString("item")
                                        gs.price = filter_spec.optJSONObject(u).getString("price")
                                        gg.goods.add(gs)
                                    }
                                    list_fav.add(gg)
                                }
                                // The adapter and the click listener are installed only once, and
                                // later searches just notify the existing adapter.
                                if (fav_adapter == null) {
                                    fav_adapter = GvIndexTwoAdapter(this@SearchActivity, list_fav)
                                    fav_adapter!!.setFM(supportFragmentManager)
                                    gv_index_two.adapter = fav_adapter
                                    gv_index_two.onItemClickListener = object : AdapterView.OnItemClickListener {
                                        override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                                            val intent = Intent(this@SearchActivity, GoodsDetailActivity::class.java)
                                            // The goods_id of the tapped result reaches the detail
                                            // screen under the extra key cid.
                                            intent.putExtra("cid", list_fav[position].id)
                                            startActivity(intent)
                                        }

                                    }
                                } else {
                                    fav_adapter!!.notifyDataSetChanged()
                                }
                            } else {
                                rl_empty.visibility = VIS
                                fav_adapter?.notifyDataSetChanged()
                            }
                        }
                    }

                    override fun onError(ex: Throwable?, isOnCallback: Boolean) {
                        DialogFragmentHelper.dismissWaitDialog()
                    }

                })
            } else {
                toast("请输入关键词")
            }
        }
    }

    override fun initData() {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        AppHelper.setTitleHighLin(this@SearchActivity, iv_main_title_tool)
        iv_back.setOnClickListener { finish() }
        initView()
        initData()
    }

}
