/*
 * Runs the ArcGIS Runtime start-up once per process on a background coroutine. It sets the
 * environment's application context and applies a license key when one is set. It then saves to
 * prefs whether the active license allows production offline use, wires ArcGISOfflineTiles change
 * events into TileStore, and schedules two ImageryReviewJob runs. initialize returns at once; the
 * prefs flag reads false until the background work finishes and stays false if any step throws.
 */
package tech.telrilin.maps

import com.sytenix.ArcGISEnvironment
import com.sytenix.LicenseKey
import com.sytenix.LicenseLevel
import com.sytenix.LicenseStatus
import com.sytenix.LicenseType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * One-time ArcGIS Runtime bootstrap.
 *
 * Sets the application context, installs the license key if one is set, records whether the
 * license permits production ArcGIS offline use, hands [ArcGISOfflineTiles] a [TileStore] refresh
 * and schedules the imagery review jobs.
 */
object ArcGISRuntimeSetup {

    @Volatile private var started = false
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, and the IO dispatcher keeps
     * this work off the caller's thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Synchronized
    @JvmStatic
    fun initialize(library: Library) {
        // started is set under the lock before launching, so later calls return even if the first
        // run failed.
        if (started) return
        started = true
        // Default to "not licensed for production offline" until the license has been checked.
        library.prefs.edit()
            .putBoolean("arcgis-offline-production-enabled", false).apply()
        scope.launch {
            try {
                ArcGISEnvironment.applicationContext = library.context.applicationContext
                val licenseKey = "YOUR_ARCGIS_LICENSE_KEY"
                // A blank key skips licensing, and a key that LicenseKey.create turns into null is
                // ignored, leaving the current license in place.
                if (licenseKey.isNotBlank()) {
                    LicenseKey.create(licenseKey)?.let {
                        ArcGISEnvironment.setLicense(it)
                    }
                }
                // For example, a Valid Standard license of a non-Developer type gives true, while
                // a Valid Developer license at any level gives false.
                val license = ArcGISEnvironment.getLicense()
                // Production ArcGIS offline requires a valid, non-developer license at one of
                // these levels.
                val licensed = license.status == LicenseStatus.Valid &&
                    license.level in listOf(
                        LicenseLevel.Lite, LicenseLevel.Basic,
                        LicenseLevel.Standard, LicenseLevel.Advanced
                    ) &&
                    license.type != LicenseType.Developer
                library.prefs.edit()
                    .putBoolean("arcgis-offline-production-enabled", licensed).apply()

                val store = TileStore.get(library)
                val offline = ArcGISOfflineTiles.get(library)
                // Assigned before refresh() so that any change reported during that refresh
                // already reaches store.sourceChanged().
                offline.setOnChanged { store.sourceChanged() }
                offline.refresh()

                // Both variants are scheduled, one for each boolean flag value.
                ImageryReviewJob.schedule(library.context, false)
                ImageryReviewJob.schedule(library.context, true)
            } catch (e: Exception) {
                // Non-fatal: a failed bootstrap leaves offline ArcGIS features disabled.
                library.prefs.edit()
                    .putBoolean("arcgis-offline-production-enabled", false).apply()
            }
        }
    }
}
