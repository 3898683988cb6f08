/*
 * Runs the speed-test screen under Robolectric against the local SpeedTestServer, which each test
 * starts with its request log cleared. SpeedTestScreen.run drives whole runs by idling the main
 * looper while the background threads work. The failure cases point the service property at a port
 * whose socket has just been closed, so every request fails to connect. After each test the
 * property is restored and the screen finished.
 */
package com.raldator.wifi_speed_module.ui;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.time.Duration;

import speedtest.core.net.tools.ServerListLoader;
import stub.SpeedTestServer;

/**
 * Whole runs against the stand-in speed-test service, and the screen's answers when it is down.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestRunTest {
    /**
     * Read once when the test instance is created, before any test changes the property, so
     * closeScreen can put back the configured address.
     */
    private final String service = System.getProperty(ServerListLoader.SERVICE_PROPERTY);
    private WIFISpeedModuleActivity screen;

    @Before
    public void startService() throws Exception {
        SpeedTestServer.start();
        // Cleared so the assertions see only this test's requests.
        SpeedTestServer.requests.clear();
    }

    @After
    public void closeScreen() {
        System.setProperty(ServerListLoader.SERVICE_PROPERTY, service);
        if (screen != null) {
            screen.finish();
        }
    }

    private WIFISpeedModuleActivity open() {
        // setup takes the screen through create, start and resume, and the screen starts a run as
        // it opens.
        screen = Robolectric.buildActivity(WIFISpeedModuleActivity.class).setup().get();
        return screen;
    }

    private void serviceDown() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            // The try closes the socket at its end, leaving nothing listening on that port.
            System.setProperty(ServerListLoader.SERVICE_PROPERTY, "https://localhost:" + socket.getLocalPort());
        }
    }

    private static boolean isLoadStored() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("is_load", false);
    }

    @Test
    public void wholeRunTestsTheNearestServer() throws Exception {
        SpeedTestScreen.run(open(), false);
        assertTrue(SpeedTestScreen.finished(screen));
        // Both the upload post and the smallest download file reached the near server's folder.
        assertTrue(SpeedTestServer.requests.contains("/near/upload.php"));
        assertTrue(SpeedTestServer.requests.contains("/near/random350x350.jpg"));
        // No path under /far/ was requested, so only the nearest server was tested.
        assertFalse(SpeedTestServer.requests.stream().anyMatch(path -> path.startsWith("/far/")));
        assertNotEquals("0.00", screen.delayText.getText().toString());
        for (TextView value : new TextView[]{screen.delayText, screen.downloadText, screen.uploadText}) {
            // parseDouble throws on non-numeric text, so each field must end showing a number.
            Double.parseDouble(value.getText().toString());
        }
        assertTrue(Double.parseDouble(screen.downloadText.getText().toString()) > 0);
        assertTrue(Double.parseDouble(screen.uploadText.getText().toString()) > 0);
        assertNotNull(screen.pointer.getAnimation());
        assertNotNull(screen.downloadPointer.getAnimation());
        assertNotNull(screen.uploadPointer.getAnimation());
        // The is_load preference is written as true once a run ends.
        assertTrue(isLoadStored());
    }

    @Test
    public void startButtonRestartsOnlyAfterARun() throws Exception {
        // A run is already going after open, so the click below must leave the testing thread
        // unchanged.
        Thread first = open().testingThread;
        screen.startTestText.performClick();
        assertSame(first, screen.testingThread);
        SpeedTestScreen.run(screen, false);
        // After a finished run the click starts a new thread and puts the state text back to
        // scanning.
        screen.startTestText.performClick();
        assertTrue(screen.testing);
        assertNotSame(first, screen.testingThread);
        assertEquals(screen.getString(R.string.wifi_speed_module_scannering), screen.stateText.getText().toString());
        SpeedTestScreen.run(screen, false);
        assertTrue(SpeedTestScreen.finished(screen));
    }

    @Test
    public void serviceDownShowsTheToastEndsTheRunAndTheNextStartMakesANewLoader() throws Exception {
        serviceDown();
        ServerListLoader first = open().serverListLoader;
        // Up to 250 ticks of 100 ms real time; idle runs due tasks without moving the looper
        // clock, so only real work can end the run here.
        for (int tick = 0; tick < 250 && !SpeedTestScreen.finished(screen); tick++) {
            Thread.sleep(100);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals(screen.getString(R.string.wifi_speed_module_network_is_unstable), ShadowToast.getTextOfLatestToast());
        // A failed load clears the loader, and the next start creates a fresh one.
        assertNull(screen.serverListLoader);
        assertFalse(screen.testing);
        screen.startTestText.performClick();
        assertNotNull(screen.serverListLoader);
        assertNotSame(first, screen.serverListLoader);
    }

    @Test
    public void timeoutEndsTheRunWithStagesStillLoading() throws Exception {
        serviceDown();
        open();
        // Moves the looper clock 46 s past the screen's 45 s timeout without waiting in real time.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(46));
        for (TextView value : new TextView[]{screen.delayText, screen.downloadText, screen.uploadText}) {
            // No stage produced a result, so each value still shows 0.00.
            assertEquals("0.00", value.getText().toString());
        }
        assertTrue(SpeedTestScreen.finished(screen));
        assertFalse(screen.testing);
        // is_load is stored on a timed-out run as well.
        assertTrue(isLoadStored());
    }
}
