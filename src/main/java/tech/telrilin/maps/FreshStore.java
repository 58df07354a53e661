/*
 * Keeps a local, content-addressed mirror of imagery objects listed in a JSON manifest and serves
 * tile lookups and credits from the active copy. Readers such as best, revision and count call
 * refresh, which re-parses current.json only when its modification time changes. sync fetches the
 * manifest, or resumes a saved draft, and validates every object entry. It downloads missing
 * objects with HTTP Range resume and SHA-256 checks, then promotes the manifest, keeping the old
 * one as previous.json. Reads lock the instance monitor, while sync and pruning lock syncLock, and
 * the Wi-Fi supplier is polled before and during every transfer.
 */
package tech.telrilin.maps;

import android.os.StatFs;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class FreshStore {
    /**
     * Created lazily by get; once set, the Library passed to later get calls is ignored.
     */
    private static FreshStore instance;
    /**
     * Kept separate from the instance monitor, so a long sync holds readers off only during its
     * short refresh and count calls.
     */
    private final Object syncLock = new Object();
    private final Library library;
    final File root, objects;
    /**
     * current and index come from the last current.json that loaded successfully, and stamp is
     * that file's modification time, which refresh compares to skip re-parsing.
     */
    private JSONObject current;
    private Library.Index index;
    private long stamp;
    /**
     * Both are reset at the start of each sync: resumedBytes adds the partial length already on
     * disk whenever a 206 reply is accepted, and downloadedBytes adds every byte received in this
     * run.
     */
    long resumedBytes, downloadedBytes;

    private FreshStore(Library library) {
        this.library = library;
        root = new File(library.root, "fresh");
        objects = new File(root, "objects");
        objects.mkdirs();
        refresh();
    }

    static synchronized FreshStore get(Library library) {
        if (instance == null) instance = new FreshStore(library);
        return instance;
    }

    /**
     * Takes the last path segment of the row's url as the local name, e.g.
     * "/dme-engine/objects/<64 hex>.bin" becomes objects/<64 hex>.bin.
     */
    private File object(JSONObject row) throws Exception {
        return new File(objects, row.getString("url").substring(row.getString("url").lastIndexOf('/') + 1));
    }

    /**
     * The new Index is built before any field is assigned, so if parsing or construction throws,
     * the previous current, index and stamp stay in effect. Because stamp is then unchanged, the
     * next call tries again.
     */
    private synchronized void refresh() {
        try {
            File pointer = new File(root, "current.json");
            if (!pointer.isFile() || pointer.lastModified() == stamp) return;
            JSONObject next = new JSONObject(Library.read(pointer));
            JSONObject imagery = next.getJSONObject("imagery");
            Library.Index nextIndex = library.new Index(
                    object(imagery.getJSONObject("index")), imagery.getJSONArray("packs"), objects);
            current = next;
            index = nextIndex;
            stamp = pointer.lastModified();
        } catch (Exception ignored) {}
    }

    synchronized Library.Tile best(int zoom, int x, int y) {
        refresh();
        return index == null ? null : index.best(zoom, x, y);
    }

    synchronized String revision() {
        refresh();
        return current == null ? "" : current.optString("revision");
    }

    synchronized long count() {
        refresh();
        return current == null ? 0 : current.optJSONObject("imagery").optLong("tiles");
    }

    /**
     * Reads the provenance object from disk on every call; any failure yields an empty object, so
     * callers simply see no sources.
     */
    private synchronized JSONObject provenance() {
        refresh();
        try {
            return current == null
                    ? new JSONObject()
                    : new JSONObject(Library.read(object(current.getJSONObject("provenance"))));
        } catch (Exception error) {
            return new JSONObject();
        }
    }

    /**
     * The LinkedHashSet removes duplicates and keeps first-seen order, with provenance sources
     * before city credits. A source without an attribution adds "" once to the " · "-joined
     * result.
     */
    String attribution() {
        Set<String> attributions = new LinkedHashSet<>();
        JSONArray sources = provenance().optJSONArray("sources");
        if (sources != null)
            for (int index = 0; index < sources.length(); index++) {
                JSONObject source = sources.optJSONObject(index);
                if (source != null) attributions.add(source.optString("attribution"));
            }
        JSONArray city = CityPackages.get(library).credits();
        for (int index = 0; index < city.length(); index++) {
            JSONObject row = city.optJSONObject(index);
            if (row != null) attributions.add(row.optString("attribution"));
        }
        return TextUtils.join(" · ", attributions);
    }

    /**
     * Builds one entry per provenance source whose source text ends in the ground sample distance,
     * e.g. gsd 0.5 gives "… · 0.5 m/pixel"; a missing gsd prints NaN. Entries that are not objects
     * are skipped by the catch, and city credits are appended unchanged.
     */
    JSONArray credits() {
        JSONArray result = new JSONArray();
        JSONArray sources = provenance().optJSONArray("sources");
        if (sources != null)
            for (int index = 0; index < sources.length(); index++) {
                try {
                    JSONObject source = sources.getJSONObject(index);
                    result.put(new JSONObject()
                            .put("source", source.optString("provider") + " · "
                                    + source.optString("captured") + " · "
                                    + source.optDouble("gsd") + " m/pixel")
                            .put("license", source.optString("license"))
                            .put("attribution", source.optString("attribution")));
                } catch (Exception ignored) {}
            }
        JSONArray city = CityPackages.get(library).credits();
        for (int index = 0; index < city.length(); index++)
            result.put(city.optJSONObject(index));
        return result;
    }

    /**
     * Returns null on 404, which callers treat as nothing published, and throws on any other
     * non-200 status. Wi-Fi is checked before connecting and before each chunk is written. The
     * limit is checked after each write, so reading stops on the first chunk that pushes the total
     * past it.
     */
    byte[] request(String file, int limit, BooleanSupplier wifi) throws Exception {
        if (!wifi.getAsBoolean()) throw new IOException("Wi-Fi required");
        HttpURLConnection connection = library.openWifi(file);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        // Asking for identity encoding keeps the received bytes equal to the published bytes.
        connection.setRequestProperty("Accept-Encoding", "identity");
        try {
            int status = connection.getResponseCode();
            if (status == 404) return null;
            if (status != 200) throw new IOException("Fresh imagery source unavailable");
            try (InputStream in = connection.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[32 * 1024];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    if (!wifi.getAsBoolean()) throw new IOException("Wi-Fi paused");
                out.write(buffer, 0, count);
                    if (out.size() > limit) throw new IOException("Metadata exceeds limit");
                }
                return out.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Returns true when finished or when the server has no manifest. Returns false when stopped
     * early by lost Wi-Fi, the soft deadline or storage limits, and throws on an invalid manifest
     * or a failed object download.
     */
    boolean sync(BooleanSupplier wifi, long soft) throws Exception {
        synchronized (syncLock) {
            return syncLocked(wifi, soft);
        }
    }

    private boolean syncLocked(BooleanSupplier wifi, long soft) throws Exception {
        resumedBytes = downloadedBytes = 0;
        // pending.json holds the manifest across interrupted runs, so a resumed run downloads the
        // same object set.
        File draft = new File(root, "pending.json");
        long draftAge = System.currentTimeMillis() - draft.lastModified();
        byte[] body = null;
        boolean resumed = false;
        // The draft is reused only if it exists, is less than 24 hours old and not dated in the
        // future, is at most 4 MiB and parses as JSON; otherwise the manifest is fetched again.
        if (draft.isFile() && draftAge >= 0 && draftAge < 24L * 60 * 60 * 1000
                && draft.length() <= 4 * 1024 * 1024) {
            try { String saved = Library.read(draft); new JSONObject(saved);
                body = saved.getBytes(StandardCharsets.UTF_8); resumed = true; }
            catch (Exception ignored) { body = null; }
        }
        if (body == null)
            body = request("/dme-engine/current.json", 4 * 1024 * 1024, wifi);
        if (body == null) return true;
        JSONObject next = new JSONObject(new String(body, StandardCharsets.UTF_8));
        if (next.getInt("schema") != 1) throw new IOException("Unsupported open imagery manifest");
        refresh();
        boolean sameRevision = current != null && next.getString("revision").equals(current.optString("revision"));
        JSONArray source = next.getJSONObject("imagery").getJSONArray("packs");
        List<JSONObject> rows = new ArrayList<>();
        for (int index = 0; index < source.length(); index++) rows.add(source.getJSONObject(index));
        // Packs download in ascending priorityRank, with a missing rank counting as 9000. The
        // index and provenance objects are appended after all packs.
        rows.sort(Comparator.comparingInt(row -> row.optInt("priorityRank", 9_000)));
        rows.add(next.getJSONObject("imagery").getJSONObject("index"));
        rows.add(next.getJSONObject("provenance"));
        for (JSONObject row : rows) {
            String suffix = row.getString("url"), digest = row.getString("sha256");
            long expected = row.getLong("bytes");
            // Every row is checked before anything is written. Its url must be an objects path of
            // 64 lowercase hex digits with a .bin, .idx or .json extension, the file name must
            // start with the sha256, and the size must be 1 byte to 32 MiB. One bad row aborts the
            // whole sync.
            if (!suffix.matches("/dme-engine/objects/[a-f0-9]{64}\\.(bin|idx|json)") ||
                    !suffix.substring(suffix.lastIndexOf('/') + 1).startsWith(digest)
                    || expected < 1 || expected > 32L * 1024 * 1024)
                throw new IOException("Invalid open imagery object");
        }
        // A resumed draft is already on disk; a freshly fetched manifest is saved only after
        // validation.
        if (!resumed) Library.atomic(draft, next.toString());
        // projected starts at the library's current size and grows with each download so the
        // storage check sees the planned total.
        long projected = Library.size(library.root);
        boolean changed = false;
        for (JSONObject row : rows) {
            if (!wifi.getAsBoolean()) return false;
            File object = object(row);
            String digest = row.getString("sha256");
            String key = "fresh-verified-" + digest;
            long expected = row.getLong("bytes");
            // Fast path: a matching length plus a stored preference equal to the file's
            // modification time means the hash was already checked. Otherwise the file is hashed
            // once and the time is recorded.
            boolean verified = object.isFile() && object.length() == expected
                    && library.prefs.getLong(key, -1) == object.lastModified();
            if (!verified && object.isFile() && object.length() == expected
                    && Library.sha(object).equals(digest)) {
                library.prefs.edit().putLong(key, object.lastModified()).apply(); verified = true; }
            if (verified) continue;
            // soft is an absolute wall-clock deadline in milliseconds, checked only before a new
            // download starts, so a download that has begun runs to completion.
            if (System.currentTimeMillis() > soft) return false;
            long stored = SnapshotCommit.partialBytes(new File(object + ".part"), expected);
            long previous = object.length();
            // Only the missing bytes count, e.g. a 10 MiB object with 4 MiB already in .part needs
            // 6 MiB. projected then also subtracts any stale final file of the same name that the
            // download will replace.
            long additional = expected - stored;
            if (!SnapshotCommit.fits(projected, additional,
                    new StatFs(root.toString()).getAvailableBytes())) {
                // Sets a flag and a user-facing message, then returns false so the run can be
                // retried once space is freed.
                library.storageBlocked = true;
                library.message = "ပုံအသစ်သိမ်းရန် 100 GB ကန့်သတ်ချက်/နေရာလွတ်ကို စစ်ပေးပါ";
                return false;
            }
            library.message = "ပုံအသစ်အကွက်များကို Wi-Fi ဖြင့် ဆက်သိမ်းနေသည်";
            download(row, object, wifi);
            projected += additional - previous;
            // Recording the new modification time lets the next run skip re-hashing this object.
            library.prefs.edit().putLong(key, object.lastModified()).apply();
            changed = true;
        }
        library.prefs.edit().putLong("freshCheck", System.currentTimeMillis()).apply();
        // When the revision is unchanged and nothing was downloaded, there is nothing to promote,
        // so only the draft is dropped.
        if (sameRevision && !changed) { draft.delete(); return true; }
        File old = new File(root, "current.json");
        // The outgoing manifest is saved first, so gc still keeps the objects it references.
        if (old.isFile()) Library.atomic(new File(root, "previous.json"), Library.read(old));
        Library.atomic(old, next.toString());
        refresh();
        library.generation++;
        draft.delete();
        // gc runs after the draft is deleted, so only current.json and previous.json protect
        // objects here.
        gc();
        JSONObject receipt = new JSONObject()
                .put("revision", next.getString("revision"))
                .put("verifiedObjects", rows.size())
                .put("savedTiles", count())
                .put("sha256Verified", true)
                .put("wifiOnly", true)
                .put("finished", System.currentTimeMillis());
        Library.atomic(new File(root, "offline-receipt.json"), receipt.toString(2));
        return true;
    }

    /**
     * Resumes from the .part file and discards a partial file longer than expected. A 200 reply
     * means the server ignored Range, so the count restarts and the file is overwritten instead of
     * appended to. An already complete .part skips the network. Every byte is written and synced
     * before the length and SHA-256 check, and a mismatch deletes the partial file so the next
     * attempt starts clean.
     */
    void download(JSONObject row, File out, BooleanSupplier wifi) throws Exception {
        long expected = row.getLong("bytes");
        File temporary = new File(out + ".part");
        long already = temporary.isFile() ? temporary.length() : 0;
        if (already > expected) { temporary.delete(); already = 0; }
        if (already < expected) {
            if (!wifi.getAsBoolean()) throw new IOException("Wi-Fi required");
            HttpURLConnection connection =
                    library.openWifi(row.getString("url"));
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000);
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (already > 0) {
                connection.setRequestProperty("Range", "bytes=" + already + "-");
            }
            try {
                int status = connection.getResponseCode();
                if (status != 200 && status != 206) {
                    throw new IOException("Image object unavailable");
                }
                if (status == 200) already = 0;
                else resumedBytes += already;
                try (InputStream in = connection.getInputStream();
                     FileOutputStream output = new FileOutputStream(temporary, already > 0)) {
                    byte[] buffer = new byte[128 * 1024];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        if (!wifi.getAsBoolean()) throw new IOException("Wi-Fi paused");
                        already += count;
                        if (already > expected) throw new IOException("Image object exceeds manifest");
                        output.write(buffer, 0, count);
                        downloadedBytes += count;
                    }
                        output.getFD().sync();
                }
            } finally {
                connection.disconnect();
            }
        }
        if (temporary.length() != expected
                || !Library.sha(temporary).equals(row.getString("sha256"))) {
            temporary.delete(); throw new IOException("Open imagery checksum mismatch");
        }
        if (out.exists()) out.delete();
        if (!temporary.renameTo(out)) throw new IOException("Could not commit verified imagery");
    }

    /** Removes only content no longer referenced by the active and retained manifests. */
    void pruneUnreferenced() throws Exception {
        synchronized (syncLock) {
            gc();
        }
    }

    /**
     * Keeps every object named by any of the three manifests.
     */
    private void gc() throws Exception {
        Set<String> keep = new HashSet<>();
        for (String name : new String[]{"current.json", "previous.json", "pending.json"}) {
            File pointer = new File(root, name);
            if (!pointer.isFile()) continue;
            JSONObject document = new JSONObject(Library.read(pointer));
            JSONArray packs = document.getJSONObject("imagery").getJSONArray("packs");
            for (int index = 0; index < packs.length(); index++)
                keep.add(object(packs.getJSONObject(index)).getName());
            keep.add(object(document.getJSONObject("imagery").getJSONObject("index")).getName());
            keep.add(object(document.getJSONObject("provenance")).getName());
        }
        // Deletion goes ahead only when CityPackages.retain, which is given the keep set, returns
        // true.
        if (!CityPackages.retain(new File(library.root, "cities"), keep)) return;
        File[] found = objects.listFiles();
        // listFiles returns null if the directory is missing or unreadable.
        if (found == null) return;
        for (File file : found) {
            // Only content-addressed names can be deleted, so .part files and other files are left
            // alone.
            if (file.getName().matches("[a-f0-9]{64}\\.(bin|idx|json)")
                    && !keep.contains(file.getName())) file.delete();
        }
    }
}
