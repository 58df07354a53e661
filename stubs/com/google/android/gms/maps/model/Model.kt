/*
 * Stand-in for the Google Maps SDK model classes that InlineGoogle uses: plain holders of the
 * options they are given. Nothing is drawn.
 */
package com.google.android.gms.maps.model

import android.graphics.Bitmap

/**
 * Keeps coordinates as given and compares by identity, whereas the SDK's LatLng clamps latitude,
 * wraps longitude and compares by value.
 */
class LatLng(@JvmField val latitude: Double, @JvmField val longitude: Double)

class LatLngBounds(@JvmField val southwest: LatLng, @JvmField val northeast: LatLng)

class PointOfInterest(@JvmField val latLng: LatLng, @JvmField val placeId: String, @JvmField val name: String)

class CameraPosition(@JvmField val target: LatLng, @JvmField val zoom: Float) {
    class Builder {
        private var target = LatLng(0.0, 0.0)
        private var zoom = 0f
        fun target(value: LatLng) = apply { target = value }
        fun zoom(value: Float) = apply { zoom = value }
        /**
         * Bearing and tilt are dropped here, while the SDK's builder keeps them in the position.
         */
        fun bearing(value: Float) = this
        fun tilt(value: Float) = this
        fun build() = CameraPosition(target, zoom)
    }
}

class BitmapDescriptor(val bitmap: Bitmap)

object BitmapDescriptorFactory {
    @JvmStatic fun fromBitmap(bitmap: Bitmap) = BitmapDescriptor(bitmap.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, false))
}

class MarkerOptions {
    var position: LatLng? = null; var title: String? = null; var icon: BitmapDescriptor? = null
    var anchorU = .5f; var anchorV = 1f; var zIndex = 0f
    fun position(value: LatLng) = apply { position = value }
    fun anchor(u: Float, v: Float) = apply { anchorU = u; anchorV = v }
    fun title(value: String?) = apply { title = value }
    fun icon(value: BitmapDescriptor) = apply { icon = value }
    fun zIndex(value: Float) = apply { zIndex = value }
}

class CircleOptions {
    var center: LatLng? = null; var radius = 0.0; var fillColor = 0; var strokeColor = 0; var strokeWidth = 0f
    fun center(value: LatLng) = apply { center = value }
    fun radius(value: Double) = apply { radius = value }
    fun fillColor(value: Int) = apply { fillColor = value }
    fun strokeColor(value: Int) = apply { strokeColor = value }
    fun strokeWidth(value: Float) = apply { strokeWidth = value }
}

class PolygonOptions {
    val points = mutableListOf<LatLng>(); val holes = mutableListOf<List<LatLng>>()
    var fillColor = 0; var strokeWidth = 0f; var zIndex = 0f
    fun add(vararg values: LatLng) = apply { points += values }
    fun addAll(values: Iterable<LatLng>) = apply { points += values }
    fun addHole(values: Iterable<LatLng>) = apply { holes += values.toList() }
    fun fillColor(value: Int) = apply { fillColor = value }
    fun strokeWidth(value: Float) = apply { strokeWidth = value }
    fun zIndex(value: Float) = apply { zIndex = value }
}

class PolylineOptions {
    val points = mutableListOf<LatLng>()
    var color = 0; var width = 0f; var zIndex = 0f
    fun addAll(values: Iterable<LatLng>) = apply { points += values }
    fun color(value: Int) = apply { color = value }
    fun width(value: Float) = apply { width = value }
    fun zIndex(value: Float) = apply { zIndex = value }
}

class Marker(val options: MarkerOptions, private val onRemove: (Marker) -> Unit) {
    fun remove() = onRemove(this)
}

class Circle(val options: CircleOptions, private val onRemove: (Circle) -> Unit) {
    fun remove() = onRemove(this)
}
