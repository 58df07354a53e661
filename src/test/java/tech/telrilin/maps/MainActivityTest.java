/*
 * Robolectric tests that drive MainActivity through the calls its page makes and through its
 * WebView request interception. They check tile and place answers, host filtering, sync of the
 * library, fresh imagery and cities, pausing and offline preview, the Google view fallback,
 * software updates, and place export and import. Data comes from the base class's local server
 * through `served`. Background work is started with SyncJob under job id 2002 or through bridge
 * calls, then polled with await until the status text or the last evaluated JavaScript shows the
 * result.
 */
package tech.telrilin.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tech.telrilin.maps.StartRun.jobParameters;
import static tech.telrilin.maps.StartRun.wifi;

import android.app.Activity;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {
  @Test public void startLoadsPageAndJoinsTheClasses() throws Exception {
    assertEquals("file:///android_asset/ui/index.html", shadowOf(activity.web).getLastLoadedUrl());
    assertNotNull(activity.library);
    assertTrue(new JSONObject(activity.status()).has("storageLimitBytes"));
    // A fresh install with no library answers credits with an empty JSON array.
    assertEquals("200 []", get("https://dme.map/credits"));
    activity.copy("Yangon");
    // The copy result reaches the page as a toast(...) call.
    assertTrue(js().startsWith("toast("));
  }

  @Test public void pageLoadsOnlyItsAssetsTheMapAndGoogleHosts() throws Exception {
    // Unlisted hosts get 403, and so does a Google host on a port other than the default.
    assertTrue(get("https://example.test/track.js").startsWith("403 "));
    assertTrue(get("https://khms0.googleapis.com:8443/kh").startsWith("403 "));
    // Null from a WebViewClient interception means the WebView loads the URL itself, so Google
    // tiles and bundled assets pass through.
    assertEquals(null, activity.serve("https://khms0.googleapis.com/kh?v=1"));
    assertEquals(null, activity.serve("file:///android_asset/ui/index.html"));
    assertEquals("200 []", get("https://dme.map/credits"));
  }

  /** Publishes bytes as a fresh imagery object and returns its manifest entry. */
  static JSONObject freshObject(byte[] data, String ext) throws Exception {
    JSONObject entry = object(data, ext);
    // Fresh objects are published under /dme-engine/objects. object() has already published the
    // same bytes under /library/objects, so both paths answer.
    entry.put("url", "/dme-engine/objects/" + entry.getString("sha256") + "." + ext);
    served.put(entry.getString("url"), data);
    return entry;
  }

  /** Serves a library manifest with one imagery and one vector pack and the Yangon search database. */
  void serveLibrary(String revision) throws Exception {
    // Built in the cache directory, so the source file is not inside the library root.
    byte[] search = db(new File(activity.getCacheDir(), "s.sqlite"), PLACES, YANGON);
    JSONObject manifest = new JSONObject().put("schema", 1).put("revision", revision)
        .put("imagery", new JSONObject().put("index", object(new byte[24], "idx")).put("packs", new JSONArray().put(object(new byte[]{1}, "bin"))))
        .put("vector", new JSONObject().put("index", object(new byte[48], "idx")).put("packs", new JSONArray().put(object(new byte[]{2}, "bin"))))
        .put("search", new JSONObject().put("count", 1).put("sqlite", object(search, "sqlite")));
    // Repeats the search database URL at the top of the search section, next to the sqlite entry.
    manifest.getJSONObject("search").put("url", manifest.getJSONObject("search").getJSONObject("sqlite").getString("url"));
    served.put("/library/current.json", manifest.toString().getBytes());
  }

  @Test public void syncDownloadsTheLibrarySnapshotFreshImageryAndCities() throws Exception {
    serveLibrary("r1");
    JSONObject fresh = new JSONObject().put("schema", 1).put("revision", "f1")
        .put("imagery", new JSONObject().put("index", freshObject(new byte[24], "idx")).put("packs", new JSONArray().put(freshObject(new byte[]{3}, "bin"))))
        .put("provenance", freshObject("{\"sources\":[]}".getBytes(), "json"));
    served.put("/dme-engine/current.json", fresh.toString().getBytes());
    JSONArray cities = new JSONArray();
    // totalBytes 24 + 1 + 14 is the index, the one-byte pack and the 14-byte provenance JSON that
    // every city shares with the fresh manifest.
    for (String id : CityPackages.CITY_IDS) cities.put(new JSONObject().put("schema", 1).put("id", id).put("name", id)
        .put("revision", "0123456789abcdef0123").put("totalBytes", 24 + 1 + 14).put("bbox", new JSONArray("[96,16,97,17]"))
        .put("imagery", new JSONObject().put("tiles", 1).put("index", fresh.getJSONObject("imagery").getJSONObject("index"))
            .put("packs", new JSONArray().put(fresh.getJSONObject("imagery").getJSONArray("packs").get(0))))
        .put("provenance", fresh.get("provenance")));
    served.put("/dme-engine/cities.json", new JSONObject().put("schema", 1).put("cities", cities).toString().getBytes());
    SyncJob job = Robolectric.buildService(SyncJob.class).create().get();
    // true from onStartJob means the job goes on in the background. The wait then holds until the
    // library is idle and reports revision r1.
    assertTrue(job.onStartJob(jobParameters(2002)));
    await(() -> !activity.library.running && activity.status().contains("\"revision\":\"r1\""));
    assertEquals(1, new JSONObject(activity.status()).getInt("searchCount"));
    assertEquals("f1", FreshStore.get(activity.library).revision());
    assertTrue(new File(root, "cities/Yangon/current.json").isFile());
    assertTrue(get("https://dme.map/search?q=Yangon&lat=16.8&lng=96.15").contains("Yangon"));
    // Copied through toString, so the edits below leave the published cities list unchanged.
    JSONObject older = new JSONObject(cities.getJSONObject(1).toString()).put("revision", "fedcba9876543210fedc");
    older.getJSONObject("imagery").put("packs", new JSONArray().put(freshObject(new byte[]{4}, "bin")));
    // The new pack's URL is removed from the server, so downloading it fails with a 404.
    served.remove(older.getJSONObject("imagery").getJSONArray("packs").getJSONObject(0).getString("url"));
    File pending = new File(root, "cities/Yangon/pending.json");
    Library.atomic(pending, older.toString());
    // Backdated by an hour, so the check below can tell whether the failed sync rewrote the
    // pending file.
    assertTrue(pending.setLastModified(System.currentTimeMillis() - 3_600_000));
    long written = pending.lastModified();
    assertThrows(IOException.class, () -> CityPackages.get(activity.library).sync(() -> true, Long.MAX_VALUE));
    // The failed sync left the pending manifest untouched.
    assertEquals(written, pending.lastModified());
  }

  @Test public void pausedSyncDownloadsNothingUntilResumed() throws Exception {
    serveLibrary("r2");
    activity.pauseSync(true);
    // While paused, the status includes this fixed Myanmar-script text.
    assertTrue(activity.status().contains("\u1001\u100f\u101b\u1015\u103a\u1011\u102c\u1038"));
    SyncJob job = Robolectric.buildService(SyncJob.class).create().get();
    assertTrue(job.onStartJob(jobParameters(2002)));
    // The job finishes without fetching r2, as the next check confirms.
    await(() -> shadowOf(job).getIsJobFinished());
    assertFalse(activity.status().contains("r2"));
    activity.pauseSync(false);
    // Resuming puts job 2002 back in the scheduler.
    assertNotNull(shadowOf(activity.getSystemService(JobScheduler.class)).getPendingJob(2002));
    assertTrue(job.onStartJob(jobParameters(2002)));
    await(() -> activity.status().contains("\"revision\":\"r2\""));
  }

  @Test public void offlinePreviewKeepsRoutesAndUpdatesOffTheNetwork() throws Exception {
    activity.offlinePreview(true);
    assertTrue(activity.status().contains("\"offlinePreview\":true"));
    activity.route(16.8, 96.15, 16.9, 96.2, "car", 1);
    // With offline preview on, route request 1 is answered with the NetworkRequired code instead
    // of going to the network.
    await(() -> js().contains("(1,{\"code\":\"NetworkRequired\"})"));
    activity.checkSoftware(false);
    await(() -> activity.softwareStatus().contains("\"phase\":\"paused\""));
  }

  @Test public void servesMapTilesToThePage() throws Exception {
    yangonLibrary();
    String base = "https://dme.map/";
    for (String tile : new String[]{"satellite/", "terrain/", "dem/"}) {
      WebResourceResponse response = shadowOf(activity.web).getWebViewClient().shouldInterceptRequest(activity.web, base + tile + Z + "/" + X + "/" + Y + ".png");
      assertEquals(tile, 200, response.getStatusCode());
      Bitmap image = BitmapFactory.decodeStream(response.getData());
      // Satellite and terrain tiles come back 512 px wide. The elevation tile stays at 256 px with
      // its exact colour, because its pixels carry data.
      assertEquals(tile, tile.equals("dem/") ? 256 : 512, image.getWidth());
      if (tile.equals("dem/")) assertEquals(Color.rgb(128, 100, 128), image.getPixel(10, 10));
    }
    assertEquals("200 pbf", get(base + "vector/" + Z + "/" + X + "/" + Y + ".pbf"));
    // A tile the vector database lacks gives 404.
    assertEquals(404, Integer.parseInt(get(base + "vector/1/0/0.pbf").substring(0, 3)));
    // Column 5 is outside zoom 1's range of 0..1, and the request gets 400.
    assertTrue(get(base + "satellite/1/5/0.jpg").startsWith("400 "));
  }

  @Test public void answersPlaceQueriesFromTheLibrary() throws Exception {
    yangonLibrary();
    // substring(4) drops the "200 " prefix. Each result is an array whose second element holds the
    // English name.
    JSONArray found = new JSONArray(get("https://dme.map/search?q=yangon&lat=16.8&lng=96.15").substring(4));
    assertEquals("Yangon", found.getJSONArray(0).getString(1));
    assertTrue(get("https://dme.map/nearby?s=16&w=96&n=17&e=97&z=10").contains("Sule Pagoda Rd"));
    assertTrue(get("https://dme.map/flow?s=16&w=96&n=17&e=97&z=12").contains("Yangon River"));
    // The elevation tile built by yangonLibrary reads as 100.5 m at this point.
    assertEquals(100.5, new JSONObject(get("https://dme.map/elevation?lat=16.8&lng=96.15&z=14").substring(4)).getDouble("meters"), 0.01);
    assertTrue(get("https://dme.map/credits").contains("© Survey"));
  }

  @Test public void inlineGoogleFallsBackToTheOfflineMapWithoutAKey() throws Exception {
    activity.googleViewport(0);
    activity.googleTouchRegions("[[0,0,0.5,0.5]]");
    activity.googleShow(16.8, 96.15, 12);
    // Without an API key, the native Google view reports false with a message containing "API
    // Key".
    await(() -> js().startsWith("window.nativeGoogleState&&window.nativeGoogleState(false,") && js().contains("API Key"));
    wifi(false);
    // With Wi-Fi off, the same request reports a message containing "Internet".
    activity.googleShow(16.8, 96.15, 12);
    await(() -> js().contains("Internet"));
    activity.preferredMode("satellite");
    activity.googleHide(1);
    // Hiding runs on the main looper, so it is idled before the state is checked.
    ShadowLooper.idleMainLooper();
    assertTrue(js().contains("nativeGoogleState(false,"));
  }

  @Test public void softwareUpdateIsFoundAndABadDigestIsRejected() throws Exception {
    File updates = new File(activity.getFilesDir(), "updates");
    // The updates directory gets its own large StatFs figures so the download is not refused for
    // space.
    ShadowStatFs.registerStats(updates, 100_000_000, 100_000_000, 100_000_000);
    byte[] apk = new byte[2048];
    served.put("/updates/app.apk", apk);
    served.put("/updates/stable.json", new JSONObject().put("versionCode", 22205).put("versionName", "2.22.5")
        .put("url", System.getProperty("dme.server") + "/updates/app.apk").put("bytes", apk.length).put("sha256", sha(new byte[1])).toString().getBytes());
    activity.checkSoftware(false);
    await(() -> js().startsWith("window.dmeSoftwareState&&window.dmeSoftwareState(") && js().contains("\"phase\":\"available\""));
    activity.downloadSoftware();
    await(() -> activity.softwareStatus().contains("\"phase\":\"error\""));
    assertFalse(new File(updates, "ready.apk").exists());
    // After the rejection, neither the ready APK nor the partial download is left behind.
    assertFalse(new File(updates, "download.part").exists());
  }

  @Test public void softwareCheckPausesOfflineAndRejectsABadManifest() throws Exception {
    // A manifest whose fields fail the update checks ends in an error, not an offered update.
    served.put("/updates/stable.json", "{\"versionCode\":22205,\"versionName\":\"x\",\"url\":\"u\",\"bytes\":1,\"sha256\":\"ABC\"}".getBytes());
    activity.checkSoftware(false);
    await(() -> activity.softwareStatus().contains("\"phase\":\"error\""));
    assertFalse(activity.softwareStatus().contains("available"));
    wifi(false);
    // Offline, the software check pauses instead of failing.
    activity.checkSoftware(false);
    await(() -> activity.softwareStatus().contains("\"phase\":\"paused\""));
  }

  @Test public void placesExportAfterRecreationAndImportBack() throws Exception {
    String revision = new JSONObject(activity.places()).getString("revision");
    JSONArray places = new JSONArray().put(new JSONObject().put("id", "home").put("name", "Home").put("lat", 16.8).put("lon", 96.15));
    // Saving needs the current revision read just before.
    assertTrue(new JSONObject(activity.savePlaces(places.toString(), revision)).getBoolean("ok"));
    activity.exportPlaces("json");
    ShadowLooper.idleMainLooper();
    var started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, started.intent.getAction());
    Uri document = Uri.parse("content://documents/backup.json");
    ByteArrayOutputStream saved = new ByteArrayOutputStream();
    // The output stream is registered before the result arrives, so the export writes into
    // `saved`.
    shadowOf(activity.getContentResolver()).registerOutputStream(document, saved);
    MainActivity recreated = Robolectric.buildActivity(MainActivity.class).setup().get();
    // A new activity instance handles the result for the request code of the old one, as after the
    // activity is recreated.
    recreated.onActivityResult(started.requestCode, Activity.RESULT_OK, new Intent().setData(document));
    await(() -> String.valueOf(shadowOf(recreated.web).getLastEvaluatedJavascript()).startsWith("window.dmeTransferResult&&window.dmeTransferResult(true,"));
    assertEquals("home", new JSONObject(saved.toString()).getJSONArray("places").getJSONObject(0).getString("id"));

    revision = new JSONObject(recreated.places()).getString("revision");
    // The list is emptied so the import below is what restores "Home".
    recreated.savePlaces("[]", revision);
    recreated.importPlaces();
    ShadowLooper.idleMainLooper();
    assertEquals(PlaceTransfer.IMPORT, shadowOf(recreated).getNextStartedActivityForResult().requestCode);
    // The exported bytes are fed back as the chosen document.
    shadowOf(recreated.getContentResolver()).registerInputStream(document, new ByteArrayInputStream(saved.toByteArray()));
    recreated.onActivityResult(PlaceTransfer.IMPORT, Activity.RESULT_OK, new Intent().setData(document));
    await(() -> shadowOf(recreated.web).getLastEvaluatedJavascript().contains("Backup"));
    assertTrue(shadowOf(recreated.web).getLastEvaluatedJavascript().startsWith("window.dmeTransferResult&&window.dmeTransferResult(true,"));
    assertEquals("Home", new JSONObject(recreated.places()).getJSONArray("places").getJSONObject(0).getString("name"));
  }

  @Test public void citySelectionAndReadiness() throws Exception {
    // An unknown city id is refused.
    assertFalse(activity.selectCity("Atlantis", true));
    assertTrue(activity.selectCity("Yangon", false));
    // Deselecting Yangon succeeds and leaves it unselected.
    assertFalse(CityPackages.get(activity.library).selected("Yangon"));
    // The cases show the rule: the first predicate says which ids are selected and the second
    // which are ready. The result is true only when something is selected and every selected id is
    // ready, and an empty selection is not ready.
    assertTrue(CityReadiness.allSelectedReady(new String[]{"A", "B"}, "A"::equals, "A"::equals));
    assertFalse(CityReadiness.allSelectedReady(new String[]{"A", "B"}, id -> true, "A"::equals));
    assertFalse(CityReadiness.allSelectedReady(new String[]{"A", "B"}, id -> false, id -> true));
  }
}
