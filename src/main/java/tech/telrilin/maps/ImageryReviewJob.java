/*
 * Schedules and runs a background job that reads the saved map view from preferences and asks the
 * tile store to review the 3×3 tiles around it. It does this at the current zoom and up to two
 * deeper levels, then waits for the reviews to go idle. A static flag allows one run at a time
 * across service instances. A per-run token lets onStopJob halt the worker thread, and a 40-second
 * deadline bounds both the requests and the wait.
 */
package tech.telrilin.maps;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** Runs a bounded imagery review pass around the last saved map view. */
public final class ImageryReviewJob extends JobService {
    private static final int PERIODIC = 2011;
    private static final int IMMEDIATE = 2012;
    private static final AtomicBoolean BUSY = new AtomicBoolean();
    private volatile AtomicBoolean cancellation;

    public static void schedule(Context context, boolean immediate) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        int id = immediate ? IMMEDIATE : PERIODIC;
        // A job already pending under the same id is left alone, so repeated calls do not replace
        // it.
        if (scheduler.getPendingJob(id) != null) return;
        JobInfo.Builder builder = new JobInfo.Builder(id, new ComponentName(context, ImageryReviewJob.class))
                .setPersisted(true)
                .setRequiresBatteryNotLow(true)
                .setRequiresStorageNotLow(true);
        // The immediate job waits at least one second, and the periodic one repeats every 15
        // minutes.
        if (immediate) builder.setMinimumLatency(1000);
        else builder.setPeriodic(15L * 60L * 1000L);
        scheduler.schedule(builder.build());
    }

    @Override
    public boolean onStartJob(JobParameters parameters) {
        // Returning false while another run holds the flag tells the scheduler that this start has
        // no work.
        if (!BUSY.compareAndSet(false, true)) return false;
        AtomicBoolean token = new AtomicBoolean();
        cancellation = token;
        new Thread(() -> {
            try {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                Library library = Library.get(ImageryReviewJob.this);
                JSONObject view = new JSONObject(library.prefs.getString("view", "{}"));
                double latitude = view.optDouble("lat", Double.NaN);
                double longitude = view.optDouble("lng", Double.NaN);
                // Zoom is floored and capped at 19. Views without coordinates, beyond 85° latitude
                // or below zoom 14 end here, and the finally block still releases the flag.
                int currentZoom = Math.min(19, (int) Math.floor(view.optDouble("zoom", 0)));
                if (!Double.isFinite(latitude) || !Double.isFinite(longitude)
                        || Math.abs(latitude) > 85 || Math.abs(longitude) > 180 || currentZoom < 14) return;

                TileStore store = TileStore.get(library);
                long deadline = SystemClock.elapsedRealtime() + 40_000;
                for (int zoom = currentZoom; zoom <= Math.min(19, currentZoom + 2) && !token.get(); zoom++) {
                    int count = 1 << zoom;
                    // Web Mercator tile coordinates: latitude 0 and longitude 0 at zoom 14 give
                    // 8192 for both.
                    double tileXF = (longitude + 180) / 360 * count;
                    double tileYF = (1 - Math.log(Math.tan(Math.toRadians(latitude) / 2 + Math.PI / 4))
                            / Math.PI) / 2 * count;
                    int centreX = (int) Math.floor(tileXF);
                    int centreY = (int) Math.floor(tileYF);
                    for (int dx = -1; dx <= 1 && !token.get(); dx++) {
                        for (int dy = -1; dy <= 1 && !token.get(); dy++) {
                            // The deadline is checked before each request, so one slow request can
                            // overrun it by at most its own duration.
                            if (SystemClock.elapsedRealtime() >= deadline) return;
                            int x = centreX + dx, y = centreY + dy;
                            // Tiles past the map edge are skipped, and x does not wrap around.
                            if (x >= 0 && x < count && y >= 0 && y < count) {
                                store.reviewAt(zoom, x, y);
                            }
                        }
                    }
                }
                // Polls every 100 ms until the store reports idle, the run is cancelled or the
                // deadline passes.
                while (!token.get() && !store.reviewsIdle()
                        && SystemClock.elapsedRealtime() < deadline) {
                    try { Thread.sleep(100); }
                    catch (InterruptedException exception) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            } catch (Exception ignored) {
            } finally {
                BUSY.set(false);
                // After onStopJob the scheduler has already stopped the job, so jobFinished is
                // sent only for runs that ended on their own.
                if (!token.get()) jobFinished(parameters, false);
            }
        }, "imagery-local-review-job").start();
        // Returning true keeps the job active until the worker calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        AtomicBoolean token = cancellation;
        if (token != null) token.set(true);
        // Returning true asks the scheduler to reschedule the stopped job.
        return true;
    }
}
