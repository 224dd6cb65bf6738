/*
 * Runs APK ad downloads one at a time through the single currentTask field, keeping each
 * download's record in AdClient's database and its file under adDir, named by MD5. startDownload
 * hands the work to a background thread that enters the synchronized doDownload, which checks
 * network, battery and storage, syncs the database record, then starts, reuses or replaces
 * currentTask. When a task ends, removeTask writes its final status and, if the network suits the
 * task's priority, starts the top database record next. doDownload, stopTask and removeTask all
 * lock the manager, and startNewTask is called only from inside them.
 */
package com.aliyun.da.render.download;

import android.os.Environment;

import com.aliyun.download.DownloadCallback;
import com.aliyun.download.core.Downloader;
import com.aliyun.common.StorageUtils;
import com.aliyun.da.render.AdClient;
import com.aliyun.da.render.tracker.AdEventTracker;
import com.aliyun.da.render.rest.AppInfo;
import com.aliyun.da.render.util.DeviceInfo;
import com.aliyun.da.render.util.Logger;

import java.io.File;
import java.net.URLEncoder;
import java.util.List;

public class DownloadManager {

    /**
     * Shared by the whole process and rewritten by the constructor, removeTask and
     * NetChangeReceiver; removeTask reads it through getNetType to decide whether to chain the
     * next download.
     */
    public static int netType = 3; //网络状态  1:移动网络 2:wifi 3:其他

    /**
     * Download directory on external storage; each file inside is named by its MD5, matching
     * getApkPath.
     */
    public static final String adDir = Environment.getExternalStorageDirectory()
            .getPath() + "/.ad/";

    /**
     * The running task, or null when idle; it is read and replaced only while this manager's lock
     * is held.
     */
    private Downloader currentTask;

    public DownloadManager() {

        if (DeviceInfo.isWifi(AdClient.getInstance().mContext)) {
            netType = 2;
        } else if (DeviceInfo.isMobile(AdClient.getInstance().mContext)) {
            netType = 1;
        } else {
            netType = 3;
        }
    }

    /**
     * Holder idiom: the instance, and the network check in its constructor, are created on the
     * first getInstance call.
     */
    private static class SingletonHolder {
        private static final DownloadManager instance = new DownloadManager();
    }

    public static DownloadManager getInstance() {

        return SingletonHolder.instance;
    }

