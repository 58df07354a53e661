/*
 * Checks and installs map library snapshots described as JSON manifests. files flattens a schema-1
 * snapshot into its file entries: the imagery, vector and optional elevation indexes and packs,
 * the search database and an optional hydro database. ready checks each entry's shape and matches
 * it against the local object and its verification record in prefs. activate and recover write
 * manifest.json atomically, and only for a snapshot that passes ready.
 */
package tech.telrilin.maps;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class SnapshotCommit {
    static List<JSONObject> files(JSONObject snapshot) throws Exception {
        // getInt throws if "schema" is absent, so a manifest without it fails rather than
        // defaulting.
        if (snapshot.getInt("schema") != 1) throw new IOException("Unsupported library schema");
        List<JSONObject> output = new ArrayList<>();
        for (String name : new String[]{"imagery", "vector", "elevation"}) {
            JSONObject section = snapshot.optJSONObject(name);
            // Only elevation may be absent; a missing imagery or vector section throws.
            if (section == null && name.equals("elevation")) continue;
            if (section == null) throw new IOException("Missing library section");
            output.add(section.getJSONObject("index"));
            JSONArray packs = section.getJSONArray("packs");
            for (int index = 0; index < packs.length(); index++) output.add(packs.getJSONObject(index));
        }
        output.add(snapshot.getJSONObject("search").getJSONObject("sqlite"));
        if (snapshot.optJSONObject("hydro") != null) output.add(snapshot.getJSONObject("hydro").getJSONObject("sqlite"));
        return output;
    }

    // Every listed file must be present locally with the expected size and a recorded verification.
    static boolean ready(Library library, JSONObject snapshot) {
        try {
            for (JSONObject file : files(snapshot)) {
                String url = file.getString("url");
                String sha = file.getString("sha256");
                long expected = file.getLong("bytes");
                // The URL must name the object by its own hash. The size must fall between 1 byte
                // and 512 MiB, that is 536870912 bytes. Missing keys throw and end up as false
                // through the catch.
                if (!sha.matches("[a-f0-9]{64}") || !url.matches("/library/objects/" + sha + "\\.(bin|idx|sqlite|json)") || expected < 1 || expected > 512L << 20) return false;
                File local = library.object(file);
                // A file touched after verification gets a new lastModified, which no longer
                // matches the stored value, so the snapshot counts as not ready.
                if (!local.isFile() || local.length() != expected || library.prefs.getLong("verified-" + sha, -1) != local.lastModified()) return false;
            }
            return true;
        } catch (Exception exception) { return false; }
    }

    static boolean activate(Library library, JSONObject snapshot) throws Exception {
        if (!ready(library, snapshot)) return false;
        Library.atomic(new File(library.root, "manifest.json"), snapshot.toString());
        library.reloadSnapshot();
        // The generation counter changes only after a successful write and reload.
        library.generation++;
        return true;
    }

    // Restores the complete manifest when it is ready and the active one is missing or not ready.
    static void recover(Library library) {
        try {
            File active = new File(library.root, "manifest.json");
            File complete = new File(library.root, "complete-manifest.json");
            if (!complete.isFile()) return;
            JSONObject snapshot = new JSONObject(Library.read(complete));
            if (!ready(library, snapshot)) return;
            if (active.isFile()) {
                try {
                    // A ready active manifest is kept; an unparsable one falls through and is
                    // overwritten.
                    if (ready(library, new JSONObject(Library.read(active)))) return;
                } catch (Exception ignored) {}
            }
            Library.atomic(active, snapshot.toString());
        } catch (Exception ignored) {}
    }

    static long partialBytes(File partial, long expected) {
        // A partial longer than expected returns 0, so a 120-byte partial against 100 expected
        // restarts from zero.
        return partial.isFile() && partial.length() <= expected ? partial.length() : 0;
    }

    // Caps installed plus downloaded bytes and requires 5 GiB to remain free after the download.
    static boolean fits(long installed, long download, long available) {
        // The limits are compared by subtraction so that installed plus download is never summed.
        // With 6 GiB available, at most 1 GiB may be downloaded.
        return download >= 0 && installed >= 0 && installed <= Library.DATA_LIMIT && download <= Library.DATA_LIMIT - installed && available >= Library.RESERVE && download <= available - Library.RESERVE;
    }
}
