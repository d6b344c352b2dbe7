// Stand-in for the CalendarView library (com.haibin.calendarview), which no registry serves.
// Own code written from the app's callers (UI/Calendar/CalendarFragment): one day of the calendar.
package com.haibin.calendarview;

/** A day: year, month (1-12), day, its lunar text and an optional scheme (mark) with its colour. */
public class Calendar {
    /**
     * No equals override here, so two Calendar objects for the same day compare unequal, unlike
     * the library's Calendar, which matches them on year, month and day.
     */
    private int year;
    private int month;
    private int day;
    private String lunar;
    private String scheme;
    private int schemeColor;

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public String getLunar() {
        return lunar;
    }

    public void setLunar(String lunar) {
        this.lunar = lunar;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public int getSchemeColor() {
        return schemeColor;
    }

    public void setSchemeColor(int schemeColor) {
        this.schemeColor = schemeColor;
    }

    /** yyyyMMdd, e.g. 20240305: the key of the map given to CalendarView.setSchemeDate. */
    @Override
    public String toString() {
        return year + "" + (month < 10 ? "0" + month : month) + (day < 10 ? "0" + day : day);
    }
}
