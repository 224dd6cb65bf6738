/*
 * Wraps the local SQLite store through DBHelper for four tables: cached ads (t_ad), per-package
 * alive records (alive_info) that lapse 30 minutes after they are written, monitor URLs kept for
 * retry (retry_monitor), and download records keyed by md5 (download_info). List fields are stored
 * as JSON array text by toJsonArray and turned back into lists by parseJsonList. Failures are
 * logged and swallowed, giving false, null or an empty list where a value is returned. getAd is
 * the exception: it rethrows as SQLException.
 */
package com.aliyun.da.render.util;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.aliyun.da.render.AdClient;
import com.aliyun.da.render.AdInfo;
import com.aliyun.da.render.tracker.AdEventTracker;
import com.aliyun.da.render.rest.AliveInfo;
import com.aliyun.da.render.rest.AppInfo;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * db utils, a litter wrapper for local sqlite database
 */
public class DbUtils {

    /**
     * adLock guards the t_ad insert and every alive_info call, and downloadLock guards every
     * download_info call; getAd, deleteOpenAds and the retry_monitor calls run without a lock.
     */
    private final static byte[] adLock = new byte[0];
    private final static byte[] aliveLock = new byte[0];

    private final static byte[] retryLock = new byte[0];
    private final static byte[] downloadLock = new byte[0];

    /**
     * One helper per instance; each call asks it for a readable or writable handle rather than
     * keeping one open.
     */
    private DBHelper dbHelper;

    private static int msPerSecond = 1000;
    private static int msPerMinute = 60 * msPerSecond;

    /**
     * 30 * 60,000 = 1,800,000 ms after click_time, getAliveInfo drops the row.
     */
    private static int aliveExpireMillis = 30 * msPerMinute; // 30 mins

    public DbUtils(Context context) {
        super();
        dbHelper = new DBHelper(context);
    }

    /**
     * insert ad into local db
     *
     * @param ad the ad
     */
    public boolean insertAd(AdInfo ad) {
        // A null ad writes nothing and reports false.
        if (ad == null) {
            return false;
        }

        boolean insertResult = false;

        SQLiteDatabase db = null;
        try {
            // The helper's handle is shared with the other calls and threads, so this call takes a
            // reference of its own, and the close below gives back only that. The lock keeps this
            // insert from interleaving with the other adLock users.
            synchronized (adLock) {
                db = dbHelper.getWritableDatabase();
                db.acquireReference();
                Logger.debug("DBUtils", "insertOpenAD insert data in db for:" + ad.getPkg());
                insertAdRow(db, ad);
                insertResult = true;
            }
        } catch (Exception e) {
            Logger.error("DBUtils", e.getMessage(), e);
            return false;
        } finally {
            // db stays null when opening failed, so only a taken reference is given back. A close
            // failure is logged and does not change the result.
            if (db != null) {
                try {
                    db.close();
                } catch (Exception e) {
                    Logger.error("DBUtils", e.getMessage(), e);
                }
            }
        }

        return insertResult;
    }

    /**
     * Nineteen columns and nineteen placeholders, bound in the same order as the array, with the
     * three monitor lists passed in as JSON array text. Adding a column means changing the column
     * list, the placeholders, the array and the read positions in cursorToAd together.
     */
    private void insertAdRow(SQLiteDatabase db, AdInfo ad) {
        db.execSQL("insert into t_ad (id, content ,content_type, ad_type, action_type, action_data, "
                        + "update_timestamp, display_time, start_time, end_time, pkg, interval_time, "
                        + "app_icon, "
                        + "event_monitor, pv_monitor, click_monitor, policy, source, ad_orientation"
                        + ")values (?,    ?,       ?,            ?,        ?,            ?,           ?,                ?,            ?,          ?,"
                        + "     ?,          ?,"
                        + "         ?,          ?,      ?,     ?,  ?, ?,      ?"
                        + ")",
                new Object[] {ad.getAdId(), ad.getImageUrl(),
                        ad.getContentType(), ad.getAdType(), ad.getActionType(),
                        ad.getLandingUrl(), ad.getUpdateTime(),
                        ad.getDisplayTime(), ad.getStartTime(), ad.getEndTime(),
                        ad.getPkg(), ad.getIntervalTime(), ad.getAppIcon(),
                        toJsonArray(ad.getEventMonitor()),
                        toJsonArray(ad.getPvMonitor()),
                        toJsonArray(ad.getClickMonitor()), ad.getPolicy(),
                        ad.getSource(), ad.getOrientation()
                });
    }

