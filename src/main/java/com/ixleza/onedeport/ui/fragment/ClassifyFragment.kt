/*
 * Shows a three-level product browser: a list of top categories, a horizontal strip of the
 * selected category's subcategories, and a paged grid of goods that can be pulled for more.
 * initData fetches the category tree, fills lv_list and title_list, then calls upTitle, which
 * fills rv_list and resets the shared params to a cat_id before upContent replaces the grid.
 * Tapping a category goes through upTitle again, tapping a subcategory calls upContent with its
 * id, and onLoadingMore appends the next page using the same params and the page counter p. The
 * lists are handed to the adapters by reference and refilled in place, so each
 * notifyDataSetChanged shows their new contents.
 */
package com.ixleza.onedeport.ui.fragment

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import com.ixleza.onedeport.R
import com.ixleza.onedeport.core.BaseFragment
import com.ixleza.onedeport.core.bean.Constant
import com.ixleza.onedeport.core.bean.Goods
import com.ixleza.onedeport.helper.AppHelper
import com.ixleza.onedeport.helper.JSONHelper
import com.ixleza.onedeport.net.ApiClient
import com.ixleza.onedeport.net.CallBack
import com.ixleza.onedeport.ui.GoodsDetailActivity
import com.ixleza.onedeport.ui.SearchActivity
import com.ixleza.onedeport.util.DialogFragmentHelper
import com.ixleza.onedeport.util.ImageUtil
import com.ixleza.onedeport.util.StringUtil
import com.ixleza.onedeport.widget.OnRefreshListener
import com.ixleza.onedeport.widget.RefreshGridView

import org.jetbrains.anko.toast
import org.json.JSONObject
import org.xutils.x

class ClassifyFragment : BaseFragment(), OnRefreshListener {
    /**
     * Category that initData opens after each successful load, 0 by default; a tap on a category
     * passes its position to upTitle directly and leaves this field as it is.
     */
    var index = 0
    /**
     * Zero-based page of the grid last requested for the current cat_id; upTitle and a subcategory
     * tap reset it to 0 and onLoadingMore moves it on.
     */
    var p = 0
    /**
     * Top-level categories in server order, with only id and name filled; its positions are the
     * keys of title_list and of LvAdapter.select.
     */
    var lv_list = ArrayList<Goods>()
    var lvAdapter: LvAdapter? = null
    /**
     * Subcategories of each top category, keyed by that category's position in lv_list and read by
     * upTitle.
     */
    var title_list = HashMap<Int, ArrayList<Goods>>()
    var rvAdapter: RvAdapter? = null
    /**
     * Subcategories now in the strip, copied from one title_list entry by upTitle.
     */
    var rv_list = ArrayList<Goods>()
    var gvAdapter: GvAdapter? = null
    /**
     * Goods in the grid; upContent replaces its contents and onLoadingMore appends, each item
     * carrying its specs in goods.goods.
     */
    var gv_list = ArrayList<Goods>()
    /**
     * Set after a successful category load and reset when the view is destroyed.
     */
    var isInit = f

