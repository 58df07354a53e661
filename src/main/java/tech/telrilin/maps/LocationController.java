/*
 * Obtains the device location as a single current fix or as continuous updates from the GPS and
 * network providers, and hands accepted fixes to the embedded web page. start() checks permissions
 * and either asks for them, resuming later through permissionResult(), or arms a 25-second timeout
 * and registers a listener or a one-shot request. Each delivered fix passes through fix(), which
 * drops stale, malformed, out-of-fence or much less accurate fixes. A generation counter shared by
 * start(), stop() and every callback turns callbacks from an earlier request into no-ops once
 * stop() or a new start() has bumped it.
 */
package tech.telrilin.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONObject;

/**
 * Location fixes are accepted only when the geofence contains their coordinates.
 */
final class LocationController {
    private final MainActivity activity;
    private final LocationManager manager;
    /**
     * Bound to the main looper, so the timeout runs on the same thread as the listener and
     * getCurrentLocation callbacks, and they never interleave.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationListener listener;
    private CancellationSignal cancellation;
    private Runnable timeout;
    /**
     * Last fix sent to the page; fix() compares new fixes against its age and accuracy.
     */
    private Location accepted;
    private long generation;
    private boolean following;
    /**
     * Remembers the requested mode while the permission dialog is open, because following is only
     * set once permission is held.
     */
    private boolean pendingFollow;

