/*
 * Reads and writes the db_diary_trash table through MyOpenHelper. add copies a Diary into a new
 * trash row inside a transaction, and queryDBDiaryTrash pages through rows nine at a time from
 * newest to oldest. delete removes one row by id, and getAllTrashCount counts the rows. Each
 * method fetches the database into the shared db field at its start, and queryDBDiaryTrash, add
 * and delete close it before returning. Errors are printed and swallowed, so callers get an empty
 * or partial list, a count of 0, or a silent return instead of an exception.
 */
package com.dorvimex.riji.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.dorvimex.riji.Util.MyLog;

import java.util.ArrayList;
import java.util.List;

public class DiaryTrashDao {
    private static final String TAG = "DiaryTrashDao";

    /**
     * Reassigned by each method rather than held open between calls.
     */
    private MyOpenHelper helper;
    private SQLiteDatabase db;

    public DiaryTrashDao(Context context) {
        helper = new MyOpenHelper(context);
    }

    /**
     * Counts rows by running a full select and reading Cursor.getCount; if the query throws, the
     * count stays at 0.
     */
    public int getAllTrashCount() {
        db = helper.getWritableDatabase();
        Cursor cursor = null;
        int count = 0;
        try {
            String sql = "select * from db_diary_trash";
            cursor = db.rawQuery(sql, null);
            count = cursor.getCount();
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        MyLog.i(TAG, "getAllTrashCount " + count);
        return count;
    }

    /**
     * A create_time of 0 asks for the first page; any other value returns rows strictly older than
     * it. "limit 0,9" means offset 0 and at most 9 rows, so to page on, the caller passes the
     * create_time of the last item already shown. For example, a page ending at 5000 is followed
     * by a call with 5000, which returns up to nine rows below 5000.
     */
    public List<DiaryTrash> queryDBDiaryTrash(long create_time){
        List<DiaryTrash> list = new ArrayList<DiaryTrash>();
        Cursor cursor = null;
        String sequence = "";
        String[] vars = null;
        this.db = helper.getWritableDatabase();
        if (create_time == 0) {
            sequence = "select * from db_diary_trash order by create_time desc limit 0,9";
            vars = null;
        } else {
            vars = new String[]{Long.toString(create_time)};
            sequence = "select * from db_diary_trash where create_time < ? order by create_time desc limit 0,9";
        }
        try {
            cursor = this.db.rawQuery(sequence, vars);
            while (cursor.moveToNext()) {
                DiaryTrash diary = new DiaryTrash();
                // Columns are looked up by name on each row, so the read does not depend on the
                // table's column order.
                diary.set_id(cursor.getInt(cursor.getColumnIndex("id")));
                diary.set_title(cursor.getString(cursor.getColumnIndex("title")));
                diary.set_subtitle(cursor.getString(cursor.getColumnIndex("subtitle")));
                diary.set_content(cursor.getString(cursor.getColumnIndex("content")));
                diary.set_tag_1(cursor.getString(cursor.getColumnIndex("tag_1")));
                diary.set_tag_2(cursor.getString(cursor.getColumnIndex("tag_2")));
                diary.set_tag_3(cursor.getString(cursor.getColumnIndex("tag_3")));
                diary.set_create_time(cursor.getLong(cursor.getColumnIndex("create_time")));
                diary.set_update_time(cursor.getLong(cursor.getColumnIndex("update_time")));
                diary.set_latitude(cursor.getDouble(cursor.getColumnIndex("latitude")));
                diary.set_longitude(cursor.getDouble(cursor.getColumnIndex("longitude")));
                diary.set_city(cursor.getString(cursor.getColumnIndex("city")));
                diary.set_location_text(cursor.getString(cursor.getColumnIndex("location_text")));
                diary.set_weather(cursor.getString(cursor.getColumnIndex("weather")));
                diary.set_step_number(cursor.getInt(cursor.getColumnIndex("step_number")));
                diary.set_paper(cursor.getString(cursor.getColumnIndex("paper")));
                diary.set_url(cursor.getString(cursor.getColumnIndex("url")));
                diary.set_energy(cursor.getString(cursor.getColumnIndex("energy")));

                list.add(diary);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }finally {
            // The cursor is closed before the database it reads from.
            if (null != cursor) cursor.close();
            if (null != this.db) this.db.close();
        }

        return list;
    }


    /**
     * Copies the content, time, tag and place fields of diary into a new row, and the table
     * assigns a fresh id. The diary's local id, global id, sync, top and favorite state are not
     * kept.
     */
    public void add(Diary diary) {
        MyLog.i(TAG, "add title is " + diary.get_title());
        db = helper.getWritableDatabase();
        String sequence = "insert into db_diary_trash(title,subtitle,content,create_time,update_time,tag_1,tag_2,tag_3,latitude,longitude,city,location_text,weather,step_number,paper,url,energy) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        SQLiteStatement statement = db.compileStatement(sequence);
        db.beginTransaction();
        try {
            // bindString throws on null. title, content and the tags have no "" fallback in Diary,
            // so a null there is stored as "", as the other getters give it.
            statement.bindString(1, diary.get_title() == null ? "" : diary.get_title());
            // Diary's get_subtitle and its city, location, weather, paper, url and energy getters
            // already map null to "", so these binds need no guard.
            statement.bindString(2, diary.get_subtitle());
            statement.bindString(3, diary.get_content() == null ? "" : diary.get_content());
            statement.bindLong(4, diary.get_create_time());
            statement.bindLong(5, diary.get_update_time());
            statement.bindString(6, diary.get_tag_1() == null ? "" : diary.get_tag_1());
            statement.bindString(7, diary.get_tag_2() == null ? "" : diary.get_tag_2());
            statement.bindString(8, diary.get_tag_3() == null ? "" : diary.get_tag_3());
            statement.bindDouble(9, diary.get_latitude());
            statement.bindDouble(10, diary.get_longitude());
            statement.bindString(11, diary.get_city());
            statement.bindString(12, diary.get_location_text());
            statement.bindString(13, diary.get_weather());
            statement.bindLong(14, diary.get_step_number());
            statement.bindString(15, diary.get_paper());
            statement.bindString(16, diary.get_url());
            statement.bindString(17, diary.get_energy());

            // The transaction is marked successful only after the insert runs; if a bind or the
            // insert throws, endTransaction below rolls it back.
            statement.executeInsert();
            db.setTransactionSuccessful();

        } catch(SQLException e) {
            e.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        }finally {
            // endTransaction has to run before the database is closed, and the statement is closed
            // before the database that compiled it.
            db.endTransaction();
            statement.close();
            db.close();
        }
    }

    /**
     * Removes the row whose id matches; an id with no row changes nothing.
     */
    public void delete(int id) {
        MyLog.i(TAG, "delete " + id);
        this.db = helper.getWritableDatabase();
        try {
            this.db.delete("db_diary_trash", "id=?", new String[]{Integer.toString(id)});
        }catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != this.db) this.db.close();
        }
    }
}
