/*
 * Chooses the public trace-result wrapper by reading the core object's objectType tag. It then
 * downcasts the core object and hands it to that subtype's own Factory. The class is open so it
 * can be extended.
 */
package com.sytenix.utilitynetworks

import com.sytenix.internal.jni.CoreUtilityElementTraceResult
import com.sytenix.internal.jni.CoreUtilityFunctionTraceResult
import com.sytenix.internal.jni.CoreUtilityGeometryTraceResult
import com.sytenix.internal.jni.CoreUtilityTraceResult
import com.sytenix.internal.jni.CoreUtilityTraceResultObjectType
import com.sytenix.internal.wrapping.ArcGISFactory

/**
 * Converts a core trace result to the matching public [UtilityTraceResult] subtype.
 */
internal open class UtilityTraceResultFactory : ArcGISFactory<CoreUtilityTraceResult, UtilityTraceResult>() {
    /**
     * For example, a core result tagged UTILITYGEOMETRYTRACERESULT is cast to
     * CoreUtilityGeometryTraceResult and wrapped as UtilityGeometryTraceResult. Null input, or any
     * tag other than the three handled, returns null instead of throwing.
     */
    override fun convertToPublic(coreObject: CoreUtilityTraceResult?): UtilityTraceResult? =
        when {
            coreObject == null -> null
            // This cast relies on objectType matching the core object's real class; a mismatch
            // would throw ClassCastException.
            coreObject.objectType == CoreUtilityTraceResultObjectType.UTILITYELEMENTTRACERESULT -> UtilityElementTraceResult.Factory.convertToPublic(coreObject as CoreUtilityElementTraceResult)!!
            coreObject.objectType == CoreUtilityTraceResultObjectType.UTILITYFUNCTIONTRACERESULT -> UtilityFunctionTraceResult.Factory.convertToPublic(coreObject as CoreUtilityFunctionTraceResult)!!
            coreObject.objectType == CoreUtilityTraceResultObjectType.UTILITYGEOMETRYTRACERESULT -> UtilityGeometryTraceResult.Factory.convertToPublic(coreObject as CoreUtilityGeometryTraceResult)!!
            else -> null
        }
}
