// Stand-in for the Baidu POI search service: answers a city search from a small table of city centres (a blank keyword finds nothing), later on the main thread.
package com.baidu.mapapi.search.poi

import android.os.Handler
import android.os.Looper
import com.baidu.mapapi.model.LatLng

class PoiCitySearchOption {
    var city = ""
        private set
    var keyword = ""
        private set

    fun city(city: String) = apply { this.city = city }
    fun keyword(keyword: String) = apply { this.keyword = keyword }
}

class PoiSearch private constructor() {
    private var listener: OnGetPoiSearchResultListener? = null

    fun setOnGetPoiSearchResultListener(listener: OnGetPoiSearchResultListener) {
        this.listener = listener
    }

    fun searchInCity(option: PoiCitySearchOption): Boolean {
        val centre = CENTRES[option.city.trim().removeSuffix("市")]?.takeIf { option.keyword.isNotBlank() }
        val result = PoiResult(centre?.let { listOf(PoiInfo(it)) })
        return Handler(Looper.getMainLooper()).post { listener?.onGetPoiResult(result) }
    }

    /** Drops the listener; a search still under way then answers no one. */
    fun destroy() {
        listener = null
    }

    companion object {
        private val CENTRES = mapOf(
            "武汉" to LatLng(30.5928, 114.3055), "北京" to LatLng(39.9042, 116.4074), "上海" to LatLng(31.2304, 121.4737),
            "广州" to LatLng(23.1291, 113.2644), "深圳" to LatLng(22.5431, 114.0579), "宜昌" to LatLng(30.6919, 111.2865))

        @JvmStatic
        fun newInstance() = PoiSearch()
    }
}
