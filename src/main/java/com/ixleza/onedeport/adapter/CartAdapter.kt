/*
 * Binds each cart Goods to an item_cart row through a HoldView cached in the row's tag, and wires
 * three controls per row: the select area toggles selection, and the minus and plus icons change
 * the quantity. Each control fills the shared param map, shows a wait dialog and posts the map to
 * ApiClient.CART_OP. On a successful reply, the Goods entry is updated from data.carlist, only
 * that row is redrawn by calling getView again on its attached child view, and refreshView
 * receives data.total_price. setFM, setLView and setRefreshViewListener must be called before any
 * control is tapped, because the reply handlers dereference listView and refListener with !! and
 * pass fragmentManager to the dialog helper.
 */
package com.ixleza.onedeport.adapter

import android.content.Context
import android.graphics.Paint
import android.support.v4.app.FragmentManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView

import com.ixleza.onedeport.R
import com.ixleza.onedeport.core.bean.Goods
import com.ixleza.onedeport.helper.JSONHelper
import com.ixleza.onedeport.net.ApiClient
import com.ixleza.onedeport.net.CallBack
import com.ixleza.onedeport.util.DialogFragmentHelper
import com.ixleza.onedeport.util.ImageUtil

import org.json.JSONObject
import org.xutils.x

/**
 * 购物车页面listview适配器
 */
class CartAdapter(var context: Context, var list: List<Goods>) : BaseAdapter() {
    /**
     * Receives the new total price string after each successful cart change; it must be set before
     * any reply arrives, because it is dereferenced with !!.
     */
    var refListener: refreshView? = null
    /**
     * Used by the reply handlers to find a row's attached child view so that row can be redrawn;
     * it is set through setLView.
     */
    var listView: ListView? = null
    var fragmentManager: FragmentManager? = null
    /**
     * One map shared by every row and all three controls; each tap clears it before filling it, so
     * it only ever holds the latest request.
     */
    var param = HashMap<String, String>()

    fun setFM(fragmentManager: FragmentManager) {
        this.fragmentManager = fragmentManager
    }

    fun setLView(listView: ListView) {
        this.listView = listView
    }

    /**
     * Lets the hosting screen receive the total_price string from each successful server reply.
     */
    interface refreshView {
        fun refresh(string: String)
    }

    fun setRefreshViewListener(refListener: refreshView) {
        this.refListener = refListener
    }

