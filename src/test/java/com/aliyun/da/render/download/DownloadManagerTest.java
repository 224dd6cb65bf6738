package com.aliyun.da.render.download;

import static com.aliyun.da.render.TestSupport.BASE;
import static com.aliyun.da.render.TestSupport.waitFor;
import static com.aliyun.da.render.TestSupport.waitForHit;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Environment;

import com.aliyun.da.render.AdClient;
import com.aliyun.da.render.TestSupport;
import com.aliyun.da.render.rest.AppInfo;
import com.aliyun.da.render.util.DeviceInfo;
import com.aliyun.download.DownloadCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {

    private Application app;
    private String md5;

    /** Keeps what the host's callback heard, and can hold the download at its first progress. */
    static class Updates extends DownloadCallback {
        /**
         * Synchronized so callbacks can append while the test thread reads or waits on the list.
         */
        final List<String> heard = Collections.synchronizedList(new java.util.ArrayList<String>());
        /**
         * Opens at the first update of any kind; later countDown calls leave it at zero.
         */
        final CountDownLatch atFirstProgress = new CountDownLatch(1);
        /**
         * Null lets every update return at once; when set, each update blocks for up to ten
         * seconds until the test counts it down, and after that none block.
         */
        CountDownLatch release;

        @Override
        public void onUpdate(int type, int progress, int code, String msg) {
            // Kept as "type:progress:code" with msg dropped, so a completed download reads
            // "1:100:0".
            heard.add(type + ":" + progress + ":" + code);
            atFirstProgress.countDown();
            try {
                if (release != null) {
                    release.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        boolean heard(String update) {
            return heard.contains(update);
        }
    }

    @Before
    public void setUp() throws Exception {
        app = TestSupport.initHost("splash");
        // The standard http.proxyHost and http.proxyPort properties make plain-http URLs go to
        // localhost:18765 with absolute URIs, which AdServer answers as a proxy; tearDown removes
        // both properties so they do not carry into other tests.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "18765");
        // WiFi, 80 of 100 battery and 1 GiB free are the passing defaults; the conditions test
        // changes one of them at a time.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        setFreeSpace(1L << 30);
        File apk = new File(TestSupport.files, "app.apk");
        // Same bytes that TestSupport wrote to app.apk, so the expected md5 and the served file
        // agree.
        md5 = DeviceInfo.getFileMd5(apk);
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private void setNetwork(int type) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Registers the same figures for both storage roots in 4096-byte blocks; for example 50 MiB is
     * 52428800 / 4096 = 12800 blocks, and 1 GiB is 262144.
     */
    private static void setFreeSpace(long bytes) {
        for (File dir : new File[] {Environment.getExternalStorageDirectory(), Environment.getDataDirectory()}) {
            ShadowStatFs.registerStats(dir, (int) (bytes / 4096), (int) (bytes / 4096), (int) (bytes / 4096));
        }
    }

    /**
     * The size matches the served file, and version 3 matches the installed versionCode in the
     * conditions test; the monitor URL embeds the key, so each task's events can be counted
     * separately.
     */
    private static AppInfo appInfo(String url, String md5, int priority) {
        AppInfo info = new AppInfo();
        info.pkg = "com.sample.app";
        info.url = url;
        info.size = TestSupport.apk.length;
        info.version = 3;
        info.md5 = md5;
        info.priority = priority;
        info.monitor_url = Collections.singletonList(BASE + "monitor/apk-" + md5);
        return info;
    }

    /**
     * -1 means no valid row for the md5; the tests wait for 1 after a finished download and 2
     * after stopTask.
     */
    private static int status(String md5) {
        AppInfo row = AdClient.getInstance().dbUtils.getValidInfoByMd5(md5);
        return row == null ? -1 : row.status;
    }

    /**
     * After the status turns 1, checks that the file named by the md5 holds exactly the served
     * bytes.
     */
    private void waitForDownloaded(String md5) throws Exception {
        waitFor("status 1", () -> status(md5) == 1);
        assertArrayEquals(TestSupport.apk, Files.readAllBytes(new File(DownloadManager.adDir + md5).toPath()));
    }

    /** Starts the app's download (priority 0) and returns once it is held at its first progress. */
    private Updates startHeld(String md5) throws InterruptedException {
        Updates held = new Updates();
        held.release = new CountDownLatch(1);
        DownloadManager.getInstance().startDownload(appInfo("http://apk.alicdn.com/app.apk", md5, 0), held);
        // Fails if no update arrives within ten seconds; the download then stays blocked until
        // release is counted down.
        assertTrue(held.atFirstProgress.await(10, TimeUnit.SECONDS));
        return held;
    }

    @Test
    public void aNewAppDownloadsWithProgressAndEvents() throws Exception {
        Updates updates = new Updates();
        DownloadManager.getInstance().startDownload(appInfo("http://apk.alicdn.com/app.apk", md5, 0), updates);
        waitForDownloaded(md5);
        assertTrue(updates.heard("1:100:0"));
        // More than two updates shows intermediate progress came before the final "1:100:0".
        assertTrue(updates.heard.size() > 2);
        waitForHit("GET /monitor/apk-" + md5 + "?evt=app_download_auto");
        waitForHit("GET /monitor/apk-" + md5 + "?evt=download");
    }

    @Test
    public void anInterruptedDownloadResumesFromItsTempFile() throws Exception {
        new File(DownloadManager.adDir).mkdirs();
        Files.write(new File(DownloadManager.adDir + md5 + ".temp").toPath(), Arrays.copyOf(TestSupport.apk, 100000));
        DownloadManager.getInstance().startDownload(appInfo("http://apk.alicdn.com/app.apk", md5, 0), new Updates());
        waitForDownloaded(md5);
        assertEquals(1, TestSupport.hits("GET http://apk.alicdn.com/app.apk range=bytes=100000-"));
    }

    @Test
    public void aHostOutsideTheAllowedOnesOrAnHttpErrorFails() throws Exception {
        String[][] cases = {{"http://apk.example.com/app.apk", "0", "can+not+connect"}, {"http://apk.alicdn.com/missing.apk", "404", "error+404"}};
        for (String[] failure : cases) {
            Updates updates = new Updates();
            // For example "404" plus md5 without its first three characters, so each case has its
            // own row and monitor URL.
            String key = failure[1] + md5.substring(3);
            DownloadManager.getInstance().startDownload(appInfo(failure[0], key, 0), updates);
            waitFor("the failure", () -> updates.heard("3:0:" + failure[1]));
            // The evt_p values are URL-encoded, with + standing for a space.
            waitForHit("GET /monitor/apk-" + key + "?evt=app_download_fail&evt_p=" + failure[2]);
        }
        // Zero means no request for that host ever reached the proxy, which would have logged it
        // before answering 403.
        assertEquals(0, TestSupport.hits("apk.example.com"));
    }

    @Test
    public void unmetConditionsOrAnInstalledVersionStopBeforeDownloading() throws Exception {
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        Updates noWifi = new Updates();
        // doDownload is called directly, and the test expects the single update to arrive before
        // it returns.
        DownloadManager.getInstance().doDownload(appInfo("http://apk.alicdn.com/app.apk", md5, 0), noWifi);
        assertEquals(Collections.singletonList("3:0:4004"), noWifi.heard);
        waitForHit("?evt=app_download_fail&evt_p=not+satisfy+download+condition");

        setNetwork(ConnectivityManager.TYPE_WIFI);
        // 50 MiB is 52428800 bytes, which the test expects to fail the condition even though the
        // APK is only 300 KiB.
        setFreeSpace(50L << 20);
        Updates noSpace = new Updates();
        DownloadManager.getInstance().doDownload(appInfo("http://apk.alicdn.com/app.apk", md5, 0), noSpace);
        assertEquals(Collections.singletonList("3:0:4004"), noSpace.heard);

        setFreeSpace(1L << 30);
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.sample.app";
        installed.versionCode = 3;
        shadowOf(app.getPackageManager()).installPackage(installed);
        Updates upToDate = new Updates();
        DownloadManager.getInstance().doDownload(appInfo("http://apk.alicdn.com/app.apk", md5, 0), upToDate);
        // An installed version equal to info.version gives "2:0:0" and must create no row.
        assertEquals(Collections.singletonList("2:0:0"), upToDate.heard);
        assertEquals(-1, status(md5));
    }

    @Test
    public void stopTaskStopsTheRunningTaskAndAPriorityTaskReplacesIt() throws Exception {
        Updates held = startHeld(md5);
        DownloadManager.getInstance().stopTask(md5);
        // Releases the held update so the stopped task can finish and record status 2 while
        // keeping its .temp file.
        held.release.countDown();
        waitFor("status 2", () -> status(md5) == 2);
        assertTrue(new File(DownloadManager.adDir + md5 + ".temp").exists());

        String other = "b" + md5.substring(1);
        Updates replaced = startHeld(other);
        Updates priority = new Updates();
        String third = "c" + md5.substring(1);
        // A priority 1 task is started while the priority 0 task is blocked in its first update;
        // it must report progress before that task is released.
        DownloadManager.getInstance().startDownload(appInfo("http://apk.alicdn.com/app.apk", third, 1), priority);
        waitFor("the priority task's first progress", () -> !priority.heard.isEmpty());
        replaced.release.countDown();
        waitForDownloaded(third);
        // The priority 1 task is reported as app_download_manual, where the first test's priority
        // 0 task was app_download_auto.
        waitForHit("GET /monitor/apk-" + third + "?evt=app_download_manual");
        waitForDownloaded(other);
        // The overtaken task must still finish and never report a failure, that is, any update of
        // type 3.
        assertTrue(replaced.heard.stream().noneMatch(update -> update.startsWith("3:")));
    }

    @Test
    public void anAppAskedForAgainKeepsItsRow() throws Exception {
        Updates held = startHeld(md5);
        String other = "b" + md5.substring(1);
        // Asking twice for the same key while another task is held, with a null callback; both
        // must still end with one finished file.
        DownloadManager.getInstance().doDownload(appInfo("http://apk.alicdn.com/app.apk", other, 0), null);
        DownloadManager.getInstance().doDownload(appInfo("http://apk.alicdn.com/app.apk", other, 0), null);
        held.release.countDown();
        waitForDownloaded(md5);
        waitForDownloaded(other);

        Updates again = new Updates();
        DownloadManager.getInstance().doDownload(appInfo("http://apk.alicdn.com/app.apk", md5, 0), again);
        // Asking again for a finished app gives only the completed update, leaving its row at
        // status 1 and its file unchanged.
        assertEquals(Collections.singletonList("1:100:0"), again.heard);
        assertEquals(1, status(md5));
        assertArrayEquals(TestSupport.apk, Files.readAllBytes(new File(DownloadManager.adDir + md5).toPath()));
    }

    @Test
    public void netChangeReceiverFollowsTheNetwork() throws Exception {
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // waitFor idles the main looper so the broadcast is delivered; the test expects 1 for
        // mobile and 2 for WiFi.
        TestSupport.waitFor("mobile", () -> DownloadManager.getNetType() == 1);
        setNetwork(ConnectivityManager.TYPE_WIFI);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.waitFor("wifi", () -> DownloadManager.getNetType() == 2);
    }
}
