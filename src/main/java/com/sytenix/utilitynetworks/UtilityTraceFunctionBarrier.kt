/*
 * Wraps a core trace-function barrier. The comparison operator is read straight from the core
 * object on every access. The trace function and value are converted to public types on their
 * first read and then cached. Objects built through the public constructor fill both caches with
 * the caller's own arguments, so later reads return those same instances instead of new wrappers.
 */
package com.sytenix.utilitynetworks

import com.sytenix.internal.coreextensions.convertToPublic
import com.sytenix.internal.coreextensions.getCoreElement
import com.sytenix.internal.jni.CoreUtilityTraceFunctionBarrier
import com.sytenix.internal.wrapping.WrappingFactory

/**
 * A barrier condition for a trace function used in a function trace.
 */
public class UtilityTraceFunctionBarrier(
    internal val coreUtilityTraceFunctionBarrier: CoreUtilityTraceFunctionBarrier
) {
    // Wrapped lazily from the core object and cached.
    private lateinit var _traceFunction: UtilityTraceFunction
    private lateinit var _value: Any

    /**
     * Not cached, so each read converts the core operator again.
     */
    public val comparisonOperator: UtilityAttributeComparisonOperator
        get() = UtilityAttributeComparisonOperator.Factory.convertToPublic(coreUtilityTraceFunctionBarrier.comparisonOperator)

    public val traceFunction: UtilityTraceFunction
        get() {
            if (!::_traceFunction.isInitialized) {
                // If the conversion yields null, the !! throws a NullPointerException here and
                // nothing is cached.
                _traceFunction = UtilityTraceFunction.Factory.convertToPublic(coreUtilityTraceFunctionBarrier.traceFunction)!!
            }
            return _traceFunction
        }

    public val value: Any
        get() {
            if (!::_value.isInitialized) {
                // The public value's runtime type depends on the core element, so callers receive
                // Any and must check it; a null conversion throws here.
                _value = coreUtilityTraceFunctionBarrier.value.convertToPublic()!!
            }
            return _value
        }

    public constructor(
        traceFunction: UtilityTraceFunction,
        comparisonOperator: UtilityAttributeComparisonOperator,
        value: Any,
    ) : this(
        CoreUtilityTraceFunctionBarrier(
            traceFunction.coreUtilityTraceFunction,
            comparisonOperator.coreUtilityAttributeComparisonOperator,
            value.getCoreElement()
        )
    ) {
        // Filling the caches here means the getters never convert back from the core object for
        // this instance.
        _traceFunction = traceFunction
        _value = value
    }

    internal object Factory :
        WrappingFactory<CoreUtilityTraceFunctionBarrier, UtilityTraceFunctionBarrier>(::UtilityTraceFunctionBarrier)
}