    /**
     * Reuses convertView when one is given, otherwise inflates item_cart and stores its HoldView
     * in the tag. It then writes every field and reinstalls the click listeners, so calling it
     * again on an attached row after the data changes redraws that row in place.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view: View
        val vh: HoldView
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_cart, null)
            vh = HoldView(view)
            view.tag = vh
        } else {
            view = convertView
            vh = view.tag as HoldView
        }
        //加载图片
        x.image().bind(vh.iv_img, list[position].image, ImageUtil.getOptions())

        //加载其他内容
        vh.tv_name.text = list[position].name
        vh.tv_spec.text = list[position].spec
        vh.tv_price.text = list[position].price
        vh.tv_sale.text = list[position].fales_price
        val paint = vh.tv_sale.paint
        // Strike-through is added to the paint's flags, so the original price is always drawn
        // crossed out.
        paint.flags = paint.flags or Paint.STRIKE_THRU_TEXT_FLAG
        vh.tv_number.text = list[position].number

        // A select value other than "0" or "1" leaves the check icon in whatever state the
        // recycled view last had.
        when (list[position].select) //0未勾中 1勾中
        {
            "1" -> vh.iv_check.isSelected = true
            "0" -> vh.iv_check.isSelected = false
        }
        //选择/反选
        vh.rl_space.setOnClickListener {
            param.clear()
            param.put("car_id", list[position].id!!)
            param.put("goods_num", list[position].number!!)
            // The request asks for the opposite of the current state, so select "1" sends
            // is_select "0". If select is neither value, is_select is omitted. The local select
            // changes only after the server's "selected" field comes back.
            if (list[position].select == "1") {
                param.put("is_select", "0")
            } else if (list[position].select == "0") {
                param.put("is_select", "1")
            }
            DialogFragmentHelper.showWaitDialog(fragmentManager)

            ApiClient.instance.RequestTokenUrl(ApiClient.CART_OP, param, object : CallBack() {
                override fun onSuccess(result: String?) {
                    // The wait dialog is dismissed before the check, so a failed reply closes it too.
                    DialogFragmentHelper.dismissWaitDialog()
                    if (JSONHelper.IsSuccess(result)) {
                        val obj = JSONObject(result).getJSONObject("data")
                                .getJSONObject("carlist")
                        list[position].select = obj.getString("selected")
                        // getChildAt indexes only the rows currently attached to the ListView, so
                        // the position is taken relative to the first visible row.
                        val view = listView!!.getChildAt(position - listView!!.firstVisiblePosition)
                        // The row is redrawn without notifyDataSetChanged. If the row has scrolled
                        // off screen, getChildAt returns null and getView inflates a detached view
                        // instead.
                        getView(position, view, listView)
                        refListener!!.refresh(JSONObject(result).getJSONObject("data")
                                .getString("total_price"))
                    }
                }
            })
        }
        //减
        vh.iv_rdu.setOnClickListener {
            // The quantity never drops below 1, so a minus tap at "1" does nothing. For example,
            // number "3" sends goods_num "2" with the current select value unchanged.
            if (list[position].number!!.toInt() > 1) {
                param.clear()
                param.put("car_id", list[position].id!!)
                param.put("goods_num", (list[position].number!!.toInt() - 1).toString())
                param.put("is_select", list[position].select!!)
                DialogFragmentHelper.showWaitDialog(fragmentManager)

                ApiClient.instance.RequestTokenUrl(ApiClient.CART_OP, param, object : CallBack() {
                    override fun onSuccess(result: String?) {
                        DialogFragmentHelper.dismissWaitDialog()
                        if (JSONHelper.IsSuccess(result)) {
                            val obj = JSONObject(result).getJSONObject("data")
                                    .getJSONObject("carlist")
                            // The displayed quantity comes from the server's goods_num rather than
                            // from the value that was sent.
                            list[position].number = obj.getString("goods_num")
                            val view = listView!!.getChildAt(position - listView!!.firstVisiblePosition)
                            getView(position, view, listView)
                            refListener!!.refresh(JSONObject(result).getJSONObject("data")
                                    .getString("total_price"))
                        }
                    }

                })
            }
        }

        //加
        vh.iv_add.setOnClickListener {
            // A plus tap is ignored once the quantity reaches 99, so "98" sends "99" and "99"
            // sends nothing. The number must parse as an Int, or toInt throws.
            if (list[position].number!!.toInt() < 99) {
                param.clear()
                param.put("car_id", list[position].id!!)
                param.put("goods_num", (list[position].number!!.toInt() + 1).toString())
                param.put("is_select", list[position].select!!)
                DialogFragmentHelper.showWaitDialog(fragmentManager)

                ApiClient.instance.RequestTokenUrl(ApiClient.CART_OP, param, object : CallBack() {
                    override fun onSuccess(result: String?) {
                        DialogFragmentHelper.dismissWaitDialog()
                        if (JSONHelper.IsSuccess(result)) {
                            val obj = JSONObject(result).getJSONObject("data")
                                    .getJSONObject("carlist")
                            list[position].number = obj.getString("goods_num")
                            val view = listView!!.getChildAt(position - listView!!.firstVisiblePosition)
                            getView(position, view, listView)
                            refListener!!.refresh(JSONObject(result).getJSONObject("data")
                                    .getString("total_price"))
                        }
                    }

                })
            }
        }

        return view
    }

    override fun getItem(position: Int): Any {
        // Returns the Goods object for the row, typed as Any.
        return list[position]
    }

    override fun getItemId(position: Int): Long {
        // The position doubles as the id, so ids shift whenever items are inserted or removed.
        return position.toLong()
    }

    override fun getCount(): Int {
        return list.size
    }

    /**
     * Holds the row's child views, looked up once by id, so recycled rows skip findViewById.
     */
    class HoldView(view: View) {
        var iv_check: ImageView
        var iv_img: ImageView
        var tv_name: TextView
        var tv_spec: TextView
        var tv_price: TextView
        var tv_sale: TextView
        var tv_number: TextView
        var iv_rdu: ImageView
        var iv_add: ImageView
        var rl_space: RelativeLayout

        init {
            iv_check = view.findViewById<ImageView>(R.id.iv_check)
            iv_img = view.findViewById<ImageView>(R.id.iv_img)
            tv_name = view.findViewById<TextView>(R.id.tv_name)
            tv_spec = view.findViewById<TextView>(R.id.tv_spec)
            tv_price = view.findViewById<TextView>(R.id.tv_price)
            tv_sale = view.findViewById<TextView>(R.id.tv_sale)
            tv_number = view.findViewById<TextView>(R.id.tv_number)
            iv_rdu = view.findViewById<ImageView>(R.id.iv_rdu)
            iv_add = view.findViewById<ImageView>(R.id.iv_add)
            rl_space = view.findViewById<RelativeLayout>(R.id.rl_space)
        }
    }
}