    LocationController(MainActivity activity) {
        this.activity = activity;
        manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Does nothing after the activity is destroyed. The message is quoted into a JavaScript string
     * literal, and the call is skipped on the page side when dmeLocationState is not defined.
     */
    private void state(String message) {
        if (!activity.isDestroyed()) {
            activity.web.evaluateJavascript("window.dmeLocationState&&window.dmeLocationState("
                            + following + "," + JSONObject.quote(message) + ")", null);
        }
    }

    void start(boolean continuous) {
        // Cancels any running request and bumps the generation before anything new is registered.
        stop(false);
        pendingFollow = continuous;
        // Asks only when neither permission is held; coarse permission alone proceeds and can use
        // only the network provider.
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED
                && activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, 71);
            return;
        }
        following = continuous;
        accepted = null;
        // Each request gets its own generation so stale callbacks can be ignored.
        final long request = ++generation;
        state(continuous ? "GPS Follow · တည်နေရာ ရှာနေသည်…" : "တည်နေရာ ရှာနေသည်…");
        // Still fires if no fix has been accepted after 25 s, unless the generation has moved on
        // since this request.
        timeout = () -> {
            if (request != generation) {
                return;
            }
            stop(false);
            state("GPS မရသေးပါ။ အပြင်ဘက်တွင် ပြန်စမ်းပါ။");
        };
        handler.postDelayed(timeout, 25_000L);
        try {
            boolean fineAllowed = activity.checkSelfPermission(
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (continuous) {
                listener = new LocationListener() {
                    @Override public void onLocationChanged(Location location) {
                        fix(request, location);
                    }

                    @Override public void onProviderDisabled(String provider) {
                        state("GPS / Network တည်နေရာကို စစ်ပါ");
                    }

                    @Override public void onProviderEnabled(String provider) {
                    }

                    @Override public void onStatusChanged(String provider, int status, Bundle extras) {
                    }
                };
                boolean requested = false;
                // GPS needs fine permission; it is throttled to 3000 ms and 4 m, and network
                // updates to 5000 ms and 8 m. Both can feed the same listener.
                if (fineAllowed && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3_000, 4, listener,
                            Looper.getMainLooper());
                    requested = true;
                }
                if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5_000, 8, listener,
                            Looper.getMainLooper());
                    requested = true;
                }
                // With both providers disabled nothing would ever arrive, so the request is torn
                // down at once.
                if (!requested) {
                    stop(false);
                    state("Tablet တည်နေရာစနစ်ကို ဖွင့်ပေးပါ");
                }
                return;
            }
            // A single fix prefers GPS and otherwise falls back to the network provider.
            String provider = fineAllowed && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            cancellation = new CancellationSignal();
            manager.getCurrentLocation(provider, cancellation, activity.getMainExecutor(),
                    location -> {
                        // A null result is reported only if this is still the current request.
                        if (location == null) {
                            if (request == generation) {
                                stop(false);
                                state("တည်နေရာ မရသေးပါ။ ပြန်စမ်းနိုင်ပါသည်။");
                            }
                            return;
                        }
                        fix(request, location);
                    });
        } catch (Exception ignored) {
            stop(false);
            state("GPS ခွင့်ပြုချက်နှင့် တည်နေရာစနစ်ကို စစ်ပါ");
        }
    }

    private void fix(long request, Location location) {
        // Rejects fixes from old requests, non-finite coordinates or accuracy, negative accuracy,
        // and fixes older than 120 s. For example, a cached fix taken 130 s ago is dropped.
        if (request != generation || activity.isDestroyed()
                || !Double.isFinite(location.getLatitude()) || !Double.isFinite(location.getLongitude())
                || !Float.isFinite(location.getAccuracy()) || location.getAccuracy() < 0
                || SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()
                > 120_000_000_000L) {
            return;
        }
        try {
            // A fix outside the geofence stops tracking entirely, continuous mode included.
            if (!GeoFence.get(activity).contains(location.getLatitude(), location.getLongitude())) {
                stop(false);
                state("လက်ရှိတည်နေရာသည် မြန်မာနိုင်ငံပြင်ပတွင် ရှိသည်");
                return;
            }
        } catch (Exception ignored) {
            stop(false);
            state("နိုင်ငံနယ်နိမိတ်ဒေတာကို မဖတ်နိုင်သေးပါ");
            return;
        }
        // Within 10 s of the last accepted fix, a much less accurate one is ignored.
        if (accepted != null && SystemClock.elapsedRealtimeNanos()
                - accepted.getElapsedRealtimeNanos() < 10_000_000_000L
                && location.getAccuracy() > accepted.getAccuracy() * 2f) {
            return;
        }
        accepted = location;
        // Only the first accepted fix still has a pending timeout; afterwards timeout is already
        // null.
        if (timeout != null) {
            handler.removeCallbacks(timeout);
        }
        timeout = null;
        // A finished single request clears its signal, so a later stop(true) finds nothing active
        // and stays silent.
        if (!following) {
            cancellation = null;
        }
        // The final argument is the fix's age in milliseconds, floored at 0. For example,
        // 1_500_000_000 ns of age gives 1500.
        activity.web.evaluateJavascript("showNativeLocation(" + location.getLatitude() + ","
                + location.getLongitude() + "," + location.getAccuracy() + ","
                + Math.max(0, (SystemClock.elapsedRealtimeNanos()
                - location.getElapsedRealtimeNanos()) / 1_000_000) + ")", null);
        state((following ? "GPS Follow" : "GPS") + " · ±"
                + Math.round(location.getAccuracy()) + " m");
    }

    void permissionResult() {
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                || activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
            // Retries with the mode saved before the dialog.
            start(pendingFollow);
        } else {
            following = false;
            state("တည်နေရာခွင့်ပြုချက် မရသေးပါ");
        }
    }

    void stop(boolean announce) {
        // Read before the fields are cleared, so the announcement reflects whether anything was
        // running.
        boolean wasActive = following || listener != null || cancellation != null;
        // Invalidates any queued timeout, listener or one-shot callback of the previous request.
        generation++;
        following = false;
        if (timeout != null) {
            handler.removeCallbacks(timeout);
        }
        timeout = null;
        if (cancellation != null) {
            cancellation.cancel();
        }
        cancellation = null;
        if (listener != null) {
            try {
                manager.removeUpdates(listener);
            } catch (Exception ignored) {
            }
        }
        listener = null;
        if (announce && wasActive) {
            state("GPS Follow ရပ်ထားသည်");
        }
    }
}
