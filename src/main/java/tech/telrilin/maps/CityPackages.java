/*
 * Keeps per-city offline imagery packages on disk and answers tile lookups from them. At
 * construction a background thread, holding the private lock, restores each city's current
 * snapshot from previous.json when needed, rebuilds the tile indexes and source credits from fully
 * verified snapshots, and renders a JSON report. sync holds the same lock while it fetches the
 * catalog, downloads each selected city's objects in priority order, and promotes pending.json to
 * current.json. Readers such as status, best and credits use only volatile fields that are
 * replaced whole, so they never take the lock. An object counts as verified when its size matches
 * and a preference holds its last-modified time, recorded after a hash match or a finished
 * download.
 */
package tech.telrilin.maps;

import android.os.StatFs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Used as a process-wide singleton obtained through get.
 */
final class CityPackages
{
    /**
     * Iteration order for recovery, reload and retain; a downloaded catalog must list exactly this
     * many cities, each id once.
     */
    static final String[] CITY_IDS =
            {"Meiktila", "Yangon", "Mandalay", "Naypyidaw", "PyinOoLwin", "Myingyan", "Mogok",
                    "BaganNyaungU", "Monywa", "Sagaing", "Shwebo", "Kalay", "Magway", "Pakokku",
                    "Bago", "Pyay", "Taungoo", "Pathein", "Hinthada", "Myaungmya", "Taunggyi",
                    "Lashio", "Muse", "Kengtung", "Tachileik", "Myitkyina", "Bhamo", "Loikaw",
                    "HpaAn", "Myawaddy", "Mawlamyine", "Sittwe", "Kyaukphyu", "Thandwe", "MraukU",
                    "Hakha", "Mindat", "Dawei", "Myeik", "Kawthaung"};
    /**
     * Membership set used by selected, select and validate to reject ids outside the fixed list.
     */
    private static final Set<String> ALLOWED_IDS = new HashSet<>(Arrays.asList(CITY_IDS));
    private static CityPackages instance;

    private final Library lib;
    private final Object lock = new Object();
    final File root;
    final File objects;
    /**
     * JSON text built by reports, one row per catalog city; readers parse a fresh copy each call,
     * so status can add fields to its copy without touching shared state.
     */
    private volatile String report = "[]";
    private volatile String sourceCredits = "[]";
    /**
     * Replaced as a whole unmodifiable list by reload, so best iterates a stable snapshot while a
     * reload runs.
     */
    private volatile List<CityIndex> indexes = Collections.emptyList();
    private volatile String note = "";
    /**
     * The three fields below describe the object being downloaded so status can show live progress
     * between report refreshes.
     */
    private volatile File inFlight;
    private volatile String inFlightId = "";
    private volatile long partialBaseline;
    volatile boolean sharedReady;
    /**
     * Counted down exactly once when the startup thread ends, even if it failed.
     */
    private final CountDownLatch initialLoad = new CountDownLatch(1);

    /**
     * Pairs a city's tile index with its bounding box so best can skip cities that cannot cover a
     * tile.
     */
    private static final class CityIndex
    {
        final Library.Index index;
        final double west;
        final double south;
        final double east;
        final double north;

        /**
         * The bbox array is read as west, south, east, north; fewer than four numbers throws, and
         * reload then skips that city.
         */
        CityIndex(Library.Index index, JSONArray bbox) throws Exception
        {
            this.index = index;
            west = bbox.getDouble(0);
            south = bbox.getDouble(1);
            east = bbox.getDouble(2);
            north = bbox.getDouble(3);
        }
    }

    /**
     * Directory creation happens before the thread starts, so later file writes can assume both
     * directories exist.
     */
    private CityPackages(Library lib)
    {
        this.lib = lib;
        root = new File(lib.root, "cities");
        root.mkdirs();
        objects = new File(lib.root, "fresh/objects");
        objects.mkdirs();
        new Thread(() -> {
            // The lock is held for the whole startup so a sync call waits until the initial state
            // has been built from disk.
            synchronized (lock) {
                try {
                    sharedReady = sharedComplete();
                    // Recovery must precede reload, because reload reads only current.json and
                    // needs any restored snapshot in place.
                    recoverSnapshots();
                    reload();
                    reports();
                } catch (Exception ignored) {
                } finally {
                    initialLoad.countDown();
                }
            }
        }, "city-package-state").start();
    }

