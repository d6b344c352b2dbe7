/*
 * Stores and reads the signed-in user in SQLite, splitting each user across t_user (login and
 * contact fields) and t_user_ext (tier, quotas and profile extras). A caller constructs the DAO,
 * calls open() to set db, runs inserts, queries and updates, then calls close(). getUser reads the
 * first t_user row and then overlays the first t_user_ext row from getUserExt. The queries use no
 * key to link the two tables, so the rows are paired by position only.
 */
package com.dorvimex.riji.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dorvimex.riji.Util.MyLog;

public class UserDAO {
	private static final String TAG = "UserDAO";
	private final Context context;
	private MyOpenHelper dbHelper;
	
	static final int DATABASE_VERSION = 1;
	
	public static final int NAME_COLUMN = 1;

	/**
	 * Null until open() runs, and every data method dereferences it, so calling one before open()
	 * throws NullPointerException.
	 */
	public SQLiteDatabase db;
	
	public UserDAO(Context c) {
		this.context = c;
		dbHelper = new MyOpenHelper(this.context);
	}
	
	/**
	 * Must come before any other data method; returning this lets construction and opening be
	 * chained.
	 */
	public UserDAO open() throws SQLException {
		db = dbHelper.getWritableDatabase();
		return this;
	}
	
	public void close() {
		db.close();
	}
	
	public SQLiteDatabase getDatabaseInstance() {
		return db;
	}

	/**
	 * Fills only username and passwordE in t_user and leaves t_user_ext untouched; the row id, or
	 * -1 on failure, that insert returns is discarded.
	 */
	public void insertEntry(String username, String passwordE) {
		ContentValues cv = new ContentValues();
		cv.put("username", username);
		cv.put("passwordE", passwordE);
		db.insert("t_user", null, cv);
	}

	/**
	 * Writes one row to each table; insert reports failure by returning -1 rather than throwing,
	 * so the second insert runs even if the first fails.
	 */
	public void insertUser(User u) {
		MyLog.i(TAG, "insertUser username is " + u.getUsername());
		ContentValues cv = new ContentValues();
		cv.put("username", u.getUsername());
		cv.put("passwordE", u.getPasswordE());
		cv.put("alias", u.getAlias());
		cv.put("mobile", u.getMobile());
		cv.put("email", u.getEMail());
		cv.put("autologin", u.getAutologin());
		cv.put("logintime", u.getLogintime());
		db.insert("t_user", null, cv);
		
		ContentValues cv2 = new ContentValues();
		cv2.put("userType", u.getUserType());
		cv2.put("headimgurl", u.getHeadimgurl());
		cv2.put("rijiTotalLimit", u.getRijiTotalLimit());
		cv2.put("rijiTotalCurrent", u.getRijiTotalCurrent());
		cv2.put("adExpireTime", u.getAdExpireTime());
		cv2.put("spaceUsedByte", u.getSpaceUsedByte());
		cv2.put("selfcomment", u.getSelfcomment());
		cv2.put("gender", u.getGender());
		db.insert("t_user_ext", null, cv2);
	}
	
	// remove a single user by username
	public int deleteEntry(String USERNAME) {
		String where = "username=?";
		int numberOfEntriesDeleted = db.delete("t_user", where, new String[]{USERNAME});
		return numberOfEntriesDeleted;
	}
	
	/**
	 * Clears both tables, whereas deleteEntry touches only t_user.
	 */
	public void deleteAllUserEntry() {
		db.delete("t_user", null, null);
		db.delete("t_user_ext", null, null);
	}

