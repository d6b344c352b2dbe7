/*
 * Exercises DiaryDao on the application's database, which starts empty for every test. Diaries are
 * written the way the app writes them, a main row through insertDiary followed by an ext row
 * through insertUpdateDiary_ext, so readers that join the two are tested on realistic data. Times
 * are Unix seconds in local time built by at(), and results are compared by title in the order the
 * DAO returns them. Cases cover day and month bounds, today's count, keyword search over every
 * text column, ext rows without a live diary, exact coordinates, and the upload and integrity
 * queues.
 */
package com.dorvimex.riji.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorvimex.riji.Util.CommonUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** DiaryDao on the app's own database: paging, search, calendar, counts, sync queues. */
@RunWith(RobolectricTestRunner.class)
public class DiaryDaoTest {
    private DiaryDao dao;

    @Before
    public void setUp() {
        dao = new DiaryDao(RuntimeEnvironment.getApplication());
    }

    /** Saves a diary as the callers do (insertDiary, set_local_id, insertUpdateDiary_ext). */
    static Diary save(DiaryDao dao, String title, long createTime) {
        Diary d = new Diary();
        d.set_title(title);
        d.set_content("<p>" + title + "</p>");
        d.set_create_time(createTime);
        d.set_update_time(createTime);
        d.set_local_id(dao.insertDiary(d));
        dao.insertUpdateDiary_ext(d);
        return d;
    }

