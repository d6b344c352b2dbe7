/*
 * Holds one search-history record: the search text, how many results it produced, how many times
 * it was searched and the time of the last search, in the shape SearchHistoryDAO reads from and
 * writes to t_searchhistory.
 */
package com.dorvimex.riji.dao;

import android.text.TextUtils;

import com.dorvimex.riji.Util.MyLog;

public class SearchHistory {

	private static final String TAG = "SearchHistory";
	private String content ;	// content of the search.
	private int resultcount; // record count of search result.
	private int searchcount; //the count of the search.
	private long searchtime; //time(long) of last search.
	
	public SearchHistory(){
		this.content = "";
		this.resultcount = 0;
		this.searchcount = 0;
		this.searchtime = 0;
	}
	
	public SearchHistory(String content, int resultcount, int searchcount, long searchtime){
		this.content = content;
		this.resultcount = resultcount;
		this.searchcount = searchcount;
		this.searchtime = searchtime;
	}

	public void setContent(String content){
		MyLog.i(TAG, "setContent "+content);	
		this.content = content;
	}
	
	/**
	 * Maps both null and the empty string to "", so callers always get a non-null value to bind or
	 * compare.
	 */
	public String getContent(){
		if (TextUtils.isEmpty(this.content)){
			return "";
		}
		return this.content;	
	}
	
	public void setResultcount(int resultcount){
		MyLog.i(TAG, "setResultcount "+resultcount);	
		this.resultcount = resultcount;
	}
	
	public int getResultcount(){
		return this.resultcount;
	}
	
	public void setSearchcount(int searchcount){
		MyLog.i(TAG, "setSearchcount "+searchcount);	
		this.searchcount = searchcount;
	}
	
	public int getSearchcount(){
		return this.searchcount;
	}
	
	/**
	 * Takes a boxed Long, so a null argument throws NullPointerException when it is unboxed into
	 * the primitive field; the log line runs first.
	 */
	public void setSearchtime(Long searchtime){
		MyLog.i(TAG, "setSearchtime "+searchtime);	
		this.searchtime = searchtime;
	}
	
	public long getSearchtime(){
		return this.searchtime;
	}
}
