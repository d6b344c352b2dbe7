/*
 * Builds a custom map info window for markers whose snippet holds a Diary as JSON. The window
 * shows the marker title and the diary title. Tapping the window's image opens ShowDiaryActivity
 * with that diary. curMarker links the two steps: getInfoWindow must run before the image click,
 * which reads the snippet of the last marker rendered. Marker clicks only log, and info-window
 * clicks log and hide the window.
 */
package com.dorvimex.riji.UI.MapShow;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.Marker;
import com.dorvimex.riji.MyApplication;
import com.dorvimex.riji.R;
import com.dorvimex.riji.UI.ShowDiaryActivity;
import com.dorvimex.riji.Util.MyLog;
import com.dorvimex.riji.dao.Diary;
import com.google.gson.Gson;

public class GaodeInfoWindowAdapter implements AMap.InfoWindowAdapter,AMap.OnMarkerClickListener,AMap.OnInfoWindowClickListener,View.OnClickListener {
    private static final String TAG = "GaodeInfoWindowAdapter";
    /**
     * Set by getInfoWindow and read by onClick, so it stays null until a window has been built.
     */
    Marker curMarker;
    private Context context;
    MyApplication myApp;
    public GaodeInfoWindowAdapter(Context context, MyApplication myApp){
        this.context=context;
        this.myApp=myApp;
    }
    @Override
    public View getInfoWindow(Marker marker) {
        View view = LayoutInflater.from(context).inflate(R.layout.gaode_infowindow, null);
        TextView locationText = view.findViewById(R.id.locationtext);
        TextView riji_title = view.findViewById(R.id.riji_title);
        ImageView goto_riji = view.findViewById(R.id.goto_riji);
        locationText.setText(marker.getTitle());
        Gson gson=new Gson();
        // The snippet must be Diary JSON; Gson returns null for a null snippet, which would then
        // fail on the next line.
        Diary diary = gson.fromJson(marker.getSnippet(), Diary.class);
        riji_title.setText(diary.get_title());
        // Remembered so the click listener can decode the same marker's diary again.
        curMarker = marker;
        goto_riji.setOnClickListener(this);
        return view;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    @Override
    public void onClick(View v) {
        if (v.getId()==R.id.goto_riji){
            Gson gson=new Gson();
            Diary diary = gson.fromJson(curMarker.getSnippet(), Diary.class);
            Intent intent=new Intent(context, ShowDiaryActivity.class);
            Bundle bundle=new Bundle();
            // Diary must be Serializable here; it travels under the key diary inside the extra
            // named data.
            bundle.putSerializable("diary",diary);
            intent.putExtra("data",bundle);
            context.startActivity(intent);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        MyLog.i(TAG,"Marker被点击了");
        // Returning false keeps the map's default marker handling, including showing the info
        // window.
        return false;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        MyLog.i(TAG,"InfoWindow被点击了");
        marker.hideInfoWindow();
    }
}
