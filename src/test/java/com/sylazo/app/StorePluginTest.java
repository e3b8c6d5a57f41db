/*
 * Drives the Store plugin the way the page does: each call posts a JSON message to the
 * androidBridge interface, then runs the main looper until a matching fromNative reply appears.
 * The tests check the data each method resolves with, and they check the settings or store intents
 * the activity starts. onlyResolvable makes Robolectric start only intents that have a registered
 * handler, so a method's first choice is skipped and its fallback can be checked.
 */
package com.sylazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import com.getcapacitor.MessageHandler;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StorePluginTest {
  private static final Uri DETAILS = Uri.parse("package:com.sylazo.app");
  private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

  private MainActivity activity;
  /**
   * Increments before each call, so ids start at 1. A reply is matched to its own call and not to
   * an earlier one.
   */
  private int callbackId;

  @Before
  public void start() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /** Calls a Store method as the page does and returns the data it resolves with. */
  private JSONObject call(String method) throws Exception {
    String id = String.valueOf(++callbackId);
    ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
    ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(
      "{\"callbackId\":\"" + id + "\",\"pluginId\":\"Store\",\"methodName\":\"" + method + "\",\"options\":{}}"
    );
    // The loop allows 500 rounds with a 10 ms sleep, about five seconds, before the call counts as
    // unresolved.
    for (int i = 0; i < 500; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      String script = webView.getLastEvaluatedJavascript();
      if (script != null && script.startsWith(FROM_NATIVE)) {
        // The fromNative prefix and the final closing parenthesis are cut off, so
        // "window.Capacitor.fromNative({...})" leaves just the JSON object.
        JSONObject answer = new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1));
        if (answer.getString("callbackId").equals(id)) {
          assertTrue(answer.toString(), answer.getBoolean("success"));
          // optJSONObject gives null when the reply has no data object, which is what the
          // openAppSettings test expects.
          return answer.optJSONObject("data");
        }
      }
      Thread.sleep(10);
    }
    throw new AssertionError(method + " never resolved");
  }

  private Intent nextStarted() {
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertNotNull(intent);
    return intent;
  }

  private void assertDetailsStarted() {
    Intent intent = nextStarted();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
    assertEquals(DETAILS, intent.getData());
  }

  /** Robolectric then starts only the activities that something resolves. */
  private void onlyResolvable(Intent intent) {
    // With activity checking on, an intent that nothing resolves is not started, so the plugin has
    // to take its fallback.
    shadowOf(activity.getApplication()).checkActivities(true);
    ResolveInfo info = new ResolveInfo();
    info.activityInfo = new ActivityInfo();
    info.activityInfo.packageName = "handler";
    info.activityInfo.name = "handler.Activity";
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
  }

  @Test
  public void getResolvesTheBuildsStore() throws Exception {
    assertEquals("direct", call("get").getString("store"));
  }

  @Test
  public void batteryIsOptimizedUnlessTheAppIsExempt() throws Exception {
    JSONObject result = call("battery");
    // The shadow power manager reports the app as not exempt until it is told otherwise, so
    // optimized starts out true.
    assertTrue(result.getBoolean("optimized"));
    assertEquals(Build.MANUFACTURER, result.getString("maker"));

    PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
    shadowOf(powerManager).setIgnoringBatteryOptimizations("com.sylazo.app", true);
    assertEquals(false, call("battery").getBoolean("optimized"));
  }

  @Test
  public void openAppSettingsOpensTheAppsDetails() throws Exception {
    assertEquals(null, call("openAppSettings"));
    assertDetailsStarted();
  }

  @Test
  public void openBatteryFallsBackToTheAppsDetails() throws Exception {
    // The battery optimization settings intent is started here because no activity checking is in
    // place yet.
    call("openBattery");
    assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, nextStarted().getAction());

    // Only the app details intent resolves now, so openBattery falls back to it.
    onlyResolvable(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, DETAILS));
    assertEquals(null, call("openBattery"));
    assertDetailsStarted();
  }

  @Test
  public void openStoreFallsBackToThePlayWebPage() throws Exception {
    call("openStore");
    Intent intent = nextStarted();
    assertEquals(Uri.parse("market://details?id=com.sylazo.app"), intent.getData());
    // The market URI is tried first and is started with FLAG_ACTIVITY_NEW_TASK set.
    assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

    Uri play = Uri.parse("https://play.google.com/store/apps/details?id=com.sylazo.app");
    // Only the Play web page resolves now, so openStore falls back from the market URI to it.
    onlyResolvable(new Intent(Intent.ACTION_VIEW, play));
    call("openStore");
    assertEquals(play, nextStarted().getData());
  }
}
