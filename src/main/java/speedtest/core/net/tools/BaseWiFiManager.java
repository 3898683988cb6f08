/*
 * Looks up the system WifiManager through the application Context on every construction and stores
 * it in a static field, so each new subclass instance replaces the value every reader sees.
 */
package speedtest.core.net.tools;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * Holds the system Wi-Fi manager of the Context it is made with, for every screen to read.
 */
public class BaseWiFiManager {
    public static WifiManager systemWifiManager;

    protected BaseWiFiManager(Context context) {
        systemWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }
}
