/*
 * Creates and opens the app's SQLite file diary.db at schema version 1. On first open, onCreate
 * builds every table: db_diary holds diary text, flags and sync state, and db_diary_ext holds
 * place and weather data keyed by local_id. db_media holds attachments, db_diary_trash holds
 * deleted entries, and the t_ tables hold user, product, payment, tag, config, search-history and
 * message data. onUpgrade only logs, so editing onCreate has no effect on a device where diary.db
 * already exists.
 */
package com.dorvimex.riji.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorvimex.riji.Util.MyLog;

public class MyOpenHelper extends SQLiteOpenHelper {
    private static final String TAG = "DBopenHelper";

    private static final String DB_NAME = "diary.db";
    /**
     * Passed to SQLiteOpenHelper, which calls onUpgrade when this value is larger than the version
     * recorded in an existing file.
     */
    private static final int DB_VERSION = 1;

    public MyOpenHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * SQLiteOpenHelper calls this only when diary.db does not yet exist. The statements run in
     * order, and execSQL throws on a bad one, so any later statements do not run.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLite does not enforce varchar lengths, so longer text is still stored; the declared
        // types only set column affinity.
        String sql = "create table db_diary(local_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "riji_global_id int DEFAULT 0, " +
                "title varchar(100), subtitle varchar(100), " +
                "content varchar(8000), tag_1 varchar(50), tag_2 varchar(50), tag_3 varchar(50), " +
                "create_time long, update_time long, top int DEFAULT 0, favorite int DEFAULT 0, " +
                "allupdate_ts long DEFAULT 0, " +
                "sync_needed int DEFAULT 0, " +
                "synced int DEFAULT 0, "+
                "content_version varchar(50) DEFAULT \"version_1\"" +
                ")";
        db.execSQL(sql);
        // Has no key of its own; rows tie to db_diary through the plain local_id column.
        sql = "create table db_diary_ext(" +
                "local_id int, " +
                "latitude double, longitude double, " +
                "city varchar(50), location_text varchar(200), weather varchar(200), " +
                "step_number int, " +
                "paper varchar(50), url varchar(300), energy varchar(50)" +
                ")";

        db.execSQL(sql);
        sql = "create table db_media(local_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "media_global_id int DEFAULT 0, " +
                "riji_local_id int, " +
                "riji_global_id int DEFAULT 0, " +
                "type varchar(10), " +
                "sizebyte long, " +
                "localpath_app varchar(300), localpath_cloud varchar(300), " +
                "url varchar(300), " +
                "synced int DEFAULT 0" +
                ")";
        db.execSQL(sql);

        // Combines the content columns of db_diary and the place columns of db_diary_ext in one
        // table, without sync, top, favorite or global id columns. DiaryTrashDao.add fills all
        // seventeen non-key columns.
        sql = "create table db_diary_trash(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "title varchar(100), subtitle varchar(100), " +
                "content varchar(2000), tag_1 varchar(50), tag_2 varchar(50), tag_3 varchar(50), " +
                "create_time long, update_time long, " +
                "latitude double, longitude double, " +
                "city varchar(50), location_text varchar(200), weather varchar(200), " +
                "step_number int, " +
                "paper varchar(50), url varchar(300), energy varchar(50)" +
                ")";
        db.execSQL(sql);

        sql = "create table t_user(id integer, username text, passwordE text, alias text, mobile text, email text, autologin int, logintime Long)";
        db.execSQL(sql);
        sql = "create table t_user_ext(id integer, headimgurl text, userType text, rijiTotalLimit int, rijiTotalCurrent int, adExpireTime Long default 0, spaceUsedByte Long default 0, selfcomment varchar(300), gender varchar(30))";
        db.execSQL(sql);
        sql = "create table t_usertype(id integer, " +
                "userType text, displayName text, rijiDailyLimit int default 1, picSizeByteLimit Long default 500000, picDiaryLimit int default 1, audDiaryLimit int default 1, audDurationLimit int default 60, exportLimit int default 1" +
                ")";
        db.execSQL(sql);
        sql = "create table t_product(id integer, productName text, type text, value1 int, value2 text, yuanjia double, zhekou int, displayName text, plus1ProductName text, plus2ProductName text, plus3ProductName text, comments text)";
        db.execSQL(sql);
        sql = "create table t_paylog(id integer, paidProduct text, paidChannel text, yuanjia int, discount int, pay int, comment text, paytime Long)";
        db.execSQL(sql);
        sql = "create table t_tag(id integer, name text, type text)";
        db.execSQL(sql);
        sql = "create table t_sysconfig(name text, valueis text)";
        db.execSQL(sql);
        sql = "create table t_searchhistory(content text, resultcount int, searchcount int, searchtime long)";
        db.execSQL(sql);
        sql = "create table t_messageCenter(messagewebID int, actionCode text, initUser text, initAlias text, destUser text, destAlias text, groupID int, groupAlias text, createTime Long, requestComment text, responseCode text, responseComment text, responseTime Long, new int default 1)";
        db.execSQL(sql);


    }

    /**
     * Only logs both version numbers; no table is changed here.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        MyLog.d(TAG, "onUpgrade from " + oldVersion + ", to "+newVersion);
    }
}
