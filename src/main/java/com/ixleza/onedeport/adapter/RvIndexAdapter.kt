/*
 * Binds a list of Goods into RecyclerView rows that show the name, a struck-through fales_price,
 * the current price and an image loaded through xUtils, and passes row taps on to a registered
 * listener. The adapter itself is the click listener for every row's ll_space container.
 * onBindViewHolder stores the row position in that container's tag, and onClick reads it back.
 * setItemListener must be called before any row is tapped, because onClick asserts the listener is
 * non-null.
 */
package com.ixleza.onedeport.adapter

import android.content.Context
import android.graphics.Paint
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.ixleza.onedeport.R
import com.ixleza.onedeport.core.bean.Goods
import com.ixleza.onedeport.util.ImageUtil

import java.util.ArrayList

import org.xutils.x

class RvIndexAdapter(var context: Context,var list: ArrayList<Goods>) : RecyclerView.Adapter<RvIndexAdapter.MyHoldView>(),View.OnClickListener{
    var itemClickListener: OnItemClickListener? = null

    /**
     * 设置Item点击监听
     * @param itemClickListener
     */
    fun setItemListener(itemClickListener: OnItemClickListener) {
        this.itemClickListener = itemClickListener
    }

    override fun onClick(v: View?) {
        // The tag holds the position written by the latest bind, so a recycled row reports its
        // current position, not the one it had before.
        itemClickListener!!.OnItemCilick(v!!.tag as Int,v)
    }

    /**
     * 自定义Item点击接口
     */
    interface OnItemClickListener {
        fun OnItemCilick(position: Int,view: View)
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHoldView {
        // Each created view gets a holder that caches its child views, and RecyclerView reuses the
        // pair across positions.
        val view = LayoutInflater.from(context).inflate(R.layout.item_index_two, null)
        return MyHoldView(view)
    }

    override fun getItemCount(): Int = list.size

    override fun onBindViewHolder(holder: MyHoldView, position: Int) {
        holder.content.text=list.get(position).name
        holder.cost_price.text="￥"+list.get(position).fales_price
        val paint = holder.cost_price.getPaint()
        // Strike-through is added to the paint's flags, so anti-aliasing stays on.
        paint.setFlags(paint.getFlags() or Paint.STRIKE_THRU_TEXT_FLAG)
        holder.price.text="￥"+list.get(position).price
        // xUtils binds the image URL to the ImageView using the shared options from ImageUtil.
        x.image().bind(holder.img,list.get(position).image, ImageUtil.getOptions())

        // The tag is rewritten on every bind, so a holder moved from position 3 to position 12
        // reports 12 when clicked.
        holder.ll_space.tag=position
        holder.ll_space.setOnClickListener(this)

    }

    /**
     * Holder that looks up its five views once at creation, so binding never searches the layout
     * again.
     */
    class MyHoldView : RecyclerView.ViewHolder {
        var content: TextView
        var price:TextView
        var cost_price:TextView
        var img:ImageView
        var ll_space:LinearLayout
        constructor(view: View) : super(view) {
            img=view.findViewById<ImageView>(R.id.iv_img)
            content=view.findViewById<TextView>(R.id.tv_content)
            price=view.findViewById<TextView>(R.id.tv_price)
            cost_price=view.findViewById<TextView>(R.id.tv_cost_price)
            ll_space=view.findViewById<LinearLayout>(R.id.ll_space)

        }
    }
}
