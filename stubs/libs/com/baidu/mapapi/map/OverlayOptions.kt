// Stand-in for the Baidu map SDK's overlay options (line, circle, border): each keeps the values it is given.
package com.baidu.mapapi.map

import com.baidu.mapapi.model.LatLng

abstract class OverlayOptions

class Stroke(val strokeWidth: Int, val color: Int)

class PolylineOptions : OverlayOptions() {
    var width = 5
        private set
    var color = 0
        private set
    var points: List<LatLng> = emptyList()
        private set

    fun width(width: Int) = apply { this.width = width }
    fun color(color: Int) = apply { this.color = color }
    /**
     * This stub takes any list, even one with fewer than two points, which the Baidu SDK rejects
     * with an exception.
     */
    fun points(points: List<LatLng>) = apply { this.points = points.toList() }
}

class CircleOptions : OverlayOptions() {
    var center: LatLng? = null
        private set
    var radius = 0
        private set
    var fillColor = 0
        private set
    var stroke: Stroke? = null
        private set

    fun center(center: LatLng) = apply { this.center = center }
    fun radius(radius: Int) = apply { this.radius = radius }
    fun fillColor(color: Int) = apply { fillColor = color }
    fun stroke(stroke: Stroke) = apply { this.stroke = stroke }
}
