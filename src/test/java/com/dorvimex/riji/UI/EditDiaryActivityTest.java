/*
 * Saves diaries through EditDiaryActivity started with the extras its callers use: a group name
 * and a flag, 0 for a new diary and 1 when the reader starts it. The tests then check the rows
 * that DiaryDao and MediaDao hold and what the home and gallery tabs of MainActivity show. write
 * fills the title and content fields and taps the save menu item, so every test goes through the
 * same save path. Newlines in the content are stored as <br>, and picked pictures are passed as a
 * list of paths that become media rows.
 */
package com.dorvimex.riji.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvimex.riji.AppHost;
import com.dorvimex.riji.MainActivity;
import com.dorvimex.riji.MyApplication;
import com.dorvimex.riji.R;
import com.dorvimex.riji.dao.Diary;
import com.dorvimex.riji.dao.DiaryDao;
import com.dorvimex.riji.dao.MediaDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** Writing a diary through EditDiaryActivity, started the way its callers start it. */
@RunWith(RobolectricTestRunner.class)
public class EditDiaryActivityTest {

    private static Activity write(Intent intent, String title, String content) {
        Activity a = Robolectric.buildActivity(EditDiaryActivity.class, intent).setup().get();
        ((EditText) a.findViewById(R.id.et_diary_title)).setText(title);
        // A null content keeps whatever the activity put in the field itself.
        if (content != null) {
            ((EditText) a.findViewById(R.id.et_diary_content)).setText(content);
        }
        shadowOf(a).clickMenuItem(R.id.action_diary_save);
        return a;
    }

    private static Intent newDiary() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), EditDiaryActivity.class);
        // Flag 0 opens the editor for a new diary, unlike the value 1 that the reader sends.
        i.putExtra("groupName", "默认日记");
        i.putExtra("flag", 0);
        return i;
    }

    @Test
    public void newDiaryAppearsAtTopOfHome() throws Exception {
        // An older diary, so the new one has to sort above it.
        AppHost.diary("old", 1600000000L);

        Activity a = write(newDiary(), "fresh", "line1\nline2");
        assertTrue(a.isFinishing());
        RecyclerView rv = AppHost.main().getSupportFragmentManager().findFragmentByTag("home").getView()
                .findViewById(R.id.rv_list_main);
        assertEquals(2, rv.getAdapter().getItemCount());
        Diary top = (Diary) rv.findViewHolderForAdapterPosition(0).itemView.getTag();
        assertEquals("fresh", top.get_title());
        assertEquals("line1<br>line2", top.get_content());
        // The creation time must be close to now, within 60 seconds, and the new row must need a
        // sync.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - top.get_create_time()) < 60);
        assertTrue(top.get_sync_needed());
    }

    @Test
    public void diaryFromPickedPicturesKeepsBothAsMedia() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File p1 = new File(dir, "a.jpg");
        File p2 = new File(dir, "b.png");
        // Files of 10 and 20 bytes, whose lengths must become the media rows' sizebyte.
        Files.write(p1.toPath(), new byte[10]);
        Files.write(p2.toPath(), new byte[20]);
        Intent i = newDiary();
        i.putStringArrayListExtra("photo", new ArrayList<>(Arrays.asList(p1.getPath(), p2.getPath())));
        Activity a = Robolectric.buildActivity(EditDiaryActivity.class, i).setup().get();
        String content = ((EditText) a.findViewById(R.id.et_diary_content)).getText().toString();
        // The picked paths are already in the content before any save.
        assertTrue(content.contains(p1.getPath()) && content.contains(p2.getPath()));
        ((EditText) a.findViewById(R.id.et_diary_title)).setText("pics");
        shadowOf(a).clickMenuItem(R.id.action_diary_save);

        // The nottop query with 0 returns the unpinned diaries, and the new one is the only one.
        int id = new DiaryDao(a).queryDBDiary("nottop", 0).get(0).get_local_id();
        assertEquals(2, new MediaDao(a).getDiaryPicsCountByLocalID(id));
        assertEquals(20, new MediaDao(a).getMediaByPath(id, p2.getPath()).get_sizebyte());

        MainActivity m = AppHost.main();
        m.findViewById(R.id.bottom_nav_pic).performClick();
        AppHost.run(200);
        RecyclerView grid = m.getSupportFragmentManager().findFragmentByTag("gallery").getView()
                .findViewById(R.id.galleryframes);
        // The gallery lists one cell per picture row, so both pictures appear.
        assertEquals(2, grid.getAdapter().getItemCount());
    }

    @Test
    public void editFromReaderChangesTextKeepsDatePinFavorite() throws Exception {
        DiaryDao dao = new DiaryDao(RuntimeEnvironment.getApplication());
        Diary d = new Diary();
        d.set_title("before");
        d.set_subtitle("");
        d.set_content("old text");
        d.set_create_time(1600000000L);
        // Pinned and favorite are set directly so that the edit has to keep them.
        d.set_top(true);
        d.set_favorite(true);
        d.set_local_id(dao.insertDiary(d));
        dao.insertUpdateDiary_ext(d);

        Intent show = new Intent(RuntimeEnvironment.getApplication(), ShowDiaryActivity.class);
        Bundle b = new Bundle();
        b.putSerializable("diary", dao.getDiaryByLocalID(d.get_local_id()));
        show.putExtra("data", b);
        Activity reader = Robolectric.buildActivity(ShowDiaryActivity.class, show).setup().get();
        shadowOf(reader).clickMenuItem(R.id.action_diary_edit);
        Intent edit = shadowOf(reader).getNextStartedActivity();
        assertEquals(EditDiaryActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(1, edit.getIntExtra("flag", 0));
        // The reader starts the editor with flag 1 and closes itself.
        assertTrue(reader.isFinishing());

        Activity a = write(edit, "after", "new text");
        Diary saved = dao.getDiaryByLocalID(d.get_local_id());
        assertEquals("after", saved.get_title());
        assertEquals("new text", saved.get_content());
        // The creation time is unchanged, and a count of 1 shows that the row was updated, not
        // inserted again.
        assertEquals(1600000000L, saved.get_create_time());
        assertTrue(saved.get_top() && saved.get_favorite());
        assertEquals(1, dao.getAllDiaryCount());
        // After saving an edit, the editor opens the reader again.
        assertEquals(ShowDiaryActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    /** Auto-save: with 自动保存 on, Back stores the typed diary; with it off, Back stores none. */
    @Test
    public void backSavesOnlyWithAutoSaveOn() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        DiaryDao dao = new DiaryDao(app);
        for (boolean autosave : new boolean[]{false, true}) {
            // The activity reads this field, so setting it before the activity is built decides
            // what Back does.
            app.setting_autosave = autosave;
            Activity a = Robolectric.buildActivity(EditDiaryActivity.class, newDiary()).setup().get();
            ((EditText) a.findViewById(R.id.et_diary_title)).setText("typed");
            ((EditText) a.findViewById(R.id.et_diary_content)).setText("one\ntwo");
            a.onBackPressed();
            assertTrue(a.isFinishing());
            // The false round must leave 0 rows and the true round makes 1; both rounds share one
            // database, so the count adds up.
            assertEquals(autosave ? 1 : 0, dao.getAllDiaryCount());
        }
        // The only stored diary is the one auto-saved on Back, with its newline turned into <br>.
        assertEquals("one<br>two", dao.queryDBDiary("nottop", 0).get(0).get_content());
    }
}
