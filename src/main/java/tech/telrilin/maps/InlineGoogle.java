/*
 * Keeps a native map camera in step with a web page. Position and zoom come in through camera and
 * show, and camera moves go back to the page through window callbacks, converted between the
 * page's logical zoom and native zoom using zoomOffset. The flags desired, visible and loaded and
 * the session counter decide whether the native map is shown, and fallback hides it and tells the
 * page why. While the map is visible, touch forwards WebView gestures to the map view unless they
 * start inside regions the page supplied.
 */
package tech.telrilin.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Manages the native Google Maps view that receives touches forwarded from the WebView. */
final class InlineGoogle {
    private final MainActivity activity;
    private final FrameLayout root;
    private final WebView chrome;
    private final Library library;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private MapView view;
    private GoogleMap map;
    /**
     * desired means the page wants the native map, and visible means it is shown and reporting
     * camera moves. forwarding lasts for one gesture, from ACTION_DOWN to ACTION_UP or
     * ACTION_CANCEL. cameraPending limits how often camera moves are reported.
     */
    private boolean labels = true, loaded, desired, visible, resumed, forwarding, cameraPending;
    /**
     * Each show and hide bumps session, so onRetryTimeout ignores a timeout from an older request.
     * retryAt is an elapsedRealtime value before which connectivityChanged will not call show
     * again.
     */
    private long session, retryAt;
    private Marker gpsDot, selected;
    private Circle gpsAccuracy;
    /**
     * Last known camera, with zoom kept in logical units; MapCamera converts it with zoomOffset
     * when talking to the native map.
     */
    private double lat = 21.9588, lon = 96.0891, zoom = 16.0, zoomOffset;
    /**
     * Rectangles given as fractions of the WebView size that keep a gesture for the page.
     * touchRegions replaces the whole list, and the field is volatile, so touch always reads a
     * complete list.
     */
    private volatile List<RectF> regions = new ArrayList<>();

    InlineGoogle(MainActivity activity, FrameLayout root, WebView chrome, Library library) {
        this.activity = activity;
        this.root = root;
        this.chrome = chrome;
        this.library = library;
    }

    /**
     * Runs script in the page and discards its result; each callback is guarded with && so a page
     * without it does nothing.
     */
    private void js(String value) {
        chrome.evaluateJavascript(value, null);
    }

    /**
     * JSONObject.quote turns the notice into a quoted, escaped JavaScript string literal.
     */
    private void notifyState(boolean active, String notice) {
        js("window.nativeGoogleState&&window.nativeGoogleState(" + active + "," + JSONObject.quote(notice) + ")");
    }

    /**
     * Recomputes zoomOffset from the WebView width, the physical left edge and the screen density.
     * Changes under 1e-5 are ignored, so repeated layout calls do not reset limits or move the
     * camera. With a map, the logical zoom range 5 to 20 is converted to native limits and the
     * stored camera is reapplied.
     */
    void viewport(double physicalLeft) {
        double next = MapCamera.offset(chrome.getWidth(), physicalLeft, activity.getResources().getDisplayMetrics().density);
        if (!(Math.abs(next - zoomOffset) > .00001)) return;
        zoomOffset = next;
        if (map != null) {
            map.setMinZoomPreference(MapCamera.nativeZoom(5, zoomOffset));
            map.setMaxZoomPreference(MapCamera.nativeZoom(20, zoomOffset));
            camera(lat, lon, zoom);
        }
    }

    /**
     * Bumps session so stale retry timeouts are dropped, then stores the target with a clamped
     * zoom. Both branches end in fallback, which hides the view and sends a notice to the page;
     * only the notice differs, depending on whether library reports online.
     */
    void show(double latitude, double longitude, double camera) {
        desired = true;
        session++;
        lat = latitude;
        lon = longitude;
        zoom = MapCamera.clamp(camera);
        if (!library.online()) {
            fallback("Internet မရှိသဖြင့် DME Offline မြေပုံကို ဆက်ပြထားပါမည်");
            return;
        }
        fallback("Google မြေပုံအလွှာအတွက် Maps API Key ချိတ်ဆက်ရန် လိုပါသည်");
    }