    /**
     * 下载请求
     */
    public void startDownload(final AppInfo info, final DownloadCallback callback) {
        // A null info is ignored and the callback gets no update.
        if (info == null) {
            return;
        }

        // doDownload is synchronized and touches the database and files, so it runs off the
        // caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                doDownload(info, callback);
            }
        }).start();
    }

    /**
     * 停止当前下载任务
     */
    public synchronized void stopTask(String md5) {

        Logger.i("ApkDownloadManager", "stop md5 = " + md5);

        // Only the running task can be stopped; md5 must be non-null because equals is called on
        // it.
        if (currentTask != null && md5.equals(currentTask.getMd5())) {
            // The callback is detached first so no further updates reach it; stopped makes
            // removeTask keep the record as status 2 instead of deleting it.
            currentTask.setCallback(null);
            currentTask.stopped = true;
            currentTask.cancel();
        }
    }

    /**
     * 下载状态回调上报
     */
    public void reportResult(int type, String msg, List<String> urls) {

        // Type 1 tracks a finished download and type 3 a failure; any other type sends nothing.
        switch (type) {
            case 1:

                AdEventTracker.getInstance().track(AdClient.getInstance().mContext, urls, "download");

                break;
            case 3:

                String formatMsg = "";
                try {
                    // The message is URL-encoded before it is appended as evt_p, so "no space"
                    // becomes "no+space"; if encoding throws, evt_p is sent empty.
                    formatMsg = URLEncoder.encode(msg, "UTF-8");
                } catch (Exception e) {

                }
                AdEventTracker.getInstance()
                        .track(AdClient.getInstance().mContext, urls, "app_download_fail&evt_p=" + formatMsg);
                break;

            default:
                break;
        }
    }

    /**
     * 同步下载
     */
    public synchronized void doDownload(final AppInfo info, final DownloadCallback callback) {

        Logger.i("ApkDownloadManager", "syncStart info.md5 = " + info.md5);

        // Files and records that the database lists as invalid are removed before this request is
        // handled.
        clearStaleTasks();

        // Priority 1 lets canDownload accept any connected network, while other priorities need
        // Wi-Fi.
        boolean isAutoTask = (1 == info.priority);

        // A failed check reaches the callback as status 3 with code 4004 and is also tracked as a
        // download failure.
        if (!canDownload(info.size, isAutoTask)) {
            Logger.i("ApkDownloadManager", "not satisfy the download condition return ");
            if (callback != null) {
                callback.onUpdate(3, 0, 4004, "not satisfy download condition");
            }

            reportResult(3, "not satisfy download condition", info.monitor_url);
            return;
        }
        // 已安装版本不低于广告版本时不下载
        if (DeviceInfo.getInstalledVersionCode(AdClient.getInstance().mContext, info.pkg) < info.version) {
            // 查询原来的记录
            AppInfo oldAppInfo = AdClient.getInstance().dbUtils.getValidInfoByMd5(info.md5);
            // An existing record is reused: a paused one (status 2) is reset to status 0 with a
            // new time, and any other record is replaced by the incoming info.
            if (oldAppInfo != null) {
                // 已暂停的任务，重置状态
                if (oldAppInfo.status == 2) {
                    // 更新记录
                    AdClient.getInstance().dbUtils.updateDownloadTimeAndStatus(info.md5, 0);
                } else {
                    AdClient.getInstance().dbUtils.deleteDownloadByMd5(info.md5);
                    AdClient.getInstance().dbUtils.saveDownloadInfo(info);
                }
            } else {
                // 新增
                File temp = new File(adDir, info.md5);
                if (temp.exists()) {
                    temp.delete();
                }
                AdClient.getInstance().dbUtils.saveDownloadInfo(info);
            }

            if (currentTask == null) {
                startNewTask(info, callback);
            } else {

                // 无优先级的任务不再开始新任务
                if (0 == info.priority) {
                    Logger.i("ApkDownloadManager", "not start lower priority task");
                    // The record saved above stays in the database, where removeTask's
                    // getTopDownloadInfo lookup may start it later.
                    return;
                }

                // start same task
                if (info.md5.equals(currentTask.getMd5())) {

                    // A repeat request for the running MD5 only tracks a manual start and moves
                    // updates to the new callback; the download itself keeps running.
                    AdEventTracker.getInstance()
                            .track(AdClient.getInstance().mContext, info.monitor_url, "app_download_manual");
                    currentTask.setCallback(callback);// 下载界面进入,更新回调
                    return;
                }

                // replaced tells removeTask to leave this task's record unchanged unless it
                // reached 100, and to return without clearing currentTask, which then belongs to
                // the new task.
                currentTask.replaced = true;
                currentTask.cancel();
                currentTask = null;

                startNewTask(info, callback);
            }
        } else {
            // Status 2 is sent when the installed version is already at least the ad's version; an
            // idle manager then starts the top database record instead.
            if (callback != null) {
                callback.onUpdate(2, 0, 0, "");
            }
            if (currentTask == null) {
                AppInfo nextInfo = AdClient.getInstance().dbUtils.getTopDownloadInfo();
                if (nextInfo != null) {
                    Logger.i("ApkDownloadManager", "current apk installed, so start next task from db");
                    startNewTask(nextInfo, null);
                }
            }
        }

    }

    /**
     * 开始新的任务
     */
    private void startNewTask(final AppInfo info, DownloadCallback callback) {

        //检测本地安装包是否存在，如存在且正确，标记完成并取下一个任务
        boolean fileExist = false;
        // A file whose MD5 matches info.md5 counts as complete; otherwise the record is set to
        // status 0 and the file is downloaded.
        File apkFile = new File(getApkPath(info.md5));
        if (apkFile.exists() && info.md5.equals(DeviceInfo.getFileMd5(apkFile))) {
            fileExist = true;
        }

        AppInfo appInfo = info;

        if (fileExist) {
            if (callback != null) {
                callback.onUpdate(1, 100, 0, "");
            }
            // The finished record is set to status 1 and the top database record takes its place;
            // the callback belongs to the finished request, so the new task gets none.
            AdClient.getInstance().dbUtils.updateDownloadStatus(info.md5, 1);
            appInfo = AdClient.getInstance().dbUtils.getTopDownloadInfo();
        } else {
            AdClient.getInstance().dbUtils.updateDownloadStatus(info.md5, 0);
        }

        // If the file was already complete and no other record remains, currentTask is left as it
        // was.
        if (appInfo != null) {

            currentTask = new ApkDownloadTask(fileExist ? null : callback);

            // The task writes to adDir plus the MD5, the same path that getApkPath returns.
            currentTask
                    .configure(appInfo.url, adDir + appInfo.md5, appInfo.pkg, appInfo.size, appInfo.version, appInfo.md5, appInfo.priority,
                            appInfo.monitor_url);
            currentTask.setManager(getInstance());
            currentTask.setMd5(appInfo.md5);
            currentTask.init();
            currentTask.onStart();
            currentTask.onFinish();
            Logger.i("ApkDownloadManager", "startNewTask md5 = " + appInfo.md5);

            // Priority 1 is tracked as a manual start and any other priority as an automatic one.
            if (1 == appInfo.priority) {
                AdEventTracker.getInstance()
                        .track(AdClient.getInstance().mContext, appInfo.monitor_url, "app_download_manual");
            } else {
                AdEventTracker.getInstance().track(AdClient.getInstance().mContext, appInfo.monitor_url, "app_download_auto");
            }
            currentTask.start();

        }

    }

    /**
     * 任务结束,移除当前任务
     */
    public synchronized void removeTask(Downloader task, int progress) {

        if (task == null) {
            Logger.i("ApkDownloadManager", "removeTask downloader null return");
            return;
        }

        // The network type is read again here because chaining the next download depends on it.
        if (DeviceInfo.isWifi(AdClient.getInstance().mContext)) {
            netType = 2;
        } else if (DeviceInfo.isMobile(AdClient.getInstance().mContext)) {
            netType = 1;
        } else {
            netType = 3;
        }

        // Chains only if the network still suits the task's priority: priority 1 on mobile or
        // Wi-Fi, priority 0 only on Wi-Fi. For example, a priority 0 task ending on mobile data
        // (netType 1) gives false, so currentTask is cleared.
        boolean needStartNext = ((1 == task.priority && getNetType() != 3) || (0 == task.priority
                && getNetType() == 2));

        if (progress == 100) {// 下载完毕
            // 更新数据库状态
            AdClient.getInstance().dbUtils.updateDownloadStatus(task.getMd5(), 1);
        } else {
            // A stopped task keeps its record as status 2, which doDownload later resets rather
            // than replaces. An unfinished task that was neither stopped nor replaced has its
            // record deleted when the network allowed chaining.
            if (task.stopped) { // 终止了
                // 更新数据库状态
                AdClient.getInstance().dbUtils.updateDownloadStatus(task.getMd5(), 2);
            } else if (!task.replaced) {
                if (needStartNext) {
                    // 删除DB记录
                    Logger.i("ApkDownloadManager", "net ok delete record");
                    try {
                        task.task.cancel();
                    } catch (Exception e) {
                    }
                    AdClient.getInstance().dbUtils.deleteDownloadByMd5(task.getMd5());
                }
            }
        }

        // A replaced task's successor is already in currentTask, so nothing more is done.
        if (task.replaced) {
            return;
        }

        if (needStartNext) {
            AppInfo nextInfo = AdClient.getInstance().dbUtils.getTopDownloadInfo();

            // 开始下一个任务
            if (nextInfo != null && canDownload(nextInfo.size, false)) {
                // Returning here skips clearing currentTask, because startNewTask assigns
                // currentTask when it creates a task.
                startNewTask(nextInfo, null);
                return;
            }
        }
        currentTask = null;
    }

    /**
     * 清除无效的记录
     */
    private void clearStaleTasks() {
        List<String> md5List = AdClient.getInstance().dbUtils.getInvalidMd5List();

        if (md5List != null && md5List.size() > 0) {
            for (int i = 0; i < md5List.size(); i++) {
                deleteAppData(md5List.get(i));
            }
        }
    }

    /**
     * Checks in order: connectivity, Wi-Fi (waived when isAutoTask is true), battery, then free
     * space on internal data and on the SD card. The first check that fails returns false.
     */
    private boolean canDownload(long size, boolean isAutoTask) {

        if (!DeviceInfo.isNetConnected(AdClient.getInstance().mContext)) {
            Logger.i("ApkDownloadManager", "checkCanDownload net not connected, return");
            return false;
        }

        if (!DeviceInfo.isWifi(AdClient.getInstance().mContext) && !isAutoTask) {
            Logger.i("ApkDownloadManager", "checkCanDownload autoTask not wifi, return");
            return false;
        }

        if (!DeviceInfo.isPowerEnough(AdClient.getInstance().mContext)) {
            Logger.i("ApkDownloadManager", "checkCanDownload power not enough, return");
            return false;
        }

        long dataIdleSpace = StorageUtils.getDataIdleSpace();
        // Each partition needs 50 MiB plus twice the APK size; for example, a 20 MiB APK needs
        // 52,428,800 + 41,943,040 = 94,371,840 bytes free on each.
        if (dataIdleSpace < 50 * 1024 * 1024 + 2 * size) {
            Logger.i("ApkDownloadManager", "checkCanDownload dataIdleSpace not enough, return");
            return false;
        }

        long sdcardIdleSpace = StorageUtils.getSdcardIdleSpace();
        if (sdcardIdleSpace < 50 * 1024 * 1024 + 2 * size) {
            Logger.i("ApkDownloadManager", "checkCanDownload sdcardIdleSpace not enough, return");
            return false;
        }

        return true;
    }

    /**
     * Final file path; deleteAppData also removes the same name with a .temp suffix.
     */
    public String getApkPath(String md5) {
        return adDir + md5;
    }

    /**
     * 删除下载与DB数据
     */
    public void deleteAppData(String md5) {

        Logger.i("ApkDownloadManager", "deleteAppData for " + md5);

        try {
            // The MD5-named file and its .temp sibling are removed first, then the database
            // record.
            File temp = new File(getApkPath(md5));
            if (temp.exists()) {
                temp.delete();
            }
            temp = new File(getApkPath(md5 + ".temp"));
            if (temp.exists()) {
                temp.delete();
            }
            AdClient.getInstance().dbUtils.deleteDownloadByMd5(md5);
        } catch (Exception e) {

        }

    }

    public static int getNetType() {
        return netType;
    }

    public static void setNetType(int netType) {
        DownloadManager.netType = netType;
    }
}
