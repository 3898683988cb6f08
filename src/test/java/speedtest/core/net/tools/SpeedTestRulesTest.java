/*
 * Checks the network tools against a local HTTPS server started once and shared by every test:
 * ServerListLoader parses the location and server list, PingTest parses ping output from a stream,
 * and DownloadTest and UploadTest report rates. The load helper points the server at a temporary
 * list for one run and then restores the build's list. Each run here is synchronous, so the fields
 * are read only after run or readReplies returns.
 */
package speedtest.core.net.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import stub.SpeedTestServer;

/**
 * The rules the screen's run rests on: the service's XML, ping output, rates and rounding.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestRulesTest {
    /**
     * Folder on the local server that the download test reads its random files from.
     */
    private static final String FOLDER = "https://localhost:8080/near/";

    /**
     * Wraps the given server elements in settings/servers and runs a loader against them. With
     * null, the build's data file is used unchanged. The finally block restores stub.servers and
     * deletes the temporary file, so a failing run does not leak its list into later tests.
     */
    private static ServerListLoader load(String servers) throws Exception {
        // The loader asks the server for its config and list, so the server must be up first;
        // start() returns at once if it is already running.
        SpeedTestServer.start();
        String dataFile = System.getProperty("stub.servers");
        Path list = Files.createTempFile("servers", ".xml");
        try {
            if (servers != null) {
                Files.writeString(list, "<settings><servers>" + servers + "</servers></settings>");
                System.setProperty("stub.servers", list.toString());
            }
            ServerListLoader loader = new ServerListLoader();
            loader.run();
            return loader;
        } finally {
            System.setProperty("stub.servers", dataFile);
            Files.delete(list);
        }
    }

    @Test
    public void serverListLoadsOnlyWithALocationAndGoodServers() throws Exception {
        // With null, the expected values come from the build's data file and stub.client, not from
        // this test.
        ServerListLoader loader = load(null);
        assertTrue(loader.loaded);
        assertEquals(52.3906, loader.latitude, 1e-9);
        assertEquals(13.0645, loader.longitude, 1e-9);
        assertEquals("http://localhost:8080/far/upload.php", loader.serverUrls.get(0));
        assertEquals("52.5200", loader.serverDetails.get(1).get(0));
        assertEquals("13.4050", loader.serverDetails.get(1).get(1));
        assertEquals("1", loader.serverDetails.get(1).get(5));
        assertEquals("localhost:8080", loader.serverDetails.get(1).get(6));
        // An empty list, a server without a host attribute, and a latitude that is not a number
        // must each leave loaded false.
        assertFalse(load("").loaded);
        assertFalse(load("<server url=\"http://localhost:8080/a/upload.php\" lat=\"1\" lon=\"2\" id=\"1\"/>").loaded);
        assertFalse(load("<server url=\"http://localhost:8080/a/upload.php\" lat=\"north\" lon=\"2\" id=\"1\" host=\"h\"/>").loaded);
    }

    @Test
    public void pingAveragesTheRepliesThatCame() throws Exception {
        PingTest ping = new PingTest("localhost", 3);
        ping.readReplies(new ByteArrayInputStream(("PING localhost (127.0.0.1) 56(84) bytes of data.\n"
                + "64 bytes from localhost (127.0.0.1): icmp_seq=1 ttl=64 time=10.0 ms\n"
                + "64 bytes from localhost (127.0.0.1): icmp_seq=3 ttl=64 time=20.5 ms\n"
                + "3 packets transmitted, 2 received, 33% packet loss, time 2003ms\n").getBytes()));
        // instantRtt is the last reply's time, not the first one's.
        assertEquals(20.5, ping.instantRtt, 0);
        // The average is taken over the replies that came, (10.0 + 20.5) / 2 = 15.25, not over the
        // three packets sent.
        assertEquals(15.25, ping.averageRtt, 1e-9);
        // Reading again on the same object with no replies must give 0, so the earlier average is
        // not carried over.
        ping.readReplies(new ByteArrayInputStream("3 packets transmitted, 0 received, 100% packet loss, time 2040ms\n".getBytes()));
        assertEquals(0, ping.averageRtt, 0);
    }

    @Test
    public void ratesAreInMegabytesASecondAndZeroOnFailure() throws Exception {
        SpeedTestServer.start();
        DownloadTest download = new DownloadTest(FOLDER);
        // The timer covers the whole run, so bytes divided by this time is a lower bound on the
        // rate.
        long start = System.nanoTime();
        download.run();
        double seconds = (System.nanoTime() - start) / 1e9;
        // Sum of N*N bytes for each file size, 8,185,000 bytes, divided by 1,048,576 to give about
        // 7.806 megabytes.
        double megabytes = (350 * 350 + 500 * 500 + 750 * 750 + 1000 * 1000 + 1500 * 1500 + 2000 * 2000) / 1048576.0;
        assertTrue(download.finished);
        assertTrue(download.finalRate >= megabytes / seconds);
        // Binding port 0 picks a free port. Closing the socket leaves that port with no listener,
        // so connecting to it fails.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        DownloadTest missing = new DownloadTest("https://localhost:" + closed.getLocalPort() + "/near/");
        missing.run();
        // The path does not end in upload.php, so the server answers 404.
        UploadTest upload = new UploadTest("https://localhost:8080/near/nothing");
        upload.run();
        // A failed transfer must still set finished.
        assertTrue(missing.finished && upload.finished);
        assertEquals(0, missing.round(missing.finalRate, 2), 0);
        assertEquals(0, upload.round(upload.finalRate, 2), 0);
        // 1.005 is stored as slightly less than 1.005, so multiplying by 100 and using Math.round
        // would give 1.0. This expects 1.01.
        assertEquals(1.01, download.round(1.005, 2), 0);
        assertEquals(0, download.round(0.004, 2), 0);
    }
}
