/*
 * Downloads the routing files listed in a bundled catalog into the library's routing/segments4
 * directory. It fetches them one at a time on a single background thread and resumes partial files
 * with HTTP range requests. Each file is written to a .part file, checked against the catalog's
 * length and SHA-256, and only then renamed into place, with any earlier copy kept under a
 * timestamped name. Progress and outcome are stored as a JSON string that status() returns and
 * that is also pushed to the activity's web view. pause() and close() may be called from other
 * threads: they set a flag and drop the live connection, so the worker stops at its next allowed()
 * check.
 */
package tech.telrilin.maps;

import android.os.StatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class RoutingDataDownloads {
  private final MainActivity activity;
  private final ExecutorService queue = Executors.newSingleThreadExecutor();
  /**
   * Set while a run is in progress. start() claims it atomically, so a second call during a run
   * does nothing, and the worker clears it in its finally block.
   */
  private final AtomicBoolean busy = new AtomicBoolean();
  private volatile boolean paused;
  /**
   * The connection currently being read, kept so that pause() on another thread can disconnect it
   * and unblock the worker.
   */
  private volatile HttpURLConnection connection;
  private volatile String state =
      "{\"busy\":false,\"message\":\"\u101c\u1019\u103a\u1038\u1000\u103d\u1014\u103a\u101b\u1000\u103a\u1012\u1031\u1010\u102c\u1000\u102d\u102f Wi-Fi \u1016\u103c\u1004\u1037\u103a \u101e\u102d\u1019\u103a\u1038\u1014\u102d\u102f\u1004\u103a\u101e\u100a\u103a\"}";

  RoutingDataDownloads(MainActivity activity) {
    this.activity = activity;
  }

  String status() {
    return state;
  }

  /**
   * Rebuilds the state JSON with the current busy flag and forwards it to the page's
   * dmeRoutingDownloadChanged function if that function exists. Any JSON or posting exception is
   * swallowed, so reporting cannot end a download.
   */
  private void publish(String message, long received, long total) {
    try {
      state =
          new JSONObject()
              .put("busy", busy.get())
              .put("message", message)
              .put("receivedBytes", received)
              .put("totalBytes", total)
              .toString();
      // Captured in a local so the UI-thread callback sends this exact update even if state
      // changes before the callback runs.
      String detail = state;
      activity.runOnUiThread(
          () -> {
            if (!activity.isDestroyed() && activity.web != null) {
              activity.web.evaluateJavascript(
                  "window.dmeRoutingDownloadChanged&&window.dmeRoutingDownloadChanged(" + detail + ")",
                  null);
            }
          });
    } catch (Exception ignored) {
    }
  }

  /**
   * Throws IOException("Paused") when paused is set or when library.online() or library.wifi()
   * returns false. The worker calls it before each file, on each received chunk and before
   * hashing.
   */
  private void allowed() throws IOException {
    if (paused || !activity.library.online() || !activity.library.wifi()) {
      throw new IOException("Paused");
    }
  }

  void start() {
    // Only the caller that flips busy from false to true queues a run. That run then clears
    // paused, so it can follow an earlier pause.
    if (!busy.compareAndSet(false, true)) return;
    paused = false;
    queue.execute(
        () -> {
          String message =
              "\u101c\u1019\u103a\u1038\u1000\u103d\u1014\u103a\u101b\u1000\u103a \u101e\u102d\u1019\u103a\u1038\u1015\u103c\u102e\u1038\u1015\u102b\u1015\u103c\u102e";
          long received = 0;
          long total = 0;
          try {
            JSONObject catalog;
            try (InputStream input = activity.getAssets().open("routing/catalog.json");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
              byte[] buffer = new byte[32768];
              for (int read; (read = input.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, read);
              }
              catalog = new JSONObject(bytes.toString("UTF-8"));
            }
            // totalBytes from the catalog is reported unchanged. received counts whole files
            // already present or committed, plus the bytes of the file in progress.
            JSONArray files = catalog.getJSONArray("files");
            total = catalog.getLong("totalBytes");
            // With dashes removed, the snapshot must be exactly eight digits, because it becomes a
            // path segment of the download URL.
            String snapshot = catalog.getString("snapshot").replace("-", "");
            if (!snapshot.matches("[0-9]{8}")) throw new IOException("Snapshot differs");
            File routeDirectory = new File(activity.library.root, "routing/segments4");
            routeDirectory.mkdirs();
            // projected starts from Library.size of the library root and grows by each file's
            // missing bytes, capping the total at 100,000,000,000 bytes.
            long projected = Library.size(activity.library.root);
            for (int i = 0; i < files.length(); i++) {
              allowed();
              JSONObject item = files.getJSONObject(i);
              String name = item.getString("name");
              String checksum = item.getString("sha256");
              long bytesExpected = item.getLong("bytes");
              // Names must be one of the 15 allowed E/N combinations, so a catalog name cannot add
              // path segments. Sizes must lie between 200 and 40,000,000 bytes.
              if (!name.matches("E(90|95|100)_N(5|10|15|20|25)\\.rd5")
                  || !checksum.matches("[a-f0-9]{64}")
                  || bytesExpected < 200
                  || bytesExpected > 40_000_000L) {
                throw new IOException("Invalid data reference");
              }
              File target = new File(routeDirectory, name);
              File part = new File(routeDirectory, name + ".part");
              // A target that already matches both length and hash is skipped without network
              // access and still counted as received.
              if (target.isFile()
                  && target.length() == bytesExpected
                  && Library.sha(target).equals(checksum)) {
                received += bytesExpected;
                continue;
              }
              long resumeFrom = RoutingPartial.resumeOffset(routeDirectory, name, bytesExpected);
              long missingBytes = bytesExpected - resumeFrom;
              StatFs filesystem = new StatFs(routeDirectory.toString());
              projected += missingBytes;
              // Besides the missing bytes, 5,368,709,120 bytes (5 GiB) must stay free. For
              // example, 4,000 missing bytes need 5,368,713,120 available.
              if (filesystem.getAvailableBytes() < missingBytes + Library.RESERVE
                  || projected > Library.LIMIT) {
                throw new IOException("Storage reserve");
              }
              // A partial already at full length is verified and committed without a request. A
              // failed hash moves it to a .invalid- name, so the next run finds no .part and
              // starts at zero.
              if (resumeFrom >= bytesExpected) {
                allowed();
                if (part.length() != bytesExpected || !Library.sha(part).equals(checksum)) {
                  if (part.exists()) {
                    part.renameTo(
                        new File(routeDirectory, name + ".invalid-" + System.currentTimeMillis()));
                  }
                  throw new IOException("SHA-256 differs");
                }
                if (target.exists()
                    && !target.renameTo(
                        new File(routeDirectory, name + ".previous-" + System.currentTimeMillis()))) {
                  throw new IOException("Cannot preserve previous data");
                }
                if (!part.renameTo(target)) throw new IOException("Cannot commit routing data");
                received += bytesExpected;
                publish(
                    name
                        + " \u00b7 SHA-256 \u1005\u1005\u103a\u1015\u103c\u102e\u1038\u1015\u102b\u1015\u103c\u102e",
                    received,
                    total);
                continue;
              }
              HttpURLConnection connection =
                  (HttpURLConnection)
                      new URL(System.getProperty("dme.server", "https://downloads.example") + "/routing-data/" + snapshot + "/segments4/"
                              + name)
                          .openConnection();
              this.connection = connection;
              try {
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                // Redirects are not followed and compression is refused, so the lengths compared
                // below are raw file bytes.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Accept-Encoding", "identity");
                boolean resume = resumeFrom > 0;
                if (resume) {
                  connection.setRequestProperty("Range", "bytes=" + resumeFrom + "-");
                }
                int response = connection.getResponseCode();
                // For example, resuming at 1,000 of 5,000 bytes sends Range bytes=1000- and
                // requires Content-Range bytes 1000-4999/5000 and a content length of 4,000.
                if (resume && response == 206) {
                  String expectedRange =
                      "bytes " + resumeFrom + "-" + (bytesExpected - 1) + "/" + bytesExpected;
                  if (!expectedRange.equals(connection.getHeaderField("Content-Range"))) {
                    throw new IOException("Resume range differs");
                  }
                } else {
                  // Any status other than 200 fails the run. A 200 after a Range request is
                  // accepted as the whole file.
                  if (response != 200) {
                    throw new IOException("DME mirror unavailable");
                  }
                  // A full response replaces the partial file from the beginning.
                  resumeFrom = 0;
                }
                if (connection.getContentLengthLong() != bytesExpected - resumeFrom) {
                  throw new IOException("Download length differs");
                }
                try (InputStream remote = connection.getInputStream();
                    FileOutputStream output = new FileOutputStream(part, resumeFrom > 0)) {
                  byte[] data = new byte[131072];
                  int read;
                  long downloaded = resumeFrom;
                  long notified = 0;
                  while ((read = remote.read(data)) != -1) {
                    allowed();
                    downloaded += read;
                    // Stops before writing anything past the catalog size.
                    if (downloaded > bytesExpected) throw new IOException("Oversized data");
                    output.write(data, 0, read);
                    // Progress is published at most about once per second. notified starts at 0,
                    // so the first chunk always publishes.
                    if (System.currentTimeMillis() - notified > 1000) {
                      publish(
                          name
                              + " \u00b7 Wi-Fi \u1016\u103c\u1004\u1037\u103a \u101e\u102d\u1019\u103a\u1038\u1014\u1031\u101e\u100a\u103a",
                          received + downloaded,
                          total);
                      notified = System.currentTimeMillis();
                    }
                  }
                  // The file is flushed to disk before it is hashed and renamed.
                  output.getFD().sync();
                }
              } finally {
                connection.disconnect();
                if (this.connection == connection) this.connection = null;
              }
              allowed();
              // The finished .part must have the catalog length and SHA-256. Otherwise it is
              // renamed aside and the run ends with the hash message.
              if (part.length() != bytesExpected || !Library.sha(part).equals(checksum)) {
                if (part.exists()) {
                  part.renameTo(new File(routeDirectory, name + ".invalid-" + System.currentTimeMillis()));
                }
                throw new IOException("SHA-256 differs");
              }
              // An existing target, such as one with a wrong hash, is kept under a .previous- name
              // rather than overwritten. If that rename fails, the run stops before the new file
              // is committed.
              if (target.exists()
                  && !target.renameTo(
                      new File(routeDirectory, name + ".previous-" + System.currentTimeMillis()))) {
                throw new IOException("Cannot preserve previous data");
              }
              if (!part.renameTo(target)) throw new IOException("Cannot commit routing data");
              received += bytesExpected;
              publish(
                  name
                      + " \u00b7 SHA-256 \u1005\u1005\u103a\u1015\u103c\u102e\u1038\u1015\u102b\u1015\u103c\u102e",
                  received,
                  total);
            }
          } catch (Exception exception) {
            // The user message is chosen by exception text, so the messages thrown above must
            // match these strings exactly. Any other failure is reported as a pause when paused or
            // connectivity explains it, and otherwise with the generic failure message.
            if ("Storage reserve".equals(exception.getMessage())) {
              message =
                  "Storage \u1021\u101b\u1014\u103a\u1014\u1031\u101b\u102c / 100 GB \u1000\u1014\u1037\u103a\u101e\u1010\u103a\u1001\u103b\u1000\u103a\u1000\u102d\u102f \u1005\u1005\u103a\u1015\u102b";
            } else if ("SHA-256 differs".equals(exception.getMessage())) {
              message =
                  "\u1012\u1031\u1010\u102c Hash \u1019\u1000\u102d\u102f\u1000\u103a\u1015\u102b\u104b \u1016\u102d\u102f\u1004\u103a\u1021\u1015\u103c\u100a\u1037\u103a\u1021\u1016\u103c\u1005\u103a \u1019\u101e\u102f\u1036\u1038\u1018\u1032 \u101b\u1015\u103a\u1011\u102c\u1038\u101e\u100a\u103a";
            } else if (paused || !activity.library.online() || !activity.library.wifi()) {
              message =
                  "\u101e\u102d\u1019\u103a\u1038\u1019\u103e\u102f \u101b\u1015\u103a\u1011\u102c\u1038\u101e\u100a\u103a\u104b Wi-Fi \u1016\u103c\u1004\u1037\u103a App \u1016\u103d\u1004\u1037\u103a\u1011\u102c\u1038\u1001\u103b\u102d\u1014\u103a \u1006\u1000\u103a\u101e\u102d\u1019\u103a\u1038\u1014\u102d\u102f\u1004\u103a\u101e\u100a\u103a";
            } else {
              message =
                  "DME \u1012\u1031\u1010\u102c\u101e\u102d\u1019\u103a\u1038\u1019\u101b\u101e\u1031\u1038\u1015\u102b\u104b \u1019\u1015\u103c\u102e\u1038\u101e\u1031\u102c\u1016\u102d\u102f\u1004\u103a\u1000\u102d\u102f \u1006\u1000\u103a\u101e\u102d\u1019\u103a\u1038\u101b\u1014\u103a \u1011\u102d\u1014\u103a\u1038\u1011\u102c\u1038\u101e\u100a\u103a";
            }
          } finally {
            // busy is cleared before the last publish so the final state reports busy as false.
            // message keeps its initial text only when no exception occurred.
            busy.set(false);
            publish(message, received, total);
          }
        });
  }

  /**
   * Disconnecting the live connection makes a blocked read throw. The worker then sees paused set
   * and picks the pause message unless an earlier branch matches.
   */
  void pause() {
    paused = true;
    HttpURLConnection active = connection;
    if (active != null) active.disconnect();
  }

  /**
   * shutdownNow also interrupts the worker thread and drops any queued run. The executor cannot be
   * restarted, so start() after close() would be rejected.
   */
  void close() {
    pause();
    queue.shutdownNow();
  }
}
