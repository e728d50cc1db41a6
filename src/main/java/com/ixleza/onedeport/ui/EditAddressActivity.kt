/*
 * Shows a form for editing a saved delivery address, filled from the server when an address id is
 * passed in. The province-city-district text comes from a picker, and the street text is typed in.
 * Both the distance button and the submit button first look the address up as a Baidu POI and take
 * the first hit's coordinates. isInDistance then sends those coordinates to the range check. The
 * shared type field decides what happens next: open the distance screen, or save the address with
 * the same id.
 */
package com.ixleza.onedeport.ui

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener
import com.baidu.mapapi.search.poi.PoiCitySearchOption
import com.baidu.mapapi.search.poi.PoiDetailResult
import com.baidu.mapapi.search.poi.PoiDetailSearchResult
import com.baidu.mapapi.search.poi.PoiIndoorResult
import com.baidu.mapapi.search.poi.PoiResult
import com.baidu.mapapi.search.poi.PoiSearch
import com.lljjcoder.citypickerview.widget.CityPicker
import com.ixleza.onedeport.R
import com.ixleza.onedeport.core.BaseActivity
import com.ixleza.onedeport.helper.AppHelper
import com.ixleza.onedeport.helper.JSONHelper
import com.ixleza.onedeport.net.ApiClient
import com.ixleza.onedeport.net.CallBack
import com.ixleza.onedeport.util.DialogFragmentHelper
import com.ixleza.onedeport.util.StringUtil
import com.ixleza.onedeport.widget.SingleDialog
import kotlinx.android.synthetic.main.activity_edit_address.*
import org.jetbrains.anko.toast
import org.json.JSONObject

class EditAddressActivity : BaseActivity() {

