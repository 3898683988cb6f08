/*
 * A subclass's transfer moves bytes and reports each chunk to count. count recomputes instantRate
 * from the total bytes and the time since run began, and tells the caller whether to go on. run
 * copies the last instantRate into finalRate only when transfer returns normally, and sets
 * finished either way. The fields other threads read are volatile; bytes and startNanos are
 * touched only by this thread.
 */
package speedtest.core.net.tools;

import android.util.Log;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * What the download and upload tests share: the rate of the bytes moved so far in MB/s, updated as
 * they move, the final rate of a transfer that went through, and a time limit that keeps a whole
 * run well inside the screen's 45 s timeout.
 */
abstract class RateTest extends Thread {
    /**
     * Eight seconds.
     */
    static final long TIME_LIMIT_NANOS = 8_000_000_000L;
    static final int CHUNK = 16384;

    public volatile double instantRate = 0;
    public volatile double finalRate = 0;
    public volatile boolean finished = false;
    private long startNanos;
    private long bytes;

    @Override
    public void run() {
        startNanos = System.nanoTime();
        try {
            transfer();
            finalRate = instantRate;
        } catch (Exception e) {
            // A failed transfer has no final rate, which the screen reports as an error.
            Log.e(getClass().getSimpleName(), "Transfer failed", e);
        }
        finished = true;
    }

    abstract void transfer() throws Exception;

    /**
     * Counts moved bytes into the rate. Returns whether time is left.
     */
    boolean count(int moved) {
        bytes += moved;
        // The 1 ms floor keeps an early count from dividing by zero or a near-zero time; 16384
        // bytes counted after 0.5 ms count as 1 ms, which gives 15.625 MB/s.
        long elapsed = Math.max(System.nanoTime() - startNanos, 1_000_000L);
        // 4,194,304 bytes after 2 s give 4 MB / 2 s = 2.0 MB/s.
        instantRate = bytes / 1048576.0 / (elapsed / 1e9);
        // Checked after counting, so the chunk that crosses the limit still counts toward the
        // rate.
        return elapsed < TIME_LIMIT_NANOS;
    }

    static HttpURLConnection open(String address) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // With both at 5 s, a server that stops answering makes the transfer throw instead of
        // holding the thread.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        return connection;
    }

    public double round(double value, int places) {
        // BigDecimal.valueOf works from the double's shortest decimal text, so round(2.345, 2)
        // gives 2.35 rather than 2.34.
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }
}
