/*
 * Robolectric tests of the DeviceInfo and AppUtils helpers: file MD5, installed version lookup
 * through the shadow package manager, the battery check read from sticky ACTION_BATTERY_CHANGED
 * broadcasts, and the URL-list parser on empty or malformed input.
 */
package com.aliyun.da.render.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void fileMd5IsLowercaseHexOrNullWhenUnreadable() throws Exception {
        File file = File.createTempFile("md5", ".txt");
        Files.write(file.toPath(), "abc".getBytes("UTF-8"));
        // This is the MD5 of the three bytes "abc" as 32 lowercase hex characters.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", DeviceInfo.getFileMd5(file));
        // A file that does not exist gives null rather than an exception.
        assertNull(DeviceInfo.getFileMd5(new File(file.getPath() + ".absent")));
    }

    @Test
    public void installedVersionCodeIsMinusOneForAnAbsentPackage() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(-1, DeviceInfo.getInstalledVersionCode(app, "com.sample.app"));
        PackageInfo info = new PackageInfo();
        info.packageName = "com.sample.app";
        info.versionCode = 12;
        shadowOf(app.getPackageManager()).installPackage(info);
        assertEquals(12, DeviceInfo.getInstalledVersionCode(app, "com.sample.app"));
    }

    @Test
    public void powerIsEnoughWhenChargingOrAboveTheLevel() {
        Application app = RuntimeEnvironment.getApplication();
        // No battery broadcast has been sent in this test yet, and that must count as not enough.
        assertFalse(DeviceInfo.isPowerEnough(app));
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_LEVEL, 10);
        app.sendStickyBroadcast(battery);
        assertFalse(DeviceInfo.isPowerEnough(app));
        // putExtra changes the same intent, so the level is still 10 of 100; only the charging
        // status differs, and it must make power enough.
        app.sendStickyBroadcast(battery.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        assertTrue(DeviceInfo.isPowerEnough(app));
    }

    @Test
    public void anEmptyOrUnreadableUrlListIsNull() {
        assertNull(AppUtils.parseUrlList(""));
        assertNull(AppUtils.parseUrlList("not base64 json"));
    }
}
