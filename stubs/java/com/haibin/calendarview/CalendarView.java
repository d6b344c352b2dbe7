// Stand-in for the CalendarView library (com.haibin.calendarview), which no registry serves.
// Own code written from the app's callers (UI/Calendar/CalendarFragment): a plain month grid.
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.icu.util.ChineseCalendar;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Month grid (weeks start on Sunday). Days found in the scheme map are filled with their scheme
 * colour; the selected day has a ring. A tap selects a day; a horizontal swipe (or scrollToNext /
 * scrollToPre) moves to another month. showYearSelectLayout replaces the grid by a year page of 12
 * months, whose arrows change the year and whose months lead back to the grid.
 */
public class CalendarView extends LinearLayout {

    /**
     * This stub sets no date range and never calls onCalendarOutOfRange, while the library's
     * CalendarView keeps a minimum and maximum date and reports taps outside them through it.
     */
    public interface OnCalendarSelectListener {
        void onCalendarOutOfRange(Calendar calendar);

        void onCalendarSelect(Calendar calendar, boolean isClick);
    }

    public interface OnYearChangeListener {
        void onYearChange(int year);
    }

    public interface OnMonthChangeListener {
        void onMonthChange(int year, int month);
    }

    private static final String[] WEEK = {"日", "一", "二", "三", "四", "五", "六"};
    private static final String[] LUNAR_MONTH = {"正月", "二月", "三月", "四月", "五月", "六月",
            "七月", "八月", "九月", "十月", "冬月", "腊月"};
    private static final String[] LUNAR_DAY_TENS = {"初", "十", "廿", "三"};
    private static final String[] LUNAR_DAY_UNITS = {"一", "二", "三", "四", "五", "六", "七", "八", "九", "十"};
    private static final int SELECTED_RING_COLOR = 0xFF2196F3;
    private static final int TEXT_COLOR = 0xFF333333;
    private static final int TODAY_COLOR = 0xFFE53935;

    private final int curYear;
    private final int curMonth;
    private final int curDay;
    private int showYear;
    private int showMonth;
    private int yearPageYear;
    private Calendar selected;
    private Map<String, Calendar> schemeMap = new HashMap<>();

    private OnCalendarSelectListener calendarSelectListener;
    private OnYearChangeListener yearChangeListener;
    private OnMonthChangeListener monthChangeListener;

    private final LinearLayout monthPanel;
    private final TextView[] dayCells = new TextView[42];
    private final LinearLayout[] weekRows = new LinearLayout[6];
    private final LinearLayout yearPanel;
    private final TextView yearTitle;
    private final GestureDetector gestureDetector;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        java.util.Calendar now = java.util.Calendar.getInstance();
        curYear = now.get(java.util.Calendar.YEAR);
        curMonth = now.get(java.util.Calendar.MONTH) + 1;
        curDay = now.get(java.util.Calendar.DAY_OF_MONTH);
        showYear = curYear;
        showMonth = curMonth;
        selected = makeCalendar(curYear, curMonth, curDay);

