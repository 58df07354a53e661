/*
 * Turns two-finger touch input into rotation events by tracking one pair of pointers by id and
 * measuring how far the angle between them has turned since a baseline. onTouch sets the baseline
 * when the second finger lands and sends a start signal. Moves below the angle threshold are
 * ignored until the gesture counts as a rotation. After that it emits Start, then Rotating, and
 * finally End with per-step deltas. When a rotation is recognized and rotation is enabled, it also
 * writes flags into the shared GestureState to block fling, tilt and geometry editor drags. If an
 * extra finger remains when a tracked finger lifts, the pair is rebound to that finger and the
 * baseline is reset.
 */
package com.sytenix.mapping.view.internal

import android.view.MotionEvent
import com.sytenix.internal.viewextensions.angleTo
import com.sytenix.internal.viewextensions.getMidpoint
import com.sytenix.internal.viewextensions.midpoint
import com.sytenix.internal.viewextensions.posFromId
import com.sytenix.mapping.view.DoubleXY
import com.sytenix.mapping.view.InteractionOptions
import com.sytenix.mapping.view.RotationChangeEvent
import com.sytenix.mapping.view.zero
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlin.math.abs

/**
 * Implements gesture recognition logic for rotation gestures.
 * It distinguishes rotations using an angular threshold and whether any pointer has moved.
 * Emits [RotationChangeEvent]s and gesture lifecycle signals ([onRotationStart], [onRotationChange]).
 * Also disables conflicting gestures like fling or tilt when rotation is active and enabled.
 */
