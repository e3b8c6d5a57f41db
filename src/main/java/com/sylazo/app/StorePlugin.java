/*
 * Exposes a Capacitor plugin named Store that reports the build's store flavor and
 * battery-optimization state, and opens system settings or the app's store page. Each method
 * resolves its call after launching an activity. openStore and the shared open helper switch to a
 * second intent when the first has no handler.
 */
package com.sylazo.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "Store")
public class StorePlugin extends Plugin {
  @PluginMethod
  public void get(PluginCall call) {
    JSObject result = new JSObject();
    result.put("store", BuildConfig.STORE);
    call.resolve(result);
  }

  @PluginMethod
  public void battery(PluginCall call) {
    PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
    JSObject result = new JSObject();
    // Reports optimized as false when no PowerManager is returned; true means the app is not
    // exempt from battery optimizations.
    result.put("optimized", powerManager != null && !powerManager.isIgnoringBatteryOptimizations(getContext().getPackageName()));
    result.put("maker", Build.MANUFACTURER);
    call.resolve(result);
  }

  @PluginMethod
  public void openBattery(PluginCall call) {
    open(call, new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
  }

  @PluginMethod
  public void openAppSettings(PluginCall call) {
    open(call, new Intent(
      Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
      Uri.parse("package:" + getContext().getPackageName())
    ));
  }

  @PluginMethod
  public void openStore(PluginCall call) {
    String packageName = getContext().getPackageName();
    Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
    try {
      // If no app handles the market scheme, the catch falls back to a web page.
      getActivity().startActivity(marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    } catch (ActivityNotFoundException ignored) {
      String storeUrl;
      // Chooses the web store from the STORE build constant, so "myket" gives the myket page for
      // this package; any value other than bazaar or myket uses the Play Store page.
      if (BuildConfig.STORE.equals("bazaar")) {
        storeUrl = "https://cafebazaar.ir/app/" + packageName;
      } else if (BuildConfig.STORE.equals("myket")) {
        storeUrl = "https://myket.ir/app/" + packageName;
      } else {
        storeUrl = "https://play.google.com/store/apps/details?id=" + packageName;
      }

      getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)));
    }

    call.resolve();
  }

  /**
   * Starts the given intent; if no activity handles it, this opens the app's details settings page
   * instead.
   */
  private void open(PluginCall call, Intent intent) {
    try {
      getActivity().startActivity(intent);
    } catch (ActivityNotFoundException expected) {
      getActivity().startActivity(new Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:" + getContext().getPackageName())
      ));
    }

    call.resolve();
  }
}