    /**
     * clear() drops the current time's fields so unset ones are zero, and the month is shifted
     * because Calendar months start at 0; for example at(2024, 2, 10, 0, 0, 0) is local midnight
     * of 10 February in seconds.
     */
    static long at(int y, int m, int d, int h, int min, int s) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(y, m - 1, d, h, min, s);
        return c.getTimeInMillis() / 1000L;
    }

    private static List<String> titles(List<Diary> list) {
        List<String> t = new ArrayList<>();
        for (Diary d : list) t.add(d.get_title());
        return t;
    }

    /** The calendar and date search pass 00:00:00 and 23:59:59 of a day (or month) in seconds. */
    @Test
    public void calendarDayAndMonthIncludeFirstAndLastSecond() {
        save(dao, "prevMonthEnd", at(2024, 1, 31, 23, 59, 59));
        save(dao, "monthStart", at(2024, 2, 1, 0, 0, 0));
        save(dao, "dayStart", at(2024, 2, 10, 0, 0, 0));
        save(dao, "noon", at(2024, 2, 10, 12, 0, 0));
        save(dao, "dayEnd", at(2024, 2, 10, 23, 59, 59));
        save(dao, "nextDay", at(2024, 2, 11, 0, 0, 0));
        save(dao, "monthEnd", at(2024, 2, 29, 23, 59, 59));
        save(dao, "nextMonth", at(2024, 3, 1, 0, 0, 0));

        // Only the three diaries from 00:00:00 to 23:59:59 of the day come back, newest first; the
        // neighbours one second outside are left out.
        assertEquals(List.of("dayEnd", "noon", "dayStart"), titles(dao.search(
                CommonUtil.getStartTimeStamp(2024, 2, 10), CommonUtil.getEndTimeStamp(2024, 2, 10))));
        // February 2024 has 29 days, so the 29th at 23:59:59 is included while 31 January and 1
        // March are not; order is newest first.
        assertEquals(List.of("monthEnd", "nextDay", "dayEnd", "noon", "dayStart", "monthStart"),
                titles(dao.getByYearMonth(2024, 2)));
    }

    @Test
    public void todayCountTakesTheWholeDay() {
        Calendar c = Calendar.getInstance();
        int y = c.get(Calendar.YEAR), m = c.get(Calendar.MONTH) + 1, d = c.get(Calendar.DAY_OF_MONTH);
        long start = at(y, m, d, 0, 0, 0);
        // One second before midnight and one second after 23:59:59 fall on the days either side.
        save(dao, "yesterday", start - 1);
        save(dao, "midnight", start);
        save(dao, "now", System.currentTimeMillis() / 1000L);
        save(dao, "last", at(y, m, d, 23, 59, 59));
        save(dao, "tomorrow", at(y, m, d, 23, 59, 59) + 1);

        // Only midnight, now and the last second of today count; the total of 5 shows the other
        // two were stored.
        assertEquals(3, dao.getTodayDiaryNumber());
        assertEquals(5, dao.getAllDiaryCount());
    }

    @Test
    public void keywordSearchFindsEveryTextColumnOnce() {
        String[] cols = {"content", "title", "subtitle", "tag_1", "tag_2", "tag_3", "city", "location_text", "weather"};
        for (int i = 0; i < cols.length; i++) {
            Diary d = new Diary();
            // Each diary has the word only in its own column, with mixed case, and is titled after
            // that column, except the title diary.
            d.set_title(cols[i].equals("title") ? "my Beach day" : cols[i]);
            d.set_content(cols[i].equals("content") ? "beach and sea" : "x");
            if (cols[i].equals("subtitle")) d.set_subtitle("BEACH");
            if (cols[i].equals("tag_1")) d.set_tag_1("beach");
            if (cols[i].equals("tag_2")) d.set_tag_2("beach");
            if (cols[i].equals("tag_3")) d.set_tag_3("beach");
            if (cols[i].equals("city")) d.set_city("Beachtown");
            if (cols[i].equals("location_text")) d.set_location_text("the beach");
            if (cols[i].equals("weather")) d.set_weather("beach sun");
            d.set_create_time(100 + i);
            d.set_local_id(dao.insertDiary(d));
            dao.insertUpdateDiary_ext(d);
        }
        // This diary matches in both title and content but must be listed once, so the total is
        // nine columns plus one.
        Diary both = save(dao, "beach twice", 50);
        save(dao, "nothing here", 60);

        List<Diary> found = dao.search("Beach");
        assertEquals(cols.length + 1, found.size());
        List<String> t = titles(found);
        for (String col : cols) assertTrue(col, t.contains(col.equals("title") ? "my Beach day" : col));
        assertTrue(t.contains(both.get_title()));
        // a diary found through db_diary_ext is loaded in full
        for (Diary d : found) {
            if (d.get_title().equals("weather")) {
                // Create time 108 is 100 plus index 8, showing that the row matched in the ext
                // table comes back with main-row fields too.
                assertEquals(108, d.get_create_time());
                assertEquals("beach sun", d.get_weather());
                assertEquals("x", d.get_content());
            }
        }
    }

    /** A failed insert returns 0; the ext row must not be written for it (orphan marker, search crash). */
    @Test
    public void failedInsertLeavesNoExtRow() {
        Diary bad = new Diary();
        bad.set_content("no title");
        bad.set_latitude(30.5);
        bad.set_longitude(114.3);
        bad.set_city("Wuhan");
        // A diary with no title is not stored, and insertDiary returns 0.
        int id = dao.insertDiary(bad);
        assertEquals(0, id);
        bad.set_local_id(id);
        // Called as the app would with id 0; afterwards neither count, map locations nor search
        // may see the coordinates or city.
        dao.insertUpdateDiary_ext(bad);

        assertEquals(0, dao.getAllDiaryCount());
        assertTrue(dao.getLocations().isEmpty());
        assertTrue(dao.search("Wuhan").isEmpty());
    }

    /** An editor saves the ext row of a diary deleted meanwhile; a text search matching it lists only live diaries. */
    @Test
    public void textSearchSkipsExtRowOfDeletedDiary() {
        Diary gone = save(dao, "gone", 70);
        gone.set_city("Wuhan");
        dao.deleteDiary(gone.get_local_id());
        // The ext row is written after the delete, leaving one that no diary owns.
        dao.insertUpdateDiary_ext(gone);
        Diary kept = save(dao, "kept", 80);
        kept.set_city("Wuhan");
        dao.insertUpdateDiary_ext(kept);

        assertEquals(List.of("kept"), titles(dao.search("Wuhan")));
    }

    /** Map markers and uploads carry the stored double coordinates, not float-rounded ones. */
    @Test
    public void coordinatesComeBackExactly() {
        Diary d = new Diary();
        d.set_title("t");
        d.set_content("c");
        d.set_create_time(5000);
        // More digits than a float holds, so equality with a delta of 0 fails if any reader
        // narrows them.
        d.set_latitude(39.9042123456);
        d.set_longitude(116.4073963123);
        d.set_local_id(dao.insertDiary(d));
        dao.insertUpdateDiary_ext(d);
        save(dao, "no location", 5001);

        List<Diary> all = new ArrayList<>(dao.getLocations());
        assertEquals(1, all.size());
        // The range is inclusive at both ends, so 5000 to 5000 still returns the diary; 5001 to
        // 6000 finds only the one without a location, which is not listed.
        all.addAll(dao.getLocations(5000, 5000));
        all.add(dao.getDiaryByLocalID(d.get_local_id()));
        for (Diary x : all) {
            assertEquals(39.9042123456, x.get_latitude(), 0);
            assertEquals(116.4073963123, x.get_longitude(), 0);
            assertEquals("t", x.get_title());
        }
        assertTrue(dao.getLocations(5001, 6000).isEmpty());
    }

    /** Every reader merges city from db_diary_ext, as it does the other ext fields. */
    @Test
    public void readersKeepCity() {
        Diary d = new Diary();
        d.set_title("t");
        d.set_content("c");
        d.set_create_time(7000);
        d.set_city("Hangzhou");
        d.set_weather("rain");
        d.set_sync_needed(true);
        d.set_local_id(dao.insertDiary(d));
        dao.insertUpdateDiary_ext(d);
        // Global id 42 lets getDiaryByGlobalID reach this diary.
        dao.update_riji_global_id(d.get_local_id(), 42);

        List<Diary> read = new ArrayList<>();
        read.add(dao.getDiaryByLocalID(d.get_local_id()));
        read.add(dao.getDiaryByGlobalID(42));
        // Seven readers should each return this one diary, so 7 rows are expected.
        read.addAll(dao.queryDBDiary("nottop", 0));
        read.addAll(dao.search(6999, 7001));
        read.addAll(dao.search("t"));
        // The unsynced queue is read while sync_needed is still set; SetSynced then moves the
        // diary into the synced walk.
        read.addAll(dao.queryDBDiaryUnsynced());
        dao.SetSynced(d.get_local_id());
        read.addAll(dao.queryDBDiarySynced(0));
        assertEquals(7, read.size());
        for (Diary x : read) {
            assertEquals("Hangzhou", x.get_city());
            assertEquals("rain", x.get_weather());
        }
    }

    /** SyncService drains unsynced diaries one at a time, newest first; the integrity pass walks synced ones by id. */
    @Test
    public void syncQueuesDrainAndWalk() {
        // Create times 100, 300 and 200 give an order that differs from insertion order.
        Diary a = syncable("a", 100);
        Diary b = syncable("b", 300);
        Diary c = syncable("c", 200);
        // Newest of all but not marked for sync, so it never enters either queue.
        save(dao, "local only", 400);

        // The queue returns one diary, the newest unsynced one, here b at 300.
        assertEquals(List.of("b"), titles(dao.queryDBDiaryUnsynced()));
        dao.update_synced(b.get_local_id(), true);
        assertEquals(List.of("c"), titles(dao.queryDBDiaryUnsynced()));
        dao.SetSynced(c.get_local_id());
        dao.SetSynced(a.get_local_id());
        assertTrue(dao.queryDBDiaryUnsynced().isEmpty());

        List<String> walk = new ArrayList<>();
        int last = 0;
        // Each call returns the next synced diary after the given local id; feeding back the
        // returned id walks a, b, c in insertion order and stops on an empty list.
        for (List<Diary> next; !(next = dao.queryDBDiarySynced(last)).isEmpty(); last = next.get(0).get_local_id()) {
            walk.add(next.get(0).get_title());
        }
        assertEquals(List.of("a", "b", "c"), walk);

        // a change after upload puts the diary back in the queue
        c.set_content("changed");
        dao.updateDiaryContent(c);
        // Clearing the flag puts c back at the head of the queue, read fresh with its new content
        // and its original create time 200.
        dao.update_synced(c.get_local_id(), false);
        Diary again = dao.queryDBDiaryUnsynced().get(0);
        assertEquals("changed", again.get_content());
        assertEquals(200, again.get_create_time());
        assertNull(dao.getDiaryByGlobalID(999));
    }

    /**
     * Like save(), but marks the diary as needing sync so the queue readers see it.
     */
    private Diary syncable(String title, long time) {
        Diary d = new Diary();
        d.set_title(title);
        d.set_content(title);
        d.set_create_time(time);
        d.set_sync_needed(true);
        d.set_local_id(dao.insertDiary(d));
        dao.insertUpdateDiary_ext(d);
        return d;
    }
}
