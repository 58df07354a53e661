/*
 * Robolectric unit tests for the SDK's bridging code: HTTP requests turned into OkHttp requests,
 * core objects converted to their public types and back, helper-services JSON, popup date formats,
 * the rotate gesture recognizer and the radio provider's beacon parsing. Each test builds its
 * inputs directly and asserts on what the code under test returns or emits. The only shared state
 * is the three request fields, which no test changes. The test that changes the default locale
 * restores it in a finally block, so later tests see the locale they started with.
 */
package com.sytenix

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.view.MotionEvent
import com.sytenix.geotriggers.FenceParametersFactory
import com.sytenix.geotriggers.GraphicFenceParameters
import com.sytenix.http.internal.convertToPublic
import com.sytenix.http.internal.statusCode
import com.sytenix.http.internal.toOkHttp
import com.sytenix.httpcore.FilePart
import com.sytenix.httpcore.HttpOperation
import com.sytenix.httpcore.Response
import com.sytenix.httpcore.internal.HttpClientRequest
import com.sytenix.httpcore.internal.HttpField
import com.sytenix.internal.jni.*
import com.sytenix.internal.location.indoors.RadioProvider
import com.sytenix.mapping.layers.*
import com.sytenix.mapping.popup.PopupDateFormat
import com.sytenix.mapping.view.InteractionOptions
import com.sytenix.mapping.view.RotationChangeEvent
import com.sytenix.mapping.view.RotationChangeEvent.RotationStatus
import com.sytenix.mapping.view.internal.GestureState
import com.sytenix.mapping.view.internal.RotateGestureRecognizer
import com.sytenix.mapping.view.internal.ThresholdsAndTimeouts
import com.sytenix.portal.PortalHelperServices
import com.sytenix.utilitynetworks.*
import java.time.LocalDateTime
import java.util.Locale
import kotlin.math.PI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.Protocol
import okio.Buffer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SdkSourcesTest {
    /**
     * Shared request inputs: params shows up as "?f=json" on URL-carrying operations and as the
     * body "f=json" on a form POST, and the X-Token header is checked as "t".
     */
    private val url = "https://example.test/rest"
    private val params = listOf(HttpField("f", "json"))
    private val headers = listOf(HttpField("X-Token", "t"))

    /**
     * Writes the request body into an okio Buffer and reads it back as UTF-8; the !! fails on
     * requests without a body, so it is only used on the POST variants.
     */
    private fun body(request: okhttp3.Request) = Buffer().also { request.body!!.writeTo(it) }.readUtf8()

    @Test fun httpRequestsBecomeOkHttpRequests() {
        val get = HttpClientRequest(url, HttpOperation.Get, params, headers).toOkHttp()
        assertEquals("GET $url?f=json t", "${get.method} ${get.url} ${get.header("X-Token")}")

        // A POST keeps the bare URL and moves the same params into a FormBody.
        val post = HttpClientRequest(url, HttpOperation.Post, params, headers).toOkHttp()
        assertEquals("POST f=json t", "${post.method} ${body(post)} ${post.header("X-Token")}")
        assertTrue(post.body is FormBody)

        // A RawPost sends its bytes unchanged under the given content type, so the body reads "{}"
        // and the type prints "application/json".
        val raw = HttpClientRequest(url, HttpOperation.RawPost, rawData = "{}".toByteArray(), contentType = "application/json").toOkHttp()
        assertEquals("POST {} application/json", "${raw.method} ${body(raw)} ${raw.body!!.contentType()}")

        // Two parts are expected here, from the one form field in params plus the one file part,
        // and the file part must carry its filename.
        val multipart = HttpClientRequest(url, HttpOperation.MultipartPost, params,
            fileParts = listOf(FilePart("file", "a.txt", "abc".toByteArray(), "text/plain"))).toOkHttp()
        val parts = (multipart.body as MultipartBody).parts
        assertEquals(2, parts.size)
        assertTrue(body(multipart).contains("filename=\"a.txt\""))

        // HEAD keeps its params in the URL, as GET does.
        val head = HttpClientRequest(url, HttpOperation.Head, params).toOkHttp()
        assertEquals("HEAD $url?f=json", "${head.method} ${head.url}")

        // A GET too long for a URL is sent as a form POST to the bare URL.
        val long = HttpClientRequest(url, HttpOperation.Get, listOf(HttpField("q", "x".repeat(2100))), headers).toOkHttp()
        // After the switch to POST, the query is gone from the URL and the header is still
        // present.
        assertEquals("POST $url t", "${long.method} ${long.url} ${long.header("X-Token")}")
    }

    /**
     * statusCode reads the HTTP code from a successful Result, 204 here, and gives 0 for a failed
     * one.
     */
    @Test fun statusCodesAndOperationsConvert() {
        val ok: Response = okhttp3.Response.Builder().request(HttpClientRequest(url, HttpOperation.Get).toOkHttp())
            .protocol(Protocol.HTTP_1_1).code(204).message("No Content").build()
        assertEquals(204, Result.success(ok).statusCode)
        assertEquals(0, Result.failure<Response>(java.io.IOException()).statusCode)
        assertEquals(HttpOperation.MultipartPost, CoreHTTPOperation.MULTIPARTPOST.convertToPublic())
        assertEquals(HttpOperation.Get, CoreHTTPOperation.GET.convertToPublic())
    }

    /**
     * Each core layer must come back as the public type named beside it. A null input gives null,
     * and the plain CoreServiceImageTiledLayer has no public type, so it also gives null.
     */
    @Test fun coreLayersBecomePublicLayersOfTheirType() {
        assertTrue(LayerFactory().convertToPublic(CoreFeatureLayer()) is FeatureLayer)
        assertTrue(LayerFactory().convertToPublic(CoreWebTiledLayer()) is WebTiledLayer)
        assertTrue(LayerFactory().convertToPublic(CoreImageTiledLayer()) is CustomTiledLayer)
        assertNull(LayerFactory().convertToPublic(null))
        assertTrue(ImageTiledLayerFactory().convertToPublic(CoreBingMapsLayer()) is BingMapsLayer)
        assertTrue(ImageTiledLayerFactory().convertToPublic(CoreWMTSLayer()) is WmtsLayer)
        assertTrue(ServiceImageTiledLayerFactory().convertToPublic(CoreOpenStreetMapLayer()) is OpenStreetMapLayer)
        assertNull(ServiceImageTiledLayerFactory().convertToPublic(CoreServiceImageTiledLayer()))
        val core = CoreArcGISTiledLayer()
        // assertSame proves the public wrapper holds the very core instance it was given, not a
        // copy.
        assertSame(core, LayerFactory().convertToPublic(core)!!.coreLayer)
    }

    @Test fun fenceParametersAndTraceResultsConvert() {
        assertTrue(FenceParametersFactory().convertToPublic(CoreGraphicFenceParameters()) is GraphicFenceParameters)
        assertNull(FenceParametersFactory().convertToPublic(null))
        assertTrue(UtilityTraceResultFactory().convertToPublic(CoreUtilityFunctionTraceResult()) is UtilityFunctionTraceResult)
        assertTrue(UtilityTraceResultFactory().convertToPublic(CoreUtilityGeometryTraceResult()) is UtilityGeometryTraceResult)
    }

    /**
     * A barrier built on the public side stores its operator as the core enum and wraps the value
     * in a CoreElement, so value.value is 5. One built from core reads back the unwrapped 2.5 and
     * the function type "Min".
     */
    @Test fun traceBarriersAndOutputsReadTheirCore() {
        val function = UtilityTraceFunction.Factory.convertToPublic(CoreUtilityTraceFunction("Add"))!!
        val barrier = UtilityTraceFunctionBarrier(function, UtilityAttributeComparisonOperator.GreaterThan, 5)
        assertEquals(CoreUtilityAttributeComparisonOperator.GREATERTHAN, barrier.coreUtilityTraceFunctionBarrier.comparisonOperator)
        assertEquals(5, barrier.coreUtilityTraceFunctionBarrier.value.value)
        val fromCore = UtilityTraceFunctionBarrier(CoreUtilityTraceFunctionBarrier(CoreUtilityTraceFunction("Min"),
            CoreUtilityAttributeComparisonOperator.NOTEQUAL, CoreElement(2.5)))
        assertEquals(UtilityAttributeComparisonOperator.NotEqual, fromCore.comparisonOperator)
        assertEquals(2.5, fromCore.value)
        assertEquals("Min", fromCore.traceFunction.coreUtilityTraceFunction.functionType)
        val output = UtilityTraceFunctionOutput(CoreUtilityTraceFunctionOutput(CoreUtilityTraceFunction("Count"), CoreElement(7)))
        assertEquals(7, output.result)
        assertEquals("Count", output.function.coreUtilityTraceFunction.functionType)
    }

    /**
     * The geometry object's url is flattened to a string, the geocode array of objects to a list
     * of URLs, and the unknown key is ignored. A missing route reads as null and is left out by
     * toJson, and the result round-trips to an equal object. Malformed JSON "{", or geometry given
     * as a bare string instead of an object, gives null.
     */
    @Test fun portalHelperServicesReadAndWriteJson() {
        val services = PortalHelperServices.fromJsonOrNull(
            """{"geometry":{"url":"https://g"},"geocode":[{"url":"https://a"}],"unknown":1}""")!!
        assertEquals("https://g", services.geometry)
        assertEquals(listOf("https://a"), services.geocode)
        assertNull(services.route)
        assertEquals(services, PortalHelperServices.fromJsonOrNull(services.toJson()))
        assertFalse(services.toJson().contains("route"))
        assertNull(PortalHelperServices.fromJsonOrNull("{"))
        assertNull(PortalHelperServices.fromJsonOrNull("""{"geometry":"https://g"}"""))
    }

    /**
     * The formatter follows the default locale when it formats. Under Germany the long pattern
     * gives "03.02.2001 14:05:09"; under US the short date puts the month first, giving
     * "02/03/2001".
     */
    @Test fun popupDateFormatsConvertAndFormat() {
        val format = PopupDateFormat.Factory.convertToPublic(CorePopupDateFormat.SHORTDATELELONGTIME24)
        assertSame(PopupDateFormat.ShortDateLeLongTime24, format)
        assertEquals(CorePopupDateFormat.SHORTDATELELONGTIME24, format.corePopupDateFormat)
        val time = LocalDateTime.of(2001, 2, 3, 14, 5, 9)
        val default = Locale.getDefault()
        try {
            Locale.setDefault(Locale.GERMANY)
            assertEquals("03.02.2001 14:05:09", format.formatter.format(time))
            Locale.setDefault(Locale.US)
            assertEquals("02/03/2001", PopupDateFormat.ShortDate.formatter.format(time))
        } finally { Locale.setDefault(default) }
    }

    /**
     * Builds a MotionEvent with pointer ids 0 to n-1 at the given coordinates, with zero down and
     * event times.
     */
    private fun touch(action: Int, vararg points: Pair<Float, Float>): MotionEvent {
        val properties = Array(points.size) { MotionEvent.PointerProperties().apply { id = it } }
        val coords = Array(points.size) { MotionEvent.PointerCoords().apply { x = points[it].first; y = points[it].second } }
        return MotionEvent.obtain(0, 0, action, points.size, properties, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
    }

    /**
     * Trace: the pointers start at (0,0) and (100,0). Moving the second pointer to (100,5) turns
     * the line by atan(5/100), about 0.05 rad, and emits nothing. (100,100) is π/4 from the start
     * and gives Start with delta −π/4. (0,100) turns it another π/4 and gives Rotating. ACTION_UP
     * gives End with delta 0.
     */
    @Test fun twoFingersTurningPastTheThresholdRotate() {
        val state = GestureState().apply { hasAnyPointerMoved = true }
        val recognizer = RotateGestureRecognizer(state, ThresholdsAndTimeouts(0.1f), InteractionOptions())
        val events = mutableListOf<RotationChangeEvent>()
        // Dispatchers.Unconfined runs the collector inside each onTouch emission, so events can be
        // checked right after a call; the job is cancelled before the final asserts.
        val job = CoroutineScope(Dispatchers.Unconfined).launch { recognizer.onRotationChange.collect { events += it } }
        recognizer.onTouch(touch(MotionEvent.ACTION_DOWN, 0f to 0f))
        // ACTION_POINTER_DOWN for pointer index 1 needs that index shifted into the pointer-index
        // bits of the action.
        recognizer.onTouch(touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0f to 0f, 100f to 0f))
        recognizer.onTouch(touch(MotionEvent.ACTION_MOVE, 0f to 0f, 100f to 5f))
        assertTrue(events.isEmpty())
        recognizer.onTouch(touch(MotionEvent.ACTION_MOVE, 0f to 0f, 100f to 100f))
        recognizer.onTouch(touch(MotionEvent.ACTION_MOVE, 0f to 0f, 0f to 100f))
        recognizer.onTouch(touch(MotionEvent.ACTION_UP, 0f to 0f, 0f to 100f))
        job.cancel()
        assertEquals(listOf(RotationStatus.Start, RotationStatus.Rotating, RotationStatus.End), events.map { it.status })
        listOf(-PI / 4, -PI / 4, 0.0).zip(events).forEach { (delta, event) -> assertEquals(delta, event.delta, 1e-6) }
        // A recognized rotation leaves the shared GestureState marked so that this gesture neither
        // flings nor tilts.
        assertTrue(state.shouldNotFling && state.shouldNotTilt)
    }

    /**
     * start fails with a SecurityException until BLUETOOTH_SCAN and fine location are granted and
     * the adapter is enabled. applicationContext is set before the provider is built.
     */
    @Test fun radioProviderTurnsScanRecordsIntoBeacons() {
        val context = RuntimeEnvironment.getApplication()
        ArcGISEnvironment.applicationContext = context
        val provider = RadioProvider(context)
        assertTrue(provider.start().exceptionOrNull() is SecurityException)
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        assertTrue(provider.start().isSuccess)

        // The record is 30 bytes: 9 fixed leading bytes, 16 generated bytes (index times 17) and 5
        // fixed trailing bytes.
        val record = byteArrayOf(2, 1, 6, 26, -1, 0x4C, 0, 2, 0x15) + ByteArray(16) { (it * 17).toByte() } +
            byteArrayOf(0, 1, -1, -1, -59)
        provider.onScanResult(0, ScanResult(null, ScanRecord.parseFromBytes(record), -70, 0))
        // The expected value borrows its timestamp from the received value, since that time isn't
        // known in advance. The identifier string, the RSSI of −70 taken from the ScanResult, and
        // 127 are compared exactly.
        assertEquals(RadioProvider.IBeaconData(provider.iBeaconDataReceived.value!!.scanFinishedTimestamp,
            "00112233-4455-6677-8899-AABBCCDDEEFF.1.65535", -70, 127), provider.iBeaconDataReceived.value)
        // A copy one byte short of the full record yields no beacon.
        assertNull(RadioProvider.IBeacon.fromScanRecord(record.copyOf(29)))
        assertTrue(provider.stop().isSuccess)
    }
}
