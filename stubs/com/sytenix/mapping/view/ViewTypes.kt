/*
 * Stand-in for the mapping SDK's public map-view types used by gesture recognition: screen points,
 * interaction options and rotation events.
 */
package com.sytenix.mapping.view

import android.view.MotionEvent

public data class DoubleXY(val x: Double, val y: Double) {
    public companion object
}

public val DoubleXY.Companion.zero: DoubleXY get() = DoubleXY(0.0, 0.0)

public class InteractionOptions(public var isRotateEnabled: Boolean = true)

public class RotationChangeEvent(
    public val delta: Double,
    public val screenPosition: DoubleXY,
    public val status: RotationStatus,
    public val motionEvent: MotionEvent
) {
    public enum class RotationStatus { Start, Rotating, End }
}
