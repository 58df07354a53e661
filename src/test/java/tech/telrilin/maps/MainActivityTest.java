package tech.telrilin.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test public void startLoadsPageAndJoinsTheClasses() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals("file:///android_asset/ui/index.html", shadowOf(activity.web).getLastLoadedUrl());
    assertNotNull(activity.library);
    assertTrue(new JSONObject(activity.status()).has("storageLimitBytes"));
    WebResourceResponse credits = shadowOf(activity.web).getWebViewClient().shouldInterceptRequest(activity.web, "https://dme.map/credits");
    assertEquals(0, new JSONArray(new String(credits.getData().readAllBytes())).length());
    activity.copy("Yangon");
    assertTrue(shadowOf(activity.web).getLastEvaluatedJavascript().startsWith("toast("));
  }
}
