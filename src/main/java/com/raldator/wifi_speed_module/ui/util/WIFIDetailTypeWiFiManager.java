/*
 * Keeps one Wi-Fi manager for the whole application, along with three listener fields that a
 * screen fills with itself. getInstance builds a new manager when none exists or when the caller's
 * application Context differs from the one held. Each build also replaces the system WifiManager
 * that the base class shares statically. The nested receiver accepts the Wi-Fi broadcasts it is
 * registered for and does nothing with them.
 */
package com.raldator.wifi_speed_module.ui.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import speedtest.core.net.tools.BaseWiFiManager;
import speedtest.core.net.tools.ConnectionListener;
import speedtest.core.net.tools.ScanResultListener;
import speedtest.core.net.tools.WifiStateListener;

/**
 * The app's Wi-Fi manager: one instance for the application, with the screen that follows its
 * Wi-Fi state, scan results and connection.
 */
public class WIFIDetailTypeWiFiManager extends BaseWiFiManager {
    /**
     * Read and replaced only inside the synchronized getInstance, so the class lock guards it.
     */
    private static WIFIDetailTypeWiFiManager instance;

    private final Context context;
    public WifiStateListener wifiStateListener;
    public ScanResultListener scanResultListener;
    public ConnectionListener connectionListener;

    private WIFIDetailTypeWiFiManager(Context context) {
        super(context);
        // Holding the application Context rather than the caller's keeps the instance from pinning
        // an Activity, and it is what getInstance compares against.
        this.context = context.getApplicationContext();
    }

    public static synchronized WIFIDetailTypeWiFiManager getInstance(Context context) {
        // Every Activity of one app shares an application Context, so they all get the same
        // instance; a new one is made only when that Context itself changes.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new WIFIDetailTypeWiFiManager(context);
        }
        return instance;
    }

    /**
     * Registered by the screen for the Wi-Fi actions. The listeners declare no callback, so there
     * is nothing to hand a broadcast on to; the screen reads the Wi-Fi state on resume.
     */
    public static class WiFiNetworkBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
