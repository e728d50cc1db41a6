/*
 * Binds a list of orders to the rows of a ListView, and each row holds a nested ListView of that
 * order's goods. getView reuses rows through the HoldView tag and fills in the order number, time
 * and amount. It then uses the order's state string to choose between showing a pay button and
 * showing a status label. The nested goosAdapter draws each goods item. A tap on any goods row
 * reports the outer order position through the onLvClick callback.
 */
package com.ixleza.onedeport.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import com.ixleza.onedeport.R
import com.ixleza.onedeport.core.bean.Constant
import com.ixleza.onedeport.core.bean.Goods
import com.ixleza.onedeport.helper.AppHelper
import com.ixleza.onedeport.ui.PayOrderActivity
import com.ixleza.onedeport.util.ImageUtil

import org.xutils.x

class OrderAdapter(var context: Context, var list: MutableList<Goods>) : BaseAdapter() {
    /**
     * Callback that receives the outer order position when a goods row inside that order is
     * tapped. It is registered through setLvOnclick.
     */
    interface onLvClick {
        fun click(postion: Int)
    }

    /**
     * Keyed by order position and filled by getCount.
     */
    var map: HashMap<Int, Boolean> = HashMap()
    var lvClick: onLvClick? = null

    fun setLvOnclick(lvClick: onLvClick) {
        this.lvClick = lvClick
    }

    class HoldView(view: View) {
        var ll_goods: ListView = view.findViewById(R.id.ll_goods)
        var tv_order_id: TextView = view.findViewById(R.id.tv_order_id)
        var tv_time: TextView = view.findViewById(R.id.tv_time)
        var tv_money: TextView = view.findViewById(R.id.tv_money)
        var tv_state: TextView = view.findViewById(R.id.tv_state)
        var tv_pay: TextView = view.findViewById(R.id.tv_pay)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view: HoldView
        val rowView: View
        // A null convertView means there is no row to recycle, so a new item_order row is inflated
        // and its HoldView is stored as the tag. Otherwise the tag stored earlier is read back.
        if (convertView == null) {
            rowView = LayoutInflater.from(context).inflate(R.layout.item_order, null)
            view = HoldView(rowView)
            rowView.tag = view
        } else {
            rowView = convertView
            view = rowView.tag as HoldView
        }
        // The order's own goods, shown in the nested ListView further down.
        val goods = list[position].goods
        view.tv_order_id.text = "订单号:  " + list[position].orderSn
        view.tv_time.text = list[position].time
        view.tv_money.text = "￥" + list[position].moeny
        // WAITPAY shows only the pay button, and each other listed state shows only the state_t
        // label. A state that matches none of these leaves both views as the recycled row had
        // them.
        when (list[position].state) {

            "WAITPAY" -> {
                view.tv_pay.visibility = View.VISIBLE
                view.tv_state.visibility = View.GONE
                // Opens PayOrderActivity with the order's time, amount, order number and type 1,
                // then finishes the host, so context must be an Activity. The listener is replaced
                // on every bind, so it always reads the current position.
                view.tv_pay.setOnClickListener {
                    val intent = Intent(context, PayOrderActivity::class.java)
                    intent.putExtra("time", list[position].time)
                    intent.putExtra("money", list[position].moeny)
                    intent.putExtra("ordersn", list[position].orderSn)
                    intent.putExtra("type", 1)
                    context.startActivity(intent)
                    (context as Activity).finish()
                }
            }
            "WAITSEND" -> {
                view.tv_pay.visibility = View.GONE
                view.tv_state.visibility = View.VISIBLE
                view.tv_state.text = list[position].state_t
            }
            "WAITRECEIVE" -> {
                view.tv_pay.visibility = View.GONE
                view.tv_state.visibility = View.VISIBLE
                view.tv_state.text = list[position].state_t

            }
            "WAITCCOMMENT" -> {
                view.tv_pay.visibility = View.GONE
                view.tv_state.visibility = View.VISIBLE
                view.tv_state.text = list[position].state_t

            }
            "CANCEL" -> {
                view.tv_pay.visibility = View.GONE
                view.tv_state.visibility = View.VISIBLE
                view.tv_state.text = list[position].state_t

            }
            "FINISH" -> {
                view.tv_pay.visibility = View.GONE
                view.tv_state.visibility = View.VISIBLE
                view.tv_state.text = list[position].state_t

            }
            "CANCELLED" -> {
                view.tv_pay.visibility = View.GONE
                view.tv_state.visibility = View.VISIBLE
                view.tv_state.text = list[position].state_t

            }
        }

        // A fresh goosAdapter is built on every bind because a recycled row may have shown another
        // order's goods.
        view.ll_goods.adapter = goosAdapter(context, goods)
        // Any tapped goods row reports the outer position, not the goods index. setLvOnclick must
        // have been called first, or the non-null assertion throws.
        view.ll_goods.setOnItemClickListener { _, _, _, _ ->
            lvClick!!.click(position)
        }
        // A spare item_order_goods row, never attached to the list, is passed to
        // AppHelper.setListViewHeight together with the goods count.
        val itemView = LayoutInflater.from(context).inflate(R.layout.item_order_goods, null)
        AppHelper.setListViewHeight(view.ll_goods, itemView, goods.size)
        return rowView
    }


    override fun getItem(position: Int): Any {
        return list[position]
    }

    override fun getCount(): Int {
        // on first use, mark every row as unselected
        if (map.size == 0) {
            // For 3 orders the loop stores keys 0, 1 and 2. With an empty list the range 0..-1 is
            // empty, so map stays empty and the check runs again on the next call.
            for (i in 0..(list.size - 1)) {
                map[i] = false
            }
        }
        return list.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * Draws one order's goods items in the nested list and recycles rows through MyHoldView tags,
     * the same way the outer adapter does.
     */
    class goosAdapter(var context: Context, var list: MutableList<Goods>) : BaseAdapter() {
        class MyHoldView(view: View) {
            var img: ImageView = view.findViewById(R.id.iv_img)
            var tv_name: TextView = view.findViewById(R.id.tv_name)
            var tv_spec: TextView = view.findViewById(R.id.tv_spec)
            var tv_costp: TextView = view.findViewById(R.id.tv_costp)
            var tv_price: TextView = view.findViewById(R.id.tv_price)
            var tv_number: TextView = view.findViewById(R.id.tv_number)
        }

        override fun getView(i: Int, convertView: View?, parent: ViewGroup?): View {
            var view: MyHoldView
            val tempView: View?
            if (convertView == null) {
                tempView = LayoutInflater.from(context).inflate(R.layout.item_order_goods, null)
                view = MyHoldView(tempView)
                tempView.tag = view
            } else {
                tempView = convertView
                view = tempView.tag as MyHoldView
            }
            view.tv_name.text = list[i].name
            view.tv_spec.text = list[i].spec
            // fales_price fills tv_costp and price fills tv_price, each with the yuan sign in
            // front. number is shown as, for example, x2.
            view.tv_costp.text = "￥" + list[i].fales_price
            view.tv_price.text = "￥" + list[i].price
            view.tv_number.text = "x" + list[i].number
            // The image path is appended to Constant.BASE_URL and loaded by xUtils into the row's
            // ImageView using ImageUtil's options.
            x.image().bind(view.img, Constant.BASE_URL + list[i].image, ImageUtil.getOptions())
            return tempView!!
        }

        override fun getItem(position: Int): Any {
            return list[position]
        }

        override fun getCount(): Int {
            return list.size
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }
    }
}
