/*
 * Hands the verified update APK to the system installer read-only as
 * content://tech.telrilin.maps.updates/apk, the URI SoftwareUpdates.install opens.
 */
package tech.telrilin.maps;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateProvider extends ContentProvider {
  /**
   * No setup is needed here; the context is read only when a file is opened.
   */
  @Override public boolean onCreate() { return true; }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // Only a URI whose last segment is "apk", opened with mode exactly "r", is served. Any other
    // path or mode, such as "rw", gets a FileNotFoundException naming the URI.
    if (!"apk".equals(uri.getLastPathSegment()) || !"r".equals(mode)) throw new FileNotFoundException(uri.toString());
    // If updates/ready.apk is absent, ParcelFileDescriptor.open throws FileNotFoundException to
    // the caller.
    return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), "updates/ready.apk"), ParcelFileDescriptor.MODE_READ_ONLY);
  }

  /**
   * Every URI reports the package-archive type, which the installer expects.
   */
  @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

  /**
   * Queries and writes are answered with null or 0; openFile is the only access the provider
   * gives.
   */
  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }

  @Override public Uri insert(Uri uri, ContentValues values) { return null; }

  @Override public int delete(Uri uri, String selection, String[] args) { return 0; }

  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
