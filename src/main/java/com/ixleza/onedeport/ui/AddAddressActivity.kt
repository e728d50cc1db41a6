/*
 * Collects a new delivery address: the user picks province, city and district from a city picker
 * and types a street address, and the activity geocodes that text with a Baidu POI search scoped
 * to the picked city. The first result's coordinates go to a distance-check request. The shared
 * type field records which button started the flow and decides what happens when that reply
 * arrives. Type 1 opens DistanceActivity with the coordinates, and type 2 posts the address to the
 * add-address endpoint when the point is in range.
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
import kotlinx.android.synthetic.main.activity_add_address.*
import org.jetbrains.anko.toast
import org.json.JSONObject
import java.io.Serializable

/**
 * 添加地址
 */
class AddAddressActivity : BaseActivity() {

    /**
     * Trimmed city name from the picker. It stays empty until a selection is made, and the
     * distance button refuses to search while it is empty.
     */
    private var city=""
    /**
     * Coordinates of the first POI found for the typed address; null until a search returns one.
     */
    var lon:Double?=null
    var lat:Double?=null
    /**
     * Which action started the search: 0 means none yet, 1 the distance button, 2 the commit
     * button. The reply handler in isInDistance reads it to choose the follow-up.
     */
    var type=0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_address)

        AppHelper.setTitleHighLin(this, iv_main_title_tool)
        tv_title.text="添加地址"
        iv_left.setOnClickListener {
            finish()
        }

        initView()
        initData()
    }

    override fun initView() {
        rl_address.setOnClickListener { selectAddress() }

        // The selected state is sent as is_default, "1" or "0", when the address is submitted.
        tv_def.setOnClickListener {
            tv_def.isSelected=!tv_def.isSelected
        }

        tv_distance.setOnClickListener {
            // Both the picked city and the street text are required because the POI search is
            // scoped to the city.
            if(StringUtil.isNotEmpty(city)&&ed_address.text.length>0){
                getLonLat(city,ed_address.text.toString())
                type=1
            }else{
                toast("请填写地址信息")
            }
        }

        bt_commit.setOnClickListener {

            if(ed_name.text.length==0||ed_phone.text.length==0||tv_address.text.length==0||ed_address.text.length==0){
                toast("信息不完整")
            }else{
                // Submitting geocodes first, so the range check always runs before the address is
                // saved.
                getLonLat(city,ed_address.text.toString())
                type=2
            }
        }
    }

    private fun selectAddress(){
        // The picker opens preset to Hubei, Wuhan, Jianghan and shows all three levels, so the
        // selection callback receives province, city, district and a code.
        val cityPicker = CityPicker.Builder(this).textSize(14)
                .title("地址选择")
                .titleBackgroundColor("#FFFFFF")
                .confirTextColor("#696969")
                .cancelTextColor("#696969")
                .province("湖北省")
                .city("武汉市")
                .district("江汉区")
                .textColor(Color.parseColor("#000000"))
                .provinceCyclic(true)
                .cityCyclic(false)
                .districtCyclic(false)
                .visibleItemsCount(7)
                .itemPadding(10)
                .onlyShowProvinceAndCity(false)
                .build()
        cityPicker.show()

        cityPicker.setOnCityItemClickListener(object : CityPicker.OnCityItemClickListener {
            override fun onSelected(vararg strings: String) {
                var province=strings[0]
                var city=strings[1]
                var district=strings[2]
                var code=strings[3]
                // The parts are trimmed and joined with dashes, for example "湖北省-武汉市-江汉区". This
                // exact string is later sent as p_c_d.
                tv_address.text = province.trim() + "-" + city.trim() + "-" + district.trim()
                // The qualified this writes the activity field, because the local city variable
                // shadows it.
                this@AddAddressActivity.city=city.trim()
            }
        })
    }

    private fun getLonLat(city: String, targetlocation: String) {
        // A new PoiSearch instance is created and given its own listener on every call, and is
        // destroyed once it has answered.
        val mPoiSearch = PoiSearch.newInstance()

        val listener = object : OnGetPoiSearchResultListener {
            override fun onGetPoiDetailResult(result: PoiDetailResult) {}
            override fun onGetPoiDetailResult(result: PoiDetailSearchResult) {}
            override fun onGetPoiIndoorResult(poiIndoorResult: PoiIndoorResult) {}

            override fun onGetPoiResult(result: PoiResult) {
                mPoiSearch.destroy()
                // Only the first POI is used. A non-null but empty list does nothing, while a null
                // list shows the not-found toast.
                if(result.allPoi!=null){
                    if(result.allPoi.size>0){
                        lat=result.allPoi[0].location.latitude
                        lon=result.allPoi[0].location.longitude
                        isInDistance()
                    }
                }else{
                    toast("未获取到地址")
                }
            }
        }

        mPoiSearch.setOnGetPoiSearchResultListener(listener)
        val citySearchOption = PoiCitySearchOption().city(city).keyword(targetlocation)
        mPoiSearch.searchInCity(citySearchOption)
    }

    private fun isInDistance(){
        // The shared map is cleared first so keys from an earlier request are not sent along.
        params!!.clear()
        params!!["userlat"]=lat.toString()
        params!!["userlng"]=lon.toString()
        ApiClient.instance.RequestTokenUrl(ApiClient.IS_DISTANCE, params!!, object : CallBack() {
            override fun onSuccess(result: String?) {
                // Type 1 opens the distance screen without checking the reply's success flag. The
                // coordinates are passed as Serializable extras.
                if(type==1){
                    startActivity(Intent(this@AddAddressActivity,DistanceActivity::class.java)
                            .putExtra("lat",lat as Serializable?)
                            .putExtra("lon",lon as Serializable?))
                }else{
                    // Otherwise a non-success reply is treated as out of delivery range and shows
                    // a dialog. A success reply with type 2 sends the add request.
                    if(JSONHelper.IsSuccess(result)){
                        if(type==2){
                            // The same map is reused, with the coordinate keys cleared, for the
                            // address fields.
                            params!!.clear()
                            params!!["consignee"]=ed_name.text.toString()
                            params!!["mobile"]=ed_phone.text.toString()
                            params!!["p_c_d"]=tv_address.text.toString()
                            params!!["address"]=ed_address.text.toString()
                            if(tv_def.isSelected) params!!["is_default"]="1" else params!!["is_default"]="0"

                            ApiClient.instance.RequestTokenUrl(ApiClient.ADDRESS_ADD, params!!, object : CallBack() {
                                override fun onSuccess(result: String?) {
                                    if(JSONHelper.IsSuccess(result)){
                                        DialogFragmentHelper.showSingleDialog(supportFragmentManager,"添加地址成功",SingleDialog.OnSureClickListener {
                                            finish()
                                        })
                                    }else{
                                        // On failure the reply is parsed as JSON and its msg field
                                        // is shown.
                                        val obj= JSONObject(result)
                                        toast(obj.getString("msg"))
                                    }
                                }
                            })

                        }
                    }else{
                        DialogFragmentHelper.showSingleDialog(supportFragmentManager,"超出配送范围",SingleDialog.OnSureClickListener {  })
                    }
                }

            }
        })
    }

    override fun initData() {
    }
}
