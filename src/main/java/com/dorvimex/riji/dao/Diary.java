/*
 * Holds one diary entry in memory, with its fields split across two tables. The text, tags, times,
 * top and favorite flags, sync state and content_version match the db_diary columns. The position,
 * city, weather, steps, paper, url and energy fields match db_diary_ext, whose local_id column
 * links the two. Several String getters turn null or empty into "", so callers such as
 * DiaryTrashDao.add can bind them without null checks. compareTo orders entries with pinned ones
 * first and newer ones first within each group, and get_onePic picks the first image out of the
 * HTML content.
 */
package com.dorvimex.riji.dao;

import android.text.TextUtils;

import com.dorvimex.riji.Util.CommonUtil;
import com.dorvimex.riji.Util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

public class Diary implements Serializable, Comparable {
    private static final String TAG = "Diary";

    /**
     * Stays -1 until set from a stored row; db_diary's AUTOINCREMENT keys start at 1, so -1
     * matches no row.
     */
    private int local_id = -1;
    private int riji_global_id = 0;
    private boolean synced=false;
    private String title;
    private String subtitle;
    private String content;
    /**
     * Tags start as "" rather than null, but set_tag_* can still store null, which is why
     * DiaryTrashDao.add guards them.
     */
    private String tag_1 = "";
    private String tag_2 = "";
    private String tag_3 = "";
    private long create_time;
    private long update_time;
    private boolean sync_needed;

    private double latitude;
    private double longitude;
    private String city = "";
    private String location_text = "";
    private String weather = "";
    private int step_number = 0;
    private String paper = "";
    private String url = "";
    private String energy ="";


    /**
     * Public and also reachable through get_top/set_top and get_favorite/set_favorite, so both
     * routes touch the same field; db_diary stores them as int columns defaulting to 0.
     */
    public boolean favorite;
    public boolean top;
    private long allupdate_ts  =0;
    /**
     * Same value as the content_version column default in db_diary.
     */
    private String content_version = "version_1";

    public String get_content_version() { return  this.content_version; }
    public void set_content_version(String content_version) { this.content_version = content_version; }

    public boolean get_favorite() { return this.favorite; }
    public void set_favorite(boolean favorite) {this.favorite = favorite;}

    public boolean get_top() { return this.top; }
    public void set_top(boolean top) {this.top = top;}

    public boolean get_sync_needed() { return this.sync_needed; }
    public void set_sync_needed(boolean sync_needed) { this.sync_needed = sync_needed;}

    public boolean get_synced(){ return this.synced; }
    public void set_synced(boolean synced) { this.synced=synced; }

    public int get_local_id() { return this.local_id;}
    public void set_local_id(int local_id) { this.local_id = local_id;}
    public int get_riji_global_id() { return this.riji_global_id;}
    public void set_riji_global_id(int riji_global_id) { this.riji_global_id = riji_global_id;}

    public String get_title() { return this.title; }
    public void set_title(String title) { this.title = title; }

    /**
     * TextUtils.isEmpty is true for both null and "", so the result is never null even though
     * subtitle has no initial value.
     */
    public String get_subtitle() {
        if (TextUtils.isEmpty(this.subtitle))
            return "";
        else
            return this.subtitle;
    }
    public void set_subtitle(String subtitle) { this.subtitle = subtitle; }

    public String get_content() { return this.content; }
    public void set_content(String content) { this.content = content; }

    public long get_create_time() { return this.create_time; }
    public void set_create_time(long create_time) { this.create_time = create_time; }
    public long get_update_time(){ return this.update_time; }
    public void set_update_time(long update_time) { this.update_time = update_time; }

    public String get_tag_1() { return this.tag_1; }
    public void set_tag_1(String tag) { this.tag_1 = tag; }
    public String get_tag_2() { return this.tag_2; }
    public void set_tag_2(String tag) { this.tag_2 = tag; }
    public String get_tag_3() { return this.tag_3; }
    public void set_tag_3(String tag) { this.tag_3 = tag; }

    public double get_latitude() { return this.latitude; }
    public void set_latitude(double latitude) { this.latitude = latitude; }
    public double get_longitude() { return this.longitude; }
    public void set_longitude(double longitude) { this.longitude = longitude; }
    /**
     * city starts as "" but set_city(null) is accepted, and this check still returns "" then; the
     * getters below follow the same pattern.
     */
    public String get_city() {
        if (TextUtils.isEmpty(this.city)) {
            return "";
        }
            return this.city;
    }
    public void set_city(String city) { this.city = city; }

    public String get_location_text() {
        if (TextUtils.isEmpty(this.location_text)) {
            return "";
        }
        return this.location_text;
    }

    public void set_location_text(String location_text) {
        this.location_text = location_text;
    }

    public String get_paper() {
        if (TextUtils.isEmpty(this.paper)) {
            return "";
        }
        return this.paper;
    }

    public void set_paper(String paper) {
        this.paper = paper;
    }

    public String get_energy() {
        if (TextUtils.isEmpty(this.energy)) {
            return "";
        }
        return this.energy;
    }

    public void set_energy(String energy) {
        this.energy = energy;
    }



    public String get_weather() {
        if (TextUtils.isEmpty(this.weather)) {
            return "";
        }
        return this.weather;
    }

    public void set_weather(String weather) {
        this.weather = weather;
    }

    public String get_url() {
        if (TextUtils.isEmpty(this.url)) {
            return "";
        }
        return this.url;
    }

    public void set_url(String url) {
        this.url = url;
    }

    public int get_step_number() {
        return this.step_number;
    }

    public void set_step_number(int step) {
        this.step_number = step;
    }

    public long get_allupdate_ts() {
        return this.allupdate_ts;
    }

    public void set_allupdate_ts(long allupdate) {
        this.allupdate_ts = allupdate;
    }

    /**
     * Puts top entries before the others, then newer create_time before older. For example,
     * this.top true and the other false gives 0 - (1 - 0) = -1, so this comes first. With equal
     * top flags and create_time 2000 against 1000, compareToTime is positive, and negating it
     * makes the result negative, again putting this first.
     */
    @Override
    public int compareTo(Object another) {
        if (another !=null && another instanceof Diary) {
            Diary another_diary = (Diary) another;
            int res =  0 - ((this.top?1:0) - (another_diary.get_top()?1:0));
            if (res==0) {
                // Only reached when both entries share the same top flag.
                res = 0 - compareToTime(this.create_time, another_diary.get_create_time());
            }
            return res;
        } else
            return -1;
    }

    /**
     * Wraps each millisecond value in a Calendar and uses Calendar.compareTo, so the sign is
     * negative, zero or positive as d1 is before, equal to or after d2.
     */
    public static int compareToTime(long d1, long d2) {
        Calendar cl_1 = Calendar.getInstance();
        Calendar cl_2 = Calendar.getInstance();
        cl_1.setTimeInMillis(d1);
        cl_2.setTimeInMillis(d2);
        return cl_1.compareTo(cl_2);
    }

    /**
     * Returns the first piece of StringUtils.getTextFromHtml(content, true) that
     * CommonUtil.getDataType classes as "image". The result is null when no piece qualifies,
     * including when the list is empty.
     */
    public String get_onePic() {
        ArrayList<String> dataList = StringUtils.getTextFromHtml(this.content, true);
        for (int i=0; i<dataList.size(); i++) {
            String data = dataList.get(i);
            if ((CommonUtil.getDataType(data)).equals("image")) {
                return data;
            }

        }

        return null;
    }


}
