/*
 * Keeps the media attachments of diary entries (rows of the db_media table with types such as
 * 'amr', 'jpg', 'jpeg' and 'png') in SQLite and maps each row to a Media object. Every method
 * fetches the writable database from the helper itself, so callers never need open() first. Count
 * methods only take the cursor's row count, while list and lookup methods copy the same ten
 * columns into Media by column name. saveMedia decides between insertMedia and updateMedia by
 * looking up the pair (riji_local_id, localpath_app). The sync state is read through synced=0
 * queries and written back by local_id through SetSynced, SetUrl and update_media_global_id, and
 * getMedias goes through db_diary to gather the media of every diary in a time range.
 */
package com.dorvimex.riji.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.dorvimex.riji.Util.MyLog;

import java.util.ArrayList;
import java.util.List;

public class MediaDao {
	
	/**
	 * Log tag passed to every MyLog call in this class.
	 */
	private static final String TAG = "MediaDao";
	/**
	 * Opens the database; each method calls getWritableDatabase on it instead of relying on an
	 * earlier open().
	 */
	private MyOpenHelper helper;
	/**
	 * Reassigned at the start of every method, so no method depends on a previous call having set
	 * it.
	 */
	private SQLiteDatabase db;
	Context context;

	/**
	 * Builds only the helper; no database is opened until the first method runs.
	 */
	public MediaDao(Context context) {
		helper = new MyOpenHelper(context);
	}

	/**
	 * Fetches the writable database and returns this, so a caller can chain it, e.g. new
	 * MediaDao(ctx).open(); other methods work without it.
	 */
	public MediaDao open() throws SQLException {  
		db = helper.getWritableDatabase();
        return this;  
    }
	
	/**
	 *  这个不应该在主线程调用
	 *  
	 * @return
	 */
	public int getAllAudiosCount() {
		// Counts all audio rows (type 'amr') across every diary; any exception is printed and 0 is
		// returned.
		int ret = 0;		
		
		db = helper.getWritableDatabase();
		Cursor cursor = null;
		
		try {
			cursor = db.rawQuery("select * from db_media"
					+ " where type='amr'", null);
			
			// Only the number of rows matters here; no column of the cursor is read.
			ret = cursor.getCount();
		}
		catch (Exception e) {
			e.printStackTrace();
		} 
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return ret;
	}
	
	/**
	 *  这个不应该在主线程调用
	 *  
	 * @return
	 */
	public int getAllPicsCount() {
		// Counts image rows of all diaries in one query; the type test is an exact text match, so
		// a value like 'JPG' or 'gif' is not counted.
		int ret = 0;		
					
		db = helper.getWritableDatabase();
		Cursor cursor = null;
		
		try {
			cursor = db.rawQuery("select * from db_media"
					+ " where type='jpg' or type='jpeg' or type='png'", null);
			
			ret = cursor.getCount();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}			
		
		return ret;
	}
	
