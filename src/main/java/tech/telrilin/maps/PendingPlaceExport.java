/*
 * Stages an export's bytes in a file under the app's files directory until the document picker
 * answers, so the export survives the activity being recreated meanwhile. markWriting claims an
 * operation once, so a repeated result cannot write it twice.
 */
package tech.telrilin.maps;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

final class PendingPlaceExport {
  static final class Operation {
    final int request;
    final File body;

    Operation(int request, File body) { this.request = request; this.body = body; }
  }

  private final File root;

  PendingPlaceExport(File filesDir) { root = new File(filesDir, "place-export"); }

  Operation prepare(byte[] bytes, String type) throws IOException {
    File[] old = root.listFiles();
    if (old != null) for (File file : old) file.delete();
    Operation operation = new Operation(PlaceTransfer.EXPORT, new File(root, PlaceTransfer.EXPORT + "." + type));
    root.mkdirs();
    Files.write(operation.body.toPath(), bytes);
    return operation;
  }

  Operation forResult(int request) {
    for (String type : new String[]{"gpx", "json"}) {
      File body = new File(root, request + "." + type);
      if (body.isFile()) return new Operation(request, body);
    }
    return null;
  }

  boolean markWriting(Operation operation) throws IOException {
    return new File(operation.body + ".writing").createNewFile();
  }

  byte[] readBody(Operation operation) throws IOException { return Files.readAllBytes(operation.body.toPath()); }

  void clear(Operation operation) {
    if (operation == null) return;
    operation.body.delete();
    new File(operation.body + ".writing").delete();
  }
}
