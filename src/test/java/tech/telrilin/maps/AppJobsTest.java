/*
 * Robolectric tests that drive MainActivity through its DME bridge methods, with the activity,
 * js(), await, served and root inherited from AppTest. A typical test calls a bridge method, idles
 * the main looper so that work posted through ui() runs, then checks the last JavaScript the
 * activity evaluated, or a status string or file. Tests of background work poll with await until
 * the expected result shows up. The StartRun helpers supply job parameters and switch wifi off.
 */
package tech.telrilin.maps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tech.telrilin.maps.StartRun.jobParameters;
import static tech.telrilin.maps.StartRun.wifi;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class AppJobsTest extends AppTest {
  /**
   * The first locate asks for permission with request code 71, the only code
   * onRequestPermissionsResult acts on. Once the permission is granted, GPS enabled and 71
   * delivered, a simulated fix with 5 m accuracy reaches the page as the "GPS · ±5 m" state.
   */
  @Test public void locationAsksOnceThenShowsTheFix() throws Exception {
    activity.locate(false);
    ShadowLooper.idleMainLooper();
    assertEquals(71, shadowOf(activity).getLastRequestedPermission().requestCode);
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    LocationManager manager = activity.getSystemService(LocationManager.class);
    shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    activity.onRequestPermissionsResult(71, new String[0], new int[0]);
    activity.locate(false);
    ShadowLooper.idleMainLooper();
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(16.8); fix.setLongitude(96.15); fix.setAccuracy(5); fix.setTime(System.currentTimeMillis());
    shadowOf(manager).simulateLocation(fix);
    await(() -> js().equals("window.dmeLocationState&&window.dmeLocationState(false,\"GPS · ±5 m\")"));
  }

  /**
   * An unknown mode such as "boat" still opens routing with "car". A destination at 51.5,0, which
   * the fence test shows is outside the fence, gets a toast instead. A javascript: URL starts no
   * activity, while an https one opens with that URL as its data.
   */
  @Test public void placeActionsRouteDialAndOpenWebsites() throws Exception {
    activity.routeTo(16.8, 96.15, "boat");
    ShadowLooper.idleMainLooper();
    assertTrue(js().startsWith("window.DMERouting&&window.DMERouting.open(16.8,96.15") && js().contains("car"));
    activity.routeTo(51.5, 0, "car");
    ShadowLooper.idleMainLooper();
    assertTrue(js().startsWith("toast("));
    activity.dial("+95 1 234");
    ShadowLooper.idleMainLooper();
    assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
    activity.website("javascript:alert(1)");
    ShadowLooper.idleMainLooper();
    assertNull(shadowOf(activity).getNextStartedActivity());
    activity.website("https://example.test/page");
    ShadowLooper.idleMainLooper();
    assertEquals("https://example.test/page", shadowOf(activity).getNextStartedActivity().getDataString());
  }

  /**
   * Each result comes back to the page tagged with the id it was requested under. With nothing
   * served, the result code is BackendNotInstalled; once /routing/v1/route is served, it is Ok. A
   * public request without consent gives ConsentRequired. After request 12 is cancelled and 2.5 s
   * pass, the last script still mentions 11, so request 12 never answers. With wifi off, the
   * result code is NetworkRequired.
   */
  @Test public void routesFromOwnServerThenPublicFallback() throws Exception {
    activity.route(16.8, 96.15, 16.9, 96.2, "car", 7);
    await(() -> js().equals("window.dmeRouteResult&&window.dmeRouteResult(7,{\"code\":\"BackendNotInstalled\"})"));
    served.put("/routing/v1/route", "{\"code\":\"Ok\",\"routes\":[]}".getBytes());
    activity.route(16.8, 96.15, 16.9, 96.2, "car", 8);
    await(() -> js().startsWith("window.dmeRouteResult&&window.dmeRouteResult(8,{\"code\":\"Ok\""));
    activity.routePublic(16.8, 96.15, 16.9, 96.2, "car", false, 9);
    await(() -> js().contains("(9,{\"code\":\"ConsentRequired\"})"));
    served.put(new URL(RouteRequestPolicy.url(16.8, 96.15, 16.9, 96.2, "car", true)).getPath(), "{\"code\":\"Ok\"}".getBytes());
    activity.routePublic(16.8, 96.15, 16.9, 96.2, "car", true, 10);
    await(() -> js().startsWith("window.dmeRouteResult&&window.dmeRouteResult(10,") && js().contains("\"provider\":\"fossgis\""));
    activity.route(16.8, 96.15, 51.5, 0, "car", 11);
    await(() -> js().contains("(11,{\"code\":\"InvalidEndpoints\"})"));
    activity.routePublic(16.8, 96.15, 16.9, 96.2, "car", true, 12);
    activity.cancelRoute();
    Thread.sleep(2500);
    ShadowLooper.idleMainLooper();
    assertTrue(js().contains("(11,"));
    wifi(false);
    activity.route(16.8, 96.15, 16.9, 96.2, "car", 13);
    await(() -> js().contains("(13,{\"code\":\"NetworkRequired\"})"));
  }

  /**
   * Without a production licence, refresh leaves a status naming that requirement, and best
   * returns no tile.
   */
  @Test public void arcgisTilesStayRefusedWithoutAProductionLicence() throws Exception {
    ArcGISOfflineTiles.get(activity.library).refresh();
    await(() -> activity.arcgisStatus().contains("sdk-production-license-required"));
    assertNull(ArcGISOfflineTiles.get(activity.library).best(Z, X, Y));
  }

  @Test public void cameraZoomRules() {
    assertEquals(2, MapCamera.offset(2048, 2, 256), 1e-9);
    // A NaN input, or a zero second argument, must give an offset of 0 rather than NaN or
    // infinity.
    assertEquals(0, MapCamera.offset(Double.NaN, 2, 256), 0);
    assertEquals(0, MapCamera.offset(2048, 0, 256), 0);
    assertEquals(22f, MapCamera.nativeZoom(25, 2), 0);
    assertEquals(5, MapCamera.logicalZoom(4, 2), 0);
  }

  @Test public void geoFenceKeepsPointsInsideTheCountry() throws Exception {
    GeoFence fence = GeoFence.get(activity);
    assertTrue(fence.contains(16.8, 96.15));
    assertTrue(fence.contains(21.97, 96.08));
    assertFalse(fence.contains(13.75, 100.5));
    assertFalse(fence.contains(51.5, 0));
  }

  /**
   * Voices are registered before onInit fires, and init then reports ready with language "my" to
   * the page. speak picks the Myanmar text under "my" and the English text after
   * voiceLanguage("en"), with no looper idling in between.
   */
  @Test public void routeVoiceSpeaksInTheChosenOfflineLanguage() throws Exception {
    ShadowTextToSpeech.addVoice(new Voice("my-offline", new Locale("my"), Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, null));
    ShadowTextToSpeech.addVoice(new Voice("en-offline", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, null));
    TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    await(() -> js().startsWith("window.dmeRouteVoiceChanged&&window.dmeRouteVoiceChanged({\"ready\":true,\"language\":\"my\""));
    activity.speak("ဘယ်ကွေ့", "Turn left");
    assertEquals("ဘယ်ကွေ့", shadowOf(tts).getLastSpokenText());
    activity.voiceLanguage("en");
    assertTrue(activity.voiceStatus().contains("\"language\":\"en\""));
    activity.speak("ဘယ်ကွေ့", "Turn left");
    assertEquals("Turn left", shadowOf(tts).getLastSpokenText());
  }

  /**
   * The first file served is 4096 zero bytes. It fails the digest, so no target file is created,
   * the bad copy is kept under an ".invalid-" name and receivedBytes drops back to 0. The second
   * file, holding i % 251 for each i, is accepted and written byte for byte to the target.
   */
  @Test public void routingDataRejectsABadDigestThenDownloads() throws Exception {
    byte[] data = new byte[4096];
    for (int i = 0; i < data.length; i++) data[i] = (byte) (i % 251);
    String url = "/routing-data/20261201/segments4/E95_N15.rd5";
    File directory = new File(root, "routing/segments4"), target = new File(directory, "E95_N15.rd5");
    served.put(url, new byte[4096]);
    activity.startRoutingData();
    await(() -> activity.routingDataStatus().contains("\"receivedBytes\":0,\"totalBytes\":4096"));
    assertFalse(target.exists());
    assertTrue(directory.list()[0].startsWith("E95_N15.rd5.invalid-"));
    served.put(url, data);
    activity.startRoutingData();
    await(() -> activity.routingDataStatus().matches("\\{\"busy\":false,.*\"receivedBytes\":4096,.*"));
    assertArrayEquals(data, Files.readAllBytes(target.toPath()));
  }

  /**
   * saveView stores the "view" preference that the job reads back. Job 2012 must finish with 9
   * cached decisions, all 9 completed, and 9 files in imagery-review-v1.
   */
  @Test public void imageryReviewJobReviewsTheTilesAroundTheSavedView() throws Exception {
    yangonLibrary();
    activity.saveView("{\"lat\":16.8,\"lng\":96.15,\"zoom\":14}");
    ImageryReviewJob job = Robolectric.buildService(ImageryReviewJob.class).create().get();
    assertTrue(job.onStartJob(jobParameters(2012)));
    await(() -> shadowOf(job).getIsJobFinished());
    assertTrue(activity.reviewStatus(), activity.reviewStatus().contains("\"cachedDecisions\":9,\"persistedApprovals\":0,\"completed\":9,"));
    assertEquals(9, new File(root, "imagery-review-v1").list().length);
  }
}
