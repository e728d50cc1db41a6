/*
 * Shows Goods entries as wallet rows with a name, a time and a ￥-prefixed moeny amount. getView
 * reuses convertView and keeps a HoldView in its tag so each row's three TextViews are looked up
 * only once.
 */
package com.ixleza.onedeport.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.ixleza.onedeport.R
import com.ixleza.onedeport.core.bean.Goods

class WalletAdapter(var context: Context, var list: List<Goods>) : BaseAdapter() {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view:HoldView
        val itemView:View
        if (convertView==null){
            itemView=LayoutInflater.from(context).inflate(R.layout.item_wallet,null)
            view= HoldView(itemView)
            itemView.tag=view
        }else{
            itemView=convertView
            // A reused view always carries the HoldView set when it was inflated.
            view=convertView.tag as HoldView
        }
        view.tv_type.text=list.get(position).name
        view.tv_time.text=list.get(position).time
        // The amount is shown with the currency sign, so a moeny of 20 reads "￥20".
        view.tv_money.text="￥"+list.get(position).moeny
        return itemView
    }

    override fun getItem(position: Int): Any {
        return list.get(position)
    }

    override fun getCount(): Int {
        return list.size
    }

    /**
     * IDs are list positions, so they change when the list is reordered.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
    class HoldView{
        var tv_type:TextView
        var tv_time:TextView
        var tv_money:TextView
        constructor(view: View){
            tv_type=view.findViewById<TextView>(R.id.tv_type)
            tv_time=view.findViewById<TextView>(R.id.tv_time)
            tv_money=view.findViewById<TextView>(R.id.tv_money)
        }
    }
}
