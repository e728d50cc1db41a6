/*
 * Shows short toasts through the application context, so callers need no activity.
 */
package com.ixleza.onedeport.util

import android.widget.Toast
import com.ixleza.onedeport.core.MyApplication

class ToastUtil {
    companion object {
        fun showShortToast(text: String) {
            Toast.makeText(MyApplication.instance(), text, Toast.LENGTH_SHORT).show()
        }
    }
}
