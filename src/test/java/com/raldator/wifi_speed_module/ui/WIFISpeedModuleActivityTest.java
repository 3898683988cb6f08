/*
 * Checks the speed-test screen's wiring under Robolectric, with each test opening a fresh screen.
 * It covers the views, the keep-screen-on flag, the registered Wi-Fi receiver and touch dimming,
 * plus the back button. It also checks the dials' value-to-angle mapping, the network label taken
 * from the active network and the Wi-Fi name shown on resume. Finally it checks the FrameData and
 * FrameTag getters. open finishes any earlier screen first, so only the last one opened is still
 * running.
 */
package com.raldator.wifi_speed_module.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import androidx.constraintlayout.widget.ConstraintLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import app.frame.FrameData;
import app.frame.FrameTag;

@RunWith(RobolectricTestRunner.class)
public class WIFISpeedModuleActivityTest {
    private WIFISpeedModuleActivity screen;

    private WIFISpeedModuleActivity open() {
        // Tests that open several screens rely on this to stop each earlier screen's testing
        // thread.
        closeScreen();
        screen = Robolectric.buildActivity(WIFISpeedModuleActivity.class).setup().get();
        return screen;
    }

    @After
    public void closeScreen() {
        // A finishing screen stops its testing thread.
        if (screen != null) {
            screen.finish();
        }
    }

    @Test
    public void opensWithItsViewsAndStartsTheTest() {
        open();
        for (View view : new View[]{screen.backButton, screen.networkTypeText, screen.stateText, screen.wifiNameText,
                screen.dashboardView, screen.pointer, screen.pingLoading, screen.downloadLoading, screen.uploadLoading,
                screen.delayText, screen.downloadText, screen.downloadDashboard, screen.downloadPointer,
                screen.uploadPointer, screen.uploadDashboard, screen.uploadText, screen.delayFore, screen.downloadFore,
                screen.uploadFore, screen.startTestText, screen.findViewById(R.id.iv_screen)}) {
            assertNotNull(view);
        }
        assertTrue(screen.findViewById(R.id.csl_upload_speed) instanceof ConstraintLayout);
        // The spacer is 0 high in the layout; the screen sizes it to the status bar.
        assertTrue(screen.findViewById(R.id.iv_screen).getLayoutParams().height > 0);
        // Set so the display stays on during a run.
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The screen's own receiver must be registered for the Wi-Fi state action.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)).contains(screen.wifiReceiver));
        for (View button : new View[]{screen.backButton, screen.startTestText}) {
            // A press at (1, 1) goes through the click-effect listener; an alpha of 0.5 shows it
            // was attached to both buttons.
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            assertEquals(0.5f, button.getAlpha(), 0);
        }
        assertTrue(screen.testing);
        assertNotNull(screen.serverListLoader);
        // A run starts on open: state text scanning, start button hidden.
        assertEquals(screen.getString(R.string.wifi_speed_module_scannering), screen.stateText.getText().toString());
        assertEquals(View.INVISIBLE, screen.startTestText.getVisibility());
    }

    @Test
    public void backClosesTheScreen() {
        open().backButton.performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void speedToAngleMapsEachStretchOfTheDial() {
        // From 350 to 500 the dial climbs 36 degrees and from 500 to 550 another 12. From 550 to
        // 700 it climbs 24 degrees per 25 units, and from 700 to 950 24 degrees per 125 units, up
        // to 240.
        int[][] valueToAngle = {{350, 0}, {500, 36}, {550, 48}, {575, 72}, {600, 96}, {625, 120}, {650, 144},
                {675, 168}, {700, 192}, {825, 216}, {950, 240}};
        for (int[] pair : valueToAngle) {
            // The value is the failure message; angles may differ by 0.01.
            assertEquals(pair[0] + "", pair[1], WIFISpeedModuleActivity.speedToAngle(null, pair[0]), 0.01);
        }
    }

    @Test
    public void connectionTypeLabelFollowsTheActiveNetwork() {
        WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        // Wi-Fi is turned off first so the labels come from the active network's type and subtype.
        wifi.setWifiEnabled(false);
        assertEquals("WIFI:", label(ConnectivityManager.TYPE_WIFI, 0, null));
        assertEquals("2G", label(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE, "EDGE"));
        assertEquals("3G", label(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS, "UMTS"));
        assertEquals("4G", label(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, "LTE"));
        assertEquals("5G", label(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_NR, "NR"));
        // TD-SCDMA is labelled 3G, while IWLAN shows its own name.
        assertEquals("3G", label(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_TD_SCDMA, "TD-SCDMA"));
        assertEquals("IWLAN", label(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_IWLAN, "IWLAN"));
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // With no active network the label reads "unknow", exactly as the screen shows it.
        assertEquals("unknow", open().networkTypeText.getText().toString());
        // startTesting shows Wi-Fi whenever the system Wi-Fi manager is enabled.
        wifi.setWifiEnabled(true);
        assertEquals("WIFI:", label(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, "LTE"));
    }

    private String label(int type, int subtype, String subtypeName) {
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subtype, true,
                NetworkInfo.State.CONNECTED);
        // Sets both the subtype number and its name on the network.
        network.setSubtype(subtype, subtypeName);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
        // Each call opens a new screen, since the label is set when the screen starts.
        return open().networkTypeText.getText().toString();
    }

    @Test
    public void wifiNameShowsOnResumeWhenConnected() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(info).setSupplicantState(SupplicantState.SCANNING);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager.class)).setConnectionInfo(info);
        // The same WifiInfo is changed between opens; a scanning supplicant shows no name, and a
        // completed one shows the SSID.
        assertEquals("", open().wifiNameText.getText().toString());
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        assertEquals("Home", open().wifiNameText.getText().toString());
        // The screen registers itself as all three listeners on the shared manager.
        assertSame(screen, screen.wifiManager.wifiStateListener);
        assertSame(screen, screen.wifiManager.scanResultListener);
        assertSame(screen, screen.wifiManager.connectionListener);
    }

    @Test
    public void frameDataIsReadBackByItsGetters() {
        FrameData data = new FrameData();
        data.values = new int[]{1, 2};
        data.count = 5;
        data.title = "t";
        data.kind = 3;
        FrameTag tag = new FrameTag();
        tag.version = 2;
        tag.label = "l";
        assertEquals(2, data.getValues()[1]);
        assertEquals(5, data.getCount());
        assertEquals("t", data.getTitle());
        // getType returns what was put in kind.
        assertEquals(3, data.getType());
        assertEquals(2, tag.getVersion());
        assertEquals("l", tag.getLabel());
    }
}
