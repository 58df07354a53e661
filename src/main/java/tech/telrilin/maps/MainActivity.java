/*
 * The app's one screen: a WebView showing assets/ui/index.html over a FrameLayout that the inline
 * Google map shares. Page calls arrive through the DME JavaScript interface, each handed on the UI
 * thread to the class that does the job, and map content is served to the page under
 * https://dme.map/ by the WebViewClient from TileStore.
 */
package tech.telrilin.maps;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

public class MainActivity extends Activity {
  /**
   * Public so that code outside the class can reach them; the tests read library and call the
   * bridge methods directly.
   */
  public WebView web;
  public Library library;
  private InlineGoogle google;
  private PlaceTransfer transfer;
  private LocationController location;
  private MapActions actions;
  private RouteVoice voice;
  private RoutingClient routing;
  private RoutingDataDownloads routingData;
  private SoftwareUpdates software;
  /**
   * Registered in onCreate only after google exists and unregistered first in onDestroy, so google
   * is never null when the callback runs. Both gaining and losing the default network just notify
   * google.
   */
  private final ConnectivityManager.NetworkCallback network = new ConnectivityManager.NetworkCallback() {
    @Override public void onAvailable(Network n) { google.connectivityChanged(); }
    @Override public void onLost(Network n) { google.connectivityChanged(); }
  };