    /**
     * Called by the grid when pulled for more, it reuses the cat_id left in params and appends to
     * gv_list. Worked: with p at 2 the request carries p=3; an empty reply toasts and sets p back
     * to 2, so the next pull asks for 3 again.
     */
    override fun onLoadingMore() {
        // The grid's loading state ends at once, before the request is sent, not when the reply
        // arrives.
        requireView().findViewById<RefreshGridView>(R.id.gv_classify).finishLoadMore()
        // Page counter is advanced before the request; an empty page or a failed reply steps it
        // back.
        p++
        params!!.put("p", p.toString())
        ApiClient.instance.RequestTokenUrl(ApiClient.CLASSIFY_LIST_SEARCH, params!!, object : CallBack() {
            override fun onSuccess(result: String?) {
                if (JSONHelper.IsSuccess(result)) {
                    val data = JSONObject(result).getJSONArray("data")
                    if (data.length() > 0) {
                        for (i in 0..data.length() - 1) {
                            val goods = Goods()
                            goods.id = data.optJSONObject(i).getString("goods_id")
                            goods.name = data.optJSONObject(i).getString("goods_name")
                            goods.price = data.optJSONObject(i).getString("shop_price")
                            goods.fales_price = data.optJSONObject(i).getString("market_price")
                            // The stored image URL is Constant.BASE_URL followed by original_img.
                            goods.image = Constant.BASE_URL + data.optJSONObject(i).getString("original_img")
                            // Each filter_spec entry becomes a child Goods holding item_id, item
                            // name and price; the add-to-cart dialog later receives the parent
                            // with these children.
                            val specs = data.optJSONObject(i).getJSONArray("filter_spec")
                            for (j in 0..specs.length() - 1) {
                                val spec = Goods()
                                spec.id = specs.optJSONObject(j).getString("item_id")
                                spec.name = specs.optJSONObject(j).getString("item")
                                spec.price = specs.optJSONObject(j).getString("price")
                                goods.goods.add(spec)
                            }
                            gv_list.add(goods)
                        }
                        // gvAdapter is set here because this listener is attached only where
                        // upContent creates the adapter.
                        gvAdapter!!.notifyDataSetChanged()
                    } else {
                        activity!!.toast("没有更多数据了")
                        // no further page, so step the page counter back
                        if (p > 0) {
                            p--
                        }
                    }
                } else {
                    // A reply that fails IsSuccess steps p back without the p > 0 guard.
                    p--
                }
            }

            override fun onError(ex: Throwable?, isOnCallback: Boolean) {
                // The counter steps back only when isOnCallback is false.
                if (!isOnCallback) p--
            }
        })
    }

    /**
     * Pull-down does nothing; the grid reloads only through upTitle or a subcategory tap.
     */
    override fun onDownPullRefresh() {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return layoutInflater.inflate(R.layout.fragment_classify, container, f)
    }

    /**
     * initData only starts the request; the adapters are built in its callback, so initView does
     * not wait on them.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        AppHelper.setTitleHighLin(activity!!, requireView().findViewById<View>(R.id.iv_main_title_tool))
        initData()
        initView()
    }

    /**
     * The adapters belong to the old view; a new view gets new ones from the load that
     * onActivityCreated starts.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        lvAdapter = null
        rvAdapter = null
        gvAdapter = null
        isInit = f
    }

    override fun initView() {
        requireView().findViewById<RelativeLayout>(R.id.tv_search).setOnClickListener {
            startActivity(Intent(activity!!, SearchActivity::class.java))
        }
    }

    /**
     * Fetches the category tree from CLASSIFY_LIST with the shared params as they stand, each
     * category's tmenu array giving its subcategories. It runs on every onActivityCreated, so a
     * recreated view gets fresh adapters over the same lists.
     */
    override fun initData() {
        ApiClient.instance.RequestTokenUrl(ApiClient.CLASSIFY_LIST, params!!, object : CallBack() {
            override fun onSuccess(result: String?) {
                if (JSONHelper.IsSuccess(result)) {
                    val data = JSONObject(result).getJSONArray("data")
                    lv_list.clear()
                    for (i in 0..data.length() - 1) {
                        val goods = Goods()
                        goods.id = data.optJSONObject(i).getString("id")
                        goods.name = data.optJSONObject(i).getString("name")
                        lv_list.add(goods)
                        val title_list_child = data.optJSONObject(i).getJSONArray("tmenu")
                        val list = ArrayList<Goods>()
                        for (j in 0..title_list_child.length() - 1) {
                            val child = Goods()
                            child.id = title_list_child.optJSONObject(j).getString("id")
                            child.name = title_list_child.optJSONObject(j).getString("name")
                            list.add(child)
                        }
                        title_list.put(i, list)
                    }
                    // A second successful load refills lv_list, and title_list keys restart at
                    // zero, so both are replaced.
                    if (lvAdapter == null) {
                        lvAdapter = LvAdapter(context!!, lv_list)
                        requireView().findViewById<ListView>(R.id.lv_classify).setAdapter(lvAdapter)
                    } else {
                        lvAdapter!!.notifyDataSetChanged()
                    }
                    // The strip is set up with an empty rv_list; upTitle fills it right after.
                    if (rvAdapter == null) {
                        val manager = LinearLayoutManager(context)
                        manager.orientation = LinearLayoutManager.HORIZONTAL
                        requireView().findViewById<RecyclerView>(R.id.rv_classify).setLayoutManager(manager)
                        rvAdapter = RvAdapter(context!!, rv_list)
                        requireView().findViewById<RecyclerView>(R.id.rv_classify).setAdapter(rvAdapter)
                    } else {
                        rvAdapter!!.notifyDataSetChanged()
                    }
                    // upTitle reads title_list[index] with !!, so index must be below the number
                    // of categories just loaded.
                    upTitle(index)
                    isInit = t
                }
            }
        })
    }

