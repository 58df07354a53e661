/*
 * Base class for Robolectric tests of MainActivity. A static HTTP server on a free loopback port
 * answers each request from the shared `served` map, and its address is published as the
 * dme.server property before any test runs. Before each test the map is emptied, the static
 * `instance` field of six classes is reset, wifi(true) is called and a new activity is launched.
 * Tests then fetch page URLs through the activity's WebView client with get and poll background
 * work with await. Helpers build content-addressed library objects, SQLite files and PNGs, and
 * yangonLibrary combines them into an installed manifest around one zoom-14 tile.
 */
package tech.telrilin.maps;

import static org.robolectric.Shadows.shadowOf;
import static tech.telrilin.maps.StartRun.wifi;

import android.database.sqlite.SQLiteDatabase;
import android.webkit.WebResourceResponse;

import com.sun.net.httpserver.HttpServer;

import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

/** Starts MainActivity on validated Wi-Fi, with the app's servers pointed at a local one. */
abstract class AppTest {
  /**
   * Maps a request path to its response body. The server thread reads it while test threads write
   * it, hence the concurrent map. A path with no entry gets a 404.
   */
  static final Map<String, byte[]> served = new ConcurrentHashMap<>();
  static final HttpServer server;
  static {
    try {
      // Port 0 lets the system choose a free port; the real port is read back after start.
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", exchange -> {
        byte[] body = served.get(exchange.getRequestURI().getPath());
        // For HttpServer, a length of -1 means no body, so a 404 sends headers only. A 200
        // declares the exact length.
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) { if (body != null) out.write(body); }
      });
      server.start();
      // Set in the static initializer so it is in place before any activity starts. Tests build
      // expected URLs from the same property.
      System.setProperty("dme.server", "http://127.0.0.1:" + server.getAddress().getPort());
    } catch (Exception e) { throw new ExceptionInInitializerError(e); }
  }

  MainActivity activity;
  File root;

  @Before public void startApp() throws Exception {
    // Cleared so paths published by an earlier test are not served to this one.
    served.clear();
    for (Class<?> type : new Class<?>[]{Library.class, TileStore.class, FreshStore.class, CityPackages.class, GeoFence.class, MyanmarSearch.class}) {
      // Nulls each class's static `instance` so no state carries over from an earlier test. Each
      // listed class must declare a field with that name, or setup fails with
      // NoSuchFieldException.
      var field = type.getDeclaredField("instance"); field.setAccessible(true); field.set(null, null);
    }
    // Called before the activity is built, so it starts with Wi-Fi on.
    wifi(true);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    root = activity.library.root;
    // Gives the library root fixed StatFs figures of 10,000,000 blocks, so space checks made in
    // tests don't depend on the host disk.
    ShadowStatFs.registerStats(root, 10_000_000, 10_000_000, 10_000_000);
  }

  String get(String url) throws Exception {
    // Calls the client's interception hook as the WebView would, with no page or network. A URL
    // the client passes through returns null, which would throw here; tests call activity.serve
    // for those.
    WebResourceResponse response = shadowOf(activity.web).getWebViewClient().shouldInterceptRequest(activity.web, url);
    // Returns the status and body joined by a space, such as "200 []". Tests drop the first four
    // characters to parse a JSON body.
    return response.getStatusCode() + " " + new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
  }

  /**
   * String.valueOf turns "nothing evaluated yet" into "null", so callers can use contains and
   * startsWith without a null check.
   */
  String js() { return String.valueOf(shadowOf(activity.web).getLastEvaluatedJavascript()); }

  static void await(BooleanSupplier done) throws Exception {
    // Polls every 20 ms for up to 10 s. Each round idles the main looper, so callbacks posted to
    // the main thread run between checks.
    for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); Thread.sleep(20)) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      ShadowLooper.idleMainLooper();
    }
  }

  static String sha(byte[] data) throws Exception {
    StringBuilder hex = new StringBuilder();
    // Masking with 255 turns the signed byte into 0..255, so every byte gives exactly two hex
    // digits and the digest becomes 64 characters.
    for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b & 255));
    return hex.toString();
  }

  /** Publishes bytes as a library object and returns its manifest entry. */
  static JSONObject object(byte[] data, String ext) throws Exception {
    // The path is named by the content's digest, so identical bytes always map to the same URL.
    String sha = sha(data), url = "/library/objects/" + sha + "." + ext;
    served.put(url, data);
    return new JSONObject().put("url", url).put("sha256", sha).put("bytes", data.length);
  }

  /** Writes an SQLite file made of one table and its rows, and returns its bytes. */
  static byte[] db(File file, String table, Object[]... rows) throws Exception {
    // Deleting any old file keeps CREATE TABLE from failing on a table left by an earlier run.
    file.getParentFile().mkdirs(); file.delete();
    try (SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null)) {
      db.execSQL("CREATE TABLE " + table);
      // replaceFirst cuts the definition at its first "(" to get the bare table name. The
      // placeholder list matches the row length, so six values give VALUES(?,?,?,?,?,?). An empty
      // row makes repeat(-1) throw.
      for (Object[] row : rows) db.execSQL("INSERT INTO " + table.replaceFirst("\\(.*", "") + " VALUES(?" + ",?".repeat(row.length - 1) + ")", row);
    }
    // Read only after the try block has closed the database, so the bytes are the finished file.
    return Files.readAllBytes(file.toPath());
  }

  static final String PLACES = "places(name TEXT, english TEXT, kind TEXT, lat REAL, lon REAL, details TEXT)";
  static final Object[] YANGON = {"ရန်ကုန်", "Yangon", "city", 16.8, 96.15, "{\"addr:street\":\"Sule Pagoda Rd\"}"};
  /**
   * Web Mercator tile of the Yangon point at zoom 14, with 16,384 tiles per side. For example, X =
   * floor(276.15 / 360 × 16384) = floor(12567.9) = 12567.
   */
  static final int Z = 14, X = (int) ((96.15 + 180) / 360 * (1 << Z)),
      Y = (int) ((1 - Math.log(Math.tan(Math.toRadians(16.8) / 2 + Math.PI / 4)) / Math.PI) / 2 * (1 << Z));

  /** A compressed PNG of one colour, small enough for TileStore's 64 KiB header probe. */
  static byte[] png(int size, int color) throws Exception {
    java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_RGB);
    // A single colour keeps the encoded PNG small.
    for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) image.setRGB(x, y, color);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    javax.imageio.ImageIO.write(image, "png", out);
    return out.toByteArray();
  }

  /** A library object already on disk. */
  JSONObject stored(byte[] data, String ext) throws Exception {
    JSONObject entry = object(data, ext);
    // Writes the bytes where the library expects this entry's object, so it counts as already
    // downloaded.
    Files.write(activity.library.object(entry).toPath(), data);
    return entry;
  }

  /** One 24-byte index record pointing at the whole of pack 0. */
  static byte[] index(int z, int x, int y, int length, int pixels) {
    // The key is 4^z + x·2^z + y, stored as a double; at z 14 the 4^z term alone is 268,435,456.
    // The key and fields fill 8+4+4+4+2+1 = 23 bytes, so the 24th byte stays zero.
    return ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).putDouble(Math.pow(4, z) + x * Math.pow(2, z) + y)
        .putInt(0).putInt(0).putInt(length).putShort((short) pixels).put((byte) 1).array();
  }

  /**
   * A library around Yangon at zoom 14: a bundled base tile with credits, a sharper library tile,
   * a hillshade and a vector tile, search and river databases and an elevation tile 100.5 m high.
   */
  void yangonLibrary() throws Exception {
    byte[] sharp = png(512, Color.rgb(40, 90, 60)), height = png(256, Color.rgb(128, 100, 128));
    db(new File(root, "base.sqlite"), "tiles(x INTEGER, y INTEGER, z INTEGER, s INTEGER, image BLOB)", new Object[]{X, Y, Z, 0, png(256, Color.rgb(90, 120, 80))});
    // Reopened with flags 0 (read-write) to add the attribution table. The credits test expects "©
    // Survey" from it.
    try (SQLiteDatabase base = SQLiteDatabase.openDatabase(new File(root, "base.sqlite").getPath(), null, 0)) {
      base.execSQL("CREATE TABLE map_attribution(source TEXT, license TEXT, attribution TEXT)");
      base.execSQL("INSERT INTO map_attribution VALUES('Survey','CC-BY','© Survey')");
    }
    // Stored two zooms up, at the zoom-12 tile (X>>2, Y>>2) that contains the zoom-14 tile.
    db(new File(root, "hillshade.sqlite"), "tiles(x INTEGER, y INTEGER, z INTEGER, s INTEGER, image BLOB)", new Object[]{X >> 2, Y >> 2, Z - 2, 0, png(256, Color.GRAY)});
    ByteArrayOutputStream gzip = new ByteArrayOutputStream();
    // The vector tile is stored gzipped. servesMapTilesToThePage expects the plain text "pbf"
    // back.
    try (GZIPOutputStream out = new GZIPOutputStream(gzip)) { out.write("pbf".getBytes()); }
    // MBTiles rows count from the bottom, so the row is flipped: (2^14 − 1) − Y.
    db(new File(root, "vector.mbtiles"), "tiles(zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)", new Object[]{Z, X, (1 << Z) - 1 - Y, gzip.toByteArray()});
    // The index URL is never published and carries no sha256.
    JSONObject none = new JSONObject().put("url", "/library/objects/none.idx");
    JSONObject manifest = new JSONObject().put("schema", 1).put("revision", "t1")
        .put("imagery", new JSONObject().put("index", stored(index(Z, X, Y, sharp.length, 512), "idx")).put("packs", new JSONArray().put(stored(sharp, "bin"))))
        .put("vector", new JSONObject().put("index", none).put("packs", new JSONArray()))
        .put("search", new JSONObject().put("count", 1).put("sqlite", stored(db(new File(root, "s.tmp"), PLACES, YANGON), "sqlite")))
        .put("hydro", new JSONObject().put("points", 1).put("sqlite", stored(db(new File(root, "h.tmp"),
            "flow_points(lat REAL, lon REAL, bearing REAL, name TEXT, kind TEXT, osm_id TEXT)", new Object[]{16.8, 96.15, 90, "Yangon River", "river", "w1"}), "sqlite")))
        .put("elevation", new JSONObject().put("tiles", 1).put("index", stored(index(Z, X, Y, height.length, 256), "idx")).put("packs", new JSONArray().put(stored(height, "bin"))));
    // Writes the manifest in place and reloads it, so the library is installed without a sync.
    Library.atomic(new File(root, "manifest.json"), manifest.toString());
    activity.library.reloadSnapshot();
  }
}