    /**
     * Returns at once when loading has finished; on the main looper it returns false rather than
     * block, and elsewhere it waits at most 10 seconds.
     */
    boolean awaitInitialLoad()
    {
        if (initialLoad.getCount() == 0) return true;
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) return false;
        try {
            return initialLoad.await(10, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that await cleared, so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * The lib argument matters only on the first call; later calls return the existing instance
     * whatever they pass.
     */
    static synchronized CityPackages get(Library lib)
    {
        if (instance == null) instance = new CityPackages(lib);
        return instance;
    }

    /**
     * Shared data counts as complete only when the manifest exists, has hydro and elevation
     * objects, and SnapshotCommit accepts it.
     */
    private boolean sharedComplete()
    {
        return lib.manifest != null
                && lib.manifest.optJSONObject("hydro") != null
                && lib.manifest.optJSONObject("elevation") != null
                && SnapshotCommit.ready(lib, lib.manifest);
    }

    /**
     * Cities are selected by default; the preference stores only the disabled ids, and ids outside
     * the fixed list are never selected.
     */
    boolean selected(String id)
    {
        return ALLOWED_IDS.contains(id)
                && !lib.prefs.getStringSet("city-disabled", Collections.emptySet()).contains(id);
    }

    /**
     * Edits a copy of the disabled set and writes the whole set back; returns false for an unknown
     * id or a failed commit, and selecting a city schedules a sync unless syncing is paused.
     */
    synchronized boolean select(String id, boolean selected)
    {
        if (!ALLOWED_IDS.contains(id)) return false;
        Set<String> disabled =
                new HashSet<>(lib.prefs.getStringSet("city-disabled", Collections.emptySet()));
        if (selected) disabled.remove(id);
        else disabled.add(id);
        if (!lib.prefs.edit().putStringSet("city-disabled", disabled).commit()) return false;
        if (selected && !lib.prefs.getBoolean("paused", false)) {
            SyncJob.schedule(lib.context, true);
        }
        return true;
    }

    /**
     * Selection is applied live to each row because it can change after the report was built; any
     * parse failure yields an empty array.
     */
    JSONArray status()
    {
        try {
            JSONArray cities = new JSONArray(report);
            for (int i = 0; i < cities.length(); i++) {
                JSONObject city = cities.getJSONObject(i);
                city.put("selected", selected(city.getString("id")));
            }
            // inFlight is read once into a local because sync clears it in a finally block while
            // this runs.
            File active = inFlight;
            if (active != null) {
                for (int i = 0; i < cities.length(); i++) {
                    JSONObject city = cities.getJSONObject(i);
                    if (!inFlightId.equals(city.optString("id")) ||
                            city.optBoolean("currentReady")) continue;
                    // Only growth of the .part file since the download began is added, since the
                    // report already counts the inherited part. Example: report receivedBytes 400
                    // of 1000, part now 300 with baseline 100, gives 600 and 60 percent; the 99.9
                    // cap keeps an unfinished city below 100.
                    long pending = Math.max(0, active.length() - partialBaseline);
                    long received = Math.min(city.getLong("totalBytes"),
                            city.getLong("receivedBytes") + pending);
                    city.put("receivedBytes", received)
                            .put("downloadPercent", Math.min(99.9,
                                    received * 100d / city.getLong("totalBytes")));
                }
            }
            return cities;
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * Collects ids whose rows say currentReady and lets CityReadiness decide against the
     * selection; a parse failure reports not ready.
     */
    boolean allPlannedReady()
    {
        try {
            JSONArray cities = new JSONArray(report);
            Set<String> ready = new HashSet<>();
            for (int i = 0; i < cities.length(); i++) {
                JSONObject city = cities.getJSONObject(i);
                if (city.optBoolean("currentReady")) ready.add(city.getString("id"));
            }
            return CityReadiness.allSelectedReady(CITY_IDS, this::selected, ready::contains);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The jobs object comes from the catalog entry copied into each row; unreadable report text
     * counts as pending, so callers do not treat unknown state as finished.
     */
    boolean areaWorkPending()
    {
        try {
            JSONArray cities = new JSONArray(report);
            for (int i = 0; i < cities.length(); i++) {
                JSONObject jobs = cities.getJSONObject(i).optJSONObject("jobs");
                if (jobs != null && (jobs.optInt("queued") > 0
                        || jobs.optInt("blocked") > 0)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Any single row with ruralExpansionPaused switches the whole store into city-only mode.
     */
    boolean cityOnlyMode()
    {
        try {
            JSONArray cities = new JSONArray(report);
            for (int i = 0; i < cities.length(); i++) {
                if (cities.getJSONObject(i).optBoolean("ruralExpansionPaused")) return true;
            }
            return false;
        } catch (Exception e) { return false; }
    }

    String note()
    {
        return note;
    }

    /**
     * Parses fresh on each call so callers may change the returned array freely.
     */
    JSONArray credits()
    {
        try {
            return new JSONArray(sourceCredits);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    /**
     * Returns null below zoom 10, otherwise the highest-quality tile among cities whose box
     * overlaps the tile; on a quality tie the city earlier in CITY_IDS wins.
     */
    Library.Tile best(int z, int x, int y)
    {
        if (z < 10) return null;
        double n = Math.pow(2, z);
        // Tile x and y are converted to longitude and latitude bounds with the Web Mercator
        // formulas. Example: z=10, x=512 gives west 0 and east 0.3515625; y=512 gives north 0,
        // because sinh(0) is 0.
        double west = x / n * 360 - 180;
        double east = (x + 1) / n * 360 - 180;
        double north = Math.toDegrees(Math.atan(Math.sinh(
                Math.PI * (1 - 2 * y / n))));
        double south = Math.toDegrees(Math.atan(Math.sinh(
                Math.PI * (1 - 2 * (y + 1) / n))));
        Library.Tile selected = null;
        for (CityIndex entry : indexes) {
            // Boxes that only touch at an edge still count as overlapping; only fully disjoint
            // boxes are skipped.
            if (entry.west > east || entry.east < west ||
                    entry.south > north || entry.north < south) continue;
            Library.Tile candidate = entry.index.best(z, x, y);
            if (candidate != null && (selected == null ||
                    candidate.quality > selected.quality)) {
                selected = candidate;
            }
        }
        return selected;
    }

    /**
     * The local file name is the hash plus the URL's extension, e.g. a ref ending in ".idx" maps
     * to "<sha256>.idx" under objects.
     */
    private File object(JSONObject ref) throws Exception
    {
        return new File(objects,
                ref.getString("sha256") + ref.getString("url")
                        .substring(ref.getString("url").lastIndexOf('.')));
    }

    /**
     * Order is index, provenance, then each pack; a missing key throws instead of yielding a
     * partial list.
     */
    static List<JSONObject> refs(JSONObject city) throws Exception
    {
        List<JSONObject> values = new ArrayList<>();
        values.add(city.getJSONObject("imagery").getJSONObject("index"));
        values.add(city.getJSONObject("provenance"));
        JSONArray packs = city.getJSONObject("imagery").getJSONArray("packs");
        for (int i = 0; i < packs.length(); i++) {
            values.add(packs.getJSONObject(i));
        }
        return values;
    }

    /**
     * Checks schema 1, a known id, a 20-character lowercase hex revision and at least one tile.
     * Each ref needs a 64-hex hash, a URL naming that same hash with a .bin, .idx or .json
     * extension, and a size from 1 byte to 32 MiB (33,554,432).
     */
    private void validate(JSONObject city) throws Exception
    {
        if (city.getInt("schema") != 1 ||
                !ALLOWED_IDS.contains(city.getString("id")) ||
                !city.getString("revision").matches("[a-f0-9]{20}") ||
                city.getJSONObject("imagery").getInt("tiles") < 1) {
            throw new IOException("Invalid city snapshot");
        }
        long bytes = 0;
        for (JSONObject ref : refs(city)) {
            String sha = ref.getString("sha256");
            String url = ref.getString("url");
            long size = ref.getLong("bytes");
            if (!sha.matches("[a-f0-9]{64}") ||
                    !url.matches("/dme-engine/objects/" + sha
                            + "\\.(bin|idx|json)") ||
                    size < 1 || size > 32L << 20) {
                throw new IOException("Invalid city object");
            }
            bytes += size;
        }
        // The ref sizes must add up to totalBytes exactly. Example: 1,000 plus 200 plus two 5 MiB
        // packs requires totalBytes of 10,486,960.
        if (bytes != city.getLong("totalBytes")) {
            throw new IOException("City size mismatch");
        }
    }

    /**
     * Never throws; a missing, unreadable or invalid file, or one for another city id, yields
     * null.
     */
    private JSONObject saved(File file, String id)
    {
        try {
            if (!file.isFile()) return null;
            JSONObject city = new JSONObject(Library.read(file));
            validate(city);
            if (id.equals(city.getString("id"))) return city;
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * A snapshot is complete only when every ref is verified; null or a malformed snapshot counts
     * as incomplete.
     */
    private boolean complete(JSONObject snapshot)
    {
        if (snapshot == null) return false;
        try {
            for (JSONObject ref : refs(snapshot)) {
                if (!verified(ref)) return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Together with the fixed id list, the count check and the duplicate check mean every known
     * city appears exactly once.
     */
    private JSONArray validatedCatalog(JSONObject catalog) throws Exception
    {
        if (catalog.getInt("schema") != 1) {
            throw new IOException("City catalog schema");
        }
        JSONArray cities = catalog.getJSONArray("cities");
        if (cities.length() != CITY_IDS.length) {
            throw new IOException("Incomplete city catalog");
        }
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < cities.length(); i++) {
            JSONObject city = cities.getJSONObject(i);
            validate(city);
            if (!seen.add(city.getString("id"))) {
                throw new IOException("Duplicate city");
            }
        }
        return cities;
    }

    /**
     * For each city whose current snapshot is incomplete but whose previous one is complete, the
     * previous one is restored and the old current is kept as recovery.json. If the catalog fails
     * validation, a replacement is built from the snapshots found, and the bad copy is kept as
     * catalog-recovery.json.
     */
    private void recoverSnapshots() throws Exception
    {
        JSONArray ready = new JSONArray();
        for (String id : CITY_IDS) {
            File directory = new File(root, id);
            File current = new File(directory, "current.json");
            JSONObject value = saved(current, id);
            if (!complete(value)) {
                JSONObject previous = saved(new File(directory, "previous.json"), id);
                if (complete(previous)) {
                    if (current.isFile()) {
                        Library.atomic(new File(directory, "recovery.json"),
                                Library.read(current));
                    }
                    Library.atomic(current, previous.toString());
                    value = previous;
                }
            }
            // An incomplete current snapshot is still listed when no complete previous one exists,
            // so its city keeps a catalog row.
            if (value != null) ready.put(value);
        }
        File catalog = new File(root, "catalog.json");
        try {
            validatedCatalog(new JSONObject(Library.read(catalog)));
        } catch (Exception e) {
            if (ready.length() > 0) {
                if (catalog.isFile()) {
                    Library.atomic(new File(root, "catalog-recovery.json"),
                            Library.read(catalog));
                }
                // The rebuilt catalog may list fewer cities than CITY_IDS; reports reads it
                // without the full-count check.
                Library.atomic(catalog, new JSONObject().put("schema", 1)
                        .put("cities", ready).toString());
            }
        }
    }

    /**
     * The stored modification time ties verification to this exact file: rewriting it changes the
     * time and forces a fresh check, and an absent preference reads as -1, which never matches.
     */
    private boolean verified(JSONObject ref) throws Exception
    {
        File file = object(ref);
        return file.isFile() && file.length() == ref.getLong("bytes") &&
                lib.prefs.getLong("fresh-verified-" + ref.getString("sha256"), -1) ==
                        file.lastModified();
    }

    /**
     * Only cities whose current.json validates and whose every object is verified get an index;
     * any failure skips that city alone. Credits are merged across cities and published before
     * generation is bumped.
     */
    private void reload() throws Exception
    {
        List<CityIndex> loaded = new ArrayList<>();
        JSONArray credits = new JSONArray();
        Set<String> sourceIds = new HashSet<>();
        for (String id : CITY_IDS) {
            File file = new File(root, id + "/current.json");
            if (!file.isFile()) continue;
            try {
                JSONObject city = new JSONObject(Library.read(file));
                validate(city);
                boolean complete = true;
                for (JSONObject ref : refs(city)) complete &= verified(ref);
                if (!complete) continue;
                JSONObject provenance = new JSONObject(Library.read(
                        object(city.getJSONObject("provenance"))));
                JSONArray sources = provenance.optJSONArray("sources");
                if (sources != null) {
                    for (int i = 0; i < sources.length(); i++) {
                        JSONObject source = sources.getJSONObject(i);
                        // Sources are deduplicated by id across all cities, so a source shared by
                        // two cities is credited once.
                        if (!sourceIds.add(source.optString("id"))) continue;
                        credits.put(new JSONObject()
                                .put("source", source.optString("provider") + " · " +
                                        source.optString("captured") + " · " +
                                        source.optDouble("gsd") + " m/pixel")
                                .put("license", source.optString("license"))
                                .put("attribution", source.optString("attribution")));
                    }
                }
                loaded.add(new CityIndex(lib.new Index(
                        object(city.getJSONObject("imagery").getJSONObject("index")),
                        city.getJSONObject("imagery").getJSONArray("packs"), objects),
                        city.getJSONArray("bbox")));
            } catch (Exception ignored) {
            }
        }
        sourceCredits = credits.toString();
        indexes = Collections.unmodifiableList(loaded);
        lib.generation++;
    }

    /**
     * Builds one status row per catalog city, measuring progress against pending.json when a valid
     * one exists, otherwise against the catalog entry. An invalid catalog city throws before
     * report is assigned, so the previous report stays in place.
     */
    private void reports() throws Exception
    {
        File catalog = new File(root, "catalog.json");
        if (!catalog.isFile()) return;
        JSONArray catalogCities = new JSONObject(Library.read(catalog)).getJSONArray("cities");
        JSONArray output = new JSONArray();
        for (int c = 0; c < catalogCities.length(); c++) {
            JSONObject city = catalogCities.getJSONObject(c);
            validate(city);
            String id = city.getString("id");
            File directory = new File(root, id);
            File current = new File(directory, "current.json");
            JSONObject transferTarget = city;
            JSONObject pending = saved(new File(directory, "pending.json"), id);
            if (pending != null) transferTarget = pending;
            validate(transferTarget);
            long target = transferTarget.getLong("totalBytes");
            long received = 0;
            long partial = 0;
            int files = 0;
            List<JSONObject> targetRefs = refs(transferTarget);
            for (JSONObject ref : targetRefs) {
                if (verified(ref)) {
                    received += ref.getLong("bytes");
                    files++;
                    continue;
                }
                // Objects not yet verified contribute whatever SnapshotCommit.partialBytes counts
                // from their .part file.
                File part = new File(object(ref) + ".part");
                partial += SnapshotCommit.partialBytes(part,
                        ref.getLong("bytes"));
            }
            JSONObject ready = saved(current, id);
            boolean offlineReady = ready != null;
            if (ready != null) {
                validate(ready);
                int verifiedCurrent = 0;
                List<JSONObject> currentRefs = refs(ready);
                for (JSONObject ref : currentRefs) if (verified(ref)) verifiedCurrent++;
                offlineReady = verifiedCurrent == currentRefs.size();
            }
            // currentReady requires the ready snapshot to match the revision being transferred;
            // offlineReady only requires it to be fully verified. ready is never dereferenced when
            // null, because offlineReady is then false.
            boolean currentReady = offlineReady && ready.getString("revision")
                    .equals(transferTarget.getString("revision"));
            // The row copies the target without its object lists; updateAvailable is true when the
            // catalog has moved past a resumed pending revision.
            JSONObject row = new JSONObject(transferTarget.toString());
            row.remove("imagery");
            row.remove("provenance");
            row.put("tiles", transferTarget.getJSONObject("imagery").getInt("tiles"))
                    .put("verifiedBytes", received)
                    .put("receivedBytes", Math.min(target, received + partial))
                    .put("downloadPercent", currentReady ? 100
                            : Math.min(99.9, (received + partial) * 100d / target))
                    .put("verifiedFiles", files)
                    .put("totalFiles", targetRefs.size())
                    .put("offlineReady", offlineReady)
                    .put("currentReady", currentReady)
                    .put("updateAvailable", !city.getString("revision")
                            .equals(transferTarget.getString("revision")))
                    .put("readyRevision", ready == null ? "" : ready.optString("revision"))
                    .put("readyCaptureDateFrom", ready == null ? JSONObject.NULL :
                            ready.opt("captureDateFrom"))
                    .put("readyCaptureDateTo", ready == null ? JSONObject.NULL :
                            ready.opt("captureDateTo"))
                    .put("readyHdCaptureDateFrom", ready == null ? JSONObject.NULL :
                            ready.opt("hdCaptureDateFrom"))
                    .put("readyHdCaptureDateTo", ready == null ? JSONObject.NULL :
                            ready.opt("hdCaptureDateTo"))
                    .put("readyOverviewCaptureDateFrom", ready == null ? JSONObject.NULL :
                            ready.opt("overviewCaptureDateFrom"))
                    .put("readyOverviewCaptureDateTo", ready == null ? JSONObject.NULL :
                            ready.opt("overviewCaptureDateTo"))
                    .put("downloadedAt", current.isFile() ? current.lastModified() : 0);
            output.put(row);
        }
        report = output.toString();
    }

    /**
     * Returns true when the catalog cannot be fetched or when every selected city finished.
     * Returns false when stopped by the allowed check, deselection, the deadline or low storage,
     * or when a resumed older revision finished first. Other errors set a note, refresh the report
     * and are rethrown.
     */
    boolean sync(java.util.function.BooleanSupplier allowed, long deadline) throws Exception
    {
        synchronized (lock) {
            try {
                sharedReady = sharedComplete();
                // The catalog request is capped at 4 MiB (4 << 20 = 4,194,304 bytes).
                byte[] index = FreshStore.get(lib).request("/dme-engine/cities.json",
                        4 << 20, allowed);
                if (index == null) {
                    note = "Hosting \u1019\u103e \u1019\u103c\u102d\u102f\u1037 Package \u1015\u103c\u1004\u103a\u1006\u1004\u103a\u1019\u103e\u102f\u1000\u102d\u102f \u1005\u1031\u102c\u1004\u1037\u103a\u1014\u1031\u101e\u100a\u103a";
                    return true;
                }
                JSONObject catalog = new JSONObject(new String(index,
                        StandardCharsets.UTF_8));
                JSONArray validatedCities = validatedCatalog(catalog);
                // catalog.json is overwritten only after the whole catalog validates, so a bad
                // download leaves the previous file in place.
                Library.atomic(new File(root, "catalog.json"), catalog.toString());
                reports();
                FreshStore.get(lib).pruneUnreferenced();
                // A running total of bytes under lib.root, adjusted after each download for the
                // storage check.
                long used = Library.size(lib.root);
                List<JSONObject> cities =
                        new ArrayList<>();
                for (int i = 0; i < validatedCities.length(); i++) {
                    cities.add(validatedCities.getJSONObject(i));
                }
                // Lower priority values go first, with 99 when absent; List.sort is stable, so
                // equal priorities keep catalog order.
                cities.sort(Comparator.comparingInt(
                        city -> city.optInt("priority", 99)));
                for (JSONObject announced : cities) {
                    String id = announced.getString("id");
                    if (!selected(id)) continue;
                    File directory = new File(root, id);
                    directory.mkdirs();
                    File pending = new File(directory, "pending.json");
                    File current = new File(directory, "current.json");
                    // A missing pending file has lastModified 0, giving a huge age; a negative age
                    // from a clock moved backwards is also refused.
                    long pendingAge = System.currentTimeMillis() - pending.lastModified();
                    JSONObject city = announced;
                    // A pending snapshot younger than a day is resumed if it targets the same area.
                    if (pending.isFile() && pendingAge >= 0 && pendingAge < 86_400_000) {
                        try {
                            JSONObject resumed = new JSONObject(Library.read(pending));
                            validate(resumed);
                            if (id.equals(resumed.getString("id")) &&
                                    resumed.optString("downloadFocus", "full-area")
                                            .equals(announced.optString("downloadFocus", "full-area"))) {
                                city = resumed;
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    // The target is written to pending.json before any download, so reports and
                    // retain see which objects are wanted. A resumed target is already there and
                    // is not rewritten, so its age still counts from the first write.
                    if (city == announced) Library.atomic(pending, city.toString());
                    reports();
                    boolean changed = false;
                    for (JSONObject ref : refs(city)) {
                        // Checked before each object, so a pause, deselection or deadline stops
                        // between objects and leaves completed ones verified.
                        if (!allowed.getAsBoolean() || !selected(id) ||
                                System.currentTimeMillis() > deadline) {
                            reports();
                            return false;
                        }
                        File output = object(ref);
                        String key = "fresh-verified-" + ref.getString("sha256");
                        long bytes = ref.getLong("bytes");
                        if (verified(ref)) continue;
                        changed = true;
                        // A file already present with the right size and hash is recorded as
                        // verified without downloading it again.
                        if (output.isFile() && output.length() == bytes &&
                                Library.sha(output).equals(ref.getString("sha256"))) {
                            lib.prefs.edit().putLong(key, output.lastModified()).commit();
                            reports();
                            continue;
                        }
                        // previous is the old file length, 0 when absent, so the used total is not
                        // counted twice after the file is replaced.
                        long previous = output.length();
                        File resume = new File(output + ".part");
                        // Only the bytes not yet in the .part file count against storage. Example:
                        // an 8,000,000-byte object with 3,000,000 inherited needs room for
                        // 5,000,000.
                        long inherited = SnapshotCommit.partialBytes(resume, bytes);
                        long transferred = bytes - inherited;
                        StatFs storage = new StatFs(root.toString());
                        if (!SnapshotCommit.fits(
                                used, transferred, storage.getAvailableBytes())) {
                            lib.storageBlocked = true;
                            note = "\u1019\u103c\u102d\u102f\u1037 Package \u1021\u1010\u103d\u1000\u103a \u1014\u1031\u101b\u102c\u101c\u103d\u1010\u103a / 100 GB \u1000\u1014\u1037\u103a\u101e\u1010\u103a\u1001\u103b\u1000\u103a\u1000\u102d\u102f \u1005\u1005\u103a\u1015\u1031\u1038\u1015\u102b";
                            reports();
                            return false;
                        }
                        note = city.getString("name") + " \u00b7 Wi-Fi \u1016\u103c\u1004\u1037\u103a \u101e\u102d\u1019\u103a\u1038\u1014\u1031\u101e\u100a\u103a";
                        lib.message = note;
                        // Baseline and id are set before inFlight, since status checks inFlight
                        // first and would otherwise pair a new file with stale values.
                        partialBaseline = inherited;
                        inFlightId = id;
                        inFlight = resume;
                        try {
                            // The download's stop check repeats allowed and selected, so it can
                            // end mid-transfer.
                            FreshStore.get(lib).download(ref, output,
                                    () -> allowed.getAsBoolean() && selected(id));
                        } finally {
                            inFlight = null;
                        }
                        used += transferred - previous;
                        lib.prefs.edit().putLong(key, output.lastModified()).commit();
                        reports();
                    }
                    // A final pass over every ref guards against objects that changed or vanished
                    // during the loop.
                    for (JSONObject ref : refs(city)) {
                        if (!verified(ref)) throw new IOException("Incomplete city snapshot");
                    }
                    // current.json is replaced only when the revision differs; the old one is kept
                    // as previous.json for recoverSnapshots.
                    boolean activate = !current.isFile() || !new JSONObject(
                            Library.read(current)).getString("revision")
                            .equals(city.getString("revision"));
                    if (activate) {
                        if (current.isFile()) {
                            Library.atomic(new File(directory, "previous.json"),
                                    Library.read(current));
                        }
                        Library.atomic(current, city.toString());
                        lib.generation++;
                    }
                    // pending.json is deleted only after current.json is written, so a crash in
                    // between leaves a resumable target.
                    pending.delete();
                    // The indexes are rebuilt only when the snapshot changed or new objects
                    // arrived.
                    if (activate || changed) reload();
                    reports();
                    // A resumed pending revision that differs from the announced one ends this
                    // pass with false, so a later sync fetches the announced revision.
                    if (!city.getString("revision")
                            .equals(announced.getString("revision"))) return false;
                }
                note = "\u101b\u103d\u1031\u1038\u1011\u102c\u1038\u101e\u1031\u102c \u1019\u103c\u102d\u102f\u1037 Package \u1019\u103b\u102c\u1038\u1000\u102d\u102f \u1005\u1005\u103a\u1006\u1031\u1038\u101e\u102d\u1019\u103a\u1038\u1015\u103c\u102e\u1038\u1015\u102b\u1015\u103c\u102e";
                reports();
                return true;
            } catch (Exception e) {
                note = "\u1019\u103c\u102d\u102f\u1037 Package \u1000\u102d\u102f Wi-Fi \u101b\u1001\u103b\u102d\u1014\u103a \u1015\u103c\u1014\u103a\u1006\u1000\u103a\u101e\u102d\u1019\u103a\u1038\u1015\u102b\u1019\u100a\u103a";
                try {
                    reports();
                } catch (Exception ignored) {
                }
                throw e;
            }
        }
    }

    /**
     * Adds to keep the file name after the last '/' of each URL in the catalog and in every
     * current, previous and pending snapshot, e.g. ".../objects/<sha>.bin" gives "<sha>.bin",
     * matching the names object() uses. It does not validate entries, and on any read or parse
     * error it returns false with keep only partly filled.
     */
    static boolean retain(File root, Set<String> keep)
    {
        File catalog = new File(root, "catalog.json");
        try {
            if (catalog.isFile()) {
                JSONArray cities = new JSONObject(Library.read(catalog))
                        .getJSONArray("cities");
                for (int c = 0; c < cities.length(); c++) {
                    for (JSONObject ref : refs(cities.getJSONObject(c))) {
                        keep.add(ref.getString("url").substring(
                                ref.getString("url").lastIndexOf('/') + 1));
                    }
                }
            }
            for (String id : CITY_IDS) {
                for (String name : new String[]{"current.json", "previous.json",
                        "pending.json"}) {
                    File file = new File(root, id + "/" + name);
                    if (!file.isFile()) continue;
                    for (JSONObject ref : refs(new JSONObject(Library.read(file)))) {
                        keep.add(ref.getString("url").substring(
                                ref.getString("url").lastIndexOf('/') + 1));
                    }
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
