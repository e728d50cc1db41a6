/*
 * A confirmation dialog fragment that shows a message with a confirm button and a cancel button.
 * Callers use one of the `show` overloads, which store the text, an optional confirm label and the
 * listener before committing the fragment under the tag "c". `onCreateView` later reads those
 * stored fields into the views. `onCreateView`, `onActivityCreated` and `onResume` each adjust the
 * dialog window so it fills the screen with a translucent background. Either button dismisses the
 * dialog, but only the confirm button calls the listener.
 */
package com.ixleza.onedeport.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentTransaction
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import com.ixleza.onedeport.R
import com.ixleza.onedeport.util.StringUtil

class PromptDialog : DialogFragment(), View.OnClickListener {

    private var listener: OnSureClickListener? = null
    private var content: String? = null
    private var sure: String? = null
    private lateinit var tv_cancel: TextView
    private lateinit var tv_content: TextView
    private lateinit var tv_sure: TextView
    private var mOnCallDialog: OnCallDialog? = null
    private var mCancelListener: OnDialogCancelListener? = null
    private var myview: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view is inflated only once and reused if the fragment view is created again. It is
        // inflated without a parent, so the container's layout params are not applied to the root.
        if (myview == null)
            myview = inflater.inflate(R.layout.app_prompt_item, null)
        tv_content = myview!!.findViewById(R.id.tv_content)
        tv_sure = myview!!.findViewById(R.id.tv_sure)
        tv_cancel = myview!!.findViewById(R.id.tv_cancel)
        tv_content.text = content
        // When `sure` is null or empty, the confirm button keeps the label from the layout.
        if (StringUtil.isNotEmpty(sure)) {
            tv_sure.text = sure
        }
        tv_sure.setOnClickListener(this)
        tv_cancel.setOnClickListener(this)
        // `onActivityCreated` runs after this and replaces this background with `clarity_40`. A
        // dim amount of 0 leaves the content behind the dialog undarkened.
        dialog.window.setBackgroundDrawableResource(R.color.clarity_30)
        dialog.window.setDimAmount(0f)
        return myview
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // This must come before `super.onActivityCreated`, because the superclass puts the view
        // into the dialog, and `requestFeature` throws once content has been added.
        dialog.window.requestFeature(Window.FEATURE_NO_TITLE)

        super.onActivityCreated(savedInstanceState)
        dialog.window.setBackgroundDrawableResource(R.color.clarity_40)
        //窗口设置置满
        dialog.window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState)
    }

    override fun getDialog(): Dialog {
        return super.getDialog()
    }

    /**
     * The fields must be set before `show`, because `onCreateView` reads them when the transaction
     * commits.
     */
    fun show(transaction: FragmentTransaction, content: String, listener: OnSureClickListener) {
        this.content = content
        this.listener = listener


        show(transaction, "c")
    }

    fun show(transaction: FragmentTransaction, content: String, sure: String, listener: OnSureClickListener) {
        this.content = content
        this.sure = sure
        this.listener = listener
        show(transaction, "c")
    }

    /**
     * This re-applies the full-screen size on every resume, before the superclass resumes.
     */
    override fun onResume() {
        val window = dialog.window
        val params = window.attributes
        params.width = WindowManager.LayoutParams.MATCH_PARENT
        params.height = WindowManager.LayoutParams.MATCH_PARENT
        dialog.window.attributes = params
        super.onResume()
    }

    override fun show(transaction: FragmentTransaction, tag: String): Int {


        return super.show(transaction, tag)
    }

    /**
     * The dialog is dismissed first and the listener is called afterwards. The listener is
     * non-null only after one of the `show` overloads has stored it.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.tv_sure -> {
                dismiss()
                listener!!.OnSureClick(view)
            }
            R.id.tv_cancel -> {
                dismiss()
            }
        }
    }

    interface OnCallDialog {
        fun getDialog(context: Context): Dialog

    }

    interface OnDialogCancelListener {
        fun onCancel()
    }

    /**
     * Receives the confirm view that was clicked.
     */
    fun interface OnSureClickListener {
        fun OnSureClick(view: View)
    }
}
