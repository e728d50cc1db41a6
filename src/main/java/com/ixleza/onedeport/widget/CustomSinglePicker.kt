/*
 * Wraps a NumberPicker inside an AlertDialog, and the picker's index selects an entry of list. The
 * picked string reaches the handler only when the positive button is pressed.
 */
package com.ixleza.onedeport.widget

import android.app.AlertDialog
import android.content.Context
import android.widget.NumberPicker

/**
 * A dialog that picks one entry of list and hands it to the ResultHandler on confirm.
 */
class CustomSinglePicker(context: Context, private val handler: ResultHandler, private val list: List<String>) {

    private val picker = NumberPicker(context)
    private val dialog: AlertDialog

    init {
        picker.minValue = 0
        // Indexes run from 0 to size-1, so a list of three gives 0..2. An empty list gives -1,
        // which NumberPicker rejects.
        picker.maxValue = list.size - 1
        picker.displayedValues = list.toTypedArray()
        dialog = AlertDialog.Builder(context).setView(picker)
            .setNegativeButton("取消", null)
            .setPositiveButton("确定") { _, _ -> handler.handle(list[picker.value]) }
            .create()
    }

    fun setIsLoop(isLoop: Boolean) {
        picker.wrapSelectorWheel = isLoop
    }

    fun show() {
        dialog.show()
    }

    interface ResultHandler {
        fun handle(time: String?)
    }
}
