/*
 * Stand-in for the mapping SDK's native core objects used by geotriggers, utility networks, popups,
 * indoor positioning and HTTP: plain holders of the values and type tags they are given.
 */
package com.sytenix.internal.jni

import okhttp3.MediaType

public enum class CoreFenceParametersType { FEATUREFENCEPARAMETERS, GRAPHICSOVERLAYFENCEPARAMETERS, GRAPHICFENCEPARAMETERS }
public open class CoreFenceParameters(public val objectType: CoreFenceParametersType)
public class CoreFeatureFenceParameters : CoreFenceParameters(CoreFenceParametersType.FEATUREFENCEPARAMETERS)
public class CoreGraphicsOverlayFenceParameters : CoreFenceParameters(CoreFenceParametersType.GRAPHICSOVERLAYFENCEPARAMETERS)
public class CoreGraphicFenceParameters : CoreFenceParameters(CoreFenceParametersType.GRAPHICFENCEPARAMETERS)

public enum class CoreUtilityTraceResultObjectType { UTILITYELEMENTTRACERESULT, UTILITYFUNCTIONTRACERESULT, UTILITYGEOMETRYTRACERESULT }
public open class CoreUtilityTraceResult(public val objectType: CoreUtilityTraceResultObjectType)
public class CoreUtilityElementTraceResult : CoreUtilityTraceResult(CoreUtilityTraceResultObjectType.UTILITYELEMENTTRACERESULT)
public class CoreUtilityFunctionTraceResult : CoreUtilityTraceResult(CoreUtilityTraceResultObjectType.UTILITYFUNCTIONTRACERESULT)
public class CoreUtilityGeometryTraceResult : CoreUtilityTraceResult(CoreUtilityTraceResultObjectType.UTILITYGEOMETRYTRACERESULT)

/** A variant value as the native core passes it. */
public class CoreElement(public val value: Any?)
public class CoreUtilityTraceFunction(public val functionType: String)
public enum class CoreUtilityAttributeComparisonOperator { EQUAL, NOTEQUAL, GREATERTHAN, LESSTHAN }
public class CoreUtilityTraceFunctionBarrier(
    public val traceFunction: CoreUtilityTraceFunction,
    public val comparisonOperator: CoreUtilityAttributeComparisonOperator,
    public val value: CoreElement
)
public class CoreUtilityTraceFunctionOutput(public val function: CoreUtilityTraceFunction, public val result: CoreElement)

public enum class CorePopupDateFormat {
    DAYSHORTMONTHYEAR, LONGDATE, LONGMONTHDAYYEAR, LONGMONTHYEAR, SHORTDATE, SHORTDATELE, SHORTDATELELONGTIME,
    SHORTDATELELONGTIME24, SHORTDATELESHORTTIME, SHORTDATELESHORTTIME24, SHORTDATELONGTIME, SHORTDATELONGTIME24,
    SHORTDATESHORTTIME, SHORTDATESHORTTIME24, SHORTMONTHYEAR, YEAR, DAYSHORTMONTHYEARLONGTIME,
    DAYSHORTMONTHYEARLONGTIME24, DAYSHORTMONTHYEARSHORTTIME, DAYSHORTMONTHYEARSHORTTIME24, LONGDATELONGTIME,
    LONGDATELONGTIME24, LONGDATESHORTTIME, LONGDATESHORTTIME24, LONGMONTHDAYYEARLONGTIME,
    LONGMONTHDAYYEARLONGTIME24, LONGMONTHDAYYEARSHORTTIME, LONGMONTHDAYYEARSHORTTIME24, UNKNOWN
}

public enum class CoreSensorType { IBEACON }

public enum class CoreHTTPOperation { GET, POST, RAWPOST, MULTIPARTPOST }

/** The native side of a file download: holds the path, progress and the reported outcome. */
public class CoreFileRequest(public val filePath: String) {
    public var totalBytesToReceive: Long = 0
    public var currentBytesReceived: Long = 0
    public var statusCode: Int? = null
        private set
    public var error: Throwable? = null
        private set

    public fun handleResponseWithResponse(
        data: ByteArray?, etag: String, contentType: MediaType?, statusCode: Int, error: Throwable?, headers: Map<String, String>?
    ) {
        this.statusCode = statusCode
        this.error = error
    }
}
