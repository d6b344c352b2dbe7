/*
 * Tests the Pictures tab, MediaFragment under the tag "gallery" in MainActivity, on a tall 360 x
 * 1600 dp screen so that many grid cells are laid out at once. Media rows are added with MediaDao
 * against diaries from AppHost.diary, each typed by its file extension. Audio plays through
 * Robolectric's ShadowMediaPlayer, given per path either a 1000 ms clip or a read failure. Tests
 * read the adapter's private mPlayer by reflection to see the player released, and watch threads
 * to see the play timer end.
 */
package com.dorvimex.riji.UI.Media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorvimex.riji.AppHost;
import com.dorvimex.riji.MainActivity;
import com.dorvimex.riji.R;
import com.dorvimex.riji.dao.Diary;
import com.dorvimex.riji.dao.Media;
import com.dorvimex.riji.dao.MediaDao;
import com.github.ielse.imagewatcher.ImageWatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Pictures tab, hosted by MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class MediaFragmentTest {

    private static Diary diary(String title, long createTime, String... paths) {
        Diary d = AppHost.diary(title, createTime);
        MediaDao mediaDao = new MediaDao(RuntimeEnvironment.getApplication());
        for (String p : paths) {
            Media m = new Media();
            m.set_riji_local_id(d.get_local_id());
            m.set_localpath_app(p);
            // The type is the text after the last dot, "jpg" or "amr" here; a path with no dot
            // would give lastIndexOf -1 and so the whole path.
            m.set_type(p.substring(p.lastIndexOf('.') + 1));
            mediaDao.insertMedia(m);
        }
        return d;
    }

    private static MainActivity main() throws Exception {
        MainActivity m = AppHost.main();
        // Switches to the Pictures tab and gives its first load 300 ms.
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
        // Returns null for a cell that is not laid out; title below scrolls first for that reason.
        return grid(m).findViewHolderForAdapterPosition(i).itemView.findViewById(id);
    }

    @Test
    public void gridShowsPicturesAndAudioAndOpensTheDiary() throws Exception {
        Diary d = diary("owner", System.currentTimeMillis() / 1000, "/sdcard/a.jpg", "/sdcard/b.amr");
        // MediaInfo(1000, 0) gives this path a 1000 ms clip with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/b.amr"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MainActivity m = main();
        assertEquals(2, grid(m).getAdapter().getItemCount());
        // The audio, inserted last, is at position 0 and the picture at 1: an audio cell shows its
        // audio view and hides the image view.
        assertEquals(View.VISIBLE, cell(m, 0, R.id.grid_aud).getVisibility());
        assertEquals(View.GONE, cell(m, 0, R.id.grid_img).getVisibility());
        assertEquals(View.VISIBLE, cell(m, 1, R.id.grid_img).getVisibility());
        assertEquals("owner", ((TextView) cell(m, 1, R.id.grid_txt)).getText().toString());

        cell(m, 1, R.id.grid_txt).performClick();
        Intent open = shadowOf(m).getNextStartedActivity();
        Diary shown = (Diary) open.getBundleExtra("data").getSerializable("diary");
        assertEquals(d.get_local_id(), shown.get_local_id());

        // the picture opens in the viewer on top of the screen
        cell(m, 1, R.id.grid_img).performClick();
        ViewGroup root = m.findViewById(android.R.id.content);
        // The viewer is added as the last child of the content root, above the rest of the screen.
        assertTrue(root.getChildAt(root.getChildCount() - 1) instanceof ImageWatcher);

        // the audio plays in the fragment's player until its end, which releases it
        cell(m, 0, R.id.grid_aud).performClick();
        MediaPlayer player = ReflectionHelpers.getField(grid(m).getAdapter(), "mPlayer");
        assertTrue(player.isPlaying());
        // 1500 ms passes the 1000 ms clip end, whose completion releases the player and sets
        // mPlayer to null.
        AppHost.run(1500);
        assertNull(ReflectionHelpers.getField(grid(m).getAdapter(), "mPlayer"));
    }

    /** A clip that cannot be read leaves no player behind, and a clip's end ends its play timer. */
    @Test
    public void audioLeavesNoPlayerOrTimerBehind() throws Exception {
        diary("owner", System.currentTimeMillis() / 1000, "/sdcard/bad.amr", "/sdcard/b.amr");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/b.amr"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Reading bad.amr throws, so playback of that clip fails at the data source.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/bad.amr"), new IOException("damaged"));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every player the adapter creates is recorded so each one's final state can be checked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        MainActivity m = main();

        // Position 1 is the damaged clip; two presses make two players, and both must reach END
        // after the failure.
        cell(m, 1, R.id.grid_aud).performClick();
        AppHost.run(100);
        cell(m, 1, R.id.grid_aud).performClick();
        AppHost.run(100);
        assertEquals(2, players.size());
        for (ShadowMediaPlayer p : players) {
            assertEquals(ShadowMediaPlayer.State.END, p.getState());
        }

        // the clip reaches its end before the completion callback runs, as on a device
        cell(m, 0, R.id.grid_aud).performClick();
        // The sleeps let the play timer thread start before the clock moves 1000 ms and let it see
        // the clip's end before the completion callback is run.
        Thread.sleep(50);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        Thread.sleep(100);
        AppHost.run(300);
        assertNull(ReflectionHelpers.getField(grid(m).getAdapter(), "mPlayer"));
        // Polled until no live thread is running code from a nested class of MediaFragment, which
        // shows the play timer thread ended.
        assertTrue(AppHost.waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(f -> f.getClassName().startsWith(MediaFragment.class.getName() + "$"))));
    }

    @Test
    public void dateRangeListsOnlyItsPictures() throws Exception {
        // One picture 30 days old and one a minute old; the default date search keeps only the
        // newer one.
        diary("old", System.currentTimeMillis() / 1000 - 30 * 86400, "/sdcard/old.jpg");
        diary("new", System.currentTimeMillis() / 1000 - 60, "/sdcard/new.jpg");
        MainActivity m = main();
        assertEquals(2, grid(m).getAdapter().getItemCount());
        media(m).getView().findViewById(R.id.search).performClick();
        AppHost.run(200);
        assertEquals("按日期搜索结果: 1", media(m).resultTitle.getText().toString());
        assertEquals(1, grid(m).getAdapter().getItemCount());
        assertEquals("new", ((TextView) cell(m, 0, R.id.grid_txt)).getText().toString());
        // reaching the end of the result adds nothing from outside the range
        media(m).loadMore();
        AppHost.run(200);
        assertEquals(1, grid(m).getAdapter().getItemCount());
    }

    /** The 30 newest pictures first, newest first; load more adds the older ones below. */
    @Test
    public void loadMoreAddsTheNextPictures() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // 35 diaries with the same create time, one picture each; the grid's order then follows
        // insertion, the last inserted first.
        for (int i = 0; i < 35; i++) {
            diary("d" + i, now, "/sdcard/p" + i + ".jpg");
        }
        MainActivity m = main();
        // The first page holds 30 pictures, d34 down to d5; load more adds the remaining five, d4
        // down to d0.
        assertEquals(30, grid(m).getAdapter().getItemCount());
        assertEquals("d34", title(m, 0));
        assertEquals("d5", title(m, 29));
        media(m).loadMore();
        AppHost.run(200);
        assertEquals(35, grid(m).getAdapter().getItemCount());
        assertEquals("d4", title(m, 30));
        assertEquals("d0", title(m, 34));
    }

    private static String title(MainActivity m, int i) throws Exception {
        // Scrolling lays out the cell first, since cell can only find laid-out positions.
        grid(m).scrollToPosition(i);
        AppHost.run(100);
        return ((TextView) cell(m, i, R.id.grid_txt)).getText().toString();
    }
}
