/*
 * Builds the shop's home screen: it wires scroll, click and refresh handlers, then requests the
 * index payload and fills two banner carousels, a category grid, a horizontal hot-goods list and a
 * favourites grid from it. The JSON response flows through the callback in initData into the
 * backing lists. The adapters hold those lists by reference, so later loads clear and refill them
 * and call notifyDataSetChanged instead of building new adapters. onActivityCreated runs initView
 * before initData, so the banners have their image loader and listeners before the first update.
 * Pull-to-refresh calls initData again.
 */
package com.ixleza.onedeport.ui.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.ixleza.onedeport.R
import com.ixleza.onedeport.adapter.GvIndexAdapter
import com.ixleza.onedeport.adapter.GvIndexTwoAdapter
import com.ixleza.onedeport.adapter.RvIndexAdapter
import com.ixleza.onedeport.core.BaseFragment
import com.ixleza.onedeport.core.bean.BannerEntity
import com.ixleza.onedeport.core.bean.Constant
import com.ixleza.onedeport.core.bean.GlideImageLoader
import com.ixleza.onedeport.core.bean.Goods
import com.ixleza.onedeport.helper.AppHelper
import com.ixleza.onedeport.helper.JSONHelper
import com.ixleza.onedeport.net.ApiClient
import com.ixleza.onedeport.net.CallBack
import com.ixleza.onedeport.ui.GoodsDetailActivity
import com.ixleza.onedeport.ui.SearchActivity

import kotlinx.android.synthetic.main.fragment_index.view.*

import org.json.JSONObject

class IndexFragment: BaseFragment() {

    /**
     * Category grid adapter, null until the first successful load creates it; later loads reuse
     * it.
     */
    var adapter : GvIndexAdapter? = null
    /**
     * Favourites grid adapter, created once on the first successful load and handed the fragment
     * manager at that point.
     */
    var fav_adapter : GvIndexTwoAdapter? = null
    var apl = 0
    var rlh = 0
    var rv_adapter : RvIndexAdapter? = null
    var list_vp_index = ArrayList<View>()
    /**
     * Backing lists shared by reference with their adapters; they are cleared and refilled in
     * place on each load, so assigning a new list object would leave an existing adapter showing
     * stale data.
     */
    var list_gv = ArrayList<Goods>()
    var list_rv = ArrayList<Goods>()
    var list_fav = ArrayList<Goods>()
    /**
     * Read by the vp_index click listener by position, so it must hold the same entries, in the
     * same order, as the list last passed to vp_index.update.
     */
    private var banners : MutableList<BannerEntity> = ArrayList()
    /**
     * Same role as banners, for the vp_index_two carousel.
     */
    private var banners_two : MutableList<BannerEntity> = ArrayList()


    /**
     * Pager adapter over a fixed list of prebuilt views, where each page's key object is the view
     * itself.
     */
    class MainAdapter(var list: ArrayList<View>) : PagerAdapter() {

        override fun getCount(): Int {
            return this.list.size
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            // Identity comparison works because instantiateItem returns the page view itself as
            // the key.
            return view === obj
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            // Removes by position, so the list must still hold the same view at that index; it
            // should not be reordered while a pager uses it.
            container.removeView(this.list[position])
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // A view that already has a parent cannot be added again; Android throws
            // IllegalStateException, so each page view must be detached before reuse.
            container.addView(this.list[position])
            return this.list[position]
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflates through the fragment's own layoutInflater property rather than the inflater
        // parameter.
        return layoutInflater.inflate(R.layout.fragment_index,container,f)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // View and activity exist by this callback, so these !! assertions hold here; both title
        // views are passed to setTitleHighLin before any handlers are wired.
        AppHelper.setTitleHighLin(activity!!, view!!.iv_main_title_tool)
        AppHelper.setTitleHighLin(activity!!, view!!.iv_main_title_tool1)
        initView()
        initData()
    }

