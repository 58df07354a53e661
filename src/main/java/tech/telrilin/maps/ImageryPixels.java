/*
 * Builds square ARGB tiles by layering decoded candidate images, with a per-pixel density that
 * decides which source wins when a tile is painted into a larger canvas. compose decodes
 * candidates in list order into a Patch and stops once every pixel is opaque. paint blends the
 * patch into a shared destination pixel array and density array. needsDetail scans a block of such
 * a density grid, and over is the alpha blend that add and paint use.
 */
package tech.telrilin.maps;

import java.util.List;
import java.util.function.ToDoubleFunction;

final class ImageryPixels {
    private ImageryPixels() {}

    interface Decoder<T> {
        int[] decode(T input) throws Exception;
    }

    /**
     * Pixels and density are row-major size×size arrays, and a density of 0 goes with a pixel that
     * is still transparent.
     */
    static final class Patch {
        final int size;
        final int[] pixels;
        final float[] density;
        /**
         * Counts pixels that reached alpha 255 in add; such a pixel is skipped on later adds, so
         * it is counted once and opaque() means every pixel is covered.
         */
        private int opaque;

        Patch(int size) {
            if (size < 1) throw new IllegalArgumentException("Invalid patch size");
            this.size = size;
            pixels = new int[size * size];
            density = new float[pixels.length];
        }

        boolean opaque() {
            return opaque == pixels.length;
        }

        /**
         * Candidate pixels go underneath what is already there, so earlier candidates stay on top.
         * Density takes the candidate's value on an empty pixel and the lower of the two
         * otherwise. Example: an existing pixel at density 4 gets a candidate at density 2 and
         * becomes density 2.
         */
        void add(int[] candidate, double candidateDensity) {
            if (candidate.length != pixels.length
                    || !Double.isFinite(candidateDensity) || candidateDensity <= 0) {
                throw new IllegalArgumentException("Invalid candidate");
            }
            float value = (float) candidateDensity;
            for (int i = 0; i < pixels.length; i++) {
                int a0 = pixels[i] >>> 24;
                int a1 = candidate[i] >>> 24;
                if (a0 == 255 || a1 == 0) continue;
                density[i] = a0 == 0 ? value : Math.min(density[i], value);
                pixels[i] = over(pixels[i], candidate[i]);
                if ((pixels[i] >>> 24) == 255) opaque++;
            }
        }

        /**
         * The region must satisfy x+size ≤ width and keep the patch's last row inside destination;
         * the patch itself is not changed.
         */
        void paint(int[] destination, float[] destinationDensity, int width, int x, int y) {
            if (destination.length != destinationDensity.length || width < 1
                    || x < 0 || y < 0 || x + size > width
                    || (y + size) * width > destination.length) {
                throw new IllegalArgumentException("Invalid output region");
            }
            for (int row = 0; row < size; row++) {
                for (int col = 0; col < size; col++) {
                    int source = row * size + col;
                    int target = (y + row) * width + x + col;
                    int top = pixels[source];
                    int alpha = top >>> 24;
                    // Only paint where this patch is denser than what is already there
                    if (alpha != 0 && !(density[source] <= destinationDensity[target])) {
                        destination[target] = over(top, destination[target]);
                        float targetDensity = destinationDensity[target];
                        // An opaque pixel replaces the destination density outright, and a
                        // translucent one over an empty destination (density 0) takes the patch
                        // density; otherwise the lower value is kept.
                        destinationDensity[target] = alpha == 255 || targetDensity == 0
                                ? density[source]
                                : Math.min(targetDensity, density[source]);
                    }
                }
            }
        }
    }

    /**
     * Candidates that throw while decoding or scoring, or decode to null, are skipped; once the
     * patch is opaque the later candidates are never decoded.
     */
    static <T> Patch compose(int size, List<T> candidates, Decoder<T> decoder,
                             ToDoubleFunction<T> density) {
        Patch patch = new Patch(size);
        for (T candidate : candidates) {
            try {
                int[] pixels = decoder.decode(candidate);
                if (pixels != null) patch.add(pixels, density.applyAsDouble(candidate));
            } catch (Exception ignored) {}
            if (patch.opaque()) break;
        }
        return patch;
    }

    /**
     * Returns true as soon as any density in the cell×cell block at (cellX, cellY) of a row-major
     * grid with this stride is under minimumDensity; unpainted entries at 0 count as low when the
     * minimum is positive.
     */
    static boolean needsDetail(float[] densityGrid, int stride, int cellX, int cellY,
                               int cell, float minimumDensity) {
        for (int row = 0; row < cell; row++) {
            for (int col = 0; col < cell; col++) {
                float value = densityGrid[(cellY + row) * stride + cellX + col];
                if (value < minimumDensity) return true;
            }
        }
        return false;
    }

    /**
     * Straight (non-premultiplied) source-over blend: the bottom's alpha is scaled by what the top
     * leaves uncovered, and the colours are averaged with those weights. Example: red 255 at alpha
     * 128 over opaque black gives ra 127, alpha 255 and red round(255·128/255) = 128.
     */
    static int over(int top, int bottom) {
        int ta = top >>> 24, ba = bottom >>> 24;
        if (ta == 255) return top;
        if (ta == 0) return bottom;
        double ra = ba * (255 - ta) / 255.0;
        double outputAlpha = ta + ra;
        if (outputAlpha == 0) return 0;
        int r = (int) Math.round((((top >>> 16) & 255) * ta + ((bottom >>> 16) & 255) * ra) / outputAlpha);
        int g = (int) Math.round((((top >>> 8) & 255) * ta + ((bottom >>> 8) & 255) * ra) / outputAlpha);
        int b = (int) Math.round(((top & 255) * ta + (bottom & 255) * ra) / outputAlpha);
        int a = (int) Math.round(outputAlpha);
        return (a << 24) | (r << 16) | (g << 8) | b;
    }
}
