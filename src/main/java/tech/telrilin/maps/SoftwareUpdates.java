/*
 * Checks a JSON release manifest over HTTP, downloads the APK it describes with resume support,
 * verifies the APK's size, SHA-256, package metadata and signer set, and hands it to the Android
 * installer. All network and file work runs on one single-thread executor, and the busy flag lets
 * only one of check, download or install run at a time. The cancel and closed flags feed the
 * network policy's stop condition, so pause and close can interrupt a stream. Volatile fields hold
 * the shared state, which status() serializes to JSON and notifyState() pushes into the WebView. A
 * download needs a release set by a prior check or by the saved manifest, and install needs a
 * ready.apk produced by download.
 */
package tech.telrilin.maps;

import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class SoftwareUpdates {
  private static final String MANIFEST = System.getProperty("dme.server", "https://maps.updates.example") + "/updates/stable.json";
  private final MainActivity activity;
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final AtomicBoolean busy = new AtomicBoolean(), cancel = new AtomicBoolean();
  /**
   * Bytes of a download in progress go to partial, which is renamed to ready only after verify
   * passes.
   */
  private final File root, ready, partial;
  private final UpdateNetworkPolicy network;
  /**
   * Loaded from the saved release.json at construction so state survives a restart, and replaced
   * after each successful check.
   */
  private volatile UpdateSpec release;
  /**
   * Kept so that pause() on another thread can disconnect the stream the worker is blocked on.
   */
  private volatile HttpURLConnection activeConnection;
  private volatile long lastCheck, received;
  private volatile String phase = "idle";
  private volatile String message = "Software Update ကို စစ်နိုင်ပါသည်။";
  private volatile boolean closed;

  SoftwareUpdates(MainActivity activity) {
    this.activity = activity;
    root = new File(activity.getFilesDir(), "updates");
    root.mkdirs();
    ready = new File(root, "ready.apk");
    partial = new File(root, "download.part");
    network = new UpdateNetworkPolicy(
        () -> this.activity.library.preview,
        () -> this.activity.library.online(),
        () -> cancel.get() || closed);
    // A missing or malformed saved manifest leaves release null, so download and install do
    // nothing until a check succeeds.
    try {
      release = new UpdateSpec(Library.read(new File(root, "release.json")));
    } catch (Exception ignored) {}
    lastCheck = activity.library.prefs.getLong("software-last-check", 0);
  }

  String status() {
    try {
      var result = new JSONObject()
          .put("installedVersion", "2.22.4")
          .put("installedCode", 22204)
          .put("phase", phase).put("message", message).put("busy", busy.get())
          .put("receivedBytes", received).put("lastCheck", lastCheck)
          .put("installPermission", activity.getPackageManager().canRequestPackageInstalls());
      // Reading release once into a local keeps available, bytes and ready consistent even if a
      // check swaps the field meanwhile.
      var update = release;
      if (update != null) {
        var available = update.versionCode > 22204L;
        result.put("available", available).put("versionName", update.versionName)
            .put("bytes", update.bytes).put("notes", update.notes)
            .put("ready", available && ready.isFile() && ready.length() == update.bytes);
      }
      return result.toString();
    } catch (Exception e) {
      return "{}";
    }
  }

  private void notifyState() {
    if (closed) return;
    // The WebView is touched only on the UI thread, and closed is tested again there because
    // close() may run between posting and running.
    activity.runOnUiThread(() -> {
      if (!closed && !activity.isDestroyed())
        activity.web.evaluateJavascript("window.dmeSoftwareState&&window.dmeSoftwareState(" + status() + ')', null);
    });
  }

  void check(boolean scheduled) {
    // Scheduled calls return early if the last successful check was under 86,400,000 ms (one day)
    // ago, while manual calls skip this test. Because of short-circuiting, compareAndSet runs only
    // after the other tests pass, so busy is never left set by an early return.
    if (closed || scheduled && System.currentTimeMillis() - lastCheck < 86_400_000
        || !busy.compareAndSet(false, true)) return;
    // Clears a cancel left by an earlier pause so the new task is not stopped at once.
    cancel.set(false);
    worker.execute(() -> {
      phase = "checking"; message = "Hosting မှ Software Version စစ်နေသည်…"; notifyState();
      HttpURLConnection connection = null;
      try {
        connection = connection(MANIFEST);
        network.requireAllowed();
        if (connection.getResponseCode() != 200) throw new IOException("Release unavailable");
        String json;
        try (var stream = connection.getInputStream(); var bytes = new ByteArrayOutputStream()) {
          var buffer = new byte[4096];
          int read;
          while ((read = network.read(stream, buffer)) != -1) {
            bytes.write(buffer, 0, read);
            // The body is capped at 16,384 bytes, and the test runs after each chunk is written.
            if (bytes.size() > 16_384) throw new IOException("Release too large");
          }
          json = bytes.toString("UTF-8");
        }
        var next = new UpdateSpec(json);
        var previous = release;
        // A different sha256 means a different APK, so cached ready and partial bytes are dropped
        // rather than resumed onto. The same hash keeps them so a download can resume.
        if (previous == null || !previous.sha256.equals(next.sha256)) {
          ready.delete(); partial.delete(); received = 0;
        }
        // The manifest is saved before release is swapped, so a restart loads the same release
        // this run uses.
        Library.atomic(new File(root, "release.json"), json);
        release = next; lastCheck = System.currentTimeMillis();
        activity.library.prefs.edit().putLong("software-last-check", lastCheck).apply();
        phase = next.versionCode > 22204L ? "available" : "current";
        message = next.versionCode > 22204L
            ? "Software အသစ် ရရှိပါပြီ။ Download ကို ရွေးနိုင်ပါသည်။"
            : "လက်ရှိ Software သည် နောက်ဆုံးရ Version ဖြစ်ပါသည်။";
      } catch (InterruptedIOException cancelled) {
        pausedState();
      } catch (Exception e) {
        // Other failures also count as paused when the policy reports a block reason, for example
        // offline or preview mode.
        if (network.blockedReason() != null) pausedState();
        else {
          phase = "error";
          message = "Update Server ကို ချိတ်မရသေးပါ။ လက်ရှိ App နှင့် Offline ဒေတာကို ဆက်သုံးနိုင်ပါသည်။";
        }
      } finally {
        if (connection != null) disconnect(connection);
        // busy is cleared only after the connection is released, so the next action cannot overlap
        // it.
        busy.set(false); notifyState();
      }
    });
  }

  /**
   * The connection is registered in activeConnection before configuration so pause() can reach it.
   * Redirects are off, so a redirect response fails the 200 or 206 checks. Identity encoding keeps
   * Content-Length and byte ranges in raw APK bytes.
   */
  private HttpURLConnection connection(String url) throws Exception {
    var connection = network.open(url);
    activeConnection = connection;
    try {
      network.requireAllowed();
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(15_000);
      connection.setReadTimeout(20_000);
      connection.setRequestProperty("Accept-Encoding", "identity");
      connection.setUseCaches(false);
      return connection;
    } catch (Exception e) {
      disconnect(connection);
      throw e;
    }
  }

  private void disconnect(HttpURLConnection connection) {
    connection.disconnect();
    // Clears the field only if it still holds this connection, so a newer one is not forgotten.
    if (activeConnection == connection) activeConnection = null;
  }

  private void pausedState() {
    phase = "paused";
    // Preview mode takes priority, then an offline block, and any other case gets the generic
    // resume message.
    message = activity.library.preview
        ? "Offline စမ်းသပ်မှု ဖွင့်ထားသဖြင့် Update Internet ကို မသုံးပါ။ စမ်းသပ်မှု ပိတ်ပြီး ပြန်စစ်နိုင်ပါသည်။"
        : network.blockedReason() == UpdateNetworkPolicy.Reason.OFFLINE
        ? "Internet မရသေးသဖြင့် Update ခဏရပ်ထားသည်။ ပြန်ချိတ်ပြီး ဆက်ယူနိုင်ပါသည်။"
        : "Software Update ခဏရပ်ထားသည်။ မပြီးသော Download ကို ပြန်ဆက်ယူနိုင်ပါသည်။";
  }

  void download() {
    var update = release;
    if (closed || update == null || update.versionCode <= 22204L
        || !busy.compareAndSet(false, true)) return;
    cancel.set(false);
    worker.execute(() -> {
      HttpURLConnection connection = null;
      try {
        phase = "downloading"; message = "Software ကို သိမ်းနေသည်…"; notifyState();
        network.requireAllowed();
        // A partial file longer than the APK cannot be a prefix of it, so it is discarded.
        if (partial.length() > update.bytes) partial.delete();
        long offset = partial.length();
        long storage = new StatFs(root.toString()).getAvailableBytes();
        // Needs the remaining bytes plus 50 MiB of headroom. For example, with a 30 MiB APK and 10
        // MiB already saved, at least 70 MiB must be free.
        if (storage < update.bytes - offset + 50L * 1024 * 1024)
          throw new IOException("Storage low");
        // A partial file already at full length skips the network and goes straight to
        // verification.
        if (offset < update.bytes) {
          connection = connection(update.url);
          if (offset > 0) connection.setRequestProperty("Range", "bytes=" + offset + '-');
          network.requireAllowed();
          int code = connection.getResponseCode();
          // A 200 status means the server ignored Range, so offset becomes 0 and the file is
          // overwritten rather than appended.
          if (code == 200) offset = 0;
          else if (code != 206 || !Objects.equals(connection.getHeaderField("Content-Range"),
              "bytes " + offset + '-' + (update.bytes - 1) + '/' + update.bytes))
            throw new IOException("Invalid range");
          var expected = update.bytes - offset;
          var length = connection.getContentLengthLong();
          // A length of -1 (unknown) is accepted, and the per-read bound below still limits the
          // total.
          if (length >= 0 && length != expected) throw new IOException("Invalid size");
          try (var stream = connection.getInputStream();
               var output = new FileOutputStream(partial, offset > 0)) {
            var buffer = new byte[64 * 1024];
            int read;
            // received starts at offset so progress includes bytes kept from earlier attempts.
            long lastNotify = 0; received = offset;
            while ((read = network.read(stream, buffer)) != -1) {
              if (received + read > update.bytes) throw new IOException("Oversized APK");
              output.write(buffer, 0, read); received += read;
              // Throttles progress pushes to about one every 500 ms.
              if (System.currentTimeMillis() - lastNotify > 500) {
                lastNotify = System.currentTimeMillis(); notifyState();
              }
            }
            // Flushes to disk before verification and rename so a crash cannot leave a truncated
            // file under the ready name.
            output.getFD().sync();
          }
        }
        network.requireAllowed();
        phase = "verifying"; message = "APK လက်မှတ်နှင့် ဖိုင်မှန်ကန်မှု စစ်နေသည်…"; notifyState();
        verify(partial, update);
        if (ready.exists() && !ready.delete()) throw new IOException("Cannot replace update");
        if (!partial.renameTo(ready)) throw new IOException("Cannot save update");
        phase = "ready"; message = "စစ်ဆေးပြီးပါပြီ။ Install ကို နှိပ်နိုင်ပါသည်။";
      } catch (InterruptedIOException cancelled) {
        pausedState();
      } catch (Exception e) {
        // Failures after verification starts delete the partial file so the next download starts
        // fresh instead of re-verifying a complete but rejected file.
        if ("verifying".equals(phase)) partial.delete();
        if (network.blockedReason() != null) pausedState();
        else {
          phase = "error";
          message = "Software ကို အတည်မပြုနိုင်သေးပါ။ နေရာလွတ်နှင့် Internet ကို စစ်ပြီး ပြန်စမ်းပါ။";
        }
      } finally {
        if (connection != null) disconnect(connection);
        busy.set(false); notifyState();
      }
    });
  }

  /**
   * The cheap size and hash checks reject first. The archive must then match the manifest's
   * package, version code and name, be newer than the installed app, support this SDK, and be
   * signed by the same set of signers as the installed app.
   */
  private void verify(File file, UpdateSpec update) throws Exception {
    if (file.length() != update.bytes || !Library.sha(file).equals(update.sha256)) {
      file.delete(); throw new IOException("Checksum mismatch");
    }
    var pm = activity.getPackageManager();
    var flags = PackageManager.GET_SIGNING_CERTIFICATES;
    var archive = pm.getPackageArchiveInfo(file.toString(), flags);
    var installed = pm.getPackageInfo(activity.getPackageName(), flags);
    if (archive == null || !activity.getPackageName().equals(archive.packageName)
        || archive.getLongVersionCode() != update.versionCode
        || !update.versionName.equals(archive.versionName)
        || update.versionCode <= installed.getLongVersionCode()
        || archive.applicationInfo == null
        || archive.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT
        || archive.signingInfo == null || installed.signingInfo == null)
      throw new IOException("Incompatible APK");
    var packageSigners = signatures(archive.signingInfo);
    var installedSigners = signatures(installed.signingInfo);
    // An empty signer set is rejected even when the installed set is also empty.
    if (packageSigners.isEmpty() || !packageSigners.equals(installedSigners))
      throw new IOException("Signer mismatch");
  }

  /**
   * Comparing as a set makes signer order irrelevant.
   */
  private Set<String> signatures(SigningInfo info) {
    var result = new HashSet<String>();
    for (var signature : info.getApkContentsSigners()) result.add(signature.toCharsString());
    return result;
  }

  /**
   * Setting cancel trips the policy's stop condition, and disconnecting unblocks a read in
   * progress. busy is cleared later by the worker's finally.
   */
  void pause() {
    cancel.set(true);
    var connection = activeConnection;
    if (connection != null) connection.disconnect();
  }

  void install() {
    var update = release;
    if (update == null || update.versionCode <= 22204L || !ready.isFile()
        || !busy.compareAndSet(false, true)) return;
    worker.execute(() -> {
      try {
        // ready.apk is verified again because the file or the installed version may have changed
        // since the download.
        verify(ready, update);
        activity.runOnUiThread(() -> {
          if (closed || activity.isDestroyed()) return;
          try {
            // Without install permission, the per-package settings screen opens, and the user must
            // press Install again after returning.
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
              phase = "permission"; message = "Android တွင် DME အတွက် Update တင်ခွင့်ပေးပြီး ပြန်လာကာ Install ကို နှိပ်ပါ။";
              activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                  Uri.parse("package:" + activity.getPackageName())));
            } else {
              var uri = Uri.parse("content://" + activity.getPackageName() + ".updates/apk");
              var intent = new Intent(Intent.ACTION_VIEW)
                  .setDataAndType(uri, "application/vnd.android.package-archive")
                  .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
              // ClipData carries the read grant to the installer along with the data URI.
              intent.setClipData(ClipData.newRawUri("DME update", uri));
              activity.startActivity(intent);
              phase = "ready"; message = "Android Install စာမျက်နှာတွင် အတည်ပြုပေးပါ။";
            }
          } catch (Exception e) {
            phase = "error"; message = "Android installer ကို ဖွင့်မရသေးပါ။";
          }
          notifyState();
        });
      } catch (Exception e) {
        // Deleting the rejected file stops status() from reporting it as ready.
        ready.delete();
        phase = "error";
        message = "Update ဖိုင်ကို အတည်မပြုနိုင်ပါ။ ပြန်စစ်ပြီး Download လုပ်ပါ။";
      } finally {
        busy.set(false); notifyState();
      }
    });
  }

  /**
   * closed is set first so pending notifications and the network policy stop. shutdown lets a
   * queued task finish but accepts no new ones.
   */
  void close() {
    closed = true;
    pause();
    worker.shutdown();
  }
}
