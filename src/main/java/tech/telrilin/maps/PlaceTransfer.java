/*
 * Moves saved places between the app and documents the user picks. Export renders the places as
 * GPX or as a versioned JSON backup, stages the bytes with PendingPlaceExport and asks the system
 * for a destination. Import asks the system for a JSON document. onResult matches the returned
 * request code, then does the stream I/O on a background thread and merges imports into
 * PersonalPlaces. The busy flag and activeRequest allow one transfer at a time, and they are
 * cleared only when result runs on the UI thread.
 */
package tech.telrilin.maps;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

final class PlaceTransfer {
  static final int EXPORT = 0x885, IMPORT = 0x886;
  private final Activity activity; private final PersonalPlaces places; private boolean busy; private int activeRequest;
  private final PendingPlaceExport exports;
  PlaceTransfer(Activity activity, PersonalPlaces places) { this.activity = activity; this.places = places; exports = new PendingPlaceExport(activity.getFilesDir()); }
  private void result(int request, boolean ok, String message) {
    // Results for a request other than the active one are dropped. When activeRequest is 0, as
    // after a failure before an export was staged, any result is applied. The callback reaches the
    // page only when a live MainActivity exists.
    activity.runOnUiThread(() -> { if (activeRequest != 0 && activeRequest != request) return; busy = false; activeRequest = 0; if (activity instanceof MainActivity && !activity.isDestroyed()) ((MainActivity) activity).web.evaluateJavascript("window.dmeTransferResult&&window.dmeTransferResult(" + ok + "," + JSONObject.quote(message) + ")", null); });
  }
  void exportFile(String type) {
    // A new export or import started while another is pending is ignored without any message.
    if (busy) return;
    busy = true;
    try {
      JSONArray a = new JSONArray(places.read()); String mime, name, text;
      if ("gpx".equals(type)) {
        mime = "application/gpx+xml"; name = "DME-places.gpx";
        StringWriter sw = new StringWriter(); XmlSerializer x = Xml.newSerializer(); x.setOutput(sw); x.startDocument("UTF-8", true);
        x.startTag(null, "gpx"); x.attribute(null, "xmlns", "http://www.topografix.com/GPX/1/1"); x.attribute(null, "version", "1.1"); x.attribute(null, "creator", "DME.map 2.20");
        // A place without a note still gets a desc element, left empty, because optString returns
        // an empty string.
        for (int i = 0; i < a.length(); i++) { JSONObject p = a.getJSONObject(i); x.startTag(null, "wpt"); x.attribute(null, "lat", Double.toString(p.getDouble("lat"))); x.attribute(null, "lon", Double.toString(p.getDouble("lon"))); x.startTag(null, "name"); x.text(p.getString("name")); x.endTag(null, "name"); x.startTag(null, "desc"); x.text(p.optString("note")); x.endTag(null, "desc"); x.endTag(null, "wpt"); }
        x.endTag(null, "gpx"); x.endDocument(); text = sw.toString();
      } else {
        mime = "application/json"; name = "DME-places-backup.json";
        // The format and version fields written here are exactly the ones onResult requires on
        // import, so this backup can be read back in. GPX exports cannot.
        text = new JSONObject().put("format", "DME-places").put("version", 1).put("places", a).toString(2);
      }
      PendingPlaceExport.Operation operation = exports.prepare(text.getBytes(StandardCharsets.UTF_8), "gpx".equals(type) ? "gpx" : "json");
      // activeRequest is set before the picker opens so the result can be matched. If opening the
      // picker fails, the staged export is cleared and the outer catch reports the failure under
      // this request.
      activeRequest = operation.request;
      Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(mime).putExtra(Intent.EXTRA_TITLE, name);
      try { activity.startActivityForResult(i, operation.request); }
      catch (Exception e) { exports.clear(operation); throw e; }
    } catch (Exception e) { result(activeRequest, false, "\u1016\u102d\u102f\u1004\u103a\u1016\u103d\u1004\u1037\u103a\u1019\u101b\u1015\u102b\u104b \u1014\u1031\u101b\u102c\u1012\u1031\u1010\u102c\u1000\u102d\u102f \u1019\u1015\u103c\u1031\u102c\u1004\u103a\u1038\u1011\u102c\u1038\u1015\u102b\u104b"); }
  }
  void importFile() {
    if (busy) return; busy = true; activeRequest = IMPORT;
    try { activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/json"), IMPORT); }
    catch (Exception e) { result(IMPORT, false, "Backup ဖိုင်ရွေးမရသေးပါ။"); }
  }
  void onResult(int request, int code, Intent data) {
    // Codes that are neither IMPORT nor a staged export belong to other callers, so they are
    // ignored and busy is left untouched.
    PendingPlaceExport.Operation exportOperation = request == IMPORT ? null : exports.forResult(request);
    if (request != IMPORT && exportOperation == null) return;
    // A cancelled picker or a missing URI discards any staged export and leaves the stored places
    // unchanged.
    if (code != Activity.RESULT_OK || data == null || data.getData() == null) {
      exports.clear(exportOperation);
      result(request, false, "ဖိုင်လုပ်ငန်းကို ပယ်ဖျက်ထားသည်။ နေရာဒေတာ မပြောင်းပါ။");
      return;
    }
    if (exportOperation != null) try {
      // If markWriting declines, the method returns without writing anything or reporting a
      // result.
      if (!exports.markWriting(exportOperation)) return;
    } catch (Exception e) {
      exports.clear(exportOperation);
      result(request, false, "ဖိုင်ကို မသိမ်းနိုင်သေးပါ။ နေရာဒေတာကို ထိန်းထားပါသည်။");
      return;
    }
    busy = true; activeRequest = request; Uri uri = data.getData();
    // The I/O and merging run off the UI thread, and result posts the outcome back to it. The
    // finally block clears the staged export whatever the outcome.
    new Thread(() -> { try {
      if (exportOperation != null) {
        byte[] content = exports.readBody(exportOperation);
        // Mode wt truncates the target, so overwriting a longer existing file leaves none of its
        // old bytes at the end.
        try (OutputStream output = activity.getContentResolver().openOutputStream(uri, "wt")) { if (output == null) throw new IOException("No output"); output.write(content); output.flush(); }
        result(request, true, "နေရာဖိုင်ကို သိမ်းပြီးပါပြီ။");
      } else {
        String text;
        try (InputStream input = activity.getContentResolver().openInputStream(uri); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
          if (input == null) throw new IOException("No input");
          byte[] buffer = new byte[8192]; int total = 0, n;
          // Reading fails once more than 8,000,000 bytes have arrived. The check runs on each
          // 8192-byte chunk before it is buffered, so an oversized file is never fully loaded.
          while ((n = input.read(buffer)) != -1) { total += n; if (total > 8_000_000) throw new IOException("Backup too large"); output.write(buffer, 0, n); }
          text = output.toString("UTF-8");
        }
        JSONObject root = new JSONObject(text);
        if (!"DME-places".equals(root.optString("format")) || root.optInt("version") != 1) throw new IOException("Unknown backup");
        // Validating here rejects a bad file before merge runs. The count that merge returns
        // excludes skipped duplicates and goes into the success message.
        JSONArray imported = root.getJSONArray("places"); places.validate(imported.toString());
        result(request, true, "Backup ပြန်သွင်းပြီးပါပြီ။ နေရာအသစ် " + places.merge(imported) + " ခု ထည့်ပြီး ယခင်နေရာများကို ထိန်းထားပါသည်။");
      }
    } catch (Exception e) { result(request, false, request == IMPORT ? "Backup \u1000\u102d\u102f \u1015\u103c\u1014\u103a\u1019\u101e\u103d\u1004\u103a\u1038\u1014\u102d\u102f\u1004\u103a\u1015\u102b\u104b DME backup \u1021\u1019\u103b\u102d\u102f\u1038\u1021\u1005\u102c\u1038\u104a \u1014\u102d\u102f\u1004\u103a\u1004\u1036\u1014\u101a\u103a\u1014\u102d\u1019\u102d\u1010\u103a\u1014\u103e\u1004\u1037\u103a \u1014\u1031\u101b\u102c \u1041\u1040\u1040\u1040 \u1000\u1014\u1037\u103a\u101e\u1010\u103a\u1001\u103b\u1000\u103a\u1000\u102d\u102f \u1005\u1005\u103a\u1015\u102b\u104b \u101a\u1001\u1004\u103a\u1014\u1031\u101b\u102c\u1012\u1031\u1010\u102c\u1000\u102d\u102f \u1011\u102d\u1014\u103a\u1038\u1011\u102c\u1038\u1015\u102b\u101e\u100a\u103a\u104b" : "ဖိုင်ကို မသိမ်းနိုင်သေးပါ။ နေရာဒေတာကို ထိန်းထားပါသည်။"); } finally { exports.clear(exportOperation); } }, "dme-place-transfer").start();
  }
}
