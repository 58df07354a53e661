/* Stand-in for the mapping SDK's MotionEvent helpers: pointer positions, midpoints and angles. */
package com.sytenix.internal.viewextensions

import android.view.MotionEvent
import com.sytenix.mapping.view.DoubleXY
import kotlin.math.atan2

internal fun MotionEvent.posFromId(id: Int): DoubleXY = findPointerIndex(id).let { DoubleXY(getX(it).toDouble(), getY(it).toDouble()) }

internal fun DoubleXY.angleTo(other: DoubleXY): Double = atan2(other.y - y, other.x - x)

internal fun List<DoubleXY>.getMidpoint(): DoubleXY = DoubleXY(sumOf { it.x } / size, sumOf { it.y } / size)

internal val MotionEvent.midpoint: DoubleXY
    get() = (0 until pointerCount).map { DoubleXY(getX(it).toDouble(), getY(it).toDouble()) }.getMidpoint()
