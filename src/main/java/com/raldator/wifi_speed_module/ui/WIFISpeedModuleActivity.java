/*
 * Runs a network speed test screen. Setup labels the current connection type and starts a test,
 * resume shows the connected Wi-Fi name and makes this screen the shared Wi-Fi manager's listener,
 * and the start button runs the test again. Each run starts a background thread that waits for a
 * server list, picks the nearest server by distance, then runs ping, download and upload one after
 * another; it polls them and posts gauge and pointer updates through runOnUiThread. A 45-second
 * timer bounds the run: its finish step resets the gauges and sets stopRequested, which the
 * polling loop checks. The testing flag blocks a second run until one of the two end paths clears
 * it.
 */
package com.raldator.wifi_speed_module.ui;

import android.content.Context;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.raldator.wifi_speed_module.ui.util.WIFIDetailTypeWiFiManager;
import com.raldator.wifi_speed_module.ui.view.WIFISpeedModuleCircularZoomLoadingAnim;
import com.raldator.wifi_speed_module.ui.view.WIFISpeedModuleDashboardView;
import com.raldator.wifi_speed_module.ui.view.WIFISpeedModuleDashboardView2;
import com.raldator.wifi_speed_module.ui.view.WIFISpeedModuleDashboardViewBlue;
import com.raldator.zh.bafenyilib.base.BFYBaseActivity;
import com.raldator.zh.bafenyilib.util.PreferenceUtil;

