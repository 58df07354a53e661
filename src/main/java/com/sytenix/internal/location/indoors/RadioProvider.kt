/*
 * Scans Bluetooth LE advertisements and publishes what it decodes through three StateFlows:
 * iBeacon readings, optional service data, and warnings. start checks permission and adapter
 * state, starts an unfiltered low-latency scan with this object as its own ScanCallback, and
 * schedules a timer that stops and restarts the scan every five minutes. stop cancels that timer
 * and ends the scan. Each onScanResult parses the raw advertisement bytes with
 * IBeacon.fromScanRecord and, when enabled, collects service data entries. Scan failures and
 * restart errors never throw to callers; they are posted to the warning flow instead.
 */
package com.sytenix.internal.location.indoors

import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.ParcelUuid
import com.sytenix.ArcGISEnvironment
import com.sytenix.internal.androidextensions.checkPermissions
import com.sytenix.internal.jni.CoreSensorType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.nio.ByteBuffer
import java.time.Instant
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Provider to get Bluetooth messages from a device
 */
internal class RadioProvider(private val context: Context, private val serviceDataEnabled: Boolean = false) : ScanCallback() {

    /**
     * lazy caches the first result, including null, so a scanner that was missing at first access
     * stays null for this instance.
     */
    private val bluetoothLeScanner by lazy { bluetoothAdapter?.bluetoothLeScanner }

    private val bluetoothAdapter by lazy { bluetoothManager?.adapter }

    /**
     * Uses the application context from ArcGISEnvironment, not the constructor context; if that is
     * unset the whole chain resolves to null and start reports that the adapter is not available.
     */
    private val bluetoothManager by lazy { ArcGISEnvironment.applicationContext?.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager }

    @Suppress("MayBeConstant")
    private val scanMode = ScanSettings.SCAN_MODE_LOW_LATENCY

    /**
     * Created by start and cancelled by stop; its thread is not a daemon, so it keeps running
     * until cancelled.
     */
    private var restartScanTimer: Timer? = null
    @Suppress("MayBeConstant")
    private val restartInterval = 5 * 60 * 1000L // five minutes in milliseconds

    // region iBeaconDataReceived Flow
    // Backing property to avoid exposing setters to external classes.
    private val _iBeaconDataReceived: MutableStateFlow<IBeaconData?> = MutableStateFlow(null)

    // Public property to expose the StateFlow while hiding the setter
    val iBeaconDataReceived: StateFlow<IBeaconData?>
        get() = _iBeaconDataReceived.asStateFlow()
    // endregion

    // region serviceDataReceived Flow
    // Backing property to avoid exposing setters to external classes.
    private val _serviceDataReceived: MutableStateFlow<ServiceData?> = MutableStateFlow(null)

    // Public property to expose the StateFlow while hiding the setter
    val serviceDataReceived: StateFlow<ServiceData?>
        get() = _serviceDataReceived.asStateFlow()

    // endregion

    // region warning Flow
    // Backing property to avoid exposing setters to external classes.
    private val _warning: MutableStateFlow<Throwable?> = MutableStateFlow(null)

    // Public property to expose the StateFlow while hiding the setter
    val warning: StateFlow<Throwable?>
        get() = _warning.asStateFlow()

    // endregion

    fun start() : Result<Unit> {
        // The explicit returns below leave start directly, so their failures and startScanning's
        // result bypass onFailure; only thrown exceptions, such as a failed permission check, pass
        // through it.
        return runCatching {
            CoreSensorType.IBEACON.checkPermissions(context).getOrThrow()

            // Check if Bluetooth is available
            if (bluetoothAdapter == null)
                return Result.failure(IllegalStateException("BluetoothAdapter is not available."))

            // check if Bluetooth is on
            if(bluetoothAdapter?.isEnabled != true) {
                // On API 31 and later a disabled adapter is a failure; on 30 and below enable() is
                // requested and scanning proceeds without waiting for the adapter to turn on.
                if (Build.VERSION.SDK_INT > 30)
                    return Result.failure(IllegalStateException("Bluetooth is not enabled."))
                else bluetoothAdapter?.enable()
            }

            // periodically restart scanning
            restartScanTimer = Timer("RestartScanTimer", false).apply {
                // The task runs on the timer's own thread, so restarts and the warnings they post
                // happen off the caller's thread.
                scheduleAtFixedRate(object : TimerTask() {
                    override fun run() {
                        restartScanning()
                    }
                }, restartInterval, restartInterval)
            }

            // A scan that fails to start also stops the timer, since no stop call will follow.
            return startScanning().onFailure { restartScanTimer?.cancel() }
        }.onFailure {
            // cancellation is not turned into a failed result
            if (it is CancellationException) throw it
        }
    }

