/*
 * Shows a delivery-range map. The position passed in the intent is displayed as the user's
 * location, and a server reply supplies a second point and a radius. initView must run before
 * initData, because initData uses baiduMap, which initView assigns. The returned point is added
 * after the intent position in points, a line is drawn between the two, and a circle of the
 * returned radius is drawn around the returned point.
 */
package com.ixleza.onedeport.ui

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.CircleOptions
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MapView
import com.baidu.mapapi.map.MyLocationConfiguration
import com.baidu.mapapi.map.MyLocationData
import com.baidu.mapapi.map.OverlayOptions
import com.baidu.mapapi.map.PolylineOptions
import com.baidu.mapapi.map.Stroke
import com.baidu.mapapi.model.LatLng
import com.ixleza.onedeport.R
import com.ixleza.onedeport.core.BaseActivity
import com.ixleza.onedeport.helper.AppHelper
import com.ixleza.onedeport.helper.JSONHelper
import com.ixleza.onedeport.net.ApiClient
import com.ixleza.onedeport.net.CallBack
import org.json.JSONObject

class DistanceActivity():BaseActivity() {
    private lateinit var baiduMap: BaiduMap
    /**
     * Missing intent extras leave both at 0.0, so the map then uses latitude 0, longitude 0.
     */
    private var lat=0.0
    private var lon=0.0
    /**
     * Polyline vertices in order: the intent position first, then the point from the server.
     */
    private var points = ArrayList<LatLng>()
    private var toSetting: Boolean = f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_distance)
        AppHelper.setTitleHighLin(this,findViewById<ImageView>(R.id.iv_main_title_tool))
        findViewById<TextView>(R.id.tv_title).text = "配送范围"
        findViewById<ImageView>(R.id.iv_left).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        lat=intent.getDoubleExtra("lat",0.0)
        lon=intent.getDoubleExtra("lon",0.0)

        initView()
        initData()
    }

    // The map view follows this screen's life: it draws only while resumed, and at destroy the
    // location layer is turned off and the map released.
    override fun onResume() {
        super.onResume()
        findViewById<MapView>(R.id.mv_map).onResume()
    }

    override fun onPause() {
        super.onPause()
        findViewById<MapView>(R.id.mv_map).onPause()
    }

    override fun onDestroy() {
        baiduMap.setMyLocationEnabled(false)
        findViewById<MapView>(R.id.mv_map).onDestroy()
        super.onDestroy()
    }

    override fun initView() {
        findViewById<MapView>(R.id.mv_map).showZoomControls(false)
        baiduMap = findViewById<MapView>(R.id.mv_map).getMap()
        baiduMap.setMyLocationEnabled(true)
        // The map starts at zoom 12.5. FOLLOWING mode keeps the map tracking the location data set
        // in initData, and the two fully transparent colors hide the accuracy circle's fill and
        // border.
        baiduMap.setMapStatus(
            MapStatusUpdateFactory.newMapStatus(
                MapStatus.Builder().zoom(12.5f).build()
            )
        )
//设置定位图层配置
        baiduMap.setMyLocationConfiguration(
            MyLocationConfiguration(
                MyLocationConfiguration.LocationMode.FOLLOWING,
                true,
                BitmapDescriptorFactory.fromResource(R.mipmap.mine),
                Color.parseColor("#00000000"),
                Color.parseColor("#00000000")
            )
        )


    }


    override fun initData() {
        points.add(LatLng(lat, lon))

        val locationData = MyLocationData.Builder()
            .accuracy(360f)
            .direction(10000f).latitude(lat)
            .longitude(lon).build()
        baiduMap.setMyLocationData(locationData)
        ApiClient.instance.RequestTokenUrl(ApiClient.GET_DISTANCE,params!!,object :CallBack(){
            override fun onSuccess(result: String?) {
                if (JSONHelper.IsSuccess(result)){
                    val data=JSONObject(result).getJSONArray("data")

                    points.add(LatLng(data.optString(1).toDouble(),data.optString(0).toDouble()))
                    DrawLine()
                    // CircleOptions takes meters, so the radius is scaled by 1000: data
                    // ["114.3","30.5","5"] gives a 5000 m circle centred at 30.5, 114.3.
                    DrawRing(
                        data.optString(1).toDouble(),
                        data.optString(0).toDouble(),
                        data.optString(2).toInt()*1000
                    )


                }
            }
        })

    }

    /**
     * Joins every entry of points in order as one 10-pixel line; each call adds a new overlay
     * rather than replacing an earlier one.
     */
    private fun DrawLine(){
        val polylineOptions = PolylineOptions().width(10)
            .color(-1426128896).points(points);
        baiduMap.addOverlay(polylineOptions)
    }

    /**
     * Overlays a circle centred at mLat, mLng with radius intValue in meters, using app color
     * resources for the fill and a 1-pixel border.
     */
    private fun DrawRing(mLat: Double,mLng: Double,intValue:Int ) {
        val center: LatLng = LatLng(mLat, mLng)

        val overlay: OverlayOptions = CircleOptions().center(center).radius(intValue).fillColor(resources.getColor(R.color.clarity_10)).stroke(Stroke(1,resources.getColor(R.color.gray_99)))

        baiduMap.addOverlay(overlay)

    }


}
