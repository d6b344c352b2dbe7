/*
 * Keeps the t_searchhistory table, with rows keyed by search text, through MyOpenHelper.
 * saveSearch records a search: it skips empty text, looks the text up, and either inserts through
 * insertSearch or updates the counts and time of the existing rows. Each method fetches its own
 * handle from getWritableDatabase, so open() is not needed before them; removeSearch closes that
 * handle when it is done, and the next call fetches it again.
 */
package com.dorvimex.riji.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import com.dorvimex.riji.Util.MyLog;

import java.util.ArrayList;
import java.util.List;

public class SearchHistoryDAO {
	private static final String TAG = "SearchHistoryDAO";
	private SQLiteDatabase db;
	private MyOpenHelper helper;
	Context context;

	public SearchHistoryDAO(Context context) {
		this.context = context;
		helper = new MyOpenHelper(this.context);
	}

	public SearchHistoryDAO open() throws SQLException {
		db = helper.getWritableDatabase();
		return this;
	}
	
	public List<SearchHistory> getAllSearchs(){
		db = helper.getWritableDatabase();
		List<SearchHistory> list = new ArrayList<SearchHistory>();
		Cursor cursor = null;
		try {
			// Any exception ends the read and returns the records gathered so far; the cursor is
			// closed in finally either way.
			cursor = db.rawQuery("select * from t_searchhistory", null);
			MyLog.i(TAG, "getAllSearchs getCount "+cursor.getCount());
			while (cursor.moveToNext()) {
				SearchHistory searchHistory = new SearchHistory();
				searchHistory.setContent(cursor.getString(cursor.getColumnIndex("content")));
				searchHistory.setResultcount(cursor.getInt(cursor.getColumnIndex("resultcount")));
				searchHistory.setSearchcount(cursor.getInt(cursor.getColumnIndex("searchcount")));
				searchHistory.setSearchtime(cursor.getLong(cursor.getColumnIndex("searchtime")));
				list.add(searchHistory);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return list;
	}
	
	//insert a new record.
	public void insertSearch(SearchHistory data){
		MyLog.i(TAG, "insertSearch content is " + data.getContent());	
		
		db = helper.getWritableDatabase();
		// The statement is compiled before the transaction begins and closed in finally after
		// endTransaction, so it is released whether or not the insert succeeds.
		SQLiteStatement stat = db.compileStatement("insert into " 
		+ "t_searchhistory(content,resultcount,searchcount,searchtime)values(?,?,?,?)"); 
		db.beginTransaction();
		try {
			stat.bindString(1, data.getContent()); 
			stat.bindLong(2, data.getResultcount());
			stat.bindLong(3, data.getSearchcount());
			stat.bindLong(4, data.getSearchtime());
			stat.executeInsert();
			// Reached only when executeInsert does not throw; without this call endTransaction
			// rolls the insert back.
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			stat.close();
		}
	}
	
	public void removeSearch(String content) {
		MyLog.i(TAG, "removeSearch content is " + content );
		
		this.db = helper.getWritableDatabase();
		try {
			// Deletes every row whose content matches the argument exactly, so case and spacing
			// must be the same.
			db.delete("t_searchhistory", "content=?", new String[]{content});
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
            if (this.db != null) {
            	db.close();
            }
        }
	}
	
	//insert new record or modify the old record.
	//condition for modifying old record : same content.
	public void saveSearch(SearchHistory data){
		MyLog.i(TAG, "saveSearch content is " + data.getContent());	
		// getContent maps null to "", so both null and empty searches return here and never reach
		// the table.
		if (TextUtils.isEmpty(data.getContent())){
			return;
		}
		db = helper.getWritableDatabase();

		String s_sql = "select * from t_searchhistory where content=?";
		Cursor cursor = db.rawQuery(s_sql, new String[] { data.getContent() });
		// Any matching row, even several, leads to the update, which rewrites counts and time on
		// all of them and leaves content unchanged. Counts come from the caller and are not
		// incremented here: saving "tea" with searchcount 3 when a "tea" row exists sets that
		// row's searchcount to 3 and adds no row.
		if (cursor.getCount() == 0) {
		// a new record
			MyLog.i(TAG, "insert t_searchhistory ");	
			insertSearch(data);
		} else {
			MyLog.i(TAG, "update t_searchhistory "+data.getContent());	
			ContentValues values = new ContentValues();
			values.put("resultcount", data.getResultcount());
			values.put("searchcount", data.getSearchcount());
			values.put("searchtime", data.getSearchtime());
			db.update("t_searchhistory", values, "content=?",
					new String[] { data.getContent() });
		}
		cursor.close();
	}
}
