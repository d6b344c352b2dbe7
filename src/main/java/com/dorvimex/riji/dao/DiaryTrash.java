/*
 * Holds one row of db_diary_trash, with fields that match that table's columns one for one and id
 * as the table's key. Unlike Diary, it has no sync, top or favorite state, and its getters return
 * stored values as they are. As a result, paper, url and energy are null until set, and any string
 * read back from the table may be null. compareTo sorts by create_time alone, newest first, the
 * same order DiaryTrashDao.queryDBDiaryTrash reads rows in, and get_onePic picks the first image
 * from the content.
 */
package com.dorvimex.riji.dao;

import com.dorvimex.riji.Util.CommonUtil;
import com.dorvimex.riji.Util.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

public class DiaryTrash implements Serializable, Comparable {
    private static final String TAG = "DiaryTrash";

    /**
     * Stays -1 until filled from a db_diary_trash row, whose AUTOINCREMENT keys start at 1.
     */
    private int id = -1;
    private String title;
    private String subtitle;
    private String content;
    private String tag_1 = "";
    private String tag_2 = "";
    private String tag_3 = "";
    private long create_time;
    private long update_time;

    private double latitude;
    private double longitude;
    private String city = "";
    private String location_text = "";
    private String weather = "";
    private int step_number = 0;
    /**
     * These three have no initial value, unlike city, location_text and weather, so they are null
     * on a new object.
     */
    private String paper;
    private String url;
    private String energy;

    public int get_id() { return this.id;}
    public void set_id(int id) { this.id = id;}

    public String get_title() { return this.title; }
    public void set_title(String title) { this.title = title; }

    public String get_subtitle() { return this.subtitle; }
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
     * Returns the stored value unchanged; after a query this is whatever the column held,
     * including null.
     */
    public String get_city() { return this.city; }
    public void set_city(String city) { this.city = city; }

    public String get_location_text() {
        return this.location_text;
    }

    public void set_location_text(String location_text) {
        this.location_text = location_text;
    }

    public String get_paper() {
        return this.paper;
    }

    public void set_paper(String paper) {
        this.paper = paper;
    }

    public String get_energy() {
        return this.energy;
    }

    public void set_energy(String energy) {
        this.energy = energy;
    }


    public String get_weather() {
        return this.weather;
    }

    public void set_weather(String weather) {
        this.weather = weather;
    }

    public String get_url() {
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



    /**
     * Negates the time comparison so a later create_time sorts first: 2000 against 1000 gives a
     * negative result, so 2000 leads.
     */
    @Override
    public int compareTo(Object another) {
        if (another !=null && another instanceof DiaryTrash) {
            DiaryTrash another_diary = (DiaryTrash) another;
            return 0 - compareToTime(this.create_time, another_diary.get_create_time());
        } else
            return -1;
    }

    /**
     * Works the same as Diary.compareToTime: the sign is negative, zero or positive as d1 is
     * before, equal to or after d2.
     */
    public static int compareToTime(long d1, long d2) {
        Calendar cl_1 = Calendar.getInstance();
        Calendar cl_2 = Calendar.getInstance();
        cl_1.setTimeInMillis(d1);
        cl_2.setTimeInMillis(d2);
        return cl_1.compareTo(cl_2);
    }

    /**
     * Returns the first piece of getTextFromHtml(content, true) that CommonUtil.getDataType
     * classes as "image", or null if none does.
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
