/*
 * Serves map content from local files: satellite JPEG tiles built from several imagery sources,
 * hillshade and elevation PNG tiles, vector tiles, and JSON for place search, nearby places, river
 * flow points, elevation at a point and credits. Database handles are opened lazily and kept open,
 * while two LRU caches hold rendered bytes and per-tile size probes. Satellite rendering goes from
 * candidates, which ranks imagery and queues reviews, through decode and drawBest to a composed
 * 512 px image. Cache keys include lib.generation, so sourceChanged and the review callback make
 * older rendered tiles unreachable. A semaphore allows at most two satellite renders at once.
 */
package tech.telrilin.maps;

import android.database.Cursor;
import android.database.CursorWindow;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.LruCache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class TileStore {
    /**
     * Single shared instance made by get; the Library passed on later calls is ignored once it
     * exists.
     */
    private static TileStore instance;
    private final Library lib;
    private final ImageryReviewQueue reviews;
    /**
     * Volatile so that a listener set on one thread is seen by whichever thread later reads it in
     * sourceChanged or the review callback.
     */
    private volatile Runnable reviewListener;
    /**
     * Read-only handles opened on first use; search and hydro also remember the path they were
     * opened from so that a manifest change reopens them.
     */
    private SQLiteDatabase base, vector, hydro, hillshade;
    private String searchPath = "";
    private SQLiteDatabase search; private String hydroPath = "";

    public static synchronized TileStore get(Library l) {
        if (instance == null) instance = new TileStore(l);
        return instance;
    }

    TileStore(Library l) {
        lib = l;
        // The queue's callback does the same steps as sourceChanged: it drops both caches, bumps
        // the generation that satellite puts in its cache key, and runs the listener.
        reviews = new ImageryReviewQueue(new File(lib.root, "imagery-review-v1"), () -> {
            clearRenderCache();
            // The increment happens under the Library's lock, the same monitor used around the
            // other generation bump in sourceChanged.
            synchronized (lib) { lib.generation++; }
            Runnable listener = reviewListener;
            if (listener != null) try { listener.run(); } catch (Exception ignored) {}
        });
    }

    public void setReviewListener(Runnable listener) {
        reviewListener = listener;
    }

    /**
     * Evicts both caches and bumps the generation before notifying, so a listener that re-requests
     * tiles gets fresh renders; an exception from the listener is swallowed.
     */
    public void sourceChanged() {
        clearRenderCache();
        synchronized (lib) { lib.generation++; }
        Runnable listener = reviewListener;
        if (listener != null) try { listener.run(); } catch (Exception ignored) {}
    }

    public void clearRenderCache() {
        // rendered holds satellite and hillshade bytes and metadata holds probe results, including
        // cached misses, so both must go when sources change.
        rendered.evictAll();
        metadata.evictAll();
    }

    /**
     * Taken only after a satellite cache miss, so cached tiles return without waiting for a
     * permit.
     */
    private final Semaphore permits = new Semaphore(2);

    /**
     * Returns null while base.sqlite is absent and tries again on each call; once opened, the
     * handle is kept for the life of the store.
     */
    private synchronized SQLiteDatabase base() {
        File f = new File(lib.root, "base.sqlite");
        if (base == null && f.isFile())
            base = SQLiteDatabase.openDatabase(f.toString(), null,
                    SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        return base;
    }

    private synchronized SQLiteDatabase vector() {
        File f = new File(lib.root, "vector.mbtiles");
        if (vector == null && f.isFile())
            vector = SQLiteDatabase.openDatabase(f.toString(), null,
                    SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        return vector;
    }

    /**
     * Prefers the manifest's search database when that file exists and falls back to search.sqlite
     * in the root; getJSONObject throws when a manifest lacks search.sqlite, and that exception
     * reaches the caller.
     */
    private synchronized SQLiteDatabase search() throws Exception {
        File f = new File(lib.root, "search.sqlite");
        if (lib.manifest != null) {
            JSONObject manifestSearch = lib.manifest.getJSONObject("search").getJSONObject("sqlite");
            File selected = lib.object(manifestSearch);
            if (selected.isFile()) f = selected;
        }
        // A different path from the one already open closes the old handle first, so at most one
        // search database stays open.
        if (!f.toString().equals(searchPath) && search != null) {
            search.close(); search = null;
        }
        if (search == null && f.isFile()) {
            search = SQLiteDatabase.openDatabase(f.toString(), null,
                    SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            searchPath = f.toString();
        }
        return search;
    }

    /**
     * One imagery candidate: a bundled base.sqlite tile (cloud and arcgis both null, addressed by
     * z, x and y), a Library.Tile in cloud, or an ArcGIS tile. quality is the value used to rank
     * candidates against each other.
     */
    static class Meta {
        int z, x, y;
        int width, height;
        boolean png;
        double scale, quality;
        Library.Tile cloud;
        ArcGISOfflineTiles.Tile arcgis;

        private Meta() {}
    }
    /**
     * sizeOf returns the array length, so the limit is 24 MiB of encoded bytes rather than a count
     * of entries.
     */
    private final LruCache<String, byte[]> rendered = new LruCache<String, byte[]>(24 * 1024 * 1024) {
        @Override protected int sizeOf(String key, byte[] value) { return value.length; }
    };
    /**
     * This cache counts entries, up to 5000 probes, and empty results count too.
     */
    private final LruCache<String, Meta> metadata = new LruCache<>(5000);

    /**
     * Probes a bundled tile's pixel size without decoding it. Both hits and misses are cached, a
     * miss as a Meta with width 0, so an absent tile costs one query until the cache is cleared.
     * Any exception also leaves width 0.
     */
    private Meta meta(int z, int x, int y) {
        String key = z + "/" + x + "/" + y;
        Meta cached = metadata.get(key);
        if (cached != null) return cached.width > 0 ? cached : null;
        Meta m = new Meta(); m.z = z; m.x = x; m.y = y;
        try {
            SQLiteDatabase db = base();
            if (db != null) try (Cursor c = db.rawQuery(
                    "SELECT substr(image,1,65536) FROM tiles WHERE x=? AND y=? AND z=? AND s=0 LIMIT 1",
                    new String[]{"" + x, "" + y, "" + z})) {
                if (c.moveToFirst()) {
                    byte[] header = c.getBlob(0);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(header, 0, header.length, options);
                    m.width = options.outWidth; m.height = options.outHeight;
                    m.png = "image/png".equals(options.outMimeType);
                }
            }
        } catch (Exception ignored) {}
        metadata.put(key, m);
        return m.width > 0 ? m : null;
    }

    /**
     * Builds the key that review decisions are stored under. For files it joins path, length,
     * modification time and source zoom, so replacing a file changes the key and earlier decisions
     * stop matching. Bundled tiles add x, y and size, and cloud tiles add offset, length and
     * pixels.
     */
    private String fingerprint(Meta m) {
        if (m.arcgis != null) return "arcgis|" + m.arcgis.fingerprint;
        File file = m.cloud == null ? new File(lib.root, "base.sqlite") : m.cloud.file;
        String value = file.getAbsolutePath() + '|' + file.length() + '|' + file.lastModified()
                + '|' + m.z;
        return m.cloud == null
                ? value + '|' + m.x + '|' + m.y + '|' + m.width + '|' + m.height
                : value + '|' + m.cloud.offset + '|' + m.cloud.length + '|' + m.cloud.pixels;
    }

    /**
     * Null sources are skipped; ext 1 marks PNG. x and y stay 0 because data reads cloud tiles
     * through their Library.Tile.
     */
    private void add(List<Meta> result, Library.Tile source) {
        if (source == null) return;
        Meta meta = new Meta();
        meta.cloud = source; meta.z = source.sourceZ; meta.scale = source.scale;
        meta.quality = source.quality; meta.png = source.ext == 1; result.add(meta);
    }

    /**
     * Collects every bundled ancestor tile from min(z, 19) down to zoom 1 and keeps the best one
     * in bundled. Example: z=15 and current=13 give scale 4, ancestor (x/4, y/4), and a 256 px
     * tile gets quality 256/4 = 64.
     */
    private List<Meta> candidates(int z, int x, int y) {
        List<Meta> result = new ArrayList<>();
        Meta bundled = null;
        for (int current = Math.min(z, 19); current >= 1; current--) {
            int scale = 1 << (z - current);
            Meta found = meta(current, x / scale, y / scale);
            if (found != null) {
                Meta projected = new Meta();
                projected.z = current; projected.x = x / scale; projected.y = y / scale;
                projected.width = found.width; projected.height = found.height;
                projected.png = found.png; projected.scale = scale;
                projected.quality = found.width / (double) projected.scale;
                result.add(projected);
                if (bundled == null || projected.quality > bundled.quality) bundled = projected;
            }
        }
        // Library, fresh and city-package sources each add at most one tile, their best for this
        // coordinate.
        if (lib.imagery != null) add(result, lib.imagery.best(z, x, y));
        add(result, FreshStore.get(lib).best(z, x, y));
        add(result, CityPackages.get(lib).best(z, x, y));
        // Identity set of cloud candidates whose review decision is CANDIDATE; these sort ahead of
        // everything else.
        Set<Meta> suspicious = Collections.newSetFromMap(new IdentityHashMap<Meta, Boolean>());
        if (bundled != null) {
            final Meta bundledFinal = bundled;
            String baseKey = fingerprint(bundled);
            // Only cloud candidates at least as good as the best bundled tile are checked against
            // it. PENDING waits, and any other decision besides CANDIDATE calls reviews.request
            // with a supplier that decodes both tiles to 128×128 pixels only when the queue asks
            // for them.
            for (Meta candidate : result) {
                if (candidate.cloud == null) continue;
                if (candidate.quality < bundled.quality) continue;
                String candidateKey = fingerprint(candidate);
                ImageryReviewQueue.Decision review = reviews.decision(baseKey, candidateKey, z, x, y);
                if (review == ImageryReviewQueue.Decision.CANDIDATE) suspicious.add(candidate);
                else if (review != ImageryReviewQueue.Decision.PENDING) reviews.request(
                        baseKey, candidateKey, z, x, y,
                        () -> new ImageryReviewQueue.Pair(128, 128,
                                decode(bundledFinal, z, x, y, 128), decode(candidate, z, x, y, 128)));
            }
        }
        // Ordering: reviewed-in candidates first, then bundled tiles, then other cloud tiles, with
        // higher quality first inside each group. Example: bundled quality 64 and an unreviewed
        // cloud tile of 128 give the bundled tile first.
        result.sort((first, second) -> {
            int firstPriority = suspicious.contains(first) ? 0 : first.cloud == null ? 1 : 2;
            int secondPriority = suspicious.contains(second) ? 0 : second.cloud == null ? 1 : 2;
            if (firstPriority != secondPriority) return Integer.compare(firstPriority, secondPriority);
            return Double.compare(second.quality, first.quality);
        });

        // The ArcGIS source is considered only while its preference is on; otherwise the sorted
        // list is returned as is.
        ArcGISOfflineTiles.Tile arcgisTile = lib.prefs.getBoolean("arcgis-offline-production-enabled", false)
                ? ArcGISOfflineTiles.get(lib).best(z, x, y) : null;
        if (arcgisTile == null) return result;
        Meta arcgisMeta = new Meta();
        arcgisMeta.arcgis = arcgisTile;
        arcgisMeta.z = arcgisTile.sourceZ;
        arcgisMeta.scale = arcgisTile.scale;
        arcgisMeta.quality = arcgisTile.quality;
        // The PNG flag comes from the PNG signature bytes (0x89 then 'P') and not from a file
        // extension.
        arcgisMeta.png = arcgisTile.bytes != null && arcgisTile.bytes.length > 3
                && (arcgisTile.bytes[0] & 0xff) == 0x89 && arcgisTile.bytes[1] == 'P';
        boolean arcgisFirst = false;
        // The ArcGIS tile is compared with whichever candidate sorted first, here named leading. It
        // is placed first only when its quality is at least that candidate's and the review
        // decision is CANDIDATE; otherwise it is appended last. A request is made the same way as
        // above, passing both qualities.
        if (!result.isEmpty()) {
            Meta leading = result.get(0);
            String leadingKey = fingerprint(leading), arcgisKey = fingerprint(arcgisMeta);
            if (arcgisMeta.quality >= leading.quality) {
                ImageryReviewQueue.Decision decision = reviews.decision(
                        leadingKey, arcgisKey, z, x, y);
                arcgisFirst = decision == ImageryReviewQueue.Decision.CANDIDATE;
                if (decision != ImageryReviewQueue.Decision.PENDING
                        && decision != ImageryReviewQueue.Decision.CANDIDATE)
                    reviews.request(leadingKey, arcgisKey, z, x, y, () -> new ImageryReviewQueue.Pair(
                            128, 128, decode(leading, z, x, y, 128), decode(arcgisMeta, z, x, y, 128),
                            leading.quality, arcgisMeta.quality, true));
            }
        }
        // The ArcGIS tile is always in the list once matched; only its position depends on the
        // review.
        if (arcgisFirst) result.add(0, arcgisMeta); else result.add(arcgisMeta);
        return result;
    }

    public String reviewStatus() {
        return reviews.status();
    }

    public boolean reviewsIdle() {
        return reviews.isIdle();
    }

    /** Computes the imagery candidates for a tile so that any needed reviews get queued. */
    public void reviewAt(int z, int x, int y) {
        // Out-of-range coordinates return quietly; z is limited to 0..20 and x and y must lie
        // inside the 2^z grid.
        if (z < 0 || z > 20 || x < 0 || y < 0 || x >= (1 << z) || y >= (1 << z)) return;
        lib.refresh();
        // Waiting for the city packages makes their tiles part of the candidate list before
        // reviews are queued.
        CityPackages.get(lib).awaitInitialLoad();
        // The list is discarded; the call is made for the review requests that candidates queues
        // as a side effect.
        candidates(z, x, y);
    }

    /**
     * Returns the encoded image bytes for a candidate, or null when base.sqlite or the row is
     * missing.
     */
    private byte[] data(Meta m) throws Exception {
        if (m.arcgis != null) return m.arcgis.bytes;
        if (m.cloud != null) return Library.bytes(m.cloud);
        SQLiteDatabase db = base();
        if (db == null) return null;
        try (Cursor c = db.rawQuery("SELECT image FROM tiles WHERE x=? AND y=? AND z=? AND s=0 LIMIT 1",
                new String[]{"" + m.x, "" + m.y, "" + m.z})) {
            // A 16 MiB cursor window is set so that a large image blob fits in the one row being
            // read.
            if (c instanceof SQLiteCursor) ((SQLiteCursor) c).setWindow(new CursorWindow("map image", 16 * 1024 * 1024));
            return c.moveToFirst() ? c.getBlob(0) : null;
        }
    }

    /**
     * Crops the part of the source image that covers tile (z, x, y) and resamples it to tile×tile
     * ARGB pixels. Example: m.z=13, z=15 give scale 4; x%4=1 gives startX 0.25, so on a 256 px
     * image the crop runs from 64 to 128.
     */
    private int[] decode(Meta m, int z, int x, int y, int tile) throws Exception {
        byte[] data = data(m);
        if (data == null) return null;
        BitmapFactory.Options probe = new BitmapFactory.Options();
        probe.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, probe);
        if (probe.outWidth < 1 || probe.outHeight < 1) return null;
        double scale = Math.pow(2, z - m.z);
        double fraction = 1.0 / scale;
        double startX = x % scale / scale, startY = y % scale / scale;
        Rect source = new Rect((int) (startX * probe.outWidth), (int) (startY * probe.outHeight),
                (int) Math.ceil((startX + fraction) * probe.outWidth),
                (int) Math.ceil((startY + fraction) * probe.outHeight));
        // These two clamps keep the crop at least one pixel wide and tall and inside the image.
        source.right = Math.min(probe.outWidth, Math.max(source.left + 1, source.right));
        source.bottom = Math.min(probe.outHeight, Math.max(source.top + 1, source.bottom));
        if (source.left < 0 || source.top < 0 || source.width() < 1 || source.height() < 1) return null;
        BitmapFactory.Options sample = new BitmapFactory.Options(); sample.inSampleSize = 1;
        // Halve the decoded crop while it stays at least the target size.
        while (source.width() / (sample.inSampleSize * 2) >= tile
                && source.height() / (sample.inSampleSize * 2) >= tile) sample.inSampleSize *= 2;
        // The finally block recycles the decoder and both bitmaps on every path, including the
        // early null return.
        BitmapRegionDecoder region = null; Bitmap raw = null, out = null;
        try {
            region = BitmapRegionDecoder.newInstance(data, 0, data.length, false);
            raw = region.decodeRegion(source, sample);
            if (raw == null) return null;
            out = Bitmap.createBitmap(tile, tile, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(out);
            Paint sampler = new Paint(Paint.FILTER_BITMAP_FLAG);
            // A null source rectangle scales the whole decoded crop into the tile square with
            // bitmap filtering.
            canvas.drawBitmap(raw, null, new Rect(0, 0, tile, tile), sampler);
            int[] pixels = new int[tile * tile];
            out.getPixels(pixels, 0, tile, 0, 0, tile, tile);
            return pixels;
        } finally {
            if (region != null) region.recycle();
            if (raw != null) raw.recycle();
            if (out != null) out.recycle();
        }
    }

    /** Composes the candidates of one tile into a square of the 512 px target. */
    private void drawBest(int[] target, float[] sharpness, int z, int x, int y, int offsetX, int offsetY,
            int requestSize, int renderScale) {
        // Candidates are passed in their ranked order, each decoded at requestSize and weighted by
        // quality times renderScale: 1 for the full tile, and 2 or 4 for sub-squares drawn from
        // deeper levels.
        ImageryPixels.compose(requestSize, candidates(z, x, y),
                candidate -> decode(candidate, z, x, y, requestSize),
                candidate -> candidate.quality * renderScale)
                .paint(target, sharpness, 512, offsetX, offsetY);
    }

    public byte[] satellite(int z, int x, int y) throws Exception {
        if (z < 0 || z > 20 || x < 0 || y < 0 || x >= (1 << z) || y >= (1 << z))
            throw new IOException("Invalid map coordinate");
        if (lib.prefs.getBoolean("arcgis-offline-production-enabled", false)
                && !ArcGISOfflineTiles.get(lib).productionLicensed()) {
            // Switch the ArcGIS production source off when it is not licensed.
            lib.prefs.edit().putBoolean("arcgis-offline-production-enabled", false).apply();
            // Turning the preference off also bumps the generation, so tiles cached with ArcGIS
            // imagery are no longer used.
            sourceChanged();
        }
        lib.refresh();
        // Rendered tiles are only cached once the city packages have finished loading.
        boolean cacheable = CityPackages.get(lib).awaitInitialLoad();
        // The manifest revision (or "base" without a manifest) and the generation are in the key,
        // so a new revision, source change or review result misses older entries.
        String key = z + "/" + x + "/" + y + "/" + (lib.manifest == null ? "base" : lib.manifest.optString("revision"))
                + "/" + lib.generation;
        // While packages are still loading, the cache is neither read nor written, so a partial
        // render is never kept.
        byte[] cached = cacheable ? rendered.get(key) : null;
        if (cached != null) return cached;
        permits.acquire();
        try {
            int size = 512;
            int[] base = new int[size * size];
            // Neutral background where no imagery covers the tile.
            Arrays.fill(base, Color.rgb(200, 209, 188));
            // Per-pixel sharpness starts at zero and is filled in by the draws, then read by
            // needsDetail.
            float[] sharpness = new float[size * size];
            drawBest(base, sharpness, z, x, y, 0, 0, size, 1);

            // Redraw sub-squares from up to two deeper zoom levels where the pixels lack detail.
            for (int parentScale = 1; parentScale <= 2; parentScale++) {
                // Sub-levels stop at zoom 19. Example: z=18 renders the four z=19 quadrants and
                // skips the z=20 pass.
                if (z + parentScale > 19) break;
                // n=2 gives four 256 px squares and n=4 gives sixteen 128 px squares; the child
                // tile of square (gx, gy) is (x*n+gx, y*n+gy).
                int n = 1 << parentScale, part = size / n;
                for (int gx = 0; gx < n; gx++) for (int gy = 0; gy < n; gy++) {
                    int startX = gx * part, startY = gy * part;
                    if (!ImageryPixels.needsDetail(sharpness, size, startX, startY, part, 512))
                        continue;
                    drawBest(base, sharpness, z + parentScale, x * n + gx, y * n + gy,
                            startX, startY, part, n);
                }
            }

            Bitmap out = Bitmap.createBitmap(base, size, size, Bitmap.Config.ARGB_8888);
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                // JPEG at quality 91; the same bytes are cached and returned.
                out.compress(Bitmap.CompressFormat.JPEG, 91, buffer);
                byte[] result = buffer.toByteArray();
                if (cacheable) rendered.put(key, result);
                return result;
            } finally {
                out.recycle();
            }
        } finally {
            // Released in finally so a failed render can't use up a permit.
            permits.release();
        }
    }

    /**
     * A vector tile from the library file wins when it is non-empty and reads without IOException;
     * otherwise vector.mbtiles is queried.
     */
    public byte[] vector(int z, int x, int y) throws Exception {
        if (lib.vector != null) {
            Library.Tile file = lib.vector.find(z, x, y);
            if (file != null) try {
                byte[] bytes = Library.bytes(file);
                if (bytes.length > 0) return bytes;
            } catch (IOException ignored) {}
        }
        SQLiteDatabase db = vector();
        if (db == null) return null;
        // MBTiles rows are stored in TMS order, counted from the bottom. Example: z=2, y=0 gives
        // tile_row 3.
        int tmsY = (1 << z) - 1 - y;
        try (Cursor c = db.rawQuery("SELECT tile_data FROM tiles WHERE zoom_level=? AND tile_column=? AND tile_row=?",
                new String[]{"" + z, "" + x, "" + tmsY})) {
            return c.moveToFirst() ? c.getBlob(0) : null;
        }
    }

    /**
     * NFKC-normalizes, lowercases with the root locale, and removes whitespace plus zero-width and
     * joiner characters. Example: "Yangon  City" becomes "yangoncity".
     */
    public static String norm(String value) {
        return Normalizer.normalize(value, Normalizer.Form.NFKC).toLowerCase(Locale.ROOT)
                .replaceAll("[\\u200b-\\u200d\\ufeff\\u2060\\s]", "");
    }

    /**
     * These methods are synchronized on the store, so calls to search, nearby, flowPoints and
     * terrain run one at a time over their shared handles.
     */
    public synchronized String search(String q, double lat, double lng) throws Exception {
        return MyanmarSearch.get(lib.context)
                .search(search(), q, lat, lng, GeoFence.get(lib.context)).toString();
    }

    public synchronized String nearby(double south, double west, double north, double east, int z) throws Exception {
        return nearby(south, west, north, east, z, "all");
    }

    public synchronized String nearby(double south, double west, double north, double east, int z, String category) throws Exception {
        JSONArray out = new JSONArray();
        // Below zoom 5, or for non-finite, empty or inverted boxes, the result is an empty JSON
        // array.
        if (z < 5 || !Double.isFinite(south) || !Double.isFinite(west)
                || !Double.isFinite(north) || !Double.isFinite(east) || south >= north || west >= east) return out.toString();
        SQLiteDatabase db = search();
        if (db == null) return out.toString();
        // The filter widens with zoom: cities and towns below 9, then settlements below 12, then
        // services below 15, and from 15 up every kind except the listed line, area and label
        // kinds.
        String where = z < 9 ? "kind IN ('city','town')"
                : z < 12 ? "kind IN ('city','town','village','hamlet','suburb')"
                : z < 15 ? "kind IN ('city','town','village','hamlet','suburb','hospital','clinic','school','university','fuel','police','hotel','bus_station','place_of_worship','temple','monastery')"
                : "kind NOT IN ('river','stream','canal','street','streets','street_labels','street_labels_points','buildings','building','addresses','housenumber','primary','secondary','tertiary','trunk','residential','motorway','service','track','path','land','sites','water_polygons','boundaries')";
        // A known category replaces the zoom filter; null or an unknown name falls back to it.
        // Only these fixed strings are concatenated into the SQL, while coordinates are bound as
        // parameters.
        String categoryKinds = switch (category == null ? "all" : category) {
            case "food" -> "'restaurant','cafe','fast_food','food_court','bakery','bar','pub'";
            case "health" -> "'hospital','clinic','pharmacy','doctors','dentist'";
            case "fuel" -> "'fuel'";
            case "lodging" -> "'hotel','guest_house','motel','hostel'";
            case "shopping" -> "'supermarket','marketplace','convenience','department_store','mall','shop'";
            case "education" -> "'school','university','college','kindergarten','library'";
            case "worship" -> "'place_of_worship','temple','monastery','pagoda','church','mosque'";
            case "transport" -> "'bus_station','bus_stop','station','ferry_terminal','aerodrome','airport'";
            default -> null;
        };
        String categorySql = categoryKinds != null ? "kind IN (" + categoryKinds + ")" : where;
        String sql = "SELECT name,english,kind,lat,lon,details FROM places WHERE lat>=? AND lat<=? AND lon>=? AND lon<=? AND " + categorySql 
                + " ORDER BY CASE kind WHEN 'city' THEN 0 WHEN 'town' THEN 1 WHEN 'hospital' THEN 2 WHEN 'fuel' THEN 3 WHEN 'village' THEN 4 WHEN 'school' THEN 5 ELSE 6 END, (lat-?)*(lat-?)+(lon-?)*(lon-?) LIMIT 300";
        double cLat = (south + north) / 2, cLng = (west + east) / 2;
        GeoFence fence = GeoFence.get(lib.context);
        try (Cursor c = db.rawQuery(sql, new String[]{
                "" + Math.max(9.4, south), "" + Math.min(28.7, north), "" + Math.max(92.0, west), "" + Math.min(101.4, east),
                "" + cLat, "" + cLat, "" + cLng, "" + cLng})) {
            // The GeoFence filter runs after LIMIT, so fewer than 300 rows can come back. Each row
            // becomes [name, english, kind, lat, lon, "", details] before enrich, and details must
            // parse as a JSON object.
            while (c.moveToNext()) if (fence.contains(c.getDouble(3), c.getDouble(4)))
                out.put(MyanmarSearch.get(lib.context).enrich(new JSONArray()
                    .put(c.getString(0)).put(c.getString(1)).put(c.getString(2))
                    .put(c.getDouble(3)).put(c.getDouble(4)).put("").put(new JSONObject(c.getString(5)))));
        }
        return out.toString();
    }

    public synchronized String flowPoints(double south, double west, double north, double east, int zoom) throws Exception {
        JSONArray out = new JSONArray();
        // Returns an empty array below zoom 10, without a manifest, or for non-finite, empty or
        // inverted boxes.
        if (zoom < 10 || lib.manifest == null || !Double.isFinite(south) || !Double.isFinite(west)
                || !Double.isFinite(north) || !Double.isFinite(east) || south >= north || west >= east) return out.toString();
        JSONObject hydroManifest = lib.manifest.optJSONObject("hydro");
        if (hydroManifest == null) return out.toString();
        File file = lib.object(hydroManifest.getJSONObject("sqlite"));
        if (!file.isFile()) return out.toString();
        // A new hydro path closes the old handle and opens the new one; an unchanged path reuses
        // the handle.
        if (!file.toString().equals(hydroPath)) { if (hydro != null) hydro.close();
            hydro = SQLiteDatabase.openDatabase(file.toString(), null,
                    SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS); hydroPath = file.toString(); }
        // Below zoom 15 only rivers are returned; rivers sort first and at most 700 rows are read.
        String query = "SELECT lat,lon,bearing,name,kind,osm_id FROM flow_points WHERE lat BETWEEN ? AND ? AND lon BETWEEN ? AND ?"
                + (zoom < 15 ? " AND kind='river'" : "") + " ORDER BY CASE WHEN kind='river' THEN 0 ELSE 1 END LIMIT 700";
        try (Cursor c = hydro.rawQuery(query, new String[]{"" + south, "" + north, "" + west, "" + east})) {
            while (c.moveToNext()) if (GeoFence.get(lib.context).contains(c.getDouble(0), c.getDouble(1)))
                out.put(new JSONArray().put(c.getDouble(0)).put(c.getDouble(1)).put(c.getDouble(2))
                .put(c.getString(3)).put(c.getString(4)).put(c.getString(5)));
        }
        return out.toString();
    }

    /**
     * Builds a 512 px hillshade PNG from the nearest stored ancestor at zoom 12 or lower. The
     * result goes into the same rendered cache under a "terrain/" key with no generation, so only
     * evictions clear it.
     */
    public synchronized byte[] terrain(int z, int x, int y) throws Exception {
        if (z < 0 || z > 20 || x < 0 || y < 0 || x >= (1 << z) || y >= (1 << z)) throw new IOException("Invalid terrain coordinate");
        String key = "terrain/" + z + "/" + x + "/" + y;
        byte[] cached = rendered.get(key);
        if (cached != null) return cached;
        File file = new File(lib.root, "hillshade.sqlite");
        if (hillshade == null && file.isFile())
            hillshade = SQLiteDatabase.openDatabase(file.toString(), null,
                    SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        Bitmap out = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out); canvas.drawColor(Color.rgb(232, 234, 223));
        // The first level with a decodable tile is cropped and drawn, then the loop breaks.
        // Example: z=14 at source 12 gives scale 4; x%4=3 on a 256 px tile crops 192..256.
        if (hillshade != null) for (int source = Math.min(z, 12); source >= 1; source--) {
            int scale = 1 << (z - source);
            try (Cursor c = hillshade.rawQuery("SELECT image FROM tiles WHERE x=? AND y=? AND z=? AND s=0 LIMIT 1",
                    new String[]{"" + (x / scale), "" + (y / scale), "" + source})) {
                if (!c.moveToFirst()) continue;
                byte[] data = c.getBlob(0);
                Bitmap tile = BitmapFactory.decodeByteArray(data, 0, data.length);
                if (tile == null) continue;
                float left = (float) (x % scale * tile.getWidth()) / scale, top = (float) (y % scale * tile.getHeight()) / scale;
                Rect sourceRect = new Rect((int) left, (int) top,
                        Math.min(tile.getWidth(), Math.max(((int) left) + 1, (int) Math.ceil(left + tile.getWidth() / (float) scale))),
                        Math.min(tile.getHeight(), Math.max(((int) top) + 1, (int) Math.ceil(top + tile.getHeight() / (float) scale))));
                canvas.drawBitmap(tile, sourceRect, new RectF(0, 0, 512, 512), new Paint(Paint.FILTER_BITMAP_FLAG));
                tile.recycle(); break;
            }
        }
        // When no level has a tile, the plain background is still encoded and cached.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        out.compress(Bitmap.CompressFormat.PNG, 100, buffer); out.recycle();
        byte[] value = buffer.toByteArray(); rendered.put(key, value); return value;
    }

    public byte[] rawVector(int z, int x, int y) throws Exception {
        byte[] data = vector(z, x, y);
        // Data without the gzip magic bytes 0x1f 0x8b, including null and short arrays, is
        // returned unchanged.
        if (data == null || data.length < 2 || (data[0] & 0xff) != 0x1f || (data[1] & 0xff) != 0x8b) return data;
        try (GZIPInputStream input = new GZIPInputStream(new ByteArrayInputStream(data));
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[32768];
            // The size check runs after each write, so output can pass 16 MiB by up to one 32 KiB
            // chunk before the exception.
            for (int n; (n = input.read(chunk)) != -1; ) { output.write(chunk, 0, n); if (output.size() > 16 * 1024 * 1024) throw new IOException("Vector tile exceeds limit"); }
            return output.toByteArray();
        }
    }

    /**
     * Returns a 256 px PNG sampled from the best elevation tile, taking the nearest pixel at each
     * output pixel's center.
     */
    public byte[] dem(int z, int x, int y) throws Exception {
        if (z < 0 || z > 20 || x < 0 || y < 0 || x >= (1 << z) || y >= (1 << z))
            throw new IOException("Invalid DEM coordinate");
        lib.refresh();
        Library.Tile file = lib.elevation == null ? null : lib.elevation.best(z, x, y);
        Bitmap source = null;
        if (file != null) {
            byte[] terrarium = Library.bytes(file);
            source = BitmapFactory.decodeByteArray(terrarium, 0, terrarium.length);
        }
        Bitmap out = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[256 * 256];
        // Without a tile, or when decoding fails, every pixel is rgb(128,0,0), which the formula
        // in elevationInfo reads as 128*256 − 32768 = 0 m.
        if (source == null) Arrays.fill(pixels, Color.rgb(128, 0, 0));
        else {
            int scale = 1 << (z - file.sourceZ);
            for (int py = 0; py < 256; py++) for (int px = 0; px < 256; px++) {
                // Each output pixel maps to its fractional position inside the ancestor tile.
                // Example: scale 2 and x odd put column 0 at ux ≈ 0.5.
                double ux = ((x % scale) + (px + .5) / 256.0) / scale, uy = ((y % scale) + (py + .5) / 256.0) / scale;
                int color = source.getPixel(Math.min(source.getWidth() - 1, (int) (ux * source.getWidth())),
                        Math.min(source.getHeight() - 1, (int) (uy * source.getHeight())));
                pixels[py * 256 + px] = color;
            }
            source.recycle();
        }
        out.setPixels(pixels, 0, 256, 0, 0, 256, 256);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        out.compress(Bitmap.CompressFormat.PNG, 100, png); out.recycle();
        return png.toByteArray();
    }

    public String elevationInfo(double lat, double lng, int z) throws Exception {
        JSONObject out = new JSONObject();
        // Non-finite coordinates or points outside the GeoFence give an empty object.
        if (!Double.isFinite(lat) || !Double.isFinite(lng) || !GeoFence.get(lib.context).contains(lat, lng)) return out.toString();
        z = Math.max(0, Math.min(20, z));
        // ex and ey are Web Mercator tile coordinates with fractions at zoom z; lp/360 equals half
        // the latitude in radians.
        double ex = (lng + 180.0) / 360.0 * (1 << z), lp = lat * Math.PI, ey = (1 - Math.log(Math.tan(lp / 360.0 + Math.PI / 4)) / Math.PI) / 2 * (1 << z);
        int x = (int) ex, y = (int) ey; Library.Tile file = lib.elevation == null ? null : lib.elevation.best(z, x, y);
        out.put("ready", file != null);
        if (file != null) {
            byte[] data = Library.bytes(file); Bitmap tile = BitmapFactory.decodeByteArray(data, 0, data.length);
            // A tile that does not decode is treated as not ready.
            if (tile == null) return out.put("ready", false).toString();
            int scale = 1 << (z - file.sourceZ);
            // The sample point's position inside the ancestor tile is (x%scale + fraction)/scale
            // on each axis, clamped to the last pixel.
            int color = tile.getPixel(Math.min(tile.getWidth() - 1, (int) (((x % scale) + ex - x) / scale * tile.getWidth())),
                    Math.min(tile.getHeight() - 1, (int) (((y % scale) + ey - y) / scale * tile.getHeight())));
            // Decodes height as R*256 + G + B/256 − 32768. Example: R=128, G=100, B=128 gives
            // 100.5 m.
            out.put("meters", Color.red(color) * 256 + Color.green(color) + Color.blue(color) / 256.0 - 32768);
            // lp/180 is the latitude in radians, so the pixel size shrinks with its cosine and
            // halves with each source zoom level.
            out.put("sourceZoom", file.sourceZ); out.put("tilePixelMeters", Math.cos(lp / 180.0) * 156543.03392 / (1 << file.sourceZ));
            out.put("source", "Mapzen / USGS / NOAA"); tile.recycle();
        }
        return out.toString();
    }

    /**
     * Clears only rendered tiles; probe results and the generation are left as they are.
     */
    public void invalidate() { rendered.evictAll(); }

    /**
     * Lists base.sqlite attribution rows first, then the manifest's extraPlaces entry, then
     * FreshStore's credits, in that order.
     */
    public String credits() throws Exception {
        JSONArray out = new JSONArray(); SQLiteDatabase db = base();
        if (db != null) try (Cursor c = db.rawQuery("SELECT source,license,attribution FROM map_attribution", null)) {
            while (c.moveToNext()) out.put(new JSONObject().put("source", c.getString(0)).put("license", c.getString(1)).put("attribution", c.getString(2)));
        }
        JSONObject extra = lib.manifest == null ? null : lib.manifest.optJSONObject("extraPlaces");
        if (extra != null) out.put(new JSONObject()
                .put("source", extra.optString("source") + " · " + extra.optString("release"))
                .put("license", extra.optString("license"))
                .put("attribution", extra.optString("attribution")));
        JSONArray extras = FreshStore.get(lib).credits();
        for (int i = 0; i < extras.length(); i++) out.put(extras.get(i));
        return out.toString();
    }
}
