/*
 * Says whether software-update traffic may go on: not in offline preview, not while offline, and
 * not once the current task was paused or closed. Every open and read checks it first, and a block
 * is thrown as InterruptedIOException so callers treat it as a pause.
 */
package tech.telrilin.maps;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

final class UpdateNetworkPolicy {
  enum Reason { PREVIEW, OFFLINE, CANCELLED }

  private final BooleanSupplier preview, online, cancelled;

  UpdateNetworkPolicy(BooleanSupplier preview, BooleanSupplier online, BooleanSupplier cancelled) {
    this.preview = preview; this.online = online; this.cancelled = cancelled;
  }

  Reason blockedReason() {
    if (preview.getAsBoolean()) return Reason.PREVIEW;
    if (!online.getAsBoolean()) return Reason.OFFLINE;
    return cancelled.getAsBoolean() ? Reason.CANCELLED : null;
  }

  void requireAllowed() throws InterruptedIOException {
    Reason reason = blockedReason();
    if (reason != null) throw new InterruptedIOException(reason.name());
  }

  HttpURLConnection open(String url) throws IOException {
    requireAllowed();
    return (HttpURLConnection) new URL(url).openConnection();
  }

  int read(InputStream stream, byte[] buffer) throws IOException {
    requireAllowed();
    return stream.read(buffer);
  }
}
