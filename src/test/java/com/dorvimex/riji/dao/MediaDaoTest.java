/*
 * Exercises MediaDao on the app database together with DiaryDao, because some queries join media
 * to their diary. add() inserts one media row per call with a fixed size, an empty cloud path and
 * the given owner, type, path, global id and synced flag. Tests check counts by file type, the
 * date-range list for the pictures tab, lookup of a diary title, and the upload queue with its
 * global ids. Results are compared by local path in the order the DAO returns them.
 */
package com.dorvimex.riji.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorvimex.riji.Util.CommonUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** MediaDao: counts, the Pictures tab, per-diary media and the upload queue. */
@RunWith(RobolectricTestRunner.class)
public class MediaDaoTest {
    private MediaDao mediaDao;
    private DiaryDao diaryDao;

    @Before
    public void setUp() {
        Context ctx = RuntimeEnvironment.getApplication();
        mediaDao = new MediaDao(ctx);
        diaryDao = new DiaryDao(ctx);
    }

    /**
     * rijiLocalId ties the media to a diary's local id; callers read the ids back from the
     * returned object.
     */
    private Media add(int rijiLocalId, String type, String path, int mediaGlobalId, boolean synced) {
        Media m = new Media();
        m.set_riji_local_id(rijiLocalId);
        m.set_type(type);
        m.set_sizebyte(1000);
        m.set_localpath_app(path);
        m.set_localpath_cloud("");
        m.set_media_global_id(mediaGlobalId);
        m.set_synced(synced);
        mediaDao.insertMedia(m);
        return m;
    }

    private static List<String> paths(List<Media> list) {
        List<String> p = new ArrayList<>();
        for (Media m : list) p.add(m.get_localpath_app());
        return p;
    }

    @Test
    public void countsPicturesAndAudioByType() {
        add(1, "jpg", "/a.jpg", 0, false);
        add(1, "jpeg", "/b.jpeg", 0, false);
        add(1, "amr", "/c.amr", 0, false);
        add(1, "mp4", "/d.mp4", 0, false);
        add(2, "png", "/e.png", 0, false);
        add(2, "amr", "/f.amr", 0, false);
        add(2, "amr", "/g.amr", 0, false);

        // jpg, jpeg and png count as pictures, amr as audio, and mp4 as neither.
        assertEquals(3, mediaDao.getAllPicsCount());
        assertEquals(3, mediaDao.getAllAudiosCount());
        assertEquals(2, mediaDao.getDiaryPicsCountByLocalID(1));
        assertEquals(1, mediaDao.getDiaryAudiosCountByLocalID(1));
        assertEquals(1, mediaDao.getDiaryPicsCountByLocalID(2));
        assertEquals(2, mediaDao.getDiaryAudiosCountByLocalID(2));
        // A diary with no media counts 0.
        assertEquals(0, mediaDao.getDiaryPicsCountByLocalID(3));
    }

    /** The date range of the Pictures tab spans whole days, newest diary first; the owning diary's title is shown. */
    @Test
    public void mediaOfDateRangeByDiaryNewestFirst() {
        // The diaries sit one second on each side of 2 to 3 May, so only first and last fall
        // inside the range.
        Diary before = DiaryDaoTest.save(diaryDao, "before", DiaryDaoTest.at(2024, 5, 1, 23, 59, 59));
        Diary first = DiaryDaoTest.save(diaryDao, "first", DiaryDaoTest.at(2024, 5, 2, 0, 0, 0));
        Diary last = DiaryDaoTest.save(diaryDao, "last", DiaryDaoTest.at(2024, 5, 3, 23, 59, 59));
        Diary after = DiaryDaoTest.save(diaryDao, "after", DiaryDaoTest.at(2024, 5, 4, 0, 0, 0));
        add(before.get_local_id(), "jpg", "/before.jpg", 0, false);
        add(first.get_local_id(), "jpg", "/first1.jpg", 0, false);
        add(last.get_local_id(), "amr", "/last.amr", 0, false);
        add(first.get_local_id(), "png", "/first2.png", 0, false);
        add(after.get_local_id(), "jpg", "/after.jpg", 0, false);

        // Passing true gives the start of the 2nd and false the end of the 3rd, covering both
        // whole days.
        List<Media> got = mediaDao.getMedias(CommonUtil.getTimeStampByString("2024-05-02", true),
                CommonUtil.getTimeStampByString("2024-05-03", false));
        // Media from the newest diary comes first; within one diary the order of insertion is
        // kept.
        assertEquals(List.of("/last.amr", "/first1.jpg", "/first2.png"), paths(got));
        // The lookup takes the owning diary's local id and returns null when none matches.
        assertEquals("first", diaryDao.getDiaryTitleByMediaID(got.get(1).get_riji_local_id()));
        assertNull(diaryDao.getDiaryTitleByMediaID(999));
    }

    /** Upload reads the queue with the row's media_global_id; download looks media up by it. */
    @Test
    public void uploadQueueCarriesMediaGlobalId() {
        add(1, "jpg", "/new.jpg", 0, false);
        Media known = add(1, "png", "/known.png", 77, false);
        add(1, "amr", "/done.amr", 78, true);
        // Stamps diary 1's global id 500 onto its media, so every queued row can name its diary on
        // the server.
        mediaDao.update_riji_global_id(1, 500);

        List<Media> queue = mediaDao.queryAllUnsynced();
        // Only unsynced rows are queued, in insertion order, each keeping its own media_global_id:
        // 0 for new, 77 for known.
        assertEquals(List.of("/new.jpg", "/known.png"), paths(queue));
        assertEquals(0, queue.get(0).get_media_global_id());
        assertEquals(77, queue.get(1).get_media_global_id());
        assertEquals(500, queue.get(1).get_riji_global_id());
        List<Media> byDiary = mediaDao.queryUnsyncedByDiary(1, 500);
        assertEquals(2, byDiary.size());
        assertEquals(77, byDiary.get(1).get_media_global_id());
        // The diary is matched on both ids, so local id 1 with global id 0 finds nothing.
        assertTrue(mediaDao.queryUnsyncedByDiary(1, 0).isEmpty());

        // Lookup by global id also finds rows already synced.
        Media found = mediaDao.getMediaByMediaGlobalID(78);
        assertEquals("/done.amr", found.get_localpath_app());
        assertEquals(78, found.get_media_global_id());
        assertNull(mediaDao.getMediaByMediaGlobalID(79));

        int id = queue.get(1).get_local_id();
        // Giving the first row an id and marking it synced leaves only the png queued, and each id
        // then resolves to its own row.
        mediaDao.update_media_global_id(queue.get(0).get_local_id(), 90);
        mediaDao.SetSynced(queue.get(0).get_local_id());
        assertEquals(List.of("/known.png"), paths(mediaDao.queryAllUnsynced()));
        assertEquals(id, mediaDao.getMediaByMediaGlobalID(77).get_local_id());
        assertEquals(90, mediaDao.getMediaByMediaGlobalID(90).get_media_global_id());
    }
}