    /**
     * Coordinates of the first POI hit. They stay null until a search returns at least one result.
     */
    private var lat: Double? = null
    private var lon: Double? = null
    /**
     * Set to 1 by the distance button and 2 by submit. The range-check callback reads it to choose
     * between showing the distance screen and saving.
     */
    private var type: Int = 0
    private var id = ""
    /**
     * Bare city name used to scope the POI search. It is filled either from the loaded record or
     * from the picker's second value.
     */
    private var city = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_address)
        AppHelper.setTitleHighLin(this, iv_main_title_tool)
        tv_title.text = "编辑地址"
        iv_left.setOnClickListener { finish() }
        // Id of the address being edited. It is sent again as "id" when saving, so the same record
        // is updated.
        id = intent.getStringExtra("id")
        initView()
        initData()
    }

    override fun initView() {
        rl_address.setOnClickListener { selectAddress() }

        // The selected state is the only place the default flag lives. It becomes is_default "1"
        // or "0" on save.
        tv_def.setOnClickListener { tv_def.isSelected = !tv_def.isSelected }
        tv_distance.setOnClickListener {
            if (StringUtil.isNotEmpty(city) && ed_address.text.isNotEmpty()) {
                // The POI search answers in a listener after this handler returns, so type is
                // already set when isInDistance reads it.
                getLonLat(city, ed_address.text.toString())
                type = 1
            } else {
                toast("请填写地址信息")
            }
        }
        bt_commit.setOnClickListener {
            // Presence check only; the phone text is not validated here.
            if (ed_name.text.isEmpty() || ed_phone.text.isEmpty() || tv_address.text.isEmpty() || ed_address.text.isEmpty()) {
                toast("信息不完整")
            } else {
                getLonLat(city, ed_address.text.toString())
                type = 2
            }
        }
    }

    override fun initData() {
        if (StringUtil.isNotEmpty(id)) {
            // params keeps this "id" entry until isInDistance clears it.
            params!!.put("id", id)
            ApiClient.instance.RequestTokenUrl(ApiClient.ADDRESS_EDIT, params!!, object : CallBack() {
                override fun onSuccess(result: String?) {
                    if (JSONHelper.IsSuccess(result)) {
                        val jsonArray = JSONObject(result).getJSONArray("data")
                        // The form is filled only when the data array holds exactly one record;
                        // any other count leaves the fields empty.
                        if (jsonArray.length() == 1) {
                            val data = jsonArray.optJSONObject(0)
                            ed_name.setText(data.getString("consignee"))
                            ed_phone.setText(data.getString("mobile"))
                            // Uses the same "province-city-district" format as the picker, and
                            // this text is sent as p_c_d on save.
                            tv_address.text = data.getString("province_name") + "-" + data.getString("city_name") + "-" + data.getString("district_name")
                            ed_address.setText(data.getString("address"))
                            city = data.getString("city_name")
                            if (data.getInt("is_default") == 1) {
                                tv_def.isSelected = t
                            } else {
                                tv_def.isSelected = f
                            }
                        }
                    }
                }
            })
        }
    }

    private fun selectAddress() {
        val cityPicker = CityPicker.Builder(this).textSize(14).title("地址选择").titleBackgroundColor("#FFFFFF")
                .confirTextColor("#696969").cancelTextColor("#696969").province("湖北省").city("武汉市").district("江汉区")
                .textColor(Color.parseColor("#000000")).provinceCyclic(true).cityCyclic(false).districtCyclic(false)
                .visibleItemsCount(7).itemPadding(10).onlyShowProvinceAndCity(false).build()
        cityPicker.show()
        cityPicker.setOnCityItemClickListener(object : CityPicker.OnCityItemClickListener {
            // The picker delivers province, city, district and a code in that order. Only the
            // first three are read here.
            override fun onSelected(vararg citySelected: String) {
                val province = citySelected[0]
                val city = citySelected[1]
                val district = citySelected[2]
                val code = citySelected[3]
                // Trimming with it <= ' ' strips spaces and control characters around each part
                // before joining them with "-".
                tv_address.text = "${province.trim { it <= ' ' }}-${city.trim { it <= ' ' }}-${district.trim { it <= ' ' }}"
                this@EditAddressActivity.city = city.trim { it <= ' ' }
            }
        })
    }

    //地址转经纬度
    private fun getLonLat(city: String, address: String) {
        // A new search object is made on every call, and each one delivers its result to its own
        // listener.
        val mPoiSearch = PoiSearch.newInstance()
        mPoiSearch.setOnGetPoiSearchResultListener(object : OnGetPoiSearchResultListener {
            override fun onGetPoiResult(poiResult: PoiResult) {
                // Only the first POI's location is used. A non-null but empty list leaves lat/lon
                // unchanged and shows no message.
                if (poiResult.allPoi != null) {
                    if (poiResult.allPoi.size > 0) {
                        lat = poiResult.allPoi[0].location.latitude
                        lon = poiResult.allPoi[0].location.longitude
                        isInDistance()
                    }
                } else {
                    toast("未获取到地址")
                }
            }

            override fun onGetPoiDetailResult(poiDetailResult: PoiDetailResult) {
            }

            override fun onGetPoiDetailResult(poiDetailSearchResult: PoiDetailSearchResult) {
            }

            override fun onGetPoiIndoorResult(poiIndoorResult: PoiIndoorResult) {
            }
        })
        mPoiSearch.searchInCity(PoiCitySearchOption().city(city).keyword(address))
    }

    //判断是否在配送范围
    private fun isInDistance() {
        // Clearing drops the "id" entry from initData, so the range check sends only userlat and
        // userlng.
        params!!.clear()
        params!!.put("userlat", lat.toString())
        params!!.put("userlng", lon.toString())
        ApiClient.instance.RequestTokenUrl(ApiClient.IS_DISTANCE, params!!, object : CallBack() {
            override fun onSuccess(result: String?) {
                // For type 1, the distance screen opens with the coordinates on any successful
                // response, without checking IsSuccess.
                if (type == 1) {
                    startActivity(Intent(this@EditAddressActivity, DistanceActivity::class.java).putExtra("lat", lat).putExtra("lon", lon))
                } else {
                    if (JSONHelper.IsSuccess(result)) {
                        if (type == 2) {
                            // Clearing again removes the coordinates before the address fields are
                            // added. The saved record therefore carries the id, name, phone,
                            // p_c_d, street and the default flag.
                            params!!.clear()
                            params!!.put("id", id)
                            params!!.put("consignee", ed_name.text.toString())
                            params!!.put("mobile", ed_phone.text.toString())
                            params!!.put("p_c_d", tv_address.text.toString())
                            params!!.put("address", ed_address.text.toString())
                            if (tv_def.isSelected) {
                                params!!.put("is_default", "1")
                            } else {
                                params!!.put("is_default", "0")
                            }
                            // Although it posts to ADDRESS_ADD, the request carries id, so it
                            // saves the address being edited. On success, finish() runs once the
                            // dialog is confirmed.
                            ApiClient.instance.RequestTokenUrl(ApiClient.ADDRESS_ADD, params!!, object : CallBack() {
                                override fun onSuccess(result: String?) {
                                    if (JSONHelper.IsSuccess(result)) {
                                        DialogFragmentHelper.showSingleDialog(supportFragmentManager, "编辑地址成功", SingleDialog.OnSureClickListener { finish() })
                                    } else {
                                        // A failed save shows the server's "msg" text as a toast.
                                        toast(JSONObject(result).getString("msg"))
                                    }
                                }
                            })
                        }
                    } else {
                        // A failed range check while saving shows this dialog and sends nothing;
                        // its confirm handler does nothing.
                        DialogFragmentHelper.showSingleDialog(supportFragmentManager, "超出配送范围", SingleDialog.OnSureClickListener {
                        })
                    }
                }
            }
        })
    }

}
