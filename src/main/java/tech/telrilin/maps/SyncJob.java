/*
 * Keeps an offline map library in step with a remote manifest, as an Android background job that
 * runs only on Wi-Fi. schedule queues either a periodic check or a one-off follow-up run.
 * onStartJob uses the static busy flag to let only one run work at a time, and hands the work to a
 * thread that calls sync. sync lets CityPackages and FreshStore do their parts, then reads the
 * manifest, verifies or downloads every listed object and activates the snapshot once all are
 * present. Each run's outcome decides, in the finally block, whether a follow-up run is queued.
 */
package tech.telrilin.maps;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.StatFs;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncJob extends JobService {
    /**
     * Static, so it is shared by every service instance and by schedule; it is true while a worker
     * thread is running sync.
     */
    private static final AtomicBoolean busy = new AtomicBoolean();
    /**
     * Records that an immediate run was asked for while another run was busy; the running worker
     * reads and clears it when it ends, and then queues one more run.
     */
    private static final AtomicBoolean requested = new AtomicBoolean();
    private final JobCancellation cancellations = new JobCancellation();

    /**
     * An immediate request made during a busy run is only noted, because the worker's finally
     * block reschedules. A periodic request is skipped when job 2001 is already pending, so the
     * pending job is not replaced.
     */
    public static void schedule(Context context, boolean immediate) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
        if (immediate && busy.get()) {
            requested.set(true);
            return;
        }
        if (!immediate && scheduler.getPendingJob(2001) != null) return;
        NetworkRequest network = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        // Id 2002 marks the one-off run and 2001 the periodic one, which lets onStartJob tell them
        // apart. Both need Wi-Fi with internet, persist across reboots and back off exponentially
        // from 30 seconds after a failure.
        JobInfo.Builder job = new JobInfo.Builder(immediate ? 2002 : 2001,
                new ComponentName(context, SyncJob.class))
                .setRequiredNetwork(network).setPersisted(true)
                .setBackoffCriteria(30_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .setEstimatedNetworkBytes(8 * 1024 * 1024L, 0L);
        if (immediate) job.setMinimumLatency(1_000);
        else job.setPeriodic(15 * 60_000L);
        scheduler.schedule(job.build());
    }

    /**
     * Returns false when a run is already active, telling the system this invocation did no work;
     * a skipped immediate run becomes a request, so the active run follows up with another.
     */
    @Override public boolean onStartJob(JobParameters params) {
        if (!busy.compareAndSet(false, true)) {
            if (params.getJobId() == 2002) requested.set(true);
            return false;
        }
        AtomicBoolean cancelled = cancellations.begin(params.getJobId());
        // Cleared before work starts, since this run covers every request made up to now; requests
        // that arrive during the run are kept for the finally block.
        requested.set(false);
        new Thread(() -> {
            Library library = Library.get(this);
            library.running = true;
            library.storageBlocked = false;
            // complete stays true unless sync reports leftover work. An exception leaves it true
            // and is handled through failed and the job backoff instead of an immediate retry.
            boolean complete = true;
            boolean failed = false;
            try { complete = sync(library, cancelled); }
            catch (Exception e) {
                failed = true;
                library.message = library.wifi()
                        ? "ရင်းမြစ်ကို ပြန်စစ်ပြီး ဆက်သိမ်းပါမည်"
                        : "Wi-Fi ရချိန် ပြန်ဆက်သိမ်းပါမည်";
                Log.w("dme.map", "Sync paused: " + e.getMessage());
            } finally {
                library.running = false;
                cancellations.finish(cancelled);
                // busy is released before the follow-up call below; otherwise schedule would only
                // set requested again and no job would be queued.
                busy.set(false);
                // Only a failed, uncancelled run asks the scheduler to back off and retry.
                jobFinished(params, failed && !cancelled.get());
                boolean again = requested.getAndSet(false);
                // sync returns false when it stopped with work left (time budget reached, or
                // CityPackages or FreshStore unfinished). That triggers another immediate run if
                // storage, Wi-Fi and the paused setting allow it.
                boolean retry = !complete && !cancelled.get();
                if ((retry || again) && !library.storageBlocked
                        && library.wifi() && !library.prefs.getBoolean("paused", false)) {
                    Log.i("dme.map", "Continuing unfinished download in next Wi-Fi batch");
                    SyncJob.schedule(this, true);
                }
            }
        }, "map-library-sync").start();
        return true;
    }

    /**
     * Returning true asks the system to reschedule the stopped job; the stop is passed to
     * cancellations by job id.
     */
    @Override public boolean onStopJob(JobParameters params) { cancellations.stop(params.getJobId()); return true; }

    /**
     * Checked before and during every network read; a stop, lost Wi-Fi or the paused setting ends
     * the current step.
     */
    private boolean allowed(Library library, AtomicBoolean stopped) {
        return !stopped.get() && library.wifi() && !library.prefs.getBoolean("paused", false);
    }
    /**
     * Reads the whole manifest into memory in 32 KiB chunks. It gives up on a non-200 reply, on
     * losing permission to run, or beyond 4 MiB. The size check follows each write, so up to one
     * buffer past the limit is read before it throws.
     */
    private byte[] readManifest(Library library, AtomicBoolean stopped) throws Exception {
        if (!allowed(library, stopped)) throw new IOException("Waiting for Wi-Fi");
        HttpURLConnection connection = library.openWifi("/library/current.json");
        connection.setConnectTimeout(15_000); connection.setReadTimeout(30_000);
        // Asking for identity encoding keeps the counted bytes equal to the bytes the server
        // stores.
        connection.setRequestProperty("Accept-Encoding", "identity");
        try {
            if (connection.getResponseCode() != 200) throw new IOException("Manifest unavailable");
            try (InputStream in = connection.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[32 * 1024]; int read;
                while ((read = in.read(buffer)) != -1) {
                    if (!allowed(library, stopped)) throw new IOException("Wi-Fi unavailable");
                    out.write(buffer, 0, read);
                    if (out.size() > 4 * 1024 * 1024) throw new IOException("Manifest exceeds limit");
                }
                return out.toByteArray();
            }
        } finally { connection.disconnect(); }
    }

    /**
     * Returns true when there is nothing to retry right away (finished, waiting for Wi-Fi,
     * storage-blocked or stopped). Returns false when work remains that a follow-up run should
     * continue. The time budget is four minutes from the start.
     */
    private boolean sync(Library library, AtomicBoolean stopped) throws Exception {
        if (!allowed(library, stopped)) { library.message = "Wi-Fi ချိတ်ဆက်မှုကို စောင့်နေသည်"; return true; }
        long budget = System.currentTimeMillis() + 240_000L;
        library.message = "ပုံနှင့် မြေပုံအချက်အလက်အသစ် စစ်နေသည်";
        // CityPackages work goes first. While its shared data is ready but planned, city-only or
        // area work is still pending, the run ends here and the full manifest is not fetched.
        if (!CityPackages.get(library).sync(() -> allowed(library, stopped), budget)) return false;
        if (CityPackages.get(library).sharedReady && !CityPackages.get(library).allPlannedReady()) {
            library.message = "ကျန်မြို့ Package များကို Hosting မှ ပြင်ဆင်နေသည် · Wi-Fi ရချိန် ဆက်စစ်မည်";
            return true;
        }
        if (CityPackages.get(library).sharedReady && CityPackages.get(library).cityOnlyMode()) {
            library.message = "မြို့အတွင်း ပုံအသစ် ဦးစားပေး · ရွာနှင့်ပြင်ပလမ်း ခဏရပ်ထားသည်";
            return true;
        }
        if (CityPackages.get(library).sharedReady && CityPackages.get(library).areaWorkPending()) {
            library.message = "မြို့ပတ်ဝန်းကျင်၊ ရွာနှင့်လမ်းပုံအသစ်များကို ဦးစားပေး ဆက်ဖြည့်နေသည်";
            return true;
        }
        byte[] manifestRaw = readManifest(library, stopped);
        JSONObject manifest = new JSONObject(new String(manifestRaw, StandardCharsets.UTF_8));
        if (manifest.getInt("schema") != 1) throw new IOException("Unsupported library schema");
        library.prefs.edit().putLong("lastCheck", System.currentTimeMillis()).apply();
        // Order matters. Index, search, hydro and elevation files come first and are counted by
        // layerFiles, then vector packs, then imagery packs. This way FreshStore runs after the
        // layer files and before any pack.
        List<JSONObject> objects = new ArrayList<>();
        objects.add(manifest.getJSONObject("imagery").getJSONObject("index"));
        objects.add(manifest.getJSONObject("vector").getJSONObject("index"));
        objects.add(manifest.getJSONObject("search").getJSONObject("sqlite"));
        if (manifest.optJSONObject("hydro") != null)
            objects.add(manifest.getJSONObject("hydro").getJSONObject("sqlite"));
        if (manifest.optJSONObject("elevation") != null) {
            objects.add(manifest.getJSONObject("elevation").getJSONObject("index"));
        }
        if (manifest.optJSONObject("elevation") != null) {
            JSONArray elevPacks = manifest.getJSONObject("elevation").getJSONArray("packs");
            for (int i = 0; i < elevPacks.length(); i++) objects.add(elevPacks.getJSONObject(i));
        }
        int layerFiles = objects.size();
        JSONArray imageryPacks = manifest.getJSONObject("imagery").getJSONArray("packs");
        JSONArray vectorPacks = manifest.getJSONObject("vector").getJSONArray("packs");
        for (int i = 0; i < vectorPacks.length(); i++) objects.add(vectorPacks.getJSONObject(i));
        for (int i = 0; i < imageryPacks.length(); i++) objects.add(imageryPacks.getJSONObject(i));
        long used = Library.size(library.root);
        long total = 0;
        for (JSONObject object : objects) {
            String url = object.getString("url"); String sha = object.getString("sha256");
            long bytes = object.getLong("bytes");
            // Every entry is checked before any download. The file name must be 64 hex characters
            // starting with its own sha256, with a listed extension, and the size must be from 1
            // byte to 512 MiB. One bad entry aborts the whole run.
            if (!url.matches("/library/objects/[a-f0-9]{64}\\.(bin|idx|json|sqlite)")
                    || !url.substring(url.lastIndexOf('/') + 1).startsWith(sha)
                    || bytes < 1 || bytes > 512L * 1024 * 1024) throw new IOException("Invalid library entry");
            total += bytes;
        }
        library.total = total;
        library.completed = 0;
        long verifiedBytes = 0;
        int index = 0;
        for (JSONObject object : objects) {
            if (!allowed(library, stopped)) return true;
            File destination = library.object(object); long bytes = object.getLong("bytes");
            // The fast path skips hashing when the size matches and the file's modification time
            // equals the one stored under verified-<sha> after the last successful check.
            // Otherwise the file is hashed and the stamp is recorded.
            boolean ready = destination.isFile() && destination.length() == bytes
                    && library.prefs.getLong("verified-" + object.getString("sha256"), -1)
                    == destination.lastModified();
            if (ready || (destination.isFile() && destination.length() == bytes
                    && Library.sha(destination).equals(object.getString("sha256")))) {
                if (!ready) library.prefs.edit().putLong("verified-" + object.getString("sha256"),
                        destination.lastModified()).apply();
            } else {
                // The budget is checked only before a new download starts, so a download already
                // under way may run past it; returning false makes the worker schedule the next
                // batch.
                if (System.currentTimeMillis() > budget) {
                    library.message = "သိမ်းပြီးဒေတာကို ထိန်းထားပြီး နောက်တစ်ကြိမ် ဆက်သိမ်းပါမည်";
                    return false;
                }
                // Only the bytes still missing from a partial file count as new space needed.
                long existing = SnapshotCommit.partialBytes(new File(destination + ".part"), bytes);
                long already = destination.length();
                if (!SnapshotCommit.fits(used, bytes - existing,
                        new StatFs(library.root.getPath()).getAvailableBytes())) {
                    library.storageBlocked = true;
                    library.message = "နေရာလွတ် သို့မဟုတ် 100 GB ကန့်သတ်ချက်ကို စစ်ပေးပါ";
                    return true;
                }
                library.message = "Wi-Fi ဖြင့် ဆက်သိမ်းနေသည် · " + index + " / " + objects.size() + " ဖိုင်";
                download(library, object, destination, stopped);
                // The finished file replaces any old destination, so that old length is
                // subtracted. Example: a 100 MB object with a 40 MB partial and a 30 MB old file
                // adds 60 − 30 = 30 MB to used.
                used += (bytes - existing) - already;
                library.prefs.edit().putLong("verified-" + object.getString("sha256"),
                        destination.lastModified()).apply();
                library.generation++;
            }
            verifiedBytes += bytes;
            // completed counts the bytes of files confirmed so far, against library.total summed
            // above.
            library.completed = verifiedBytes;
            // Once the index and layer files are in place, refresh the fresh store before the packs.
            if (++index == layerFiles) {
                // FreshStore gets its own one-minute budget. Afterwards used is recounted from
                // disk, because that step may have written files.
                if (!FreshStore.get(library).sync(() -> allowed(library, stopped),
                        System.currentTimeMillis() + 60_000)) return false;
                used = Library.size(library.root);
            }
        }
        // A failed activation throws, so the run is reported as failed and the scheduler backs
        // off.
        if (!SnapshotCommit.activate(library, manifest))
            throw new IOException("Offline snapshot is incomplete; keeping previous map");
        library.prefs.edit().putString("completeRevision", manifest.getString("revision")).apply();
        library.message = "ရရှိထားသော မြေပုံနှင့် ပုံအသစ်များကို စစ်ဆေးသိမ်းပြီးပါပြီ";
        // The receipt records the revision, byte count and file count of this completed run, and
        // is written through Library.atomic.
        JSONObject receipt = new JSONObject();
        receipt.put("revision", manifest.getString("revision"));
        receipt.put("verifiedBytes", verifiedBytes);
        receipt.put("verifiedFiles", index);
        receipt.put("finished", System.currentTimeMillis());
        receipt.put("sha256Verified", true);
        Library.atomic(new File(library.root, "offline-receipt.json"), receipt.toString());
        library.retainCompletedSnapshots(manifest);
        return true;
    }

    /**
     * Resumes from an existing .part file with a Range request, checks length and sha256, and only
     * then renames it over the destination.
     */
    private void download(Library library, JSONObject object, File destination,
            AtomicBoolean stopped) throws Exception {
        long expected = object.getLong("bytes");
        File partial = new File(destination + ".part");
        long from = partial.isFile() ? partial.length() : 0;
        // A partial longer than the object cannot be resumed and is discarded. When its length
        // already equals the object size, no request is made and it goes straight to verification.
        if (from > expected) { partial.delete(); from = 0; }
        if (from < expected) {
            HttpURLConnection connection = library.openWifi(object.getString("url"));
            connection.setConnectTimeout(15_000); connection.setReadTimeout(30_000);
            connection.setRequestProperty("Accept-Encoding", "identity");
            if (from > 0) connection.setRequestProperty("Range", "bytes=" + from + "-");
            try {
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK && status != 206)
                    throw new IOException("Source returned " + status);
                // A 200 reply carries the whole file, so writing restarts at zero and the stream
                // overwrites instead of appending; a 206 reply continues after the existing bytes.
                if (status == HttpURLConnection.HTTP_OK) from = 0;
                try (InputStream in = connection.getInputStream();
                     FileOutputStream out = new FileOutputStream(partial, from > 0)) {
                    byte[] buffer = new byte[128 * 1024]; int read;
                    while ((read = in.read(buffer)) != -1) {
                        if (!allowed(library, stopped)) throw new IOException("Download paused until Wi-Fi returns");
                        out.write(buffer, 0, read); from += read;
                        if (from > expected) throw new IOException("Oversized source file");
                    }
                    // Forces the written bytes to disk before the hash and rename below.
                    out.getFD().sync();
                }
            } finally { connection.disconnect(); }
        }
        if (partial.length() != expected || !Library.sha(partial).equals(object.getString("sha256"))) {
            // Deleting a bad partial makes the next attempt start from scratch rather than resume
            // corrupt bytes.
            partial.delete(); throw new IOException("Source checksum mismatch");
        }
        // The old destination is deleted before the rename; a failed rename throws and leaves the
        // verified .part for a later run.
        if (destination.exists()) destination.delete();
        if (!partial.renameTo(destination)) throw new IOException("Could not save completed map file");
    }
}
