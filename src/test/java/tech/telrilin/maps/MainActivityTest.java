package tech.telrilin.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.webkit.WebResourceResponse;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTest {
  @Test public void startLoadsPageAndJoinsTheClasses() throws Exception {
    assertEquals("file:///android_asset/ui/index.html", shadowOf(activity.web).getLastLoadedUrl());
    assertNotNull(activity.library);
    assertTrue(new JSONObject(activity.status()).has("storageLimitBytes"));
    assertEquals("200 []", get("https://dme.map/credits"));
    activity.copy("Yangon");
    assertTrue(js().startsWith("toast("));
  }

  @Test public void syncDownloadsAndCommitsTheLibrarySnapshot() throws Exception {
    byte[] search = db(new File(activity.getCacheDir(), "s.sqlite"), PLACES, YANGON);
    JSONObject manifest = new JSONObject().put("schema", 1).put("revision", "r1")
        .put("imagery", new JSONObject().put("index", object(new byte[24], "idx")).put("packs", new JSONArray().put(object(new byte[]{1}, "bin"))))
        .put("vector", new JSONObject().put("index", object(new byte[48], "idx")).put("packs", new JSONArray().put(object(new byte[]{2}, "bin"))))
        .put("search", new JSONObject().put("count", 1).put("sqlite", object(search, "sqlite")));
    manifest.getJSONObject("search").put("url", manifest.getJSONObject("search").getJSONObject("sqlite").getString("url"));
    served.put("/library/current.json", manifest.toString().getBytes());
    SyncJob job = Robolectric.buildService(SyncJob.class).create().get();
    assertTrue(job.onStartJob(new JobParameters(null, null, 2002, null, null, null, 0, false, false, false, null, null, null)));
    await(() -> !activity.library.running && activity.status().contains("\"revision\":\"r1\""));
    assertEquals(1, new JSONObject(activity.status()).getInt("searchCount"));
    assertTrue(get("https://dme.map/search?q=Yangon&lat=16.8&lng=96.15").contains("Yangon"));
  }

  @Test public void servesMapTilesToThePage() throws Exception {
    yangonLibrary();
    String base = "https://dme.map/";
    for (String tile : new String[]{"satellite/", "terrain/", "dem/"}) {
      WebResourceResponse response = shadowOf(activity.web).getWebViewClient().shouldInterceptRequest(activity.web, base + tile + Z + "/" + X + "/" + Y + ".png");
      assertEquals(tile, 200, response.getStatusCode());
      Bitmap image = BitmapFactory.decodeStream(response.getData());
      assertEquals(tile, tile.equals("dem/") ? 256 : 512, image.getWidth());
      if (tile.equals("dem/")) assertEquals(Color.rgb(128, 100, 128), image.getPixel(10, 10));
    }
    assertEquals("200 pbf", get(base + "vector/" + Z + "/" + X + "/" + Y + ".pbf"));
    assertEquals(404, Integer.parseInt(get(base + "vector/1/0/0.pbf").substring(0, 3)));
    assertTrue(get(base + "satellite/1/5/0.jpg").startsWith("400 "));
  }

  @Test public void answersPlaceQueriesFromTheLibrary() throws Exception {
    yangonLibrary();
    JSONArray found = new JSONArray(get("https://dme.map/search?q=yangon&lat=16.8&lng=96.15").substring(4));
    assertEquals("Yangon", found.getJSONArray(0).getString(1));
    assertTrue(get("https://dme.map/nearby?s=16&w=96&n=17&e=97&z=10").contains("Sule Pagoda Rd"));
    assertTrue(get("https://dme.map/flow?s=16&w=96&n=17&e=97&z=12").contains("Yangon River"));
    assertEquals(100.5, new JSONObject(get("https://dme.map/elevation?lat=16.8&lng=96.15&z=14").substring(4)).getDouble("meters"), 0.01);
    assertTrue(get("https://dme.map/credits").contains("© Survey"));
  }
}
