/*
 * Builds and shows the app's dialogs through a FragmentManager: a modal spinner, one-button and
 * prompt messages, and the add-to-cart sheet for a goods item. The wait dialog and the manager it
 * was added to are kept in companion state, so showWaitDialog and dismissWaitDialog work as a
 * pair. A later show first removes the earlier spinner. SpecDialog reads goods when its view is
 * built, sends the cart request on confirm and reports the reply through showSingleDialog.
 */
package com.ixleza.onedeport.util

import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.ixleza.onedeport.R
import com.ixleza.onedeport.adapter.GvSpecAdapter
import com.ixleza.onedeport.core.bean.Goods
import com.ixleza.onedeport.helper.JSONHelper
import com.ixleza.onedeport.net.ApiClient
import com.ixleza.onedeport.net.CallBack
import com.ixleza.onedeport.widget.PromptDialog
import com.ixleza.onedeport.widget.SingleDialog
import org.json.JSONObject
import org.xutils.x

/**
 * Shows the app's dialog fragments. Only one wait dialog is kept; showing another replaces it.
 */
class DialogFragmentHelper {

    /**
     * A modal loading dialog; it can't be cancelled by the user.
     */
    class WaitDialog : DialogFragment() {
        init {
            // This is set in the constructor, so back presses and outside touches do not close the
            // spinner.
            isCancelable = false
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val dialog = super.onCreateDialog(savedInstanceState)
            dialog.setContentView(ProgressBar(context))
            return dialog
        }
    }

    /**
     * The add-to-cart dialog of the goods grids: spec, quantity 1..99 and confirm.
     */
    class SpecDialog : DialogFragment() {
        /**
         * Must be set before the dialog is shown, as showSpecDialog does; onCreateView reads it
         * once.
         */
        var goods = Goods()
        /**
         * The spec id picked in the grid; it stays null until the adapter calls back.
         */
        private var specid: String? = null

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // Uses a translucent full-screen theme with no title.
            setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar)
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
            val view = inflater.inflate(R.layout.popup_goods, container, false)
            x.image().bind(view.findViewById<ImageView>(R.id.iv_img), goods.image, ImageUtil.getOptions())
            view.findViewById<TextView>(R.id.tv_content).text = goods.name
            val tv_price = view.findViewById<TextView>(R.id.tv_price)
            tv_price.text = goods.price
            val tv_number = view.findViewById<TextView>(R.id.tv_number)
            val adapter = GvSpecAdapter(context!!, goods.goods)
            adapter.addCallback(object : GvSpecAdapter.callbacklistene {
                // The adapter reports the picked spec with its price, and that price replaces the
                // base price shown.
                override fun backsprc(spec: String, money: String) {
                    specid = spec
                    tv_price.text = money
                }
            })
            view.findViewById<GridView>(R.id.gv_guige).adapter = adapter
            view.findViewById<View>(R.id.iv_ad).setOnClickListener {
                // The quantity steps by one and stays within 1..99: at 99 the plus does nothing,
                // and at 1 the minus does nothing.
                if (tv_number.text.toString().toInt() < 99) {
                    tv_number.text = (tv_number.text.toString().toInt() + 1).toString()
                }
            }
            view.findViewById<View>(R.id.iv_re).setOnClickListener {
                if (tv_number.text.toString().toInt() > 1) {
                    tv_number.text = (tv_number.text.toString().toInt() - 1).toString()
                }
            }
            view.findViewById<View>(R.id.tv_buy).visibility = View.GONE
            view.findViewById<View>(R.id.rl_space).setOnClickListener { dismiss() }
            view.findViewById<View>(R.id.tv_add_cart).setOnClickListener {
                val params = HashMap<String, String>()
                params["goods_id"] = goods.id!!
                params["goods_num"] = tv_number.text.toString()
                // The picked spec, else the first one.
                val spec = specid ?: goods.goods.firstOrNull()?.id
                if (spec != null) {
                    params["goods_spec"] = spec
                }
                params["type"] = "1"
                // Read now because dismiss() below runs before the reply arrives, when the
                // fragment may no longer be attached.
                val fm = fragmentManager
                ApiClient.instance.RequestTokenUrl(ApiClient.CART_INTO, params, object : CallBack() {
                    override fun onSuccess(result: String?) {
                        if (JSONHelper.IsSuccess(result)) {
                            showSingleDialog(fm, "添加到购物车成功")
                        } else {
                            showSingleDialog(fm, JSONObject(result).getString("msg"))
                        }
                    }
                })
                // Closes at once; the outcome is shown later as a separate SingleDialog.
                dismiss()
            }
            return view
        }
    }

    companion object {
        private var waitDialog: WaitDialog? = null
        private var waitFm: FragmentManager? = null

        fun showWaitDialog(fm: FragmentManager?) {
            // Clears any earlier spinner first, so at most one is tracked. A null manager leaves
            // no spinner showing.
            dismissWaitDialog()
            if (fm == null) return
            waitDialog = WaitDialog()
            waitFm = fm
            // commitAllowingStateLoss lets this run even after the activity's state is saved. The
            // tag "wait" is how the spinner is found again.
            fm.beginTransaction().add(waitDialog!!, "wait").commitAllowingStateLoss()
        }

        fun dismissWaitDialog() {
            // Removed through the manager it was added to, so this also works before the add has
            // run.
            if (waitDialog != null) {
                waitFm!!.beginTransaction().remove(waitDialog!!).commitAllowingStateLoss()
            }
            // Both fields are cleared, so a second dismiss does nothing.
            waitDialog = null
            waitFm = null
        }

        fun showSingleDialog(fm: FragmentManager?, text: String) {
            showSingleDialog(fm, text, null)
        }

        fun showSingleDialog(fm: FragmentManager?, text: String, listener: SingleDialog.OnSureClickListener?) {
            // Throws on a null manager, unlike showWaitDialog.
            SingleDialog().show(fm!!, text, listener)
        }

        fun showPromptDialog(fm: FragmentManager?, text: String, listener: PromptDialog.OnSureClickListener) {
            PromptDialog().show(fm!!.beginTransaction(), text, listener)
        }

        fun showSpecDialog(fm: FragmentManager?, goods: Goods) {
            val dialog = SpecDialog()
            dialog.goods = goods
            dialog.show(fm!!, "spec")
        }
    }
}
