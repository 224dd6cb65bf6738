/*
 * Opens the aliyun_ad.db SQLite database and defines four tables: ads in t_ad, monitor URLs to
 * retry, alive entries and download records. SQLiteOpenHelper calls onCreate on first open,
 * onUpgrade when the stored version is below VERSION and onDowngrade when it is above. Both of
 * those rebuild through onCreate, whose IF NOT EXISTS clauses let it run over tables that already
 * exist.
 */
package com.aliyun.da.render.util;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Locale;

public class DBHelper extends SQLiteOpenHelper {

    public DBHelper(Context context) {
        super(context, "aliyun_ad.db", null, VERSION);
    }

    /**
     * Raising this value triggers onUpgrade on devices that hold an older database.
     */
    private static final int VERSION = 10;

    /**
     * Any failure is only logged, and the statements after the failing one are skipped, so a
     * partly built schema can remain.
     */
    public void onCreate(SQLiteDatabase db) {
        Logger.debug("DBHelper", " DBHelper onCreate");

        try {
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS t_ad (_id integer PRIMARY KEY AUTOINCREMENT,"
                    + "id varchar(1024),content varchar(1024),content_type varchar(32),ad_type varchar(32),"
                    + "action_type varchar(32),action_data varchar(1024),update_timestamp integer,"
                    + "display_time integer default 0,start_time integer default 0,"
                    + "end_time integer default 0,pkg varchar(1024),interval_time integer default 0,"
                    + "app_icon varchar(1024),event_monitor TEXT,pv_monitor TEXT,click_monitor TEXT,"
					+ "policy varchar(1024),source varchar(32),ad_orientation varchar(32))");
			db.execSQL(
					"CREATE TABLE IF NOT EXISTS retry_monitor (_id integer PRIMARY KEY AUTOINCREMENT,"
							+ "monitorurl TEXT,update_time integer default 0)");
			db.execSQL(
					"CREATE TABLE IF NOT EXISTS alive_info (_id integer PRIMARY KEY AUTOINCREMENT,"
							+ "pkg TEXT,data TEXT,click_time integer default 0)");

			db.execSQL("CREATE TABLE IF NOT EXISTS download_info (_id integer PRIMARY KEY AUTOINCREMENT,"
					+ "pkg TEXT,url TEXT,monitor_url TEXT,size integer default 0,version integer default 0,"
					+ "md5 TEXT,time integer default 0,status integer default 0)");

			// Adds an index on t_ad.pkg, named t_ad_pkg by createIndexSql.
			db.execSQL(createIndexSql("t_ad", "pkg"));

		} catch (Exception e) {
			Logger.debug("DBHelper", "init error,create db error:" + e);
		}
	}

	/**
	 * For old versions below 10, only t_ad is dropped and recreated, losing its rows. The other
	 * tables keep their data and onCreate only adds any tables that are missing.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Logger.debug("DBHelper", "onUpgrade:oldVersion=" + oldVersion + ",newVersion="
				+ newVersion);
		try {
            if(oldVersion < 10){
                db.execSQL("DROP TABLE IF EXISTS t_ad");
            }
			onCreate(db);
		} catch (SQLException e) {
			Logger.error("DBHelper", e.getMessage(), e);
		}
	}

	/**
	 * Drops all four tables, losing every stored row, then recreates them empty.
	 */
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			db.execSQL("DROP TABLE IF EXISTS t_ad");
			db.execSQL("DROP TABLE IF EXISTS retry_monitor");
            db.execSQL("DROP TABLE IF EXISTS alive_info");
            db.execSQL("DROP TABLE IF EXISTS download_info");
			onCreate(db);
		} catch (SQLException e) {
			Logger.error("DBHelper", e.getMessage(), e);
		}
	}

    /**
     * Builds SQL such as "create index IF NOT EXISTS t_ad_pkg on t_ad (pkg);". The index name uses
     * the table name lowercased with Locale.US, so the result does not vary with the device
     * locale.
     */
    private static String createIndexSql(String tableName, String indexColumn){
        return "create index IF NOT EXISTS "
            + tableName.toLowerCase(Locale.US) + '_' + indexColumn + " on " + tableName
            + " (" + indexColumn + ");";
    }
}
