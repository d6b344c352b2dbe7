/*
 * Checks the map tab: GaodeMapFragment keeps the diaries it draws as markers in a private list,
 * read here by reflection because the AMap jar renders nothing under the tests. Opening the tab
 * lists every located diary; its search narrows the list and the camera bounds to the date range.
 * The info window adapter then turns a marker back into the diary it opens, and removing the
 * fragment must destroy its MapView.
 */
package com.dorvimex.riji.UI.MapShow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.dorvimex.riji.AppHost;
import com.dorvimex.riji.MainActivity;
import com.dorvimex.riji.MyApplication;
import com.dorvimex.riji.R;
import com.dorvimex.riji.UI.ShowDiaryActivity;
import com.dorvimex.riji.dao.Diary;
import com.dorvimex.riji.dao.DiaryDao;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.List;

/** The Map tab, hosted by MainActivity (the AMap jar runs without rendering). */
@RunWith(RobolectricTestRunner.class)
public class GaodeMapFragmentTest {

    private static Diary diary(String title, long createTime, double lat, double lng) {
        Diary d = new Diary();
        d.set_title(title);
        d.set_subtitle("");
        d.set_content("");
        d.set_create_time(createTime);
        d.set_latitude(lat);
        d.set_longitude(lng);
        d.set_location_text("at " + title);
        DiaryDao dao = new DiaryDao(RuntimeEnvironment.getApplication());
        // The local id returned by the insert is set on d before insertUpdateDiary_ext writes its
        // extra record.
        d.set_local_id(dao.insertDiary(d));
        dao.insertUpdateDiary_ext(d);
        return d;
    }

    /** The diaries display() draws as markers (AMap lists no marker without rendering). */
    @SuppressWarnings("unchecked")
    private static List<Diary> markers(GaodeMapFragment f) throws Exception {
        // The field name must match the fragment's private field; renaming it makes
        // getDeclaredField throw NoSuchFieldException.
        Field field = GaodeMapFragment.class.getDeclaredField("diaryWithLocationList");
        field.setAccessible(true);
        return (List<Diary>) field.get(f);
    }

    @Test
    public void markersPerLocatedDiaryDateRangeAndInfoWindowOpensDiary() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        Diary recent = diary("recent", now - 60, 39.9, 116.4);
        diary("old", now - 30 * 86400, 31.2, 121.5);
        // A diary at 0, 0 is counted as having no location, so the tab opens with 2 markers,
        // recent and old.
        diary("nowhere", now - 120, 0, 0);
        MainActivity m = AppHost.main();
        m.findViewById(R.id.bottom_nav_map).performClick();
        AppHost.run(300);
        GaodeMapFragment f = (GaodeMapFragment) m.getSupportFragmentManager().findFragmentByTag("gaodemap");
        assertEquals(2, markers(f).size());

        // Searching with the default range leaves only the diary from a minute ago, as the result
        // title shows.
        f.getView().findViewById(R.id.search).performClick();
        AppHost.run(100);
        assertEquals("搜索结果：1个日记", f.resultTitle.getText().toString());
        assertEquals("recent", markers(f).get(0).get_title());
        // the camera frames the result alone, not the places shown before it
        assertTrue(f.latlngbounds.build().contains(new LatLng(39.9, 116.4)));
        assertFalse(f.latlngbounds.build().contains(new LatLng(31.2, 121.5)));
        // a marker as display() builds it: title the place, snippet the diary as JSON
        Marker marker = f.mMapView.getMap().addMarker(new MarkerOptions().position(new LatLng(39.9, 116.4))
                .title(markers(f).get(0).get_location_text()).snippet(new Gson().toJson(markers(f).get(0))));

        // The adapter is built on its own here, given the activity and the application.
        GaodeInfoWindowAdapter window = new GaodeInfoWindowAdapter(m, (MyApplication) m.getApplication());
        View v = window.getInfoWindow(marker);
        assertEquals("at recent", ((TextView) v.findViewById(R.id.locationtext)).getText().toString());
        assertEquals("recent", ((TextView) v.findViewById(R.id.riji_title)).getText().toString());
        // Going to the diary opens ShowDiaryActivity with the same local id that was serialized
        // into the snippet.
        v.findViewById(R.id.goto_riji).performClick();
        Intent open = shadowOf(m).getNextStartedActivity();
        assertEquals(ShowDiaryActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(recent.get_local_id(),
                ((Diary) open.getBundleExtra("data").getSerializable("diary")).get_local_id());

        // the map view is destroyed with the fragment's view (MapView.onDestroy drops its map)
        m.getSupportFragmentManager().beginTransaction().remove(f).commitNow();
        // MapView keeps its map in the aMap field, which is null once the fragment's view is
        // destroyed.
        assertNull(ReflectionHelpers.getField(f.mMapView, "aMap"));
    }
}
