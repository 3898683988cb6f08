/*
 * Runs the system ping command on its own thread and reads its merged output line by line, taking
 * the number after "time=" from each reply line. A failure to start or read the process is logged,
 * and averageRtt then stays 0. finished is set in every case, so a caller polling it never waits
 * forever.
 */
package speedtest.core.net.tools;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pings a host with the system ping command. instantRtt is the time of each reply in ms as it
 * comes, averageRtt the mean of the replies that came (0 when none did).
 */
public class PingTest extends Thread {
    /**
     * Matches both "time=12.3 ms" and "time=12.3ms"; lines that do not contain "time=", such as
     * headers, do not match.
     */
    private static final Pattern REPLY_TIME = Pattern.compile("time=([0-9.]+) ?ms");

    private final String host;
    private final int count;
    public volatile double instantRtt = 0;
    public volatile double averageRtt = 0;
    public volatile boolean finished = false;

    public PingTest(String host, int count) {
        this.host = host;
        this.count = count;
    }

    @Override
    public void run() {
        // With count 4 the command is ping -c 4 -w 6 host, so it ends after 6 seconds at most.
        try {
            // -w bounds the whole command when replies are lost.
            Process process = new ProcessBuilder("ping", "-c", String.valueOf(count), "-w", String.valueOf(count + 2), host)
                    .redirectErrorStream(true).start();
            // Error output is merged into this stream, so this one reader drains everything;
            // waitFor then only collects the exit once the output has ended.
            readReplies(process.getInputStream());
            process.waitFor();
        } catch (Exception e) {
            Log.e("PingTest", "Ping failed", e);
        }
        finished = true;
    }

    void readReplies(InputStream output) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(output));
        double total = 0;
        int replies = 0;
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            Matcher matcher = REPLY_TIME.matcher(line);
            if (matcher.find()) {
                // Overwritten by each reply, so a reader polling during the run sees the latest
                // round trip.
                instantRtt = Double.parseDouble(matcher.group(1));
                total += instantRtt;
                replies++;
            }
        }
        // Replies of 10.0, 20.0 and 30.0 ms leave averageRtt at 20.0 and instantRtt at 30.0.
        averageRtt = replies == 0 ? 0 : total / replies;
    }
}
