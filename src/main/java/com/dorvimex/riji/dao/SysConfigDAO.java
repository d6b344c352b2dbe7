/*
 * Reads and writes named string settings in t_sysconfig, one valueis per name. Both methods fetch
 * a writable handle themselves, so calling open() first is optional.
 */
package com.dorvimex.riji.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

public class SysConfigDAO {
	private static final String TAG = "SysConfigDAO";
	private SQLiteDatabase db;
	private MyOpenHelper helper;
	Context context;

	public SysConfigDAO(Context _context) {
		context = _context;
		helper = new MyOpenHelper(context);
	}
	
	public SysConfigDAO open() throws SQLException {
		db = helper.getWritableDatabase();
		return this;
	}
	
	public void setConfigValue(String name, String value){
		db = helper.getWritableDatabase();
		String sql = "select valueis from t_sysconfig where name = ?";
		Cursor cursor = db.rawQuery(sql, new String[]{name});
		// Existence check then write: with no row for the name it inserts one, otherwise every row
		// with that name gets the new value.
		if (cursor.getCount() == 0){
			db.execSQL("insert into t_sysconfig (valueis, name) values (?, ?)",
					new Object[]{value, name});
		} else {
			db.execSQL("update t_sysconfig set valueis =? where name = ?",
					new Object[]{value, name});
		}
		cursor.close();
	}
	
	public String getConfigValue(String name){
		db = helper.getWritableDatabase();
		String sql = "select valueis from t_sysconfig where name = ?";
		Cursor cursor = db.rawQuery(sql, new String[]{name});
		// Returns null both when the name is absent and when the first row cannot be reached;
		// otherwise the value comes from the first matching row only.
		if (cursor.getCount() == 0){
			cursor.close();
			return null;
		} else if (cursor.moveToFirst()){
			String value = cursor.getString(cursor.getColumnIndex("valueis"));
			cursor.close();
			return value;
		} else {
			cursor.close();
			return null;
		}
	}
}
