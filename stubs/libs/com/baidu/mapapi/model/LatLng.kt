// Stand-in for the Baidu map SDK's coordinate.
package com.baidu.mapapi.model

data class LatLng(val latitude: Double, val longitude: Double)
