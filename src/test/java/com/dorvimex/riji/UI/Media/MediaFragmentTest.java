package com.dorvimex.riji.UI.Media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvimex.riji.AppHost;
import com.dorvimex.riji.MainActivity;
import com.dorvimex.riji.R;
import com.dorvimex.riji.dao.Diary;
import com.dorvimex.riji.dao.DiaryDao;
import com.dorvimex.riji.dao.Media;
import com.dorvimex.riji.dao.MediaDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** J7: the Pictures tab, hosted by MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class MediaFragmentTest {

    private static Diary diary(String title, long createTime, String... paths) {
        Diary d = new Diary();
        d.set_title(title);
        d.set_subtitle("");
        d.set_content("");
        d.set_create_time(createTime);
        DiaryDao dao = new DiaryDao(RuntimeEnvironment.getApplication());
        d.set_local_id(dao.insertDiary(d));
        dao.insertUpdateDiary_ext(d);
        MediaDao mediaDao = new MediaDao(RuntimeEnvironment.getApplication());
        for (String p : paths) {
            Media m = new Media();
            m.set_riji_local_id(d.get_local_id());
            m.set_localpath_app(p);
            m.set_type(p.substring(p.lastIndexOf('.') + 1));
            mediaDao.insertMedia(m);
        }
        return d;
    }

    private static MainActivity main() throws Exception {
        AppHost.bindSyncService();
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        m.findViewById(R.id.bottom_nav_pic).performClick();
        AppHost.run(300);
        return m;
    }

    private static MediaFragment media(MainActivity m) {
        return (MediaFragment) m.getSupportFragmentManager().findFragmentByTag("gallery");
    }

    private static RecyclerView grid(MainActivity m) {
        return media(m).getView().findViewById(R.id.galleryframes);
    }

    private static View cell(MainActivity m, int i, int id) {
        return grid(m).findViewHolderForAdapterPosition(i).itemView.findViewById(id);
    }

    @Test
    public void gridShowsPicturesAndAudioAndOpensTheDiary() throws Exception {
        Diary d = diary("owner", System.currentTimeMillis() / 1000, "/sdcard/a.jpg", "/sdcard/b.amr");
        MainActivity m = main();
        assertEquals(2, grid(m).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, cell(m, 0, R.id.grid_aud).getVisibility());
        assertEquals(View.GONE, cell(m, 0, R.id.grid_img).getVisibility());
        assertEquals(View.VISIBLE, cell(m, 1, R.id.grid_img).getVisibility());
        assertEquals("owner", ((TextView) cell(m, 1, R.id.grid_txt)).getText().toString());

        cell(m, 1, R.id.grid_txt).performClick();
        Intent open = shadowOf(m).getNextStartedActivity();
        Diary shown = (Diary) open.getBundleExtra("data").getSerializable("diary");
        assertEquals(d.get_local_id(), shown.get_local_id());
    }

    @Test
    public void dateRangeListsOnlyItsPictures() throws Exception {
        diary("new", System.currentTimeMillis() / 1000 - 60, "/sdcard/new.jpg");
        diary("old", System.currentTimeMillis() / 1000 - 30 * 86400, "/sdcard/old.jpg");
        MainActivity m = main();
        assertEquals(2, grid(m).getAdapter().getItemCount());
        media(m).getView().findViewById(R.id.search).performClick();
        AppHost.run(200);
        assertEquals("按日期搜索结果: 1", media(m).resultTitle.getText().toString());
        assertEquals(1, grid(m).getAdapter().getItemCount());
        assertEquals("new", ((TextView) cell(m, 0, R.id.grid_txt)).getText().toString());
    }

    @Test
    public void loadMoreAddsTheNextPictures() throws Exception {
        String[] paths = new String[35];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = "/sdcard/p" + i + ".jpg";
        }
        diary("many", System.currentTimeMillis() / 1000, paths);
        MainActivity m = main();
        assertEquals(30, grid(m).getAdapter().getItemCount());
        media(m).loadMore();
        AppHost.run(200);
        assertEquals(35, grid(m).getAdapter().getItemCount());
    }
}
