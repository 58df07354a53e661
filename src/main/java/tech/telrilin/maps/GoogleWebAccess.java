/*
 * Decides whether a URI may be loaded by checking it against a fixed list of Google map, tile and
 * font hosts.
 */
package tech.telrilin.maps;

import android.net.Uri;

import java.util.Locale;

final class GoogleWebAccess {
    /**
     * Requires https on the default port or 443 with no user info, then matches the lower-cased
     * host exactly or by the khms/mt/mts 0–3 patterns.
     */
    static boolean allowed(Uri uri) {
        if (!"https".equalsIgnoreCase(uri.getScheme()) || (uri.getPort() != -1 && uri.getPort() != 443) || uri.getUserInfo() != null) return false;
        String host = uri.getHost();
        if (host == null) return false;
        host = host.toLowerCase(Locale.ROOT);
        return host.equals("maps.googleapis.com") || host.equals("maps.gstatic.com")
                || host.equals("fonts.googleapis.com") || host.equals("fonts.gstatic.com")
                || host.matches("khms[0-3]\\.googleapis\\.com")
                || host.matches("(khms[0-3]|mt[0-3]|mts[0-3]|maps)\\.google\\.com");
    }
}
