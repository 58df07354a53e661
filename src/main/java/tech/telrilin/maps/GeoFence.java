/*
 * Loads a GeoJSON Polygon or MultiPolygon boundary from an app asset once and answers whether a
 * coordinate falls inside it. Each polygon gets a bounding box for quick rejection, then an
 * even-odd ray test on its outer ring, minus any holes.
 */
package tech.telrilin.maps;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GeoFence {
    private static GeoFence instance;
    private final List<double[][][]> polygons = new ArrayList<>();
    private final List<double[]> boxes = new ArrayList<>();

    private GeoFence(Context context) throws Exception {
        String text;
        try (InputStream in = context.getAssets().open("ui/myanmar-boundary.json");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[64 * 1024];
            int count;
            while ((count = in.read(buffer)) != -1) output.write(buffer, 0, count);
            text = output.toString("UTF-8");
        }
        JSONObject geometry = new JSONObject(text).getJSONObject("geometry");
        JSONArray coordinates = geometry.getJSONArray("coordinates");
        // A single Polygon is wrapped so it reads like a MultiPolygon with one member.
        if ("Polygon".equals(geometry.getString("type")))
            coordinates = new JSONArray().put(coordinates);
        for (int p = 0; p < coordinates.length(); p++) {
            JSONArray source = coordinates.getJSONArray(p);
            double[][][] rings = new double[source.length()][][];
            // The box starts inverted so the first point sets it, and only ring 0 widens it
            // because holes lie inside the outer ring.
            double w = 180, e = -180, s = 90, n = -90;
            for (int r = 0; r < source.length(); r++) {
                JSONArray ring = source.getJSONArray(r);
                rings[r] = new double[ring.length()][2];
                for (int i = 0; i < ring.length(); i++) {
                    JSONArray point = ring.getJSONArray(i);
                    double lng = point.getDouble(0), lat = point.getDouble(1);
                    rings[r][i][0] = lng;
                    rings[r][i][1] = lat;
                    if (r == 0) { w = Math.min(w, lng); e = Math.max(e, lng);
                        s = Math.min(s, lat); n = Math.max(n, lat); }
                }
            }
            polygons.add(rings);
            boxes.add(new double[]{w, s, e, n});
        }
    }

    public static synchronized GeoFence get(Context context) throws Exception {
        if (instance == null) instance = new GeoFence(context);
        return instance;
    }

    /**
     * A point on an edge counts as inside: the cross product is near zero and the point lies
     * within the edge's bounds. Otherwise each edge that straddles lat and crosses to the right of
     * the point flips inside. For the square (0,0),(2,0),(2,2),(0,2), the point (1,1) crosses only
     * the edge at lng 2, so it is inside. The straddle test guarantees a non-zero divisor.
     */
    private boolean ring(double[][] ring, double lng, double lat) {
        boolean inside = false;
        for (int i = 0, j = ring.length - 1; i < ring.length; j = i++) {
            double[] a = ring[i], b = ring[j];
            double cross = (a[1] - lat) * (b[0] - a[0]) -
                    (a[0] - lng) * (b[1] - a[1]);
            if (Math.abs(cross) < 1e-10 && lng >= Math.min(a[0], b[0]) - 1e-9
                    && lng <= Math.max(a[0], b[0]) + 1e-9
                    && lat >= Math.min(a[1], b[1]) - 1e-9
                    && lat <= Math.max(a[1], b[1]) + 1e-9) return true;
            if ((a[1] > lat) != (b[1] > lat) &&
                    lng < (b[0] - a[0]) * (lat - a[1]) / (b[1] - a[1]) + a[0])
                inside = !inside;
        }
        return inside;
    }

    /**
     * Takes lat then lng, while the stored points are lng, lat. A point on a hole's edge counts as
     * inside that hole and is therefore excluded.
     */
    public boolean contains(double lat, double lng) {
        if (!Double.isFinite(lat) || !Double.isFinite(lng)) return false;
        for (int index = 0; index < polygons.size(); index++) {
            double[] box = boxes.get(index);
            if (lng < box[0] || lat < box[1] || lng > box[2] || lat > box[3]) continue;
            double[][][] rings = polygons.get(index);
            if (!ring(rings[0], lng, lat)) continue;
            boolean hole = false;
            for (int i = 1; i < rings.length; i++)
                if (ring(rings[i], lng, lat)) { hole = true; break; }
            if (!hole) return true;
        }
        return false;
    }

    List<double[][][]> displayPolygons() {
        return Collections.unmodifiableList(polygons);
    }
}
