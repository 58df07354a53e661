/*
 * Holds static helpers only. offset() derives the difference between native and app zoom, and
 * nativeZoom() and logicalZoom() add or subtract that offset around clamp().
 */
package tech.telrilin.maps;

/**
 * Converts between app zoom, kept in the 5–20 range, and native camera zoom.
 */
public final class MapCamera {
    private MapCamera() {
    }

    public static double clamp(double zoom) {
        return Math.max(5, Math.min(20, zoom));
    }

    public static double offset(double nativeZoom, double density, double tileSize) {
        if (!Double.isFinite(nativeZoom) || !Double.isFinite(density) || !Double.isFinite(tileSize)
                || nativeZoom <= 0 || density <= 0 || tileSize <= 0) {
            return 0;
        }
        // For example, native zoom 2048, density 2 and tile size 256 give log2(4) = 2. Non-finite
        // or non-positive input yields offset 0.
        return Math.log(nativeZoom / density / tileSize) / Math.log(2);
    }

    public static float nativeZoom(double appZoom, double offset) {
        return (float) (clamp(appZoom) + offset);
    }

    public static double logicalZoom(double nativeZoom, double offset) {
        return clamp(nativeZoom - offset);
    }
}
