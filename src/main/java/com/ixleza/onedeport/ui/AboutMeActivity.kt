/*
 * Shows an info page fetched from the server. onCreate reads the required "info" extra, then
 * initData sends it as "id" to the APP_INFO endpoint. On a successful response, the title goes
 * into a TextView. The content HTML is unescaped by zhuan, given an inline image style and loaded
 * into the WebView. info must be set before initData runs.
 */
package com.ixleza.onedeport.ui

import android.os.Bundle
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import com.ixleza.onedeport.R
import com.ixleza.onedeport.core.BaseActivity
import com.ixleza.onedeport.helper.AppHelper
import com.ixleza.onedeport.helper.JSONHelper
import com.ixleza.onedeport.net.ApiClient
import com.ixleza.onedeport.net.CallBack
import org.json.JSONObject

class AboutMeActivity : BaseActivity() {

    private val MIME_TYPE = "text/html; charset=utf-8"
    private val ENCODING = "utf-8"

    /**
     * Swapped in for every exact style="float:none;" attribute in the content. Any other style
     * attribute is left as it is.
     */
    private val IMAGE_STYLE =("style=\"border: 0px; padding: 0px; max-width: 100%; border-radius: 3px; " +
            "min-width: 100px; min-height: 100px; background: 0px 0px rgb(245, 246, 238); " +
            "animation: none; color: rgb(116, 116, 116); font-family: &quot;Microsoft Yahei&quot; " +
            "font-size: 14px; text-align: center; white-space: normal; float:none;\"")

    var info = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about_me)
        AppHelper.setTitleHighLin(
            this,
            findViewById<ImageView>(R.id.iv_main_title_tool)
        )
        findViewById<View>(R.id.iv_left).setOnClickListener { finish() }
        // The !! throws if the extra is missing, so the page cannot open without an id.
        info = intent.getStringExtra("info")!!
        initData()
    }

    override fun initData() {
        val webSetting: WebSettings =
            findViewById<WebView>(R.id.web_content).settings
        webSetting.javaScriptEnabled = false //禁止webView运行JS脚本
        webSetting.setSupportZoom(false) //设置webView不支持缩放
        webSetting.builtInZoomControls = false //设置webView是否使用手势模式
        webSetting.displayZoomControls = true
        // Clearing first stops entries left from earlier use of these params from going out with
        // this request.
        params!!.clear()
        params!!.put("id", info)
        ApiClient.instance.RequestTokenUrl(ApiClient.APP_INFO, params!!, object : CallBack() {
            override fun onSuccess(result: String?) {
                // A result that fails this check is dropped, leaving the title and WebView empty.
                if (JSONHelper.IsSuccess(result)) {
                    val json = JSONObject(result).getJSONObject("data")
                    findViewById<TextView>(R.id.tv_title).text = json.getString("title")
                    val html = json.getString("content")
                    // The style swap runs after unescaping, so attributes that arrive escaped as
                    // &quot; are matched too.
                    findViewById<WebView>(R.id.web_content).loadDataWithBaseURL(
                        null, zhuan(html).replace("style=\"float:none;\"", IMAGE_STYLE),
                        MIME_TYPE, ENCODING, null
                    )
                }
            }
        }
        )
    }

    /**
     * 回显转义符号
     */
    private fun zhuan(content: String): String {
        // Each replace works on the previous output, so "&lt;p&gt;" becomes "<p>". Entities not
        // listed, such as &amp;, pass through unchanged.
        return content.replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&le;", "≤")
            .replace("&ge;", "≥")
            .replace("&quot;", "\"")
            .replace("&ldquo;", "“")
            .replace("&rdquo;", "”")
            .replace("&lsquo;", "‘")
            .replace("&rsquo;", "’")
    }
}
