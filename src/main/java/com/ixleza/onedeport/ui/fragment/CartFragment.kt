/*
 * Shows the shopping cart: items and their total come from the CART_ALL request, and the user can
 * select or unselect every item, delete the selected ones, or go to checkout. onActivityCreated
 * sets up the title bar, wires the click handlers in initView and then calls initData. initData
 * runs again whenever the fragment is shown after being hidden and after a successful delete. The
 * handlers share the parsed rows in list, the isEmpty flag and the inherited params map. Checkout
 * hands the selected goods and the total to SureOrderActivity through AppConstant.
 */
package com.ixleza.onedeport.ui.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.ixleza.onedeport.R
import com.ixleza.onedeport.adapter.CartAdapter
import com.ixleza.onedeport.core.BaseFragment
import com.ixleza.onedeport.core.bean.AppConstant
import com.ixleza.onedeport.core.bean.Goods
import com.ixleza.onedeport.helper.AppHelper
import com.ixleza.onedeport.helper.JSONHelper
import com.ixleza.onedeport.net.ApiClient
import com.ixleza.onedeport.net.CallBack
import com.ixleza.onedeport.ui.SureOrderActivity
import com.ixleza.onedeport.util.DialogFragmentHelper
import com.ixleza.onedeport.widget.PromptDialog
import kotlinx.android.synthetic.main.fragment_cart.*
import org.json.JSONObject

class CartFragment : BaseFragment() {
    /**
     * Created once, on the first load that returns items, and reused afterwards; it stays null
     * while every load so far has found an empty cart.
     */
    var adapter: CartAdapter? = null
    /**
     * Cart rows parsed from the reply's "carlist" array; a row counts as chosen when its select
     * value is "1". It is cleared and refilled in place, never reassigned.
     */
    var list = ArrayList<Goods>()
    /**
     * Set by initData from the size of "carlist"; it stays false until the first successful load.
     */
    var isEmpty: Boolean = false
    /**
     * Value sent as "type" to CART_ALL: "1" asks to select every item and "0" to unselect every
     * item.
     */
    var type: String? = null


    /**
     * Scratch flag for the delete handler, reset on each click.
     */
    var isSelect: Boolean = false

