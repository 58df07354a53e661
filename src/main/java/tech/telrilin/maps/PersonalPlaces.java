/*
 * Keeps the user's saved places as a JSON array in a main file plus a backup copy, and validates
 * every array before it is returned or stored. Reads fall back to the backup and repair the main
 * file from it. Writes first copy the last valid state to the backup and then replace the main
 * file. A SHA-256 revision of the normalized text lets writeIfCurrent refuse changes made against
 * a stale snapshot. The reading and writing operations all hold one static lock, and the private
 * *Locked methods expect the caller to hold it already.
 */
package tech.telrilin.maps;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class PersonalPlaces {
  /**
   * Because the lock is static, every instance in the process shares it, so even separate
   * PersonalPlaces objects cannot touch the files at the same time.
   */
  private static final Object STORE_LOCK = new Object();
  private final Library lib;
  private final File current, backup;
  PersonalPlaces(Library lib) { this.lib = lib; current = new File(lib.root, "personal/places.json"); backup = new File(lib.root, "personal/places-backup.json"); }
  /**
   * One bad entry rejects the whole array rather than being dropped. The size cap is checked
   * before parsing, and ids must be unique, so an array with two entries whose id is "a" throws.
   */
  JSONArray validate(String json) throws Exception {
    if (json.length() > 2_000_000) throw new IOException("Too many saved places");
    JSONArray a = new JSONArray(json);
    if (a.length() > 1000) throw new IOException("Saved place limit reached");
    Set<String> ids = new HashSet<>();
    for (int i = 0; i < a.length(); i++) {
      JSONObject p = a.getJSONObject(i);
      // Raw types are checked with opt before the typed getters run, so a number sent as a string
      // is refused instead of converted. The note and group fields may be absent but must be
      // strings when present.
      if (!(p.opt("id") instanceof String) || !(p.opt("name") instanceof String) || !(p.opt("lat") instanceof Number) || !(p.opt("lon") instanceof Number) || (p.has("note") && !(p.opt("note") instanceof String)) || (p.has("group") && !(p.opt("group") instanceof String))) throw new IOException("Invalid saved place fields");
      String id = p.getString("id"), name = p.getString("name");
      double lat = p.getDouble("lat"), lon = p.getDouble("lon");
      if (!id.matches("[A-Za-z0-9_-]{1,80}") || !ids.add(id) || name.trim().isEmpty() || name.length() > 120 || p.optString("note").length() > 1000 || p.optString("group").length() > 40 || !Double.isFinite(lat) || !Double.isFinite(lon) || !GeoFence.get(lib.context).contains(lat, lon)) throw new IOException("Invalid saved place");
    }
    return a;
  }
  // Falls back to the backup file and restores it as current when the main file is unreadable.
  private String readLocked() {
    // Tries the main file and then the backup, moving on after any read or validation failure. If
    // both fail, the store reads as an empty array. Repairing the main file from the backup is
    // best effort.
    for (File f : new File[]{current, backup}) try {
      JSONArray candidate = validate(Library.read(f));
      if (f.equals(backup)) try { Library.atomic(current, candidate.toString()); } catch (IOException ignored) {}
      return candidate.toString();
    } catch (Exception ignored) {}
    return "[]";
  }
  String read() { synchronized (STORE_LOCK) { return readLocked(); } }
  private static String revision(String json) throws Exception {
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
    StringBuilder out = new StringBuilder();
    // Masking with 255 stops negative bytes from being sign-extended, so each byte gives exactly
    // two hex digits (for example, -1 becomes ff) and the revision is 64 characters long.
    for (byte b : digest) out.append(String.format(Locale.ROOT, "%02x", b & 255));
    return out.toString();
  }
  private JSONObject snapshotLocked(String json) throws Exception {
    return new JSONObject().put("revision", revision(json)).put("places", new JSONArray(json));
  }
  String snapshot() {
    synchronized (STORE_LOCK) { try { return snapshotLocked(readLocked()).toString(); } catch (Exception e) { return "{\"error\":true}"; } }
  }
  private String writeLocked(String json) throws Exception {
    JSONArray items = validate(json);
    // The state read here may itself have been restored from the backup, and it becomes the new
    // backup before the main file is replaced.
    String previous = readLocked();
    Library.atomic(backup, previous);
    String normalized = items.toString();
    Library.atomic(current, normalized);
    return new JSONObject().put("ok", true).put("revision", revision(normalized)).put("count", items.length()).toString();
  }
  String write(String json) {
    synchronized (STORE_LOCK) { try { return writeLocked(json); } catch (Exception e) { return "{\"ok\":false}"; } }
  }
  String writeIfCurrent(String json, String base) {
    synchronized (STORE_LOCK) { try {
      String currentJson = readLocked();
      // On a mismatch nothing is written, and the reply carries the current snapshot so the caller
      // can redo its change on fresh data.
      if (!revision(currentJson).equals(base)) return new JSONObject().put("ok", false).put("conflict", true).put("snapshot", snapshotLocked(currentJson)).toString();
      return writeLocked(json);
    } catch (Exception e) { return "{\"ok\":false}"; } }
  }
  int merge(JSONArray imported) throws Exception {
    synchronized (STORE_LOCK) {
      // Validating first stops a bad import before any merging. The final validate enforces the
      // 1000-place limit on the combined array: 990 stored places plus 20 new ones throws, and
      // nothing is saved.
      validate(imported.toString());
      JSONArray merged = new JSONArray(readLocked());
      Set<String> ids = new HashSet<>();
      for (int i = 0; i < merged.length(); i++) ids.add(merged.getJSONObject(i).getString("id"));
      int added = 0;
      for (int i = 0; i < imported.length(); i++) {
        JSONObject p = new JSONObject(imported.getJSONObject(i).toString());
        // Places at practically the same coordinates are treated as already present.
        boolean duplicate = false;
        for (int j = 0; j < merged.length(); j++) {
          JSONObject old = merged.getJSONObject(j);
          // The tolerance is 0.00001 degrees on each axis, so a latitude of 16.800004 matches a
          // stored 16.8. Places already added from this import are compared too.
          if (Math.abs(old.getDouble("lat") - p.getDouble("lat")) < .00001 && Math.abs(old.getDouble("lon") - p.getDouble("lon")) < .00001) { duplicate = true; break; }
        }
        if (duplicate) continue;
        String id = p.getString("id");
        // The replacement id is import_ followed by 32 hex digits, 39 characters in all, which
        // still fits the id pattern that validate checks.
        if (ids.contains(id)) { id = "import_" + UUID.randomUUID().toString().replace("-", ""); p.put("id", id); }
        ids.add(id);
        merged.put(p);
        added++;
      }
      validate(merged.toString());
      if (!new JSONObject(writeLocked(merged.toString())).optBoolean("ok")) throw new IOException("Save failed");
      return added;
    }
  }
}
