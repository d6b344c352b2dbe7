/*
 * Runs the diary app's main screen: a toolbar, a left drawer whose header shows account data and
 * local and cloud counts, and a bottom bar that switches among five tagged fragments kept in one
 * container by hiding and showing them. onCreate opens the DAOs, builds both navigation panels and
 * the fragments, may log in automatically and asks for privacy consent. onStart binds SyncService,
 * whose callback refreshes the cloud counts and the home list, and schedules a possible
 * interstitial or full-screen video ad. onStop unbinds, starts the service's background timer and
 * reports the session's open and close seconds. Network calls share the OkHttp client held by
 * MyApplication, run asynchronously, and return to the UI thread through runOnUiThread before
 * touching views. Login replies and profile data land in myApp.gUserInfo and the user table.
 */
package com.dorvimex.riji;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.text.Layout;
import android.text.Spanned;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.dorvimex.riji.UI.Calendar.CalendarFragment;
import com.dorvimex.riji.UI.ExportActivity;
import com.dorvimex.riji.UI.HelpActivity;
import com.dorvimex.riji.UI.Home.HomeFragment;
import com.dorvimex.riji.UI.MapShow.GaodeMapFragment;
import com.dorvimex.riji.UI.Media.MediaFragment;
import com.dorvimex.riji.UI.MyAccountActivity;
import com.dorvimex.riji.UI.PaymentActivity;
import com.dorvimex.riji.UI.SearchActivity;
import com.dorvimex.riji.UI.SettingActivity;
import com.dorvimex.riji.UI.ShowFavoriteActivity;
import com.dorvimex.riji.UI.ShowTrashActivity;
import com.dorvimex.riji.UI.SyncActivity;
import com.dorvimex.riji.UI.Trash.TrashFragment;
import com.dorvimex.riji.UI.User.StartLoginActivity;
import com.dorvimex.riji.Util.CommonUtil;
import com.dorvimex.riji.Util.ImageUtils;
import com.dorvimex.riji.Util.MyLog;
import com.dorvimex.riji.Util.TextDrawable;
import com.dorvimex.riji.Util.Util;
import com.dorvimex.riji.comm.GlideSimpleLoader;
import com.dorvimex.riji.dao.DiaryDao;
import com.dorvimex.riji.dao.DiaryTrashDao;
import com.dorvimex.riji.dao.MediaDao;
import com.dorvimex.riji.dao.SysConfigDAO;
import com.dorvimex.riji.dao.UserDAO;
import com.github.ielse.imagewatcher.ImageWatcherHelper;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SyncServiceCallback so the bound SyncService can report messages through callback();
 * mConnection registers this activity as that callback once the service connects.
 */
public class MainActivity extends AppCompatActivity implements SyncServiceCallback {
    private static final String TAG = "MainActivity";
    /**
     * Top-level destinations for NavigationUI; onSupportNavigateUp also reads it, so it must be
     * built in initLeftNavigation before the up button can be used.
     */
    private AppBarConfiguration mAppBarConfiguration;
    /**
     * Application object holding the logged-in user, settings, ad switches, server URLs and the
     * shared OkHttp client; most methods here read or write it.
     */
    private MyApplication myApp;
    public Toolbar mToolbar;
    BottomNavigationView mBottomNavigationView;
    DrawerLayout mDrawerLayout;
    NavigationView mleftNavigationView;
    List<Fragment> mFragments;
    /**
     * Same instance that initFragmentData adds under the tag "home"; it stays null until that
     * runs, and callback() checks it before refreshing.
     */
    HomeFragment homeFragment;
    private int preFragmentIndex;
    /**
     * Header counters: updateLocalUI fills the three local ones from the DAOs, and
     * webGetDiaryCount fills the three cloud ones when the server answers.
     */
    TextView localTotal;
    TextView localPic;
    TextView localAud;
    TextView cloudTotal;
    TextView cloudPic;
    TextView cloudAud;
    /**
     * Opened in onCreate and reused by storeLoginProfile and the avatar download to write the user
     * row.
     */
    UserDAO userDAO;
    private DiaryDao diaryDao;
    private DiaryTrashDao diaryTrashDao;
    private MediaDao mediaDao;
    TextView titleView;
    TextView subtitleView;
    ImageView imageView;
    /**
     * Holds the privacy consent flag under the name "showprivacy"; opened in onCreate before
     * useornotuse reads it.
     */
    SysConfigDAO syscfgDAO;
    /**
     * Full-screen viewer opened when the drawer avatar is tapped.
     */
    private ImageWatcherHelper iwHelper;

    /**
     * Set in mConnection once binding succeeds and null until then; onStop uses it to start the
     * service's background timer.
     */
    public SyncService mService;
    /**
     * True from onServiceConnected until onServiceDisconnected or the unbind in onStop; it guards
     * unbindService so each bind is undone once.
     */
    boolean mBound = false;

    /**
     * Both stamps are whole seconds since the epoch. appCloseTime stays 0 until the first onStop,
     * so on the first start the gap tested in onStart is very large and passes the 10-second
     * check.
     */
    private long appOpenTime = 0;
    private long appCloseTime = 0;
    /**
     * Lets the ad download listeners log the first "active" event only; both the interstitial and
     * the full-screen video listeners share it, and only the full-screen video onIdle resets it.
     */
    private boolean mHasShowDownloadActive = false;

    //穿山甲广告
    private boolean mIsExpress = false; //是否请求模板广告
    /**
     * Loader for interstitial ads, created again on each showChuanshanjiaChaPing call.
     */
    private TTAdNative mTTAdNative_chapin;
    private TTFullScreenVideoAd mttFullVideoAd;
    /**
     * Latest loaded interstitial; the render callback in bindAdListener shows this field rather
     * than its own argument.
     */
    private TTNativeExpressAd mTTAd;
    /**
     * Loader for full-screen video ads, created again on each showChuanshanjiaFullVideo call.
     */
    private TTAdNative mTTAdNative_fullvideo;
    /**
     * Text size factor read in initLeftNavigation to size the header label drawables; 1 until
     * then.
     */
    float fontScale = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast holds only while MyApplication is the application class declared for the app.
        myApp = (MyApplication) this.getApplication();
        setContentView(R.layout.activity_main);
        // The DAOs are created before initLeftNavigation because it counts diaries, media and
        // trash through them; userDAO and syscfgDAO are also opened here because login handling
        // and useornotuse write and read through them.
        userDAO = new UserDAO(this);
        userDAO = userDAO.open();