    override fun initView() {
        tv_qugg.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The !! throws if refreshListener has not been set before the click.
                refreshListener!!.OnRefresh(tv_qugg)
            }
        })
        iv_rig.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (!isEmpty) {
                    isSelect = false
                    // The range 0..size-1 is empty when list has no rows, so the loop simply does
                    // not run.
                    for (i in 0..(list.size - 1)) {
                        if (list.get(i).select.equals("1")) {
                            isSelect = true
                        }
                    }
                    if (isSelect) {
                        DialogFragmentHelper.showPromptDialog(
                            fragmentManager!!,
                            "是否确认删除",
                            object : PromptDialog.OnSureClickListener {
                                override fun OnSureClick(view: View) {
                                    val sb = StringBuffer()
                                    for (i in 0..(list.size - 1)) {
                                        if (list.get(i).select.equals("1")) {
                                            // Each chosen id is followed by a comma. For example,
                                            // ids 3 and 7 build "3,7,".
                                            sb.append(list.get(i).id + ",")
                                        }
                                    }
                                    // Cleared so that only "ids" goes with the delete request,
                                    // with no leftover "type" from an earlier select-all.
                                    params!!.clear()
                                    // Drops the trailing comma, so "3,7," becomes "3,7". This is
                                    // only reached when isSelect found at least one chosen row, so
                                    // the buffer is never empty here.
                                    params!!.put("ids", sb.substring(0, sb.length - 1))
                                    DialogFragmentHelper.showWaitDialog(fragmentManager)
                                    ApiClient.instance.RequestTokenUrl(ApiClient.CART_DELETE, params!!, object : CallBack() {
                                        override fun onSuccess(result: String?) {
                                            DialogFragmentHelper.dismissWaitDialog()
                                            // Only a successful reply reloads the rows and total
                                            // via initData; otherwise the current list stays on
                                            // screen.
                                            if (JSONHelper.IsSuccess(result)) {
                                                initData()
                                            }
                                        }
                                    })
                                }
                            })
                    } else {
                        Toast.makeText(context!!, "没有选中商品", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    Toast.makeText(context!!, "购物车里没有商品", Toast.LENGTH_SHORT).show()
                }
            }
        })

        tv_set_all.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Flips the current state: when the button is already selected the request
                // unselects everything ("0"), otherwise it selects everything ("1").
                if (tv_set_all.isSelected) {
                    type = "0"
                } else {
                    type = "1"
                }
                params!!.put("type", type!!)
                DialogFragmentHelper.showWaitDialog(fragmentManager)
                ApiClient.instance.RequestTokenUrl(ApiClient.CART_ALL, params!!, object : CallBack() {
                    override fun onSuccess(result: String?) {
                        DialogFragmentHelper.dismissWaitDialog()
                        if (JSONHelper.IsSuccess(result)) {
                            if (JSONHelper.IsSuccess(result)) {
                                // The button's selected state is updated only after the server
                                // accepts the request. For example, it starts unselected, type
                                // becomes "1", and it is set to selected on success.
                                if (type.equals("1")) {
                                    tv_set_all.isSelected = true
                                } else {
                                    tv_set_all.isSelected = false
                                }

                                // The reply carries the new total and the full item list. Both are
                                // redrawn, so each row's "selected" value comes from the server
                                // rather than being set locally.
                                val data = JSONObject(result).getJSONObject("data")
                                tv_total_moeny.setText("￥" + data.getString("total_price"))
                                val carlist = JSONObject(result).getJSONObject("data").getJSONArray("carlist")
                                list.clear()
                                for (i in 0..(carlist.length() - 1)) {
                                    val bean = Goods()
                                    bean.id = carlist.optJSONObject(i).getString("id")
                                    bean.name = carlist.optJSONObject(i).getString("goods_name")
                                    bean.spec = carlist.optJSONObject(i).getString("spec_key_name")
                                    bean.number = carlist.optJSONObject(i).getString("goods_num")
                                    bean.image = carlist.optJSONObject(i).getString("goods_img")
                                    bean.price = carlist.optJSONObject(i).getString("goods_price")
                                    bean.fales_price = carlist.optJSONObject(i).getString("market_price")
                                    bean.select = carlist.optJSONObject(i).getString("selected")
                                    list.add(bean)
                                }
                                // No adapter yet while the cart has been empty since the first load.
                                adapter?.notifyDataSetChanged()
                            }
                        }
                    }
                })
            }
        })

        /**
         * 去结算
         */
        tv_done.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // tv_done.isSelected acts as a loading marker. initData sets it before the request
                // and clears it once a successful reply has been parsed, so checkout is ignored
                // until the cart has loaded.
                if (!tv_done.isSelected) {
                    val intent = Intent(activity!!, SureOrderActivity::class.java)
                    // AppConstant.list_cart is shared with the checkout screen. It is emptied
                    // first so that only the rows chosen now are passed on, and the same Goods
                    // objects are added rather than copies.
                    AppConstant.list_cart.clear()
                    for (i in 0..(list.size - 1)) {
                        if (list.get(i).select.equals("1")) {
                            val temp = list.get(i)
                            AppConstant.list_cart.add(temp)
                        }
                    }
                    // The total is passed on as a number; the checkout screen adds the "￥".
                    AppConstant.totalMoney = tv_total_moeny.text.toString().removePrefix("￥")
                    startActivity(intent)
                }
            }
        })
    }

    override fun initData() {
        // Clears "ids" and "type" from earlier requests, so CART_ALL is sent here only as a plain
        // fetch.
        params!!.clear()
        // Marks the start of a load, which blocks checkout until the reply is handled.
        tv_done.isSelected = true
        DialogFragmentHelper.showWaitDialog(fragmentManager)
        ApiClient.instance.RequestTokenUrl(ApiClient.CART_ALL, params!!, object : CallBack() {
            override fun onSuccess(result: String?) {
                DialogFragmentHelper.dismissWaitDialog()
                if (JSONHelper.IsSuccess(result)) {
                    val tv_money_all = requireView().findViewById<TextView>(R.id.tv_total_moeny)
                    val data = JSONObject(result).getJSONObject("data")
                    tv_money_all.text = "￥" + data.getString("total_price")
                    val carlist = JSONObject(result).getJSONObject("data").getJSONArray("carlist")
                    list.clear()
                    // isEmpty tells the delete button whether there is anything to check for
                    // selection.
                    if (carlist.length() == 0) {
                        isEmpty = true
                    } else {
                        isEmpty = false
                    }
                    // When the cart has items, the empty overlay is hidden and the rows are
                    // rebuilt from the reply.
                    if (carlist.length() > 0) {
                        rl_empty.visibility = View.GONE
                        for (i in 0..(carlist.length() - 1)) {
                            val bean = Goods()
                            bean.id = carlist.optJSONObject(i).getString("id")
                            bean.name = carlist.optJSONObject(i).getString("goods_name")
                            bean.spec = carlist.optJSONObject(i).getString("spec_key_name")
                            bean.number = carlist.optJSONObject(i).getString("goods_num")
                            bean.image = carlist.optJSONObject(i).getString("goods_img")
                            bean.price = carlist.optJSONObject(i).getString("goods_price")
                            bean.fales_price = carlist.optJSONObject(i).getString("market_price")
                            bean.select = carlist.optJSONObject(i).getString("selected")
                            list.add(bean)
                        }
                        // On the first non-empty load the adapter is built over list and attached
                        // to lv_cart. Later loads only refill list and call notifyDataSetChanged.
                        if (adapter == null) {
                            adapter = CartAdapter(context!!, list)
                            adapter!!.setFM(fragmentManager!!)
                            adapter!!.setLView(lv_cart)
                            lv_cart.setAdapter(adapter)
                            // The adapter reports the new total from the reply after per-item
                            // changes.
                            adapter!!.setRefreshViewListener(object : CartAdapter.refreshView {
                                override fun refresh(string: String) {
                                    val tv_money_all = requireView().findViewById<TextView>(R.id.tv_total_moeny)
                                    tv_money_all.text = "￥" + string
                                }
                            })
                        } else {
                            adapter!!.notifyDataSetChanged()
                        }
                    } else {
                        // When the cart is empty the list is cleared and the adapter, if any, is
                        // told, so no old rows stay behind the empty overlay.
                        rl_empty.visibility = View.VISIBLE
                        adapter?.notifyDataSetChanged()
                    }
                    // Reached only on a successful reply, whether the cart is empty or not, and
                    // allows checkout again.
                    tv_done.isSelected = false
                }
            }
        })
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflates fragment_cart without attaching it; the container is used only for layout
        // parameters.
        return layoutInflater.inflate(R.layout.fragment_cart, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The title bar is configured for the cart: the left icon is hidden and the right icon
        // becomes the delete button used in initView.
        AppHelper.setTitleHighLin(activity!!, requireView().findViewById(R.id.iv_main_title_tool))
        requireView().findViewById<ImageView>(R.id.iv_left).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.iv_rig).visibility = View.VISIBLE
        requireView().findViewById<ImageView>(R.id.iv_rig).setImageResource(R.drawable.ic_shopping_del)
        requireView().findViewById<TextView>(R.id.tv_title).text = "购物车"
        // The handlers are wired before the first load, so a reply arriving later finds the
        // buttons already set up.
        initView()
        initData()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // When the fragment is switched back into view, the cart is reloaded so that changes made
        // elsewhere, such as a completed checkout, show up.
        if (!hidden) {
            initData()
        }
    }
}
