package com.dorvimex.riji.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Trash with DiaryDao and MediaDao, as the list screens and the trash screen use them. */
@RunWith(RobolectricTestRunner.class)
public class DiaryTrashDaoTest {
    private DiaryDao diaryDao;
    private DiaryTrashDao trashDao;
    private MediaDao mediaDao;

    @Before
    public void setUp() {
        Context ctx = RuntimeEnvironment.getApplication();
        diaryDao = new DiaryDao(ctx);
        trashDao = new DiaryTrashDao(ctx);
        mediaDao = new MediaDao(ctx);
    }

    private Diary full(String title, long time) {
        Diary d = new Diary();
        d.set_title(title);
        d.set_subtitle("sub");
        d.set_content("<p>body</p>");
        d.set_tag_1("t1");
        d.set_tag_2("t2");
        d.set_tag_3("t3");
        d.set_create_time(time);
        d.set_update_time(time + 5);
        d.set_latitude(31.2304123456);
        d.set_longitude(121.4737123456);
        d.set_city("Shanghai");
        d.set_location_text("Bund");
        d.set_weather("sunny");
        d.set_step_number(1234);
        d.set_paper("paper2");
        d.set_energy("happy");
        d.set_local_id(diaryDao.insertDiary(d));
        diaryDao.insertUpdateDiary_ext(d);
        return d;
    }

    /** Move to trash from the home list, then restore as ShowTrashActivity does: fields come back. */
    @Test
    public void trashAndRestoreKeepEveryField() {
        Diary d = full("trip", 1000);
        Media m = new Media();
        m.set_riji_local_id(d.get_local_id());
        m.set_type("jpg");
        m.set_localpath_app("/p/a.jpg");
        m.set_localpath_cloud("");
        mediaDao.insertMedia(m);

        Diary shown = diaryDao.queryDBDiary("nottop", 0).get(0);
        trashDao.add(shown);
        diaryDao.deleteDiary(shown.get_local_id());
        assertEquals(0, diaryDao.getAllDiaryCount());
        assertEquals(1, trashDao.getAllTrashCount());
        assertEquals(0, mediaDao.getAllPicsCount());
        assertNull(diaryDao.getDiaryByLocalID(d.get_local_id()));

        DiaryTrash t = trashDao.queryDBDiaryTrash(0).get(0);
        Diary n = new Diary();
        n.set_title(t.get_title());
        n.set_subtitle(t.get_subtitle());
        n.set_content(t.get_content());
        n.set_create_time(t.get_create_time());
        n.set_update_time(t.get_update_time());
        n.set_latitude(t.get_latitude());
        n.set_longitude(t.get_longitude());
        n.set_location_text(t.get_location_text());
        n.set_city(t.get_city());
        n.set_weather(t.get_weather());
        n.set_step_number(t.get_step_number());
        n.set_paper(t.get_paper());
        n.set_tag_1(t.get_tag_1());
        n.set_tag_2(t.get_tag_2());
        n.set_tag_3(t.get_tag_3());
        n.set_energy(t.get_energy());
        n.set_top(true);
        int id = diaryDao.insertDiary(n);
        n.set_local_id(id);
        diaryDao.insertUpdateDiary_ext(n);
        trashDao.delete(t.get_id());

        assertEquals(0, trashDao.getAllTrashCount());
        Diary r = diaryDao.queryDBDiary("top", 0).get(0);
        assertEquals(id, r.get_local_id());
        List<Object> expected = List.of("trip", "sub", "<p>body</p>", "t1", "t2", "t3", 1000L, 1005L,
                31.2304123456, 121.4737123456, "Shanghai", "Bund", "sunny", 1234, "paper2", "happy");
        List<Object> got = List.of(r.get_title(), r.get_subtitle(), r.get_content(), r.get_tag_1(),
                r.get_tag_2(), r.get_tag_3(), r.get_create_time(), r.get_update_time(), r.get_latitude(),
                r.get_longitude(), r.get_city(), r.get_location_text(), r.get_weather(), r.get_step_number(),
                r.get_paper(), r.get_energy());
        assertEquals(expected, got);
    }

    @Test
    public void trashPagesNineNewestFirstAndDeletesOneForGood() {
        for (int i = 1; i <= 10; i++) trashDao.add(full("d" + i, 100 + i));
        List<DiaryTrash> page1 = trashDao.queryDBDiaryTrash(0);
        assertEquals(9, page1.size());
        assertEquals("d10", page1.get(0).get_title());
        assertEquals("d2", page1.get(8).get_title());
        List<DiaryTrash> page2 = trashDao.queryDBDiaryTrash(page1.get(8).get_create_time());
        assertEquals(1, page2.size());
        assertEquals("d1", page2.get(0).get_title());

        trashDao.delete(page1.get(3).get_id());
        assertEquals(9, trashDao.getAllTrashCount());
        List<String> left = new ArrayList<>();
        for (DiaryTrash t : trashDao.queryDBDiaryTrash(0)) left.add(t.get_title());
        assertEquals(List.of("d10", "d9", "d8", "d6", "d5", "d4", "d3", "d2", "d1"), left);
        assertEquals(10, diaryDao.getAllDiaryCount());
    }

    /** A diary without a title cannot go to the trash; add neither throws nor writes a row. */
    @Test
    public void addWithNullTitleWritesNothing() {
        Diary d = new Diary();
        d.set_content("c");
        trashDao.add(d);
        assertEquals(0, trashDao.getAllTrashCount());
        assertTrue(trashDao.queryDBDiaryTrash(0).isEmpty());
    }
}