internal class RotateGestureRecognizer(
    private val currentGestureState: GestureState,
    private val thresholdsAndTimeouts: ThresholdsAndTimeouts,
    private val interactionOptions: InteractionOptions
) : GestureRecognizer {

    /** Tracks whether the gesture is currently being recognized as a rotation gesture. */
    private var isRotationAction: Boolean = false

    /** Tracks whether rotation has started. */
    private var hasRotationStarted: Boolean = false

    /**
     * Currently tracked pointer Ids.
     * */
    private var firstPointerId: Int = -1
    /**
     * These are ids, not indices, so the pair survives index shifts when other fingers lift. Both
     * stay -1 until a second finger lands, and reset() does not clear them.
     */
    private var secondPointerId: Int = -1

    /** The reference angle between the two pointers. */
    private var initialPointerAngle: Double = 0.0

    /** Previous rotation angle. */
    private var previousRotation: Double = 0.0

    /** Midpoint between the first two pointers. */
    private var midpoint: DoubleXY = DoubleXY.zero

    /** Emits rotation events and status updates. */
    private val _onRotationChange = MutableSharedFlow<RotationChangeEvent>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    /**
     * Both flows have no replay and one buffer slot with DROP_OLDEST, so tryEmit never suspends or
     * fails. A slow collector sees only the newest pending event, and events sent with no
     * collector are lost.
     */
    val onRotationChange: SharedFlow<RotationChangeEvent> = _onRotationChange

    /** Emits a signal when rotation gesture begins. */
    private val _onRotationStart = MutableSharedFlow<Unit>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val onRotationStart: SharedFlow<Unit> = _onRotationStart.asSharedFlow()

    /** Analyzes a [MotionEvent] to detect rotation based on change in angle between two pointers. */
    override fun onTouch(event: MotionEvent) {
        // Once a rotation is recognized, it keeps getting events even if shouldNotRotate is set
        // later, so its End can still be sent.
        if (currentGestureState.shouldNotRotate && !isRotationAction) return

        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Clearing the flags on a new first finger means each fresh gesture must pass the
                // angle threshold again.
                reset()
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                // pointerCount includes the finger that just landed, so the pair is bound only
                // when the second finger lands. A third or later finger leaves the pair alone.
                if (event.pointerCount == 2) {
                    firstPointerId = event.getPointerId(0)
                    secondPointerId = event.getPointerId(1)
                    initializeRotationState(event)
                    // This signal fires as soon as two fingers are down, before the threshold is
                    // crossed, unlike the Start status sent later.
                    emitRotationStarted()
                }
            }
            MotionEvent.ACTION_MOVE -> {
                if (event.pointerCount < 2) return
                // Get current angle between the two pointers
                val currentPointerAngle = computeAngleBetweenFirstTwoPointers(event)

                // Compute the difference between current and initial angle
                val rotation = computeRotation(currentPointerAngle, initialPointerAngle)
                
                // Check if current angle is within the minimum rotation range
                val inRotationRange = thresholdsAndTimeouts.minRotationRange.let { minRotationRadians ->
                    abs(rotation) in 0.0..minRotationRadians.toDouble()
                }

                // Example: with minRotationRange 0.1 rad, a twist of 0.05 returns here and 0.15
                // goes on. Once isRotationAction is set, the threshold is no longer checked, so
                // small twists pass.
                if (!isRotationAction && (!currentGestureState.hasAnyPointerMoved || inRotationRange))
                    return

                // Mark as rotation gesture
                isRotationAction = true

                midpoint = computeMidpointOfFirstTwoPointers(event)

                // Rotation events are emitted even when rotation is disabled. This flag only
                // decides whether other gestures get blocked.
                if (interactionOptions.isRotateEnabled) {
                    // Disable conflicting gestures like fling or tilt
                    currentGestureState.apply {
                        shouldNotFling = true
                        shouldNotTilt = true
                        shouldNotGeometryEditorDrag = true
                    }
                 }

                // Start rotation tracking and emit start event
                if (!hasRotationStarted) {
                    hasRotationStarted = true
                    // previousRotation is 0 after initialization, so the Start delta is the whole
                    // rotation so far, e.g. 0.15, not just the part past the threshold. A
                    // following move at 0.2 gives a delta of 0.05.
                    emitRotationChanged(rotation, midpoint, RotationChangeEvent.RotationStatus.Start, event)
                } else {
                    emitRotationChanged(rotation, midpoint, RotationChangeEvent.RotationStatus.Rotating, event)
                }

                // Update for next delta calculation
                previousRotation = rotation
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // One of the pointers is lifted
                if (event.actionMasked == MotionEvent.ACTION_POINTER_UP) {
                    // If at most two pointers were down, end the gesture
                    if (event.pointerCount <= 2) {
                        // pointerCount still includes the finger being lifted, so this branch
                        // means at most one finger remains. End reuses previousRotation, so its
                        // delta is that value minus itself. isRotationAction stays set, so a later
                        // second finger skips the threshold.
                        if (hasRotationStarted) {
                            emitRotationChanged(previousRotation, event.midpoint, RotationChangeEvent.RotationStatus.End, event)
                        }
                        hasRotationStarted = false
                    } else {
                        // There are still extra pointers. Track the new two fingers and reset angle
                        val firstIndex = event.findPointerIndex(firstPointerId)
                        val secondIndex = event.findPointerIndex(secondPointerId)

                        // If the lifted pointer isn't one we track, we don't have to reset.
                        if (firstIndex != event.actionIndex && secondIndex != event.actionIndex)
                            // Lifting an untracked extra finger keeps the current angle baseline
                            // and the bound pair.
                            return

                        // At least one of the 2 currently tracked fingers was lifted.
                        // Find the smallest unused index.
                        val newIndex = chooseSmallestUnusedIndex(firstIndex, secondIndex)
                        // Example: three fingers down, the pair at indices 0 and 1, and index 1
                        // lifted; the chooser returns 2, and that finger replaces the lifted one.
                        val otherPointerId = event.getPointerId(newIndex)

                        // Rebind the pointer that was lifted to a different finger.
                        if (firstIndex == event.actionIndex) {
                            firstPointerId = otherPointerId
                        } else if (secondIndex == event.actionIndex) {
                            secondPointerId = otherPointerId
                        }

                        // The new baseline comes from the rebound pair, and hasRotationStarted
                        // stays true. The next move emits Rotating with a delta measured from the
                        // new pair, so changing fingers adds no jump.
                        initializeRotationState(event)
                    }
                }
            }
            // End gesture on cancel or up actions
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                if (hasRotationStarted) {
                    // The End position comes from the event's midpoint extension, not the
                    // tracked-pair midpoint used while rotating.
                    emitRotationChanged(
                        previousRotation,
                        event.midpoint,
                        RotationChangeEvent.RotationStatus.End,
                        event
                    )
                }
                // Only the flags are cleared. Ids and angles remain until the next two-finger down
                // overwrites them.
                reset()
            }
        }
    }

    /** Resets the rotation flags. */
    private fun reset() {
        isRotationAction = false
        hasRotationStarted = false
    }

    /** Computes the angle between the first two pointers in the event. */
    private fun computeAngleBetweenFirstTwoPointers(event: MotionEvent): Double {
        // Looking pointers up by the tracked ids means that after a rebind the angle follows the
        // new pair, not whatever sits at indices 0 and 1.
        val pointer1 = event.posFromId(firstPointerId)
        val pointer2 = event.posFromId(secondPointerId)
        return pointer1.angleTo(pointer2)
    }

    /** Computes the midpoint between the first two pointers. */
    private fun computeMidpointOfFirstTwoPointers(event: MotionEvent): DoubleXY {
        val pointer1 = event.posFromId(firstPointerId)
        val pointer2 = event.posFromId(secondPointerId)
        return listOf(pointer1, pointer2).getMidpoint()
    }

    /**
     * This is the initial angle minus the current one, so an increase in angleTo's result gives a
     * negative rotation. The result goes through normalize().
     */
    private fun computeRotation(currentPointerAngle: Double, initialAngle: Double) = (initialAngle - currentPointerAngle).normalize()

    /** Initializes rotation state with the current pointer angle. */
    private fun initializeRotationState(event: MotionEvent) {
        initialPointerAngle = computeAngleBetweenFirstTwoPointers(event)
        // Zeroing previousRotation makes the next delta equal to the whole rotation from this new
        // baseline.
        previousRotation = 0.0
    }

    /** Emits the rotation-start event. */
    private fun emitRotationStarted() {
        _onRotationStart.tryEmit(Unit)
    }

    /** Emits the rotation change event with delta, midpoint, and status. */
    private fun emitRotationChanged(currentRotation: Double, midpoint: DoubleXY, status: RotationChangeEvent.RotationStatus, motionEvent: MotionEvent) {
        // The delta is computed against previousRotation before onTouch updates it, so callers
        // must emit before assigning previousRotation.
        _onRotationChange.tryEmit(
            RotationChangeEvent(
                delta = computeDelta(currentRotation, previousRotation),
                screenPosition = midpoint,
                status = status,
                motionEvent = motionEvent
            )
        )
    }

    /**
     * Both values are measured from the same baseline, so their difference is the turn made since
     * the last emitted event.
     */
    private fun computeDelta(currentRotation: Double, previousRotation: Double) = (currentRotation - previousRotation).normalize()

    /** Chooses the smallest index that is not one of the given indices. */
    private fun chooseSmallestUnusedIndex(firstIndex: Int, secondIndex: Int): Int {
        // Only two indices are excluded, so one of 0, 1 or 2 is always free. For example, (0, 2)
        // gives 1 and (2, 1) gives 0.
        return when {
            firstIndex != 0 && secondIndex != 0 -> 0
            firstIndex != 1 && secondIndex != 1 -> 1
            else -> 2
        }
    }
}
