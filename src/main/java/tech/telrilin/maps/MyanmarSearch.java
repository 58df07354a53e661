/*
 * Place search over the places table of the search database. A query matches a place when its
 * normalized form (TileStore.norm) is found in the normalized Myanmar or English name. Matches
 * inside the GeoFence are ranked exact, then prefix, then contained, nearer places first, and
 * each row goes through enrich, as nearby rows do.
 */
package tech.telrilin.maps;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class MyanmarSearch {
  private static MyanmarSearch instance;

  static synchronized MyanmarSearch get(Context context) {
    if (instance == null) instance = new MyanmarSearch();
    return instance;
  }

  JSONArray search(SQLiteDatabase db, String query, double lat, double lng, GeoFence fence) throws Exception {
    JSONArray out = new JSONArray();
    String key = query == null ? "" : TileStore.norm(query);
    if (db == null || key.isEmpty() || query.length() > 200) return out;
    List<Object[]> found = new ArrayList<>();
    String like = "%" + query.trim() + "%";
    try (Cursor c = db.rawQuery("SELECT name,english,kind,lat,lon,details FROM places WHERE name LIKE ? OR english LIKE ? LIMIT 2000",
        new String[]{like, like})) {
      while (c.moveToNext()) {
        String name = TileStore.norm(c.getString(0)), english = c.isNull(1) ? "" : TileStore.norm(c.getString(1));
        int rank = name.equals(key) || english.equals(key) ? 0 : name.startsWith(key) || english.startsWith(key) ? 1
            : name.contains(key) || english.contains(key) ? 2 : -1;
        if (rank < 0 || !fence.contains(c.getDouble(3), c.getDouble(4))) continue;
        double distance = Double.isFinite(lat) && Double.isFinite(lng)
            ? (c.getDouble(3) - lat) * (c.getDouble(3) - lat) + (c.getDouble(4) - lng) * (c.getDouble(4) - lng) : 0;
        found.add(new Object[]{rank, distance, new JSONArray().put(c.getString(0)).put(c.getString(1)).put(c.getString(2))
            .put(c.getDouble(3)).put(c.getDouble(4)).put("").put(new JSONObject(c.getString(5)))});
      }
    }
    found.sort(Comparator.<Object[]>comparingInt(row -> (Integer) row[0]).thenComparingDouble(row -> (Double) row[1]));
    for (int i = 0; i < Math.min(50, found.size()); i++) out.put(enrich((JSONArray) found.get(i)[2]));
    return out;
  }

  /** Fills the empty address slot of a place row from the address fields of its details. */
  JSONArray enrich(JSONArray place) throws Exception {
    JSONObject details = place.optJSONObject(6);
    if (details == null || !place.optString(5).isEmpty()) return place;
    List<String> parts = new ArrayList<>();
    for (String field : new String[]{"addr:housenumber", "addr:street", "addr:township", "addr:city"}) {
      String value = details.optString(field).trim();
      if (!value.isEmpty()) parts.add(value);
    }
    return place.put(5, String.join(", ", parts));
  }
}
