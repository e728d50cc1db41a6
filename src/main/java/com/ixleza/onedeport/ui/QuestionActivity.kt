/*
 * Shows a list of common questions fetched from the server. onCreate sets up the title bar and
 * back button, then initData requests page 1 of APP_QUESTION. On a successful reply, each returned
 * item becomes a Goods in list: article_id goes to id, title to name and description to spec. The
 * list is then bound to lv_question through QuestionAdapter, and tapping a row opens
 * AboutMeActivity with that row's article_id.
 */
package com.ixleza.onedeport.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import com.ixleza.onedeport.R
import com.ixleza.onedeport.core.BaseActivity
import com.ixleza.onedeport.core.bean.Goods
import com.ixleza.onedeport.helper.AppHelper
import com.ixleza.onedeport.helper.JSONHelper
import com.ixleza.onedeport.adapter.QuestionAdapter
import com.ixleza.onedeport.net.ApiClient
import com.ixleza.onedeport.net.CallBack
import kotlinx.android.synthetic.main.activity_question.*
import org.json.JSONObject

class QuestionActivity : BaseActivity() {

    /**
     * Backing data for the adapter. Rows are appended in server order, so a click position indexes
     * the matching Goods directly.
     */
    var list = ArrayList<Goods>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_question)
        AppHelper.setTitleHighLin(this, iv_main_title_tool)
        tv_title.text = "常见问题"
        iv_left.setOnClickListener { finish() }
        initView()
        initData()
    }
    override fun initView() {

    }

    override fun initData() {
        // The shared parameter map is cleared first so keys left from an earlier request are not
        // sent along, leaving only the page number "p".
        params!!.clear()
        params!!.put("p", "1")
        ApiClient.instance.RequestTokenUrl(ApiClient.APP_QUESTION, params!!, object : CallBack() {
            override fun onSuccess(result: String?) {
                if (JSONHelper.IsSuccess(result)) {
                    var array = JSONObject(result).getJSONArray("data")
                    // When the data array is empty, the range 0..-1 has no elements, so nothing is
                    // added and the adapter shows no rows.
                    for (i in 0..array.length() - 1) {//0..n-1
                        val indexObject = array.optJSONObject(i)
                        var good = Goods()
                        good.id = indexObject.getString("article_id")
                        good.name = indexObject.getString("title")
                        good.spec = indexObject.getString("description")

                        list.add(good)
                    }

                    lv_question.adapter = QuestionAdapter(this@QuestionActivity, list)

                    // The click listener is attached only after a successful reply, so until then
                    // taps on the list do nothing.
                    lv_question.onItemClickListener = object : AdapterView.OnItemClickListener {
                        override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                            var intent = Intent(this@QuestionActivity, AboutMeActivity::class.java)
                            intent.putExtra("info", list.get(position).id)
                            startActivity(intent)
                        }

                    }
                }
            }


        })
    }
}