    @SuppressLint("NewApi")
    override fun initView() {
        // mutate() gives this view its own drawable state, so changing alpha does not also fade
        // other views sharing the same drawable. Alpha 0 makes the bar fully transparent at the
        // top.
        var bar_background = view!!.llView.background.mutate()
        bar_background.alpha = 0
        var tool_background = view!!.iv_main_title_tool.background.mutate()
        tool_background.alpha = 0
        // Scroll distance, in pixels, over which the title bar fades from transparent to opaque.
        var difference = 200
        var sy = 0
        view!!.sc_index.viewTreeObserver.addOnScrollChangedListener {
            sy = view!!.sc_index.scrollY
            // fade the title bar in over the first "difference" pixels of scrolling
            if (sy in 0..difference) {
                // For example, sy = 100 gives 100 / 200 * 255 = 127.5, truncated to 127; sy = 200
                // gives 255.
                var diff = (sy.toFloat() / difference.toFloat() * 255).toInt()
                view!!.iv_main_title_tool.background.mutate().alpha = diff
                view!!.llView.background.mutate().alpha = diff
            } else {
                // Past the fade range the alpha stays clamped at fully opaque.
                view!!.iv_main_title_tool.background.mutate().alpha = 255
                view!!.llView.background.mutate().alpha = 255
            }

        }
        view!!.iv_right.setOnClickListener {
            // The tap is forwarded to refreshListener; if it is null at that moment, the !!
            // throws.
            refreshListener!!.OnRefresh(view!!.iv_right)
        }
        view!!.rl_search.setOnClickListener {
            startActivity(Intent(context!!, SearchActivity::class.java))
        }
        // Only pull-down refresh is active; onSuccess later calls finishRefresh to stop the
        // spinner.
        view!!.sw_view.setEnableLoadMore(f)
        view!!.sw_view.setOnRefreshListener { refreshLayout ->
            initData()
        }
        view!!.vp_index.setImageLoader(GlideImageLoader()).start()
        // position indexes banners, so the listener always reads the list from the most recent
        // load.
        view!!.vp_index.setOnBannerListener { position ->
            if (banners[position].cid.length > 0) {
                startActivity(
                    Intent(activity, GoodsDetailActivity::class.java)
                        .putExtra(
                            "cid",
                            banners[position].cid
                        )
                )
            }
        }
        view!!.vp_index_two.setImageLoader(GlideImageLoader()).start()
        view!!.vp_index_two.setOnBannerListener { position ->
            if (banners_two[position].cid.length > 0) {
                startActivity(
                    Intent(activity, GoodsDetailActivity::class.java)
                        .putExtra(
                            "cid",
                            banners_two[position].cid
                        )
                )
            }
        }
    }

