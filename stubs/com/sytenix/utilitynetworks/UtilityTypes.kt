/*
 * Stand-in for the mapping SDK's public utility-network types: trace functions, comparison
 * operators and trace results, each wrapping the core value it was made from.
 */
package com.sytenix.utilitynetworks

import com.sytenix.internal.jni.CoreUtilityAttributeComparisonOperator
import com.sytenix.internal.jni.CoreUtilityElementTraceResult
import com.sytenix.internal.jni.CoreUtilityFunctionTraceResult
import com.sytenix.internal.jni.CoreUtilityGeometryTraceResult
import com.sytenix.internal.jni.CoreUtilityTraceFunction
import com.sytenix.internal.jni.CoreUtilityTraceResult
import com.sytenix.internal.wrapping.WrappingFactory

public class UtilityTraceFunction internal constructor(internal val coreUtilityTraceFunction: CoreUtilityTraceFunction) {
    internal object Factory : WrappingFactory<CoreUtilityTraceFunction, UtilityTraceFunction>(::UtilityTraceFunction)
}

public enum class UtilityAttributeComparisonOperator(internal val coreUtilityAttributeComparisonOperator: CoreUtilityAttributeComparisonOperator) {
    Equal(CoreUtilityAttributeComparisonOperator.EQUAL),
    NotEqual(CoreUtilityAttributeComparisonOperator.NOTEQUAL),
    GreaterThan(CoreUtilityAttributeComparisonOperator.GREATERTHAN),
    LessThan(CoreUtilityAttributeComparisonOperator.LESSTHAN);

    internal object Factory {
        fun convertToPublic(core: CoreUtilityAttributeComparisonOperator): UtilityAttributeComparisonOperator =
            entries.first { it.coreUtilityAttributeComparisonOperator == core }
    }
}

public abstract class UtilityTraceResult internal constructor(internal val coreUtilityTraceResult: CoreUtilityTraceResult)

public class UtilityElementTraceResult internal constructor(core: CoreUtilityElementTraceResult) : UtilityTraceResult(core) {
    internal object Factory : WrappingFactory<CoreUtilityElementTraceResult, UtilityElementTraceResult>(::UtilityElementTraceResult)
}

public class UtilityFunctionTraceResult internal constructor(core: CoreUtilityFunctionTraceResult) : UtilityTraceResult(core) {
    internal object Factory : WrappingFactory<CoreUtilityFunctionTraceResult, UtilityFunctionTraceResult>(::UtilityFunctionTraceResult)
}

public class UtilityGeometryTraceResult internal constructor(core: CoreUtilityGeometryTraceResult) : UtilityTraceResult(core) {
    internal object Factory : WrappingFactory<CoreUtilityGeometryTraceResult, UtilityGeometryTraceResult>(::UtilityGeometryTraceResult)
}
