/*
 * Starts the main activity under Robolectric and checks its Capacitor bridge. The test confirms
 * that the Store plugin is registered, that no error-level log came from Capacitor or its config
 * parser during startup, and that the page the local server returns for the root URL carries the
 * bridge script and the Store plugin's entry.
 */
package com.sylazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import com.getcapacitor.Bridge;
import com.getcapacitor.Logger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startBuildsTheBridgeWithStoreAndServesThePage() {
    Logger.config = null; // Capacitor logs its start errors only while it has no config.
    // setup() runs the activity through its start-up lifecycle, so the bridge and its plugins
    // exist before the log is read.
    Bridge bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
    assertNotNull(bridge.getPlugin("Store"));

    List<String> errors = new ArrayList<>();
    for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
      // Only logs at error level or above count, and only from tags that start with Capacitor or
      // from ConfigXmlParser.
      if (item.type >= Log.ERROR && (item.tag.startsWith("Capacitor") || item.tag.equals("ConfigXmlParser"))) {
        errors.add(item.tag + ": " + item.msg);
      }
    }
    // Comparing against an empty list makes a failure print every collected error.
    assertEquals(new ArrayList<String>(), errors);

    // The bridge's local server is asked for the root URL directly, as the WebView would ask for
    // the main frame.
    WebResourceResponse page = bridge.getLocalServer().shouldInterceptRequest(new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse("http://localhost/"); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
    });
    // The \A delimiter matches only at the start of input, so the single token is the whole
    // response body.
    String html = new Scanner(page.getData()).useDelimiter("\\A").next();
    assertTrue(html, html.contains("androidBridge"));
    assertTrue(html, html.contains("\"name\":\"Store\""));
    assertTrue(html, html.contains("Capacitor.Plugins.Store[method]()"));
  }
}
