// Stand-in for the Baidu POI search results and their listener.
package com.baidu.mapapi.search.poi

import com.baidu.mapapi.model.LatLng

class PoiInfo(val location: LatLng)

class PoiResult(val allPoi: List<PoiInfo>?)

class PoiDetailResult

class PoiDetailSearchResult

class PoiIndoorResult

interface OnGetPoiSearchResultListener {
    fun onGetPoiResult(result: PoiResult)
    fun onGetPoiDetailResult(result: PoiDetailResult)
    fun onGetPoiDetailResult(result: PoiDetailSearchResult)
    fun onGetPoiIndoorResult(result: PoiIndoorResult)
}