  /**
   * Order matters here. library comes first because InlineGoogle, PersonalPlaces and TileStore are
   * built from it, and root is set as the content view before InlineGoogle receives it. The page
   * loads last, after the bridge and the WebViewClient are in place.
   */
  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    library = Library.get(this);
    FrameLayout root = new FrameLayout(this);
    web = new WebView(this);
    root.addView(web);
    setContentView(root);
    google = new InlineGoogle(this, root, web, library);
    transfer = new PlaceTransfer(this, new PersonalPlaces(library));
    location = new LocationController(this);
    actions = new MapActions(this);
    voice = new RouteVoice(this);
    routing = new RoutingClient(this);
    routingData = new RoutingDataDownloads(this);
    software = new SoftwareUpdates(this);
    web.getSettings().setJavaScriptEnabled(true);
    // An interface added with addJavascriptInterface only appears in pages loaded after it is
    // registered, so this must stay ahead of loadUrl.
    web.addJavascriptInterface(this, "DME");
    web.setWebViewClient(new WebViewClient() {
      // Every request the page makes is passed to serve. WebView calls shouldInterceptRequest on a
      // background thread, not the UI thread.
      @Override public WebResourceResponse shouldInterceptRequest(WebView view, String url) { return serve(url); }
    });
    // Whatever google.touch returns decides the event: true consumes it, so the WebView never sees
    // that touch.
    web.setOnTouchListener((view, event) -> google.touch(event));
    // The listener may fire off the UI thread, but evaluateJavascript must run on it. The
    // "window.dmeTilesChanged&&" guard makes the call a no-op when the page has not defined the
    // hook.
    TileStore.get(library).setReviewListener(() -> runOnUiThread(() -> web.evaluateJavascript("window.dmeTilesChanged&&window.dmeTilesChanged()", null)));
    getSystemService(ConnectivityManager.class).registerDefaultNetworkCallback(network);
    // Called here with false; the page's sync() calls it with true.
    SyncJob.schedule(this, false);
    ArcGISRuntimeSetup.initialize(library);
    web.loadUrl("file:///android_asset/ui/index.html");
  }

  /**
   * Answers https://dme.map/ requests; the page's own assets load as usual, URLs GoogleWebAccess
   * allows go to the network and any other URL gets an empty blocked response.
   */
  WebResourceResponse serve(String url) {
    Uri uri = Uri.parse(url);
    // Returning null lets the WebView load the request itself. Bundled assets are matched by URL
    // prefix before the host is looked at.
    if (url.startsWith("file:///android_asset/") || GoogleWebAccess.allowed(uri)) return null;
    // Only the host is compared, so any scheme with the host dme.map reaches the switch below.
    // Every other host gets an empty 403.
    if (!"dme.map".equals(uri.getHost())) return new WebResourceResponse("text/plain", null, 403, "Blocked", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    List<String> path = uri.getPathSegments();
    TileStore tiles = TileStore.get(library);
    String kind = path.isEmpty() ? "" : path.get(0), type = "application/json";
    byte[] body;
    // A missing segment, a number that won't parse or an exception from TileStore all end up in
    // the 400 below.
    try {
      switch (kind) {
        case "satellite" -> { type = "image/jpeg"; body = tiles.satellite(number(path, 1), number(path, 2), number(path, 3)); }
        case "vector" -> { type = "application/x-protobuf"; body = tiles.rawVector(number(path, 1), number(path, 2), number(path, 3)); }
        case "terrain" -> { type = "image/png"; body = tiles.terrain(number(path, 1), number(path, 2), number(path, 3)); }
        case "dem" -> { type = "image/png"; body = tiles.dem(number(path, 1), number(path, 2), number(path, 3)); }
        // A missing lat or lng reaches search as NaN, not as an error.
        case "search" -> body = text(tiles.search(uri.getQueryParameter("q"), real(uri, "lat"), real(uri, "lng")));
        // Casting NaN to int gives 0 in Java, so a request without z is handled at zoom 0.
        case "nearby" -> body = text(tiles.nearby(real(uri, "s"), real(uri, "w"), real(uri, "n"), real(uri, "e"), (int) real(uri, "z"), uri.getQueryParameter("category")));
        case "flow" -> body = text(tiles.flowPoints(real(uri, "s"), real(uri, "w"), real(uri, "n"), real(uri, "e"), (int) real(uri, "z")));
        case "elevation" -> body = text(tiles.elevationInfo(real(uri, "lat"), real(uri, "lng"), (int) real(uri, "z")));
        case "credits" -> body = text(tiles.credits());
        // An unknown kind leaves body null and falls through to the 404 below.
        default -> body = null;
      }
    } catch (Exception e) {
      // String.valueOf turns a null exception message into the text "null", so the response body
      // always exists. This is the only response sent with a utf-8 charset.
      return new WebResourceResponse("text/plain", "utf-8", 400, "Bad Request", Collections.emptyMap(), new ByteArrayInputStream(text(String.valueOf(e.getMessage()))));
    }
    // A null body, whether from the default branch or from a TileStore call, becomes an empty 404
    // carrying the type chosen above.
    return body == null ? new WebResourceResponse(type, null, 404, "Not Found", Collections.emptyMap(), new ByteArrayInputStream(new byte[0]))
        : new WebResourceResponse(type, null, 200, "OK", Collections.emptyMap(), new ByteArrayInputStream(body));
  }

  /**
   * Everything from the first dot on is dropped, so "1894.jpg" gives 1894. A missing index throws
   * IndexOutOfBoundsException and non-digits throw NumberFormatException, and serve turns both
   * into a 400.
   */
  private static int number(List<String> path, int index) { return Integer.parseInt(path.get(index).replaceFirst("\\..*", "")); }

  /**
   * An absent parameter gives NaN; a present but malformed one throws and becomes a 400.
   * Double.parseDouble also accepts "NaN" and "Infinity".
   */
  private static double real(Uri uri, String name) {
    String value = uri.getQueryParameter(name);
    return value == null ? Double.NaN : Double.parseDouble(value);
  }

  private static byte[] text(String value) { return value.getBytes(StandardCharsets.UTF_8); }

  /** Page calls come on a bridge thread; the jobs run on the UI thread, as the classes expect. */
  private void ui(Runnable job) { runOnUiThread(job); }

  /**
   * Runs directly on the bridge thread, so the page's call blocks until library returns its
   * answer.
   */
  @JavascriptInterface public String status() { return library.status(); }
  /** The page's map view, read back by ImageryReviewJob. */
  @JavascriptInterface public void saveView(String json) { library.prefs.edit().putString("view", json).apply(); }
  @JavascriptInterface public String reviewStatus() { return TileStore.get(library).reviewStatus(); }
  @JavascriptInterface public String arcgisStatus() { return ArcGISOfflineTiles.get(library).status(); }
  @JavascriptInterface public void sync() { SyncJob.schedule(this, true); }
  /**
   * The flag is stored before sync() runs; resuming schedules a sync at once, while pausing only
   * stores the flag.
   */
  @JavascriptInterface public void pauseSync(boolean paused) {
    library.prefs.edit().putBoolean("paused", paused).apply();
    if (!paused) sync();
  }
  /**
   * Both the stored preference and the live library.preview field are set, so the running session
   * follows the change without reading the preference again.
   */
  @JavascriptInterface public void offlinePreview(boolean on) {
    library.prefs.edit().putBoolean("preview", on).apply();
    library.preview = on;
  }
  @JavascriptInterface public boolean selectCity(String id, boolean selected) { return CityPackages.get(library).select(id, selected); }
  /**
   * Location, actions and most google calls go through ui(), because those classes are driven on
   * the UI thread.
   */
  @JavascriptInterface public void locate(boolean follow) { ui(() -> location.start(follow)); }
  @JavascriptInterface public void stopLocating() { ui(() -> location.stop(true)); }
  @JavascriptInterface public void copy(String text) { ui(() -> actions.copy(text)); }
  @JavascriptInterface public void routeTo(double lat, double lng, String mode) { ui(() -> actions.route(lat, lng, mode)); }
  @JavascriptInterface public void dial(String phone) { ui(() -> actions.dial(phone)); }
  @JavascriptInterface public void website(String url) { ui(() -> actions.website(url)); }
  /**
   * Runs on the bridge thread. The tests show each result coming back to the page tagged with the
   * same id.
   */
  @JavascriptInterface public void route(double fromLat, double fromLon, double toLat, double toLon, String profile, long id) { routing.request(fromLat, fromLon, toLat, toLon, profile, id); }
  @JavascriptInterface public void routePublic(double fromLat, double fromLon, double toLat, double toLon, String profile, boolean consent, long id) { routing.requestPublic(fromLat, fromLon, toLat, toLon, profile, consent, id); }
  @JavascriptInterface public void cancelRoute() { routing.cancel(); }
  @JavascriptInterface public String voiceStatus() { return voice.status(); }
  @JavascriptInterface public void voiceLanguage(String value) { voice.language(value); }
  @JavascriptInterface public void speak(String myanmar, String english) { voice.speak(myanmar, english); }
  @JavascriptInterface public void stopSpeaking() { voice.stop(); }
  @JavascriptInterface public String routingDataStatus() { return routingData.status(); }
  @JavascriptInterface public void startRoutingData() { routingData.start(); }
  @JavascriptInterface public void pauseRoutingData() { routingData.pause(); }
  @JavascriptInterface public String softwareStatus() { return software.status(); }
  @JavascriptInterface public void checkSoftware(boolean scheduled) { software.check(scheduled); }
  @JavascriptInterface public void downloadSoftware() { software.download(); }
  @JavascriptInterface public void pauseSoftware() { software.pause(); }
  @JavascriptInterface public void installSoftware() { software.install(); }
  /**
   * Each call builds a fresh PersonalPlaces over the shared library, so the activity keeps no
   * place state between snapshot and save.
   */
  @JavascriptInterface public String places() { return new PersonalPlaces(library).snapshot(); }
  @JavascriptInterface public String savePlaces(String json, String revision) { return new PersonalPlaces(library).writeIfCurrent(json, revision); }
  @JavascriptInterface public void exportPlaces(String type) { ui(() -> transfer.exportFile(type)); }
  @JavascriptInterface public void importPlaces() { ui(() -> transfer.importFile()); }
  @JavascriptInterface public void googleViewport(double physicalLeft) { ui(() -> google.viewport(physicalLeft)); }
  @JavascriptInterface public void googleShow(double lat, double lng, double zoom) { ui(() -> google.show(lat, lng, zoom)); }
  @JavascriptInterface public void googleHide(long session) { ui(() -> google.hide(session)); }
  @JavascriptInterface public void googleCamera(double lat, double lng, double zoom) { ui(() -> google.camera(lat, lng, zoom)); }
  @JavascriptInterface public void googleZoom(int delta) { ui(() -> google.zoom(delta)); }
  @JavascriptInterface public void googleLabels(boolean enabled) { ui(() -> google.labels(enabled)); }
  @JavascriptInterface public void googleMarker(double lat, double lng, String label) { ui(() -> google.marker(lat, lng, label)); }
  @JavascriptInterface public void googleClearMarker() { ui(() -> google.clearMarker()); }
  @JavascriptInterface public void googleLocation(double lat, double lng, double accuracy) { ui(() -> google.location(lat, lng, accuracy)); }
  /**
   * Unlike the other google calls, this one is not passed through ui(), so it runs on the bridge
   * thread.
   */
  @JavascriptInterface public void googleTouchRegions(String json) { google.touchRegions(json); }
  @JavascriptInterface public void preferredMode(String mode) { ui(() -> google.preferred(mode)); }

  @Override protected void onActivityResult(int request, int code, Intent data) {
    super.onActivityResult(request, code, data);
    // Every activity result is passed to transfer, which decides by request code whether it owns
    // it.
    transfer.onResult(request, code, data);
  }

  @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
    // Only request code 71, the one the location test sees requested, is handled. The permission
    // and result arrays are not passed on, so LocationController has to check the permission state
    // itself.
    if (request == 71) location.permissionResult();
  }

  /**
   * google resumes after the activity and pauses before it, mirroring the activity's own lifecycle
   * order.
   */
  @Override protected void onResume() { super.onResume(); google.onResume(); }

  @Override protected void onPause() { google.onPause(); super.onPause(); }

  @Override public void onLowMemory() { super.onLowMemory(); google.onLowMemory(); }

  @Override protected void onDestroy() {
    // Unregistering the callback first means no connectivityChanged call reaches google once it is
    // destroyed. location.stop gets false here, while the page's stopLocating passes true.
    getSystemService(ConnectivityManager.class).unregisterNetworkCallback(network);
    location.stop(false);
    google.destroy();
    voice.close();
    routing.close();
    routingData.close();
    software.close();
    super.onDestroy();
  }
}
