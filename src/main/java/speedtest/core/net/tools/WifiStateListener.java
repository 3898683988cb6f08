package speedtest.core.net.tools;

/**
 * Marks a screen that follows the Wi-Fi manager's Wi-Fi state events. It declares no callback.
 */
public interface WifiStateListener {
}
