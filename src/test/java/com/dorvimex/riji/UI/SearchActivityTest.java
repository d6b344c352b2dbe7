/*
 * Robolectric tests for the search screen that drive keyword and date-range searches through its
 * views. Each test inserts diaries with add() before start() builds the activity, so the screen's
 * first load already sees them. It then taps buttons and runs AppHost.run before reading rows.
 * Results are checked in the RecyclerView, the "条日记" count label, the stored search history, and
 * the DiaryDao and DiaryTrashDao tables the row buttons change. The order is always the same:
 * seed, start, act, run, assert.
 */
package com.dorvimex.riji.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvimex.riji.AppHost;
import com.dorvimex.riji.R;
import com.dorvimex.riji.dao.Diary;
import com.dorvimex.riji.dao.DiaryDao;
import com.dorvimex.riji.dao.DiaryTrashDao;
import com.dorvimex.riji.dao.SearchHistoryDAO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Search by keyword and by date range (SearchActivity). */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /**
     * Times are in seconds, like the create_time values stored through Diary. DAY is 86400 s, so
     * NOW - 3 * DAY is exactly three days before the moment the class loads.
     */
    private static final long NOW = System.currentTimeMillis() / 1000;
    private static final long DAY = 24 * 3600;

    /**
     * Built on the Robolectric application, so the test writes to the same database the activity
     * later reads.
     */
    private final DiaryDao dao = new DiaryDao(RuntimeEnvironment.getApplication());

    /**
     * Stores one diary with equal create and update times and returns it carrying its new local
     * id, so later getDiaryByLocalID lookups can find it.
     */
    private Diary add(String title, String content, long createTime, boolean top) {
        Diary d = new Diary();
        d.set_title(title);
        d.set_content(content);
        d.set_create_time(createTime);
        d.set_update_time(createTime);
        d.set_top(top);
        // insertDiary's return value is taken as the local id; without this line the returned
        // Diary could not be looked up again.
        d.set_local_id(dao.insertDiary(d));
        return d;
    }

    /**
     * setup() takes the activity through create, start and resume. AppHost.run(200) then runs
     * before the activity is returned, so callers see the screen after its initial work.
     */
    private static SearchActivity start() throws Exception {
        SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
        AppHost.run(200);
        return a;
    }

    private static RecyclerView list(SearchActivity a) {
        return a.findViewById(R.id.rv_list_search);
    }

    /**
     * Reads the title text of the row at an adapter position, fetched through AppHost.row.
     */
    private static String title(SearchActivity a, int position) throws Exception {
        return ((TextView) AppHost.row(list(a), position).findViewById(R.id.tv_list_title)).getText().toString();
    }

    private static String text(SearchActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Types the word into the search box, taps the keyword button and runs AppHost.run(200), so
     * the results are in the list before any assertion.
     */
    private static void keyword(SearchActivity a, String word) throws Exception {
        ((EditText) a.findViewById(R.id.searchContent)).setText(word);
        a.findViewById(R.id.searchKeyword).performClick();
        AppHost.run(200);
    }

    @Test
    public void keywordSearchAndItsHistory() throws Exception {
        // "夏天" appears in the first diary's title and in the second diary's content only. The
        // third diary never matches. The second diary is pinned.
        add("夏天的海", "正文", NOW - 3 * DAY, false);
        add("秋", "想起夏天", NOW - 20 * DAY, true);
        add("冬", "下雪", NOW - DAY, false);
        SearchActivity a = start();
        // An empty keyword yields an empty list, not every diary.
        keyword(a, "");
        assertEquals(0, list(a).getAdapter().getItemCount());
        // Both matches are found, title and content alike. The pinned "秋" comes first even though
        // it is 20 days old against 3 days.
        keyword(a, "夏天");
        assertEquals(2, list(a).getAdapter().getItemCount());
        assertEquals("秋", title(a, 0));
        assertEquals("夏天的海", title(a, 1));
        assertEquals("2条日记", text(a, R.id.rijinumber));
        // The search word is written to the history table as its first entry.
        assertEquals("夏天", new SearchHistoryDAO(a).getAllSearchs().get(0).getContent());

        // A fresh activity rebuilds its history tags from the database, one tag per stored search.
        SearchActivity b = start();
        ViewGroup history = b.findViewById(R.id.search_history);
        assertEquals(1, history.getChildCount());
        TextView tag = (TextView) history.getChildAt(0);
        assertEquals("夏天", tag.getText().toString());
        // Tapping a tag copies its text into the search box; the search is then started with the
        // keyword button.
        tag.performClick();
        assertEquals("夏天", text(b, R.id.searchContent));
        b.findViewById(R.id.searchKeyword).performClick();
        AppHost.run(200);
        assertEquals(2, list(b).getAdapter().getItemCount());

        // A long press asks for confirmation; confirming removes the entry from the table and
        // detaches the tag view from its parent.
        tag.performLongClick();
        AppHost.confirm();
        assertTrue(new SearchHistoryDAO(b).getAllSearchs().isEmpty());
        assertEquals(null, tag.getParent());
    }

    @Test
    public void dateRangeSearchAndReversedRangeRefused() throws Exception {
        // One diary is 3 days old and one is 20 days old, so a range can include one and not the
        // other.
        add("三天前", "正文", NOW - 3 * DAY, false);
        add("二十天前", "正文", NOW - 20 * DAY, false);
        SearchActivity a = start();
        // With the initial dates, only the 3-day-old diary falls inside the range. The result
        // heading switches to the date-search title.
        a.findViewById(R.id.search).performClick();
        assertEquals(1, list(a).getAdapter().getItemCount());
        assertEquals("按日期搜索结果", text(a, R.id.resultTitle));

        TextView from = a.findViewById(R.id.datefrom);
        TextView to = a.findViewById(R.id.dateto);
        // Moving the start back to 2000-01-01 takes in both diaries, newest first, so the
        // 20-day-old one is at position 1.
        from.setText("2000-01-01");
        a.findViewById(R.id.search).performClick();
        assertEquals(2, list(a).getAdapter().getItemCount());
        assertEquals("二十天前", title(a, 1));

        // A start date after the end date is refused with a message quoting both dates, and the
        // previous two results stay in the list.
        from.setText("2100-01-02");
        a.findViewById(R.id.search).performClick();
        assertEquals("结束日期 " + to.getText() + " 需大于起始日期 2100-01-02，请重新输入",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(2, list(a).getAdapter().getItemCount());

        // Picking 2100-01-01 as the end date while the start is 2100-01-02 is also refused.
        // DatePicker months count from 0, so 0 is January. The end field keeps its old text and
        // the alert names the rejected date.
        String before = to.getText().toString();
        to.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        shadowOf(picker).getOnDateSetListenerCallback().onDateSet(picker.getDatePicker(), 2100, 0, 1);
        assertEquals(before, to.getText().toString());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("结束日期 2100-01-01"));
    }

    @Test
    public void rowActionsOpenFavoritePinDelete() throws Exception {
        // Both diaries carry the keyword in their content. The newer one, one day old, is listed
        // first.
        Diary old = add("旧的", "关键字", NOW - 3 * DAY, false);
        add("新的", "关键字", NOW - DAY, false);
        SearchActivity a = start();
        keyword(a, "关键字");
        // Tapping a row's main area starts ShowDiaryActivity with the diary serialized as "diary"
        // inside the "data" bundle.
        AppHost.row(list(a), 0).findViewById(R.id.main).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(ShowDiaryActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("新的", ((Diary) open.getBundleExtra("data").getSerializable("diary")).get_title());

        // Favorite and pin act on the database at once. Pinning the older diary moves it to
        // position 0.
        AppHost.row(list(a), 1).findViewById(R.id.favorite).performClick();
        assertTrue(dao.getDiaryByLocalID(old.get_local_id()).get_favorite());
        AppHost.row(list(a), 1).findViewById(R.id.topuntop).performClick();
        assertTrue(dao.getDiaryByLocalID(old.get_local_id()).get_top());
        assertEquals("旧的", title(a, 0));

        // Row 0 is now the pinned older diary. Deleting it after confirmation moves it to the
        // trash, removes it from the diary table and updates the count label.
        AppHost.row(list(a), 0).findViewById(R.id.delete).performClick();
        AppHost.confirm();
        assertEquals(1, list(a).getAdapter().getItemCount());
        assertEquals(1, new DiaryTrashDao(a).getAllTrashCount());
        assertEquals(null, dao.getDiaryByLocalID(old.get_local_id()));
        assertEquals("1条日记", text(a, R.id.rijinumber));
    }

    /** A finger held on a result row asks to delete it and opens nothing. */
    @Test
    public void holdingARowAsksToDeleteItAndOpensNothing() throws Exception {
        // The newest diary, "删掉", is row 0. A held finger shows its delete prompt without starting
        // any activity, and confirming removes it.
        add("留下", "关键字", NOW - 3 * DAY, false);
        Diary gone = add("删掉", "关键字", NOW - DAY, false);
        SearchActivity a = start();
        keyword(a, "关键字");
        AppHost.hold(AppHost.row(list(a), 0).findViewById(R.id.main));
        assertEquals("确定删除日记？日记标题: 删掉", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(a).getNextStartedActivity());
        AppHost.confirm();
        assertEquals(null, dao.getDiaryByLocalID(gone.get_local_id()));
        assertEquals("留下", title(a, 0));
        assertEquals("1条日记", text(a, R.id.rijinumber));
    }
}
