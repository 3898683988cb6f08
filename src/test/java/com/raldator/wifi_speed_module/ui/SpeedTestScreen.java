/*
 * Launches the screen under Robolectric with the local service running and drives it to the end of
 * a run. The main looper's clock advances 100 ms for each 100 ms slept, so the screen's delayed
 * work keeps pace with its background threads. The other tests reuse run and finished; start alone
 * prints what the screen shows. finished requires both the start button shown and the state text
 * equal to the finish string.
 */
package com.raldator.wifi_speed_module.ui;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stub.SpeedTestServer;

/**
 * The start: launches the speed-test screen the way its host does, with the stand-in speed-test
 * service running, keeps the main looper going in step with real time, and prints what the screen
 * shows as it changes until the run has finished. Run it with
 * {@code mvn -B test -Dtest=SpeedTestScreen}.
 */
@RunWith(RobolectricTestRunner.class)
public class SpeedTestScreen {
    @Test
    public void start() throws Exception {
        SpeedTestServer.start();
        run(Robolectric.buildActivity(WIFISpeedModuleActivity.class).setup().get(), true);
    }

    /**
     * Idles the main looper and advances its clock as real time passes, for at most a minute, until
     * the run has finished.
     */
    static void run(WIFISpeedModuleActivity screen, boolean show) throws InterruptedException {
        String shown = "";
        // 600 ticks of 100 ms cap a run at one minute; when the cap is reached the loop just
        // stops, and callers check finished themselves.
        for (int tick = 0; tick < 600 && !finished(screen); tick++) {
            Thread.sleep(100);
            // idleFor runs due tasks and also moves the clock, so timers the screen posted fire on
            // time.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            // A toast stays reported as the latest once shown, so every later line keeps it.
            String now = "type " + screen.networkTypeText.getText() + " | Wi-Fi " + screen.wifiNameText.getText()
                    + " | " + screen.stateText.getText() + " | delay " + value(screen.delayText)
                    + " | download " + value(screen.downloadText) + " | upload " + value(screen.uploadText)
                    + " | start button " + (screen.startTestText.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                    + (ShadowToast.getTextOfLatestToast() == null ? "" : " | toast " + ShadowToast.getTextOfLatestToast());
            // Prints only when the summary changes, so a steady state appears once.
            if (show && !now.equals(shown)) {
                System.out.println(now);
            }
            shown = now;
        }
    }

    static boolean finished(WIFISpeedModuleActivity screen) {
        // The start button is also shown before any run, so the finish text is needed too.
        return screen.startTestText.getVisibility() == View.VISIBLE
                && screen.stateText.getText().toString().equals(screen.getString(R.string.wifi_speed_module_scanner_finish));
    }

    private static String value(TextView text) {
        // A value field is hidden while its stage loads, so "loading" is printed instead of stale
        // text.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "loading";
    }
}
