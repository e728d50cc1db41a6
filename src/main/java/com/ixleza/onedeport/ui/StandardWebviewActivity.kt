/*
 * Shows the user agreement page in a WebView with JavaScript and built-in zoom turned off. The
 * back arrow just finishes the activity.
 */
package com.ixleza.onedeport.ui

import android.os.Bundle
import com.ixleza.onedeport.R
import com.ixleza.onedeport.core.BaseActivity
import com.ixleza.onedeport.helper.AppHelper
import kotlinx.android.synthetic.main.activity_stande_webview.*
import org.jetbrains.anko.onClick

class StandardWebviewActivity : BaseActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_stande_webview)
        AppHelper.setTitleHighLin(this, findViewById(R.id.iv_main_title_tool))
        tv_title.text = "一号库用户协议"
        iv_left.onClick {
            finish()
        }
        // These settings are applied before loadUrl, so the page loads with scripting already
        // disabled.
        var set = web_content.settings
        set.javaScriptEnabled = false
        set.setSupportZoom(false)
        set.builtInZoomControls = false
        set.displayZoomControls = true
        web_content.loadUrl("http://api.shop.example/agreement.html")
    }

}
