/*
 * Shows diary entries that carry a location as colored markers on a Gaode (AMap) map, with a
 * date-range search and an optional delayed banner ad. onCreateView sets up the map, the date
 * pickers and the search button. It then loads every located diary through DiaryDao into
 * diaryWithLocationList and calls display(), which wipes the map and redraws one marker per entry.
 * The search button and onHiddenChanged refill that shared list, by date range or in full, before
 * calling display() again, so the list must be filled before each display(). The MapView's
 * lifecycle follows the fragment's own, and initADs posts a one-second delayed task that may load
 * and render a banner into the adsBanner container.
 */
package com.dorvimex.riji.UI.MapShow;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapOptions;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.FilterWord;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.dorvimex.riji.MainActivity;
import com.dorvimex.riji.MyApplication;
import com.dorvimex.riji.R;
import com.dorvimex.riji.TTAdManagerHolder;
import com.dorvimex.riji.Util.CommonUtil;
import com.dorvimex.riji.Util.DislikeDialog;
import com.dorvimex.riji.Util.MyLog;
import com.dorvimex.riji.dao.Diary;
import com.dorvimex.riji.dao.DiaryDao;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class GaodeMapFragment extends Fragment implements AMap.OnMarkerClickListener, AMap.OnMapClickListener{
    private static final String TAG= "GaodeMapFragment";
    private ShareViewModel shareViewModel;
    //Gaode map
    MapView mMapView=null;
    private AMap gdMap;
    MainActivity curActivity=null;

    BitmapDescriptor markerIcon;

    MyApplication myApp;
    ViewGroup bannerContainer;
    View root;

    //the markers on the AMap
    public static List<Marker> mMapMarkerAll=new ArrayList<Marker>();
    //DB
    private DiaryDao diaryDao;
    /**
     * Shared result set, filled by getDBLocations or HandleSearchDate and read by display() and
     * the search result title. Each filler clears it first, so results never pile up across loads.
     */
    private List<Diary> diaryWithLocationList=new ArrayList<>();
    /**
     * Replaced with a fresh builder at the start of every display(), so the camera bounds only
     * ever cover the markers of the current draw.
     */
    LatLngBounds.Builder latlngbounds= LatLngBounds.builder();

    /**
     * The chosen dates live only as text in these views. The search button and pickers parse them
     * back through CommonUtil, so the text written by getDateFormat and getStringByCalendar is
     * what getCalendarByDateString and getTimeStampByString later read.
     */
    TextView datefrom;
    TextView dateto;
    int yearto;
    int monthto;
    int dayto;

    TextView resultTitle;
    /**
     * Holds the first of the loaded express ads; it is the one that gets listeners bound and is
     * rendered.
     */
    private TTNativeExpressAd mTTNativeExpressAd=null;


    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // The ViewModel is scoped to this fragment through ViewModelProviders.of(this).
        shareViewModel =
                ViewModelProviders.of(this).get(ShareViewModel.class);
        root = inflater.inflate(R.layout.fragment_gaodemap, container, false);

        // The observer is tied to the fragment's lifecycle but does nothing when the text changes.
        shareViewModel.getText().observe(this, new Observer<String>() {
            @Override
            public void onChanged(String s) {
            }
        });


        // The cast requires the host to be a MainActivity. myApp supplies the ad settings and is
        // passed to each info window adapter.
        curActivity=(MainActivity)getActivity();
        myApp=(MyApplication)curActivity.getApplication();
        diaryDao = new DiaryDao(getContext());
        //******************************
        //initial the map
        mMapView=root.findViewById(R.id.gdmap);
        // 在fragment执行onCreate时执行mMapView.onCreate(savedInstanceState)，实现地图生命周期管理
        mMapView.onCreate(savedInstanceState);
        // getMap is read after mMapView.onCreate, and every map setting below applies to this one
        // AMap instance.
        gdMap=mMapView.getMap();
        gdMap.setMyLocationEnabled(false);
        gdMap.setMapType(AMap.MAP_TYPE_NORMAL);

        final UiSettings mUiSettings = gdMap.getUiSettings();
        mUiSettings.setZoomPosition(AMapOptions.ZOOM_POSITION_RIGHT_CENTER);


        // Each of the three map roles (info window content, info window click, marker click) gets
        // its own adapter instance, so they share no state through this fragment.
        gdMap.setInfoWindowAdapter(new GaodeInfoWindowAdapter(getContext(),myApp));
        gdMap.setOnInfoWindowClickListener(new GaodeInfoWindowAdapter(getContext(),myApp));
        gdMap.setOnMarkerClickListener(new GaodeInfoWindowAdapter(getContext(),myApp));

        datefrom=root.findViewById(R.id.datefrom);
        dateto=root.findViewById(R.id.dateto);
        resultTitle=root.findViewById(R.id.resultTitle);
        TextView search=root.findViewById(R.id.search);
        search.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                MyLog.i(TAG,"search datefrom "+datefrom.getText().toString()+", "+ CommonUtil.getTimeStampByString(datefrom.getText().toString(),true));
                MyLog.i(TAG,"search dateto "+dateto.getText().toString()+", "+ CommonUtil.getTimeStampByString(dateto.getText().toString(),false));
                //check time between dateto>datefrom
                String startstr=datefrom.getText().toString();
                // The true flag converts the start date and the false flag the end date. The
                // end-date picker below uses the same flags, so both checks compare the same
                // timestamps.
                long starttime=CommonUtil.getTimeStampByString(startstr,true);
                String endstr=dateto.getText().toString();
                long endtime=CommonUtil.getTimeStampByString(endstr,false);
                // Only a strictly earlier end is rejected, so a search over a single day (start
                // equals end) passes. The dialog tells the user the end date must be later than
                // the start date and asks for new input.
                if (endtime<starttime){
                    //show error dialog
                    String msg="结束日期"+" "+endstr+" 需大于起始日期"+" "+startstr+"，请重新输入";
                    AlertDialog.Builder dialog = new AlertDialog.Builder(getContext())
                            .setTitle("")
                            .setMessage(msg);
                    dialog.create().show();
                }
                else {
                    // HandleSearchDate refills diaryWithLocationList before returning, so the
                    // count read on the next line is the size of this search's result. This title
                    // also overwrites the one HandleSearchDate sets.
                    HandleSearchDate(starttime,endtime);
                    resultTitle.setText("搜索结果："+diaryWithLocationList.size()+"个日记");
                    //display the markers on Map
                    display();
                }
            }
        });

        //initial time limite, default=currenttime-7days
        TimeZone timeZone = TimeZone.getTimeZone(TimeZone.getDefault().getID());

        // The default start is seven days back. 1000*60*60*24*7 = 604,800,000 ms, which is below
        // the int maximum of 2,147,483,647, so the int product does not overflow before it is
        // subtracted from the long time.
        Calendar startCld= Calendar.getInstance();
        startCld.setTimeInMillis(System.currentTimeMillis()-1000*60*60*24*7);
        startCld.setTimeZone(timeZone);
        String startstr=CommonUtil.getStringByCalendar(startCld);
        datefrom.setText(startstr);

        datefrom.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            MyLog.i(TAG,"datefrom");
                                            String datefromstr=datefrom.getText().toString();
                                            Calendar calendar= CommonUtil.getCalendarByDateString(datefromstr);
                                            // The picker opens on the date currently shown.
                                            // Calendar.MONTH is zero-based, as the picker expects.
                                            DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(),
                                                    DatePickerDialog.THEME_DEVICE_DEFAULT_LIGHT, new DatePickerDialog.OnDateSetListener() {
                                                @Override
                                                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                                    // Picker months are zero-based, so 1 is added before
                                                    // formatting: picking March delivers month 2 and
                                                    // writes 3.
                                                    String pickdate= CommonUtil.getDateFormat(year,month+1,dayOfMonth);
                                                    datefrom.setText(pickdate);
                                                }
                                            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                                            datePickerDialog.show();
                                            return ;
                                        }
                                    }
        );
        // The default end is today in the default time zone. yearto, monthto and dayto keep its
        // parts, with the month still zero-based.
        Calendar endCld= Calendar.getInstance();
        endCld.setTimeZone(timeZone);
        yearto =endCld.get(Calendar.YEAR);
        monthto =endCld.get(Calendar.MONTH);
        dayto =endCld.get(Calendar.DAY_OF_MONTH);
        String endstr=CommonUtil.getStringByCalendar(endCld);
        dateto.setText(endstr);
        dateto.setOnClickListener(new View.OnClickListener() {
                                      @Override
                                      public void onClick(View v) {
                                          MyLog.i(TAG,"dayto");
                                          String datetostr=dateto.getText().toString();
                                          Calendar calendar= CommonUtil.getCalendarByDateString(datetostr);

                                          DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(),
                                                  DatePickerDialog.THEME_DEVICE_DEFAULT_LIGHT, new DatePickerDialog.OnDateSetListener() {
                                              @Override
                                              public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                                                  //check time between dateto>datefrom
                                                  String startstr=datefrom.getText().toString();
                                                  // A new end date is checked at once against the
                                                  // current start text, and a rejected pick leaves
                                                  // dateto unchanged. The start picker has no such
                                                  // check, which is why the search button checks the
                                                  // order again.
                                                  long starttime=CommonUtil.getTimeStampByString(startstr,true);
                                                  String endstr= CommonUtil.getDateFormat(year,month+1,dayOfMonth);
                                                  long endtime=CommonUtil.getTimeStampByString(endstr,false);
                                                  if (endtime<starttime){
                                                      //show error dialog
                                                      String msg="结束日期"+" "+endstr+" 需大于起始日期"+" "+startstr+"，请重新输入";
                                                      AlertDialog.Builder dialog = new AlertDialog.Builder(getContext())
                                                              .setTitle("")
                                                              .setMessage(msg);
                                                      dialog.create().show();
                                                  }
                                                  else {
                                                      dateto.setText(CommonUtil.getDateFormat(year,month+1,dayOfMonth));
                                                  }
                                              }
                                          }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                                          datePickerDialog.show();
                                          return ;
                                      }
                                  }
        );
        // The first load shows all located diaries, not the default week. The date fields only
        // take effect when search is pressed.
        getDBLocations();
        //display the markers on Map
        display();
        // Ad setup runs last, after the map is already drawn.
        initADs();
        return root;
    }
    /**
     * @Description: get all the existing location data from DB
     */
    private void getDBLocations(){
        MyLog.i(TAG,"getDBLocations");
        // The list is cleared before refilling, so a previous date-search result is replaced
        // rather than extended.
        diaryWithLocationList.clear();
        // The DAO is recreated if it is missing, so this can run after the field was lost.
        if (diaryDao==null){
            diaryDao=new DiaryDao(getContext());
        }
        List<Diary> list = diaryDao.getLocations();
        MyLog.i(TAG,"getDBLocations getLocations return "+list.size());
        if(list!=null){
            diaryWithLocationList.addAll(list);
        }
        //100 show text
        if (list.size()==100) {
            CommonUtil.showToast(getContext(),"有超过100个位置数据，仅显示最新的100个位置");
        }
    }

    /**
     * @Description: get the date search result from DB
     * @methodName: HandleSearchDate
     * @param: [starttime, endtime]
     * @return: void
     */
    public void HandleSearchDate(long starttime,long endtime) {
        MyLog.i(TAG,"HandleSearchDate");
        // Interim title. When called from the search button, the click handler replaces it with
        // the result count right after this returns.
        resultTitle.setText("按日期搜索结果");
        diaryWithLocationList.clear();
        if (diaryDao==null){
            diaryDao=new DiaryDao(getContext());
        }
        // Range query with the same millisecond bounds that the caller already checked for order.
        List<Diary> list = diaryDao.getLocations(starttime,endtime);
        if(list!=null){
            diaryWithLocationList.addAll(list);
        }
        MyLog.i(TAG,"HandleSearchDate get search result "+diaryWithLocationList.size());
    }

    private void display(){
        //remove all markers on map
        List<Marker> markers = gdMap.getMapScreenMarkers();
        for(int i=0;i<markers.size();i++){
            markers.get(i).remove();
        }
        gdMap.clear();
        latlngbounds = LatLngBounds.builder();
        ////////////create marker with diaries' locations
        //create marker
        Marker locmarker=null;
        int index=0;
        LatLng latLngnew = null;
        // With an empty list, no marker is added and the camera stays where it was.
        for(Diary diary:diaryWithLocationList){
            latLngnew = new LatLng(diary.get_latitude(), diary.get_longitude());
            // The hue cycles every ten markers: index 0 is red, index 9 is rose, and index 10 is
            // red again.
            switch (index%10){
                case 0:
                    markerIcon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);

                    break;
                case 1:

                    markerIcon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ORANGE);
                    break;
                case 2:

                    markerIcon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_YELLOW);
                    break;
                case 3:

                    markerIcon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN);
                    break;
                case 4:

                    markerIcon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_CYAN);
                    break;
                case 5:

                    markerIcon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE);
                    break;
                case 6:

                    markerIcon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE);
                    break;
                case 7:

                    markerIcon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET);
                    break;
                case 8:
                    markerIcon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_MAGENTA);
                    break;
                case 9:
                    markerIcon = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_ROSE);
                    break;
            }
            MyLog.i(TAG,"jump to new location.");
            // Gson serializes the whole Diary into the snippet, so each marker carries its diary
            // as JSON next to the location text used as its title.
            Gson gson=new Gson();
            MarkerOptions markerOptions = new MarkerOptions().anchor(0.5f, 0.5f) //设置Marker的锚点，即Marker的位置点与Icon绘制锚点的偏移量。默认Marker的锚点是Icon图片的底边中点，即Anchor(0.5, 1.0)。
                                                             .position(latLngnew)
                                                             .icon(markerIcon)
                                                             .title(diary.get_location_text())
                                                             .snippet(gson.toJson(diary))
                                                             .zIndex(9)
                                                             .draggable(true);
            locmarker=gdMap.addMarker(markerOptions);
            locmarker.showInfoWindow();

            // latlngbounds is started afresh above, so it holds only this call's points.
            latlngbounds.include(latLngnew);
            // The bounds grow by one point per marker, and the camera re-animates each time with
            // 100 px padding. For example, three diaries give three animations, and only the third
            // frames all three points.
            LatLngBounds bounds = latlngbounds.build();
            gdMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));

            index++;
        }

    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false leaves AMap's default marker click handling in place after the info
        // window is hidden.
        marker.hideInfoWindow();
        return false;
    }

    // 对于地图上非 InfoWindow 区域的其他点击事件监听。
    @Override
    public void onMapClick(LatLng latLng) {
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        MyLog.i(TAG, "onHiddenChanged " + hidden);
        // When the fragment is shown again, the list is reloaded in full, so an earlier
        // date-search result gives way to all located diaries.
        if(!hidden){
            getDBLocations();
            display();
        }
    }

    // The map view follows the fragment: paused and resumed with it, destroyed with its view.
    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Matches the mMapView.onCreate call made in onCreateView, so the map is released when the
        // fragment's view goes.
        mMapView.onDestroy();
    }

    //chuanshanjia ads init
    void initADs(){
        //init ADs
        Handler handler=new Handler();
        // Runs once, one second after onCreateView, on the thread that created the Handler.
        Runnable updateThread = new Runnable(){
            public void run() {
                // Stops if the fragment was detached during the delay, because getContext() and
                // the views used below would not be usable then.
                if (!isAdded()) {
                    return;
                }
                MyLog.i(TAG,"adAllSwitchOn is "+myApp.adAllSwitchOn+", adMapFragPlat is "+myApp.adMapFragPlat);
                // A banner is only tried when the global ad switch is on and isUserAdExpired() is
                // true.
                if (myApp.adAllSwitchOn==true && myApp.isUserAdExpired()) {
                    double rnd=Math.random();
                    // Turns a percentage into a probability. A value of 30 gives 0.3, and since
                    // Math.random() is in [0,1), about 30% of runs go ahead; 0 never passes and
                    // 100 always does.
                    double showchance=myApp.adMapFrag_showchance/100.0f;
                    MyLog.i(TAG,"rnd is "+rnd+", myApp.adMapFrag_showchance is "+myApp.adMapFrag_showchance+", showchance is "+showchance);

                    if (rnd<showchance){
                        if (myApp.adMapFragPlat.equals("chuanshanjia")){
                            MyLog.i(TAG,"show chuanshanjia banner");
                            // Only the chuanshanjia platform value leads to a banner; any other
                            // platform string skips this block.
                            bannerContainer=(ViewGroup)root.findViewById(R.id.adsBanner);
                            //step1:create TTAdNative instance
                            TTAdNative mTTAdNative = TTAdManagerHolder.get().createAdNative(getContext());
                            //step2:get screen size，including pixels of Width, but notincluding pixels of Virtual navigation bar and notification bar
                            DisplayMetrics dm = new DisplayMetrics();
                            WindowManager wm = (WindowManager) curActivity.getSystemService(Context.WINDOW_SERVICE);
                            wm.getDefaultDisplay().getMetrics(dm);
                            // Width in dp, as the express size expects: 1080 px at density 3.0
                            // gives 360.
                            int screenWidth=(int) (dm.widthPixels / dm.density);
                            int screenHeight=dm.heightPixels;
                            //step3:construct avertisement parameter AdSlot
                            AdSlot adSlot = new AdSlot.Builder()
                                    .setCodeId(myApp.adMapFragPosID_chuanshanjia)
                                    .setSupportDeepLink(true)
                                    .setAdCount(3) //request ads
                                    //Scenario 1:fixed width，height by default, the ad height will be adjusted according to the requested width
                                    .setExpressViewAcceptedSize(screenWidth,0) //Set the expected advertising view size in units of dp. For the border ad, the height is set to 0, indicating adaptive height (according to the ad material aspect ratio) height is 0, the width entered is the pixel, should be converted by yourself
                                    .setImageAcceptedSize(640, 320) //Specify the size of the picture in pixels
                                    .build();
                            //step4:request advetisement
                            mTTAdNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
                                @Override
                                public void onError(int code, String message) {
                                    // On a load error the banner area is emptied.
                                    bannerContainer.removeAllViews();
                                }
                                @Override
                                public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                                    // A null or empty result leaves the container as it was.
                                    if (ads == null || ads.size() == 0) {
                                        return;
                                    }
                                    // Three ads are requested, but only the first is kept and
                                    // shown.
                                    mTTNativeExpressAd = ads.get(0);
                                    //The interval for setting the media to turn on and off, only valid for the media on and off interface
                                    mTTNativeExpressAd.setSlideIntervalTime(30*1000);
                                    bindAdListener(mTTNativeExpressAd);
                                    // Listeners are bound before render(), so the render callbacks
                                    // are caught; the ad view only reaches the container in
                                    // onRenderSuccess.
                                    mTTNativeExpressAd.render();
                                }
                            });
                        }
                    }
                }
            }
        };
        handler.postDelayed(updateThread,1000);
    }

    /**
     * Bind Ad callback
     * @param ad
     **/
    private void bindAdListener(TTNativeExpressAd ad) {
        ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            //Callback when ad is clicked
            @Override
            public void onAdClicked(View view, int type) {
                MyLog.i(TAG,"广告被点击");
            }

            //Ad displayed callback
            @Override
            public void onAdShow(View view, int type) {
                MyLog.i(TAG,"广告展示");
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                MyLog.e("ExpressView","render fail:"+(System.currentTimeMillis()));
                MyLog.i(TAG, msg+" code:"+code);
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                MyLog.i(TAG,"渲染成功");
                //Returns the transfer ad view to display, called when the render succeeds
                bannerContainer.removeAllViews();
                bannerContainer.addView(view);
            }
        });
        //Call TTNativeExpressAd.setDislikeCallback for dislike information callback
        bindDislike(ad, false);
        // only download-type ads get a download listener
        if (ad.getInteractionType() != TTAdConstant.INTERACTION_TYPE_DOWNLOAD){
            return;
        }
        //Call TTNativeExpressAd.setDownloadListener for download status callback
        ad.setDownloadListener(new TTAppDownloadListener() {
            @Override
            public void onIdle() {
                MyLog.i(TAG,"点击开始下载");
            }

            // Download progress is ignored.
            @Override
            public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
            }

            @Override
            public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                MyLog.i(TAG,"下载暂停，点击继续");
            }

            @Override
            public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                MyLog.i(TAG,"下载失败，点击重新下载");
            }

            @Override
            public void onInstalled(String fileName, String appName) {
                MyLog.i(TAG,"安装完成，点击图片打开");
            }

            @Override
            public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                MyLog.i(TAG,"点击安装");
            }
        });
    }
    /**
     *Pass-through ad dislike
     */
    private void bindDislike(TTNativeExpressAd ad, boolean customStyle) {
        // The only call, from bindAdListener, passes false, so the default dislike dialog path is
        // the one that runs.
        if (customStyle) {
            //Use custom-styled dislike dialog
            List<FilterWord> words = ad.getFilterWords();
            // With no filter words there is nothing to offer, so no custom dialog is set and the
            // ad keeps its default behaviour.
            if (words == null || words.isEmpty()) {
                return;
            }
            final DislikeDialog dislikeDialog = new DislikeDialog(curActivity, words);
            dislikeDialog.setOnDislikeItemClick(new DislikeDialog.OnDislikeItemClick() {
                @Override
                public void onItemClick(FilterWord filterWord) {
                    MyLog.i(TAG,"点击 " + filterWord.getName());
                    //remove the window immediately when a reason is selected
                    bannerContainer.removeAllViews();
                }
            });
            ad.setDislikeDialog(dislikeDialog);
            return;
        }
        //Use the default dislike dialog
        ad.setDislikeCallback(curActivity, new TTAdDislike.DislikeInteractionCallback() {
            @Override
            public void onSelected(int position, String value) {
                MyLog.i(TAG,"点击 " + value);
                //When the user chooses the reason not to like, the ads can be hidden immediately
                bannerContainer.removeAllViews();
            }

            @Override
            public void onCancel() {
                // Cancelling the dislike dialog leaves the banner in place.
                MyLog.i(TAG,"点击取消 ");
            }

            @Override
            public void onRefuse() {
                MyLog.i(TAG,"onRefuse ");
            }
        });
    }

}