    /**
     * Sends one request and parses the data object's sections in a fixed order: banner, loucen,
     * cat, hot_goods, favourite_goods. org.json's getJSONArray and getString throw JSONException
     * on a missing key, which stops parsing there after the earlier sections are already updated.
     */
    override fun initData() {
        // The view is looked up again inside the callback, so a response that arrives after the
        // fragment has lost its view is dropped.
        ApiClient.instance.RequestTokenUrl(ApiClient.APP_INDEX,params!!, object : CallBack() {
            override fun onSuccess(s: String?) {
                if (view == null) return
                // Runs before the success check, so the refresh spinner stops even when the
                // response reports failure.
                view!!.sw_view.finishRefresh()
                // On failure nothing else changes, and the lists keep their previous contents.
                if (JSONHelper.IsSuccess(s)) {
                    var jobj = JSONObject(s).getJSONObject("data")
                    var jvp_index = jobj.getJSONArray("banner")
                    list_vp_index.clear()
                    banners.clear()
                    var ivp_index = 0
                    while (ivp_index < jvp_index.length()) {
                        banners.add(
                            BannerEntity(
                                jvp_index.optJSONObject(
                                    ivp_index
                                ).getString("ad_code"),
                                jvp_index.optJSONObject(
                                    ivp_index
                                ).getString("ad_link"),
                                jvp_index.optJSONObject(
                                    ivp_index
                                ).getString("ad_link")
                            )
                        )
                        ivp_index++
                    }
                    // The carousel gets the same list the click listener reads, so a clicked
                    // position maps to the entry shown.
                    view!!.vp_index.update(banners)

                    // The loucen array feeds the second carousel in the same way.
                    var jvp_index_two = jobj.getJSONArray("loucen")
                    var ivp_index_two = 0
                    banners_two.clear()
                    while (ivp_index_two < jvp_index_two.length()) {
                        banners_two.add(
                            BannerEntity(
                                jvp_index_two.optJSONObject(
                                    ivp_index_two
                                ).getString("ad_code"),
                                jvp_index_two.optJSONObject(
                                    ivp_index_two
                                ).getString("ad_link"),
                                jvp_index_two.optJSONObject(
                                    ivp_index_two
                                ).getString("ad_link")
                            )
                        )
                        ivp_index_two++
                    }
                    view!!.vp_index_two.update(banners_two)

                    // Category images come as relative paths and are prefixed with
                    // Constant.BASE_URL.
                    var jgv_index = jobj.getJSONArray("cat")
                    list_gv.clear()
                    var igv_index = 0
                    while (igv_index < jgv_index.length()) {
                        var goods = Goods()
                        goods.image = Constant.BASE_URL + jgv_index.optJSONObject(igv_index).getString("image")
                        goods.name = jgv_index.optJSONObject(igv_index).getString("name")
                        list_gv.add(goods)
                        igv_index++
                    }
                    // The adapter and its click listener are installed once; later loads only
                    // notify.
                    if (adapter == null) {
                        adapter = GvIndexAdapter(context!!, list_gv)
                        view!!.gv_index.adapter = adapter
                        view!!.gv_index.isFocusable = f
                        // Category taps are forwarded by position to refreshListener rather than
                        // opening a screen here. The lambda's view parameter shadows the
                        // fragment's view.
                        view!!.gv_index.setOnItemClickListener { parent, view, position, id ->
                            refreshListener!!.OnItemRefresh(position)
                        }
                    } else {
                        // The adapter keeps a reference to list_gv, so refilling the list and
                        // notifying is enough to redraw its cells.
                        adapter!!.notifyDataSetChanged()
                    }
                    // The grid height is set from the measured height of the first cell and the
                    // number of rows, after every load, because the count may change. With 3
                    // columns, 10 categories give 4 rows.
                    AppHelper.setListViewHeight(
                        view!!.gv_index,
                        adapter!!.getView(0, null, view!!.gv_index),
                        (jgv_index.length() + 2) / 3
                    )
                    // Each hot good carries an image, a name, the market price (stored in
                    // fales_price), the shop price and the id used to open its detail page.
                    var jrv = jobj.getJSONArray("hot_goods")
                    list_rv.clear()
                    var irv = 0
                    while (irv < jrv.length()) {
                        var goods = Goods()
                        goods.image = Constant.BASE_URL + jrv.optJSONObject(irv).getString("original_img");
                        goods.name = jrv.optJSONObject(irv).getString("goods_name")
                        goods.fales_price = jrv.optJSONObject(irv).getString("market_price")
                        goods.price = jrv.optJSONObject(irv).getString("shop_price")
                        goods.id = jrv.optJSONObject(irv).getString("goods_id")
                        list_rv.add(goods)
                        irv++
                    }
                    // The horizontal layout manager and the item listener are set only when the
                    // adapter is first created.
                    if (rv_adapter == null) {
                        rv_adapter = RvIndexAdapter(context!!, list_rv)
                        view!!.rv_index.adapter = rv_adapter
                        var linearLayoutManager = LinearLayoutManager(context!!)
                        linearLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
                        view!!.rv_index.layoutManager =linearLayoutManager
                        rv_adapter!!.setItemListener(object : RvIndexAdapter.OnItemClickListener {
                            override fun OnItemCilick(position: Int, view: View) {
                                // position indexes list_rv, the adapter's own list, so it matches
                                // the tapped item.
                                startActivity(Intent(context, GoodsDetailActivity::class.java).putExtra("cid", list_rv[position].id))
                            }
                        })
                    } else {
                        rv_adapter!!.notifyDataSetChanged()
                    }

                    // Each favourite also has a filter_spec array of options, stored as child
                    // Goods in goods.goods.
                    var jgv_index_two = jobj.getJSONArray("favourite_goods")
                    list_fav.clear()
                    var igv_index_two = 0
                    while (igv_index_two < jgv_index_two.length()) {
                        var goods = Goods()
                        goods.id = jgv_index_two.optJSONObject(igv_index_two).getString("goods_id")
                        goods.image = Constant.BASE_URL + jgv_index_two.optJSONObject(igv_index_two).getString("original_img")
                        goods.name = jgv_index_two.optJSONObject(igv_index_two).getString("goods_name")
                        goods.fales_price = jgv_index_two.optJSONObject(igv_index_two).getString("market_price")
                        goods.price = jgv_index_two.optJSONObject(igv_index_two).getString("shop_price")
                        // A fresh parent Goods is built for every favourite, so spec entries never
                        // accumulate across reloads; each spec keeps item_id, item and price.
                        var jarr = jgv_index_two.optJSONObject(igv_index_two).getJSONArray("filter_spec")
                        var ifl = 0
                        while (ifl < jarr.length()) {
                            var good = Goods()
                            var jo = jarr.optJSONObject(ifl)
                            good.id = jo.getString("item_id")
                            good.name = jo.getString("item")
                            good.price = jo.getString("price")
                            goods.goods.add(good)
                            ifl++
                        }
                        list_fav.add(goods)
                        igv_index_two++
                    }
                    if (fav_adapter == null) {
                        fav_adapter = GvIndexTwoAdapter(context!!, list_fav)
                        // setFM runs only at creation, so the adapter keeps the fragment manager
                        // from the first load.
                        fav_adapter!!.setFM(fragmentManager!!)
                        view!!.gv_index_two.adapter = fav_adapter
                        // A tap opens the detail page for the favourite at that position in
                        // list_fav.
                        view!!.gv_index_two.setOnItemClickListener { parent, view, position, id ->
                            startActivity(
                                Intent(
                                    context,
                                    GoodsDetailActivity::class.java
                                ).putExtra("cid", list_fav[position].id)
                            )
                        }
                    } else {
                        fav_adapter!!.notifyDataSetChanged()
                    }
                    // The grid height is set again after every load, even when the adapter already
                    // exists, because the item count may change. With 2 columns, 5 or 6 favourites
                    // give 3 rows.
                    AppHelper.setListViewHeight(
                        view!!.gv_index_two, fav_adapter!!.getView(
                            0,
                            null,
                            view!!.gv_index_two
                        ), (list_fav.size + 1) / 2
                    )
                }
            }
        }
        )
    }
}