import speedtest.core.net.tools.BaseWiFiManager;
import speedtest.core.net.tools.ConnectionListener;
import speedtest.core.net.tools.DownloadTest;
import speedtest.core.net.tools.PingTest;
import speedtest.core.net.tools.ScanResultListener;
import speedtest.core.net.tools.ServerListLoader;
import speedtest.core.net.tools.UploadTest;
import speedtest.core.net.tools.ViewUtils;
import speedtest.core.net.tools.WifiStateListener;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class WIFISpeedModuleActivity extends BFYBaseActivity implements WifiStateListener, ScanResultListener, ConnectionListener {
    public ImageView backButton;
    public TextView networkTypeText;
    public TextView stateText;
    public TextView wifiNameText;
    /**
     * True from the moment a run is set up until the timeout step or the final UI step clears it;
     * startTesting returns at once while it is set, so taps on start during a run do nothing.
     */
    public boolean testing;
    public WIFISpeedModuleCircularZoomLoadingAnim pingLoading;
    public WIFISpeedModuleCircularZoomLoadingAnim downloadLoading;
    public WIFISpeedModuleCircularZoomLoadingAnim uploadLoading;
    public TextView delayText;
    public TextView downloadText;
    public ImageView delayFore;
    public ImageView downloadFore;
    public ImageView uploadFore;
    public TextView uploadText;
    public ImageView pointer;
    public ImageView downloadPointer;
    public ImageView uploadPointer;
    public RotateAnimation pointerAnimation;
    /**
     * Static, so the value survives into a new instance of this screen; it holds the angle the
     * next pointer animation rotates to, computed and clamped to 240 on the UI thread.
     */
    public static int targetAngle;
    /**
     * Shared by the ping, download and upload pointers: whichever pointer animates next starts
     * from the angle the previous animation ended on, even when that animation moved a different
     * pointer.
     */
    public static int lastAngle;
    /**
     * Built and started once and then reused by later runs, so a loaded server list is not fetched
     * again; the testing thread sets it to null when the list does not load in time, so the next
     * run builds a fresh one.
     */
    public ServerListLoader serverListLoader = null;
    /**
     * The polling loop keeps running, and each posted UI step acts, only while this is non-null.
     */
    public Thread testingThread;

    /**
     * Each of these three flags is set true while its gauge is being fed live samples, and false
     * once a result or a "0.00" placeholder replaces its spinner.
     */
    public boolean pingActive = false;
    public boolean downloadActive = false;
    public boolean uploadActive = false;
    /**
     * Formats with at most two decimals and drops trailing zeros, e.g. 12.3456 becomes "12.35" and
     * 12.5 becomes "12.5".
     */
    public final DecimalFormat decimalFormat = new DecimalFormat("#.##");
    /**
     * Replaced with an empty set at each run start; the nearest-server search skips any server
     * whose detail entry at index 5 is in this set.
     */
    public HashSet<String> failedServers;
    /**
     * The timer of the current run; the testing thread also calls its finish step directly to end
     * a run early, and the final UI step cancels it.
     */
    public CountDownTimer timeoutTimer = null;
    /**
     * Set by the timeout's finish step on the UI thread and read by the polling loop, which breaks
     * out on its next pass; it is cleared at each run start.
     */
    public boolean stopRequested = false;
    public TextView startTestText;
    public WIFISpeedModuleDashboardView2 dashboardView;
    public WIFISpeedModuleDashboardView downloadDashboard;
    public WIFISpeedModuleDashboardViewBlue uploadDashboard;

    /**
     * Shared instance from getInstance; this screen installs itself in the instance's three
     * listener slots on resume.
     */
    public WIFIDetailTypeWiFiManager wifiManager;
    /**
     * Registered in setup and unregistered in onDestroy; unregistering a receiver that is not
     * registered throws IllegalArgumentException, so each registration must be matched by exactly
     * one unregister.
     */
    public WIFIDetailTypeWiFiManager.WiFiNetworkBroadcastReceiver wifiReceiver;


    @Override
    public void onPrepareCreate() {

    }

    @Override
    public int getBaseLayout() {
        return R.layout.activity_wifi_speed_module;
    }

    @Override
    public void initBaseView(Bundle savedInstanceState) {
        // Keeps the display on while this window is visible, so the screen does not sleep during a
        // test that can last up to 45 seconds.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ViewUtils.adaptScreen(this, findViewById(R.id.iv_screen));
        setSwipeBackEnable(false);
        backButton = findViewById(R.id.iv_back);
        networkTypeText = findViewById(R.id.tv_network_type);
        stateText = findViewById(R.id.tv_state);
        wifiNameText = findViewById(R.id.tv_wifi_name);
        dashboardView = findViewById(R.id.mDashboardView);
        pointer = findViewById(R.id.iv_point);
        pingLoading = findViewById(R.id.circularzoom);
        downloadLoading = findViewById(R.id.circularzoom_1);
        uploadLoading = findViewById(R.id.circularzoom_2);
        delayText = findViewById(R.id.tv_delay_number);
        downloadText = findViewById(R.id.tv_download_number);
        ConstraintLayout delayConstraintLayout = findViewById(R.id.csl_delay);
        ConstraintLayout downloadConstraintLayout = findViewById(R.id.csl_download_speed);
        ConstraintLayout uploadConstraintLayout = findViewById(R.id.csl_upload_speed);
        downloadDashboard = findViewById(R.id.dashboard_download);
        downloadPointer = findViewById(R.id.iv_point_download);
        uploadPointer = findViewById(R.id.iv_point_upload);
        uploadDashboard = findViewById(R.id.dashboard_upload);
        uploadText = findViewById(R.id.tv_upload_number);
        delayFore = findViewById(R.id.iv_delay_fore);
        downloadFore = findViewById(R.id.iv_download_fore);
        uploadFore = findViewById(R.id.iv_upload_fore);
        startTestText = findViewById(R.id.tv_start_test_speed);

        // The application context is passed to the shared manager, not this activity.
        wifiManager = WIFIDetailTypeWiFiManager.getInstance(getApplicationContext());

        wifiReceiver = new WIFIDetailTypeWiFiManager.WiFiNetworkBroadcastReceiver();

        // Sends scan results, Wi-Fi on/off changes, network state changes and supplicant state and
        // connection changes to the receiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION);
        registerReceiver(wifiReceiver, intentFilter);

        // Picks the label for the type field from the active network: "WIFI:" for Wi-Fi and a
        // generation label for mobile. It stays "unknow" when there is no connected network or its
        // type is neither of these.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        String networkStr = "unknow";
        if (activeNetInfo != null && activeNetInfo.isConnected()) {
            if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                networkStr = "WIFI:";
            } else if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                String subtypeName = activeNetInfo.getSubtypeName();
                Log.e("cocos2d-x", "Network getSubtypeName : " + subtypeName);

                // Maps the mobile subtype to a generation, e.g. NETWORK_TYPE_LTE gives "4G" and
                // NETWORK_TYPE_HSPA gives "3G".
                int networkType = activeNetInfo.getSubtype();
                switch (networkType) {
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                        networkStr = "2G";
                        break;

                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                        networkStr = "3G";
                        break;

                    case TelephonyManager.NETWORK_TYPE_LTE:
                        networkStr = "4G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_NR:
                        networkStr = "5G";
                        break;
                    default:
                        // An unlisted subtype is still labelled "3G" when its name is TD-SCDMA,
                        // WCDMA or CDMA2000 in any letter case; any other name is shown as
                        // reported.
                        if (subtypeName.equalsIgnoreCase("TD-SCDMA") || subtypeName.equalsIgnoreCase("WCDMA") || subtypeName.equalsIgnoreCase("CDMA2000")) {
                            networkStr = "3G";
                        } else {
                            networkStr = subtypeName;
                        }
                        break;
                }
                Log.e("cocos2d-x", "Network getSubtype : " + networkType);
            } else {
                networkStr = "unknow";
            }
        }
        Log.e("cocos2d-x", "Network Type : " + networkStr);
        networkTypeText.setText(networkStr);


        // Runs a test as soon as the screen opens; it needs every view found above to be assigned
        // first.
        startTesting();
        // Method references route taps to the private handlers at the end of the class.
        backButton.setOnClickListener(this::onBackClick);
        startTestText.setOnClickListener(this::onStartClick);
        ViewUtils.addClickEffect(backButton);
        ViewUtils.addClickEffect(startTestText);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the timeout so its onFinish does not post UI work after the screen is destroyed.
        // The testing thread stops posting once isFinishing() is true. The receiver and the
        // shared manager's listeners are released, so neither holds on to this activity. The
        // listeners are left alone when a newer screen has already set itself on resume.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        unregisterReceiver(wifiReceiver);
        if (wifiManager.wifiStateListener == this) {
            wifiManager.wifiStateListener = null;
            wifiManager.scanResultListener = null;
            wifiManager.connectionListener = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the SSID only when the supplicant state is COMPLETED, meaning association has
        // finished; otherwise the label keeps its previous text.
        if (wifiManager != null) {
            if (BaseWiFiManager.systemWifiManager != null) {
                WifiInfo wifiInfo = BaseWiFiManager.systemWifiManager.getConnectionInfo();
                if (wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
                    // WifiInfo reports a UTF-8 SSID wrapped in double quotes, so the quotes are
                    // stripped and a network named Home is shown as Home rather than with quotes.
                    wifiNameText.setText(wifiInfo.getSSID().replace("\"", ""));
                }
            }
        }
        // Restores the shared manager if it was not set, before this screen installs itself as its
        // listener.
        if (wifiManager == null) {
            wifiManager = WIFIDetailTypeWiFiManager.getInstance(getApplicationContext());
        }
        // The most recently resumed screen owns all three listener slots; onDestroy clears them
        // only while this screen still holds them.
        wifiManager.wifiStateListener = this;
        wifiManager.scanResultListener = this;
        wifiManager.connectionListener = this;

    }

    public void startTesting() {
        Log.e("342142341", "startTesting:1 ");
        // No run is started once the screen is finishing, since nothing would be left to show the
        // results.
        if (isFinishing()) {
            return;
        }
        if (testing) {
            return;
        }
        // Cleared here so a stop that an earlier run's timeout requested does not end this run on
        // its first loop pass.
        stopRequested = false;
        // Caps the whole run at 45 seconds, ticking once a second; the ticks do nothing and only
        // the finish step matters.
        timeoutTimer = new CountDownTimer(45000, 1000) {
            public void onFinish() {
                // The testing thread also calls onFinish directly, so the reset is always posted
                // to the UI thread, whichever thread calls it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        // Set first, so the polling loop breaks on its next pass; if testing is
                        // already false, the rest is skipped because the final step has already
                        // reset the screen.
                        stopRequested = true;
                        if (!testing) {
                            return;
                        }
                        // A gauge whose spinner is still visible never got a result, so it shows
                        // "0.00" instead.
                        if (pingLoading.getVisibility() == View.VISIBLE) {
                            pingActive = false;
                            pingLoading.setVisibility(View.INVISIBLE);
                            delayText.setVisibility(View.VISIBLE);
                            delayText.setText("0.00");
                        }
                        if (downloadLoading.getVisibility() == View.VISIBLE) {
                            downloadActive = false;
                            downloadLoading.setVisibility(View.INVISIBLE);
                            downloadText.setVisibility(View.VISIBLE);
                            downloadText.setText("0.00");
                        }
                        if (uploadLoading.getVisibility() == View.VISIBLE) {
                            uploadActive = false;
                            uploadLoading.setVisibility(View.INVISIBLE);
                            uploadText.setVisibility(View.VISIBLE);
                            uploadText.setText("0.00");
                        }
                        // Clearing the flag and showing the start button again allow a new run.
                        testing = false;
                        startTestText.setVisibility(View.VISIBLE);
                        stateText.setText(getString(R.string.wifi_speed_module_scanner_finish));
                        pingLoading.stopAnim();
                        downloadLoading.stopAnim();
                        uploadLoading.stopAnim();
                        uploadActive = false;
                        // Writes the same "is_load" preference value that the normal end step
                        // writes.
                        PreferenceUtil.put("is_load",true);
                    }
                });
            }

            public void onTick(long millisUntilFinished) {
            }
        };
        timeoutTimer.start();
        // Puts every gauge into its loading state and hides the start button until the run ends.
        startTestText.setVisibility(View.INVISIBLE);
        stateText.setText(getString(R.string.wifi_speed_module_scannering));
        pingLoading.startAnim();
        pingLoading.setVisibility(View.VISIBLE);
        delayText.setVisibility(View.INVISIBLE);
        downloadLoading.startAnim();
        downloadLoading.setVisibility(View.VISIBLE);
        downloadText.setVisibility(View.INVISIBLE);
        uploadLoading.startAnim();
        uploadLoading.setVisibility(View.VISIBLE);
        uploadText.setVisibility(View.INVISIBLE);
        failedServers = new HashSet<>();
        // Set before the thread starts, so a tap that arrives while the thread is starting up is
        // ignored.
        testing = true;
        Log.e("342142341", "startTesting:2");
        Log.e("342142341", "startTesting: 3");
        // Only a newly built loader is started; a reused one already holds its list.
        if (serverListLoader == null) {
            serverListLoader = new ServerListLoader();
            serverListLoader.start();
        }
        Log.e("342142341", "startTesting: 4");
        // systemWifiManager is a static field of the library base class and may be null; when it
        // is null or Wi-Fi is off, the label keeps the text chosen in setup.
        WifiManager systemWifiManager = BaseWiFiManager.systemWifiManager;
        boolean isWifiEnabled = systemWifiManager != null && systemWifiManager.isWifiEnabled();

        if (isWifiEnabled) {
            networkTypeText.setText("WIFI:");
        }
        // Only the delay foreground is shown at start; the ping and download result steps later
        // hand it on to download and then to upload, marking the phase in progress.
        delayFore.setVisibility(View.VISIBLE);
        downloadFore.setVisibility(View.GONE);
        uploadFore.setVisibility(View.GONE);
        pingLoading.setVisibility(View.VISIBLE);
        downloadLoading.setVisibility(View.VISIBLE);
        uploadLoading.setVisibility(View.VISIBLE);
        delayText.setVisibility(View.INVISIBLE);
        downloadText.setVisibility(View.INVISIBLE);
        uploadText.setVisibility(View.INVISIBLE);

        testingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.e("34214234", "startTesting: 2");
                // 150 retries at 100 ms each: waits about 15 s for the server list. On timeout the
                // loader is dropped, so the next start creates and starts a new one, and the run
                // ends at once through the timeout's UI step.
                int retries = 150;
                while (!serverListLoader.loaded) {
                    retries--;
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ignored) {

                    }
                    if (retries <= 0) {
                        if (isFinishing()) {
                            return;
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.wifi_speed_module_network_is_unstable), Toast.LENGTH_LONG).show();
                            }
                        });
                        serverListLoader = null;
                        timeoutTimer.cancel();
                        // Ends the run now rather than after the rest of the 45 seconds: cancel
                        // stops the timer from firing later, and the direct call posts the reset
                        // to the UI thread.
                        timeoutTimer.onFinish();
                        return;
                    }

                }
                Log.e("34214234", "startTesting: 3");
                // Servers are keyed by index; each detail list holds the latitude at 0, the
                // longitude at 1, the key checked against failed servers at 5 and the ping host at
                // 6.
                HashMap<Integer, String> servers = serverListLoader.serverUrls;
                HashMap<Integer, List<String>> serversInfo = serverListLoader.serverDetails;
                double lat = serverListLoader.latitude;
                double lng = serverListLoader.longitude;

                // The starting minimum: only a server closer than this can be chosen, and if none
                // is, nearestIndex stays 0.
                double minDistance = 1.9349458E7D;
                int nearestIndex = 0;
                // Location.distanceTo returns meters, so this picks the server closest to the
                // loader's coordinates; e.g. of servers 120 km and 800 km away the first wins. On
                // a tie the server met first in map order is kept, because the comparison is
                // strict. An unparsable coordinate throws NumberFormatException out of run().
                for (int index : servers.keySet()) {
                    if (failedServers.contains(serversInfo.get(index).get(5))) {
                        continue;
                    }
                    Location locA = new Location("Source");
                    locA.setLatitude(lat);
                    locA.setLongitude(lng);
                    List<String> serverInfo = serversInfo.get(index);
                    Location locB = new Location("Dest");
                    locB.setLatitude(Double.parseDouble(serverInfo.get(0)));
                    locB.setLongitude(Double.parseDouble(serverInfo.get(1)));
                    double distance = locA.distanceTo(locB);
                    if (minDistance > distance) {
                        minDistance = distance;
                        nearestIndex = index;
                    }
                }
                Log.e("34214234", "startTesting:4 ");
                // Skips building the tests when the screen is closing.
                if (isFinishing() || testingThread == null) {
                    return;
                }
                Log.e("34214234", "startTesting:5 ");
                // The server URL is switched to HTTPS before the test URLs are built from it.
                String server = servers.get(nearestIndex).replace("http://", "https://");
                List<String> nearestServer = serversInfo.get(nearestIndex);
                // Without details for the chosen server no test can be built. The user gets the
                // unstable-network toast and the run ends through the timeout's UI step.
                if (nearestServer == null) {
                    if (isFinishing()) {
                        return;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.wifi_speed_module_network_is_unstable), Toast.LENGTH_LONG).show();
                        }
                    });
                    timeoutTimer.cancel();
                    timeoutTimer.onFinish();
                    return;
                }

                if (isFinishing()) {
                    return;
                }
                // Sets the three result texts to zero placeholders before sampling begins; the
                // spinners still cover them until each phase reports.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing() || testingThread == null) {
                            return;
                        }
                        delayText.setText("0ms");
                        downloadText.setText("0MB/s");
                        uploadText.setText("0MB/s");
                    }
                });

                // Each loop pass appends the sample it reads for the phase in progress.
                ArrayList<Double> pingRates = new ArrayList<>();
                ArrayList<Double> downloadRates = new ArrayList<>();
                ArrayList<Double> uploadRates = new ArrayList<>();
                // The finished flags are copied from the tests at the end of each pass, after the
                // UI steps. So a phase's final display is posted on the pass after its test
                // reports finished, and the next phase starts on that same pass.
                boolean pingTestStarted = false;
                boolean pingTestFinished = false;
                boolean downloadTestStarted = false;
                boolean downloadTestFinished = false;
                boolean uploadTestStarted = false;
                boolean uploadTestFinished = false;
                // The ping host is detail entry 6 with every ":8080" removed.
                PingTest ping = new PingTest(nearestServer.get(6).replace(":8080", ""), 3);
                // The download URL is the server URL with its last path segment removed, keeping
                // the slash before it; String.replace removes every occurrence of that segment's
                // text. Upload uses the full URL.
                String[] urlParts = server.split("/");
                String downloadServer = server.replace(urlParts[urlParts.length - 1], "");
                DownloadTest download = new DownloadTest(downloadServer);
                UploadTest upload = new UploadTest(server);
                // Each pass starts any phase whose predecessor has finished, posts current samples
                // or results, and leaves the loop when all three are done or a stop was requested.
                // Then it refreshes the finished flags and sleeps.
                while (testingThread != null) {
                    if (!pingTestStarted) {
                        ping.start();
                        pingTestStarted = true;
                    }
                    if (pingTestFinished && !downloadTestStarted) {
                        download.start();
                        downloadTestStarted = true;
                    }
                    if (downloadTestFinished && !uploadTestStarted) {
                        upload.start();
                        uploadTestStarted = true;
                    }
                    if (pingTestFinished) {
                        Log.e("34214234", "startTesting:6 ");
                        // An average of 0 counts as a failed ping: nothing is posted, and the
                        // delay spinner stays until a later step replaces it with "0.00".
                        if (ping.averageRtt == 0) {
                            Log.e("34214234", "startTesting:00 ");
                            System.out.println("Ping error...");
                        } else {
                            if (isFinishing()) {
                                return;
                            }
                            // Posted on every pass after ping ends, not once, so the final delay
                            // value is applied again while the later phases run.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isFinishing() || testingThread == null) {
                                        return;
                                    }
                                    Log.e("34214234", "startTesting:7 ");
                                    pingActive = false;
                                    pingLoading.setVisibility(View.GONE);
                                    delayText.setVisibility(View.VISIBLE);
                                    delayText.setText(decimalFormat.format(ping.averageRtt));

                                    delayFore.setVisibility(View.GONE);
                                    downloadFore.setVisibility(View.VISIBLE);
                                }
                            });

                        }
                    } else {
                        // While ping runs, its current round-trip time is sampled and drives the
                        // delay text, dashboard and pointer.
                        pingRates.add(ping.instantRtt);
                        if (isFinishing()) {
                            return;
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (isFinishing() || testingThread == null) {
                                    return;
                                }
                                if (!pingActive) {
                                    Log.e("34214234", "startTesting:8 ");
                                    pingActive = true;
                                }
                                // Ping maps to a dashboard value of rtt/200*600+350 and then to an
                                // angle; e.g. 40 ms gives 470, and (470-350)*0.24 = 28.8,
                                // truncated to 28. The pointer never turns past 240.
                                targetAngle = (int) (ping.instantRtt / 200.0 * 600.0 + 350.0);
                                targetAngle = (int) speedToAngle(WIFISpeedModuleActivity.this, targetAngle);
                                if (targetAngle > 240) {
                                    targetAngle = 240;
                                }
                                // The gauge value is capped at 950, and a reading that maps to
                                // exactly 350, such as 0 ms, is not sent to the dashboard.
                                int pingAngle = (int) (ping.instantRtt / 200.0 * 600.0 + 350.0);
                                if (pingAngle > 950) {
                                    pingAngle = 950;
                                }
                                if (pingAngle != 350) {
                                    dashboardView.setCreditValue(pingAngle);
                                }
                                // Rotates about the view's center, starting from the last angle;
                                // fill-after keeps the pointer at the end angle once the 100 ms
                                // animation is over.
                                pointerAnimation = new RotateAnimation(lastAngle, targetAngle, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
                                pointerAnimation.setInterpolator(new LinearInterpolator());
                                pointerAnimation.setFillAfter(true);
                                pointerAnimation.setDuration(100);
                                pointer.startAnimation(pointerAnimation);
                                // Recorded on the UI thread with the angle just animated to, so
                                // the next animation starts from there.
                                lastAngle = targetAngle;
                                delayText.setText(decimalFormat.format(ping.instantRtt));
                            }
                        });
                    }
                    if (pingTestFinished) {
                        if (downloadTestFinished) {
                            // A download rate that rounds to 0 at two decimals counts as failed
                            // and posts nothing, leaving the spinner until the upload or timeout
                            // step shows "0.00".
                            if (download.round(download.finalRate, 2) == 0) {
                                System.out.println("Download error...");
                            } else {
                                if (isFinishing()) {
                                    return;
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isFinishing() || testingThread == null) {
                                            return;
                                        }
                                        downloadActive = false;
                                        // A failed ping left its spinner up, so "0.00" replaces it
                                        // here.
                                        if (pingLoading.getVisibility() == View.VISIBLE) {
                                            pingActive = false;
                                            pingLoading.setVisibility(View.INVISIBLE);
                                            delayText.setVisibility(View.VISIBLE);
                                            delayText.setText("0.00");
                                        }
                                        downloadLoading.setVisibility(View.GONE);
                                        downloadText.setVisibility(View.VISIBLE);
                                        downloadText.setText(decimalFormat.format(download.round(download.finalRate, 2)));

                                        delayFore.setVisibility(View.GONE);
                                        downloadFore.setVisibility(View.GONE);
                                        uploadFore.setVisibility(View.VISIBLE);
                                    }
                                });

                            }
                        } else {
                            Log.e("234141221", "run:4 ");
                            // While download runs, its current rate is sampled on each pass.
                            downloadRates.add(download.instantRate);
                            if (isFinishing()) {
                                return;
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isFinishing() || testingThread == null) {
                                        return;
                                    }
                                    downloadActive = true;
                                    // Download uses rate/10*600+350; e.g. a rate of 5 gives 650,
                                    // and speedToAngle takes the 600 to 650 segment:
                                    // (650-600)*0.96+96 = 144 degrees.
                                    targetAngle = (int) (download.instantRate / 10.0 * 600.0 + 350.0);
                                    targetAngle = (int) speedToAngle(WIFISpeedModuleActivity.this, targetAngle);
                                    if (targetAngle > 240) {
                                        targetAngle = 240;
                                    }
                                    int angle = (int) (download.instantRate / 10.0 * 600.0 + 350.0);
                                    if (angle > 950) {
                                        angle = 950;
                                    }
                                    downloadDashboard.setCreditValue(angle);
                                    pointerAnimation = new RotateAnimation(lastAngle, targetAngle, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
                                    pointerAnimation.setInterpolator(new LinearInterpolator());
                                    pointerAnimation.setFillAfter(true);
                                    pointerAnimation.setDuration(100);
                                    downloadPointer.startAnimation(pointerAnimation);
                                    lastAngle = targetAngle;
                                    Log.e("234141221", "run:5 ");
                                }
                            });
                        }
                    }
                    if (downloadTestFinished) {
                        if (uploadTestFinished) {
                            // Once upload finishes, nothing more is posted for it: a zero result
                            // only logs, and the last live sample stays on the gauge.
                            if (upload.round(upload.finalRate, 2) == 0) {
                                System.out.println("Upload error...");
                            }
                        } else {
                            // While upload runs, its current rate is sampled on each pass.
                            uploadRates.add(upload.getInstantRate());
                            if (isFinishing()) {
                                return;
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    if (isFinishing() || testingThread == null) {
                                        return;
                                    }
                                    uploadActive = true;
                                    // The upload phase replaces any spinner that the earlier
                                    // phases left visible with "0.00".
                                    if (pingLoading.getVisibility() == View.VISIBLE) {
                                        pingActive = false;
                                        pingLoading.setVisibility(View.INVISIBLE);
                                        delayText.setVisibility(View.VISIBLE);
                                        delayText.setText("0.00");
                                    }
                                    if (downloadLoading.getVisibility() == View.VISIBLE) {
                                        downloadActive = false;
                                        downloadLoading.setVisibility(View.INVISIBLE);
                                        downloadText.setVisibility(View.VISIBLE);
                                        downloadText.setText("0.00");
                                    }
                                    uploadLoading.setVisibility(View.INVISIBLE);
                                    uploadText.setVisibility(View.VISIBLE);
                                    uploadText.setText(decimalFormat.format(upload.getInstantRate()));
                                    // Here the uncapped value goes into speedToAngle and only the
                                    // resulting angle is clamped; e.g. a rate of 20 gives 1550,
                                    // and (1550-700)*0.192+192 = 355.2 is clamped to 240, while
                                    // the dashboard gets 950.
                                    int angle = (int) (upload.getInstantRate() / 10.0 * 600.0 + 350.0);
                                    targetAngle = (int) speedToAngle(WIFISpeedModuleActivity.this, angle);
                                    if (angle > 950) {
                                        angle = 950;
                                    }
                                    uploadDashboard.setCreditValue(angle);
                                    if (targetAngle > 240) {
                                        targetAngle = 240;
                                    }
                                    pointerAnimation = new RotateAnimation(lastAngle, targetAngle, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
                                    pointerAnimation.setInterpolator(new LinearInterpolator());
                                    pointerAnimation.setFillAfter(true);
                                    pointerAnimation.setDuration(100);
                                    uploadPointer.startAnimation(pointerAnimation);
                                    lastAngle = targetAngle;
                                    Log.e("234141221", "run:2 ");

                                }
                            });
                        }
                    }
                    // Checks upload.finished directly, so the loop can end on the same pass the
                    // upload reports done, before uploadTestFinished is set.
                    if ((pingTestFinished && downloadTestFinished && upload.finished) || stopRequested) {
                        break;
                    }
                    if (ping.finished) {
                        pingTestFinished = true;
                    }
                    if (download.finished) {
                        downloadTestFinished = true;
                    }
                    if (upload.finished) {
                        uploadTestFinished = true;
                    }
                    // After the first pass ping has always started, so ping samples are read every
                    // 300 ms and the later phases every 100 ms.
                    if (pingTestStarted && !pingTestFinished) {
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException ignored) {

                        }
                    } else {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException ignored) {

                        }
                    }
                }
                // Skipped once the screen is finishing; otherwise the end of the run is posted to
                // the UI thread.
                if (isFinishing()) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isFinishing() || testingThread == null) {
                            return;
                        }
                        // Cancelling stops the timeout from resetting the gauges later; after a
                        // timeout stop the timer has already fired, and cancel changes nothing.
                        if (timeoutTimer != null) {
                            timeoutTimer.cancel();
                        }
                        pingLoading.stopAnim();
                        downloadLoading.stopAnim();
                        uploadLoading.stopAnim();
                        stateText.setText(getString(R.string.wifi_speed_module_scanner_finish));
                        testing = false;
                        startTestText.setVisibility(View.VISIBLE);
                        uploadActive = false;
                        // Saves "is_load" as true, the same value the timeout end step writes.
                        PreferenceUtil.put("is_load",true);
                    }
                });
            }
        });
        testingThread.start();
    }

    // Maps a dashboard value (350..950) to a pointer rotation angle.
    public static float speedToAngle(WIFISpeedModuleActivity wifiSpeedModuleActivity, int speed) {
        float angle;
        // The segments join at 550 to 48, 600 to 96, 650 to 144 and 700 to 192, so the curve has
        // no jumps. The top segment reaches 240 at 950, the angle the callers clamp to, and inputs
        // below 350 give negative angles.
        if (speed > 700) {
            angle = (speed - 700) * 0.192f + 192f;
        } else if (speed > 650) {
            angle = (speed - 650) * 0.96f + 144f;
        } else if (speed > 600) {
            angle = (speed - 600) * 0.96f + 96f;
        } else if (speed > 550) {
            angle = (speed - 550) * 0.96f + 48f;
        } else {
            angle = (speed - 350) * 0.24f;
        }

        return angle;
    }

    /**
     * startTesting itself ignores the tap while a run is in progress.
     */
    private void onStartClick(View view) {
        startTesting();
    }

    private void onBackClick(View view) {
        // finish makes isFinishing() true, which the testing thread checks before each UI post.
        finish();
    }

    @Override
    public void initAnylayerShow() {

    }
}
