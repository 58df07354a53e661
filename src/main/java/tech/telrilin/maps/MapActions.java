/*
 * Carries out map requests from the web page: copying text, opening in-page routing, the dialer
 * and the browser. Each input is checked first, and the outcome is reported as a toast through the
 * page.
 */
package tech.telrilin.maps;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * Map actions with bounded, validated input. Web text never builds an arbitrary Intent,
 * shell command, file path or provider action here.
 */
final class MapActions {
    private final MainActivity activity;

    MapActions(MainActivity activity) {
        this.activity = activity;
    }

    private void message(String text) {
        activity.web.evaluateJavascript("toast(" + JSONObject.quote(text) + ")", null);
    }

    void copy(String text) {
        // Null or over-long text is ignored without a toast.
        if (text == null || text.length() > 2000) {
            return;
        }
        try {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("DME.map", text));
            message("ကူးယူပြီးပါပြီ");
        } catch (Exception ignored) {
            message("ကူးယူမရသေးပါ");
        }
    }

    /**
     * Also false when the geofence cannot be read, so unreadable fence data rejects every point.
     */
    private boolean validPoint(double latitude, double longitude) {
        try {
            return Double.isFinite(latitude) && Double.isFinite(longitude)
                    && GeoFence.get(activity).contains(latitude, longitude);
        } catch (Exception ignored) {
            return false;
        }
    }

    void route(double latitude, double longitude, String mode) {
        if (!validPoint(latitude, longitude)) {
            message("မြန်မာနိုင်ငံအတွင်းရှိ နေရာကို ရွေးပါ");
            return;
        }
        // A null or unknown mode falls back to car.
        String safeMode = Arrays.asList("car", "bicycle", "pedestrian").contains(mode) ? mode : "car";
        activity.web.evaluateJavascript("window.DMERouting&&window.DMERouting.open(" + latitude + "," + longitude
                + "," + JSONObject.quote(safeMode) + ")", null);
    }

    void dial(String phone) {
        // Allows 3 to 40 characters drawn from digits, spaces, plus, parentheses and hyphen. For
        // example, "012-345" passes and "*123#" fails.
        if (phone == null || !phone.matches("[+0-9 ()-]{3,40}")) {
            message("ဖုန်းနံပါတ်ကို မဖွင့်နိုင်သေးပါ");
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null)));
        } catch (Exception ignored) {
            message("ဖုန်း app ကို မဖွင့်နိုင်သေးပါ");
        }
    }

    void website(String raw) {
        try {
            if (raw == null || raw.length() > 2000) {
                throw new IllegalArgumentException();
            }
            Uri uri = Uri.parse(raw);
            if (!"https".equalsIgnoreCase(uri.getScheme()) && !"http".equalsIgnoreCase(uri.getScheme())
                    || uri.getHost() == null || uri.getUserInfo() != null) {
                throw new IllegalArgumentException();
            }
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception ignored) {
            message("ဝဘ်လိပ်စာကို မဖွင့်နိုင်သေးပါ");
        }
    }
}
