/*
 * Drives the app's main activity under Robolectric through a comma-separated list of steps from
 * the start system property, printing what each step causes. It first fakes the device (Wi-Fi,
 * storage, offline voices, GPS, a ready TTS engine). Each step then probes the WebView client's
 * request interception, plays a device event, or calls a JavaScript bridge method by reflection.
 * After each non-URL step, settle runs the looper, grants new permission requests and prints new
 * speech, and the activities the app started are printed in start order.
 */
package tech.telrilin.maps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

/**
 * The README's start: runs MainActivity and each -Dstart step as the page would, and plays the
 * device's part: validated Wi-Fi, 40 GB of free storage, the job scheduler, the document picker, the location permission
 * and GPS, and a ready TTS engine with offline Myanmar and English voices.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartRun.PrintedWebView.class)
public class StartRun {
  /** The WebView prints every script Java evaluates in it, in order. */
  @Implements(WebView.class)
  public static class PrintedWebView extends ShadowWebView {
    @Implementation @Override protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      System.out.println("evaluated " + script);
      super.evaluateJavascript(script, callback);
    }
  }

  MainActivity activity;
  /**
   * getLastRequestedPermission returns the same object until the app asks again, so settle
   * compares against this by identity to answer each request once.
   */
  ShadowActivity.PermissionsRequest answered;
  int spoken;

  @Test public void start() throws Exception {
    wifi(true);
    // 10,000,000 blocks in total, free and available; at ShadowStatFs's 4096-byte blocks that is
    // about 41 GB.
    ShadowStatFs.registerStats("/", 10_000_000, 10_000_000, 10_000_000);
    ShadowTextToSpeech.addVoice(new Voice("my-offline", new Locale("my"), Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, null));
    ShadowTextToSpeech.addVoice(new Voice("en-offline", Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, false, null));
    // The onInit call below needs the activity to have made its TextToSpeech during setup, or
    // there is no last instance to shadow.
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    shadowOf(activity.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    System.out.println("loaded " + shadowOf(activity.web).getLastLoadedUrl());
    for (String step : split(System.getProperty("start", ""), ',')) {
      if (step.isBlank()) continue;
      // URLs are handled before the colon split, which would break them at their own colons; no
      // settle or activity printing follows them.
      if (step.startsWith("https://")) {
        WebResourceResponse r = shadowOf(activity.web).getWebViewClient().shouldInterceptRequest(activity.web, step);
        System.out.println(step + " -> " + (r == null ? "network" : r.getStatusCode() + " " + r.getMimeType() + " " + r.getData().readAllBytes().length + " bytes"));
        continue;
      }
      List<String> parts = split(step, ':');
      // path is everything after the first colon, so pick:/tmp/a:b.json gives /tmp/a:b.json; with
      // no colon, indexOf gives -1 and path is the whole step.
      String name = parts.get(0), path = step.substring(step.indexOf(':') + 1);
      // A bridge method named wifi, jobs, pick, maps or fix can't be reached through call, because
      // these cases take the name first.
      switch (name) {
        case "wifi" -> wifi(Boolean.parseBoolean(parts.get(1)));
        case "jobs" -> jobs();
        case "pick" -> pick(new File(path));
        case "maps" -> Files.copy(new File(path).toPath(), new File(activity.library.root, new File(path).getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        case "fix" -> {
          // The step form is fix:latitude:longitude:accuracy, for example fix:16.8:96.15:5 for a
          // fix accurate to five metres, stamped with the current time.
          Location fix = new Location(LocationManager.GPS_PROVIDER);
          fix.setLatitude(Double.parseDouble(parts.get(1))); fix.setLongitude(Double.parseDouble(parts.get(2)));
          fix.setAccuracy(Float.parseFloat(parts.get(3))); fix.setTime(System.currentTimeMillis());
          shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
        }
        default -> call(step, parts);
      }
      settle();
      List<Intent> opened = new ArrayList<>();
      // getNextStartedActivity consumes the most recent intent first, so adding each one at the
      // front restores start order.
      for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) opened.add(0, next);
      for (Intent next : opened) System.out.println("started " + next.getAction() + " " + next.getData());
    }
  }

  /** Calls the bridge method of that name and arity as the page would; a part wholly in double quotes passes without them. */
  void call(String step, List<String> parts) throws Exception {
    boolean found = false;
    for (Method method : MainActivity.class.getMethods()) {
      // getMethods includes inherited public methods. Only those marked @JavascriptInterface with
      // one parameter per part after the name match, and every such overload is invoked.
      if (!method.getName().equals(parts.get(0)) || !method.isAnnotationPresent(JavascriptInterface.class) || method.getParameterCount() != parts.size() - 1) continue;
      Object[] args = new Object[parts.size() - 1];
      for (int i = 0; i < args.length; i++) {
        Class<?> type = method.getParameterTypes()[i];
        String value = parts.get(i + 1);
        // Quotes come off only when the part starts and ends with one and is longer than one
        // character, so "5" can fill an int parameter.
        if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) value = value.substring(1, value.length() - 1);
        // Only double, long, int and boolean are parsed; every other type gets the String, and a
        // bad number throws out of the test.
        args[i] = type == double.class ? Double.valueOf(value) : type == long.class ? Long.valueOf(value)
            : type == int.class ? Integer.valueOf(value) : type == boolean.class ? Boolean.valueOf(value) : value;
      }
      System.out.println(step + " -> " + method.invoke(activity, args));
      found = true;
    }
    if (!found) System.out.println(step + " -> no such call");
  }

  /** Lets the app's threads and the main looper run, answers a new location permission request Allow and prints new speech. */
  void settle() throws Exception {
    // Fifty rounds of idling and 20 ms sleeps give the app's threads at least a second to post
    // back to the main looper.
    for (int i = 0; i < 50; i++) {
      ShadowLooper.idleMainLooper(); Thread.sleep(20);
      // Only the latest request is seen each round, so if two are made within one round, only the
      // second is answered.
      ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
      if (request != null && request != answered) {
        answered = request;
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
      }
    }
    List<String> texts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    for (; spoken < texts.size(); spoken++) System.out.println("spoke " + texts.get(spoken));
  }

  /** What the scheduler hands a job service started under this id. */
  static JobParameters jobParameters(int id) {
    // Only the id carries a value; every other argument is null, zero or false.
    return new JobParameters(null, null, id, null, null, null, 0, false, false, false, null, null, null);
  }

  /** Validated Wi-Fi, or no usable network. */
  static void wifi(boolean on) {
    ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    // A fresh object is made on each call, so turning Wi-Fi off clears both the transport and the
    // validated flag.
    NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
    if (on) {
      shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
      shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }
    shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
  }

  /**
   * Starts every pending job through its JobService, as JobScheduler does when the constraints
   * hold, one after another, waits up to five minutes for jobFinished and then drops a one-shot job
   * unless the run scheduled it again.
   */
  @SuppressWarnings("unchecked")
  void jobs() throws Exception {
    JobScheduler scheduler = activity.getSystemService(JobScheduler.class);
    // The list is copied because cancel changes the pending set during the loop, and it is sorted
    // by id for a fixed run order.
    List<JobInfo> pending = new ArrayList<>(scheduler.getAllPendingJobs());
    pending.sort(Comparator.comparingInt(JobInfo::getId));
    for (JobInfo info : pending) {
      Class<?> type = Class.forName(info.getService().getClassName());
      JobService service = (JobService) Robolectric.buildService((Class<? extends Service>) type).create().get();
      ShadowJobService shadow = shadowOf(service);
      boolean running = service.onStartJob(jobParameters(info.getId()));
      // Idles the main looper every 20 ms until jobFinished is called or 300,000 ms (five minutes)
      // have passed.
      for (long end = System.currentTimeMillis() + 300_000; running && !shadow.getIsJobFinished() && System.currentTimeMillis() < end; Thread.sleep(20)) ShadowLooper.idleMainLooper();
      System.out.println("job " + info.getId() + " " + type.getSimpleName() + (!running || shadow.getIsJobFinished() ? " finished" : " timed out"));
      // This compares by identity, not equals: a job rescheduled under its id with a new JobInfo
      // no longer matches and stays pending. Periodic jobs always stay.
      if (!info.isPeriodic() && scheduler.getPendingJob(info.getId()) == info) scheduler.cancel(info.getId());
    }
  }

  /** Answers the pending document request: an open gets the file's bytes, a create writes to the file. */
  void pick(File file) throws Exception {
    var started = shadowOf(activity).getNextStartedActivityForResult();
    if (started == null) { System.out.println("pick: no document request"); return; }
    Uri document = Uri.fromFile(file).buildUpon().scheme("content").authority("documents").build();
    // A create truncates the file at once through FileOutputStream. Any other action counts as an
    // open and gets the file's bytes as they are now.
    if (Intent.ACTION_CREATE_DOCUMENT.equals(started.intent.getAction()))
      shadowOf(activity.getContentResolver()).registerOutputStream(document, new FileOutputStream(file));
    else shadowOf(activity.getContentResolver()).registerInputStream(document, new ByteArrayInputStream(Files.readAllBytes(file.toPath())));
    activity.onActivityResult(started.requestCode, Activity.RESULT_OK, new Intent().setData(document));
  }

  /** Splits at sep, except inside brackets, braces or double quotes, so JSON arguments pass whole. */
  static List<String> split(String text, char sep) {
    List<String> parts = new ArrayList<>();
    // Splitting say:{"a":1}:x at colons gives say, {"a":1} and x, because the inner colon is
    // quoted and at depth 1. A stray closing bracket sends depth below zero and stops all later
    // splits.
    int depth = 0, start = 0;
    boolean quoted = false;
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (c == '"' && (i == 0 || text.charAt(i - 1) != '\\')) quoted = !quoted;
      else if (quoted) continue;
      else if (c == '[' || c == '{') depth++;
      else if (c == ']' || c == '}') depth--;
      else if (c == sep && depth == 0) { parts.add(text.substring(start, i)); start = i + 1; }
    }
    // The last part is always added, so empty text gives one empty part and a trailing separator
    // gives an empty last part.
    parts.add(text.substring(start));
    return parts;
  }
}
