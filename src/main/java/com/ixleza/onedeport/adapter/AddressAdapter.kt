/*
 * Shows a list of delivery addresses and lets the user mark one as default, delete it, or open it
 * for editing. getView binds each row through a cached HoldView. The default and delete actions
 * first show a confirmation dialog through the stored fragmentManager, then send the row's id to
 * the server through ApiClient. setFM, and for the default action setRefreshViewListener, must be
 * called before the user taps those buttons.
 */
package com.ixleza.onedeport.adapter

import android.content.Context
import android.content.Intent
import android.support.v4.app.FragmentManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.ixleza.onedeport.R
import com.ixleza.onedeport.core.bean.Goods
import com.ixleza.onedeport.helper.JSONHelper
import com.ixleza.onedeport.net.ApiClient
import com.ixleza.onedeport.net.CallBack
import com.ixleza.onedeport.ui.EditAddressActivity
import com.ixleza.onedeport.util.DialogFragmentHelper
import com.ixleza.onedeport.widget.PromptDialog

class AddressAdapter(context: Context, list: ArrayList<Goods>) : BaseAdapter() {
    var context: Context
    /**
     * The caller's list object is stored as given, so deletions below also change the caller's
     * list.
     */
    var list: ArrayList<Goods>
    /**
     * One map is shared by both server actions; only "id" is ever put, so each request overwrites
     * the previous value.
     */
    var params: HashMap<String, String> = HashMap<String, String>()
    /**
     * Must be set before a default-address request succeeds, or the !! in onSuccess throws
     * NullPointerException.
     */
    var refListener: refreshView? = null
    var fragmentManager: FragmentManager? = null


    init {
        this.context = context
        this.list = list
    }

    fun setRefreshViewListener(refListener: refreshView) {
        this.refListener = refListener
    }

    fun setFM(fragmentManager: FragmentManager) {
        this.fragmentManager = fragmentManager
    }

    /**
     * A row is inflated only when convertView is null; recycled rows reuse the HoldView stored in
     * their tag, which avoids repeated findViewById lookups.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: HoldView
        var itemView= convertView // 获取界面
        if (itemView == null){
            itemView= LayoutInflater.from(context).inflate(R.layout.item_address, null)
            view = HoldView(itemView)
            itemView.tag = view
        }else{
            view = itemView.tag as HoldView
        }
        view.tv_name.text = list[position].name // 收件人姓名
        view.tv_phone.text = list[position].phone // 收件人手机号
        view.tv_address.text =list[position].address // 收件人地址
        view.tv_def.isSelected =list[position].default // 是否为默认地址
        // Click listeners are replaced on every bind, so a recycled row acts on its current
        // position rather than the one it was first created for.
        view.tv_def.setOnClickListener {
            // 设置默认地址
            DialogFragmentHelper.showPromptDialog(fragmentManager,"确定设置为默认地址吗？",object : PromptDialog.OnSureClickListener{
                override fun OnSureClick(view: View) {
                    params.put("id", list[position].id!!) // 地址ID

                    ApiClient.instance.RequestTokenUrl(ApiClient.ADDRESS_DEFAULT,
                            params, object : CallBack() {
                        override fun onSuccess(result: String?) {
                            if (JSONHelper.IsSuccess(result)) {
                                // The local list is not changed here; refreshing the rows is left
                                // to the host's refresh().
                                refListener!!.refresh()
                            }
                        }


                    })


                }
            })

        }



        view.tv_delete.setOnClickListener {
            // 删除地址
            DialogFragmentHelper.showPromptDialog(fragmentManager,"确定要删除地址吗？",object : PromptDialog.OnSureClickListener{
                override fun OnSureClick(view: View) {
                    params.put("id", list[position].id!!) // 地址ID
                    ApiClient.instance.RequestTokenUrl(ApiClient.ADDRESS_DELETE, params, object : CallBack() {
                        override fun onSuccess(result: String?) {
                            if (JSONHelper.IsSuccess(result)) {
                                // Deletion is applied locally without a reload. For example,
                                // removing position 1 of 3 rows leaves getCount() at 2, and
                                // notifyDataSetChanged redraws the rows.
                                list.removeAt(position)
                                notifyDataSetChanged()
                            }
                        }


                    })


                }
            })

        }



        view.tv_edit.setOnClickListener {
            // 编辑地址
            val intent = Intent(context, EditAddressActivity::class.java)
            intent.putExtra("id", list[position].id) // 地址ID
            context.startActivity(intent)
        }
        return itemView!!
    }

    override fun getItem(position: Int): Any {
        return list[position]
    }

    override fun getItemId(position: Int): Long {
        // The id is just the row position, so it changes for later rows after a deletion.
        return position.toLong()
    }

    override fun getCount(): Int {
        return list.size
    }

    class HoldView(view: View) {
        var tv_name: TextView = view.findViewById(R.id.tv_name)
        var tv_phone: TextView = view.findViewById(R.id.tv_phone)
        var tv_address: TextView = view.findViewById(R.id.tv_address)
        var tv_def: TextView = view.findViewById(R.id.tv_def)
        var tv_edit: TextView = view.findViewById(R.id.tv_edit)
        var tv_delete: TextView = view.findViewById(R.id.tv_delete)

    }

    /**
     * Implemented by the host to reload addresses after the default address changes.
     */
    interface refreshView {
        fun refresh()
    }
}