    private fun startScanning(): Result<Unit> {
        // Reached from start and from every timer or failure restart, so it reports a missing
        // scanner as a result rather than throwing.
        if (bluetoothLeScanner == null)
            return Result.failure(IllegalStateException("BluetoothScanner is not available."))

        // build and start scanning
        val scanSettings = ScanSettings.Builder()
            .setScanMode(scanMode)
            .setReportDelay(0) // report all results immediately
            .build()

        return runCatching {
            // A null filter list reports every advertisement in range, not only iBeacons; results
            // arrive through this object's ScanCallback overrides.
            bluetoothLeScanner!!.startScan(null, scanSettings, this)
        }
    }

    private fun restartScanning() {
        // First stop the existing scan, then start a new one.
        stopScanning().onFailure {
            // A stop error is reported but does not prevent the new scan from being attempted.
            _warning.value = Exception("An error occurred in stopScanning() while restarting Bluetooth scanning: $it")
        }

        startScanning().onFailure {
            _warning.value = Exception("An error occurred in startScanning() while restarting Bluetooth scanning: $it")
        }
    }

    private fun stopScanning(): Result<Unit> {
        if (bluetoothLeScanner == null || bluetoothAdapter == null) {
            // With no scanner or adapter no scan can be running, so stopping counts as success.
            return Result.success(Unit)
        }

        return runCatching {
            bluetoothLeScanner!!.stopScan(this)
        }
    }

    fun stop() : Result<Unit> {
        // Cancelling first keeps a pending timer run from starting the scan again after it is
        // stopped.
        restartScanTimer?.cancel()
        return stopScanning()
    }


    // region scanCallback
    override fun onScanResult(callbackType: Int, result: ScanResult?) {
        super.onScanResult(callbackType, result)

        result ?: return

        val scanRecord = result.scanRecord ?: return

        // StateFlow skips a value equal to the current one; the timestamp is part of each data
        // class's equality, so repeated readings from one beacon still emit when taken at
        // different instants.
        val scanFinishedTimestamp = Instant.now()
        val rssi = result.rssi
        val txPower = result.txPower

        // Check for iBeacon data
        val scanBytes = scanRecord.bytes
        // Null for records that are too short or lack the pattern, so other advertisements go
        // straight to the service data check.
        val beacon = IBeacon.fromScanRecord(scanBytes)
        if (beacon != null) {
            // For major 1 and minor 2 the name is the UUID followed by ".1.2", with hex digits
            // uppercased; Locale.ROOT keeps that independent of device language.
            _iBeaconDataReceived.value = IBeaconData(scanFinishedTimestamp,
                "${beacon.uuid}.${beacon.major}.${beacon.minor}".uppercase(Locale.ROOT),
                rssi,
                txPower);
        }

        // Check for service data
        if (serviceDataEnabled) {
            // Returning here ends only the service data part; the iBeacon update above has already
            // been made.
            val serviceData = scanRecord.serviceData ?: return

            // keep only entries with a UUID and non-empty data
            val serviceAddresses =
                serviceData.filter { it.key != null && it.key.uuid != null && it.value != null && it.value.isNotEmpty() }
            if (serviceAddresses.isNotEmpty()) {
                _serviceDataReceived.value = ServiceData(scanFinishedTimestamp, serviceAddresses, rssi)
            }
        }
    }

