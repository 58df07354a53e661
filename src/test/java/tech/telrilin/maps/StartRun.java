package tech.telrilin.maps;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The README's start: runs MainActivity and each -Dstart step as the page would. */
@RunWith(RobolectricTestRunner.class)
public class StartRun {
  @Test public void start() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    System.out.println("loaded " + shadowOf(activity.web).getLastLoadedUrl());
    for (String step : System.getProperty("start", "").split(",")) {
      if (step.isBlank()) continue;
      if (step.startsWith("https://")) {
        WebResourceResponse r = shadowOf(activity.web).getWebViewClient().shouldInterceptRequest(activity.web, step);
        System.out.println(step + " -> " + (r == null ? "network" : r.getStatusCode() + " " + r.getMimeType() + " " + r.getData().readAllBytes().length + " bytes"));
        continue;
      }
      String[] parts = step.split(":");
      for (Method method : MainActivity.class.getMethods()) {
        if (!method.getName().equals(parts[0]) || !method.isAnnotationPresent(JavascriptInterface.class) || method.getParameterCount() != parts.length - 1) continue;
        Object[] args = new Object[parts.length - 1];
        for (int i = 0; i < args.length; i++) {
          Class<?> type = method.getParameterTypes()[i];
          args[i] = type == double.class ? Double.valueOf(parts[i + 1]) : type == long.class ? Long.valueOf(parts[i + 1])
              : type == int.class ? Integer.valueOf(parts[i + 1]) : type == boolean.class ? Boolean.valueOf(parts[i + 1]) : parts[i + 1];
        }
        System.out.println(step + " -> " + method.invoke(activity, args));
      }
      for (int i = 0; i < 50; i++) { ShadowLooper.idleMainLooper(); Thread.sleep(20); }
      String script = shadowOf(activity.web).getLastEvaluatedJavascript();
      if (script != null) System.out.println("evaluated " + script);
    }
  }
}
