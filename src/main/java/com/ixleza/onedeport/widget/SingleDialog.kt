/*
 * A DialogFragment whose text and listener are stored by its own show method before the fragment
 * is added, then read when the view is built.
 */
package com.ixleza.onedeport.widget

import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ixleza.onedeport.R

/**
 * A message with one confirm button; confirming dismisses the dialog, then calls the listener
 * when there is one.
 */
class SingleDialog : DialogFragment() {

    private var content: String? = null
    private var listener: OnSureClickListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Theme 0 keeps the default dialog theme.
        setStyle(STYLE_NO_TITLE, 0)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.app_prompt_item, container, false)
        view.findViewById<TextView>(R.id.tv_content).text = content
        // The shared prompt layout has a cancel button; hiding it leaves only the confirm button.
        view.findViewById<View>(R.id.tv_cancel).visibility = View.GONE
        view.findViewById<View>(R.id.tv_sure).setOnClickListener {
            dismiss()
            listener?.OnSureClick(it)
        }
        return view
    }

    fun show(fm: FragmentManager, content: String, listener: OnSureClickListener?) {
        this.content = content
        this.listener = listener
        // Tag "s" is how callers and tests find this dialog.
        show(fm, "s")
    }

    fun interface OnSureClickListener {
        fun OnSureClick(view: View?)
    }
}
