/*
 * Serves raster map tiles from one local ArcGIS tile package under the library root, checks the
 * package before use and follows changes to it on disk. File observers, plus a stat comparison on
 * each tile or status request, call refresh. refresh bumps an epoch, clears the snapshot and the
 * byte cache, and starts an asynchronous load. The load hashes and checks the package and
 * publishes a Snapshot only if its epoch and stat still match. best then answers tile requests
 * from that snapshot and falls back to coarser levels, while lock guards the shared state that
 * volatile fields expose for reads.
 */
package tech.telrilin.maps

import android.graphics.BitmapFactory
import android.os.FileObserver
import android.os.Looper
import android.system.Os
import android.util.LruCache
import com.sytenix.ArcGISEnvironment
import com.sytenix.LicenseLevel
import com.sytenix.LicenseStatus
import com.sytenix.LicenseType
import com.sytenix.arcgisservices.TileKey
import com.sytenix.mapping.layers.TileCache
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipFile
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

class ArcGISOfflineTiles private constructor(private val library: Library) {
    /**
     * Result of best: scale is how many requested tiles span one source tile per axis, and quality
     * is how many source pixels cover one requested tile per axis.
     */
    class Tile(
        @JvmField val bytes: ByteArray,
        @JvmField val sourceZ: Int,
        @JvmField val pixels: Int,
        @JvmField val scale: Double,
        @JvmField val quality: Double,
        @JvmField val fingerprint: String
    )

    /**
     * Immutable result of one successful load; stat ties it to the file identity it was built
     * from, and epoch ties it to the refresh that started that load.
     */
    private data class Snapshot(
        val cache: TileCache,
        val stat: String,
        val sha: String,
        val metadata: String,
        val levels: List<Int>,
        val epoch: Long
    )

    private val file = File(library.root, "arcgis/PyinOoLwin.tpkx")
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lock = Any()
    /**
     * sizeOf makes the 16 MiB limit count bytes rather than entries; keys are "level/x/y" and
     * refresh empties the cache so bytes from an older package are not served.
     */
    private val tileBytes = object : LruCache<String, ByteArray>(16 * 1024 * 1024) {
        override fun sizeOf(key: String, value: ByteArray): Int = value.size
    }
    @Volatile private var snapshot: Snapshot? = null
    /**
     * Raised on each accepted refresh; a load or snapshot whose epoch no longer matches is
     * discarded.
     */
    @Volatile private var epoch = 0L
    @Volatile private var onChanged: Runnable? = null
    @Volatile private var state = "loading"
    @Volatile private var reason = ""
    /**
     * Stat string last acted on; comparing a fresh stat() with it lets readers notice a changed
     * package without waiting for a file event.
     */
    @Volatile private var observedStat = ""
    /**
     * Preview builds skip the production license check in load, best and status.
     */
    private val preview = BuildConfig.APPLICATION_ID.endsWith(".arcgispreview")
    private var packageWatcher: FileObserver? = null
    /**
     * Needed because watchPackageDirectory creates no observer while the arcgis directory is
     * absent, so creating or moving that directory has to rebuild it.
     */
    private val rootWatcher = object : FileObserver(library.root.absolutePath, WATCH_EVENTS) {
        override fun onEvent(event: Int, path: String?) {
            if (path == "arcgis") { watchPackageDirectory(); refresh(true) }
        }
    }

    /**
     * Watching starts before the first refresh, so an edit made after that stat is taken still
     * produces an event.
     */
    init {
        rootWatcher.startWatching()
        watchPackageDirectory()
        refresh()
    }

    /**
     * A non-null listener fires once at once, so the caller can read the current status; null only
     * clears it.
     */
    fun setOnChanged(listener: Runnable?) { onChanged = listener; if (listener != null) changed() }
    /**
     * The listener runs on the IO scope, not on the caller's thread, and its exceptions are
     * swallowed.
     */
    private fun changed() { scope.launch { try { onChanged?.run() } catch (_: Exception) {} } }

    @Synchronized
    private fun watchPackageDirectory() {
        // Synchronized because both watchers can call this; the old observer is stopped first so
        // only one package observer stays active.
        packageWatcher?.stopWatching()
        packageWatcher = file.parentFile?.takeIf { it.isDirectory }?.let { _ ->
            object : FileObserver(file.parent!!, WATCH_EVENTS) {
                override fun onEvent(event: Int, path: String?) { if (path == file.name) refresh(true) }
            }.also { it.startWatching() }
        }
    }

    fun refresh() = refresh(false)

    private fun refresh(force: Boolean) {
        val current = stat()
        synchronized(lock) {
            // An unforced refresh with an unchanged stat is ignored unless the state is error, so
            // a failed load is retried on the next refresh.
            if (!force && current == observedStat &&
                state in listOf("loading", "ready", "missing")) return
            observedStat = current
            epoch++
            val requestedEpoch = epoch
            // Until the new load publishes, best returns null because both the snapshot and the
            // cached bytes are gone.
            snapshot = null
            tileBytes.evictAll()
            reason = ""
            if (current == "missing") {
                state = "missing"
            } else {
                state = "loading"
                // The captured epoch lets a later refresh invalidate this load.
                scope.launch { load(current, requestedEpoch) }
            }
        }
        changed()
    }

