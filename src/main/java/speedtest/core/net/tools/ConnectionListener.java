package speedtest.core.net.tools;

/**
 * Marks a screen that follows the Wi-Fi manager's connection events. It declares no callback.
 */
public interface ConnectionListener {
}
