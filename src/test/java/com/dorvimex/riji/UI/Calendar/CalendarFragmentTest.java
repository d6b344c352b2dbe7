/*
 * Tests the Calendar tab inside MainActivity. Diaries are stored with chosen creation times, the
 * tab is opened, and the test drives the CalendarView, the day list and the row buttons. It then
 * checks the day marks, the list, the started intents and the database. The tall screen qualifier
 * makes room for the month grid and the list, so the cells and rows the helpers look for are laid
 * out. AppHost.run advances looper time after each click so that the fragment's posted work
 * finishes before the checks.
 */
package com.dorvimex.riji.UI.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.dorvimex.riji.AppHost;
import com.dorvimex.riji.MainActivity;
import com.dorvimex.riji.R;
import com.dorvimex.riji.UI.EditDiaryActivity;
import com.dorvimex.riji.dao.Diary;
import com.dorvimex.riji.dao.DiaryDao;
import com.dorvimex.riji.dao.DiaryTrashDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The Calendar tab, hosted by MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class CalendarFragmentTest {

    /** Epoch seconds at 20:00:00 local time of that day (month 1-12), the time a backfilled diary gets. */
    private static long evening(int year, int month, int day) {
        // clear() zeroes every field, milliseconds included, so the result is exact seconds; for
        // example, evening(y, 3, 2) is 20:00:00 on 2 March in the default time zone.
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, 20, 0, 0);
        return c.getTimeInMillis() / 1000;
    }

    private static MainActivity main() throws Exception {
        MainActivity m = AppHost.main();
        // Taps the tab's bottom-nav item and lets the switch run; calendar then finds the fragment
        // by its tag.
        m.findViewById(R.id.bottom_nav_calender).performClick();
        AppHost.run(300);
        return m;
    }

    private static CalendarFragment calendar(MainActivity m) {
        return (CalendarFragment) m.getSupportFragmentManager().findFragmentByTag("calender");
    }

    /** Taps the day cell of the shown month. */
    private static void tapDay(View v, int day) throws Exception {
        // Day cells carry their day number as a tag, and only views that also have a click
        // listener are tapped; the search walks every child, so every match gets tapped.
        if (Integer.valueOf(day).equals(v.getTag()) && v.hasOnClickListeners()) {
            v.performClick();
            AppHost.run(100);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                tapDay(((ViewGroup) v).getChildAt(i), day);
            }
        }
    }

    private static void tapRow(CalendarFragment c, int i, int id) throws Exception {
        // Works only for rows the RecyclerView has laid out, with position i counted from the top
        // of the list.
        c.rv_list_diary.findViewHolderForAdapterPosition(i).itemView.findViewById(id).performClick();
        AppHost.run(200);
    }

    private static Diary opened(Activity a) {
        Intent open = shadowOf(a).getNextStartedActivity();
        // The started activity gets the diary as a Serializable inside the bundle stored under the
        // data extra.
        return (Diary) open.getBundleExtra("data").getSerializable("diary");
    }

    @Test
    public void marksDaysListsADayAndBackfillsAnEmptyOne() throws Exception {
        java.util.Calendar prev = java.util.Calendar.getInstance();
        prev.add(java.util.Calendar.MONTH, -1);
        // Calendar.MONTH is zero-based, so 1 is added to match evening's 1 to 12.
        int year = prev.get(java.util.Calendar.YEAR), month = prev.get(java.util.Calendar.MONTH) + 1;
        AppHost.diary("a", evening(year, month, 1));
        // One hour before a, on the same day, so day 1 holds two diaries.
        AppHost.diary("b", evening(year, month, 1) - 3600);
        AppHost.diary("c", evening(year, month, 15));
        MainActivity m = main();
        CalendarFragment c = calendar(m);

        // The selection lands on day 1 of the previous month, which holds a and b.
        c.mCalendarView.scrollToPre();
        AppHost.run(100);
        assertEquals("记", c.mCalendarView.getSelectedCalendar().getScheme());
        assertEquals("共2条日记", c.describe.getText().toString());
        assertEquals(2, c.rv_list_diary.getAdapter().getItemCount());
        tapDay(c.mCalendarView, 15);
        assertEquals("记", c.mCalendarView.getSelectedCalendar().getScheme());
        assertEquals(1, c.rv_list_diary.getAdapter().getItemCount());

        // Day 2 has no diary, so it gets no mark and an empty list, and tapping the description
        // starts the editor with a creation time of 20:00 on that day.
        tapDay(c.mCalendarView, 2);
        assertNull(c.mCalendarView.getSelectedCalendar().getScheme());
        assertEquals(0, c.rv_list_diary.getAdapter().getItemCount());
        c.describe.performClick();
        Intent edit = shadowOf(m).getNextStartedActivity();
        assertEquals(EditDiaryActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(evening(year, month, 2), edit.getLongExtra("creattime", 0));

        Activity editor = Robolectric.buildActivity(EditDiaryActivity.class, edit).setup().get();
        // Saving with nothing typed still stores a diary at that time; switching away from the tab
        // and back reloads the list.
        shadowOf(editor).clickMenuItem(R.id.action_diary_save);
        m.findViewById(R.id.bottom_nav_home).performClick();
        m.findViewById(R.id.bottom_nav_calender).performClick();
        AppHost.run(200);
        assertEquals("共1条日记", c.describe.getText().toString());
        long t = evening(year, month, 2);
        assertEquals(1, new DiaryDao(m).search(t - 1, t + 1).size());
    }

    @Test
    public void rowsOpenPinFavoriteAndTrash() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        Diary first = AppHost.diary("first", now - 1);
        AppHost.diary("second", now - 2);
        MainActivity m = main();
        CalendarFragment c = calendar(m);
        assertEquals(2, c.rv_list_diary.getAdapter().getItemCount());

        // Rows are newest first, so position 1 is the diary titled second.
        tapRow(c, 1, R.id.main);
        assertEquals("second", opened(m).get_title());
        tapRow(c, 1, R.id.topuntop);
        // After pinning, the pinned diary moves to row 0, which is why favorite is tapped on row 0
        // and still marks the diary titled second.
        tapRow(c, 0, R.id.favorite);
        DiaryDao dao = new DiaryDao(m);
        assertEquals("second", dao.queryDBDiary("top", 0).get(0).get_title());
        assertEquals("second", dao.queryDBDiary("favorite", 0).get(0).get_title());

        // Row 1 now holds first, so deleting it moves first to the trash and takes it out of the
        // diary table.
        tapRow(c, 1, R.id.delete);
        AppHost.confirm();
        assertEquals(1, c.rv_list_diary.getAdapter().getItemCount());
        assertEquals(1, new DiaryTrashDao(m).getAllTrashCount());
        assertNull(dao.getDiaryByLocalID(first.get_local_id()));
    }

    /** A press held past the long-press time asks to delete the diary, and lifting the finger opens nothing. */
    @Test
    public void longPressDeletesWithoutOpeningTheDiary() throws Exception {
        Diary d = AppHost.diary("gone", System.currentTimeMillis() / 1000 - 1);
        MainActivity m = main();
        CalendarFragment c = calendar(m);
        // Holding the row's main view past the long-press time brings up the delete confirmation.
        AppHost.hold(c.rv_list_diary.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.main));
        AppHost.confirm();
        assertNull(shadowOf(m).getNextStartedActivity());
        assertEquals(0, c.rv_list_diary.getAdapter().getItemCount());
        assertNull(new DiaryDao(m).getDiaryByLocalID(d.get_local_id()));
    }

    /** The library may report a month change alone (week view): the rows must still match the list shown. */
    @Test
    public void monthChangeKeepsRowActionsOnShownDiaries() throws Exception {
        AppHost.diary("today", System.currentTimeMillis() / 1000 - 1);
        java.util.Calendar prev = java.util.Calendar.getInstance();
        prev.add(java.util.Calendar.MONTH, -1);
        int year = prev.get(java.util.Calendar.YEAR), month = prev.get(java.util.Calendar.MONTH) + 1;
        AppHost.diary("other", evening(year, month, 10));
        MainActivity m = main();
        CalendarFragment c = calendar(m);

        // The list still shows today's diary, so row 0 must open it and not the other month's
        // diary.
        c.onMonthChange(year, month);
        tapRow(c, 0, R.id.main);
        assertEquals("today", opened(m).get_title());
    }
}
