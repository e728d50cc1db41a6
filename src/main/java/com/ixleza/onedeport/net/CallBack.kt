/*
 * Gives every xUtils string callback method an empty body, so subclasses override only the events
 * they need.
 */
package com.ixleza.onedeport.net

import org.xutils.common.Callback

open class CallBack: Callback.CommonCallback<String> {
    override fun onSuccess(result: String?){
    }

    override fun onError(ex: Throwable?, isOnCallback: Boolean) {
    }

    override fun onCancelled(cex: Callback.CancelledException?) {
    }

    override fun onFinished() {
    }
}
