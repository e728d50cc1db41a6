// Stand-in for the Baidu map SDK's map status, location layer and marker classes: each keeps the values it is given.
package com.baidu.mapapi.map

class MapStatus(val zoom: Float) {
    class Builder {
        private var zoom = 12f
        fun zoom(zoom: Float) = apply { this.zoom = zoom }
        fun build() = MapStatus(zoom)
    }
}

class MapStatusUpdate(val status: MapStatus)

object MapStatusUpdateFactory {
    @JvmStatic
    fun newMapStatus(status: MapStatus) = MapStatusUpdate(status)
}

class BitmapDescriptor(val resourceId: Int)

object BitmapDescriptorFactory {
    @JvmStatic
    fun fromResource(resourceId: Int) = BitmapDescriptor(resourceId)
}

class MyLocationConfiguration(
    val locationMode: LocationMode, val enableDirection: Boolean, val customMarker: BitmapDescriptor,
    val accuracyCircleFillColor: Int, val accuracyCircleStrokeColor: Int
) {
    /**
     * This stub has only FOLLOWING; the Baidu SDK's LocationMode also has NORMAL and COMPASS.
     */
    enum class LocationMode { FOLLOWING }
}

class MyLocationData(val accuracy: Float, val direction: Float, val latitude: Double, val longitude: Double) {
    class Builder {
        private var accuracy = 0f
        private var direction = 0f
        private var latitude = 0.0
        private var longitude = 0.0
        fun accuracy(accuracy: Float) = apply { this.accuracy = accuracy }
        fun direction(direction: Float) = apply { this.direction = direction }
        fun latitude(latitude: Double) = apply { this.latitude = latitude }
        fun longitude(longitude: Double) = apply { this.longitude = longitude }
        fun build() = MyLocationData(accuracy, direction, latitude, longitude)
    }
}
