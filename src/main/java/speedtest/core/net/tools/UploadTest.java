/*
 * Fills one 1 MB buffer with random bytes and posts it up to eight times, each as its own
 * fixed-length request, reporting every 16 KB write to RateTest.count. The time check is read only
 * between posts, so a post that has started is always sent in full. The reply is then read to its
 * end before disconnecting.
 */
package speedtest.core.net.tools;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Random;

/**
 * Posts random bytes to a server's upload URL, one block a request, until all blocks are sent or
 * the time limit has passed.
 */
public class UploadTest extends RateTest {
    private static final int POSTS = 8;
    /**
     * 1 << 20 is 1,048,576, exactly 64 chunks of 16384, so the inner loop never writes past the
     * buffer's end.
     */
    private static final int POST_BYTES = 1 << 20;

    private final String uploadUrl;

    public UploadTest(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    /**
     * Returns the same volatile field that readers may also read directly.
     */
    public double getInstantRate() {
        return instantRate;
    }

    @Override
    void transfer() throws Exception {
        byte[] data = new byte[POST_BYTES];
        new Random().nextBytes(data);
        boolean timeLeft = true;
        for (int post = 0; post < POSTS && timeLeft; post++) {
            HttpURLConnection connection = open(uploadUrl);
            try {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // The body is streamed as it is written instead of buffered, and exactly
                // POST_BYTES must be written, which the loop below does.
                connection.setFixedLengthStreamingMode(POST_BYTES);
                try (OutputStream out = connection.getOutputStream()) {
                    for (int offset = 0; offset < POST_BYTES; offset += CHUNK) {
                        out.write(data, offset, CHUNK);
                        // Overwritten by every chunk, so only the last chunk's check decides
                        // whether another post begins.
                        timeLeft = count(CHUNK);
                    }
                }
                // getInputStream throws for an HTTP error status, so a rejected post fails the
                // whole transfer.
                try (InputStream in = connection.getInputStream()) {
                    while (in.read(data, 0, CHUNK) != -1) {
                        // The service answers the size it read; nothing here needs it.
                    }
                }
            } finally {
                connection.disconnect();
            }
        }
    }
}
