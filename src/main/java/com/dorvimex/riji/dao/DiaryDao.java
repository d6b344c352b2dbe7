/*
 * Reads and writes diary entries in SQLite through MyOpenHelper, mapping each db_diary row, plus
 * the db_diary_ext row that shares its local_id, onto a Diary object. Most read methods copy the
 * db_diary columns of every cursor row into a new Diary, close the cursor, and then merge the
 * companion fields in a second pass through getDiaryExt. The two getLocations methods work the
 * other way round: they start from db_diary_ext and fill in the db_diary fields through getDiary.
 * Each method that reaches the database first stores helper.getWritableDatabase() in the shared db
 * field, so no separate open call is needed. insertDiary returns the new local_id, and
 * insertUpdateDiary_ext needs that id to attach the companion row.
 */
package com.dorvimex.riji.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.dorvimex.riji.Util.CommonUtil;
import com.dorvimex.riji.Util.MyLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the db_diary, db_diary_ext and db_media tables. A Diary built here carries both
 * the core columns and the companion columns, so callers never deal with the two-table split
 * directly.
 */
public class DiaryDao {
	/**
	 * Log tag passed to every MyLog call in this class.
	 */
	private static final String TAG = "DiaryDao";
	/**
	 * Created once in the constructor and asked for the writable database on every call; the
	 * helper hands out the connection this class works through.
	 */
	private MyOpenHelper helper;
	/**
	 * Reassigned at the start of every database method, and never closed here. Concurrent calls
	 * from different threads share this one field.
	 */
	private SQLiteDatabase db;

	/**
	 * Only builds the helper. The database is not opened until the first query or write asks for
	 * it.
	 */
	public DiaryDao(Context ctx) {
		helper = new MyOpenHelper(ctx);
	}

