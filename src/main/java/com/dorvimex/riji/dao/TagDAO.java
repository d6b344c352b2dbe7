/*
 * Stores tags, each a name and a type, in the t_tag table. Like ProductDAO, it works on the db
 * field set by open(), which must run before any insert, delete or read, and close() releases that
 * handle. insertEntry and insertTag write the same two columns, one from loose strings and one
 * from a Tag.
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

public class TagDAO {
	private static final String TAG = "TagDAO";

	private MyOpenHelper dbHelper;
	public SQLiteDatabase db;
	private final Context context;
	public static final int NAME_COLUMN = 1;
	static final int DATABASE_VERSION = 1;
	
	public TagDAO(Context _context){
		context = _context;
		dbHelper = new MyOpenHelper(context);
	}
	
	// getWritableDatabase calls onCreate if the database doesn't yet exist.
	  public TagDAO open() throws SQLException {
		    db = dbHelper.getWritableDatabase();
		    return this;
	  }

	  public void close() {
	    db.close();
	  }
	  
	  public SQLiteDatabase getDatabaseInstance() {
		    return db;
	  }

	public void insertEntry(String name, String type){
		// Create a new row of values to insert.
		ContentValues newValues = new ContentValues();		
		newValues.put("name", name);
		newValues.put("type", type);
		// rows holds the new row id, or -1 when the row is not written; it is only logged.
		long rows = db.insert("t_tag", null, newValues);
		MyLog.i(TAG, "insertEntry insert rows "+rows);
	}
	
	public void insertTag(Tag tag){
		// Create a new row of values to insert.
		MyLog.i(TAG, "insertTag tag is "+tag.get_name());
		ContentValues newValues = new ContentValues();	
		newValues.put("name", tag.get_name());
		newValues.put("type", tag.get_type());
		long rows = db.insert("t_tag", null, newValues);
		MyLog.i(TAG, "insertTag insert rows "+rows);
	}
	
	//Delete tags of the given name.
	public void deleteName(String name) {
		// Removes every tag with that name, whatever its type.
		long rows = db.delete("t_tag", "name=?", new String[]{name});
		MyLog.i(TAG, "deleteName delete "+name+", rows "+rows);
	}
	
	//Delete all entrys.
	public void deleteAllEntry() {
		db.delete("t_tag", null, null);
	}
	
	public List<Tag> getAllTag() {
		List<Tag> tags = new ArrayList<Tag>();
		Cursor cursor = null;
		try {
			// An exception ends the read and returns the tags gathered so far; the cursor is
			// closed in finally either way.
			cursor = db.rawQuery("select * from t_tag", null);
			while (cursor.moveToNext()) {
				Tag tag = new Tag();
				tag.set_name(cursor.getString(cursor.getColumnIndex("name")));
				tag.set_type(cursor.getString(cursor.getColumnIndex("type")));
				tags.add(tag);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return tags;
	}

}
