/*
 * Returns the byte offset from which a routing file's .part download can resume, moving an
 * oversized partial aside so the download restarts at zero.
 */
package tech.telrilin.maps;

import java.io.File;
import java.io.IOException;

final class RoutingPartial {
  static long resumeOffset(File directory, String name, long expectedBytes) throws IOException {
    if (!name.matches("E(90|95|100)_N(5|10|15|20|25)\\.rd5") || expectedBytes < 1) {
      throw new IOException("Invalid routing partial reference");
    }
    File root = directory.getCanonicalFile();
    File partial = new File(root, name + ".part");
    File parent = partial.getCanonicalFile().getParentFile();
    // Canonicalizing the .part path resolves links, so a partial that lands outside the directory
    // is rejected.
    if (!parent.equals(root)) throw new IOException("Routing partial escaped its directory");
    if (!partial.exists()) return 0;
    if (!partial.isFile()) throw new IOException("Routing partial is not a file");
    long existing = partial.length();
    // For example, 3,000 of 5,000 bytes returns 3,000, and a full 5,000 returns 5,000, which the
    // caller treats as complete.
    if (existing <= expectedBytes) return existing;
    String marker = Long.toString(System.currentTimeMillis());
    // Up to 100 quarantine names share one timestamp. The first unused name is tried, and a failed
    // rename ends the search.
    for (int counter = 0; counter < 100; counter++) {
      File invalid = new File(root, name + ".invalid-part-" + marker + "-" + counter);
      if (invalid.exists()) continue;
      if (partial.renameTo(invalid)) return 0;
      throw new IOException("Cannot preserve incompatible routing partial");
    }
    throw new IOException("Cannot allocate routing partial quarantine");
  }
}