	/**
	 * Returns one page of diaries, newest first, for the list type named by diarytype: "top"
	 * returns every pinned diary, while "nottop" and "favorite" return at most nine. create_time 0
	 * asks for the first page; any other value returns only rows strictly older than it. For
	 * example, if a page ends with create_time 1000, the next call with 1000 continues from 999
	 * downwards.
	 */
	public List<Diary> queryDBDiary(String diarytype, long create_time) {
		db = helper.getWritableDatabase();
		List<Diary> diarylist = null;

		String sql = null;
		String[] param = null;
		diarylist = new ArrayList<Diary>();

		// Pinned diaries are not paged. Both the limit and create_time are ignored for this type.
		if (diarytype.equals("top")) {
			sql = "select * from db_diary where top=1 order by create_time desc";
		} else if (diarytype.equals("nottop")) {
			// Zero is the first-page marker. It binds no parameter, so param stays null for
			// rawQuery.
			if (create_time == 0) {
				sql = "select * from db_diary where top=0 order by create_time desc limit 0,9";
			} else {
				// The cursor value is bound as a string. The "create_time < ?" test excludes the
				// boundary row that the caller already holds.
				param = new String[] { Long.toString(create_time) };
				sql = "select * from db_diary where top=0 and create_time < ? order by create_time desc limit 0,9";
			}
		} else if (diarytype.equals("favorite")) {
			if (create_time == 0) {
				sql = "select * from db_diary where favorite=1 order by create_time desc limit 0,9";
			} else {
				param = new String[] { Long.toString(create_time) };
				sql = "select * from db_diary where favorite=1 and create_time < ? order by create_time desc limit 0,9";
			}
		}
		
		// The cursor is closed in finally whether or not mapping succeeds. An exception part way
		// through leaves the rows mapped so far in the list.
		Cursor cur = null;

		try {
			// "limit 0,9" in SQLite means offset 0 and a count of 9, so a page holds at most nine
			// rows.
			cur = db.rawQuery(sql, param);
			// 遍历所有数据，并提取出来
			while (cur.moveToNext()) {
				Diary diary = new Diary();
				diary.set_local_id(cur.getInt(cur.getColumnIndex("local_id")));
				diary.set_riji_global_id(cur.getInt(cur.getColumnIndex("riji_global_id")));
				diary.set_title(cur.getString(cur.getColumnIndex("title")));
				diary.set_subtitle(cur.getString(cur.getColumnIndex("subtitle")));
				diary.set_content(cur.getString(cur.getColumnIndex("content")));
				// Integer flags count as true only when exactly 1. Any other stored value reads as
				// false.
				diary.set_sync_needed(cur.getInt(cur.getColumnIndex("sync_needed")) == 1);
				diary.set_synced(cur.getInt(cur.getColumnIndex("synced")) == 1);
				diary.set_tag_1(cur.getString(cur.getColumnIndex("tag_1")));
				diary.set_tag_2(cur.getString(cur.getColumnIndex("tag_2")));
				diary.set_tag_3(cur.getString(cur.getColumnIndex("tag_3")));
				diary.set_create_time(cur.getLong(cur.getColumnIndex("create_time")));
				diary.set_update_time(cur.getLong(cur.getColumnIndex("update_time")));
				diary.set_top(cur.getInt(cur.getColumnIndex("top")) == 1);
				diary.set_favorite(cur.getInt(cur.getColumnIndex("favorite")) == 1);
				diary.set_allupdate_ts(cur.getLong(cur.getColumnIndex("allupdate_ts")));
				diary.set_content_version(cur.getString(cur.getColumnIndex("content_version")));
				diarylist.add(diary);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		
		// Second pass, run after the cursor is closed. Each getDiaryExt call opens its own cursor,
		// so n diaries cost n extra queries.
		for (Diary diary : diarylist) {
			Diary diaryext = getDiaryExt(diary.get_local_id());
			// A diary with no db_diary_ext row keeps the defaults of a fresh Diary for location,
			// weather, step number, paper, url and energy.
			if (diaryext != null) {
				diary.set_latitude(diaryext.get_latitude());
				diary.set_longitude(diaryext.get_longitude());
				diary.set_city(diaryext.get_city());
				diary.set_location_text(diaryext.get_location_text());
				diary.set_weather(diaryext.get_weather());
				diary.set_step_number(diaryext.get_step_number());
				diary.set_paper(diaryext.get_paper());
				diary.set_url(diaryext.get_url());
				diary.set_energy(diaryext.get_energy());
			}
		}
		return diarylist;
	}

	/**
	 * Counts every row in db_diary. The count is taken from the cursor rather than from a COUNT
	 * query, and it returns 0 if the query throws.
	 */
	public int getAllDiaryCount() {
		db = helper.getWritableDatabase();

		Cursor cur = null;
		int ret = 0;
		try {
			// The count comes from cur.getCount(), which walks the whole result set.
			cur = db.rawQuery("select * from db_diary", null);
			ret = cur.getCount();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		MyLog.i(TAG, "getAllDiaryCount " + ret);
		return ret;
	}

	/**
	 * Counts diaries whose create_time falls within the current day as CommonUtil defines it. The
	 * day bounds are divided by 1000 before comparison, so create_time is compared in those units.
	 */
	public int getTodayDiaryNumber() {
		// startOfDay and endOfDay are both given the same current time. A call made across
		// midnight could still take them from two separate readings, because
		// System.currentTimeMillis() is read twice.
		long timestampNowStart = CommonUtil
				.startOfDay(System.currentTimeMillis()) / 1000l;

		long timestampNowEnd = CommonUtil.endOfDay(System.currentTimeMillis()) / 1000l;

		db = helper.getWritableDatabase();

		Cursor cur = null;
		int ret = 0;
		try {
			// Both bounds are inclusive, so a row stamped exactly on either boundary is
			// counted.
			cur = db.rawQuery(
					"select * from db_diary where create_time <= ? and create_time >= ?",
					new String[] { Long.toString(timestampNowEnd), Long.toString(timestampNowStart) });
			// Returns 0 both when nothing matches and when the query throws.
			ret = cur.getCount();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return ret;
	}

	/**
	 * Both bounds are inclusive, like getLocations(long, long). Results are
	 * newest first, and each diary gets its db_diary_ext fields merged in.
	 */
	public List<Diary> search(long fromTime, long toTime) {
		// The parameters are bound in the order the SQL reads them: toTime for the upper "<=" and
		// fromTime for the lower ">=". If fromTime is greater than toTime, nothing matches and an
		// empty list is returned.
		db = helper.getWritableDatabase();

		List<Diary> list = new ArrayList<Diary>();

		Cursor cur = null;
		try {
			cur = db.rawQuery(
					"select * from db_diary where create_time <= ? and create_time >= ? order by create_time desc",
					new String[] { Long.toString(toTime), Long.toString(fromTime) });
			// 遍历所有数据，并提取出来
			while (cur.moveToNext()) {
				Diary diary = new Diary();
				diary.set_local_id(cur.getInt(cur.getColumnIndex("local_id")));
				diary.set_riji_global_id(cur.getInt(cur
						.getColumnIndex("riji_global_id")));
				diary.set_title(cur.getString(cur.getColumnIndex("title")));
				diary.set_subtitle(cur.getString(cur.getColumnIndex("subtitle")));
				diary.set_content(cur.getString(cur.getColumnIndex("content")));
				diary.set_sync_needed(cur.getInt(cur
						.getColumnIndex("sync_needed")) == 1);
				diary.set_synced(cur.getInt(cur.getColumnIndex("synced")) == 1);
				diary.set_tag_1(cur.getString(cur.getColumnIndex("tag_1")));
				diary.set_tag_2(cur.getString(cur.getColumnIndex("tag_2")));
				diary.set_tag_3(cur.getString(cur.getColumnIndex("tag_3")));
				diary.set_create_time(cur.getLong(cur
						.getColumnIndex("create_time")));
				diary.set_update_time(cur.getLong(cur
						.getColumnIndex("update_time")));
				diary.set_top(cur.getInt(cur.getColumnIndex("top")) == 1);
				diary.set_favorite(cur.getInt(cur.getColumnIndex("favorite")) == 1);
				diary.set_allupdate_ts(cur.getLong(cur
						.getColumnIndex("allupdate_ts")));
				diary.set_content_version(cur.getString(cur.getColumnIndex("content_version")));
				list.add(diary);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		
		// Same companion merge as in queryDBDiary. Diaries without a db_diary_ext row keep default
		// companion fields.
		for (Diary diary : list) {
			Diary diaryext = getDiaryExt(diary.get_local_id());
			if (diaryext != null) {
				diary.set_latitude(diaryext.get_latitude());
				diary.set_longitude(diaryext.get_longitude());
				diary.set_city(diaryext.get_city());
				diary.set_location_text(diaryext.get_location_text());
				diary.set_weather(diaryext.get_weather());
				diary.set_step_number(diaryext.get_step_number());
				diary.set_paper(diaryext.get_paper());
				diary.set_url(diaryext.get_url());
				diary.set_energy(diaryext.get_energy());
			}
		}
		return list;
	}

	/**
	 * Full-text style search. It runs six LIKE queries over db_diary columns and then three over
	 * db_diary_ext columns, all with the same "%term%" pattern, and merges the results without
	 * duplicates by local_id. SQLite's LIKE ignores ASCII letter case by default. The list order
	 * follows the query order: content matches come first, then title, subtitle and the three
	 * tags, then city, location_text and weather.
	 */
	public List<Diary> search(String searchString) {
		db = helper.getWritableDatabase();

		List<Diary> list = new ArrayList<Diary>();

		// 搜索词作为参数绑定
		String[] likeParam = new String[] { "%" + searchString + "%" };

		// 构造sql语句：
		String sql1 = "SELECT * FROM db_diary WHERE content LIKE ? --case-insensitive order by create_time desc";

		String sql2 = "SELECT * FROM db_diary WHERE title LIKE ? --case-insensitive order by create_time desc";

		String sql3 = "SELECT * FROM db_diary WHERE subtitle LIKE ? --case-insensitive order by create_time desc";

		String sql4 = "SELECT * FROM db_diary WHERE tag_1 LIKE ? --case-insensitive order by create_time desc";

		String sql5 = "SELECT * FROM db_diary WHERE tag_2 LIKE ? --case-insensitive order by create_time desc";

		String sql6 = "SELECT * FROM db_diary WHERE tag_3 LIKE ? --case-insensitive order by create_time desc";

		// The order of this list fixes the result order. A diary that matches several columns is
		// reported at the position of its first matching query.
		List<String> sqlList = new ArrayList<String>();
		sqlList.add(sql1);
		sqlList.add(sql2);
		sqlList.add(sql3);
		sqlList.add(sql4);
		sqlList.add(sql5);
		sqlList.add(sql6);

		// Each query gets its own cursor and its own try/finally. A failing query is logged and
		// skipped while the remaining queries still run.
		for (String sql : sqlList) {
			Cursor cur = null;
			try {
				cur = db.rawQuery(sql, likeParam);
				MyLog.i(TAG, "search " + sql + ", result " + cur.getCount());
				// 遍历所有数据，并提取出来
				while (cur.moveToNext()) {
					// Only local_id is read before the duplicate check, so no other column is
					// mapped for a row that is already listed.
					int local_id = cur.getInt(cur.getColumnIndex("local_id"));
					// 是否已经存在
					boolean contains = false;
					// Linear scan over everything collected so far. For example, diary 5 matching
					// both content and title is added by the content query and skipped by the
					// title query.
					for (Diary diary : list) {
						if (diary.get_local_id() == local_id) {
							MyLog.i(TAG, "break.....");
							contains = true;
							break;
						}

					}
					// Only first sightings are mapped in full here. Companion fields are added by
					// the merge loop at the end of the method.
					if (!contains) {
						Diary diary = new Diary();
						diary.set_local_id(local_id);
						diary.set_riji_global_id(cur.getInt(cur
								.getColumnIndex("riji_global_id")));
						diary.set_title(cur.getString(cur
								.getColumnIndex("title")));
						diary.set_subtitle(cur.getString(cur
								.getColumnIndex("subtitle")));
						diary.set_content(cur.getString(cur
								.getColumnIndex("content")));
						diary.set_sync_needed(cur.getInt(cur
								.getColumnIndex("sync_needed")) == 1);
						diary.set_synced(cur.getInt(cur.getColumnIndex("synced")) == 1);
						diary.set_tag_1(cur.getString(cur
								.getColumnIndex("tag_1")));
						diary.set_tag_2(cur.getString(cur
								.getColumnIndex("tag_2")));
						diary.set_tag_3(cur.getString(cur
								.getColumnIndex("tag_3")));
						diary.set_create_time(cur.getLong(cur
								.getColumnIndex("create_time")));
						diary.set_update_time(cur.getLong(cur
								.getColumnIndex("update_time")));
						diary.set_top(cur.getInt(cur.getColumnIndex("top")) == 1);
						diary.set_favorite(cur.getInt(cur.getColumnIndex("favorite")) == 1);
						diary.set_allupdate_ts(cur.getLong(cur
								.getColumnIndex("allupdate_ts")));
						diary.set_content_version(cur.getString(cur.getColumnIndex("content_version")));
						list.add(diary);
						MyLog.i(TAG, "search get one diary. total " + list.size() + ", local_id " + local_id);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cur != null) {
					cur.close();
				}
			}

		}

		// city
		String sql7 = "SELECT * FROM db_diary_ext WHERE city LIKE ? --case-insensitive order by create_time desc";

		// locationText
		String sql8 = "SELECT * FROM db_diary_ext WHERE location_text LIKE ? --case-insensitive order by create_time desc";

		// weather
		String sql9 = "SELECT * FROM db_diary_ext WHERE weather LIKE ? --case-insensitive order by create_time desc";

		// The companion-table queries run after all db_diary queries, so their new hits are
		// appended after every core-column match.
		List<String> sqlExtList = new ArrayList<String>();
		sqlExtList.add(sql7);
		sqlExtList.add(sql8);
		sqlExtList.add(sql9);

		// Duplicate handling mirrors the loop above, except that a new hit is loaded by local_id
		// instead of being mapped from this cursor, because this cursor holds db_diary_ext
		// columns.
		for (String sql : sqlExtList) {
			Cursor cur = null;
			try {
				cur = db.rawQuery(sql, likeParam);
				MyLog.i(TAG, "search " + sql + ", result " + cur.getCount());
				// 遍历所有数据，并提取出来
				while (cur.moveToNext()) {
					// local_id here is the db_diary_ext key, which is the same value as the owning
					// diary's local_id in db_diary.
					int local_id = cur.getInt(cur.getColumnIndex("local_id"));
					// 是否已经存在
					boolean contains = false;
					for (Diary diary : list) {
						if (diary.get_local_id() == local_id) {
							contains = true;
							break;
						}

					}
					if (!contains) {
						// getDiaryByLocalID already merges the companion fields, so the loop below
						// rewrites them with the same values for these entries. A db_diary_ext row
						// whose diary no longer exists gives null here and is dropped.
						Diary diary = getDiaryByLocalID(local_id);
						if (diary != null) {
							list.add(diary);
							MyLog.i(TAG, "ext search get one diary. total " + list.size());
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cur != null) {
					cur.close();
				}
			}

		}
		
		// Runs over the whole result, including entries already merged by getDiaryByLocalID. Each
		// entry therefore costs another db_diary_ext query.
		for (Diary diary : list) {
			Diary diaryext = getDiaryExt(diary.get_local_id());
			if (diaryext != null) {
				diary.set_latitude(diaryext.get_latitude());
				diary.set_longitude(diaryext.get_longitude());
				diary.set_city(diaryext.get_city());
				diary.set_location_text(diaryext.get_location_text());
				diary.set_weather(diaryext.get_weather());
				diary.set_step_number(diaryext.get_step_number());
				diary.set_paper(diaryext.get_paper());
				diary.set_url(diaryext.get_url());
				diary.set_energy(diaryext.get_energy());
				MyLog.i(TAG, "search add one diary ext.");
			}
		}
		MyLog.i(TAG, "search get diary number " + list.size());
		return list;
	}

	/**
	 * Returns diaries that have a position, meaning both latitude and longitude are nonzero, and
	 * whose create_time lies in [fromTime, toTime], inclusive at both ends. Results are ordered by
	 * local_id descending, not by time. Each candidate first triggers getDiaryByLocalID for the
	 * time test and then getDiary for the core fields, so one match costs three extra queries.
	 */
	public List<Diary> getLocations(long fromTime, long toTime) {
		db = helper.getWritableDatabase();

		List<Diary> list = new ArrayList<Diary>();

		Cursor cur = null;
		try {
			// A row with a latitude or longitude of exactly 0 is treated as having no position and
			// is left out.
			cur = db.rawQuery("select * from db_diary_ext where latitude!=0 and longitude!=0 order by local_id desc",
					null);
			// 遍历所有数据，并提取出来
			while (cur.moveToNext()) {
				// Loads the owning diary only to read its create_time. A companion row whose diary
				// is gone returns null and is skipped.
				Diary d = getDiaryByLocalID(cur.getInt(cur
						.getColumnIndex("local_id")));
				if (d != null) {
					// Inclusive on both bounds. For example, with fromTime 100 and toTime 200,
					// diaries created at 100 and at 200 are both kept.
					if (d.get_create_time() <= toTime && d.get_create_time() >= fromTime) {
						Diary diary = new Diary();
						diary.set_local_id(cur.getInt(cur
								.getColumnIndex("local_id")));
						diary.set_latitude(cur.getDouble(cur
								.getColumnIndex("latitude")));
						diary.set_longitude(cur.getDouble(cur
								.getColumnIndex("longitude")));
						diary.set_city(cur.getString(cur
								.getColumnIndex("city")));
						diary.set_location_text(cur.getString(cur
								.getColumnIndex("location_text")));
						diary.set_weather(cur.getString(cur
								.getColumnIndex("weather")));
						diary.set_step_number(cur.getInt(cur
								.getColumnIndex("step_number")));
						diary.set_paper(cur.getString(cur
								.getColumnIndex("paper")));
						diary.set_url(cur.getString(cur.getColumnIndex("url")));
						diary.set_energy(cur.getString(cur.getColumnIndex("energy")));
						list.add(diary);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
			}
		}

		// Fills the db_diary fields on the companion-only entries. The companion values read from
		// the cursor above are kept as they are.
		for (Diary diary : list) {
			Diary d = getDiary(diary.get_local_id());
			if (d != null) {
				diary.set_riji_global_id(d.get_riji_global_id());
				diary.set_title(d.get_title());
				diary.set_subtitle(d.get_subtitle());
				diary.set_content(d.get_content());
				diary.set_sync_needed(d.get_sync_needed());
				diary.set_synced(d.get_synced());
				diary.set_tag_1(d.get_tag_1());
				diary.set_tag_2(d.get_tag_2());
				diary.set_tag_3(d.get_tag_3());
				diary.set_create_time(d.get_create_time());
				diary.set_update_time(d.get_update_time());
				diary.set_top(d.get_top());
				diary.set_favorite(d.get_favorite());
				diary.set_allupdate_ts(d.get_allupdate_ts());
				diary.set_content_version(d.get_content_version());
			}
		}
		MyLog.i(TAG, "getLocations get diary number " + list.size());
		return list;
	}
	
	/**
	 * Returns up to 100 positioned diaries with the highest local_id, with no time filter. Unlike
	 * the ranged version, an entry whose db_diary row is missing is still returned, carrying only
	 * the companion fields.
	 */
	public List<Diary> getLocations() {
		db = helper.getWritableDatabase();

		List<Diary> list = new ArrayList<Diary>();

		Cursor cur = null;
		try {
			// "limit 0,100" means offset 0 and at most 100 rows.
			cur = db.rawQuery("select * from db_diary_ext where latitude!=0 and longitude!=0 order by local_id desc limit 0,100",
					null);
			// 遍历所有数据，并提取出来
			while (cur.moveToNext()) {
				Diary diary = new Diary();
				diary.set_local_id(cur.getInt(cur
						.getColumnIndex("local_id")));
				diary.set_latitude(cur.getDouble(cur
						.getColumnIndex("latitude")));
				diary.set_longitude(cur.getDouble(cur
						.getColumnIndex("longitude")));
				diary.set_city(cur.getString(cur
						.getColumnIndex("city")));
				diary.set_location_text(cur.getString(cur
						.getColumnIndex("location_text")));
				diary.set_weather(cur.getString(cur
						.getColumnIndex("weather")));
				diary.set_step_number(cur.getInt(cur
						.getColumnIndex("step_number")));
				diary.set_paper(cur.getString(cur
						.getColumnIndex("paper")));
				diary.set_url(cur.getString(cur.getColumnIndex("url")));
				diary.set_energy(cur.getString(cur.getColumnIndex("energy")));
				list.add(diary);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
			}
		}

		// Core fields are copied only when getDiary finds the row. Otherwise the entry keeps Diary
		// defaults for title, content, create_time and the rest.
		for (Diary diary : list) {
			Diary d = getDiary(diary.get_local_id());
			// getDiary returns null for a local_id with no db_diary row.
			if (d != null) {
				diary.set_riji_global_id(d.get_riji_global_id());
				diary.set_title(d.get_title());
				diary.set_subtitle(d.get_subtitle());
				diary.set_content(d.get_content());
				diary.set_sync_needed(d.get_sync_needed());
				diary.set_synced(d.get_synced());
				diary.set_tag_1(d.get_tag_1());
				diary.set_tag_2(d.get_tag_2());
				diary.set_tag_3(d.get_tag_3());
				diary.set_create_time(d.get_create_time());
				diary.set_update_time(d.get_update_time());
				diary.set_top(d.get_top());
				diary.set_favorite(d.get_favorite());
				diary.set_allupdate_ts(d.get_allupdate_ts());
				diary.set_content_version(d.get_content_version());
			}
		}
		MyLog.i(TAG, "getLocations get diary number " + list.size());
		return list;
	}

	/**
	 * Loads every diary created in the given month, newest first. It asks CommonUtil for the
	 * month's start and end timestamps and delegates to search(long, long), which also merges the
	 * companion fields.
	 */
	public List<Diary> getByYearMonth(int year, int month) {
		long fromTime = CommonUtil.getStartTimeStamp(year, month);
		long toTime = CommonUtil.getEndTimeStamp(year, month);

		MyLog.i(TAG, "getByYearMonth year " + year + ", month " + month
				+ ", from " + fromTime + ", to " + toTime);

		// search treats both bounds as inclusive, so a diary created exactly at either boundary of
		// the month is kept.
		return search(fromTime, toTime);
	}

	/**
	 * Returns at most one diary: the newest by create_time that is marked sync_needed=1 and not
	 * yet synced. An empty list means nothing is waiting. Once a diary is marked synced, through
	 * update_synced or SetSynced, the next call moves on to the following one.
	 */
	public List<Diary> queryDBDiaryUnsynced() {
		db = helper.getWritableDatabase();
		List<Diary> diarylist = null;

		String sql = null;
		String[] param = null;
		diarylist = new ArrayList<Diary>();

		// param stays null because the query has no placeholders.
		sql = "select * from db_diary where sync_needed=1 and synced=0 order by create_time desc limit 0,1";

		Cursor cur = null;

		try {
			cur = db.rawQuery(sql, param);
			// 遍历所有数据，并提取出来
			while (cur.moveToNext()) {
				Diary diary = new Diary();
				diary.set_local_id(cur.getInt(cur.getColumnIndex("local_id")));
				diary.set_riji_global_id(cur.getInt(cur.getColumnIndex("riji_global_id")));
				diary.set_title(cur.getString(cur.getColumnIndex("title")));
				diary.set_subtitle(cur.getString(cur.getColumnIndex("subtitle")));
				diary.set_content(cur.getString(cur.getColumnIndex("content")));
				diary.set_sync_needed(cur.getInt(cur.getColumnIndex("sync_needed")) == 1);
				diary.set_synced(cur.getInt(cur.getColumnIndex("synced")) == 1);
				diary.set_tag_1(cur.getString(cur.getColumnIndex("tag_1")));
				diary.set_tag_2(cur.getString(cur.getColumnIndex("tag_2")));
				diary.set_tag_3(cur.getString(cur.getColumnIndex("tag_3")));
				diary.set_create_time(cur.getLong(cur.getColumnIndex("create_time")));
				diary.set_update_time(cur.getLong(cur.getColumnIndex("update_time")));
				diary.set_top(cur.getInt(cur.getColumnIndex("top")) == 1);
				diary.set_favorite(cur.getInt(cur.getColumnIndex("favorite")) == 1);
				diary.set_allupdate_ts(cur.getLong(cur.getColumnIndex("allupdate_ts")));
				diary.set_content_version(cur.getString(cur.getColumnIndex("content_version")));
				
				MyLog.i(TAG, "queryDBDiaryUnsynced get one diary.");
				diarylist.add(diary);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		
		// The merge loop runs at most once, since the query is limited to one row.
		for (Diary diary : diarylist) {
			Diary diaryext = getDiaryExt(diary.get_local_id());
			if (diaryext != null) {
				diary.set_latitude(diaryext.get_latitude());
				diary.set_longitude(diaryext.get_longitude());
				diary.set_city(diaryext.get_city());
				diary.set_location_text(diaryext.get_location_text());
				diary.set_weather(diaryext.get_weather());
				diary.set_step_number(diaryext.get_step_number());
				diary.set_paper(diaryext.get_paper());
				diary.set_url(diaryext.get_url());
				diary.set_energy(diaryext.get_energy());
				MyLog.i(TAG, "queryDBDiaryUnsynced get one diary ext. paper is " + diaryext.get_paper());
			}
		}
		
		MyLog.i(TAG, "queryDBDiaryUnsynced get diary number " + diarylist.size());
		return diarylist;
	}

	/**
	 * Walks synced diaries one at a time in ascending local_id order. The result holds the first
	 * diary with sync_needed=1, synced=1 and local_id greater than the argument, or is empty once
	 * none remain. Passing each result's local_id back in gives the next one, and a value below
	 * every local_id starts from the beginning.
	 */
	public List<Diary> queryDBDiarySynced(int local_id) {
		db = helper.getWritableDatabase();
		List<Diary> diarylist = null;

		String sql = null;
		// The int is widened to long and bound as a string, so the ">" compares against that
		// integer text.
		String[] param = new String[] { Long.toString(local_id) };
		diarylist = new ArrayList<Diary>();

		// Ascending order with a limit of one makes this a "next after" lookup rather than a page.
		sql = "select * from db_diary where sync_needed=1 and synced=1 and local_id>? order by local_id asc limit 0,1";

		Cursor cur = null;

		try {
			cur = db.rawQuery(sql, param);
			// 遍历所有数据，并提取出来
			while (cur.moveToNext()) {
				Diary diary = new Diary();
				diary.set_local_id(cur.getInt(cur.getColumnIndex("local_id")));
				diary.set_riji_global_id(cur.getInt(cur
						.getColumnIndex("riji_global_id")));
				diary.set_title(cur.getString(cur.getColumnIndex("title")));
				diary.set_subtitle(cur.getString(cur.getColumnIndex("subtitle")));
				diary.set_content(cur.getString(cur.getColumnIndex("content")));
				diary.set_sync_needed(cur.getInt(cur
						.getColumnIndex("sync_needed")) == 1);
				diary.set_synced(cur.getInt(cur.getColumnIndex("synced")) == 1);
				diary.set_tag_1(cur.getString(cur.getColumnIndex("tag_1")));
				diary.set_tag_2(cur.getString(cur.getColumnIndex("tag_2")));
				diary.set_tag_3(cur.getString(cur.getColumnIndex("tag_3")));
				diary.set_create_time(cur.getLong(cur
						.getColumnIndex("create_time")));
				diary.set_update_time(cur.getLong(cur
						.getColumnIndex("update_time")));
				diary.set_top(cur.getInt(cur.getColumnIndex("top")) == 1);
				diary.set_favorite(cur.getInt(cur.getColumnIndex("favorite")) == 1);
				diary.set_allupdate_ts(cur.getLong(cur
						.getColumnIndex("allupdate_ts")));
				diary.set_content_version(cur.getString(cur.getColumnIndex("content_version")));
				
				MyLog.i(TAG, "queryDBDiaryUnsynced get one diary.");
				diarylist.add(diary);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		
		for (Diary diary : diarylist) {
			Diary diaryext = getDiaryExt(diary.get_local_id());
			if (diaryext != null) {
				diary.set_latitude(diaryext.get_latitude());
				diary.set_longitude(diaryext.get_longitude());
				diary.set_city(diaryext.get_city());
				diary.set_location_text(diaryext.get_location_text());
				diary.set_weather(diaryext.get_weather());
				diary.set_step_number(diaryext.get_step_number());
				diary.set_paper(diaryext.get_paper());
				diary.set_url(diaryext.get_url());
				diary.set_energy(diaryext.get_energy());
				MyLog.i(TAG, "queryDBDiaryUnsynced get one diary ext. paper is " + diaryext.get_paper());
			}
		}
		
		MyLog.i(TAG, "queryDBDiaryUnsynced get diary number " + diarylist.size());
		return diarylist;
	}

	/**
	 * Private lookup of the db_diary columns for one local_id, with no companion fields. It
	 * returns null when no row exists. It has no try/catch, so a query failure propagates to the
	 * caller; the getLocations methods call it after their own cursor is already closed.
	 */
	private Diary getDiary(int diaryLocalId) {
		MyLog.i(TAG, "getDiary " + diaryLocalId);
		db = helper.getWritableDatabase();
		Diary diary = new Diary();

		// The id is an int concatenated into the SQL text, so no parameter binding is used.
		String sql = "select * from db_diary where local_id=" + diaryLocalId;
		Cursor cur = db.rawQuery(sql, null);
		// An empty result is checked before mapping, so the caller gets null rather than an empty
		// Diary.
		if (cur.getCount() == 0) {
			cur.close();
			return null;
		}
		// Only the first row is mapped. local_id is set from the argument rather than read from
		// the cursor.
		if (cur.moveToFirst()) {
			diary.set_local_id(diaryLocalId);
			diary.set_riji_global_id(cur.getInt(cur
					.getColumnIndex("riji_global_id")));
			diary.set_title(cur.getString(cur.getColumnIndex("title")));
			diary.set_subtitle(cur.getString(cur.getColumnIndex("subtitle")));
			diary.set_content(cur.getString(cur.getColumnIndex("content")));
			diary.set_sync_needed(cur
					.getInt(cur.getColumnIndex("sync_needed")) == 1);
			diary.set_synced(cur.getInt(cur.getColumnIndex("synced")) == 1);
			diary.set_tag_1(cur.getString(cur.getColumnIndex("tag_1")));
			diary.set_tag_2(cur.getString(cur.getColumnIndex("tag_2")));
			diary.set_tag_3(cur.getString(cur.getColumnIndex("tag_3")));
			diary.set_create_time(cur.getLong(cur.getColumnIndex("create_time")));
			diary.set_update_time(cur.getLong(cur.getColumnIndex("update_time")));
			diary.set_top(cur.getInt(cur.getColumnIndex("top")) == 1);
			diary.set_favorite(cur.getInt(cur.getColumnIndex("favorite")) == 1);
			diary.set_allupdate_ts(cur.getLong(cur.getColumnIndex("allupdate_ts")));
			diary.set_content_version(cur.getString(cur.getColumnIndex("content_version")));
		}
		cur.close();
		return diary;
	}

	/**
	 * Returns a Diary that carries only the db_diary_ext fields for one local_id, or null when
	 * there is no companion row. local_id and the core fields are left unset, so callers copy the
	 * fields across field by field instead of using this object directly.
	 */
	private Diary getDiaryExt(int diaryLocalId) {
		MyLog.i(TAG, "getDiaryExt " + diaryLocalId);
		db = helper.getWritableDatabase();
		// This temporary object is used only as a container for the companion columns.
		Diary diaryext = new Diary();

		String sql = "select * from db_diary_ext where local_id=" + diaryLocalId;
		Cursor cur = db.rawQuery(sql, null);
		// Returning null here is what lets the merge loops skip diaries without companion data.
		if (cur.getCount() == 0) {
			cur.close();
			return null;
		}
		if (cur.moveToFirst()) {
			diaryext.set_latitude(cur.getDouble(cur.getColumnIndex("latitude")));
			diaryext.set_longitude(cur.getDouble(cur.getColumnIndex("longitude")));
			diaryext.set_city(cur.getString(cur.getColumnIndex("city")));
			diaryext.set_location_text(cur.getString(cur.getColumnIndex("location_text")));
			diaryext.set_weather(cur.getString(cur.getColumnIndex("weather")));
			diaryext.set_step_number(cur.getInt(cur.getColumnIndex("step_number")));
			diaryext.set_paper(cur.getString(cur.getColumnIndex("paper")));
			diaryext.set_url(cur.getString(cur.getColumnIndex("url")));
			diaryext.set_energy(cur.getString(cur.getColumnIndex("energy")));
		}
		cur.close();
		return diaryext;
	}
	
	/**
	 * Finds the diary whose riji_global_id matches. If several rows share that id, every one of
	 * them is mapped and merged, but the last row read is the one returned. It returns null when
	 * none match or the query throws.
	 */
	public Diary getDiaryByGlobalID(int global_id) {
		db = helper.getWritableDatabase();
		List<Diary> diarylist = new ArrayList<Diary>();

		String[] param = new String[] { Long.toString(global_id) };

		Cursor cur = null;
		Diary diary = null;

		try {
			cur = db.rawQuery("select * from db_diary where riji_global_id=?",
					param);
			MyLog.i(TAG, "getDiaryByGlobalID count " + cur.getCount());
			// The getCount() check means diary stays null when there are no matching rows.
			if (cur.getCount() > 0) {
				while (cur.moveToNext()) {
					// diary is overwritten on each row, which is how the last match becomes the
					// return value.
					diary = new Diary();
					diary.set_local_id(cur.getInt(cur.getColumnIndex("local_id")));
					diary.set_riji_global_id(cur.getInt(cur.getColumnIndex("riji_global_id")));
					diary.set_title(cur.getString(cur.getColumnIndex("title")));
					diary.set_subtitle(cur.getString(cur.getColumnIndex("subtitle")));
					diary.set_content(cur.getString(cur.getColumnIndex("content")));
					diary.set_sync_needed(cur.getInt(cur.getColumnIndex("sync_needed")) == 1);
					diary.set_synced(cur.getInt(cur.getColumnIndex("synced")) == 1);
					diary.set_tag_1(cur.getString(cur.getColumnIndex("tag_1")));
					diary.set_tag_2(cur.getString(cur.getColumnIndex("tag_2")));
					diary.set_tag_3(cur.getString(cur.getColumnIndex("tag_3")));
					diary.set_create_time(cur.getLong(cur.getColumnIndex("create_time")));
					diary.set_update_time(cur.getLong(cur.getColumnIndex("update_time")));
					diary.set_top(cur.getInt(cur.getColumnIndex("top")) == 1);
					diary.set_favorite(cur.getInt(cur.getColumnIndex("favorite")) == 1);
					diary.set_allupdate_ts(cur.getLong(cur.getColumnIndex("allupdate_ts")));
					diary.set_content_version(cur.getString(cur.getColumnIndex("content_version")));
					diarylist.add(diary);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
			}
		}

		// The companion merge mutates the same objects held in diarylist, so the returned diary
		// gets its companion fields too.
		for (Diary d : diarylist) {
			Diary diaryext = getDiaryExt(d.get_local_id());
			if (diaryext != null) {
				d.set_latitude(diaryext.get_latitude());
				d.set_longitude(diaryext.get_longitude());
				d.set_city(diaryext.get_city());
				d.set_location_text(diaryext.get_location_text());
				d.set_weather(diaryext.get_weather());
				d.set_step_number(diaryext.get_step_number());
				d.set_paper(diaryext.get_paper());
				d.set_url(diaryext.get_url());
				d.set_energy(diaryext.get_energy());
			}
		}
		// Returns the object reference assigned inside the loop, which the merge above has already
		// updated.
		return diary;
	}
	
	/**
	 * Returns null when no row exists. Unlike getDiary, the result includes the db_diary_ext
	 * fields.
	 */
	public Diary getDiaryByLocalID(int local_id) {
		// The query is on the primary key, so at most one row is expected and the loop maps that
		// single row.
		MyLog.i(TAG, "getDiaryByLocalID " + local_id);
		db = helper.getWritableDatabase();
		List<Diary> diarylist = new ArrayList<Diary>();

		String[] param = new String[] { Long.toString(local_id) };

		Cursor cur = null;
		Diary diary = null;

		try {
			// Binds the id as a parameter, unlike getDiary and getDiaryExt, which concatenate it
			// into the SQL.
			cur = db.rawQuery("select * from db_diary where local_id=?", param);
			if (cur.getCount() > 0) {
				while (cur.moveToNext()) {
					diary = new Diary();
					diary.set_local_id(cur.getInt(cur.getColumnIndex("local_id")));
					diary.set_riji_global_id(cur.getInt(cur.getColumnIndex("riji_global_id")));
					diary.set_title(cur.getString(cur.getColumnIndex("title")));
					diary.set_subtitle(cur.getString(cur.getColumnIndex("subtitle")));
					diary.set_content(cur.getString(cur.getColumnIndex("content")));
					diary.set_sync_needed(cur.getInt(cur.getColumnIndex("sync_needed")) == 1);
					diary.set_synced(cur.getInt(cur.getColumnIndex("synced")) == 1);
					diary.set_tag_1(cur.getString(cur.getColumnIndex("tag_1")));
					diary.set_tag_2(cur.getString(cur.getColumnIndex("tag_2")));
					diary.set_tag_3(cur.getString(cur.getColumnIndex("tag_3")));
					diary.set_create_time(cur.getLong(cur.getColumnIndex("create_time")));
					diary.set_update_time(cur.getLong(cur.getColumnIndex("update_time")));
					diary.set_top(cur.getInt(cur.getColumnIndex("top")) == 1);
					diary.set_favorite(cur.getInt(cur.getColumnIndex("favorite")) == 1);
					diary.set_allupdate_ts(cur.getLong(cur.getColumnIndex("allupdate_ts")));
					diary.set_content_version(cur.getString(cur.getColumnIndex("content_version")));
					diarylist.add(diary);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
			}
		}

		for (Diary d : diarylist) {
			Diary diaryext = getDiaryExt(d.get_local_id());
			if (diaryext != null) {
				d.set_latitude(diaryext.get_latitude());
				d.set_longitude(diaryext.get_longitude());
				d.set_city(diaryext.get_city());
				d.set_location_text(diaryext.get_location_text());
				d.set_weather(diaryext.get_weather());
				d.set_step_number(diaryext.get_step_number());
				d.set_paper(diaryext.get_paper());
				d.set_url(diaryext.get_url());
				d.set_energy(diaryext.get_energy());
			}
		}

		// Null when no row matched or the query threw; the log line above is written either way.
		return diary;
	}

	/**
	 * Inserts the core columns of a new diary and returns its rowid as local_id, or 0 if anything
	 * fails. synced is not written, and neither are the companion fields; callers pass the
	 * returned id on to insertUpdateDiary_ext for those. create_time and update_time are stored
	 * exactly as the Diary holds them.
	 */
	public int insertDiary(Diary diary) {
		// 0 doubles as the failure value, and insertUpdateDiary_ext refuses any local_id at or
		// below 0.
		int local_id = 0;
		
		MyLog.i(TAG, "insertDiary title is " + diary.get_title());
		db = helper.getWritableDatabase();

		String sql = "insert into db_diary(riji_global_id,title,subtitle,content,create_time,update_time,tag_1,tag_2,tag_3,top,favorite,sync_needed,allupdate_ts,content_version)"
				+ "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

		// The statement is compiled before the transaction opens and is closed in finally after
		// the transaction ends.
		SQLiteStatement stat = db.compileStatement(sql);

		// If any bind or the insert throws, setTransactionSuccessful is never reached and
		// endTransaction rolls the insert back.
		db.beginTransaction();
		try {
			stat.bindLong(1, diary.get_riji_global_id());
			stat.bindString(2, diary.get_title());
			stat.bindString(3, diary.get_subtitle());
			stat.bindString(4, diary.get_content());
			stat.bindLong(5, diary.get_create_time());
			stat.bindLong(6, diary.get_update_time());
			stat.bindString(7, diary.get_tag_1());
			stat.bindString(8, diary.get_tag_2());
			stat.bindString(9, diary.get_tag_3());
			// Booleans are stored as 1/0, matching the "== 1" tests used when reading rows back.
			stat.bindLong(10, diary.get_top()?1:0);
			stat.bindLong(11, diary.get_favorite()?1:0);
			stat.bindLong(12, diary.get_sync_needed()?1:0);
			stat.bindLong(13, diary.get_allupdate_ts());
			stat.bindString(14, diary.get_content_version());
			stat.executeInsert();
			// Marked successful before the rowid query. A failure in that query still commits the
			// row but leaves local_id at 0.
			db.setTransactionSuccessful();
			// last_insert_rowid() is per connection, so it reports the row just inserted through
			// this same db as long as no other insert runs in between.
			Cursor cur = db.rawQuery("select last_insert_rowid() from db_diary", null);
			if (cur.moveToFirst()) {
				local_id = cur.getInt(0);
			}
			cur.close();
			MyLog.i(TAG, "insertDiary return local_id is " + local_id);
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Commits or rolls back depending on whether setTransactionSuccessful ran.
			db.endTransaction();
			stat.close();
		}
		
		return local_id;
	}
	
	/**
	 * Writes the companion row for a diary: it inserts one when no db_diary_ext row has this
	 * local_id and otherwise updates the existing row. url is written in neither branch;
	 * update_url sets it separately, and only once this row exists.
	 */
	public void insertUpdateDiary_ext(Diary diaryext) {
		MyLog.i(TAG, "insertUpdateDiary_ext local id is " + diaryext.get_local_id() + ", paper is " + diaryext.get_paper());
		// A local_id of -1 (never inserted) or 0 (insertDiary failed) means there is no diary row
		// to attach to, so nothing is written.
		if (diaryext.get_local_id() <= 0) {
			return;
		}
		db = helper.getWritableDatabase();
		
		// Existence check by local_id. The cursor is only counted and is closed at the end of the
		// method.
		String sql = "select * from db_diary_ext where local_id=" + diaryext.get_local_id();
		Cursor cur = db.rawQuery(sql, null);
		
		// An insert here and the update below write the same nine columns, so repeated calls with
		// unchanged data leave the row unchanged.
		if (cur.getCount() == 0) {
			MyLog.i(TAG, "insert db_diary_ext ");
			String sql1 = "insert into db_diary_ext (local_id,latitude,longitude,city,location_text,weather,step_number,paper,energy) values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
			db.execSQL(sql1, new Object[]{
					diaryext.get_local_id(),
					diaryext.get_latitude(),
					diaryext.get_longitude(),
					diaryext.get_city(),
					diaryext.get_location_text(),
					diaryext.get_weather(),
					diaryext.get_step_number(),
					diaryext.get_paper(),
					diaryext.get_energy()});
		} else {
			MyLog.i(TAG, "update db_diary_ext " + diaryext.get_local_id());
			// local_id is included in the values but equals the WHERE key, so it does not move the
			// row.
			ContentValues values = new ContentValues();
			values.put("local_id", diaryext.get_local_id());
			values.put("latitude", diaryext.get_latitude());
			values.put("longitude", diaryext.get_longitude());
			values.put("city", diaryext.get_city());
			values.put("location_text", diaryext.get_location_text());
			values.put("weather", diaryext.get_weather());
			values.put("step_number", diaryext.get_step_number());
			values.put("paper", diaryext.get_paper());
			values.put("energy", diaryext.get_energy());
			int ret = db.update("db_diary_ext", values, "local_id=?", new String[]{Integer.toString(diaryext.get_local_id())});
			MyLog.i(TAG, "update db_diary_ext return " + ret);
		}
		
		cur.close();
	}

	/**
	 * Changes only content and allupdate_ts. Title, tags, update_time and the sync flags stay as
	 * stored, so the edit is not queued for queryDBDiaryUnsynced.
	 */
	public void updateDiaryContent(Diary diary) {
		MyLog.i(TAG, "updateDiaryContent");
		db = helper.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("content", diary.get_content());
		values.put("allupdate_ts", diary.get_allupdate_ts());
		db.update("db_diary", values, "local_id=?",
				new String[] { Integer.toString(diary.get_local_id()) });
	}

	/**
	 * Writes the pin flag and allupdate_ts only. queryDBDiary's "top" and "nottop" lists read this
	 * flag back by comparing with 1.
	 */
	public void updateDiaryTop(Diary diary) {
		db = helper.getWritableDatabase();

		ContentValues values = new ContentValues();
		// The boolean is put directly, unlike insertDiary, which converts it to 1/0 by hand.
		values.put("top", diary.get_top());
		values.put("allupdate_ts", diary.get_allupdate_ts());
		db.update("db_diary", values, "local_id=?",
				new String[] { Integer.toString(diary.get_local_id()) });
	}
	
	/**
	 * Stores the global id assigned for a local diary. getDiaryByGlobalID looks rows up by this
	 * column.
	 */
	public void update_riji_global_id(int local_id, int riji_global_id) {
		db = helper.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("riji_global_id", riji_global_id);
		db.update("db_diary", values, "local_id=?",
				new String[] { Integer.toString(local_id) });
	}
	
	/**
	 * Sets or clears the synced flag for one diary. Setting it removes the diary from
	 * queryDBDiaryUnsynced and, when sync_needed is 1, makes it reachable through
	 * queryDBDiarySynced.
	 */
	public void update_synced(int local_id, boolean synced) {
		MyLog.i(TAG, "updateDiaryContent: " + synced);
		db = helper.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("synced", synced ? 1 : 0);
		db.update("db_diary", values, "local_id=?",
				new String[] { Integer.toString(local_id) });
	}
	
	/**
	 * Updates only an existing db_diary_ext row. If insertUpdateDiary_ext has not created one for
	 * this local_id, no row matches and nothing is stored.
	 */
	public void update_url(int local_id, String url) {
		db = helper.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("url", url);
		// The update result is not checked, so a missing row goes unnoticed by the caller.
		db.update("db_diary_ext", values, "local_id=?",
				new String[] { Integer.toString(local_id) });
	}

	/**
	 * Writes the favorite flag and allupdate_ts, which queryDBDiary's "favorite" list selects on.
	 */
	public void updateDiaryFavorite(Diary diary) {
		db = helper.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("favorite", diary.get_favorite());
		values.put("allupdate_ts", diary.get_allupdate_ts());
		db.update("db_diary", values, "local_id=?",
				new String[] { Integer.toString(diary.get_local_id()) });
	}

	/**
	 * Same effect as update_synced(local_id, true).
	 */
	public void SetSynced(int local_id) {
		db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("synced", 1);
		db.update("db_diary", values, "local_id=?",
				new String[] { Integer.toString(local_id) });
	}

	/**
	 * Saves an edited diary's text, tags, update_time and sync_needed flag. create_time, top,
	 * favorite, riji_global_id and the companion fields are left alone.
	 */
	public void updateDiary(Diary diary) {
		MyLog.i(TAG, "updateDiary " + diary.get_local_id());
		
		// -1 is skipped because it refers to a diary that was never inserted; other ids, including
		// 0, still run an update that matches no row.
		if (diary.get_local_id() == -1) {
			return;
		}
		
		db = helper.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("title", diary.get_title());
		values.put("subtitle", diary.get_subtitle());
		values.put("content", diary.get_content());
		values.put("update_time", diary.get_update_time());
		values.put("tag_1", diary.get_tag_1());
		values.put("tag_2", diary.get_tag_2());
		values.put("tag_3", diary.get_tag_3());
		values.put("sync_needed", diary.get_sync_needed()?1:0);
		// Every edit clears synced, so a diary with sync_needed=1 is picked up again by
		// queryDBDiaryUnsynced.
		values.put("synced", 0);
		values.put("allupdate_ts", diary.get_allupdate_ts());

		db.update("db_diary", values, "local_id=?",
				new String[] { Integer.toString(diary.get_local_id()) });
	}

	/**
	 * Removes a diary, its companion row and its db_media rows. The three deletes run one after
	 * another without a transaction, so if one throws, the ones after it are skipped.
	 */
	public void deleteDiary(int diary_local_id) {
		MyLog.i(TAG, "deleteDiary " + diary_local_id);
		db = helper.getWritableDatabase();
		try {
			// The diary row goes first; the companion and media rows follow in that order.
			db.delete("db_diary", "local_id=?",
					new String[] { Integer.toString(diary_local_id) });
			db.delete("db_diary_ext", "local_id=?",
					new String[] { Integer.toString(diary_local_id) });
			db.delete("db_media", "riji_local_id=?",
					new String[] { Integer.toString(diary_local_id) });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the title of the db_diary row whose local_id equals the argument, or null when there
	 * is no such row or the query fails.
	 */
	public String getDiaryTitleByMediaID(int diary_local_id) {
		db = helper.getWritableDatabase();
		String sql = "select title from db_diary where local_id=?";
		String title = null;

		String[] param = new String[] { Long.toString(diary_local_id) };

		Cursor cur = null;

		try {
			cur = db.rawQuery(sql, param);
			// local_id matches at most one row, so the loop reads a single title.
			if (cur.getCount() > 0) {
				while (cur.moveToNext()) {
					title = cur.getString(cur.getColumnIndex("title"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return title;
	}
}
