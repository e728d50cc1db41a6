// Stand-in for the Baidu map view and its map: a plain view that keeps its lifecycle state, whose map keeps the status, location and overlays it is given.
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

    /** Whether the map draws: between onResume and onPause, and never after onDestroy. */
    var drawing = false
        private set
    var destroyed = false
        private set

    fun onResume() {
        drawing = !destroyed
    }

    fun onPause() {
        drawing = false
    }

    fun onDestroy() {
        drawing = false
        destroyed = true
    }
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
