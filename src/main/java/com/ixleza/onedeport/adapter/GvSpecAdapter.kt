/*
 * Shows Goods specs as a single-choice grid of text cells and reports the chosen spec's id and
 * price to a registered callback. s_pos records the selected position across view recycling, and
 * s_text points at the TextView last drawn as selected so that a new choice can clear it. Clicking
 * an unselected cell moves the selection and calls backsprc. Clicking the selected cell clears the
 * selection without calling back. addCallback must run before the first selection, because
 * callback is dereferenced with !!.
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

import java.util.ArrayList

class GvSpecAdapter(var context: Context, var list: ArrayList<Goods>) : BaseAdapter() {
    var callback: callbacklistene? = null
    /**
     * After recycling, this view may be showing a different row, so getView resets isSelected from
     * s_pos on every bind instead of trusting the view's old state.
     */
    var s_text: TextView? = null
    /**
     * Position of the selected spec, or -1; a recycled view takes its selected state from it.
     */
    var s_pos = -1
    fun addCallback(callbac: callbacklistene) {
        this.callback = callbac
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view: View
        var holdView: HoldView
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_guige, null)
            holdView = HoldView(view)
            view.tag = holdView
        } else {
            view = convertView
            holdView = convertView.tag as HoldView
        }
        holdView.content.text = list.get(position).name
        // Example: with s_pos = 2, only the cell bound to row 2 is drawn selected, whatever state
        // the recycled view had before.
        holdView.content.isSelected = position == s_pos
        // Rebinding row s_pos points s_text at the view that now shows it, so the next choice
        // clears the right cell.
        if (position == s_pos) s_text = holdView.content
        holdView.content.setOnClickListener {
            if (!holdView.content.isSelected) {
                // only one spec can be selected at a time
                s_text?.isSelected = false
                holdView.content.isSelected = true
                // Both id and price are forced non-null, so clicking a spec that lacks either one
                // throws.
                var id = list.get(position).id!!;
                var price = list.get(position).price!!;
                callback!!.backsprc(id, price);
                s_text = holdView.content;
                s_pos = position
            } else {
                // Deselecting resets s_pos but leaves s_text pointing at this view, and no
                // callback is made.
                holdView.content.isSelected = false
                s_pos = -1
            }
        }
        return view
    }

    override fun getItem(position: Int): Any {
        return list.get(position)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getCount(): Int {
        return list.size
    }

    class HoldView(view: View) {
        var content: TextView = view.findViewById(R.id.tv_content)
    }

    interface callbacklistene {
        fun backsprc(spec: String, money: String)
    }
}