        diaryDao = new DiaryDao(this);
        diaryTrashDao = new DiaryTrashDao(this);
        mediaDao = new MediaDao(this);
        syscfgDAO = new SysConfigDAO(this);
        syscfgDAO = syscfgDAO.open();

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when no action bar is installed, so the up indicator is
        // set only when one exists.
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu_camera);
        }

        // Needs the content view and the DAOs above; it also starts the cloud count request and
        // the avatar load.
        initLeftNavigation();

        initBottomNavigation();

        // Until this runs there are no tagged fragments for setFragmentPosition or onResume to
        // find.
        initFragmentData();

        mToolbar.setTitle("我的日记");

        // Auto-login needs the setting switched on and a saved user other than "anonymous"; the
        // reply arrives later on an OkHttp thread and goes to HandleLoginResult.
        if(myApp.setting_autologin && !myApp.gUserInfo.getUsername().equals("anonymous")) {
            // Sends the stored password value exactly as gUserInfo holds it.
            webSendLogin(myApp.gUserInfo.getUsername(), myApp.gUserInfo.getPasswordE()); // 登录
        }

        //是否已确认隐私政策
        useornotuse();
    }

    public Toolbar getmToolbar() {
        return mToolbar;
    }
    public BottomNavigationView getmBottomNavigationView() { return mBottomNavigationView; }

    public void callback(String message) {
        MyLog.e("MainActivity", message);
        // Called on an OkHttp thread, which must return for OkHttp to run further calls; the toast
        // and the refresh run on the main thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
                // The refresh waits until initFragmentData has created homeFragment; it asks the
                // server again for cloud counts and then reloads the home list.
                if(homeFragment != null) {
                    MyLog.i("MainActivity", "callback...homeFragment webGetDiaryCount");
                    webGetDiaryCount();
                    homeFragment.updateDiary();
                }
            }
        });
    }

    protected void onStart() {
        super.onStart();
        // 启动 sync service
        MyLog.i(TAG, "onStart...start SyncService");
        Intent intent = new Intent(this, SyncService.class);
        // Paired with the unbind in onStop; BIND_AUTO_CREATE creates the service if it is not
        // running, and mConnection fills mService once it connects.
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        // 登记app 打开、关闭的时间
        appOpenTime = System.currentTimeMillis()/1000;

        // A Handler created on the main thread runs its Runnable on the main thread, here two
        // seconds after onStart, so the ad decision comes after the screen is up.
        Handler handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // 开始执行的代码
                MyLog.i(TAG, "onStart, now: " + System.currentTimeMillis()/1000 + ", pre close: " + appCloseTime);
                // appCloseTime comes from the previous onStop. Example: stopped at 1000 s and
                // started again at 1008 s gives 8, so no ad; started again at 1015 s gives 15 and
                // the remaining checks run.
                if((System.currentTimeMillis()/1000 - appCloseTime) > 10) {
                    // 如果离上次关闭应用在10秒之外，则打开插屏广告
                    if(myApp.adAllSwitchOn) {
                        // When isUserAdExpired returns false no ad is requested.
                        if(myApp.isUserAdExpired()) {  // 用户非VIP身份
                            double rnd = Math.random();  // 0 - 1
                            // Turns a percentage into a probability: adChaping_showchance 30 gives
                            // about 0.3, so a draw of 0.25 shows an ad and 0.5 does not; 0 never
                            // shows one and 100 always does, since Math.random is below 1.
                            double showchance = myApp.adChaping_showchance/100.0f;  // 广告展现几率
                            MyLog.i(TAG, "rnd is " + rnd + ", myApp.adChaping_showchance is " + myApp.adChaping_showchance
                                    + ", showchance is " + showchance);
                            // Only this platform string and the two ad type strings below lead to
                            // an ad; any other value shows nothing.
                            if(myApp.adChapingPlat.equals("chuanshanjia")){  // 穿山甲广告
                                if(rnd < showchance) {  // 广告概率在区间时
                                    if(myApp.adChapingADType.equals("chaping")) {  // 插屏广告
                                        showChuanshanjiaChaPing();
                                    }else if(myApp.adChapingADType.equals("fullvideo")) { // 全屏广告
                                        showChuanshanjiaFullVideo();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        };
        // Posted once per onStart, so each return to the foreground schedules a fresh check.
        handler.postDelayed(runnable, 2000);
    }

    /**
     * All five fragments are added once to the same container and switched by hide and show, so
     * each keeps its views and state while hidden. The tags given here are the keys
     * setFragmentPosition and onResume look them up by, so a tag changed here must change there as
     * well.
     */
    public void initFragmentData() {
        // 存放fragment的顺序 home(0), gallery(1), map(2), calender(3), trash(4)
        homeFragment = new HomeFragment();
        // commitNowAllowingStateLoss runs the transaction synchronously, so setFragmentPosition(0)
        // below can already find every fragment by its tag.
        getSupportFragmentManager().beginTransaction().add(R.id.nav_host_fragment, homeFragment, "home")
                .add(R.id.nav_host_fragment, new MediaFragment(), "gallery")
                .add(R.id.nav_host_fragment, new GaodeMapFragment(), "gaodemap")
                .add(R.id.nav_host_fragment, new CalendarFragment(), "calender")
                .add(R.id.nav_host_fragment, new TrashFragment(), "trash").commitNowAllowingStateLoss();
        setFragmentPosition(0);
    }

    /**
     * Builds the drawer: the trash count in the menu title, the NavigationUI wiring, a custom item
     * listener, and the header with local and cloud counters, avatar and user name.
     */
    public void initLeftNavigation() {
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mleftNavigationView = findViewById(R.id.nav_view);

        // updateLocalUI, called near the end of this method, sets this title again with full-width
        // brackets and the bare count, where zero shows as 0, so that form is what remains on
        // screen.
        int tcount = diaryTrashDao.getAllTrashCount();
        if(tcount == 0) {
            mleftNavigationView.getMenu().findItem(R.id.nav_trash).setTitle("垃圾桶(空)");
        }else {
            mleftNavigationView.getMenu().findItem(R.id.nav_trash).setTitle("垃圾桶(" + tcount + ")");
        }

        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        mAppBarConfiguration = new AppBarConfiguration.Builder(
                R.id.nav_home, R.id.nav_gallery, R.id.nav_slideshow,
                R.id.nav_tools, R.id.nav_share, R.id.nav_send)
                .setDrawerLayout(mDrawerLayout)
                .build();
        // Finds the NavController of the nav_host_fragment container, which requires
        // setContentView to have run first.
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupActionBarWithNavController(this, navController, mAppBarConfiguration);
        NavigationUI.setupWithNavController(mleftNavigationView, navController);

        // NavigationView keeps a single item-selected listener, so this replaces the one
        // setupWithNavController installed: drawer taps go through this switch and start
        // activities instead of navigating the NavController.
        mleftNavigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                MyLog.i("MainActivity", "onNavigationItemSelected");
                Intent intent;
                Bundle bundle;
                // Each known item starts its own activity; an unknown id does nothing, and the
                // drawer closes after every tap either way.
                switch(menuItem.getItemId()) {
                    case R.id.nav_favorite:
                        intent = new Intent(getApplicationContext(), ShowFavoriteActivity.class);
                        bundle = new Bundle();
                        startActivity(intent);
                        break;
                    case R.id.nav_sync:
                        intent = new Intent(getApplicationContext(), SyncActivity.class);
                        bundle = new Bundle();
                        startActivity(intent);
                        break;
                    case R.id.nav_export:
                        intent = new Intent(getApplicationContext(), ExportActivity.class);
                        bundle = new Bundle();
                        startActivity(intent);
                        break;
                    case R.id.nav_trash:
                        intent = new Intent(getApplicationContext(), ShowTrashActivity.class);
                        bundle = new Bundle();
                        startActivity(intent);
                        break;
                    case R.id.nav_setting:
                        intent = new Intent(getApplicationContext(), SettingActivity.class);
                        bundle = new Bundle();
                        startActivity(intent);
                        break;
                    case R.id.nav_help:
                        intent = new Intent(getApplicationContext(), HelpActivity.class);
                        bundle = new Bundle();
                        startActivity(intent);
                        break;
                    case R.id.nav_myaccount:
                        intent = new Intent(getApplicationContext(), MyAccountActivity.class);
                        bundle = new Bundle();
                        startActivity(intent);
                        break;
                    case R.id.nav_payment:
                        intent = new Intent(getApplicationContext(), PaymentActivity.class);
                        bundle = new Bundle();
                        startActivity(intent);
                        break;
                    case R.id.nav_terms:
                        // Passes the page address and a page type as extras for WebViewActivity to
                        // read.
                        intent = new Intent(getApplicationContext(), WebViewActivity.class);
                        bundle = new Bundle();
                        intent.putExtra("homepage", "http://www.diary-app.example/web/rijiappprivacy.html");
                        intent.putExtra("homepagetype", "privacy");
                        startActivity(intent);
                        break;
                    default:
                        break;
                }
                mDrawerLayout.closeDrawer(GravityCompat.START);
                // Returning true lets the drawer mark the tapped item as selected.
                return true;
            }
        });

        // 更新导航窗口头像和主要信息
        View headerview = mleftNavigationView.inflateHeaderView(R.layout.nav_header_main);
        // The header is inflated in code, so its views are found through headerview rather than
        // through the activity's findViewById.
        imageView = headerview.findViewById(R.id.imageView);

        // 按字体比例计算导航头部图标大小
        fontScale = Util.getFontScale(this);
        // Label drawable size in pixels, scaled by the font factor and truncated by the casts:
        // fontScale 1.5 gives 90 by 30. The text size stays fixed at 10.
        int a_width = (int) (fontScale * 60);
        int a_height = (int) (fontScale * 20);
        int a_fontsize = 10;
        MyLog.i("MainActivity", "fontScale is " + fontScale + ", right is " + a_width);

        localTotal = headerview.findViewById(R.id.localTotal);

        TextDrawable textDrawable_localtotal = new TextDrawable(this);
        textDrawable_localtotal.setText("总");
        textDrawable_localtotal.setBounds(0, 0, a_width, a_height);
        textDrawable_localtotal.setTextSize(a_fontsize);
        textDrawable_localtotal.setTextColor(Color.WHITE);
        textDrawable_localtotal.setTextAlign(Layout.Alignment.ALIGN_CENTER);
        // setCompoundDrawables draws each drawable at its own bounds, which is why setBounds is
        // called first; without bounds the label would have no size.
        localTotal.setCompoundDrawables(null, textDrawable_localtotal,null,null);

        localPic = headerview.findViewById(R.id.localPic);
        TextDrawable textDrawable_localpic = new TextDrawable(MainActivity.this);
        textDrawable_localpic.setText("图片");
        textDrawable_localpic.setBounds(0, 0, a_width, a_height);
        textDrawable_localpic.setTextSize(a_fontsize);
        textDrawable_localpic.setTextColor(Color.WHITE);
        textDrawable_localpic.setTextAlign(Layout.Alignment.ALIGN_CENTER);
        localPic.setCompoundDrawables(null,textDrawable_localpic,null,null);

        localAud = headerview.findViewById(R.id.localAud);
        TextDrawable textDrawable_localaud = new TextDrawable(MainActivity.this);
        textDrawable_localaud.setText("声音");
        textDrawable_localaud.setBounds(0, 0, a_width, a_height);
        textDrawable_localaud.setTextSize(a_fontsize);
        textDrawable_localaud.setTextColor(Color.WHITE);
        textDrawable_localaud.setTextAlign(Layout.Alignment.ALIGN_CENTER);
        localAud.setCompoundDrawables(null,textDrawable_localaud,null,null);

        cloudTotal = headerview.findViewById(R.id.cloudTotal);
        Drawable drawable_cloudtotal= this.getResources().getDrawable(R.drawable.cloud);
        // Fixed 40 by 40 pixel cloud icon, not scaled by fontScale like the local labels.
        drawable_cloudtotal.setBounds(0, 0, 40, 40);
        cloudTotal.setCompoundDrawables(null, drawable_cloudtotal,null,null);

        cloudPic = headerview.findViewById(R.id.cloudPic);
        Drawable drawable_cloudpic= this.getResources().getDrawable(R.drawable.cloud);
        drawable_cloudpic.setBounds(0, 0, 40, 40);
        cloudPic.setCompoundDrawables(null, drawable_cloudpic,null,null);

        cloudAud = headerview.findViewById(R.id.cloudAud);
        Drawable drawable_cloudaud= this.getResources().getDrawable(R.drawable.cloud);
        drawable_cloudaud.setBounds(0, 0, 40, 40);
        cloudAud.setCompoundDrawables(null, drawable_cloudaud,null,null);

        // Fills the local counters now that their views have been found.
        updateLocalUI();

        // 如果联网，从服务器取日记总数
        if (CommonUtil.isNetworkAvailable(this)) {
            webGetDiaryCount();
        }

        MyLog.i("MainActivity", "getHeadimgurl " + myApp.gUserInfo.getHeadimgurl());
        // 加载圆角头像
        if (myApp.gUserInfo.getHeadimgurl().startsWith("http")) { // 显示url头像
            Glide.with(getApplicationContext()).load(myApp.gUserInfo.getHeadimgurl())
                    .fitCenter().apply(RequestOptions.bitmapTransform(new RoundedCorners(30))).into(imageView);
        } else if (!TextUtils.isEmpty(myApp.gUserInfo.getHeadimgurl())) {
            // 如果是本地头像, 直接显示
            if(new File(myApp.gUserInfo.getHeadimgurl()).exists()) {
                RequestOptions options = new RequestOptions();
                options = RequestOptions.bitmapTransform(new RoundedCorners(10));
                MyLog.i("MainActivity", "getHeadimgurl local image " + myApp.gUserInfo.getHeadimgurl());
                // skipMemoryCache makes Glide read the file again rather than reuse a bitmap held
                // in memory for the same path.
                Glide.with(getApplicationContext()).load(myApp.gUserInfo.getHeadimgurl()).skipMemoryCache(true)
                        .apply(RequestOptions.bitmapTransform(new RoundedCorners(30))).into(imageView);
            }else{
                // 先尝试下载头像
                webGetHeadImg();
            }
        }

        iwHelper = ImageWatcherHelper.with(this, new GlideSimpleLoader()); // 一行搞定！
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The viewer takes a list; here it holds the single avatar URI, shown at index 0.
                List<Uri> urls = new ArrayList<>();
                urls.add(ImageUtils.getUriFromPath(myApp.gUserInfo.getHeadimgurl()));
                iwHelper.show(urls, 0);
            }
        });

        // 显示登录用户 (username alias)
        titleView = headerview.findViewById(R.id.title);
        // Tapping the user name opens the login screen with the extra "startup" set to "true".
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyLog.i("MainActivity", "clicked...");
                Intent intent = new Intent(getApplicationContext(), StartLoginActivity.class);
                intent.putExtra("startup", "true");
                startActivity(intent);
            }
        });
        subtitleView = headerview.findViewById(R.id.subtitle);
        // Anonymous users see a login prompt instead of a name; onResume repeats this check so the
        // header follows changes to gUserInfo.
        if(myApp.gUserInfo.getUsername().equals("anonymous")) {
            titleView.setText("未注册，点击登录注册");
            subtitleView.setText("匿名用户");
        }else{
            titleView.setText(myApp.gUserInfo.getUsername());
            subtitleView.setText(myApp.gUserInfo.getAlias());
        }
        subtitleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MyLog.i("MainActivity", "clicked...");
            }
        });
    }

    /**
     * Reads the diary, picture, audio and trash counts from the DAOs on the calling thread and
     * writes them to the header and the drawer menu, so it must be called on the UI thread.
     * initLeftNavigation and every onResume call it.
     */
    public void updateLocalUI() {
        localTotal.setText(Integer.toString(diaryDao.getAllDiaryCount()));
        localPic.setText(Integer.toString(mediaDao.getAllPicsCount()));
        localAud.setText(Integer.toString(mediaDao.getAllAudiosCount()));
        mleftNavigationView.getMenu().findItem(R.id.nav_trash).setTitle("垃圾桶（" + diaryTrashDao.getAllTrashCount() + "）");
    }

    /**
     * Each tab sets a toolbar title and shows fragment index 0 to 3 through setFragmentPosition;
     * an unknown id changes nothing but is still reported as handled.
     */
    public void initBottomNavigation() {
        mBottomNavigationView = findViewById(R.id.bottom_nav);
        mBottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem menuItem) {
                MyLog.i("MainActivity", "onNavigationItemSelected");
                switch (menuItem.getItemId()) {
                    case R.id.bottom_nav_home:
                        mToolbar.setTitle("日记");
                        setFragmentPosition(0);
                        break;
                    case R.id.bottom_nav_pic:
                        mToolbar.setTitle("图片");
                        setFragmentPosition(1);
                        break;
                    case R.id.bottom_nav_map:
                        mToolbar.setTitle("地图");
                        setFragmentPosition(2);
                        break;
                    case R.id.bottom_nav_calender:
                        mToolbar.setTitle("日历");
                        setFragmentPosition(3);
                        break;
                    default:
                        break;
                }
                // Returning true lets the bottom bar mark the tapped item as selected.
                return true;
            }

        });

    }

    /**
     * Hides four tagged fragments and shows the chosen one in a single transaction: 0 home, 1
     * gallery, 2 gaodemap, 3 calender, 4 trash; any other value changes nothing. The tags must
     * match those in initFragmentData exactly, including the spelling "calender".
     */
    private void setFragmentPosition(int postion) {
        MyLog.i("MainActivity", "setFragmentPosition " + postion);
        if(postion == 0) {
            getSupportFragmentManager().beginTransaction()
                    .hide(getSupportFragmentManager().findFragmentByTag("gallery"))
                    .hide(getSupportFragmentManager().findFragmentByTag("gaodemap"))
                    .hide(getSupportFragmentManager().findFragmentByTag("calender"))
                    .hide(getSupportFragmentManager().findFragmentByTag("trash"))
                    .show(getSupportFragmentManager().findFragmentByTag("home")).commitNowAllowingStateLoss();
        }else if(postion == 1) {
            getSupportFragmentManager().beginTransaction()
                    .hide(getSupportFragmentManager().findFragmentByTag("home"))
                    .hide(getSupportFragmentManager().findFragmentByTag("gaodemap"))
                    .hide(getSupportFragmentManager().findFragmentByTag("calender"))
                    .hide(getSupportFragmentManager().findFragmentByTag("trash"))
                    .show(getSupportFragmentManager().findFragmentByTag("gallery")).commitNowAllowingStateLoss();
        }else if(postion == 2) {
            getSupportFragmentManager().beginTransaction()
                    .hide(getSupportFragmentManager().findFragmentByTag("gallery"))
                    .hide(getSupportFragmentManager().findFragmentByTag("home"))
                    .hide(getSupportFragmentManager().findFragmentByTag("calender"))
                    .hide(getSupportFragmentManager().findFragmentByTag("trash"))
                    .show(getSupportFragmentManager().findFragmentByTag("gaodemap")).commitNowAllowingStateLoss();
        }else if(postion == 3) {
            getSupportFragmentManager().beginTransaction()
                    .hide(getSupportFragmentManager().findFragmentByTag("gallery"))
                    .hide(getSupportFragmentManager().findFragmentByTag("gaodemap"))
                    .hide(getSupportFragmentManager().findFragmentByTag("home"))
                    .hide(getSupportFragmentManager().findFragmentByTag("trash"))
                    .show(getSupportFragmentManager().findFragmentByTag("calender")).commitNowAllowingStateLoss();
        }else if(postion == 4) {
            getSupportFragmentManager().beginTransaction()
                    .hide(getSupportFragmentManager().findFragmentByTag("gallery"))
                    .hide(getSupportFragmentManager().findFragmentByTag("gaodemap"))
                    .hide(getSupportFragmentManager().findFragmentByTag("home"))
                    .hide(getSupportFragmentManager().findFragmentByTag("calender"))
                    .show(getSupportFragmentManager().findFragmentByTag("trash")).commitNowAllowingStateLoss();
        }
        getSupportFragmentManager().beginTransaction().commitAllowingStateLoss();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // At a top-level destination listed in mAppBarConfiguration, navigateUp opens the drawer;
        // otherwise it pops back, and the superclass handles the case where it cannot.
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        return NavigationUI.navigateUp(navController, mAppBarConfiguration)
                || super.onSupportNavigateUp();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        Bundle bundle;
        // Search starts SearchActivity, while the settings action opens the left drawer rather
        // than a settings screen; both then reach return false.
        switch (item.getItemId())  {
            case R.id.action_search:
                intent = new Intent(getApplicationContext(), SearchActivity.class);
                bundle = new Bundle();
                startActivity(intent);
                break;
            case R.id.action_settings:
                mDrawerLayout.openDrawer(GravityCompat.START);
                break;
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 刷新用户信息和日记列表
        HomeFragment homeFragment = (HomeFragment) getSupportFragmentManager().findFragmentByTag("home");
        if(!homeFragment.isHidden()) {
            homeFragment.startupGetDiaryList();
        }

        // The header is refreshed on every resume so changes to gUserInfo made while another
        // activity was in front appear here.
        if(myApp.gUserInfo.getUsername().equals("anonymous")) {
            titleView.setText("未注册，点击登录注册");
            subtitleView.setText("匿名用户");
        }else{
            titleView.setText(myApp.gUserInfo.getUsername()+myApp.gUserInfo.getAlias());
            subtitleView.setText(myApp.gUserInfo.getUsername());
        }
        // Only a local avatar path is reloaded here, without the rounded-corner transform used in
        // initLeftNavigation; URL avatars keep whatever was loaded earlier.
        if(!myApp.gUserInfo.getHeadimgurl().startsWith("http") && !TextUtils.isEmpty(myApp.gUserInfo.getHeadimgurl())) {
            // 如果是本地头像, 直接显示
            if(new File(myApp.gUserInfo.getHeadimgurl()).exists()) {
                Glide.with(getApplicationContext()).load(myApp.gUserInfo.getHeadimgurl())
                        .fitCenter().into(imageView);
            }
        }
        // Runs after the block above and sets the same two views, so this name and alias are what
        // stay on screen.
        if(myApp.gUserInfo.getUsername().equals("anonymous")) {
            titleView.setText("未注册，点击登录注册");
            subtitleView.setText("匿名用户");
        }else{
            titleView.setText(myApp.gUserInfo.getUsername());
            subtitleView.setText(myApp.gUserInfo.getAlias());
        }
        // Counts may have changed while other activities ran, so they are read again on every
        // resume.
        updateLocalUI();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // unbindSercice conn
        if(mBound) {
            // Unbinds once per bind; when mBound is false, for example because the service never
            // connected, this is skipped.
            unbindService(mConnection);
            mBound = false;
        }

        // tell sync service to turn on background timer
        if(mService != null) {
            mService.setBackgroundTimer();
        }

        // 登记app 打开、关闭的时间
        appCloseTime = System.currentTimeMillis()/1000;
        boolean isapkindebug = Util.isApkInDebug(this);
        MyLog.i(TAG, "isApkInDebug " + isapkindebug);

        // 测试时不记录
        if(!isapkindebug) {
            webSendAppOpenClose(appOpenTime, appCloseTime);
        }

        MyLog.i(TAG, "MainActivity onStop");
    }

    /**
     * Links the service's LocalBinder to this activity: keeps the service reference and registers
     * this activity for callback(). onServiceDisconnected only clears mBound; mService and the
     * registered callback stay set.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            SyncService.LocalBinder binder = (SyncService.LocalBinder) service;
            mService = binder.getService();
            mService.setCallBack(MainActivity.this);
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBound = false;
        }
    };

    /**
     * The login form: the user name, the encrypted password, the device maker and model and the
     * app version. StartLoginActivity sends the same request.
     */
    public static Request loginRequest(MyApplication myApp, String name, String password) {
        MultipartBody mMultipartBody = new MultipartBody.Builder()
                .setType(MediaType.parse("multipart/form-data"))
                .addFormDataPart("username", name)
                .addFormDataPart("password", password)
                .addFormDataPart("phonemaker", android.os.Build.MANUFACTURER)
                .addFormDataPart("phonemodel", android.os.Build.MODEL)
                .addFormDataPart("version", CommonUtil.getVersionName(myApp))
                .build();

        // OkHttp adds its own default User-Agent when a request has none; adding one here puts
        // CommonUtil's value in its place.
        return new Request.Builder()
                .url(myApp.gWeb_userlogin)
                .post(mMultipartBody)
                .removeHeader("User-Agent")//移除旧的
                .addHeader("User-Agent", CommonUtil.getUserAgent())//添加真正的头部
                .build();
    }

    /**
     * Sends loginRequest asynchronously on the shared client; the reply goes to HandleLoginResult
     * on an OkHttp thread, and a network failure only shows a toast.
     */
    private void webSendLogin(String name, String password) {
        MyLog.i(TAG, "webSendLogin...");
        final Request request = loginRequest(myApp, name, password);

        MyLog.i(TAG, "webSendLogin 2");
        try {
            // The shared client is created on first use, and later calls reuse it.
            if(myApp.gokHttpClient == null) {
                myApp.setokhttpclient();
            }
            // The surrounding try covers only creating the client and enqueuing the call; network
            // errors arrive in onFailure instead.
            myApp.gokHttpClient.newCall(request)
                    .enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            MyLog.i(TAG, "webSendLogin response：" + " onFailure");
                            e.printStackTrace();
                            showToastOnUi("登录失败");
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // string() reads the whole reply once; the body cannot be read a
                            // second time after this.
                            String a = response.body().string();
                            MyLog.i(TAG, "onResponse：" + response.isSuccessful());
                            MyLog.i(TAG, "onResponse：" + response.toString());
                            MyLog.i(TAG, "获取到的响应信息为： " + a);
                            MyLog.LogLongPrint(TAG, a);
                            // Replies without a success status are logged and otherwise ignored,
                            // with no toast.
                            if (response.isSuccessful()) {
                                HandleLoginResult(a);
                                response.body().close();
                            }
                        }
                    });
        }catch (Exception e) {
            MyLog.i(TAG, "webSendLogin start3： ");
            e.printStackTrace();
        }
    }

    /**
     * Runs on the OkHttp thread: retcode "OK" marks the app logged in and stores the profile, any
     * other retcode marks it logged out, and a reply that is not JSON or lacks retcode only prints
     * the stack trace, leaving the login flag unchanged and showing no toast.
     */
    private void HandleLoginResult(String a) {
        MyLog.i(TAG, "HandleLoginResult sendLogin return: " + a);
        try {
            JSONObject jsonObject = new JSONObject(a);
            String status = jsonObject.getString("retcode");
            if(status.equals("OK")) {
                myApp.setLogined(true);

                MyLog.i(TAG, "HandleLoginResult login OK.");
                // Writes the user row on this background thread before the toast, so the alias
                // tested below is the one just stored.
                storeLoginProfile(myApp, userDAO, jsonObject);

                if(TextUtils.isEmpty(myApp.gUserInfo.getAlias()))
                    showToastOnUi(myApp.gUserInfo.getUsername() + "登录成功");
                else
                    showToastOnUi(myApp.gUserInfo.getAlias() + "登录成功");
            }else {
                myApp.setLogined(false);

                showToastOnUi("登录失败");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the profile of an "OK" login reply into myApp.gUserInfo and stores that user as the
     * only row of the user table. StartLoginActivity stores its replies the same way.
     */
    public static void storeLoginProfile(MyApplication myApp, UserDAO userDAO, JSONObject jsonObject) {
        String alias="", headimgurl="", type="", mobile="", email="", selfcomment="", gender="";
        int maxcount=0, currentcount=0;
        long expire=0;
        long spaceBytes=0;

        // Every key is required: one missing or mistyped key sends control to the catch, which
        // resets all values including those already read, so gUserInfo gets blanks and zeros
        // rather than a partial profile.
        try {
            alias = jsonObject.getString("alias");
            headimgurl = jsonObject.getString("headimgurl");
            type = jsonObject.getString("userType");
            maxcount = jsonObject.getInt("rijiTotalLimit");
            currentcount = jsonObject.getInt("rijiTotalCurrent");
            expire = jsonObject.getLong("adExpireTime");
            mobile = jsonObject.getString("mobile");
            email = jsonObject.getString("email");
            spaceBytes = jsonObject.getLong("spaceUsedByte");
            selfcomment = jsonObject.getString("selfcomment");
            gender = jsonObject.getString("gender");
        } catch (JSONException e) {
            MyLog.e(TAG, e.getMessage());
            // 解析失败时全部恢复默认值
            alias = "";
            headimgurl = "";
            type = "";
            mobile = "";
            email = "";
            selfcomment = "";
            gender = "";
            maxcount = 0;
            currentcount = 0;
            expire = 0;
            spaceBytes = 0;
        }

        myApp.gUserInfo.setUserType(type);
        myApp.gUserInfo.setMobile(mobile);
        myApp.gUserInfo.setEMail(email);
        myApp.gUserInfo.setAlias(alias);
        // An avatar value already present, such as a local path saved by webGetHeadImg, is kept;
        // the server's headimgurl is used only when none is set.
        if(TextUtils.isEmpty(myApp.gUserInfo.getHeadimgurl())) {
            myApp.gUserInfo.setHeadimgurl(headimgurl);
        }
        myApp.gUserInfo.setRijiTotalLimit(maxcount);
        myApp.gUserInfo.setRijiTotalCurrent(currentcount);
        myApp.gUserInfo.setAdExpireTime(expire);
        myApp.gUserInfo.setSpaceUsedByte(spaceBytes);
        myApp.gUserInfo.setSelfcomment(selfcomment);
        myApp.gUserInfo.setGender(gender);

        // The row inserted is the whole gUserInfo object, so fields not set above, such as the
        // user name, keep what gUserInfo already held.
        userDAO.deleteAllUserEntry();
        userDAO.insertUser(myApp.gUserInfo);
    }


    /**
     * Lets OkHttp callbacks show a toast: the Runnable is queued to the main thread and the caller
     * returns at once.
     */
    private void showToastOnUi(final String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CommonUtil.showToast(MainActivity.this, text);
            }
        });
    }

    /**
     * Downloads the current user's avatar, saves it in the app's external Pictures folder, records
     * the path in gUserInfo and the user table, then shows it in the drawer header.
     */
    private void webGetHeadImg() {
        MyLog.i(TAG, "webGetHeadImg...");
        MultipartBody mMultipartBody = new MultipartBody.Builder()
                .setType(MediaType.parse("multipart/form-data"))
                .addFormDataPart("username", myApp.gUserInfo.getUsername())
                .build();

        final Request request = new Request.Builder()
                .url(myApp.gWeb_download_headimg)
                .post(mMultipartBody)
                .removeHeader("User-Agent")//移除旧的
                .addHeader("User-Agent", CommonUtil.getUserAgent())//添加真正的头部
                .build();

        MyLog.i(TAG, "webGetHeadImg start2： ");
        try {
            if(myApp.gokHttpClient == null) {
                myApp.setokhttpclient();
            }
            myApp.gokHttpClient.newCall(request)
                    .enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            MyLog.i(TAG, "webGetHeadImg response：" + " onFailure");
                            e.printStackTrace();
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            MyLog.i(TAG, "onResponse：" + response.isSuccessful());

                            if (response.isSuccessful()) {
                                // Name used when the server sends no Content-Disposition: user
                                // "abc" at second 1000 becomes "abc_1000".
                                String filename = myApp.gUserInfo.getUsername() + "_" + System.currentTimeMillis()/1000;
                                String value = response.header("Content-Disposition");
                                if (value != null && !value.equals("")) {
                                    // 只取文件名部分，防止写到下载目录之外
                                    filename = new File(value.replace("attachment;filename=", "")).getName();
                                    MyLog.i(TAG, "filename is " + filename);
                                }

                                // writeFile returns null on any read, write or close error, and
                                // then the stored avatar path is left as it was.
                                String fpath = writeFile(response, filename);
                                if(fpath != null) {
                                    myApp.gUserInfo.setHeadimgurl(fpath);
                                    // 修改本地profile（用户头像）
                                    userDAO.updateProfile("headimg", fpath);
                                }

                                // Glide is started on the UI thread; this also runs when writeFile
                                // returned null, loading the avatar value that was already set.
                                MainActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // 显示圆角头像
                                        Glide.with(getApplicationContext()).load(myApp.gUserInfo.getHeadimgurl())
                                                .fitCenter().apply(RequestOptions.bitmapTransform(new RoundedCorners(30))).into(imageView);
                                    }
                                });
                            }
                            // Closed for successful and unsuccessful replies alike.
                            response.body().close();
                       }
                    });
        }catch (Exception e) {
            MyLog.i(TAG, "webGetHeadImg start3： ");
            e.printStackTrace();
        }
    }

    /**
     * Copies the reply body into a file in the app-specific external Pictures directory in
     * 2048-byte chunks and returns its absolute path, or null if opening, reading, writing or
     * closing throws. A file of the same name is overwritten.
     */
    private String writeFile(Response response, String filename) {
        InputStream is = null;
        byte[] buf = new byte[2048];
        int len = 0;
        FileOutputStream fos = null;
        // 储存下载文件的目录
        File dir = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File file = new File(dir + "/" + filename);
        MyLog.i(TAG, "writeFile " + file.getAbsolutePath());

        try {
            is = response.body().byteStream();
            response.body().contentLength();

            fos = new FileOutputStream(file);
            // read returns -1 at end of stream, and each pass writes only the len bytes actually
            // read, which can be fewer than 2048.
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }
            fos.flush();

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Both streams are closed whether or not the copy succeeded; a failure while closing
            // also makes the method return null.
            try {
                if (is != null)
                    is.close();
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        MyLog.i(TAG, "下载成功");
        return file.getAbsolutePath();
    }

    // 获得该用户的日记数量，为了更新云日记总数
    public void webGetDiaryCount() {
        MyLog.i(TAG, "webGetDiaryCount...");
        MultipartBody mMultipartBody = new MultipartBody.Builder()
                .setType(MediaType.parse("multipart/form-data"))
                .addFormDataPart("username", myApp.gUserInfo.getUsername())
                .build();

        final Request request = new Request.Builder()
                .url(myApp.gWeb_getalldiarycount)
                .post(mMultipartBody)
                .removeHeader("User-Agent")//移除旧的
                .addHeader("User-Agent", CommonUtil.getUserAgent())//添加真正的头部
                .build();

        MyLog.i(TAG, "webGetDiaryCount start2： ");
        try {
            // Same lazy creation of the shared client as in webSendLogin.
            if(myApp.gokHttpClient == null) {
                myApp.setokhttpclient();
            }
            myApp.gokHttpClient.newCall(request)
                    .enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            MyLog.i(TAG, "response：" + " onFailure");
                            e.printStackTrace();
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            String reply = response.body().string();
                            MyLog.i(TAG, "onResponse：" + "isSuccessful " + response.isSuccessful());
                            MyLog.i(TAG, "onResponse：" + response.toString());
                            MyLog.LogLongPrint(TAG, "onResponse " + reply);

                            if (response.isSuccessful()) {
                                JSONObject jsonObject = null;
                                try {
                                    jsonObject = new JSONObject(reply);
                                    String status = jsonObject.getString("retcode");
                                    // Any retcode other than "OK" is only logged; a reply missing
                                    // one of the three counts throws JSONException and leaves the
                                    // previous numbers in place.
                                    if(status.equals("OK")) {
                                        int allDiarysCount = jsonObject.getInt("allDiarysCount");
                                        int allPicsCount = jsonObject.getInt("allPicsCount");
                                        int allAudiosCount = jsonObject.getInt("allAudiosCount");
                                        myApp.gWebDiaryNumber = allDiarysCount;
                                        myApp.gWebPicsNumber = allPicsCount;
                                        myApp.gWebAudioNumber = allAudiosCount;

                                        MyLog.i(TAG, "webGetDiaryCount OK. " + "云日记：" + allDiarysCount
                                                + "，含图片：" + allPicsCount  + "，声音：" + allAudiosCount);
                                        // The three counts are effectively final locals, which
                                        // lets this Runnable capture them for the UI thread.
                                        MainActivity.this.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                cloudTotal.setText(Integer.toString(allDiarysCount));
                                                cloudPic.setText(Integer.toString(allPicsCount));
                                                cloudAud.setText(Integer.toString(allAudiosCount));
                                            }
                                        });
                                    } else {
                                        MyLog.i(TAG, "webGetDiaryCount FAILED." + jsonObject.getString("retcode"));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // Only successful replies reach this close.
                                response.body().close();
                            }
                        }
                    });
        } catch (Exception e) {
            MyLog.i(TAG, "webGetDiaryCount start3： ");
            e.printStackTrace();
        }
    }

    /**
     * Loads one express interstitial ad for the slot id held in myApp; on success the first ad
     * gets its listeners and is rendered, and onRenderSuccess in bindAdListener shows it.
     */
    private void showChuanshanjiaChaPing() {
        MyLog.i(TAG, "showChuanshanjiaChaPing...");
        //step4:创建广告请求参数AdSlot
        mTTAdNative_chapin= TTAdManagerHolder.get().createAdNative(this);
        TTAdManagerHolder.get().requestPermissionIfNecessary(this);
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(myApp.adChapingPosID_chuanshanjia)
                // 支持deeplink
                .setSupportDeepLink(true)
                // 广告数量
                .setAdCount(1)
                .setExpressViewAcceptedSize(300,0)
                .build();

        //step5:请求广告，调用插屏广告异步请求接口
        mTTAdNative_chapin.loadInteractionExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                MyLog.i(TAG, "load error : " + code + ", " + message);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                // A null or empty list means there is nothing to show; only the first ad is used.
                if (ads == null || ads.size() == 0){
                    return;
                }
                mTTAd = ads.get(0);
                bindAdListener(mTTAd);
                // Rendering is asynchronous, and its outcome arrives in onRenderSuccess or
                // onRenderFail.
                mTTAd.render();//调用render开始渲染广告
            }
        });

    }

    /**
     * Attaches interaction callbacks, which only log apart from onRenderSuccess, and, for ads
     * whose interaction type is app download, a download listener that also only logs.
     */
    private void bindAdListener(TTNativeExpressAd ad) {
        ad.setExpressInteractionListener(new TTNativeExpressAd.AdInteractionListener() {
            @Override
            public void onAdDismiss() {
                MyLog.i(TAG, "广告关闭");
            }
            @Override
            public void onAdClicked(View view, int type) {
                MyLog.i(TAG, "广告被点击");
            }
            @Override
            public void onAdShow(View view, int type) {
                MyLog.i(TAG, "广告展示");
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {//广告展示Fail
                MyLog.e("ExpressView", "render fail:" + (System.currentTimeMillis()));
                MyLog.i(TAG, msg + " code:" + code);
            }
            @Override
            public void onRenderSuccess(View view, float width, float height) {//广告展示成功
                MyLog.e(TAG, "render suc:" + (System.currentTimeMillis()));
                MyLog.i(TAG, "渲染成功");
                // The ad is displayed over this activity as soon as rendering succeeds.
                mTTAd.showInteractionExpressAd(MainActivity.this);
            }
        });

        //设置下载监听
        if (ad.getInteractionType() != TTAdConstant.INTERACTION_TYPE_DOWNLOAD) {
            return;
        }
        ad.setDownloadListener(new TTAppDownloadListener() {
            @Override
            public void onIdle() {
                MyLog.i(TAG, "点击开始下载");
            }
            @Override
            public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                // Logged only once, because the flag is shared with the full-screen video listener
                // and reset only there.
                if (!mHasShowDownloadActive) {
                    mHasShowDownloadActive = true;
                    MyLog.i(TAG, "下载中，点击暂停");
                }
            }
            @Override
            public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                MyLog.i(TAG, "下载暂停，点击继续");
            }
            @Override
            public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                MyLog.i(TAG, "下载失败，点击重新下载");
            }
            @Override
            public void onInstalled(String fileName, String appName) {
                MyLog.i(TAG, "安装完成，点击图片打开");
            }
            @Override
            public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                MyLog.i(TAG, "点击安装");
            }
        });
    }

    /**
     * Requests a vertical full-screen video ad for adExportPosID_chuanshanjia; the ad is shown
     * once its video is cached, not when it first loads.
     */
    private void showChuanshanjiaFullVideo() {
        TTAdManager ttAdManager = TTAdManagerHolder.get();
        //step3:申请部分权限
        TTAdManagerHolder.get().requestPermissionIfNecessary(this);
        //step4:创建全屏视频广告加载器
        mTTAdNative_fullvideo = ttAdManager.createAdNative(getApplicationContext());
        //step5:创建全屏视频请求参数AdSlot
        AdSlot adSlot;
        // mIsExpress chooses between a template slot with a 500 by 500 dp view size and a plain
        // slot without one; it is false as declared.
        if (mIsExpress) {
            //个性化模板广告需要传入期望广告view的宽、高，单位dp
            adSlot = new AdSlot.Builder()
                    .setCodeId(myApp.adExportPosID_chuanshanjia)
                    .setExpressViewAcceptedSize(500, 500)  //期望模板广告view的size,单位dp
                    .setSupportDeepLink(true)
                    .setOrientation(TTAdConstant.VERTICAL)//期望视频的播放方向
                    .build();
        } else {
            adSlot = new AdSlot.Builder()
                    .setCodeId(myApp.adExportPosID_chuanshanjia)
                    .setSupportDeepLink(true)
                    .setOrientation(TTAdConstant.VERTICAL)//期望视频的播放方向
                    .build();
        }
        //step6:请求广告
        mTTAdNative_fullvideo.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                MyLog.i(TAG, "onError: " + code+", "+message);
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                MyLog.i(TAG, "onFullScreenVideoAdLoadFullVideoAd loaded  " + "广告类型：");
                // Kept in a field so onFullScreenVideoCached, which arrives later, can show it.
                mttFullVideoAd = ad;
                mttFullVideoAd.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {

                    @Override
                    public void onAdShow() {
                        MyLog.i(TAG, "FullVideoAd show");
                    }

                    @Override
                    public void onAdVideoBarClick() {
                        MyLog.i(TAG, "FullVideoAd bar click");
                    }

                    @Override
                    public void onAdClose() {
                        MyLog.i(TAG, "FullVideoAd close");
                    }

                    @Override
                    public void onVideoComplete() {
                        MyLog.i(TAG, "FullVideoAd complete");
                    }

                    @Override
                    public void onSkippedVideo() {
                        MyLog.i(TAG, "FullVideoAd skipped");
                    }
                });
                ad.setDownloadListener(new TTAppDownloadListener() {

                    @Override
                    public void onIdle() {
                        // Resetting the shared flag lets the next active download event log again.
                        mHasShowDownloadActive = false;
                    }

                    @Override
                    public void onDownloadActive(long totalBytes, long currBytes, String fileName,
                                                 String appName) {
                        MyLog.d("DML", "onDownloadActive==totalBytes=" + totalBytes + ",currBytes=" + currBytes + ",fileName=" + fileName + ",appName=" + appName);

                        if (!mHasShowDownloadActive) {
                            mHasShowDownloadActive = true;
                            MyLog.i(TAG, "下载中，点击下载区域暂停");
                        }
                    }

                    @Override
                    public void onDownloadPaused(long totalBytes, long currBytes, String fileName,
                                                 String appName) {
                        MyLog.d("DML", "onDownloadPaused===totalBytes=" + totalBytes + ",currBytes=" + currBytes + ",fileName=" + fileName + ",appName=" + appName);
                        MyLog.i(TAG, "下载暂停，点击下载区域继续");
                    }

                    @Override
                    public void onDownloadFailed(long totalBytes, long currBytes, String fileName,
                                                 String appName) {
                        MyLog.d("DML", "onDownloadFailed==totalBytes=" + totalBytes + ",currBytes=" + currBytes + ",fileName=" + fileName + ",appName=" + appName);
                        MyLog.i(TAG, "下载失败，点击下载区域重新下载");
                    }

                    @Override
                    public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                        MyLog.d("DML", "onDownloadFinished==totalBytes=" + totalBytes + ",fileName=" + fileName + ",appName=" + appName);
                        MyLog.i(TAG, "下载完成，点击下载区域重新下载");
                    }

                    @Override
                    public void onInstalled(String fileName, String appName) {
                        MyLog.d("DML", "onInstalled==" + ",fileName=" + fileName + ",appName=" + appName);
                        MyLog.i(TAG, "安装完成，点击下载区域打开");
                    }
                });
            }

            @Override
            public void onFullScreenVideoCached() {
                MyLog.e(TAG, "onFullScreenVideoCached");
                MyLog.i(TAG, "FullVideoAd video cached");
                // Shows the ad as soon as its video is cached, with the scene GAME_GIFT_BONUS and
                // a null third argument, then drops the reference so this callback holds no
                // finished ad.
                mttFullVideoAd.showFullScreenVideoAd(MainActivity.this, TTAdConstant.RitScenes.GAME_GIFT_BONUS, null);
                mttFullVideoAd = null;
            }
        });
    }

    /**
     * Shows the privacy dialog unless "showprivacy" holds exactly "alreadyyes"; a missing value
     * (null) or any other text counts as not agreed. It runs at the end of every onCreate, so the
     * question returns on each start until agreed.
     */
    private void useornotuse() {
        // 是否已点击“同意”隐私政策
        String ret = syscfgDAO.getConfigValue("showprivacy");
        MyLog.i(TAG, "SYSCFG_NAME_showprivacy is " + ret);
        if(ret == null || !ret.equals("alreadyyes")) {
            showyesnoprivacy();
        }
    }
    /**
     * Builds the consent dialog in code: the clickable text from getClickableSpan inside a
     * RelativeLayout, with decline and agree buttons.
     */
    private void showyesnoprivacy() {
        MyLog.i(TAG, "showyesnoprivacy");
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        RelativeLayout relativeLayout = new RelativeLayout(this);
        TextView textView = new TextView(this);
        textView.setText(getClickableSpan());
        // LinkMovementMethod is what passes taps on to the ClickableSpans; without it the two
        // links would not respond.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setBackgroundColor(Color.WHITE);
        textView.setPadding(32, 10, 32, 8);
        builder.setTitle("服务条款以及隐私政策");

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        relativeLayout.addView(textView,layoutParams);

        builder.setView(relativeLayout);
        //取消按钮
        builder.setNegativeButton("暂不使用", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Declining closes this activity and stores nothing, so the dialog appears again
                // on the next start.
                finish();
            }
        });
        //设置PositiveButton
        builder.setPositiveButton("同意", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Agreement is stored before dismissing, so useornotuse skips the dialog from then
                // on.
                syscfgDAO.setConfigValue("showprivacy", "alreadyyes");
                dialog.dismiss();
            }
        });
        // The builder leaves the dialog cancelable, so the back key closes it without storing
        // consent or finishing the activity.
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Returns the consent text with two ranges made underlined, blue and clickable: the first
     * opens the service policy page and the second the privacy page, both in WebViewActivity.
     */
    private SpannableString getClickableSpan(){
        View.OnClickListener servicePolicyClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent it = new Intent(getApplicationContext(), WebViewActivity.class);
                it.putExtra("homepage", "http://www.diary-app.example/web/rijiappservicepolicy.html");
                it.putExtra("homepagetype", "servicepolicy");
                startActivity(it);
            }
        };
        View.OnClickListener privacyClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent it = new Intent(getApplicationContext(), WebViewActivity.class);
                it.putExtra("homepage", "http://www.diary-app.example/web/rijiappprivacy.html");
                it.putExtra("homepagetype", "privacy");
                startActivity(it);
            }
        };
        //创建一个 SpannableString对象
        String clickstring = "请您务必阅读并理解“服务条款”和“隐私政策”各条款，包括但不限于：为了向您提供服务，我们可能需要收集您的设备信息。您可以在“我的账户”中查看、变更、删除个人信息并在手机设置应用管理中管理您的授权。您可阅读“服务条款”和“隐私政策”了解详细信息。如您同意，请点击“同意”开始接受我们的服务。";
        SpannableString sp = new SpannableString(clickstring);
        //设置下划线文字
        sp.setSpan(new UnderlineSpan(), 103, 107, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        //设置文字的单击事件
        sp.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                servicePolicyClick.onClick(widget);
            }
        }, 103, 107, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(new ForegroundColorSpan(Color.BLUE),103, 107, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Second four-character range, wired to the privacy page the same way.
        sp.setSpan(new UnderlineSpan(), 110, 114, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        //设置文字的单击事件
        sp.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                privacyClick.onClick(widget);
            }
        }, 110, 114, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(new ForegroundColorSpan(Color.BLUE),110, 114, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sp;
    }

    // 记录app打开、关闭时间
    private void webSendAppOpenClose(long open, long close) {
        MyLog.i(TAG, "webSendAppOpenClose：open is " + open + ", close is " + close);
        // Skips sessions with no positive length; for example, open and close in the same second
        // give equal values and nothing is sent.
        if(open >= close) {
            return;
        }

        MultipartBody mMultipartBody = new MultipartBody.Builder()
                .setType(MediaType.parse("multipart/form-data"))
                .addFormDataPart("username", myApp.gUserInfo.getUsername())
                .addFormDataPart("device", android.os.Build.MANUFACTURER)
                .addFormDataPart("open", Long.toString(open))
                .addFormDataPart("close", Long.toString(close))
                .build();

        // Same User-Agent handling as loginRequest.
        final Request request = new Request.Builder()
                .url(myApp.gWeb_appopenduration)
                .post(mMultipartBody)
                .removeHeader("User-Agent")//移除旧的
                .addHeader("User-Agent", CommonUtil.getUserAgent())//添加真正的头部
                .build();

        MyLog.i(TAG, "webSendAppOpenClose start2： ");
        try {
            if(myApp.gokHttpClient == null) {
                myApp.setokhttpclient();
            }
            myApp.gokHttpClient.newCall(request)
                    .enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            MyLog.i(TAG, "response：" + " onFailure");
                            e.printStackTrace();
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            String reply = response.body().string();
                            MyLog.i(TAG, "onResponse：" + response.isSuccessful());
                            MyLog.i(TAG, "onResponse：" + response.toString());
                            MyLog.LogLongPrint(TAG, reply);
                            if (response.isSuccessful()) {
                                MyLog.i(TAG, "获取到的响应信息为： " + reply);
                            }
                            // Closed whether or not the reply was successful.
                            response.body().close();
                        }
                    });
        }catch (Exception e) {
            MyLog.i(TAG, "webSendAppOpenClose start3： ");
            e.printStackTrace();
        }
    }
}