    /**
     * The category highlight is set here only while nothing is selected, that is on the first
     * load; a tap has already moved it in LvAdapter. Worked: a category whose tmenu lists ids 7
     * and 9 fills the strip with both, sends cat_id 7 with p 0, and leaves no subcategory
     * highlighted.
     */
    fun upTitle(index: Int) {
        if (lvAdapter!!.selectIndex == -1) {
            lvAdapter!!.select.put(index, true)
            lvAdapter!!.selectIndex = index
            lvAdapter!!.notifyDataSetChanged()
        }
        rv_list.clear()
        rv_list.addAll(title_list[index]!!)
        // Clearing select makes RvAdapter.getItemCount rebuild one unselected entry per new
        // subcategory.
        rvAdapter!!.select.clear()
        rvAdapter!!.selectIndex = -1
        rvAdapter!!.notifyDataSetChanged()
        // Clearing drops any previous cat_id and page before the first subcategory's id is set; a
        // category with no subcategories asks for its own id.
        params!!.clear()
        params!!.put("cat_id", (title_list[index]!!.firstOrNull() ?: lv_list[index]).id!!)
        p = 0
        upContent("")
    }

    /**
     * Loads page p into the grid, replacing what it showed. A non-empty id overrides cat_id, an
     * empty one keeps the cat_id upTitle set; callers set p to 0 first.
     */
    fun upContent(id: String) {
        if (StringUtil.isNotEmpty(id)) {
            params!!.put("cat_id", id)
        }
        params!!.put("p", p.toString())
        ApiClient.instance.RequestTokenUrl(ApiClient.CLASSIFY_LIST_SEARCH, params!!, object : CallBack() {
            override fun onSuccess(result: String?) {
                if (JSONHelper.IsSuccess(result)) {
                    // Clearing happens only after IsSuccess passes, so a failed reply leaves the
                    // old goods on screen.
                    gv_list.clear()
                    val data = JSONObject(result).getJSONArray("data")
                    if (data.length() > 0) {
                        for (i in 0..data.length() - 1) {
                            val goods = Goods()
                            goods.id = data.optJSONObject(i).getString("goods_id")
                            goods.name = data.optJSONObject(i).getString("goods_name")
                            goods.price = data.optJSONObject(i).getString("shop_price")
                            goods.fales_price = data.optJSONObject(i).getString("market_price")
                            goods.image = Constant.BASE_URL + data.optJSONObject(i).getString("original_img")
                            val specs = data.optJSONObject(i).getJSONArray("filter_spec")
                            for (j in 0..specs.length() - 1) {
                                val spec = Goods()
                                spec.id = specs.optJSONObject(j).getString("item_id")
                                spec.name = specs.optJSONObject(j).getString("item")
                                spec.price = specs.optJSONObject(j).getString("price")
                                goods.goods.add(spec)
                            }
                            gv_list.add(goods)
                        }
                        // The grid's adapter, pull-for-more listener and item click are attached
                        // on the first non-empty page only; later loads just notify.
                        if (gvAdapter == null) {
                            gvAdapter = GvAdapter(context!!, gv_list)
                            requireView().findViewById<RefreshGridView>(R.id.gv_classify).setAdapter(gvAdapter)
                            requireView().findViewById<RefreshGridView>(R.id.gv_classify).setOnRefreshListener(this@ClassifyFragment)
                            requireView().findViewById<RefreshGridView>(R.id
                                    .gv_classify).setOnItemClickListener { parent, view, position, id ->
                                                val intent = Intent(context!!, GoodsDetailActivity::class.java)
                                                // The detail screen gets the goods_id under the key
                                                // cid, indexing gv_list as it stands when tapped.
                                                intent.putExtra("cid", gv_list.get(position).id)
                                                startActivity(intent)
                                            }
                        } else {
                            gvAdapter!!.notifyDataSetChanged()
                        }
                    } else {
                        // The grid was just cleared, so an empty response shows an empty grid;
                        // before any goods there is no gvAdapter to tell.
                        gvAdapter?.notifyDataSetChanged()
                        activity!!.toast("没有更多数据了")
                        // upTitle and a subcategory tap both set p to 0 before calling, so this
                        // normally leaves p unchanged.
                        if (p > 0) {
                            p--
                        }
                    }
                }
            }
        })
    }

