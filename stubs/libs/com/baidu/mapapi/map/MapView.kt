// Stand-in for the Baidu map view and its map: a plain view whose map keeps the status, location and overlays it is given.
package com.baidu.mapapi.map

import android.content.Context
import android.util.AttributeSet
import android.view.View

class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val map = BaiduMap()
    var zoomControlsShown = true
        private set

    fun showZoomControls(show: Boolean) {
        zoomControlsShown = show
    }

    fun getMap() = map
}

class BaiduMap internal constructor() {
    var locationEnabled = false
        private set
    var status: MapStatus? = null
        private set
    var locationConfiguration: MyLocationConfiguration? = null
        private set
    var locationData: MyLocationData? = null
        private set
    private val added = ArrayList<OverlayOptions>()
    val overlays: List<OverlayOptions> get() = added

    fun setMyLocationEnabled(enabled: Boolean) {
        locationEnabled = enabled
    }

    fun setMapStatus(update: MapStatusUpdate) {
        status = update.status
    }

    fun setMyLocationConfiguration(configuration: MyLocationConfiguration) {
        locationConfiguration = configuration
    }

    fun setMyLocationData(data: MyLocationData) {
        locationData = data
    }

    fun addOverlay(options: OverlayOptions) {
        added.add(options)
    }
}