    /**
     * Null and empty lists both give "[]", so the result is never null; for example the list [a,
     * b] becomes ["a","b"].
     */
    public String toJsonArray(List<String> list) {
        JSONArray jsonArray = new JSONArray();
        if (list != null && list.size() > 0) {
            for (String str : list) {
                jsonArray.put(str);
            }
        }
        return jsonArray.toString();
    }

    /**
     * Keeps one row per package by deleting the old one first, then stamps click_time with the
     * current time, from which getAliveInfo measures its 30-minute expiry. The delete and the
     * insert take adLock separately, so another adLock call can run between them.
     */
    public void insertAliveInfo(String pkg, String aliveInfo) {
        // An empty or null package writes nothing.
        if (TextUtils.isEmpty(pkg)) {
            Logger.warn("DBUtils", "insertAliveInfo, pkg is null, return error");
            return;
        }

        deleteAliveInfoByPkg(pkg);

        SQLiteDatabase db = null;
        try {
            synchronized (adLock) {
                db = dbHelper.getWritableDatabase();
                // Same reference handling as insertAd: the close in finally gives back only this
                // call's reference.
                db.acquireReference();

                long clickTime = System.currentTimeMillis();

                db.execSQL("insert into alive_info (pkg, data, click_time)values (?,    ?,       ?)",
                        new Object[] {pkg, aliveInfo, clickTime});
                Logger.debug("DBUtils", "insertAliveInfo, pkg:" + pkg + ", data:" + aliveInfo);
            }
        } catch (Exception e) {
            Logger.error("DBUtils", e.getMessage(), e);

        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Exception e) {
                    Logger.error("DBUtils", e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Removes every alive_info row for pkg; a failure is only logged.
     */
    public void deleteAliveInfoByPkg(String pkg) {
        SQLiteDatabase db = null;
        try {
            synchronized (adLock) {
                db = dbHelper.getWritableDatabase();
                db.acquireReference();

                db.execSQL("delete from alive_info where pkg=?", new String[] {pkg});
                Logger.debug("DBUtils", "deleteAliveInfoByPkg, pkg:" + pkg);
            }
        } catch (Exception e) {
            Logger.error("DBUtils", e.getMessage(), e);

        } finally {
            if (db != null) {
                try {
                    db.close();
                } catch (Exception e) {
                    Logger.error("DBUtils", e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Returns the stored alive data for pkg as an AliveInfo, or null when no row exists, the row
     * has expired, the JSON cannot be parsed or the query fails.
     */
    public AliveInfo getAliveInfo(String pkg) {
        AliveInfo info = null;
        Cursor cursor = null;
        try {
            synchronized (adLock) {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                //使用完cursor一定记得close; 否则如果继续使用的话会遇到错误
                cursor = db.rawQuery("select * from alive_info where pkg=?",
                        new String[] {pkg});

                // With no matching row, isAfterLast is true after moveToFirst, so the method skips
                // straight to returning null.
                cursor.moveToFirst();

                if (!cursor.isAfterLast()) {
                    // Columns are read by position from select *, with index 3 taken as click_time
                    // and index 2 as the JSON data. Example: a click 31 minutes ago gives delta
                    // 1,860,000 > 1,800,000, so the row is deleted and null is returned; at
                    // exactly 30 minutes the row is still used.
                    long clickTime = cursor.getLong(3);
                    long now = System.currentTimeMillis();
                    long delta = now - clickTime;

                    if (delta > aliveExpireMillis) {
                        Logger.warn("DBUtils", "getAliveInfo, installed after 30 mins, delete alive info. pkg: " + pkg);
                        // Java monitors are reentrant, so calling deleteAliveInfoByPkg while
                        // already holding adLock does not deadlock; the finally below still closes
                        // the cursor after this return.
                        deleteAliveInfoByPkg(pkg);
                        return null;
                    }

                    String aliveInfoStr = cursor.getString(2);
                    Logger.debug("DBUtils", "getAliveInfo, pkg:" + pkg + ", alive info:" + aliveInfoStr);

                    JsonParser jParser = new JsonParser();
                    JsonElement element = jParser.parse(aliveInfoStr);

                    Gson gson = new Gson();
                    // Malformed JSON throws inside the try and leaves info null.
                    info = gson.fromJson(element, AliveInfo.class);
                }

                Logger.debug("DBUtils", "deleteAliveInfoByPkg, pkg:" + pkg);
            }
        } catch (Exception e) {
            Logger.error("DBUtils", e.getMessage(), e);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    Logger.error("DBUtils", e.getMessage(), e);
                }
            }
        }
        return info;
    }

    /**
     * 把cursor指向的行转换为ad
     *
     * @return ad
     */
    private AdInfo cursorToAd(Cursor cursor) {
        AdInfo ad = new AdInfo();
        ad.setAdId(cursor.getString(1));
        ad.setImageUrl(cursor.getString(2));
        ad.setActionType(cursor.getString(5));
        ad.setLandingUrl(cursor.getString(6));
        ad.setUpdateTime(cursor.getLong(7));
        ad.setDisplayTime(cursor.getLong(8));
        ad.setStartTime(cursor.getLong(9));
        ad.setEndTime(cursor.getLong(10));
        ad.setPkg(cursor.getString(11));
        ad.setIntervalTime(cursor.getLong(12));
        ad.setAppIcon(cursor.getString(13));
        ad.setEventMonitor(parseJsonList(cursor.getString(14)));
        ad.setPvMonitor(parseJsonList(cursor.getString(15)));
        ad.setClickMonitor(parseJsonList(cursor.getString(16)));
        ad.setSource(cursor.getString(18));
        ad.setOrientation(cursor.getString(19));
        return ad;
    }

    /**
     * Reverses toJsonArray: null or empty text gives null, "[]" gives an empty list, and text that
     * JSONArray cannot parse prints a stack trace and gives null.
     */
    private List<String> parseJsonList(String data) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        List<String> result = null;
        try {
            JSONArray array = new JSONArray(data);
            if (array != null) {
                int len = array.length();
                result = new ArrayList<String>();
                for (int i = 0; i < len; i++) {
                    result.add(array.getString(i));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 从本地sqlite获取一条广告
     *
     * @param adid the ad id
     * @return ad data bean
     */
    public AdInfo getAd(String pkg, String adid) throws SQLException {
        AdInfo ad = new AdInfo();
        Cursor cursor = null;
        try {
            Logger.debug("DBUtils", "getAdFromCursor, pkg:" + pkg + ", adid =" + adid);
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            // 使用完cursor一定记得close; 否则如果继续使用的话会遇到错误
            cursor = db.rawQuery(
                    "select * from t_ad where pkg=? and id=?",
                    new String[] {pkg, adid});

            cursor.moveToFirst();

            // The break makes the loop run at most once, so it acts as an if.
            while (!cursor.isAfterLast()) {
                ad = cursorToAd(cursor);
                break;
            }
        } catch (Exception e) {
            Logger.error("DBUtils", e.getMessage(), e);

            throw new SQLException("get ad from db error");
        }

        finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            }
        }

        return ad;
    }

    /**
     * 删除一批开屏缓存广告
     */
    public void deleteOpenAds(String pkg) {
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            long now = System.currentTimeMillis();

            // Deletes this package's rows with ad_type "open" whose start_time is at or before
            // now, bound as a decimal string of milliseconds.
            db.execSQL(
                    "delete from t_ad where pkg=? and ad_type=? and start_time<=?",
                    new Object[] {pkg, "open", String.valueOf(now)});
        } catch (Exception e) {
            Logger.error("DBUtils", e.getMessage(), e);
        }
    }

    /**
     * Stamps update_time with now so deleteExpiredRetryMonitor can drop the row after 72 hours.
     */
    public void insertRetryMonitor(String url) {
        try {
            long now = System.currentTimeMillis();
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.execSQL("insert into retry_monitor (monitorurl, update_time) values (?, ?)",
                    new Object[] {url, now});
        } catch (Exception e) {
            Logger.error("DBUtils", e.getMessage(), e);
        }
    }

    public void deleteRetryMonitor(String url) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Removes every row with that exact URL.
            db.execSQL("delete from retry_monitor where monitorurl = ?",
                    new Object[] {url});
        } catch (Exception e) {
            Logger.error("DBUtils", e.getMessage(), e);
        }
    }

    public List<String> getRetryMonitorUrls() {
        Cursor cursor = null;
        List<String> urls = new ArrayList<String>();
        try {

            SQLiteDatabase db = dbHelper.getReadableDatabase();

            // Returns at most five URLs per call, in whatever order SQLite yields with no ORDER
            // BY; column 1 is monitorurl, and a failure gives an empty list.
            cursor = db.rawQuery("select _id,monitorurl from retry_monitor limit 5", null);// 对于没参数的sql语句，直接给出一个null

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String url = cursor.getString(1);
                urls.add(url);

                cursor.moveToNext();
            }
        } catch (Exception e) {
            Logger.error("DBUtils", e.getMessage(), e);

        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            }
        }
        return urls;
    }

    /**
     * 存储要下载的pkg info
     */
    public void saveDownloadInfo(AppInfo appInfo) {
    	// A null appInfo throws inside the try and is only logged; the monitor URL list is stored
    	// as JSON array text.
    	try {
	        synchronized (downloadLock) {
	            Logger.debug("DBUtils", "saveDownloadPkgInfo enter");
	            SQLiteDatabase db= dbHelper.getWritableDatabase();
	            db.execSQL("insert into download_info (pkg, url, monitor_url, size, version, md5, time, status)"
	            		+ " values (?,?,?,?,?,?,?,?)",
	                    new Object[] {appInfo.pkg, appInfo.url, toJsonArray(appInfo.monitor_url), appInfo.size, appInfo.version, appInfo.md5, appInfo.time, appInfo.status});
	        }
    	} catch (Exception e) {
    		Logger.warn("DBUtils", e.getMessage(), e);
    	}
    }

    /**
     * 更新下载时间
     */
    public void updateDownloadTime(String md5) {
    	try {
	    	synchronized (downloadLock) {
	    		// Every row with this md5 gets the current time.
	    		dbHelper.getWritableDatabase().execSQL("update download_info set time = ? where md5 = ? ",
	                  new Object[] {System.currentTimeMillis(), md5});
	    	}
    	} catch (Exception e) {
    		Logger.warn("DBUtils", e.getMessage(), e);
    	}
    }

    /**
     * 更新下载的状态
     */
    public void updateDownloadStatus(String md5, int status) {
    	try {
	        synchronized (downloadLock) {
	            dbHelper.getWritableDatabase().execSQL("update download_info set status = ?  where md5 = ? ",
	                  new Object[] {status, md5});
	        }
    	} catch (Exception e) {
    		Logger.warn("DBUtils", e.getMessage(), e);
    	}
    }

    /**
     * 更新下载的状态和时间戳
     */
    public void updateDownloadTimeAndStatus(String md5, int status) {
    	try {
	        synchronized (downloadLock) {
	            dbHelper.getWritableDatabase().execSQL("update download_info set time = ?, status = ?  where md5 = ? ",
	                  new Object[] {System.currentTimeMillis(), status, md5});
	        }
    	} catch (Exception e) {
    		Logger.warn("DBUtils", e.getMessage(), e);
    	}
    }

    /**
     * 获取当前最新的一个下载pkg
     */
    public AppInfo getTopDownloadInfo() {
        Cursor cursor = null;
        try {
            synchronized (downloadLock) {
            	SQLiteDatabase db= dbHelper.getWritableDatabase();
                //使用完cursor一定记得close; 否则如果继续使用的话会遇到错误
                cursor = db.rawQuery("select pkg,url,monitor_url,size,version,md5 from download_info where status = ? order by time DESC",
                        new String[] {"0"});

                cursor.moveToFirst();
                // Returns from inside the loop on the first row, which the DESC order makes the
                // newest; finally still closes the cursor.
                while (!cursor.isAfterLast()) {
                	AppInfo appInfo = new AppInfo();
                	appInfo.pkg = cursor.getString(0);
                	appInfo.url = cursor.getString(1);
                	appInfo.monitor_url = parseJsonList(cursor.getString(2));
                	appInfo.size = cursor.getLong(3);
                	appInfo.version = cursor.getInt(4);
                	appInfo.md5 = cursor.getString(5);
                	Logger.debug("DBUtils", "getTopAppInfo md5 = " + appInfo.md5 + "; version = " + appInfo.version);
                	return appInfo;
                }
            }
        } catch (Exception e) {
            Logger.warn("DBUtils", e.getMessage(), e);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            }
        }
        return null;
    }

    /**
     * 获取失效pkg info
     */
    public List<String> getInvalidMd5List() {
        Cursor cursor = null;
        List<String> md5List = new LinkedList<String>();
        try {
            synchronized (downloadLock) {
            	SQLiteDatabase db= dbHelper.getWritableDatabase();
                //使用完cursor一定记得close; 否则如果继续使用的话会遇到错误
                cursor = db.rawQuery("select md5 from download_info where time < ?",
                        new String[] {(System.currentTimeMillis() - 24 * 60 * 60 * 1000) + ""});
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                	String md5 = cursor.getString(0);
                	Logger.debug("DBUtils", "getInvalidMdList md5 = "+  md5);
                	md5List.add(md5);
                	cursor.moveToNext();
                }
            }
        } catch (Exception e) {
            Logger.warn("DBUtils", e.getMessage(), e);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            }
        }
        return md5List;
    }

    /**
     * 获取有效pkg info
     */
    public AppInfo getValidInfoByMd5(String md5) {
    	if (TextUtils.isEmpty(md5)) {
    		return null;
    	}
    	Cursor cursor = null;
    	List<AppInfo> list = new ArrayList<AppInfo>();
    	try {
    		synchronized (downloadLock) {
    			SQLiteDatabase db= dbHelper.getWritableDatabase();
                //使用完cursor一定记得close; 否则如果继续使用的话会遇到错误
    			cursor = db.rawQuery("select pkg,url,monitor_url,size,version,md5, status from download_info where md5 = ?",
                        new String[] {md5});
    			cursor.moveToFirst();
    			while (!cursor.isAfterLast()) {
    				AppInfo appInfo = new AppInfo();
    				appInfo.pkg = cursor.getString(0);
    				appInfo.url = cursor.getString(1);
    				appInfo.monitor_url = parseJsonList(cursor.getString(2));
    				appInfo.size = cursor.getLong(3);
    				appInfo.version = cursor.getInt(4);
    				appInfo.md5 = cursor.getString(5);
    				appInfo.status = cursor.getInt(6);
    				Logger.debug("DBUtils", "getValidInfoByMd5 pkg = " + appInfo.pkg + "; version = " + appInfo.version + "; status = " + appInfo.status);
    				list.add(appInfo);
    				cursor.moveToNext();
    			}
    		}
    	} catch (Exception e) {
    		Logger.warn("DBUtils", e.getMessage(), e);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            }
        }
    	// Later rows with the same md5 are read but not used.
    	if (list.size() > 0) {
    		return list.get(0);
    	}
    	return null;
    }

    /**
     * 根据md5删除pkg info
     */
    public void deleteDownloadByMd5(String md5) {
    	try {
	    	synchronized (downloadLock) {
	    		// Deletes every row with that md5.
	    		dbHelper.getWritableDatabase().execSQL("delete from download_info where md5 = ?", new Object[]{md5});
	    	}
    	} catch (Exception e) {
    		Logger.warn("DBUtils", e.getMessage() + e);
        }
    }

    /**
     * Reached only through cleanUp.
     */
    private void deleteExpiredRetryMonitor() {
        try {
            long now = System.currentTimeMillis();
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            // 72 * 60 * 60 * 1000 = 259,200,000 ms, which is three days and within int range; rows
            // with update_time before now minus that are deleted.
            long last = now - 72 * 60 * 60 * 1000;

            db.execSQL("delete from retry_monitor where update_time < ?",
                    new Object[] {last});
        } catch (Exception e) {
            Logger.error("DBUtils", e.getMessage(), e);
        }
    }

    /**
     * Starts the tracker's retry of failed monitors before deleting retry rows older than three
     * days, using the DbUtils held by AdClient.getInstance().
     */
    public static void cleanUp() {
        // 去重试监测
        AdEventTracker.getInstance().retryFailedMonitors();

        // 删除过期的重试监测
        AdClient.getInstance().dbUtils.deleteExpiredRetryMonitor();
    }

}
