/*
 * Pairs a trace function with the result it computed, both read from a core output object. Each
 * property converts its core value on the first read and caches it, so repeated reads return the
 * same instance. There is no constructor taking public values, so instances are built from a core
 * object, for example through the Factory.
 */
package com.sytenix.utilitynetworks

import com.sytenix.internal.coreextensions.convertToPublic
import com.sytenix.internal.jni.CoreUtilityTraceFunctionOutput
import com.sytenix.internal.wrapping.WrappingFactory

/**
 * The output of a [UtilityTraceFunction]: the function and its result.
 */
public class UtilityTraceFunctionOutput(
    internal val coreUtilityTraceFunctionOutput: CoreUtilityTraceFunctionOutput
) {
    // Wrapped lazily from the core object and cached.
    private lateinit var _function: UtilityTraceFunction
    private lateinit var _result: Any

    public val function: UtilityTraceFunction
        get() {
            if (!::_function.isInitialized) {
                // A null conversion makes the !! throw, so this getter either returns a function
                // or fails.
                _function = UtilityTraceFunction.Factory.convertToPublic(coreUtilityTraceFunctionOutput.function)!!
            }
            return _function
        }

    public val result: Any
        get() {
            if (!::_result.isInitialized) {
                // The result is typed Any because its public type follows the core element;
                // callers must check it before use.
                _result = coreUtilityTraceFunctionOutput.result.convertToPublic()!!
            }
            return _result
        }

    internal object Factory :
        WrappingFactory<CoreUtilityTraceFunctionOutput, UtilityTraceFunctionOutput>(::UtilityTraceFunctionOutput)
}
