/*
 * One release as the update manifest describes it. A manifest without a version, URL, size or a
 * SHA-256 of 64 lowercase hex digits is rejected with an exception.
 */
package tech.telrilin.maps;

import java.io.IOException;

import org.json.JSONObject;

final class UpdateSpec {
  final long versionCode, bytes;
  final String versionName, url, sha256, notes;

  UpdateSpec(String json) throws Exception {
    JSONObject o = new JSONObject(json);
    versionCode = o.getLong("versionCode"); versionName = o.getString("versionName");
    url = o.getString("url"); bytes = o.getLong("bytes"); sha256 = o.getString("sha256");
    notes = o.optString("notes");
    if (bytes < 1 || !sha256.matches("[a-f0-9]{64}")) throw new IOException("Invalid release manifest");
  }
}
