/*
 * Stand-in for the Google Maps SDK classes that InlineGoogle uses. The map holds what it is given
 * (type, camera, zoom limits, shapes, markers and listeners) and renders nothing; MapView is a
 * plain FrameLayout. No API key exists here.
 */
package com.google.android.gms.maps

import android.content.Context
import android.widget.FrameLayout
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PointOfInterest
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.gms.maps.model.PolylineOptions

class MapView(context: Context) : FrameLayout(context) {
    /**
     * Lifecycle calls do nothing in this stub; the real MapView passes them on to the map it
     * draws.
     */
    fun onResume() {}
    fun onPause() {}
    fun onLowMemory() {}
    fun onDestroy() {}
}

class CameraUpdate internal constructor(val apply: (CameraPosition) -> CameraPosition)

object CameraUpdateFactory {
    @JvmStatic fun newCameraPosition(position: CameraPosition) = CameraUpdate { position }
    @JvmStatic fun zoomTo(zoom: Float) = CameraUpdate { CameraPosition(it.target, zoom) }
}

class UiSettings {
    val enabled = mutableMapOf<String, Boolean>()
    fun setCompassEnabled(on: Boolean) { enabled["compass"] = on }
    fun setMapToolbarEnabled(on: Boolean) { enabled["mapToolbar"] = on }
    fun setZoomControlsEnabled(on: Boolean) { enabled["zoomControls"] = on }
    fun setMyLocationButtonEnabled(on: Boolean) { enabled["myLocationButton"] = on }
    fun setIndoorLevelPickerEnabled(on: Boolean) { enabled["indoorLevelPicker"] = on }
    fun setRotateGesturesEnabled(on: Boolean) { enabled["rotateGestures"] = on }
    fun setTiltGesturesEnabled(on: Boolean) { enabled["tiltGestures"] = on }
    fun setScrollGesturesEnabled(on: Boolean) { enabled["scrollGestures"] = on }
    fun setZoomGesturesEnabled(on: Boolean) { enabled["zoomGestures"] = on }
}

class GoogleMap {
    fun interface OnPoiClickListener { fun onPoiClick(poi: PointOfInterest) }
    fun interface OnCameraMoveListener { fun onCameraMove() }
    fun interface OnCameraIdleListener { fun onCameraIdle() }
    fun interface OnMapLoadedCallback { fun onMapLoaded() }
    interface CancelableCallback { fun onFinish(); fun onCancel() }

    val uiSettings = UiSettings()
    /**
     * Starts as hybrid, while a real GoogleMap starts as MAP_TYPE_NORMAL.
     */
    var mapType = MAP_TYPE_HYBRID
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 0f)
        private set
    var minZoom = 2f; var maxZoom = 21f
    var bounds: LatLngBounds? = null
    val shapes = mutableListOf<Any>()
    var poiListener: OnPoiClickListener? = null
    var moveListener: OnCameraMoveListener? = null
    var idleListener: OnCameraIdleListener? = null
    var loadedCallback: OnMapLoadedCallback? = null

    fun setMinZoomPreference(zoom: Float) { minZoom = zoom }
    fun setMaxZoomPreference(zoom: Float) { maxZoom = zoom }
    fun setLatLngBoundsForCameraTarget(value: LatLngBounds) { bounds = value }
    fun setOnPoiClickListener(listener: OnPoiClickListener) { poiListener = listener }
    fun setOnCameraMoveListener(listener: OnCameraMoveListener) { moveListener = listener }
    fun setOnCameraIdleListener(listener: OnCameraIdleListener) { idleListener = listener }
    fun setOnMapLoadedCallback(callback: OnMapLoadedCallback) { loadedCallback = callback }
    /**
     * Returns the options themselves, where the SDK returns Polyline and Polygon objects.
     */
    fun addPolyline(options: PolylineOptions) = options.also { shapes += it }
    fun addPolygon(options: PolygonOptions) = options.also { shapes += it }
    fun addCircle(options: CircleOptions) = Circle(options) { shapes -= it }.also { shapes += it }
    fun addMarker(options: MarkerOptions) = Marker(options) { shapes -= it }.also { shapes += it }

    fun moveCamera(update: CameraUpdate) {
        val next = update.apply(cameraPosition)
        // Only zoom is clamped here; the stored bounds never limit the target, unlike the SDK.
        cameraPosition = CameraPosition(next.target, next.zoom.coerceIn(minZoom, maxZoom))
        moveListener?.onCameraMove(); idleListener?.onCameraIdle()
    }

    /**
     * Jumps at once and finishes, ignoring the duration, whereas the SDK animates and may call
     * onCancel.
     */
    fun animateCamera(update: CameraUpdate, durationMs: Int, callback: CancelableCallback?) { moveCamera(update); callback?.onFinish() }

    companion object {
        const val MAP_TYPE_SATELLITE = 2
        const val MAP_TYPE_HYBRID = 4
    }
}
