/*
 * Lists the user's saved addresses from ApiClient.ADDRESS_MANAGE in a ListView, with an
 * add-address button as its footer. When the screen is opened with tag 123, the user can pick one
 * address to hand back to the caller. initView runs once from onCreate, while initData runs on
 * every onResume, so the list is fetched again whenever the screen returns to the front, for
 * example after AddAddressActivity closes. The adapter's refresh callback also calls initData.
 */
package com.ixleza.onedeport.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import com.ixleza.onedeport.R
import com.ixleza.onedeport.adapter.AddressAdapter
import com.ixleza.onedeport.core.BaseActivity
import com.ixleza.onedeport.core.bean.Goods
import com.ixleza.onedeport.helper.AppHelper
import com.ixleza.onedeport.helper.JSONHelper
import com.ixleza.onedeport.net.ApiClient
import com.ixleza.onedeport.net.CallBack
import kotlinx.android.synthetic.main.activity_set_address.*
import org.json.JSONObject

class SetAddressActivity : BaseActivity() {
    /**
     * Read from the tag extra in onCreate, with 0 as the default; only 123 enables picking an
     * address.
     */
    var tag: Int = 0
    var list: ArrayList<Goods> = ArrayList()
    var adapter: AddressAdapter? = null

    override fun initView() {

        val footerView: View = layoutInflater.inflate(R.layout.item_button, null)
        val mAddAddressButton = footerView.findViewById<Button>(R.id.btn_fb_d_h_g)
        mAddAddressButton.setOnClickListener {
            startActivity(
                Intent(
                    this@SetAddressActivity,
                    AddAddressActivity::class.java
                )
            )
        }
        // The footer is added here rather than in initData, so repeated reloads do not stack extra
        // buttons.
        lv_address.addFooterView(footerView)
    }

    /**
     * onCreate does not call initData itself, since onResume always follows it and would load the
     * list a second time.
     */
    override fun onResume() {
        super.onResume()
        initData()
    }

    override fun initData() {

        ApiClient.instance.RequestTokenUrl(ApiClient.ADDRESS_MANAGE, params!!, object : CallBack() {
            override fun onSuccess(json: String?) {
                if (JSONHelper.IsSuccess(json)) {
                    val address_lists = JSONObject(json).getJSONObject("data").getJSONArray("address_lists")
                    // Clearing before refilling keeps each reload from duplicating rows, and the
                    // existing adapter is then notified instead of being rebuilt.
                    list.clear()
                    for (i in 0 until address_lists.length()) {
                        val jsonObject = address_lists.optJSONObject(i)
                        val bean = Goods()
                        bean.id = (jsonObject.getString("address_id"))
                        bean.name = (jsonObject.getString("consignee"))
                        bean.phone = (jsonObject.getString("mobile"))
                        bean.address = (jsonObject.getString("address"))
                        // Only an is_default value of 1 marks the address as default with true; 0 or
                        // any other value gives false.
                        val is_default: Int = jsonObject.getInt("is_default")
                        if (is_default == 1) {
                            bean.default = (t)
                        } else {
                            bean.default = (f)
                        }
                        list.add(bean)
                    }
                    if (adapter == null) {
                        adapter = AddressAdapter(this@SetAddressActivity, list)
                        adapter!!.setFM(supportFragmentManager)
                        lv_address.adapter = adapter
                        // Lets AddressAdapter trigger a full reload from the server through
                        // initData.
                        adapter!!.setRefreshViewListener(object : AddressAdapter.refreshView {
                            override fun refresh() {
                                initData()
                            }

                        })
                    } else {
                        adapter!!.notifyDataSetChanged()
                    }
                }
            }

        })
        // The pick listener is installed again on every load. It reads list at tap time, so it
        // returns the current row's id, name, mobile and address.
        if (tag == 123) {
            lv_address.onItemClickListener = object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    val b = Bundle()
                    b.putString("id", list[position].id)
                    b.putString("name", list[position].name)
                    b.putString("mobile", list[position].phone)
                    b.putString("address", list[position].address)
                    // The caller receives these fields in a Bundle under the ads extra, with
                    // result code 321.
                    setResult(321, Intent().putExtra("ads", b))
                    finish()
                }

            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_set_address)
        AppHelper.setTitleHighLin(this@SetAddressActivity, iv_main_title_tool)
        tv_title.setText("地址管理")
        iv_left.setOnClickListener { finish() }
        val intent = intent
        tag = intent.getIntExtra("tag", 0)
        initView()
    }
}
