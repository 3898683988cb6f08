/*
 * Fetches six image files of growing size from the folder in turn, passing each read of up to 16
 * KB to RateTest.count. The run ends at the first read that finds the time limit passed. Any
 * failed connection or read throws out of transfer and ends the whole download.
 */
package speedtest.core.net.tools;

import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Downloads the service's random files (randomNxN.jpg) from a server's folder, smallest first,
 * until all are in or the time limit has passed.
 */
public class DownloadTest extends RateTest {
    private static final int[] SIZES = {350, 500, 750, 1000, 1500, 2000};

    private final String folderUrl;

    public DownloadTest(String folderUrl) {
        this.folderUrl = folderUrl;
    }

    @Override
    void transfer() throws Exception {
        byte[] buffer = new byte[CHUNK];
        for (int size : SIZES) {
            // The file name is appended directly, so folderUrl has to end with a slash;
            // ".../near/" gives ".../near/random350x350.jpg".
            HttpURLConnection connection = open(folderUrl + "random" + size + "x" + size + ".jpg");
            try (InputStream in = connection.getInputStream()) {
                for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                    if (!count(read)) {
                        return;
                    }
                }
            } finally {
                // Disconnecting in finally releases the connection whether the file was read to
                // its end, cut short by the time limit, or failed.
                connection.disconnect();
            }
        }
    }
}
