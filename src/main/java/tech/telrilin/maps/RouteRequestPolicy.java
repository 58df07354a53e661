/*
 * Builds the URL for a route request, aimed at the primary routing service or, when fallback is
 * set, at the public OSRM service.
 */
package tech.telrilin.maps;

import java.util.Arrays;
import java.util.Locale;

final class RouteRequestPolicy {
  static String url(double fy, double fx, double ty, double tx, String profile, boolean fallback) {
    if (!Double.isFinite(fy) || !Double.isFinite(fx) || !Double.isFinite(ty) || !Double.isFinite(tx)) throw new IllegalArgumentException("Invalid coordinates");
    if (!Arrays.asList("car", "bicycle", "pedestrian").contains(profile)) throw new IllegalArgumentException("Invalid profile");
    // Locale.ROOT keeps a dot as the decimal separator on any device, and six decimals keep each
    // coordinate to about 0.1 m.
    if (!fallback) return String.format(Locale.ROOT, "%s/routing/v1/route?profile=%s&start=%.6f,%.6f&end=%.6f,%.6f", System.getProperty("dme.server", "https://maps.example"), profile, fy, fx, ty, tx);
    // The public OSRM fallback takes lon,lat order and its own profile names.
    String osrmProfile = "car".equals(profile) ? "car" : "bicycle".equals(profile) ? "bike" : "foot";
    // Each endpoint may snap to the road network within 1000 m.
    return String.format(Locale.ROOT, "%s/routed-%s/route/v1/driving/%.6f,%.6f;%.6f,%.6f?steps=true&alternatives=false&geometries=geojson&overview=full&radiuses=1000;1000", System.getProperty("dme.server", "https://routing.openstreetmap.de"), osrmProfile, fx, fy, tx, ty);
  }
}
