package com.aliyun.da.render;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.aliyun.da.render.util.AppUtils;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import adserver.AdServer;

/**
 * The host side of the tests: the stand-in ad server, started once per test JVM on the port that
 * ad_server_url names, and the library set up as a host app sets it up.
 */
public final class TestSupport {

    /**
     * The port here must match the one server() binds and the proxy port that DownloadManagerTest
     * sets.
     */
    public static final String BASE = "http://localhost:18765/";

    public static AdServer server;
    public static File files;
    public static byte[] apk;

    /** A page of the host app, mapped to a page code by initHost. */
    public static class HostActivity extends Activity {
    }

    /**
     * Synchronized and null-checked so that the server starts at most once per JVM, since a second
     * bind of the same port would fail.
     */
    public static synchronized AdServer server() throws Exception {
        if (server == null) {
            files = Files.createTempDirectory("adserver").toFile();
            // The path is relative to the working directory. If the folder is absent, listFiles
            // gives null and the loop throws.
            for (File file : new File("stubs/server/files").listFiles()) {
                Files.copy(file.toPath(), new File(files, file.getName()).toPath());
            }
            // The fixed seed gives the same 307200 bytes on every run, more than the 100000-byte
            // prefix the resume test writes.
            apk = new byte[300 * 1024];
            new Random(7).nextBytes(apk);
            Files.write(new File(files, "app.apk").toPath(), apk);
            server = new AdServer(18765, new File("stubs/server/ads.json"), files);
        }
        return server;
    }

    /** Sets the library up as a host app does, with the open slot given. */
    public static Application initHost(String openSlot) throws Exception {
        // The server is shared by all tests, so its log is cleared to make hits count only this
        // test's requests.
        server().requests.clear();
        Application app = RuntimeEnvironment.getApplication();
        AppUtils.clearOpenId(app);
        AdClient.getInstance().init(app, "test-channel");
        AdClient.getInstance().setDeviceInfo("vendor", "device-1", "PHONE");
        Map<String, String> pages = new HashMap<String, String>();
        pages.put("HostActivity", "#4b4b4b");
        AdClient.getInstance().setOpenInfo(openSlot, pages);
        return app;
    }

    /** Stores the open slot's ad as a host's first start does, through showOpenAd. */
    public static void preload() {
        AdClient.getInstance().showOpenAd(null, null);
        waitFor("the open ad", () -> AdClient.getInstance().hasOpenAd());
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // 500 rounds of 20 ms is about ten seconds, plus the time the looper takes.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // With the flag restored, each later sleep throws at once, so the remaining rounds
                // run without waiting.
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Waits until the stand-in got a request that contains part. */
    public static void waitForHit(String part) {
        waitFor(part, () -> hits(part) > 0);
    }

    public static long hits(String part) {
        // Streaming iterates the synchronized list, so it must hold the list's lock. Call server()
        // first, or server is null here.
        synchronized (server.requests) {
            return server.requests.stream().filter(r -> r.contains(part)).count();
        }
    }
}
