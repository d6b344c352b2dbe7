/*
 * Persists UserType rows in t_usertype with the same open, use, close lifecycle as UserDAO: open()
 * sets db through MyOpenHelper, and every data method needs it set. insertUserType maps one
 * UserType to one row column by column. Deletes work either by type name or on the whole table.
 * getAllUserType rebuilds the list by filling default-constructed UserType objects from each row's
 * columns.
 */
package com.dorvimex.riji.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dorvimex.riji.Util.MyLog;

import java.util.ArrayList;
import java.util.List;

public class UserTypeDAO {
	private static final String TAG = "UserTypeDAO";
	private final Context context;
	private MyOpenHelper dbHelper;
	
	static final int DATABASE_VERSION = 1;
	
	public static final int NAME_COLUMN = 1;

	/**
	 * Null until open(); calling a data method before then throws NullPointerException.
	 */
	public SQLiteDatabase db;
	
	public UserTypeDAO(Context c) {
		this.context = c;
		dbHelper = new MyOpenHelper(this.context);
	}
	
	public UserTypeDAO open() throws SQLException {
		db = dbHelper.getWritableDatabase();
		return this;
	}
	
	public void close() {
		db.close();
	}
	
	public SQLiteDatabase getDatabaseInstance() {
		return db;
	}

	public void insertUserType(UserType u) {
		MyLog.i(TAG, "insertUserType usertype is " + u.get_userType());
		ContentValues cv = new ContentValues();
		cv.put("userType", u.get_userType());
		cv.put("displayName", u.get_displayName());
		cv.put("rijiDailyLimit", u.get_rijiDailyLimit());
		cv.put("picSizeByteLimit", u.get_picSizeByteLimit());
		cv.put("picDiaryLimit", u.get_picDiaryLimit());
		cv.put("audDiaryLimit", u.get_audDiaryLimit());
		cv.put("audDurationLimit", u.get_audDurationLimit());
		cv.put("exportLimit", u.get_exportLimit());
		// insert returns the new row id, or -1 on failure, so the value logged as rows is an id
		// rather than a count.
		long rows = db.insert("t_usertype", null, cv);
		MyLog.i(TAG, "insertUserType insert rows " + rows);
		
	}
	
	public void deleteUserType(String usertype) {
		String where = "userType=?";
		int numberOfEntriesDeleted = db.delete("t_usertype", where, new String[]{usertype});
		MyLog.i(TAG, "deleteUserType delete " +  usertype + ", rows " + numberOfEntriesDeleted);
	}
	
	public void deleteAllEntry() {
		db.delete("t_usertype", null, null);
	}

	/**
	 * Never returns null. A new cursor starts before the first row, so moveToNext visits every row
	 * from the first, and an empty table yields an empty list.
	 */
	public List<UserType> getAllUserType() {
		List<UserType> userTypeList = new ArrayList<UserType>();
		Cursor c = null;
		try{
			String sql = "select * from t_usertype";
			c = db.rawQuery(sql, null);
			while(c.moveToNext()){
				UserType type = new UserType();
				type.set_userType(c.getString(c.getColumnIndex("userType")));
				type.set_displayName(c.getString(c.getColumnIndex("displayName")));
				type.set_rijiDailyLimit(c.getInt(c.getColumnIndex("rijiDailyLimit")));
				type.set_picSizeByteLimit(c.getLong(c.getColumnIndex("picSizeByteLimit")));
				type.set_picDiaryLimit(c.getInt(c.getColumnIndex("picDiaryLimit")));
				type.set_audDiaryLimit(c.getInt(c.getColumnIndex("audDiaryLimit")));
				type.set_audDurationLimit(c.getInt(c.getColumnIndex("audDurationLimit")));
				type.set_exportLimit(c.getInt(c.getColumnIndex("exportLimit")));
				
				userTypeList.add(type);
			}
		}catch(Exception e){
			// If reading fails partway through, the rows already added are still returned.
			e.printStackTrace();
		}finally{
			if(c != null)
				c.close();
		}
		return userTypeList;
	}
	
}