    /**
     * Configures a new map: map type from labels, rotation and tilt off so the camera stays
     * north-up as camera() expects, and zoom limits from the offset. It then adds the country mask
     * and listeners and applies the stored camera. The first full load makes the map visible only
     * if it is still desired and online.
     */
    private void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        labels(labels);
        UiSettings settings = map.getUiSettings();
        settings.setCompassEnabled(false);
        settings.setMapToolbarEnabled(false);
        settings.setZoomControlsEnabled(false);
        settings.setMyLocationButtonEnabled(false);
        settings.setIndoorLevelPickerEnabled(false);
        settings.setRotateGesturesEnabled(false);
        settings.setTiltGesturesEnabled(false);
        settings.setScrollGesturesEnabled(true);
        settings.setZoomGesturesEnabled(true);
        map.setMinZoomPreference(MapCamera.nativeZoom(5, zoomOffset));
        map.setMaxZoomPreference(MapCamera.nativeZoom(20, zoomOffset));
        installCountryMask();
        // POI taps reach the page only inside the GeoFence; any failure is swallowed, so the tap
        // does nothing.
        map.setOnPoiClickListener(poi -> {
            try {
                if (GeoFence.get(activity).contains(poi.latLng.latitude, poi.latLng.longitude)) js("window.nativeGooglePoi&&window.nativeGooglePoi(" + poi.latLng.latitude + "," + poi.latLng.longitude + "," + JSONObject.quote(poi.name) + ")");
            } catch (Exception ignored) { }
        });
        map.setOnCameraMoveListener(() -> {
            if (cameraPending) return;
            cameraPending = true;
            // The first move schedules one report 80 ms later, and moves before it fires are
            // dropped. The report is skipped if the map was hidden in the meantime.
            ui.postDelayed(() -> {
                cameraPending = false;
                if (visible) rememberCamera(false, 0);
            }, 80);
        });
        map.setOnCameraIdleListener(() -> rememberCamera(false, 0));
        map.setOnMapLoadedCallback(() -> {
            loaded = true;
            if (desired && library.online()) {
                visible = true;
                notifyState(true, "");
                rememberCamera(false, 0);
            }
        });
        camera(lat, lon, zoom);
    }

    /**
     * Acts only if the timeout belongs to the current session and the map is still wanted but
     * never became visible. It then blocks automatic retries from connectivityChanged for 300000
     * ms, which is five minutes.
     */
    private void onRetryTimeout(long expected) {
        if (session != expected || !desired || visible) return;
        retryAt = SystemClock.elapsedRealtime() + 300_000;
        fallback("Google မြေပုံ မတက်သေးပါ။ API Key နှင့် Internet ကို စစ်ပေးပါ");
    }

    /**
     * Covers the map with one large light polygon whose holes are the outer rings of each country
     * polygon, so the map shows only inside them. Points arrive as longitude then latitude and are
     * swapped into LatLng. Every ring gets a border, and each inner ring is filled again with the
     * mask colour. Any failure abandons the native map through fallback.
     */
    private void installCountryMask() {
        try {
            List<double[][][]> countries = GeoFence.get(activity).displayPolygons();
            // The mask spans latitudes -85 to 85 and longitudes 5 to 179 at zIndex 100, below the
            // border lines at 101 and 102.
            PolygonOptions mask = new PolygonOptions()
                .add(new LatLng(-85, 5), new LatLng(-85, 179), new LatLng(85, 179), new LatLng(85, 5))
                .fillColor(Color.rgb(232, 236, 230)).strokeWidth(0).zIndex(100);
            for (double[][][] rings : countries) {
                List<LatLng> outer = new ArrayList<>();
                for (double[] p : rings[0]) outer.add(new LatLng(p[1], p[0]));
                mask.addHole(outer);
                for (int ri = 0; ri < rings.length; ri++) {
                    List<LatLng> ring = new ArrayList<>();
                    for (double[] p : rings[ri]) ring.add(new LatLng(p[1], p[0]));
                    // Dark casing with a pink line above the mask.
                    map.addPolyline(new PolylineOptions()
                        .addAll(ring).color(Color.rgb(23, 45, 50)).width(dp(7)).zIndex(101));
                    map.addPolyline(new PolylineOptions()
                        .addAll(ring).color(Color.rgb(255, 43, 136)).width(dp(3)).zIndex(102));
                    if (ri > 0) map.addPolygon(new PolygonOptions()
                        .addAll(ring).fillColor(Color.rgb(232, 236, 230)).strokeWidth(0).zIndex(100));
                }
            }
            map.addPolygon(mask);
            // Limits where the camera target can go; this box is separate from the mask.
            LatLngBounds searchBounds = new LatLngBounds(new LatLng(7.3, 90.9), new LatLng(30.8, 102.4));
            map.setLatLngBoundsForCameraTarget(searchBounds);
        } catch (Exception e) {
            desired = false;
            fallback("Boundary အလွှာ မဖွင့်နိုင်သဖြင့် DME Offline ကို ပြထားပါမည်");
        }
    }

    /**
     * Converts density-independent pixels to pixels; for example, 7 dp at density 2.0 gives 14 px.
     */
    private float dp(float value) { return value * activity.getResources().getDisplayMetrics().density; }

    /**
     * Stores the request even without a map, so onMapReady can apply it later. The move is skipped
     * when the target is within 1e-8 degrees and the native zoom within 1e-4 of the current
     * camera.
     */
    void camera(double latitude, double longitude, double camera) {
        lat = latitude; lon = longitude; zoom = MapCamera.clamp(camera);
        if (map == null) return;
        CameraPosition current = map.getCameraPosition();
        float nextZoom = MapCamera.nativeZoom(zoom, zoomOffset);
        boolean changed = Math.abs(current.target.latitude - lat) > 1e-8 || Math.abs(current.target.longitude - lon) > 1e-8 || Math.abs(current.zoom - nextZoom) > .0001;
        if (changed) {
            map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(lat, lon)).zoom(nextZoom).bearing(0).tilt(0).build()));
        }
    }

    /**
     * Reads the native camera back into lat, lon and logical zoom, then reports it to the page.
     * With hide it uses the final-camera callback and passes hideSession, so the page can match
     * the report to its hide request. Does nothing unless a map exists and is visible.
     */
    private void rememberCamera(boolean hide, long hideSession) {
        if (map == null || !visible) return;
        CameraPosition position = map.getCameraPosition();
        lat = position.target.latitude; lon = position.target.longitude;
        zoom = MapCamera.logicalZoom(position.zoom, zoomOffset);
        js(hide
            ? "window.nativeFinalGoogleCamera&&window.nativeFinalGoogleCamera(" + lat + "," + lon + "," + zoom + "," + hideSession + ")"
            : "window.nativeGoogleCamera&&window.nativeGoogleCamera(" + lat + "," + lon + "," + zoom + ")");
    }

    void hide(long hideSession) {
        // This must run before visible is cleared, or rememberCamera would return early and the
        // page would get no final position.
        rememberCamera(true, hideSession);
        session++;
        desired = false;
        visible = false;
        forwarding = false;
        if (view != null) view.setVisibility(android.view.View.GONE);
    }

    /**
     * Reports the camera before clearing visible, for the same reason as hide. desired is left as
     * it was, so connectivityChanged can later bring the map back.
     */
    private void fallback(String notice) {
        rememberCamera(false, 0);
        visible = false;
        forwarding = false;
        if (view != null) view.setVisibility(android.view.View.GONE);
        notifyState(false, notice);
    }

    void connectivityChanged() {
        // Losing connectivity while visible falls back. Regaining it calls show only when the
        // saved mode is google, the map is wanted but hidden, and the retry backoff has passed.
        activity.runOnUiThread(() -> {
            if (!library.online()) {
                if (visible) fallback("Internet ပြတ်သွားသဖြင့် DME Offline မြေပုံသို့ ပြန်ပြထားပါမည်");
            } else if (library.prefs.getString("preferred-mode", "satellite").equals("google") && desired && !visible && SystemClock.elapsedRealtime() > retryAt) show(lat, lon, zoom);
        });
    }

    void preferred(String value) {
        library.prefs.edit().putString("preferred-mode", value).apply();
        // Any mode other than google withdraws desire, so a reconnect will not reopen the map.
        if (!value.equals("google")) desired = false;
    }

    void zoom(int delta) {
        // Animates over 250 ms to the stored logical zoom plus delta, converted to native zoom;
        // the camera listeners then update the stored zoom.
        if (map != null && visible) map.animateCamera(CameraUpdateFactory.zoomTo(MapCamera.nativeZoom(zoom + delta, zoomOffset)), 250, null);
    }

    void labels(boolean enabled) {
        // The value is kept so onMapReady can apply it to a map that does not exist yet.
        labels = enabled;
        if (map != null) map.setMapType(enabled ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_SATELLITE);
    }

    void clearMarker() {
        if (selected != null) { selected.remove(); selected = null; }
    }

    void marker(double latitude, double longitude, String label) {
        if (map == null) return;
        clearMarker();
        // Draws a teardrop pin into a 32 by 42 dp bitmap; the canvas is scaled so the path can be
        // written in a 40 by 52 unit box.
        Bitmap pin = Bitmap.createBitmap((int) dp(32), (int) dp(42), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(pin); canvas.scale(pin.getWidth() / 40f, pin.getHeight() / 52f);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); Path path = new Path();
        path.moveTo(20, 1); path.cubicTo(9.5f, 1, 2, 8.7f, 2, 19); path.cubicTo(2, 31.5f, 20, 50, 20, 50); path.cubicTo(20, 50, 38, 31.5f, 38, 19); path.cubicTo(38, 8.7f, 30.5f, 1, 20, 1); path.close();
        paint.setColor(Color.rgb(217, 48, 37)); canvas.drawPath(path, paint); paint.setColor(Color.WHITE); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2); canvas.drawPath(path, paint); paint.setStyle(Paint.Style.FILL); canvas.drawCircle(20, 19, 6, paint);
        // The anchor sits at the horizontal centre and 20/21 of the height, near the pin tip drawn
        // at y 50 of 52 units.
        selected = map.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).anchor(.5f, 20f / 21f).title(label).icon(BitmapDescriptorFactory.fromBitmap(pin)));
        pin.recycle();
    }

    void location(double latitude, double longitude, double accuracy) {
        if (map == null) return;
        // Each call replaces the previous dot and accuracy circle.
        if (gpsDot != null) gpsDot.remove(); if (gpsAccuracy != null) gpsAccuracy.remove();
        LatLng here = new LatLng(latitude, longitude);
        // Drawn only for a finite, positive accuracy, with the radius capped at 50000 metres.
        if (Double.isFinite(accuracy) && accuracy > 0) gpsAccuracy = map.addCircle(new CircleOptions().center(here).radius(Math.min(accuracy, 50_000)).fillColor(0x171a73e8).strokeColor(0x501a73e8).strokeWidth(dp(1)));
        // A white 9 dp circle under a blue 7 dp circle leaves a 2 dp white ring.
        Bitmap dot = Bitmap.createBitmap((int) dp(22), (int) dp(22), Bitmap.Config.ARGB_8888); Canvas canvas = new Canvas(dot); Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); paint.setColor(Color.WHITE); canvas.drawCircle(dot.getWidth() / 2f, dot.getHeight() / 2f, dp(9), paint); paint.setColor(0xff1a73e8); canvas.drawCircle(dot.getWidth() / 2f, dot.getHeight() / 2f, dp(7), paint);
        gpsDot = map.addMarker(new MarkerOptions().position(here).anchor(.5f, .5f).icon(BitmapDescriptorFactory.fromBitmap(dot)).zIndex(10));
        dot.recycle();
    }

    /**
     * Parses at most 30 arrays of left, top, right, bottom. Entries with non-finite values or
     * inverted edges are skipped, and a malformed string keeps the previous list.
     */
    void touchRegions(String json) {
        try {
            JSONArray parsed = new JSONArray(json); List<RectF> next = new ArrayList<>();
            for (int i = 0; i < Math.min(30, parsed.length()); i++) {
                JSONArray r = parsed.getJSONArray(i); float left = (float) r.getDouble(0), top = (float) r.getDouble(1), right = (float) r.getDouble(2), bottom = (float) r.getDouble(3);
                if (Float.isFinite(left) && Float.isFinite(top) && Float.isFinite(right) && Float.isFinite(bottom) && right >= left && bottom >= top) next.add(new RectF(left, top, right, bottom));
            }
            regions = next;
        } catch (Exception ignored) { }
    }

    /**
     * On ACTION_DOWN it decides whether the whole gesture goes to the map. Coordinates are scaled
     * to 0..1 of the WebView size, with Math.max(1, ...) guarding a zero size, and a start inside
     * any region keeps the gesture for the page. Later events follow that decision until UP or
     * CANCEL, and true means the event was consumed.
     */
    boolean touch(MotionEvent event) {
        if (!visible || view == null) return false;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            float x = event.getX() / Math.max(1, chrome.getWidth()), y = event.getY() / Math.max(1, chrome.getHeight());
            forwarding = true;
            for (RectF region : regions) if (region.contains(x, y)) { forwarding = false; break; }
        }
        if (!forwarding) return false;
        // A copy is dispatched and then recycled, so the caller's event is not handed to the map
        // view.
        MotionEvent translated = MotionEvent.obtain(event);
        view.dispatchTouchEvent(translated); translated.recycle();
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) forwarding = false;
        return true;
    }

    void destroy() {
        // Drops pending camera reports so none run after the view is destroyed.
        ui.removeCallbacksAndMessages(null);
        if (view != null) view.onDestroy();
    }

    void onLowMemory() { if (view != null) view.onLowMemory(); }

    void onPause() { resumed = false; if (view != null) view.onPause(); }

    void onResume() { resumed = true; if (view != null) view.onResume(); }
}
