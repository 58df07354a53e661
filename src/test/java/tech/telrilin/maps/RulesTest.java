/*
 * Unit tests of the rules the jobs rest on, each checked at its edges: imagery quality gates,
 * pixel layering by density, personal place checks and merges, snapshot readiness, recovery and
 * space checks, partial download resume, route URL building and job cancellation. Most call static
 * rule methods directly with small hand-built inputs. The base class supplies the activity's
 * library for the places and snapshot checks.
 */
package tech.telrilin.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on, with their edges and error paths. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppTest {
  /** A 128 px light grey scene of broad waves, with fine stripes of the given strength on top. */
  static int[] scene(double stripes, int shift) {
    int[] pixels = new int[128 * 128];
    for (int y = 0; y < 128; y++) for (int x = 0; x < 128; x++) {
      // Two waves with amplitude 10 and a 24 px period, plus stripes with a 6 px period, around a
      // grey of 225. Without stripes, values stay in 205..245, and stripes of 4 widen this to
      // 201..249, so no channel clips. A shift of 12 is half a wave, which inverts the x pattern.
      int grey = (int) Math.round(225 + 10 * Math.sin(Math.PI * (x + shift) / 12) + 10 * Math.sin(Math.PI * y / 12) + stripes * Math.sin(Math.PI * x / 3));
      pixels[y * 128 + x] = 0xff000000 | grey << 16 | grey << 8 | grey;
    }
    return pixels;
  }

  @Test public void imageryQualityGates() {
    int[] soft = scene(0, 0), sharp = scene(4, 0);
    // Adding fine stripes to the same scene is accepted as better detail.
    ImageryQuality.Result accepted = ImageryQuality.compare(128, 128, soft, sharp);
    assertEquals("consistent-detail-improvement", accepted.reason);
    assertTrue(accepted.candidate);
    assertEquals("no-consistent-material-improvement", ImageryQuality.compare(128, 128, sharp, soft).reason);
    // Shifting the broad waves by half a period is judged a different scene.
    assertEquals("scene-mismatch", ImageryQuality.compare(128, 128, soft, scene(4, 12)).reason);
    int[] noisy = soft.clone();
    // i/128 is the row, and since 128 is even, (row + i) % 2 follows (row + column) % 2. This
    // gives a checkerboard of ±6 on every channel with no carry between channels.
    for (int i = 0; i < noisy.length; i++) noisy[i] += (i / 128 + i) % 2 == 0 ? 0x060606 : -0x060606;
    assertEquals("noise-increase", ImageryQuality.compare(128, 128, soft, noisy).reason);
    // One pixel set to 0, which is fully transparent, counts as lost coverage.
    int[] hole = sharp.clone(); hole[500] = 0;
    assertEquals("coverage-regression", ImageryQuality.compare(128, 128, soft, hole).reason);
    int[] cloud = sharp.clone();
    // Every 40th pixel turns pure white, which is read as clipping or cloud.
    for (int i = 0; i < cloud.length; i += 40) cloud[i] = 0xffffffff;
    assertEquals("new-clipped-or-cloud-pixels", ImageryQuality.compare(128, 128, soft, cloud).reason);
    // A width of 120 does not match arrays of 128 × 128 pixels.
    assertEquals("incomparable-arrays", ImageryQuality.compare(120, 128, soft, sharp).reason);
  }

  @Test public void imageryPixelsLayering() {
    int[] calls = {0};
    ImageryPixels.Patch patch = ImageryPixels.compose(1, java.util.Arrays.asList(new int[]{0xffff0000}, new int[]{0xff00ff00}, null),
        pixels -> { calls[0]++; return pixels; }, pixels -> 2);
    assertEquals(0xffff0000, patch.pixels[0]);
    // The first layer is opaque, and the first callback runs only once.
    assertEquals(1, calls[0]);
    ImageryPixels.Patch two = new ImageryPixels.Patch(2);
    two.add(new int[]{0xffff0000, 0, 0xffff0000, 0}, 4);
    // The second layer only fills pixels 1 and 3, which the first left at 0, so pixel 0 keeps red
    // at density 4 and pixel 1 takes blue at density 2.
    two.add(new int[]{0xff00ff00, 0xff0000ff, 0xff00ff00, 0xff0000ff}, 2);
    assertEquals(0xffff0000, two.pixels[0]);
    assertEquals(0xff0000ff, two.pixels[1]);
    assertEquals(4f, two.density[0], 0);
    assertEquals(2f, two.density[1], 0);
    assertTrue(two.opaque());
    int[] destination = new int[6];
    java.util.Arrays.fill(destination, 0xff000000);
    float[] density = {3, 8, 0, 0, 0, 0};
    two.paint(destination, density, 3, 1, 0);
    // The destination pixel with density 8 keeps its black. The one with density 0 takes the
    // patch's blue and density 2.
    assertEquals(0xff000000, destination[1]);
    assertEquals(0xff0000ff, destination[2]);
    assertEquals(2f, density[2], 0);
    assertThrows(IllegalArgumentException.class, () -> two.paint(destination, density, 3, 2, 0));
    assertTrue(ImageryPixels.needsDetail(density, 3, 0, 0, 1, 4));
    // The test expects the cell with density 3 to need detail at level 4 and the cell with 8 not
    // to.
    assertFalse(ImageryPixels.needsDetail(density, 3, 1, 0, 1, 4));
    // Red at alpha 0x80 over opaque black gives red 0x80 and a fully opaque result.
    assertEquals(0xff800000, ImageryPixels.over(0x80ff0000, 0xff000000));
  }

  static JSONObject place(String id, double lat, double lon) throws Exception {
    return new JSONObject().put("id", id).put("name", "Shwedagon").put("lat", lat).put("lon", lon);
  }

  @Test public void personalPlacesValidateStoreAndMerge() throws Exception {
    PersonalPlaces places = new PersonalPlaces(activity.library);
    // Each input breaks one rule: latitude as a string, a duplicate id, a point far outside the
    // area, an id with a space, and a blank name.
    for (String bad : new String[]{
        new JSONArray().put(place("a", 16.8, 96.15).put("lat", "16.8")).toString(),
        new JSONArray().put(place("a", 16.8, 96.15)).put(place("a", 16.9, 96.2)).toString(),
        new JSONArray().put(place("a", 51.5, 0)).toString(),
        new JSONArray().put(place("a b", 16.8, 96.15)).toString(),
        new JSONArray().put(place("a", 16.8, 96.15).put("name", " ")).toString()}) {
      assertThrows(bad, IOException.class, () -> places.validate(bad));
    }
    String first = new JSONObject(places.snapshot()).getString("revision");
    JSONObject saved = new JSONObject(places.writeIfCurrent(new JSONArray().put(place("a", 16.8, 96.15)).toString(), first));
    assertTrue(saved.getBoolean("ok"));
    // A write with a revision that is no longer current is refused as a conflict, and the current
    // snapshot with its one place is returned.
    JSONObject stale = new JSONObject(places.writeIfCurrent("[]", first));
    assertTrue(stale.getBoolean("conflict"));
    assertEquals(1, stale.getJSONObject("snapshot").getJSONArray("places").length());
    places.write(new JSONArray().put(place("a", 16.8, 96.15)).put(place("b", 21.9, 96.1)).toString());
    Files.writeString(new File(root, "personal/places.json").toPath(), "not json");
    // After the file is corrupted, reading yields one place, and the file on disk holds one place
    // again.
    assertEquals(1, new JSONArray(places.read()).length());
    assertEquals(1, new JSONArray(Library.read(new File(root, "personal/places.json"))).length());
    // The point 0.000004° from "a" is treated as the same place and skipped. The new "a" at other
    // coordinates is added under a fresh import_ id, which is the one place counted.
    assertEquals(1, places.merge(new JSONArray().put(place("x", 16.800004, 96.15)).put(place("a", 20.0, 96.0))));
    JSONArray merged = new JSONArray(places.read());
    assertEquals(2, merged.length());
    assertTrue(merged.getJSONObject(1).getString("id").startsWith("import_"));
  }

  @Test public void snapshotCommitReadinessRecoveryAndRoom() throws Exception {
    byte[] data = "pack".getBytes();
    JSONObject entry = stored(data, "bin"), none = new JSONObject();
    File object = activity.library.object(entry);
    JSONObject snapshot = new JSONObject().put("schema", 1)
        .put("imagery", new JSONObject().put("index", entry).put("packs", new JSONArray()))
        .put("vector", new JSONObject().put("index", entry).put("packs", new JSONArray()))
        .put("search", new JSONObject().put("sqlite", entry));
    assertFalse(SnapshotCommit.ready(activity.library, snapshot));
    // An object counts as verified when the stored verified-<sha256> time equals its file's
    // modification time.
    activity.library.prefs.edit().putLong("verified-" + entry.getString("sha256"), object.lastModified()).commit();
    assertTrue(SnapshotCommit.ready(activity.library, snapshot));
    assertFalse(SnapshotCommit.ready(activity.library, new JSONObject(snapshot.toString()).put("schema", 2)));
    // A snapshot without a vector section is not ready.
    assertFalse(SnapshotCommit.ready(activity.library, new JSONObject(snapshot.toString()).put("vector", none)));
    Library.atomic(new File(root, "complete-manifest.json"), snapshot.toString());
    Files.writeString(new File(root, "manifest.json").toPath(), "{");
    // A broken manifest.json is replaced by the complete copy.
    SnapshotCommit.recover(activity.library);
    assertEquals(snapshot.toString(), Library.read(new File(root, "manifest.json")));
    // Changing the modification time voids the earlier verification.
    object.setLastModified(object.lastModified() - 5000);
    assertFalse(SnapshotCommit.ready(activity.library, snapshot));
    assertTrue(SnapshotCommit.fits(0, 1L << 30, 6L << 30));
    // One byte over 1 GiB against 6 GiB no longer fits, and a negative size never does.
    assertFalse(SnapshotCommit.fits(0, (1L << 30) + 1, 6L << 30));
    assertFalse(SnapshotCommit.fits(99463129088L, 1, 1L << 40));
    assertFalse(SnapshotCommit.fits(0, -1, 6L << 30));
    File partial = new File(root, "p.part");
    Files.write(partial.toPath(), new byte[120]);
    // A partial file larger than the expected size gives no resume offset, while 120 of 200 bytes
    // resumes at 120.
    assertEquals(0, SnapshotCommit.partialBytes(partial, 100));
    assertEquals(120, SnapshotCommit.partialBytes(partial, 200));
  }

  @Test public void routingPartialsRouteUrlsAndJobCancellation() throws Exception {
    File directory = new File(root, "routing/segments4");
    directory.mkdirs();
    assertEquals(0, RoutingPartial.resumeOffset(directory, "E95_N15.rd5", 5000));
    Files.write(new File(directory, "E95_N15.rd5.part").toPath(), new byte[3000]);
    assertEquals(3000, RoutingPartial.resumeOffset(directory, "E95_N15.rd5", 5000));
    // A partial larger than the expected size restarts at 0, and the file is moved aside under an
    // invalid-part- name.
    assertEquals(0, RoutingPartial.resumeOffset(directory, "E95_N15.rd5", 2000));
    assertTrue(directory.list()[0].startsWith("E95_N15.rd5.invalid-part-"));
    // A name that climbs out of the directory is refused.
    assertThrows(IOException.class, () -> RoutingPartial.resumeOffset(directory, "../E95_N15.rd5", 5000));
    String server = System.getProperty("dme.server");
    assertEquals(server + "/routing/v1/route?profile=car&start=16.800000,96.150000&end=16.900000,96.200000",
        RouteRequestPolicy.url(16.8, 96.15, 16.9, 96.2, "car", false));
    // With the flag set, pedestrian routes use a path with longitude before latitude, both with
    // six decimals.
    assertTrue(RouteRequestPolicy.url(16.8, 96.15, 16.9, 96.2, "pedestrian", true).startsWith(server + "/routed-foot/route/v1/driving/96.150000,16.800000;96.200000,16.900000?"));
    assertThrows(IllegalArgumentException.class, () -> RouteRequestPolicy.url(16.8, 96.15, 16.9, 96.2, "boat", false));
    assertThrows(IllegalArgumentException.class, () -> RouteRequestPolicy.url(Double.NaN, 96.15, 16.9, 96.2, "car", false));
    JobCancellation jobs = new JobCancellation();
    AtomicBoolean older = jobs.begin(1);
    jobs.stop(2);
    // stop(2) clears the flag handed out for job 1.
    assertFalse(older.get());
    AtomicBoolean newer = jobs.begin(2);
    jobs.finish(older);
    jobs.stop(2);
    assertTrue(newer.get());
    // The test expects the flag from begin(2) to stay set after finish(older) and a second
    // stop(2), while the older flag stays cleared.
    assertFalse(older.get());
  }
}