    /**
     * Moves the category highlight to index, clearing the previous one, without reloading the
     * strip or the grid.
     */
    fun upButton(index: Int) {
        if (lvAdapter!!.selectIndex == -1) {
            lvAdapter!!.select.put(index, true)
            lvAdapter!!.selectIndex = index
        } else {
            lvAdapter!!.select.put(lvAdapter!!.selectIndex, f)
            lvAdapter!!.select.put(index, true)
            lvAdapter!!.selectIndex = index
        }
        lvAdapter!!.notifyDataSetChanged()
    }

    /**
     * Lists top categories with one selected row: select maps each position to its highlight flag
     * and selectIndex holds the selected position, -1 before any, and the two are kept in step. A
     * tap on an unselected row moves the highlight and calls upTitle; a tap on the selected row
     * does nothing.
     */
    inner class LvAdapter(var context: Context, var list: ArrayList<Goods>) : BaseAdapter() {
        var select = HashMap<Int, Boolean>()
        override fun getCount(): Int {
            // every row starts unselected
            if (select.size == 0) {
                for (i in 0..list.size - 1) {
                    select.put(i, f)
                }
            }
            return list.size
        }

        override fun getItem(position: Int): Any {
            return list[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            val hold: HoldView
            if (convertView == null) {
                // The HoldView is kept in the tag so recycled rows skip the view lookups.
                convertView = LayoutInflater.from(context).inflate(R.layout.item_search_lv, null)
                hold = HoldView(convertView)
                convertView!!.tag = hold
            } else {
                hold = convertView.tag as HoldView
            }
            hold.tv_text.setText(list[position].name)
            // select[position] uses !!, so each row needs the key that getCount filled in.
            hold.tv_text.setSelected(select[position]!!)
            hold.iv_tool.setSelected(select[position]!!)
            // The listener is set on every bind so a recycled row acts for its current position.
            hold.tv_text.setOnClickListener {
                if (!select[position]!!) {
                    if (selectIndex >= 0) {
                        select.put(selectIndex, false)
                    }
                    select.put(position, true)
                    selectIndex = position
                    notifyDataSetChanged()
                    // selectIndex is no longer -1 here, so upTitle leaves the highlight alone and
                    // only reloads the strip and grid.
                    upTitle(position)
                }
            }
            return convertView
        }

        var selectIndex = -1

        inner class HoldView(view: View) {
            var tv_text: TextView
            var iv_tool: View

            init {
                tv_text = view.findViewById<TextView>(R.id.tv_text)
                iv_tool = view.findViewById<View>(R.id.iv_tool)
            }
        }
    }

    /**
     * Horizontal strip of subcategories with the same select and selectIndex scheme as LvAdapter;
     * upTitle clears select and sets selectIndex to -1 each time the list is refilled.
     */
    inner class RvAdapter(var context: Context, var list: ArrayList<Goods>) : RecyclerView.Adapter<RvAdapter.MyHoldView>() {
        var select = HashMap<Int, Boolean>()
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHoldView {
            val view = LayoutInflater.from(context).inflate(R.layout.item_search_rv, null)
            return MyHoldView(view)
        }

        override fun getItemCount(): Int {
            // every position starts unselected
            if (select.size == 0) {
                for (i in 0..list.size - 1) {
                    select.put(i, f)
                }
            }
            return list.size
        }

        override fun onBindViewHolder(holder: MyHoldView, position: Int) {
            holder.tv_text.setText(list[position].name)
            holder.tv_text.setSelected(select[position]!!)
            holder.tv_text.setOnClickListener {
                if (!select[position]!!) {
                    if (selectIndex >= 0) {
                        select.put(selectIndex, f)
                    }
                    // The tapped view is highlighted at once; notifyDataSetChanged then rebinds
                    // every item from select.
                    holder.tv_text.setSelected(t)
                    select.put(position, t)
                    selectIndex = position
                    p = 0
                    // Overrides cat_id with this subcategory's id and loads its first page.
                    upContent(list[position].id!!)
                    notifyDataSetChanged()
                }
            }
        }

        var selectIndex = -1

        inner class MyHoldView(view: View) : RecyclerView.ViewHolder(view) {
            var tv_text: TextView

            init {
                tv_text = view.findViewById<TextView>(R.id.tv_text)
            }
        }
    }

    /**
     * Grid of goods cards over gv_list, with no selection state.
     */
    inner class GvAdapter(var context: Context, var list: ArrayList<Goods>) : BaseAdapter() {
        override fun getCount(): Int {
            return list.size
        }

        override fun getItem(position: Int): Any {
            return list[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            val hold: HoldView
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_search_gv, null)
                hold = HoldView(convertView)
                convertView!!.tag = hold
            } else {
                hold = convertView.tag as HoldView
            }
            hold.tv_content.setText(list[position].name)
            hold.tv_price.setText(list[position].price)
            hold.tv_sale.setText(list[position].fales_price)
            // old price is shown struck through
            val paint = hold.tv_sale.paint
            // The flag is OR'd in, so rebinding a recycled view keeps the strike-through.
            paint.flags = paint.flags or Paint.STRIKE_THRU_TEXT_FLAG
            // The dialog gets the whole Goods, including its spec children from filter_spec.
            hold.iv_add_cart.setOnClickListener { DialogFragmentHelper.showSpecDialog(fragmentManager, list[position]) }
            // Loads the image from the URL built while parsing, with ImageUtil's options.
            x.image().bind(hold.iv_img, list[position].image, ImageUtil.getOptions())
            return convertView
        }

        inner class HoldView(view: View) {
            var iv_img: ImageView
            var tv_content: TextView
            var tv_price: TextView
            var tv_sale: TextView
            var iv_add_cart: ImageView

            init {
                iv_img = view.findViewById<ImageView>(R.id.iv_img)
                tv_content = view.findViewById<TextView>(R.id.tv_content)
                tv_price = view.findViewById<TextView>(R.id.tv_price)
                // tv_sale is the struck-through old price, found under the id tv_price_.
                tv_sale = view.findViewById<TextView>(R.id.tv_price_)
                iv_add_cart = view.findViewById<ImageView>(R.id.iv_add_cart)
            }
        }
    }
}
