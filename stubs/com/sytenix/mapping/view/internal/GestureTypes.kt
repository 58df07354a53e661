/*
 * Stand-in for the mapping SDK's gesture plumbing: the recognizer interface, the state gestures
 * share, the rotation threshold, and angle normalization to the range -pi..pi.
 */
package com.sytenix.mapping.view.internal

import android.view.MotionEvent
import kotlin.math.PI

internal interface GestureRecognizer {
    fun onTouch(event: MotionEvent)
}

internal class GestureState {
    var shouldNotRotate = false
    var hasAnyPointerMoved = false
    var shouldNotFling = false
    var shouldNotTilt = false
    var shouldNotGeometryEditorDrag = false
}

internal class ThresholdsAndTimeouts(val minRotationRange: Float)

internal fun Double.normalize(): Double {
    var angle = this % (2 * PI)
    if (angle > PI) angle -= 2 * PI
    if (angle <= -PI) angle += 2 * PI
    return angle
}
