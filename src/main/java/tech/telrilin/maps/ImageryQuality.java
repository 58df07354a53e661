/*
 * Decides whether a candidate ARGB image of a scene is a real detail improvement over a baseline
 * of the same view. Each input becomes an Image with luminance, a validity mask, two blurred
 * copies, coverage, clipped share, a noise estimate and per-16px-cell detail scores. compare runs
 * a fixed sequence of gates and returns the first failing reason, or an accepting one, in a
 * Result. An optional coarse path for 128-pixel images accepts a lower correlation when block
 * averages at two grid sizes still line up.
 */
package tech.telrilin.maps;

import java.util.Arrays;

public final class ImageryQuality {
    public static final String REVISION = "matched-detail-v2";

    private ImageryQuality() {}

    /**
     * Only coarseResult sets coarsePathEvaluated, and results from the other paths carry 0 for
     * both coarse correlations.
     */
    public static final class Result {
        public final boolean candidate;
        public final String reason;
        public final double baselineDetail;
        public final double candidateDetail;
        public final double correlation;
        public final double baselineCoverage;
        public final double candidateCoverage;
        public final boolean coarsePathEvaluated;
        public final double coarseCorrelation;
        public final double intermediateCorrelation;

        /**
         * Sets the coarse fields to false, 0 and 0.
         */
        Result(boolean candidate, String reason, double baselineDetail, double candidateDetail,
               double correlation, double baselineCoverage, double candidateCoverage) {
            this(candidate, reason, baselineDetail, candidateDetail, correlation,
                    baselineCoverage, candidateCoverage, false, 0, 0);
        }

        Result(boolean candidate, String reason, double baselineDetail, double candidateDetail,
               double correlation, double baselineCoverage, double candidateCoverage,
               boolean coarsePathEvaluated, double coarseCorrelation,
               double intermediateCorrelation) {
            this.candidate = candidate;
            this.reason = reason;
            this.baselineDetail = baselineDetail;
            this.candidateDetail = candidateDetail;
            this.correlation = correlation;
            this.baselineCoverage = baselineCoverage;
            this.candidateCoverage = candidateCoverage;
            this.coarsePathEvaluated = coarsePathEvaluated;
            this.coarseCorrelation = coarseCorrelation;
            this.intermediateCorrelation = intermediateCorrelation;
        }
    }

    /**
     * A minimumCell of 0 keeps the coarse path off, since that path needs minimumCell of at least
     * 32.
     */
    public static Result compare(int width, int height, int[] baseline, int[] candidate) {
        return compare(width, height, baseline, candidate, 0, 0, false);
    }