	/**
	 *  这个不应该在主线程调用
	 *  
	 * @return
	 */
	public int getDiaryAudiosCountByGlobalID(int riji_global_id) {
		// Counts the audio rows whose riji_global_id equals the argument; 0 on no match or on any
		// exception.
		int ret = 0;		
		
		db = helper.getWritableDatabase();
		Cursor cursor = null;
		
		// The id is an int, so concatenating it puts only digits and an optional minus sign into
		// the SQL text.
		String sql = "select * from db_media"
				+ " where type='amr' and "
				+ "riji_global_id =" + riji_global_id;
		
		try {
			cursor = db.rawQuery(sql, null);
			
			ret = cursor.getCount();				
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return ret;
	}
	
	/**
	 *  这个不应该在主线程调用
	 *  
	 * @return
	 */
	public int getDiaryAudiosCountByLocalID(int riji_local_id) {
		// Same count as the global-id variant, but keyed by riji_local_id, and the result is
		// logged before returning.
		int ret = 0;		
		
		db = helper.getWritableDatabase();
		Cursor cursor = null;
		
		String sql = "select * from db_media"
				+ " where type='amr' and "
				+ "riji_local_id =" + riji_local_id;
		
		try {
			cursor = db.rawQuery(sql, null);
			
			ret = cursor.getCount();				
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		MyLog.i(TAG, "getDiaryAudiosCountByLocalID count " + ret + ", riji_local_id " + riji_local_id);
		
		return ret;
	}
	
	/**
	 *  这个不应该在主线程调用
	 *  
	 * @return
	 */
	public int getDiaryPicsCountByGlobalID(int riji_global_id) {
		// Adds up three separate queries, one per image type, for the diary with this
		// riji_global_id.
		int ret = 0;		
		
		db = helper.getWritableDatabase();
		Cursor cursor = null;
		
		String sql_jpg = "select * from db_media"
				+ " where type='jpg' and "
				+ "riji_global_id =" + riji_global_id;
		
		try {
			// The first query assigns ret and the later two add to it; e.g. 2 jpg, 1 png and 0
			// jpeg rows give 3.
			cursor = db.rawQuery(sql_jpg, null);
			
			ret = cursor.getCount();				
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		String sql_png = "select * from db_media"
				+ " where type='png' and "
				+ "riji_global_id =" + riji_global_id;
		
		// If one of the three queries throws, its share counts as 0 and the remaining queries
		// still run.
		try {
			cursor = db.rawQuery(sql_png, null);
			
			ret += cursor.getCount();					
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		String sql_jpeg = "select * from db_media"
				+ " where type='jpeg' and "
				+ "riji_global_id =" + riji_global_id;
		
		try {
			cursor = db.rawQuery(sql_jpeg, null);
			
			ret += cursor.getCount();					
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return ret;
	}

	
	/**
	 *  这个不应该在主线程调用
	 *  
	 * @return
	 */
	public int getDiaryPicsCountByLocalID(int riji_local_id) {
		// Same three-query sum as getDiaryPicsCountByGlobalID, keyed by riji_local_id and logged
		// at the end.
		int ret = 0;					
		
		db = helper.getWritableDatabase();
		Cursor cursor = null;
		
		String sql_jpg = "select * from db_media"
				+ " where type='jpg' and "
				+ "riji_local_id =" + riji_local_id;
		
		try {
			cursor = db.rawQuery(sql_jpg, null);
			
			ret = cursor.getCount();				
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		String sql_png = "select * from db_media"
				+ " where type='png' and "
				+ "riji_local_id =" + riji_local_id;
		
		try {
			cursor = db.rawQuery(sql_png, null);
			
			ret += cursor.getCount();					
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		String sql_jpeg = "select * from db_media"
				+ " where type='jpeg' and "
				+ "riji_local_id =" + riji_local_id;
		
		try {
			cursor = db.rawQuery(sql_jpeg, null);
			
			ret += cursor.getCount();					
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		MyLog.i(TAG, "getDiaryPicsCountByLocalID count " + ret + ", riji_local_id " + riji_local_id);
		
		return ret;
	}
	
	
	/**
	 * 
	 * @param riji_local_id
	 * @param localpath_app
	 * @return
	 */
	public Media getMediaByPath(int riji_local_id, String localpath_app) {
		
		// Looks up one media row by diary local id and app-side path; the path is bound as a
		// parameter while the id is written into the SQL text.
		MyLog.i(TAG, "getMediaByPath " + localpath_app);
		
		db = helper.getWritableDatabase();
		Media media = new Media();
		
		String sql = "select * from db_media"
				+ " where localpath_app=?"
				+ " and riji_local_id=" + riji_local_id;
		// String.valueOf turns a null path into the text "null", so a null argument matches only
		// rows storing that text.
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(localpath_app) });
		
		MyLog.i(TAG, "getMediaByPath " + localpath_app + ", db count " + cursor.getCount());

		// Returning null rather than an empty Media lets callers tell a missing row from a found
		// one.
		if (cursor.getCount() == 0) {

			cursor.close();
			
			return null;
		}

		// When several rows share the same diary and path, only the first one the cursor returns
		// is used.
		if (cursor.moveToFirst()) {
			media.set_local_id(cursor.getInt(cursor
					.getColumnIndex("local_id")));
			media.set_media_global_id(cursor.getInt(cursor
					.getColumnIndex("media_global_id")));
			media.set_riji_local_id(cursor.getInt(cursor
					.getColumnIndex("riji_local_id")));
			media.set_riji_global_id(cursor.getInt(cursor
					.getColumnIndex("riji_global_id")));
			media.set_type(cursor.getString(cursor
					.getColumnIndex("type")));
			media.set_sizebyte(cursor.getInt(cursor
					.getColumnIndex("sizebyte")));
			media.set_localpath_app(cursor.getString(cursor
					.getColumnIndex("localpath_app")));
			media.set_localpath_cloud(cursor.getString(cursor
					.getColumnIndex("localpath_cloud")));
			media.set_url(cursor.getString(cursor
					.getColumnIndex("url")));
			// synced is stored as an integer; only 1 maps to true, any other stored value maps to
			// false.
			media.set_synced(1 == cursor.getInt(cursor
					.getColumnIndex("synced")));
		}

		cursor.close();

		return media;
	}
	
	/**
	 * 
	 * @param mediaGlobalID
	 * @return
	 */
	public Media getMediaByMediaGlobalID(int mediaGlobalID) {
		
		// Returns the first row whose media_global_id equals the argument, or null when there is
		// none.
		MyLog.i(TAG, "getMediaByMediaGlobalID " + mediaGlobalID);
		
		db = helper.getWritableDatabase();
		Media media = new Media();
		
		String sql = "select * from db_media"
				+ " where media_global_id="
				+ mediaGlobalID;
		// Unlike the count methods, there is no try block here, so a query error propagates to the
		// caller.
		Cursor cursor = db.rawQuery(sql, null);

		if (cursor.getCount() == 0) {

			cursor.close();
			
			return null;
		}

		if (cursor.moveToFirst()) {
			media.set_local_id(cursor.getInt(cursor
					.getColumnIndex("local_id")));
			media.set_media_global_id(cursor.getInt(cursor
					.getColumnIndex("media_global_id")));
			media.set_riji_local_id(cursor.getInt(cursor
					.getColumnIndex("riji_local_id")));
			media.set_riji_global_id(cursor.getInt(cursor
					.getColumnIndex("riji_global_id")));
			media.set_type(cursor.getString(cursor
					.getColumnIndex("type")));
			media.set_sizebyte(cursor.getInt(cursor
					.getColumnIndex("sizebyte")));
			media.set_localpath_app(cursor.getString(cursor
					.getColumnIndex("localpath_app")));
			media.set_localpath_cloud(cursor.getString(cursor
					.getColumnIndex("localpath_cloud")));
			media.set_url(cursor.getString(cursor
					.getColumnIndex("url")));
			media.set_synced(1 == cursor.getInt(cursor
					.getColumnIndex("synced")));
		}

		cursor.close();

		return media;
	}
	
	/**
	 * 
	 * @param local_id
	 */
	public void SetSynced(int local_id) {

		// Marks a single row as synced by its local_id; if no row has that id, nothing changes and
		// nothing is reported.
		db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("synced", 1);
		db.update("db_media", values,
				"local_id=?",
				new String[] { Integer.toString(local_id) });
	}
	
	
	
	/**
	 * Stores the url for the row with this local_id; synced is left unchanged, so callers mark
	 * sync separately with SetSynced.
	 */
	public void SetUrl(int local_id, String url) {

		db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("url", url);
		db.update("db_media", values,
				"local_id=?",
				new String[] { Integer.toString(local_id) });
	}
	

	/**
	 * 
	 * @param riji_local_id
	 * @param riji_global_id
	 */
	public void update_riji_global_id(int riji_local_id, int riji_global_id) {

		// Updates every media row of the diary at once; e.g. a diary with three attachments logs
		// "returned 3".
		db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("riji_global_id", riji_global_id);
		int ret = db.update("db_media", values,
				"riji_local_id=?",
				new String[] { Integer.toString(riji_local_id) });

		MyLog.i(TAG, "update_riji_global_id returned " + ret);
	}

	/**
	 * 
	 * @param riji_local_id
	 * @param old_riji_local_id
	 */
	public void update_riji_local_id_by_oldid(int riji_local_id,
			int old_riji_local_id) {

		// Moves all media of the diary old_riji_local_id to riji_local_id; rows already under the
		// new id stay, so both sets end up under it.
		db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("riji_local_id", riji_local_id);
		int ret = db.update("db_media", values,
				"riji_local_id=?",
				new String[] { Integer.toString(old_riji_local_id) });

		MyLog.i(TAG, "update_riji_local_id_by_oldid returned " + ret);
	}

	/**
	 * 
	 * @param local_id
	 * @param localpath_app
	 */
	public void update_localpath(int local_id, String localpath_app) {

		// Changes the app-side path of one row; since saveMedia and updateMedia match rows by
		// path, later saves must use the new path to find this row.
		db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("localpath_app", localpath_app);
		int ret = db.update("db_media", values,
				"local_id=?",
				new String[] { Integer.toString(local_id) });

		MyLog.i(TAG, "update_localpath returned " + ret);
	}

	/**
	 * 
	 * @param local_id
	 * @param media_global_id
	 */
	public void update_media_global_id(int local_id, int media_global_id) {

		// Sets the global id of one row, replacing a -1 placeholder that updateMedia leaves in
		// place.
		db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("media_global_id", media_global_id);
		int ret = db.update("db_media", values,
				"local_id=?",
				new String[] { Integer.toString(local_id) });

		MyLog.i(TAG, "update_media_global_id returned " + ret);
	}

	/**
	 * Reads every row with no order clause, so the order is whatever SQLite returns; on an
	 * exception the rows read so far are returned.
	 */
	public List<Media> queryAllMedias() {
		db = helper.getWritableDatabase();
		MyLog.i(TAG, "queryAllMedias...");
		List<Media> all_medias = new ArrayList<Media>();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select * from db_media", null);
			
			MyLog.i(TAG, "queryAllMedias...rawQuery getCount " + cursor.getCount());
			
			while (cursor.moveToNext()) {
				Media media = new Media();
				media.set_local_id(cursor.getInt(cursor
						.getColumnIndex("local_id")));
				media.set_media_global_id(cursor.getInt(cursor
						.getColumnIndex("media_global_id")));
				media.set_riji_local_id(cursor.getInt(cursor
						.getColumnIndex("riji_local_id")));
				media.set_riji_global_id(cursor.getInt(cursor
						.getColumnIndex("riji_global_id")));
				media.set_type(cursor.getString(cursor
						.getColumnIndex("type")));
				media.set_sizebyte(cursor.getInt(cursor
						.getColumnIndex("sizebyte")));
				media.set_localpath_app(cursor.getString(cursor
						.getColumnIndex("localpath_app")));
				media.set_localpath_cloud(cursor.getString(cursor
						.getColumnIndex("localpath_cloud")));
				media.set_url(cursor.getString(cursor
						.getColumnIndex("url")));
				media.set_synced(1 == cursor.getInt(cursor
						.getColumnIndex("synced")));
				all_medias.add(media);
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		} 
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return all_medias;
	}


	/**
	 * Returns rows whose synced column is exactly 0; rows saved through saveMedia start this way
	 * because it sets synced to false before inserting.
	 */
	public List<Media> queryAllUnsynced() {
		db = helper.getWritableDatabase();

		MyLog.i(TAG, "queryAllUnsynced...");

		List<Media> all_medias = new ArrayList<Media>();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("select * from db_media"
					+ " where synced=0", null);

			MyLog.i(TAG, "queryAllUnsynced...rawQuery getCount " + cursor.getCount());

			while (cursor.moveToNext()) {
				Media media = new Media();
				media.set_local_id(cursor.getInt(cursor
						.getColumnIndex("local_id")));
				media.set_media_global_id(cursor.getInt(cursor
						.getColumnIndex("media_global_id")));
				media.set_riji_local_id(cursor.getInt(cursor
						.getColumnIndex("riji_local_id")));
				media.set_riji_global_id(cursor.getInt(cursor
						.getColumnIndex("riji_global_id")));
				media.set_type(cursor.getString(cursor
						.getColumnIndex("type")));
				media.set_sizebyte(cursor.getInt(cursor
						.getColumnIndex("sizebyte")));
				media.set_localpath_app(cursor.getString(cursor
						.getColumnIndex("localpath_app")));
				media.set_localpath_cloud(cursor.getString(cursor
						.getColumnIndex("localpath_cloud")));
				media.set_url(cursor.getString(cursor
						.getColumnIndex("url")));
				media.set_synced(1 == cursor.getInt(cursor
						.getColumnIndex("synced")));

				all_medias.add(media);
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		} 
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return all_medias;
	}

	/**
	 * Both diary ids must match, so after update_riji_global_id changes a diary's global id, its
	 * rows are found only with the new value.
	 */
	public List<Media> queryUnsyncedByDiary(int riji_local_id, int riji_global_id) {
		db = helper.getWritableDatabase();

		MyLog.i(TAG, "queryUnsyncedByDiary: riji_local_id is " + riji_local_id
				+ ", riji_global_id is " + riji_global_id);

		List<Media> all_medias = new ArrayList<Media>();

		String[] param = new String[] { Long.toString(riji_local_id),
				Long.toString(riji_global_id) };
		Cursor cursor = null;

		try {
			cursor = db.rawQuery("select * from db_media where "
					+ "riji_local_id=? and "
					+ "riji_global_id=? and "
					+ "synced=0", param);

			while (cursor.moveToNext()) {
				Media media = new Media();
				media.set_local_id(cursor.getInt(cursor
						.getColumnIndex("local_id")));
				media.set_media_global_id(cursor.getInt(cursor
						.getColumnIndex("media_global_id")));
				media.set_riji_local_id(cursor.getInt(cursor
						.getColumnIndex("riji_local_id")));
				media.set_riji_global_id(cursor.getInt(cursor
						.getColumnIndex("riji_global_id")));
				media.set_type(cursor.getString(cursor
						.getColumnIndex("type")));
				media.set_sizebyte(cursor.getInt(cursor
						.getColumnIndex("sizebyte")));
				media.set_localpath_app(cursor.getString(cursor
						.getColumnIndex("localpath_app")));
				media.set_localpath_cloud(cursor.getString(cursor
						.getColumnIndex("localpath_cloud")));
				media.set_url(cursor.getString(cursor
						.getColumnIndex("url")));
				media.set_synced(1 == cursor.getInt(cursor
						.getColumnIndex("synced")));

				all_medias.add(media);
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		} 
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return all_medias;
	}
	
	/**
	 * Works in two steps: it collects the diaries created inside the inclusive range, newest
	 * first, then appends each diary's media, so the result is grouped by diary in descending
	 * create_time.
	 */
	public List<Media> getMedias(long lower_time, long upper_time) {
		db = helper.getWritableDatabase();

		// Full Diary objects are built, but only their local_id is used below.
		List<Diary> diaries = new ArrayList<Diary>();
		List<Media> medias = new ArrayList<Media>();
		Cursor cursor = null;
		
		// Placeholder order follows the SQL: upper_time binds to "create_time <= ?" and lower_time
		// to "create_time >= ?". Both bounds are inclusive, so a diary created exactly at either
		// bound is kept.
		String[] param = new String[] { Long.toString(upper_time),
				Long.toString(lower_time)};

		try {
			cursor = db.rawQuery("select * from "
					+ "db_diary"
					+ " where " 
					+ "create_time <= ?" 
					+ " and "
					+ "create_time >= ?" 
					+ " order by create_time desc",
					param);

			while (cursor.moveToNext()) {
				Diary diary = new Diary();
				diary.set_local_id(cursor.getInt(cursor
						.getColumnIndex("local_id")));
				diary.set_riji_global_id(cursor.getInt(cursor
						.getColumnIndex("riji_global_id")));
				diary.set_title(cursor.getString(cursor
						.getColumnIndex("title")));
				diary.set_subtitle(cursor.getString(cursor
						.getColumnIndex("subtitle")));
				diary.set_content(cursor.getString(cursor
						.getColumnIndex("content")));
				diary.set_sync_needed(1 == cursor.getInt(cursor
						.getColumnIndex("sync_needed")));
				diary.set_synced(1 == cursor.getInt(cursor
						.getColumnIndex("synced")));
				diary.set_tag_1(cursor.getString(cursor
						.getColumnIndex("tag_1")));
				diary.set_tag_2(cursor.getString(cursor
						.getColumnIndex("tag_2")));
				diary.set_tag_3(cursor.getString(cursor
						.getColumnIndex("tag_3")));
				diary.set_create_time(cursor.getLong(cursor
						.getColumnIndex("create_time")));
				diary.set_update_time(cursor.getLong(cursor
						.getColumnIndex("update_time")));
				diary.set_top(1 == cursor.getInt(cursor
						.getColumnIndex("top")));
				diary.set_allupdate_ts(cursor.getLong(cursor
						.getColumnIndex("allupdate_ts")));
				diary.set_content_version(cursor.getString(cursor
						.getColumnIndex("content_version")));
				
				diaries.add(diary);
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		} 
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		// Runs after the diary cursor is closed; getRijiAllMedias fetches the database and opens
		// its own cursor for each diary.
		for (Diary diary : diaries) {
			List<Media> diary_medias = getRijiAllMedias(diary.get_local_id());
			
			for (Media media : diary_medias) {
				medias.add(media);
			}
		}

		return medias;
	}

	/**
	 * 
	 * @param limit_num
	 * @return
	 */
	public List<Media> getLatest(int limit_num) {
		// Returns the newest limit_num rows by descending local_id; "limit 0, n" is offset 0 and
		// count n, so limit_num 20 produces "limit 0, 20".
		db = helper.getWritableDatabase();

		List<Media> all_media = new ArrayList<Media>();
		Cursor cursor = null;
		// In SQLite a count of 0 yields no rows, and a negative count removes the upper bound, so
		// every row is returned.
		String sql = "select * from db_media order by "
		+ "local_id desc limit"
		+ " 0" + ", " + Integer.toString(limit_num);

		try {
			cursor = db.rawQuery(sql, null);
			
			MyLog.i(TAG, "getLatest getCount " + cursor.getCount());

			while (cursor.moveToNext()) {
				Media media = new Media();
				media.set_local_id(cursor.getInt(cursor
						.getColumnIndex("local_id")));
				media.set_riji_local_id(cursor.getInt(cursor
						.getColumnIndex("riji_local_id")));
				media.set_riji_global_id(cursor.getInt(cursor
						.getColumnIndex("riji_global_id")));
				media.set_media_global_id(cursor.getInt(cursor
						.getColumnIndex("media_global_id")));
				media.set_type(cursor.getString(cursor
						.getColumnIndex("type")));
				media.set_sizebyte(cursor.getInt(cursor
						.getColumnIndex("sizebyte")));
				media.set_localpath_app(cursor.getString(cursor
						.getColumnIndex("localpath_app")));
				media.set_localpath_cloud(cursor.getString(cursor
						.getColumnIndex("localpath_cloud")));
				media.set_url(cursor.getString(cursor
						.getColumnIndex("url")));
				media.set_synced(1 == cursor.getInt(cursor
						.getColumnIndex("synced")));

				all_media.add(media);
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		} 
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return all_media;
	}

	/**
	 * 
	 * @param local_id
	 * @param limit_num
	 * @return
	 */
	public List<Media> getMore(int local_id, int limit_num) {
		// Pages backward: pass the smallest local_id of the previous page, and the next limit_num
		// rows below it come back in descending order.
		db = helper.getWritableDatabase();

		List<Media> all_media = new ArrayList<Media>();
		Cursor cursor = null;

		// The strict "<" keeps the boundary row out; e.g. if the last page ended at local_id 41
		// with limit 20, this page holds at most 20 rows from 40 downward.
		String sql = "select * from db_media where "
		+ "local_id <? order by "
		+ "local_id desc limit"
		+ " 0" + ", " + Integer.toString(limit_num);

		String[] param = new String[] { Long.toString(local_id) };

		try {
			cursor = db.rawQuery(sql, param);
			MyLog.i(TAG, "getMore getCount " + cursor.getCount());
			while (cursor.moveToNext()) {
				Media media = new Media();
				media.set_local_id(cursor.getInt(cursor
						.getColumnIndex("local_id")));
				media.set_riji_local_id(cursor.getInt(cursor
						.getColumnIndex("riji_local_id")));
				media.set_riji_global_id(cursor.getInt(cursor
						.getColumnIndex("riji_global_id")));
				media.set_media_global_id(cursor.getInt(cursor
						.getColumnIndex("media_global_id")));
				media.set_type(cursor.getString(cursor
						.getColumnIndex("type")));
				media.set_sizebyte(cursor.getInt(cursor
						.getColumnIndex("sizebyte")));
				media.set_localpath_app(cursor.getString(cursor
						.getColumnIndex("localpath_app")));
				media.set_localpath_cloud(cursor.getString(cursor
						.getColumnIndex("localpath_cloud")));
				media.set_url(cursor.getString(cursor
						.getColumnIndex("url")));
				media.set_synced(1 == cursor.getInt(cursor
						.getColumnIndex("synced")));

				all_media.add(media);
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		} 
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return all_media;
	}

	/**
	 * 
	 * @param riji_local_id
	 */
	public List<Media> getRijiAllMedias(int riji_local_id) {
		// Returns all media of one diary by riji_local_id, synced or not, in no set order;
		// getMedias calls it once per diary.
		db = helper.getWritableDatabase();

		List<Media> all_media = new ArrayList<Media>();
		Cursor cursor = null;
		String[] param = new String[] { Long.toString(riji_local_id) };

		try {
			cursor = db.rawQuery(
					"select * from "
							+ "db_media"
							+ " where "
							+ "riji_local_id"
							+ "=?",
					param);

			MyLog.i(TAG, "getRijiAllMedias getCount " + cursor.getCount());
			
			while (cursor.moveToNext()) {
				Media media = new Media();
				media.set_local_id(cursor.getInt(cursor
						.getColumnIndex("local_id")));
				media.set_riji_local_id(cursor.getInt(cursor
						.getColumnIndex("riji_local_id")));
				media.set_riji_global_id(cursor.getInt(cursor
						.getColumnIndex("riji_global_id")));
				media.set_media_global_id(cursor.getInt(cursor
						.getColumnIndex("media_global_id")));
				media.set_type(cursor.getString(cursor
						.getColumnIndex("type")));
				media.set_sizebyte(cursor.getInt(cursor
						.getColumnIndex("sizebyte")));
				media.set_localpath_app(cursor.getString(cursor
						.getColumnIndex("localpath_app")));
				media.set_localpath_cloud(cursor.getString(cursor
						.getColumnIndex("localpath_cloud")));
				media.set_url(cursor.getString(cursor
						.getColumnIndex("url")));
				media.set_synced(1 == cursor.getInt(cursor
						.getColumnIndex("synced")));

				all_media.add(media);
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
		} 
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return all_media;
	}

	/**
	 * 
	 * @param media
	 */
	public void insertMedia(Media media) {

		// Inserts one row inside its own transaction; local_id is not in the column list, so its
		// value comes from the table definition.
		MyLog.i(TAG, "insertMedia" 
				+ " riji_local_id is " + media.get_riji_local_id()
				+ ", localpath_app is " + media.get_localpath_app()
				+ ", type is " + media.get_type()
				);

		db = helper.getWritableDatabase();

		SQLiteStatement stat = db.compileStatement("insert into db_media("
				+ "media_global_id,"
				+ "riji_local_id,"
				+ "riji_global_id,"
				+ "type,"
				+ "sizebyte,"
				+ "localpath_app,"
				+ "localpath_cloud,"
				+ "url,"
				+ "synced"
				+")values(?,?,?,?,?,?,?,?,?)");
		
		// endTransaction commits only if setTransactionSuccessful ran, so any failure while
		// binding or inserting leaves the table unchanged.
		db.beginTransaction();
		try {
			stat.bindLong(1, media.get_media_global_id());
			stat.bindLong(2, media.get_riji_local_id());
			stat.bindLong(3, media.get_riji_global_id());
			// bindString rejects null with an IllegalArgumentException; the catch below prints it,
			// and the row is silently not inserted.
			stat.bindString(4, media.get_type());
			stat.bindLong(5, media.get_sizebyte());
			stat.bindString(6, media.get_localpath_app());
			stat.bindString(7, media.get_localpath_cloud());
			stat.bindString(8, media.get_url());
			stat.bindLong(9, media.get_synced() ? 1 : 0);

			// executeInsert returns the new row id, or -1 when the insert fails; it is only
			// logged, never returned.
			long ret = stat.executeInsert();
			
			MyLog.i(TAG, "insertMedia ret " + ret);
			
			db.setTransactionSuccessful();
		} 
		catch (SQLException e) {
			e.printStackTrace();
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
            // The transaction is ended before the compiled statement is released, and both run
            // whether or not the insert succeeded.
            db.endTransaction();
            stat.close();
        }
	}

	/**
	 * Upserts by the pair (riji_local_id, localpath_app); a new row is always stored unsynced, and
	 * this changes the caller's Media object before the insert.
	 */
	public void saveMedia(Media media) {
		MyLog.i(TAG, "saveMedia" 
				+ " riji_local_id is " + media.get_riji_local_id()
				+ ", localpath_app is " + media.get_localpath_app()
				);

		db = helper.getWritableDatabase();
		
		// 先查询是否存在
		String sql = "select * from db_media"
			+ " where riji_local_id=" + media.get_riji_local_id()
			+ " and localpath_app=?";
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(media.get_localpath_app()) });
		
		// When the pair already exists, updateMedia writes neither url nor synced, so a saved row
		// keeps its sync state and url.
		if (cursor.getCount() == 0) {
			cursor.close();
			
			// 如果不存在，插入
			media.set_synced(false);
			insertMedia(media);	
		}
		else {
			cursor.close();
			
			// 存在，更新
			updateMedia(media);
		}
	}

	
	
	/**
	 * 
	 * @param media
	 */
	public void updateMedia(Media media) {

		// Rewrites every row that matches the caller's riji_local_id and localpath_app; the key
		// columns are written back with the same values.
		MyLog.i(TAG, "updateMedia riji_local_id " + media.get_riji_local_id()
				+ ", media_global_id is " + media.get_media_global_id()
				+ ", localpath_app is " + media.get_localpath_app());

		db = helper.getWritableDatabase();

		ContentValues values = new ContentValues();
		
		// -1 is undefined value
		// when media_global is not -1, refresh new value
		// else keep it untouched
		if (media.get_media_global_id() != -1) {
			values.put("media_global_id",
					media.get_media_global_id());
		}
		
		// riji_global_id is always written, so a Media with an unset global diary id overwrites a
		// value already stored.
		values.put("riji_local_id",
				media.get_riji_local_id());
		values.put("riji_global_id",
				media.get_riji_global_id());
		
		values.put("type",
				media.get_type());
		values.put("sizebyte",
				media.get_sizebyte());
		
		values.put("localpath_app",
				media.get_localpath_app());
		values.put("localpath_cloud",
				media.get_localpath_cloud());
		
		// update_ret is the number of rows changed; 0 means no row had this diary id and path.
		int update_ret = db.update(
				"db_media",
				values,
				"riji_local_id"
						+ " = ? and localpath_app = ?",
				new String[] { Integer.toString(media.get_riji_local_id()),
						media.get_localpath_app() });

		MyLog.i(TAG, "update db_media return " + update_ret);
	}

	/**
	 * 
	 * @param local_id
	 * @param localpath
	 */
	public void deleteMedia(int local_id, String localpath) {

		// Deletes by local_id only; localpath is used just for the log message, and any error is
		// printed rather than passed to the caller.
		MyLog.i(TAG, "deleteMedia " + local_id  + ", localpath " + localpath);

		db = helper.getWritableDatabase();
		try {
			db.execSQL("delete from db_media"
					+ " where local_id"
					+ "=?", new String[] { Integer.toString(local_id) });
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}

}