	public String getPasswordE(String username) {
		String passwordE = null;
		Cursor c = null;
		try {
			// Yields null when no row matches; with several matches only the first row's value is
			// read.
			c = db.query("t_user", null, " username=?", new String[]{username}, null, null, null);
			if (c.getCount() >= 1) {
				c.moveToFirst();
				passwordE = c.getString(c.getColumnIndex("passwordE"));
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return passwordE;
	}

	public User getUser() {
		Cursor c = null;
		User u = null;
		try {
			String sql = "select username, passwordE, alias, mobile, email, autologin, logintime from t_user";
			c = db.rawQuery(sql, null);
			// moveToFirst is false on an empty table, so u stays null and the method returns null
			// without querying t_user_ext.
			if (c.moveToFirst()) {
				u = new User(
						c.getString(c.getColumnIndex("username")),
						c.getString(c.getColumnIndex("passwordE")),
						c.getString(c.getColumnIndex("alias")),
						c.getString(c.getColumnIndex("mobile")),
						c.getString(c.getColumnIndex("email")),
						c.getInt(c.getColumnIndex("autologin")),
						c.getLong(c.getColumnIndex("logintime"))
                );
			}
		} catch (Exception e) {
			// Any read failure, such as getColumnIndex returning -1 for a missing column, is
			// treated as no user.
			u = null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
		if (u == null) {
			return null;
		}
		// If there is no extension row, the tier and quota fields keep whatever the seven-argument
		// User constructor gives them.
		User ext = getUserExt();
		if (ext != null) {
			u.setUserType(ext.getUserType());
			u.setHeadimgurl(ext.getHeadimgurl());
			u.setRijiTotalLimit(ext.getRijiTotalLimit());
			u.setRijiTotalCurrent(ext.getRijiTotalCurrent());
			u.setAdExpireTime(ext.getAdExpireTime());
			u.setSpaceUsedByte(ext.getSpaceUsedByte());
			u.setSelfcomment(ext.getSelfcomment());
			u.setGender(ext.getGender());
		}

		return u;
	}
	
	public User getUserExt() {
		Cursor c = null;
		User u = null;
		try {
			String sql = "select headimgurl, userType, rijiTotalLimit, rijiTotalCurrent, adExpireTime, spaceUsedByte, selfcomment, gender from t_user_ext";
			c = db.rawQuery(sql, null);
			if (c.moveToFirst()) {
				u = new User(
						c.getString(c.getColumnIndex("userType")),
						c.getString(c.getColumnIndex("headimgurl")),
						c.getInt(c.getColumnIndex("rijiTotalLimit")),
						c.getInt(c.getColumnIndex("rijiTotalCurrent")),
						c.getLong(c.getColumnIndex("adExpireTime")),
						c.getLong(c.getColumnIndex("spaceUsedByte"))
                );
				// Set after construction because the six-argument constructor takes neither value.
				u.setSelfcomment(c.getString(c.getColumnIndex("selfcomment")));
				u.setGender(c.getString(c.getColumnIndex("gender")));
			}
		} catch (Exception e) {
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		return u;
	}

	/**
	 * Keys other than alias, mobile, email and headimg leave cv empty, and SQLiteDatabase.update
	 * throws IllegalArgumentException on empty values. Neither update has a where clause, so every
	 * row of the target table changes.
	 */
	public void updateProfile(String key, String value) {
		ContentValues cv = new ContentValues();
		if (key.equals("alias")) {
			cv.put("alias", value);
		} else if (key.equals("mobile")) {
			cv.put("mobile", value);
		} else if (key.equals("email")) {
			cv.put("email", value);
		} else if (key.equals("headimg")) {
			// the head image lives in the extension table
			cv.put("headimgurl", value);
			int rows = db.update("t_user_ext", cv, null, null);
			MyLog.i(TAG, "updateProfile db t_user_ext updated rows " + rows);
			return;
		}
		int rows = db.update("t_user", cv, null, null);
		MyLog.i(TAG, "updateProfile db t_user updated rows " + rows);
	}

	/**
	 * Null arguments are skipped, so only supplied fields change; if all three are null the values
	 * are empty and update throws IllegalArgumentException. SQLite column names ignore case, so
	 * "USERNAME" matches username.
	 */
	public void updateEntry(String USERNAME, String ALIAS, String MOBILE, String EMAIL) {
		ContentValues cvUpdate = new ContentValues();
		if (ALIAS != null)
			cvUpdate.put("alias", ALIAS);
		if (EMAIL != null)
			cvUpdate.put("email", EMAIL);
		if (MOBILE != null)
			cvUpdate.put("mobile", MOBILE);
		db.update("t_user", cvUpdate, "USERNAME = ?", new String[] {USERNAME});
	}
	
	/**
	 * With no where clause, every t_user_ext row receives the new type; the two setters below
	 * behave the same way.
	 */
	public void updateUserType(String username, String userType) {
		ContentValues cv = new ContentValues();
		cv.put("userType", userType);
		db.update("t_user_ext", cv, null, null);
	}
	
	public void updateAdExpireTime(String username, long adExpireTime) {
		ContentValues cv = new ContentValues();
		cv.put("adExpireTime", adExpireTime);
		db.update("t_user_ext", cv, null, null);
	}
	
	public void updateRijiTotalLimit(String username, int rijiTotalLimit) {
		ContentValues cv = new ContentValues();
		cv.put("rijiTotalLimit", rijiTotalLimit);
		db.update("t_user_ext", cv, null, null);
	}

	/**
	 * Unlike the t_user_ext setters, this update is filtered by username.
	 */
	public void updatePasswordE(String username, String passwordE) {
		ContentValues cv = new ContentValues();
		cv.put("passwordE", passwordE);
		db.update("t_user", cv, "username = ?", new String[] {username});
	}
}