    /**
     * Compare baseline and candidate ARGB arrays from the same field of view.
     *
     * The candidate is rejected when it loses coverage, does not match the baseline scene,
     * adds clipped or noisier pixels, or does not show more detail in most 16px cells.
     */
    public static Result compare(int width, int height, int[] baselineArgb,
                                 int[] candidateArgb, double minimumCell,
                                 double maximumCell, boolean allowCoarseDetail) {
        // Sizes must be multiples of 16 so the detail grid covers the image exactly; the 512 cap
        // keeps width*height at most 262144, far below int overflow.
        if (width < 64 || height < 64 || width > 512 || height > 512
                || width % 16 != 0 || height % 16 != 0
                || baselineArgb == null || candidateArgb == null
                || baselineArgb.length != width * height
                || candidateArgb.length != baselineArgb.length) {
            return new Result(false, "incomparable-arrays", 0, 0, 0, 0, 0);
        }

        Image baseline = new Image(width, height, baselineArgb);
        Image candidate = new Image(width, height, candidateArgb);
        // Computed before any gate so every rejection below still reports it.
        double correlation = correlation(baseline, candidate);

        if (candidate.coverage < 0.98) return result(false, "coverage-regression", baseline, candidate, correlation);
        // Even at 98% coverage, a single pixel that is valid in the baseline but not in the
        // candidate counts as lost coverage.
        for (int i = 0; i < baseline.valid.length; i++) {
            if (baseline.valid[i] && !candidate.valid[i]) {
                return result(false, "coverage-regression", baseline, candidate, correlation);
            }
        }
        if (baseline.coverage < 0.98) {
            return result(false, "baseline-incomplete-review-required", baseline, candidate, correlation);
        }
        // Coarse checks apply only to 128×128 inputs with minimumCell in [32, 64] and maximumCell
        // at least four times it, for example 48 with 192 or more.
        boolean coarse = allowCoarseDetail && width == 128 && height == 128
                && Double.isFinite(minimumCell) && Double.isFinite(maximumCell)
                && minimumCell >= 32 && minimumCell <= 64 && maximumCell >= minimumCell * 4;
        // A candidate whose neighbouring pixels mostly repeat the same luminance is rejected
        // before its correlation is judged.
        if (coarse && repeatedNeighbors(candidate) > 0.55) {
            return coarseResult(false, "coarse-quantized-detail", baseline, candidate, correlation, 0, 0);
        }
        double coarseCorrelation = 0;
        double intermediateCorrelation = 0;
        if (correlation < 0.94) {
            if (!coarse) return result(false, "scene-mismatch", baseline, candidate, correlation);

            // Grid sizes per side for the block averages: a minimumCell of 48 gives a 24×24 grid,
            // with blocks of 5 or 6 pixels on a 128-pixel image, and a 12×12 grid.
            int intermediate = (int) Math.round(minimumCell / 2);
            int coarseCell = (int) Math.round(minimumCell / 4);
            double[] baselineIntermediate = average(baseline, intermediate);
            double[] candidateIntermediate = average(candidate, intermediate);
            intermediateCorrelation = correlate(baselineIntermediate, candidateIntermediate,
                    intermediate, 0, 0);
            coarseCorrelation = correlate(average(baseline, coarseCell),
                    average(candidate, coarseCell), coarseCell, 0, 0);
            // Tries the candidate grid shifted one block in each of the eight directions; if any
            // shift beats the unshifted correlation by more than 0.06, the images are offset
            // rather than matched.
            double aligned = intermediateCorrelation;
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    if (dx == 0 && dy == 0) continue;
                    aligned = Math.max(aligned, correlate(baselineIntermediate,
                            candidateIntermediate, intermediate, dx, dy));
                }
            }
            // All three correlations must clear their floors even on the coarse path.
            if (correlation < 0.55 || intermediateCorrelation < 0.70
                    || coarseCorrelation < 0.80
                    || aligned > intermediateCorrelation + 0.06) {
                return coarseResult(false, "coarse-structure-mismatch", baseline, candidate,
                        correlation, coarseCorrelation, intermediateCorrelation);
            }
        } else {
            // A correlation of 0.94 or more takes the ordinary path, so the later results carry no
            // coarse fields.
            coarse = false;
        }
        // clipped is a share of all pixels, so this allows up to 1.5 percentage points more
        // near-white pixels than the baseline.
        if (candidate.clipped > baseline.clipped + 0.015) {
            return coarse ? coarseResult(false, "new-clipped-or-cloud-pixels", baseline, candidate,
                    correlation, coarseCorrelation, intermediateCorrelation)
                    : result(false, "new-clipped-or-cloud-pixels", baseline, candidate, correlation);
        }
        // The allowed noise is the larger of 3 and 1.35×baseline+0.5: a baseline of 2 allows 3.2,
        // and a baseline of 1 allows 3.
        if (candidate.noise > Math.max(3.0, baseline.noise * 1.35 + 0.5)) {
            return coarse ? coarseResult(false, "noise-increase", baseline, candidate,
                    correlation, coarseCorrelation, intermediateCorrelation)
                    : result(false, "noise-increase", baseline, candidate, correlation);
        }

        int comparable = 0, increased = 0, regressed = 0;
        for (int i = 0; i < baseline.cells.length; i++) {
            // A cell scores 0 when it has too few usable samples or too little coarse gradient, so
            // a cell counts only when both images have texture there.
            if (baseline.cells[i] <= 0 || candidate.cells[i] <= 0) continue;
            comparable++;
            // Ratios between 0.97 and 1.06 of the baseline count as neither a gain nor a loss.
            if (candidate.cells[i] > baseline.cells[i] * 1.06) increased++;
            if (candidate.cells[i] < baseline.cells[i] * 0.97) regressed++;
        }
        if (comparable < 8) {
            return coarse ? coarseResult(false, "insufficient-comparable-texture", baseline,
                    candidate, correlation, coarseCorrelation, intermediateCorrelation)
                    : result(false, "insufficient-comparable-texture", baseline, candidate, correlation);
        }
        boolean detailImproved = candidate.detail >= baseline.detail * 1.08;
        // With 20 comparable cells, at least 14 must rise and at most 1 may fall; with 8 cells, at
        // least 6 must rise and none may fall.
        boolean locallyConsistent = increased >= Math.ceil(comparable * 0.70)
                && regressed <= Math.floor(comparable * 0.05);
        if (detailImproved && locallyConsistent) {
            return coarse ? coarseResult(true, "coarse-detail-improvement", baseline,
                    candidate, correlation, coarseCorrelation, intermediateCorrelation)
                    : result(true, "consistent-detail-improvement", baseline, candidate, correlation);
        }
        return coarse ? coarseResult(false, "no-consistent-material-improvement", baseline,
                candidate, correlation, coarseCorrelation, intermediateCorrelation)
                : result(false, "no-consistent-material-improvement", baseline, candidate, correlation);
    }

    private static Result result(boolean candidate, String reason, Image baseline,
                                 Image current, double correlation) {
        return new Result(candidate, reason, baseline.detail, current.detail,
                correlation, baseline.coverage, current.coverage);
    }

    private static Result coarseResult(boolean candidate, String reason, Image baseline,
                                       Image current, double correlation,
                                       double coarseCorrelation,
                                       double intermediateCorrelation) {
        return new Result(candidate, reason, baseline.detail, current.detail,
                correlation, baseline.coverage, current.coverage, true,
                coarseCorrelation, intermediateCorrelation);
    }

    /**
     * Gives the share of right and down neighbour pairs whose luminance differs by under 0.25,
     * over pixels whose right and lower neighbours are valid. With no such pixel it returns 1,
     * which fails the 0.55 limit.
     */
    private static double repeatedNeighbors(Image image) {
        int checked = 0, repeated = 0;
        for (int y = 0; y < image.h - 1; y++) {
            for (int x = 0; x < image.w - 1; x++) {
                int i = y * image.w + x;
                if (!image.valid[i] || !image.valid[i + 1] || !image.valid[i + image.w]) continue;
                if (Math.abs(image.y[i] - image.y[i + 1]) < 0.25) repeated++;
                if (Math.abs(image.y[i] - image.y[i + image.w]) < 0.25) repeated++;
                checked += 2;
            }
        }
        return checked == 0 ? 1 : (double) repeated / checked;
    }

    /**
     * Averages luminance over a cells×cells grid of blocks whose edges come from integer division,
     * so block widths differ by at most one pixel; invalid pixels are included.
     */
    private static double[] average(Image image, int cells) {
        double[] output = new double[cells * cells];
        for (int y = 0; y < cells; y++) for (int x = 0; x < cells; x++) {
            int x0 = image.w * x / cells, x1 = image.w * (x + 1) / cells;
            int y0 = image.h * y / cells, y1 = image.h * (y + 1) / cells;
            double sum = 0;
            int count = 0;
            for (int yy = y0; yy < y1; yy++) for (int xx = x0; xx < x1; xx++) {
                sum += image.y[yy * image.w + xx];
                count++;
            }
            output[y * cells + x] = sum / count;
        }
        return output;
    }

    /**
     * Pearson correlation of two size×size grids that pairs baseline cell (x, y) with candidate
     * cell (x−offsetX, y−offsetY) over their overlap.
     */
    private static double correlate(double[] baseline, double[] candidate, int size,
                                    int offsetX, int offsetY) {
        int count = 0;
        double sumBaseline = 0, sumCandidate = 0, sumBaseline2 = 0,
                sumCandidate2 = 0, sumProduct = 0;
        for (int y = Math.max(0, offsetY); y < Math.min(size, size + offsetY); y++) {
            for (int x = Math.max(0, offsetX); x < Math.min(size, size + offsetX); x++) {
                double b = baseline[y * size + x];
                double c = candidate[(y - offsetY) * size + x - offsetX];
                sumBaseline += b;
                sumCandidate += c;
                sumBaseline2 += b * b;
                sumCandidate2 += c * c;
                sumProduct += b * c;
                count++;
            }
        }
        // Fewer than 32 pairs, or a per-pair variance under 4 (a luminance spread under 2), gives
        // 0 rather than an unstable value.
        if (count < 32) return 0;
        double baseVar = sumBaseline2 - sumBaseline * sumBaseline / count;
        double candidateVar = sumCandidate2 - sumCandidate * sumCandidate / count;
        if (baseVar / count < 4 || candidateVar / count < 4) return 0;
        // Clamped because rounding can push the ratio just past ±1.
        return Math.max(-1, Math.min(1, (sumProduct - sumBaseline * sumCandidate / count)
                / Math.sqrt(baseVar * candidateVar)));
    }

    /**
     * A 3×3 blur with weights 1-2-1 in each direction, summing to 16; at the edges the nearest row
     * or column is reused.
     */
    private static double[] blur(double[] source, int width, int height) {
        double[] output = new double[source.length];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double sum = 0;
                for (int oy = -1; oy <= 1; oy++) {
                    int yy = Math.max(0, Math.min(height - 1, y + oy));
                    for (int ox = -1; ox <= 1; ox++) {
                        int xx = Math.max(0, Math.min(width - 1, x + ox));
                        int weight = (ox == 0 ? 2 : 1) * (oy == 0 ? 2 : 1);
                        sum += source[yy * width + xx] * weight;
                    }
                }
                output[y * width + x] = sum / 16.0;
            }
        }
        return output;
    }

    /**
     * Pearson correlation of the three-pass blurred luminance, sampled every fourth pixel inside a
     * 4-pixel border where both images are valid; a 128×128 image gives up to 30×30 = 900 samples.
     */
    private static double correlation(Image baseline, Image candidate) {
        int count = 0;
        double a = 0, b = 0, aa = 0, bb = 0, ab = 0;
        for (int y = 4; y < baseline.h - 4; y += 4) for (int x = 4; x < baseline.w - 4; x += 4) {
            int i = y * baseline.w + x;
            if (!baseline.valid[i] || !candidate.valid[i]) continue;
            double v1 = baseline.large[i], v2 = candidate.large[i];
            a += v1;
            b += v2;
            aa += v1 * v1;
            bb += v2 * v2;
            ab += v1 * v2;
            count++;
        }
        if (count < 32) return 0;
        double baseVar = aa - a * a / count;
        double candidateVar = bb - b * b / count;
        // Unlike in correlate, this guard applies to the summed squared deviations, not to each
        // sample.
        if (baseVar < 1 || candidateVar < 1) return 0;
        return Math.max(-1, Math.min(1, (ab - a * b / count) / Math.sqrt(baseVar * candidateVar)));
    }

    /**
     * Holds the luminance analysis of one ARGB array; every field is fixed in the constructor.
     */
    private static final class Image {
        final int w, h;
        final double[] y, small, large, cells;
        final boolean[] valid;
        final double coverage, clipped, noise, detail;

        Image(int width, int height, int[] pixels) {
            w = width;
            h = height;
            y = new double[pixels.length];
            valid = new boolean[pixels.length];
            int validCount = 0, clippedCount = 0;
            for (int i = 0; i < pixels.length; i++) {
                int pixel = pixels[i];
                int r = (pixel >>> 16) & 255;
                int g = (pixel >>> 8) & 255;
                int b = pixel & 255;
                // A valid pixel is nearly opaque (alpha ≥ 250) and not near-black; coverage and
                // clipped are divided by the total pixel count, not by the valid count.
                valid[i] = (pixel >>> 24) >= 250 && (r > 2 || g > 2 || b > 2);
                if (valid[i]) {
                    validCount++;
                    if (r >= 253 && g >= 253 && b >= 253) clippedCount++;
                }
                // BT.709 luma weights, computed for invalid pixels as well, so the blurs mix those
                // pixels into nearby values.
                y[i] = 0.2126 * r + 0.7152 * g + 0.0722 * b;
            }
            coverage = validCount / (double) pixels.length;
            clipped = clippedCount / (double) pixels.length;
            small = blur(y, w, h);
            // large has three blur passes in total and small has one, so their gradients separate
            // fine structure from broad structure.
            large = blur(blur(small, w, h), w, h);
            double[] residuals = new double[pixels.length];
            int residualCount = 0;
            // Noise is the median absolute gap between a pixel and its one-pass blur, over valid
            // pixels at least 3 pixels from the border; with no such pixel it is 255, which fails
            // the noise gate.
            for (int py = 3; py < h - 3; py++) for (int px = 3; px < w - 3; px++) {
                int i = py * w + px;
                if (!valid[i]) continue;
                residuals[residualCount++] = Math.abs(y[i] - small[i]);
            }
            Arrays.sort(residuals, 0, residualCount);
            noise = residualCount == 0 ? 255 : residuals[residualCount / 2];

            int gridW = w / 16, gridH = h / 16;
            cells = new double[gridW * gridH];
            double detailSum = 0;
            int cellCount = 0;
            for (int gy = 0; gy < gridH; gy++) for (int gx = 0; gx < gridW; gx++) {
                double smallEnergy = 0, largeEnergy = 0;
                int samples = 0;
                // Each 16-pixel cell samples its inner 10×10 pixels (at most 100) and takes
                // forward differences to the right and below.
                for (int py = gy * 16 + 3; py < (gy + 1) * 16 - 3; py++) {
                    for (int px = gx * 16 + 3; px < (gx + 1) * 16 - 3; px++) {
                        int i = py * w + px;
                        if (!valid[i] || !valid[i + 1] || !valid[i + w]) continue;
                        double smallX = small[i + 1] - small[i];
                        double smallY = small[i + w] - small[i];
                        double largeX = large[i + 1] - large[i];
                        double largeY = large[i + w] - large[i];
                        smallEnergy += smallX * smallX + smallY * smallY;
                        largeEnergy += largeX * largeX + largeY * largeY;
                        samples++;
                    }
                }
                // Cells with fewer than 80 usable samples or a mean coarse gradient energy under
                // 0.65 score 0. Otherwise detail is the square root of fine over coarse gradient
                // energy, with 0.02 per sample damping flat areas. Example: smallEnergy 90,
                // largeEnergy 40 and 100 samples give √(90/42) ≈ 1.46.
                double cellDetail = samples < 80 || largeEnergy / samples < 0.65 ? 0
                        : Math.sqrt(smallEnergy / (largeEnergy + samples * 0.02));
                cells[gy * gridW + gx] = cellDetail;
                if (cellDetail > 0) { detailSum += cellDetail; cellCount++; }
            }
            // The image's detail averages only the nonzero cells.
            detail = cellCount == 0 ? 0 : detailSum / cellCount;
        }
    }
}
