/*
 * Shows a list of Goods as two-line question rows. Each row's name goes in the first TextView and
 * its spec in the second. Rows are recycled by keeping a HoldView in each inflated view's tag.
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

class QuestionAdapter(var context: Context, var list: MutableList<Goods>) : BaseAdapter() {
    class HoldView(view: View) {
        var tv_one: TextView = view.findViewById(R.id.tv_one)
        var tv_two: TextView = view.findViewById(R.id.tv_two)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view: HoldView
        val itemView: View
        // When convertView is null, a new item_question row is inflated and tagged with its
        // HoldView. A reused row is read back through that tag, which skips findViewById.
        if (convertView == null) {
            itemView = LayoutInflater.from(context).inflate(R.layout.item_question, null)
            view = HoldView(itemView)
            itemView.tag = view
        } else {
            itemView = convertView
            view = itemView.tag as HoldView
        }
        view.tv_one.text=list[position].name
        view.tv_two.text=list[position].spec
        return itemView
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