    override fun onScanFailed(errorCode: Int) {
        super.onScanFailed(errorCode)
        // The warning is posted before the restart, so any restart error then replaces it in the
        // same flow.
        _warning.value = Exception("Bluetooth scanning failed with error code $errorCode")

        // Attempt to restart scanning.
        restartScanning()
    }

    /**
     * Only forwards to the base class; individual results are handled in onScanResult.
     */
    override fun onBatchScanResults(results: MutableList<ScanResult>?) {
        super.onBatchScanResults(results)
    }
    // endregion

    data class ServiceData(val scanFinishedTimestamp: Instant, val data: Map<ParcelUuid, ByteArray>, val rssi: Int)

    data class IBeaconData(val scanFinishedTimestamp: Instant, val name: String, val rssi: Int, val txPower: Int)

    data class IBeacon(val major: Int = 0, val minor: Int = 0, val uuid: String? = null, val txPower: Int = 0) {
        companion object {
            // Apple's UUID/Beacon code.
            private val IBEACON_PATTERN = byteArrayOf(0x4C, 0x00, 0x02, 0x15)
            /**
             * Offsets passed to getByteBuffer are relative to this index, so an offset of 4 reads
             * array index 9.
             */
            private const val BYTE_START_POSITION = 5
            private const val MAX_NUMBER_OF_MINOR_MAJOR = 65536
            /**
             * Absolute index of the signed transmit power byte; a record needs at least 30 bytes
             * to reach it.
             */
            private const val TX_POWER_POSITION = 29

            fun fromScanRecord(scanRecord: ByteArray): IBeacon? {
                // A record too short to hold the iBeacon fields is not an iBeacon.
                if (scanRecord.size <= TX_POWER_POSITION) {
                    return null
                }

                // Check if this is an iBeacon by comparing the bytes that follow the record's start
                // with the iBeacon pattern.
                val companyIdStartPosition = BYTE_START_POSITION
                // Compares indices 5 through 8; copyOfRange excludes the end index 9.
                val companyIdEndPosition = companyIdStartPosition + 4
                val companyId = scanRecord.copyOfRange(companyIdStartPosition, companyIdEndPosition)
                if (!companyId.contentEquals(IBEACON_PATTERN)) {
                    return null
                }

                // With the offset of 5, the UUID halves come from indices 9–16 and 17–24, read
                // big-endian, ByteBuffer's default order.
                val uuidMost = scanRecord.getByteBuffer(4, 4 + 8).long
                val uuidLeast = scanRecord.getByteBuffer(12, 12 + 8).long


                // Major comes from indices 25–26 and minor from 27–28, each read as a signed
                // 16-bit short.
                var major = scanRecord.getByteBuffer(20, 20 + 2).short.toInt()
                var minor = scanRecord.getByteBuffer(22, 22 + 2).short.toInt()

                // Apple uses unsigned values for major and minor so we should respect that.
                if (major < 0) {
                    // For example, bytes FF FF read as -1 and become 65535.
                    major += MAX_NUMBER_OF_MINOR_MAJOR
                }
                if (minor < 0) {
                    minor += MAX_NUMBER_OF_MINOR_MAJOR
                }
                val uuid = UUID(uuidMost, uuidLeast).toString()

                val manufacturerData = scanRecord[TX_POWER_POSITION]
                // The byte widens as a signed value, so 0xC5 becomes -59.
                val txPower = manufacturerData.toInt()

                return IBeacon(major, minor, uuid, txPower)
            }

            private fun ByteArray.getByteBuffer(from: Int, to: Int): ByteBuffer {
                // The buffer is as large as the whole array, but only to - from bytes are copied;
                // flip sets the limit to that count so reads start at position zero. The length
                // check in fromScanRecord keeps every source index used here within the array.
                val buffer = ByteBuffer.allocate(this.size)
                buffer.put(this, BYTE_START_POSITION + from, to - from)
                buffer.flip()
                return buffer
            }
        }
    }
}
