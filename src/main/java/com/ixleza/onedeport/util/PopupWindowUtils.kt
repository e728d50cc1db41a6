/*
 * Builds and shows two full-screen popups from one shared instance obtained through getInstance.
 * The image popup hands off to the camera or to the gallery through the calling activity's
 * startActivityForResult, using request codes 101 and 100. The order popup shows a list of day
 * strings beside a list of goods. Tapping a day stores that day in the shared field id. Tapping a
 * goods row reports the goods id, and id followed by the goods spec, through backListener, then
 * closes the popup, so addbackListener must be called before a row is tapped.
 */
package com.ixleza.onedeport.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.RelativeLayout
import android.widget.TextView
import com.ixleza.onedeport.R
import com.ixleza.onedeport.core.bean.Goods
import java.io.File

class PopupWindowUtils {

    private var sharepopup: PopupWindow? = null
    /**
     * Row clicks in hourAdapter dereference this with !!, so it must be set through
     * addbackListener before the order popup is used.
     */
    internal var backListener: Result? = null
    /**
     * Holds the currently selected day string: dayAdapter sets it to the first day on its first
     * count and replaces it on each day tap, and hourAdapter prefixes it to the spec it reports.
     */
    internal var id = ""
    /**
     * The calling activity sees these codes in onActivityResult and uses them to tell a gallery
     * pick (100) from a camera capture (101).
     */
    private val INTENT_CHOICE_PHOTO = 100
    private val INTENT_TAKE_PHOTO = 101
    private var takeImgpopup: PopupWindow? = null
    /**
     * The camera writes its image into photo through EXTRA_OUTPUT, so the caller reads the result
     * from that file.
     */
    fun showTakeImgPopup(context: Activity, photo: File) {
        val view = LayoutInflater.from(context).inflate(R.layout.popup_take_picture, null)
        val tv_take = view.findViewById<TextView>(R.id.tv_take)
        val tv_chose = view.findViewById<TextView>(R.id.tv_chose)
        val tv_cancel = view.findViewById<TextView>(R.id.tv_cancel)
        val rl_space = view.findViewById<RelativeLayout>(R.id.rl_space)
        tv_take.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE, null)
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo))
                context.startActivityForResult(intent, INTENT_TAKE_PHOTO)
                getInstance().dismissTakeImg()
            }
        })
        tv_chose.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent(Intent.ACTION_PICK, null)
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
                context.startActivityForResult(intent, INTENT_CHOICE_PHOTO)
                getInstance().dismissTakeImg()
            }
        })
        tv_cancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dismissTakeImg()
            }
        })
        // Tapping the empty area around the panel closes the popup, the same as cancel.
        rl_space.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dismissTakeImg()
            }
        })
        // Focusable is true so the popup receives touches and the back key, and MATCH_PARENT in
        // both directions lets rl_space catch taps outside the panel.
        takeImgpopup = PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                true)
        takeImgpopup!!.showAtLocation(view, Gravity.BOTTOM, 0, 0)
    }

    /**
     * Requires showTakeImgPopup to have run on this instance first, otherwise takeImgpopup is null
     * and !! throws.
     */
    fun dismissTakeImg() {
        if (takeImgpopup!!.isShowing) {
            takeImgpopup!!.dismiss()
        }
    }

    fun addbackListener(backlistener: Result) {
        backListener = backlistener
    }

    /**
     * Called once per goods-row tap, with the goods id and the selected day joined directly to the
     * goods spec.
     */
    interface Result {
        fun bacck(time: String, address: String)
    }

    /**
     * 弹出时间框
     */
    fun showSharePopup(context: Context, list: List<String>, goods: List<Goods>) {
        val view = LayoutInflater.from(context).inflate(R.layout.popup_order_date, null)
        val sv_day = view.findViewById<ListView>(R.id.sv_day)
        val sv_hour = view.findViewById<ListView>(R.id.sv_hour)
        val rl_space = view.findViewById<RelativeLayout>(R.id.rl_space)

        sv_day.adapter = dayAdapter(context, list)
        sv_hour.adapter = hourAdapter(context, goods)

        sv_day.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            }
        }

        sv_hour.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            }
        }

        rl_space.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                dismissShare()
            }
        })
        sharepopup = PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                true)
        // With clipping off the popup may extend past the screen bounds.
        sharepopup!!.isClippingEnabled = false
        sharepopup!!.showAtLocation(view, Gravity.BOTTOM, 0, 0)
    }


    /**
     * 商品列表
     */
    inner class hourAdapter(var context: Context, var list: List<Goods>) : BaseAdapter() {

        override fun getCount(): Int {
            return list.size
        }

        override fun getItem(position: Int): Any {
            return list[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * When tapped, a row reports its id and id + spec, so day "12" with spec "2kg" gives
         * "122kg"; both id and spec of the goods must be non-null.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = LayoutInflater.from(context).inflate(R.layout.item_text_hour, null)
            val tv_text = view.findViewById<TextView>(R.id.tv_text)
            // Name and spec are separated by four spaces.
            tv_text.text = list[position].name + "    " + list[position].spec
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    backListener!!.bacck(list[position].id!!, id + list[position].spec!!)
                    dismissShare()
                }
            })
            return view
        }

    }

    /**
     * 天数列表
     */
    inner class dayAdapter(var context: Context, var list: List<String>) : BaseAdapter() {
        /**
         * sctList keeps one flag per day with exactly one true, and sel_index is the position of
         * that true flag.
         */
        var sel_index = 0
        var sctList = ArrayList<Boolean>()
        override fun getCount(): Int {
            // Built on the first getCount call, which the ListView makes before any getView, so
            // the first day starts selected and is copied into id; the day list must not be empty.
            if(sctList.size==0){
                id=list[0]
                (0..list.size-1).forEachIndexed { i, _ ->
                    if(i==0){
                        sctList.add(true)
                    }else{
                        sctList.add(false)
                    }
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

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view: View
            val holdView: HoldView
            // Reuses the recycled row and its cached HoldView instead of inflating and looking up
            // the text view again.
            if (convertView == null) {
                view = LayoutInflater.from(context).inflate(R.layout.item_text_day, null)
                holdView = HoldView(view)
                view.tag = holdView
            } else {
                view = convertView
                holdView = convertView.tag as HoldView
            }
            holdView.tv_text.text=list[position]
            holdView.tv_text.isSelected = sctList[position]
            holdView.tv_text.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Tapping the already-selected day does nothing; otherwise, with day 0
                    // selected, tapping day 2 gives sctList [false, false, true], sel_index 2 and
                    // id = list[2], then the list redraws.
                    if(!sctList[position]){
                        sctList[position]=true
                        id=list[position]
                        sctList[sel_index]=false
                        sel_index=position
                        notifyDataSetChanged()
                    }
                }
            })
            return view
        }

        inner class HoldView(view: View) {
            var tv_text: TextView

            init {
                this.tv_text = view.findViewById(R.id.tv_text)
            }
        }
    }



    /**
     * Requires showSharePopup to have run on this instance first, otherwise sharepopup is null and
     * !! throws.
     */
    fun dismissShare() {
        if (sharepopup!!.isShowing) {
            sharepopup!!.dismiss()
        }
    }

    companion object {

        private var instance: PopupWindowUtils? = null

        /**
         * Creates the instance lazily on the first call and returns the same one afterwards, so
         * id, backListener and both popups are shared by every caller.
         */
        fun getInstance(): PopupWindowUtils {
            if (instance == null) {
                instance = PopupWindowUtils()
            }
            return instance!!
        }
    }
}