    // Identity of the package file on disk; any replacement or rewrite changes it.
    private fun stat(): String = try {
        val stat = Os.stat(file.absolutePath)
        if (!file.isFile) "missing" else {
            "${file.absolutePath}|${stat.st_dev}|${stat.st_ino}|${stat.st_size}|" +
                "${stat.st_mtime}|${stat.st_ctime}|${file.lastModified()}"
        }
    } catch (_: Exception) { "missing" }

    /**
     * True only for a valid, non-developer license at one of the four listed levels; any exception
     * while reading the license counts as unlicensed.
     */
    fun productionLicensed(): Boolean = try {
        val license = ArcGISEnvironment.license
        license.status == LicenseStatus.Valid &&
            license.level in listOf(
                LicenseLevel.Lite, LicenseLevel.Basic, LicenseLevel.Standard, LicenseLevel.Advanced
            ) && license.type != LicenseType.Developer
    } catch (_: Exception) { false }

    private suspend fun load(expectedStat: String, loadingEpoch: Long) {
        try {
            ArcGISEnvironment.applicationContext = library.context.applicationContext
            if (!preview && !productionLicensed()) throw IllegalStateException("sdk-production-license-required")
            // The package is hashed in 1 MiB chunks, so the whole file is never held in memory.
            val digest = MessageDigest.getInstance("SHA-256")
            file.inputStream().buffered().use { input ->
                val buffer = ByteArray(1024 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            val sha = digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
            // Stat is taken again so the digest describes the same file identity as expectedStat.
            if (stat() != expectedStat) throw IllegalStateException("package-changed-during-hash")

            val root = ZipFile(file).use { zip ->
                val entry = zip.getEntry("root.json") ?: throw IllegalStateException("package-root-metadata-missing")
                // Limits root.json to 1 MiB; an entry size of 0 or -1 (unknown) is rejected too.
                if (entry.size !in 1..1_048_576) throw IllegalStateException("invalid-root-metadata-size")
                JSONObject(zip.getInputStream(entry).bufferedReader().use { it.readText() })
            }

            val cache = TileCache(file.absolutePath)
            cache.load().getOrThrow()
            val info = cache.tileInfo ?: throw IllegalStateException("tile-info-missing")
            val wkid = info.spatialReference.wkid
            if (wkid !in listOf(3857, 102100, 102113)) throw IllegalStateException("unsupported-spatial-reference")
            if (info.tileWidth != 256 || info.tileHeight != 256) throw IllegalStateException("unsupported-tile-dimensions")
            if (!(abs(info.origin.x + EARTH) < .01) || !(abs(info.origin.y - EARTH) < .01)) {
                throw IllegalStateException("unsupported-tile-origin")
            }
            val minLod = root.getInt("minLOD")
            // Caps maxLOD at MAX_NATIVE_ZOOM: minLOD 3 with maxLOD 20 keeps levels 3 to 18, while
            // minLOD 19 fails the range check.
            val maxLod = root.getInt("maxLOD").coerceAtMost(MAX_NATIVE_ZOOM)
            if (minLod !in 0..maxLod) throw IllegalStateException("unsupported-export-level-range")
            val levels = info.levelsOfDetail.filter { it.level in minLod..maxLod }
            if (levels.isEmpty()) throw IllegalStateException("no-supported-export-levels")
            // Only standard Web Mercator resolutions are accepted.
            levels.forEach {
                // The expected resolution is the full projected width over the level's pixel
                // width: level 0 gives 2*EARTH/256, about 156543.03 units per pixel, and each
                // level halves it, with a tolerance of one part per million.
                val expected = EARTH * 2 / (256L shl it.level).toDouble()
                if (!(abs(it.resolution - expected) <= expected * 1e-6)) {
                    throw IllegalStateException("unsupported-tile-resolution")
                }
            }

            // This string feeds status and every tile fingerprint, so any change to the projection
            // or to the level table changes all fingerprints.
            val metadata = buildString {
                append("wkid=").append(wkid)
                append(";origin=").append(info.origin.x).append(',').append(info.origin.y)
                append(";tile=256")
                levels.sortedBy { it.level }.forEach {
                    append(';').append(it.level).append(':').append(it.resolution)
                }
            }
            val finalStat = stat()
            if (finalStat != expectedStat) throw IllegalStateException("package-changed-during-load")
            synchronized(lock) {
                // The result is published only if no refresh came in meanwhile; otherwise it is
                // dropped because a newer load owns the state.
                if (loadingEpoch == epoch && observedStat == expectedStat) {
                    // Levels are stored in descending order so best tries the finest usable level
                    // first.
                    snapshot = Snapshot(
                        cache, expectedStat, sha, metadata,
                        levels.map { it.level }.distinct().sortedDescending(), loadingEpoch
                    )
                    state = "ready"; reason = ""; changed()
                }
            }
        } catch (error: Exception) {
            synchronized(lock) {
                // Errors from a superseded load are dropped; the reason becomes the exception
                // message, which for the checks above is the short code string.
                if (loadingEpoch == epoch) {
                    snapshot = null; state = "error"; reason = error.message ?: error.javaClass.simpleName
                    changed()
                }
            }
        }
    }

    fun best(z: Int, x: Int, y: Int): Tile? {
        // x and y must lie in the 2^z grid, for example below 1024 at z=10.
        if (z !in 0..20 || x < 0 || y < 0 || x >= (1L shl z) || y >= (1L shl z)) return null
        // When the file has changed, a refresh starts and this request returns null instead of
        // stale bytes.
        if (stat() != observedStat) { refresh(); return null }
        // On the main thread it returns null, so tile reads and bitmap decoding stay off the UI
        // thread.
        if (Looper.myLooper() == Looper.getMainLooper()) return null
        if (!preview && !productionLicensed()) return null
        val current = snapshot ?: return null
        synchronized(lock) {
            // A second check under the lock covers a refresh that happened between reading
            // snapshot and taking the lock.
            if (current.epoch != epoch || current !== snapshot) return null
            for (level in current.levels) {
                if (level > z) continue
                // For request 15/100/200 with level 13 available, scale is 4, the source tile is
                // 13/25/50 and quality is 64.0.
                val scale = 1 shl (z - level)
                val sourceX = x / scale
                val sourceY = y / scale
                val sourceKey = "$level/$sourceX/$sourceY"
                val cached = tileBytes.get(sourceKey) ?: run {
                    val loaded = try { current.cache.getTileData(TileKey(level, sourceX, sourceY)) }
                    catch (_: Exception) { null }
                    // Only valid images are cached; missing or invalid data falls through to the
                    // next coarser level.
                    if (loaded != null && validImage(loaded)) tileBytes.put(sourceKey, loaded)
                    loaded
                }
                if (cached == null || !validImage(cached)) continue
                // This check runs again after the read so the returned bytes belong to the file
                // identity that the fingerprint names.
                if (stat() != current.stat) { refresh(); return null }
                // The fingerprint changes whenever the package hash, stat, metadata or level table
                // changes, and it differs for each requested tile even when several share one
                // source tile.
                val fingerprint = sha256(
                    current.sha + '|' + current.stat + '|' + current.metadata +
                        "|request=$z/$x/$y|source=$sourceKey"
                )
                return Tile(cached, level, 256, scale.toDouble(), 256.0 / scale, fingerprint)
            }
            return null
        }
    }

    private fun validImage(bytes: ByteArray): Boolean {
        // Accepts 8 bytes to 4 MiB with a JPEG or PNG signature; the bounds-only decode allocates
        // no bitmap and leaves outWidth at -1 when it fails.
        if (bytes.size !in 8..4_194_304) return false
        val jpeg = bytes[0].toInt() and 255 == 255 && bytes[1].toInt() and 255 == 216
        val png = bytes[0].toInt() and 255 == 137 && bytes[1] == 80.toByte() && bytes[2] == 78.toByte() &&
            bytes[3] == 71.toByte()
        if (!jpeg && !png) return false
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        return options.outWidth == 256 && options.outHeight == 256
    }

    fun status(): String {
        // A stale stat refreshes first, so the reply already shows loading or missing for a
        // changed file.
        if (stat() != observedStat) refresh()
        val current = snapshot
        val licensed = productionLicensed()
        return JSONObject()
            .put("state", if (!preview && !licensed && state == "ready") "error" else state)
            .put("reason", if (!preview && !licensed) "sdk-production-license-required" else reason)
            .put("localOnly", true).put("apiKeyUsed", false).put("previewOnly", preview)
            .put("productionLicensed", licensed).put("packageBytes", file.length())
            .put("packageSha256", current?.sha ?: JSONObject.NULL)
            .put("maxNativeZoom", current?.levels?.maxOrNull() ?: JSONObject.NULL)
            .put("metadata", current?.metadata ?: JSONObject.NULL)
            .put("attribution", ATTRIBUTION)
            .toString()
    }

    companion object {
        const val ATTRIBUTION = "Esri, Vantor, Earthstar Geographics, and the GIS User Community"
        private const val EARTH = 20037508.342789244
        @Volatile private var instance: ArcGISOfflineTiles? = null
        private const val MAX_NATIVE_ZOOM = 18
        /**
         * These events cover in-place writes, attribute changes, renames, creation and deletion of
         * the watched entries.
         */
        private const val WATCH_EVENTS =
            FileObserver.ATTRIB or FileObserver.CLOSE_WRITE or FileObserver.MOVED_FROM or FileObserver.MOVED_TO or
                FileObserver.CREATE or FileObserver.DELETE
        /**
         * Double-checked singleton; once an instance exists, the library passed on later calls is
         * ignored.
         */
        @JvmStatic fun get(library: Library) = instance ?: synchronized(this) {
            instance ?: ArcGISOfflineTiles(library).also { instance = it }
        }
        private fun sha256(value: String) =
            MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
                .joinToString("") { "%02x".format(it.toInt() and 255) }
    }
}