        // month grid: week header and six week rows
        monthPanel = new LinearLayout(context);
        monthPanel.setOrientation(VERTICAL);
        LinearLayout header = newRow(context, 32);
        for (String w : WEEK) {
            TextView tv = newCell(context);
            tv.setText(w);
            tv.setTextColor(Color.GRAY);
            header.addView(tv, cellParams());
        }
        monthPanel.addView(header);
        for (int r = 0; r < 6; r++) {
            weekRows[r] = newRow(context, 44);
            for (int c = 0; c < 7; c++) {
                TextView tv = newCell(context);
                tv.setOnClickListener(dayClick);
                dayCells[r * 7 + c] = tv;
                weekRows[r].addView(tv, cellParams());
            }
            monthPanel.addView(weekRows[r]);
        }
        addView(monthPanel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // year page: ‹ year › and the 12 months
        yearPanel = new LinearLayout(context);
        yearPanel.setOrientation(VERTICAL);
        LinearLayout yearHeader = newRow(context, 44);
        TextView pre = newCell(context);
        pre.setText("‹");
        pre.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeYearPage(yearPageYear - 1);
            }
        });
        yearTitle = newCell(context);
        yearTitle.setTypeface(Typeface.DEFAULT_BOLD);
        TextView next = newCell(context);
        next.setText("›");
        next.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                changeYearPage(yearPageYear + 1);
            }
        });
        yearHeader.addView(pre, cellParams());
        yearHeader.addView(yearTitle, cellParams());
        yearHeader.addView(next, cellParams());
        yearPanel.addView(yearHeader);
        for (int r = 0; r < 4; r++) {
            LinearLayout row = newRow(context, 56);
            for (int c = 0; c < 3; c++) {
                final int month = r * 3 + c + 1;
                TextView tv = newCell(context);
                tv.setText(month + "月");
                tv.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeYearSelectLayout(yearPageYear, month);
                    }
                });
                row.addView(tv, cellParams());
            }
            yearPanel.addView(row);
        }
        yearPanel.setVisibility(GONE);
        addView(yearPanel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e1 == null || monthPanel.getVisibility() != VISIBLE) {
                    return false;
                }
                float dx = e2.getX() - e1.getX();
                if (Math.abs(dx) < Math.abs(e2.getY() - e1.getY()) || Math.abs(dx) < dp(48)) {
                    return false;
                }
                if (dx < 0) {
                    scrollToNext();
                } else {
                    scrollToPre();
                }
                return true;
            }
        });

        render();
    }

    private final OnClickListener dayClick = new OnClickListener() {
        @Override
        public void onClick(View v) {
            Object day = v.getTag();
            if (day == null) {
                return;
            }
            selected = makeCalendar(showYear, showMonth, (Integer) day);
            render();
            if (calendarSelectListener != null) {
                calendarSelectListener.onCalendarSelect(selected, true);
            }
        }
    };

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    public void setOnCalendarSelectListener(OnCalendarSelectListener listener) {
        calendarSelectListener = listener;
    }

    public void setOnYearChangeListener(OnYearChangeListener listener) {
        yearChangeListener = listener;
    }

    public void setOnMonthChangeListener(OnMonthChangeListener listener) {
        monthChangeListener = listener;
    }

    public int getCurYear() {
        return curYear;
    }

    public int getCurMonth() {
        return curMonth;
    }

    public int getCurDay() {
        return curDay;
    }

    public Calendar getSelectedCalendar() {
        return selected;
    }

    /** Marks the days whose Calendar.toString() is a key of the map. */
    public void setSchemeDate(Map<String, Calendar> schemeDate) {
        schemeMap = schemeDate;
        Calendar again = makeCalendar(selected.getYear(), selected.getMonth(), selected.getDay());
        selected.setScheme(again.getScheme());
        selected.setSchemeColor(again.getSchemeColor());
        render();
    }

    /**
     * Changes the month at once with no page animation, unlike the library, which slides its month
     * pager to the next page.
     */
    public void scrollToNext() {
        if (showMonth == 12) {
            moveToMonth(showYear + 1, 1);
        } else {
            moveToMonth(showYear, showMonth + 1);
        }
    }

    public void scrollToPre() {
        if (showMonth == 1) {
            moveToMonth(showYear - 1, 12);
        } else {
            moveToMonth(showYear, showMonth - 1);
        }
    }

    /** Back to today's month with today selected. */
    public void scrollToCurrent() {
        monthPanel.setVisibility(VISIBLE);
        yearPanel.setVisibility(GONE);
        if (showYear != curYear || showMonth != curMonth) {
            moveToMonth(curYear, curMonth);
            return;
        }
        selected = makeCalendar(curYear, curMonth, curDay);
        render();
        if (calendarSelectListener != null) {
            calendarSelectListener.onCalendarSelect(selected, false);
        }
    }

    /** Replaces the month grid by the 12 months of the year. */
    public void showYearSelectLayout(int year) {
        yearPageYear = year;
        yearTitle.setText(String.valueOf(year));
        monthPanel.setVisibility(GONE);
        yearPanel.setVisibility(VISIBLE);
    }

    private void changeYearPage(int year) {
        yearPageYear = year;
        yearTitle.setText(String.valueOf(year));
        if (yearChangeListener != null) {
            yearChangeListener.onYearChange(year);
        }
    }

    private void closeYearSelectLayout(int year, int month) {
        yearPanel.setVisibility(GONE);
        monthPanel.setVisibility(VISIBLE);
        if (year != showYear || month != showMonth) {
            moveToMonth(year, month);
        } else if (calendarSelectListener != null) {
            calendarSelectListener.onCalendarSelect(selected, false);
        }
    }

    /** Shows another month: today is selected in today's month, the 1st in any other. */
    private void moveToMonth(int year, int month) {
        showYear = year;
        showMonth = month;
        int day = (year == curYear && month == curMonth) ? curDay : 1;
        selected = makeCalendar(year, month, day);
        render();
        if (monthChangeListener != null) {
            monthChangeListener.onMonthChange(year, month);
        }
        if (calendarSelectListener != null) {
            calendarSelectListener.onCalendarSelect(selected, false);
        }
    }

    private void render() {
        java.util.Calendar first = java.util.Calendar.getInstance();
        first.clear();
        first.set(showYear, showMonth - 1, 1);
        int offset = first.get(java.util.Calendar.DAY_OF_WEEK) - java.util.Calendar.SUNDAY;
        int days = first.getActualMaximum(java.util.Calendar.DAY_OF_MONTH);
        for (int i = 0; i < dayCells.length; i++) {
            TextView tv = dayCells[i];
            int day = i - offset + 1;
            if (day < 1 || day > days) {
                tv.setText("");
                tv.setTag(null);
                tv.setBackground(null);
                continue;
            }
            tv.setText(String.valueOf(day));
            tv.setTag(day);
            Calendar mark = schemeMap == null ? null : schemeMap.get(key(showYear, showMonth, day));
            boolean isSelected = selected.getYear() == showYear && selected.getMonth() == showMonth
                    && selected.getDay() == day;
            boolean isToday = showYear == curYear && showMonth == curMonth && day == curDay;
            tv.setTextColor(mark != null ? Color.WHITE : (isToday ? TODAY_COLOR : TEXT_COLOR));
            if (mark != null || isSelected) {
                GradientDrawable bg = new GradientDrawable();
                bg.setShape(GradientDrawable.OVAL);
                bg.setColor(mark != null ? mark.getSchemeColor() : Color.TRANSPARENT);
                if (isSelected) {
                    bg.setStroke(dp(2), SELECTED_RING_COLOR);
                }
                tv.setBackground(bg);
            } else {
                tv.setBackground(null);
            }
        }
        for (int r = 0; r < weekRows.length; r++) {
            int firstDayOfRow = r * 7 - offset + 1;
            weekRows[r].setVisibility(firstDayOfRow <= days ? VISIBLE : GONE);
        }
    }

    private Calendar makeCalendar(int year, int month, int day) {
        Calendar calendar = new Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(day);
        calendar.setLunar(lunarText(year, month, day));
        Calendar mark = schemeMap == null ? null : schemeMap.get(calendar.toString());
        if (mark != null) {
            calendar.setScheme(mark.getScheme());
            calendar.setSchemeColor(mark.getSchemeColor());
        }
        return calendar;
    }

    private static String key(int year, int month, int day) {
        Calendar calendar = new Calendar();
        calendar.setYear(year);
        calendar.setMonth(month);
        calendar.setDay(day);
        return calendar.toString();
    }

    /** Chinese lunar date: the month name on its first day (正月, 闰四月…), else the day (初二, 十五…). */
    private static String lunarText(int year, int month, int day) {
        java.util.Calendar noon = java.util.Calendar.getInstance();
        noon.clear();
        noon.set(year, month - 1, day, 12, 0);
        ChineseCalendar cc = new ChineseCalendar(noon.getTime());
        int lunarMonth = cc.get(ChineseCalendar.MONTH);
        int lunarDay = cc.get(ChineseCalendar.DAY_OF_MONTH);
        if (lunarDay == 1) {
            return (cc.get(ChineseCalendar.IS_LEAP_MONTH) == 1 ? "闰" : "") + LUNAR_MONTH[lunarMonth];
        }
        if (lunarDay == 10) {
            return "初十";
        }
        if (lunarDay == 20) {
            return "二十";
        }
        if (lunarDay == 30) {
            return "三十";
        }
        return LUNAR_DAY_TENS[lunarDay / 10] + LUNAR_DAY_UNITS[(lunarDay - 1) % 10];
    }

    private LinearLayout newRow(Context context, int heightDp) {
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(HORIZONTAL);
        row.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, dp(heightDp)));
        return row;
    }

    private TextView newCell(Context context) {
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tv.setTextColor(TEXT_COLOR);
        return tv;
    }

    private static LayoutParams cellParams() {
        return new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
