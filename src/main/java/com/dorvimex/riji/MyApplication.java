/*
 * Holds app-wide state that other components reach through the Application object: the current or
 * anonymous user, the user-type, product and tag lists with their DAOs, server endpoint strings,
 * the shared OkHttpClient, preference flags and ad-placement settings. onCreate runs a fixed
 * order: load the user, open the DAOs, fill the lists from the database, resolve the server
 * address, build the client, read preferences, install the rich-text image loader and apply stored
 * ad control. Last, it queues three requests whose replies replace the lists and their table rows.
 * The limit getters match the user's type against whichever userTypeList is current.
 */
package com.dorvimex.riji;

import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.preference.PreferenceManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.dorvimex.riji.Util.CommonUtil;
import com.dorvimex.riji.Util.MyLog;
import com.dorvimex.riji.Util.SSLSocketFactoryUtils;
import com.dorvimex.riji.comm.TransformationScale;
import com.dorvimex.riji.dao.Product;
import com.dorvimex.riji.dao.ProductDAO;
import com.dorvimex.riji.dao.SysConfigDAO;
import com.dorvimex.riji.dao.Tag;
import com.dorvimex.riji.dao.TagDAO;
import com.dorvimex.riji.dao.User;
import com.dorvimex.riji.dao.UserDAO;
import com.dorvimex.riji.dao.UserType;
import com.dorvimex.riji.dao.UserTypeDAO;
import com.dorvimex.riji.richtext.IImageLoader;
import com.dorvimex.riji.richtext.XRichText;
import com.wenming.library.LogReport;
import com.wenming.library.save.imp.CrashWriter;
import com.wenming.library.upload.email.EmailReporter;
import com.wenming.library.upload.http.HttpReporter;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State lives in instance fields for the whole process, and the DAOs opened in onCreate stay open
 * for the later config lookups and the list refreshes.
 */
public class MyApplication extends Application {
    private static final String TAG = "MyApplication";
    /**
     * Never null after onCreate: it starts as a blank User and is then either replaced by the
     * stored user or filled with anonymous defaults, and every limit getter dereferences its user
     * type.
     */
    public User gUserInfo;
    private UserDAO userDao = null;
    /**
     * Held only in memory, so it is false after every process start until setLogined(true) is
     * called.
     */
    private boolean gUserlogined = false;
    /**
     * Wall-clock milliseconds of the most recent setLogined(false) call; it stays 0 until that
     * happens.
     */
    private long lastLoginFail_ts = 0;
    /**
     * After onCreate it holds either the stored rows or three placeholders; a successful web
     * refresh clears and refills this same list object rather than assigning a new one.
     */
    public List<UserType> userTypeList = new ArrayList<>();
    public List<Product> productList = new ArrayList<>();
    public List<Tag> tagList = new ArrayList<>();

    private UserTypeDAO userTypeDAO = null;
    private ProductDAO productDAO = null;
    private TagDAO tagDAO = null;
    private SysConfigDAO syscfgDAO = null;

    /**
     * Defaults for the first run; initWebAddress replaces them with the values stored in the
     * config table, or saves these defaults there when nothing is stored yet.
     */
    public String WEB_http_https = "https://";
    public String WEB_address = "www.diary.example";

    /**
     * Sync endpoints, each formed by joining the scheme, the host and a path that ends in a slash.
     */
    public String gWeb_updiary = WEB_http_https + WEB_address + "/sync/updiary/";
    public String gWeb_updiary_content = WEB_http_https + WEB_address + "/sync/updiarycontent/";
    public String gWeb_upmedia = WEB_http_https + WEB_address + "/sync/upmedia/";
    public String gWeb_rmmedia = WEB_http_https + WEB_address + "/sync/rmmedia/";
    public String gWeb_rmdiary = WEB_http_https + WEB_address + "/sync/rmdiary/";
    public String gWeb_setdiarytop = WEB_http_https + WEB_address + "/sync/setup/";
    public String gWeb_setdiaryfavorite = WEB_http_https + WEB_address + "/sync/setfav/";
    public String gWeb_getalldiaryindex = WEB_http_https + WEB_address + "/sync/getalldiarysindex/";
    public String gWeb_getalldiarycount = WEB_http_https + WEB_address + "/sync/getalldiaryscount/";
    public String gWeb_getdiary = WEB_http_https + WEB_address + "/sync/getdiary/";
    public String gWeb_getmedias = WEB_http_https + WEB_address + "/sync/getmedias/";
    public String gWeb_downloadmedia = WEB_http_https + WEB_address + "/sync/downmedia/";
    public String gWeb_updateMediaLocalPath = WEB_http_https + WEB_address + "/sync/updatemedialp/";

    /**
     * User, system-config and payment endpoints, built the same way as the sync endpoints above.
     */
    public String gWeb_userlogin = WEB_http_https + WEB_address + "/user/userlogin/";
    public String gWeb_createuser = WEB_http_https + WEB_address + "/user/createuser/";
    public String gWeb_getUserContact = WEB_http_https + WEB_address + "/user/getusercontact/";
    public String gWeb_sendreqvc = WEB_http_https + WEB_address + "/user/requestvc/";
    public String gWeb_sendvc = WEB_http_https + WEB_address + "/user/sendvc/";
    public String gWeb_changePassByVC = WEB_http_https + WEB_address + "/user/changepbvc/";
    public String gWeb_changeProfile = WEB_http_https + WEB_address + "/user/changeprofile/";
    public String gWeb_upload_headimg = WEB_http_https + WEB_address + "/user/upheadimg/";
    public String gWeb_getsysconfig = WEB_http_https + WEB_address + "/sys/getsysconfig/";
    public String gWeb_getusertype = WEB_http_https + WEB_address + "/sys/getusertype/";
    public String gWeb_getproduct = WEB_http_https + WEB_address + "/sys/getproduct/";
    public String gWeb_gettag = WEB_http_https + WEB_address + "/sys/gettag/";
    public String gWeb_download_headimg = WEB_http_https + WEB_address + "/user/dlheadimg/";
    public String gWeb_weixinpayget = WEB_http_https + WEB_address + "/pay/weixinpayget/";
    public String gWeb_alipayget = WEB_http_https + WEB_address + "/pay/alipayget/";
    public String gWeb_weixinpayquery = WEB_http_https + WEB_address + "/pay/weixinpayquery/";
    public String gWeb_wxrequser = WEB_http_https + WEB_address + "/user/wxrequser/";
    public String gWeb_qqrequser = WEB_http_https + WEB_address + "/user/qqrequser/";
    public String gWeb_alipayverify = WEB_http_https + WEB_address + "/pay/alipayverify/";
    public String gWeb_userLogout = WEB_http_https + WEB_address + "/user/userlogout/";
    public String gWeb_sendcomment = WEB_http_https + WEB_address + "/sys/sendcomment/";
    public String gWeb_sendsettings = WEB_http_https + WEB_address + "/user/sendsettings/";
    public String gWeb_appopenduration = WEB_http_https + WEB_address + "/sys/appopenduration/";

    /**
     * Built by setokhttpclient; each web refresh method rebuilds it on demand if it is still null,
     * which happens when the call in onCreate threw before assigning it.
     */
    public OkHttpClient gokHttpClient = null;

    /**
     * Per-host cookie lists for the client's cookie jar, held only in memory, so cookies are lost
     * when the process ends. Each response replaces the host's whole list rather than merging with
     * it.
     */
    final HashMap<String, List<Cookie>> cookieStore = new HashMap<>();

    /**
     * Starts empty; onCreate grows it by one slot for the server host, and the verifier built in
     * setokhttpclient looks hostnames up in it each time verify runs.
     */
    private String [] VERIFY_HOST_NAME_ARRAY = new String[0];


    public int gWebDiaryNumber = 0;
    public int gWebPicsNumber = 0;
    public int gWebAudioNumber = 0;
    public boolean downloading = false;


    /**
     * These defaults hold only until onCreate reads the stored preferences; a missing preference
     * key keeps the value true.
     */
    public boolean setting_autologin=true;  //应用登录和更新的设置值
    public boolean setting_autosync= true;
    public boolean setting_autosave= true;


    /**
     * handleADControlString overwrites this from the manufacturer-specific switch key of the
     * stored ad control JSON.
     */
    public boolean adAllSwitchOn = true;  //所有广告是否打开的总开关
    /**
     * Ad platform name per placement; handlePhoneADControl replaces each from its section's adplat
     * value, and the matching posid field below is only updated when the platform equals
     * chuanshanjia.
     */
    public String adKaipingPlat = "chuanshanjia";
    public String adChapingPlat = "chuanshanjia";
    public String adHomeFragPlat = "chuanshanjia";
    public String adMediaFragPlat = "chuanshanjia";
    public String adMapFragPlat = "chuanshanjia";
    public String adCalendarFragPlat = "chuanshanjia";
    public String adSearchPlat = "chuanshanjia";
    public String adLoginPlat = "chuanshanjia";
    public String adExportPlat = "chuanshanjia";
    public String adKaipingADType = "kaiping";          //开屏广告类型 chaping 插屏 banner
    public String adKaipingPosID_chuanshanjia = "YOUR_KAIPING_POS_ID";     //穿山甲对应的posid
    public int adKaiping_showchance = 1;                      //该广告位显示广告的机率
    public String adChapingADType = "chaping";          //插屏广告类型 chaping 插屏 banner
    public String adChapingPosID_chuanshanjia = "YOUR_CHAPING_POS_ID";     //穿山甲对应的posid
    public int adChaping_showchance = 1 ;                        //该广告位显示广告的机率
    public String adHomeFragADType = "banner";          //home广告类型 chaping 插屏 banner
    public String adHomeFragPosID_chuanshanjia = "YOUR_HOME_POS_ID";
    public int adHomeFrag_showchance = 1 ;
    public String adMediaFragADType ="banner";
    public String adMediaFragPosID_chuanshanjia = "YOUR_MEDIA_POS_ID";
    public int adMediaFrag_showchance= 1 ;
    public String adMapFragADType = "banner";
    public String adMapFragPosID_chuanshanjia = "YOUR_MAP_POS_ID";
    public int adMapFrag_showchance = 1 ;
    public String adCalendarFragADType = "banner";
    public String adCalendarFragPosID_chuanshanjia = "YOUR_CALENDAR_POS_ID";
    public int adCalendarFrag_showchance = 1 ;
    public String adSearchADType = "banner";
    public String adSearchPosID_chuanshanjia = "YOUR_SEARCH_POS_ID";
    public int adSearch_showchance = 1 ;
    public String adLoginADType = "banner";
    public String adLoginPosID_chuanshanjia = "YOUR_LOGIN_POS_ID";
    public int adLogin_showchance = 1 ;
    public int adExport_showchance = 1 ;
    public String adExportADType = "fullvideo";
    public String adExportPosID_chuanshanjia = "YOUR_EXPORT_POS_ID";
    public String adJiliVideoPosID_chuanshanjia = "YOUR_JILI_VIDEO_POS_ID";

    public int WX_action_code = 0;            //微信返回消息处理的索引

    /**
     * Payment-related state kept on the application so any component holding it can set or read
     * the same dialog, order number and handler.
     */
    public Dialog mLoadingDialog = null;
    public String out_trade_no = null;
    private Handler weixinPayHandler = null;

    SharedPreferences shp;

    @Override
    public void onCreate() {
        super.onCreate();
        gUserInfo = new User();
        // The result of open() is reassigned so the DAO used afterwards is whatever instance
        // open() returns; getUser then reads the stored user, if there is one.
        userDao = new UserDAO(this);
        userDao = userDao.open();
        User user = userDao.getUser();
        // A stored user replaces the blank object. Otherwise the blank one becomes an anonymous
        // common user with a total limit of 500, a current count of 0 and an ad expiry of 0, which
        // isUserAdExpired treats as already expired.
        if (user != null) {
            gUserInfo = user;
            MyLog.i(TAG, "getUser " + user.getUsername() + ", usertype " + user.getUserType());
        }
        else {
            MyLog.i(TAG, "getUser is null");
            gUserInfo.setUsername("anonymous");
            gUserInfo.setAlias("匿名用户");
            gUserInfo.setUserType("common");
            gUserInfo.setRijiTotalLimit(500);
            gUserInfo.setRijiTotalCurrent(0);
            gUserInfo.setAdExpireTime(0L);
        }

        // All four DAOs are opened before the init calls because initUserTypeList,
        // initProductList, initTagList, initWebAddress and getDBADControl read through them.
        userTypeDAO = new UserTypeDAO(this);
        userTypeDAO = userTypeDAO.open();

        productDAO = new ProductDAO(this);
        productDAO = productDAO.open();

        tagDAO = new TagDAO(this);
        tagDAO = tagDAO.open();

        syscfgDAO = new SysConfigDAO(this);
        syscfgDAO = syscfgDAO.open();


        // The lists are filled from the database first so the limit getters have data before any
        // server reply; the refresh requests at the end of onCreate may replace them later.
        initUserTypeList();  //初始化用户分级数据display,product,tag列表
        initProductList();
        initTagList();

        // Must run after syscfgDAO is open, since it both reads and writes the config table.
        initWebAddress();

        try {
            // Copies the array into one that is one slot longer and puts the server host in the
            // new last slot; starting from length 0, it becomes a one-element array.
            VERIFY_HOST_NAME_ARRAY = Arrays.copyOf(VERIFY_HOST_NAME_ARRAY, VERIFY_HOST_NAME_ARRAY.length + 1);
            VERIFY_HOST_NAME_ARRAY[VERIFY_HOST_NAME_ARRAY.length - 1] = "www.diary.example";
            // Called inside this try so that a TLS setup failure is only logged and leaves
            // gokHttpClient null instead of ending startup; the refresh methods then try to build
            // the client again.
            setokhttpclient();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // Each setting falls back to true when its key is absent, matching the field initialisers.
        shp = PreferenceManager.getDefaultSharedPreferences(this);
        setting_autologin = shp.getBoolean("autologin", true);
        setting_autosync = shp.getBoolean("autosync", true);
        setting_autosave = shp.getBoolean("autosave", true);
        MyLog.i(TAG, "PreferenceManager autosync " + setting_autosync + ", setting_autologin " + setting_autologin);

        XRichText.getInstance().setImageLoader(new IImageLoader() {
            @Override
            public void loadImage(String imagePath, ImageView imageView, int imageHeight) {
                MyLog.e("---", "imageHeight: " + imageHeight);
                // A remote image is first fetched as a bitmap, and the view is sized and loaded
                // again only in onResourceReady. The placeholder and error images therefore apply
                // only to that second load, and a failed first fetch never reaches the view.
                if (imagePath.startsWith("http://") || imagePath.startsWith("https://")) {
                    Glide.with(MyApplication.this.getApplicationContext()).asBitmap()
                            .load(imagePath)
                            .dontAnimate()
                            .into(new SimpleTarget<Bitmap>() {
                                @Override
                                public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                                    // Example: imageHeight 300 gives a MATCH_PARENT by 300 px box;
                                    // the cast below is valid because lp was created as
                                    // RelativeLayout.LayoutParams.
                                    if (imageHeight > 0){
                                        ViewGroup.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imageHeight);
                                        ((RelativeLayout.LayoutParams) lp).bottomMargin = 10;
                                        imageView.setLayoutParams(lp);
                                        Glide.with(MyApplication.this.getApplicationContext()).asBitmap().load(imagePath).centerCrop()
                                                .placeholder(R.mipmap.img_load_fail)
                                                .error(R.mipmap.img_load_fail)
                                                .into(imageView);
                                    }else {
                                        Glide.with(MyApplication.this.getApplicationContext()).asBitmap().load(imagePath)
                                                .placeholder(R.mipmap.img_load_fail)
                                                .error(R.mipmap.img_load_fail)
                                                .into(new TransformationScale(imageView));
                                    }
                                }
                            });
                } else {
                    // Local paths skip the preliminary bitmap fetch and size and load the view at
                    // once, using the same height rule as the remote branch.
                    if (imageHeight > 0) {
                        ViewGroup.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imageHeight);
                        ((RelativeLayout.LayoutParams) lp).bottomMargin = 10;
                        imageView.setLayoutParams(lp);
                        Glide.with(MyApplication.this.getApplicationContext()).asBitmap().load(imagePath).centerCrop()
                                .placeholder(R.mipmap.img_load_fail)
                                .error(R.mipmap.img_load_fail)
                                .into(imageView);
                    } else {
                        Glide.with(MyApplication.this.getApplicationContext()).asBitmap().load(imagePath)
                                .placeholder(R.mipmap.img_load_fail)
                                .error(R.mipmap.img_load_fail)
                                .into(new TransformationScale(imageView));
                    }
                }
            }
        });

        TTAdManagerHolder.init(this);
        // Runs after the ad SDK setup, so the placement fields hold the stored ad control values
        // instead of the field defaults from then on.
        getDBADControl();

        // The three requests are only queued and return at once, so onCreate finishes with the
        // database lists; the replies arrive later on OkHttp threads.
        webGetSysConfig_userType();//从web处获取userType的显示空间名称和限制
        webGetSysConfig_product();//从web处获取可购买的 产品列表
        webGetSysConfig_tag();//从web处获取日记文字Tag的设置值
    }

    /**
     * Reads the adcontrol config entry. A missing or empty value leaves every ad field as it is;
     * any other value is parsed and applied by handleADControlString.
     */
    public void getDBADControl()
    {
        String value = syscfgDAO.getConfigValue("adcontrol");
        if(value==null || TextUtils.isEmpty(value))
        {
            //不做任何处理
        }
        else{
            handleADControlString(value);
        }
        MyLog.i(TAG, "getDBADControl value " + value);
    }


    /**
     * Builds the shared client with 8-second read and connect timeouts, an in-memory per-host
     * cookie jar, and the hostname verifier, socket factory and trust manager taken from
     * SSLSocketFactoryUtils. Calling it again replaces gokHttpClient, but cookieStore is a field,
     * so saved cookies carry over to the new client.
     */
    public void setokhttpclient() throws KeyManagementException, NoSuchAlgorithmException {


        MyLog.e(TAG, "setokhttpclient");

        // Accepts only a non-empty hostname that exactly and case-sensitively matches an entry of
        // VERIFY_HOST_NAME_ARRAY, reading the array's contents at the time verify is called.
        HostnameVerifier hostnameVerifier = new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                MyLog.e(TAG, "verify " + hostname);
                if (TextUtils.isEmpty(hostname)) return false;
                return Arrays.asList(VERIFY_HOST_NAME_ARRAY).contains(hostname);
            }
        };
        //cookieStore按host保存cookies，通过重写CookieJar让okhttp自动处理cookies
        gokHttpClient = new OkHttpClient.Builder()
                .cookieJar(new CookieJar() {
                    @Override
                    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
                        cookieStore.put(url.host(), cookies);
                    }

                    @Override
                    public List<Cookie> loadForRequest(HttpUrl url) {
                        List<Cookie> cookies = cookieStore.get(url.host());
                        // An unknown host gets a new empty list rather than null, because the
                        // cookie jar must return a list.
                        return cookies != null ? cookies : new ArrayList<Cookie>();
                    }
                })
                .readTimeout(8000, TimeUnit.MILLISECONDS)
                .connectTimeout(8000, TimeUnit.MILLISECONDS)
                .hostnameVerifier(SSLSocketFactoryUtils.getInstance(this).getHostnameVerifier())
                .sslSocketFactory(SSLSocketFactoryUtils.getInstance(this).getmSslSocketFactory(),SSLSocketFactoryUtils.getInstance(this).getmTrustManager())

                .build();

    }

    /**
     * On the first run the defaults are written to the config table; on later runs the stored
     * webdc and httphttps values are read back, so whatever is stored under those keys is what the
     * next start uses.
     */
    private void initWebAddress()
    {
        String waddr = syscfgDAO.getConfigValue("webdc");
        if(waddr != null && !TextUtils.isEmpty(waddr))
        {
            WEB_address = waddr;
        }
        else {
            syscfgDAO.setConfigValue("webdc", WEB_address);
        }
        String https = syscfgDAO.getConfigValue("httphttps");
        if (https != null && !TextUtils.isEmpty(https)) {
            WEB_http_https = https;
        } else {
            syscfgDAO.setConfigValue("httphttps", WEB_http_https);
        }
    }

    /**
     * Loads every stored tag. When the table is empty it adds three blank Tag objects to the list
     * only, without inserting them, so tagList has entries before the first refresh.
     */
    private void initTagList() {
        //需要一条数据以上的标签功能
        tagList = tagDAO.getAllTag();

        if (tagList.size() == 0) {
            Tag tp = new Tag();
            tagList.add(tp);
            tp = new Tag();
            tagList.add(tp);
            tp = new Tag();
            tagList.add(tp);
        }
    }
    /**
     * Same rule as initTagList: stored products, or three blank in-memory Product objects when the
     * table is empty.
     */
    private void initProductList() {
        //需要一条数据以上的标签功能
        productList = productDAO.getAllProduct();

        if (productList.size() == 0) {
            Product pdt = new Product();
            productList.add(pdt);
            pdt = new Product();
            productList.add(pdt);
            pdt = new Product();
            productList.add(pdt);
        }
    }
    /**
     * Placeholders are named common, vip and svip, the three types getNextUserType knows, so the
     * getters can still match a type; their other fields are whatever the UserType(String)
     * constructor sets.
     */
    private void initUserTypeList()
    {
        //需要一条数据以上的标签功能
        userTypeList = userTypeDAO.getAllUserType();

        if (userTypeList.size() == 0) {
            UserType ut = new UserType("common");
            userTypeList.add(ut);
            ut = new UserType("vip");
            userTypeList.add(ut);
            ut = new UserType("svip");
            userTypeList.add(ut);
        }
    }

    /**
     * Returns the displayName of the first entry whose userType equals the user's type, or an
     * empty string when no entry matches, for example after a refresh has left the list empty.
     */
    public String  get_userTypeDisplay()
    {

        for (UserType ut : userTypeList) {
            if(gUserInfo.getUserType().equals(ut.userType)) {
                return ut.displayName;
            }
        }
        return "";
    }
    /**
     * The limit getters share one pattern: the first entry matching the user's type wins, and 0 is
     * returned when none matches, so a caller cannot tell an unknown type from a limit of 0.
     * Example: a vip user with entries common, vip and svip gets vip's rijiDailyLimit.
     */
    public int get_rijiDailyLimit()
    {

        for (UserType ut : userTypeList) {
            if(gUserInfo.getUserType().equals(ut.userType)) {
                return ut.rijiDailyLimit;
            }
        }
        return 0;
    }
    /**
     * Returns a long because the refresh reads picSizeByteLimit with getLong.
     */
    public long get_picSizeByteLimit()
    {

        for (UserType ut : userTypeList) {
            if(gUserInfo.getUserType().equals(ut.userType)) {
                return ut.picSizeByteLimit;
            }
        }
        return 0;
    }
    /**
     * Logs every entry it compares, so the log gets one line per entry up to and including the
     * match.
     */
    public int get_picDiaryLimit()
    {
        for (UserType ut : userTypeList) {
            MyLog.i(TAG,"get_picDiaryLimit each "+ut.get_userType()+", current: "+ gUserInfo.getUserType());
            if(gUserInfo.getUserType().equals(ut.userType)) {
                return ut.picDiaryLimit;
            }
        }
        return 0;
    }
    public int get_audDiaryLimit()
    {

        for (UserType ut : userTypeList) {
            if(gUserInfo.getUserType().equals(ut.userType)) {
                return ut.audDiaryLimit;
            }
        }
        return 0;
    }
    public int get_audDurationLimit()
    {
        for (UserType ut : userTypeList) {
            if(gUserInfo.getUserType().equals(ut.userType)) {
                return ut.audDurationLimit;
            }
        }
        return 0;
    }
    public int get_exportLimit()
    {
        for (UserType ut : userTypeList) {
            if(gUserInfo.getUserType().equals(ut.userType)) {
                return ut.exportLimit;
            }
        }
        return 0;
    }

    /**
     * Looks up the limit of the tier above the user's. For svip or any unrecognised type
     * getNextUserType returns null, and this returns 0 without scanning the list.
     */
    public int get_rijiDailyLimit_next()
    {
        String nextUType = null;
        nextUType = getNextUserType();

        if(nextUType==null) return 0;

        for (UserType ut : userTypeList) {
            if(nextUType.equals(ut.userType)) {
                return ut.rijiDailyLimit;
            }
        }
        return 0;
    }
    /**
     * Same lookup as get_rijiDailyLimit_next, returning the next tier's picSizeByteLimit, or 0
     * when there is no next tier or no matching entry.
     */
    public long get_picSizeByteLimit_next()
    {
        String nextUType = null;
        nextUType = getNextUserType();

        if(nextUType==null) return 0;

        for (UserType ut : userTypeList) {
            if(nextUType.equals(ut.userType)) {
                return ut.picSizeByteLimit;
            }
        }
        return 0;
    }
    public int get_picDiaryLimit_next()
    {
        String nextUType = null;
        nextUType = getNextUserType();

        if(nextUType==null) return 0;

        for (UserType ut : userTypeList) {
            if(nextUType.equals(ut.userType)) {
                return ut.picDiaryLimit;
            }
        }
        return 0;
    }
    public int get_audDiaryLimit_next()
    {
        String nextUType = null;
        nextUType = getNextUserType();

        if(nextUType==null) return 0;

        for (UserType ut : userTypeList) {
            if(nextUType.equals(ut.userType)) {
                return ut.audDiaryLimit;
            }
        }
        return 0;
    }
    public int get_audDurationLimit_next()
    {
        String nextUType = null;
        nextUType = getNextUserType();

        if(nextUType==null) return 0;

        for (UserType ut : userTypeList) {
            if(nextUType.equals(ut.userType)) {
                return ut.audDurationLimit;
            }
        }
        return 0;
    }

    /**
     * Fixed ladder common to vip to svip. The comparison is exact and case-sensitive, so svip,
     * "VIP" and any other string all map to null, meaning there is no tier above them.
     */
    private String getNextUserType()
    {
        //在新的一层时，该使用下一层的值来限制
        String nextUType=null;

        if (gUserInfo.getUserType().equals("common"))
            nextUType = "vip";
        else if (gUserInfo.getUserType().equals("vip"))
            nextUType = "svip";

        return nextUType;
    }

    /**
     * Sets up the crash log library with a 30 MB per-file cache (30 * 1024 * 1024 = 31,457,280
     * bytes), Wi-Fi-only upload and a crash writer, and then picks the email reporter before
     * calling upload so the reporter is in place when the upload starts.
     */
    private void initCrashReport() {

        LogReport.getInstance().setCacheSize(30 * 1024 * 1024)  //缓存在单个文件的最大的size,超出自动换文件存储
                .setLogDir(getApplicationContext(), "sdcard/XRichText/") //log文件的存储路径
                .setWifiOnly(true) //是否仅仅在wifi下才上传
                .setLogSaver(new CrashWriter(getApplicationContext())) //设置保存错误信息的类
                .init(getApplicationContext());
        initEmailReporter();//这里是设置发送错误Log到指定的邮箱

        LogReport.getInstance().upload(this); //发送crash错误日志
    }

    private void initEmailReporter() {
        EmailReporter reporter = new EmailReporter(this);
        reporter.setReceiver("receiver@mail.example");
        reporter.setSender("sender@mail.example");
        reporter.setSendPassword("YOUR_SMTP_PASSWORD");
        reporter.setSMTPHost("smtp.163.com"); //邮箱的SMTP服务器地址
        reporter.setPort("465"); //邮箱的SMTP服务器端口
        LogReport.getInstance().setUploadType(reporter); //设置上传类型,比如上传到邮箱、服务器
    }

    private void initHttpReporter() {
        HttpReporter reporter = new HttpReporter(this);
        reporter.setUrl("http://crashreport.jd-app.com/your_receiver");//上传到服务器的Log的URL
        reporter.setFileParam("fileName");//服务器接收端的file参数
        reporter.setToParam("to");//服务器接收端的to参数
        reporter.setBodyParam("message");//服务器接收端的message参数
        reporter.setTo("你的接收邮箱");//服务器接收端的邮箱地址
        reporter.setTitleParam("subject");//服务器接收端的邮箱title
        LogReport.getInstance().setUploadType(reporter);//设置上传类型,比如上传到邮箱、服务器
    }

    /**
     * Compares the user's ad expiry, in seconds since the epoch, with the current time in seconds;
     * an expiry equal to the current second counts as not expired. Example: expiry 0, as set for
     * the anonymous user, gives true, and an expiry one hour ahead gives false for that hour.
     */
    public boolean isUserAdExpired()  //默认时有广告，adexpire=0
    {
        //广告过期标志是否有效
        long ts = System.currentTimeMillis()/1000;
        if(gUserInfo.getAdExpireTime() < ts)
        {
            return true;
        }

        return false;
    }

    /**
     * Changes only the in-memory user; nothing here writes the new name back through userDao.
     */
    public void setUsername(String usrNam) {
        gUserInfo.setUsername(usrNam);
        MyLog.i(TAG, "LocApplication setUsername to " + usrNam);
    }

    /**
     * Only a logout or failure call, with false, updates lastLoginFail_ts; true just sets the
     * flag.
     */
    public void setLogined(boolean logined) {
        MyLog.i(TAG, "setLogined " + logined);
        gUserlogined = logined;
        if (logined == false) {
            lastLoginFail_ts = System.currentTimeMillis();
        }
    }

    public boolean getLogined() {
        return gUserlogined;
    }

    /**
     * Builds a TLS context whose only trust manager is MyX509TrustManager, with null key managers,
     * so no client certificate is offered, and a new SecureRandom.
     */
    private SSLSocketFactory getSSLSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
        MyLog.e(TAG, "getSSLSocketFactory");

        SSLContext sslContext = SSLContext.getInstance("TLS");
        TrustManager[] managers = new TrustManager[1];
        managers[0] = new MyX509TrustManager();//用自己的证书校验替换默认的管理
        sslContext.init(null, managers, new SecureRandom());
        return sslContext.getSocketFactory();
    }

    /**
     * Posts the username, platform and app version code as multipart form data to the user-type
     * endpoint. On an HTTP success whose JSON retcode is OK, it clears userTypeList, deletes all
     * stored rows, then inserts and appends one UserType per element of types. Any other retcode,
     * an HTTP error or a network failure leaves both the list and the table unchanged.
     */
    private void webGetSysConfig_userType() {
        MyLog.i(TAG, "webGetSysConfig_userType...");

        MultipartBody formbody = new MultipartBody.Builder().setType(MediaType.parse("multipart/form-data"))
                .addFormDataPart("username", gUserInfo.getUsername())
                .addFormDataPart("phoneplat", "android")
                .addFormDataPart("versioncode", Integer.toString(CommonUtil.getVersionCode(this)))
                .build();
        // OkHttp adds its own User-Agent only when none is set, so the value added here is the one
        // sent.
        Request request = new Request.Builder().url(gWeb_getusertype).post(formbody)
                .removeHeader("User-Agent")  //使用自定义的User-Agent
                .addHeader("User-Agent", CommonUtil.getUserAgent())
                .build();
        MyLog.i(TAG, "webGetSysConfig_userType start2： ");
        try {
            // Rebuilds the client if the attempt in onCreate left it null; an exception from that
            // rebuild is caught below and the request is not queued.
            if(gokHttpClient==null) {
                setokhttpclient();
            }
            gokHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The whole body is read before isSuccessful is checked, so error responses
                    // are logged as well; only a successful response is parsed.
                    String responseStr = response.body().string();
                    MyLog.i(TAG, "onResponse：" + response.isSuccessful());
                    MyLog.i(TAG, "onResponse：" + response.toString());
                    MyLog.LogLongPrint(TAG,responseStr);
                    if (response.isSuccessful()) {//回调的方法执行在子线程。
                        try {
                            JSONObject obj = new JSONObject(responseStr);
                            //正确接收到回复
                            if (obj.getString("retcode").equals("OK")) {
                                MyLog.i(TAG, "webGetSysConfig_userType OK.");
                                // The list and table are emptied before the items are parsed, so a
                                // JSONException partway through the loop leaves only the items
                                // before the bad one, in memory and in the database, and the next
                                // start reads that shorter set.
                                userTypeList.clear();

                                // On Android's org.json, getString returns the text of a nested
                                // array, so types is accepted either as a nested array or as a
                                // JSON-encoded string.
                                JSONArray picsList = new JSONArray(obj.getString("types"));
                                MyLog.i(TAG, "webGetSysConfig_userType length: " +picsList.length());

                                userTypeDAO.deleteAllEntry();

                                for (int i = 0; i < picsList.length(); i++) {
                                    JSONObject js = picsList.getJSONObject(i);
                                    // Each element wraps its values in a fields member; every key
                                    // read below must be present, since the get methods throw
                                    // JSONException on a missing key.
                                    JSONObject sub = new JSONObject(js.getString("fields"));
                                    UserType ut = new UserType();
                                    ut.set_userType(sub.getString("userType"));
                                    ut.set_displayName(sub.getString("displayName"));
                                    ut.set_rijiDailyLimit(sub.getInt("rijiDailyLimit"));
                                    ut.set_picSizeByteLimit(sub.getLong("picSizeByteLimit"));
                                    ut.set_picDiaryLimit(sub.getInt("picDiaryLimit"));
                                    ut.set_audDiaryLimit(sub.getInt("audDiaryLimit"));
                                    ut.set_audDurationLimit(sub.getInt("audDurationLimit"));
                                    ut.set_exportLimit(sub.getInt("exportLimit"));

                                    userTypeDAO.insertUserType(ut);
                                    MyLog.i(TAG, "webGetSysConfig_userType insertUserType: " + ut.get_userType());
                                    userTypeList.add(ut);
                                    MyLog.i(TAG, "webGetSysConfig_userType userTypeList size: " + userTypeList.size());
                                }
                            } else {
                                MyLog.i(TAG, "webGetSysConfig_userType FAILED." + obj.getString("retcode"));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Reached after both the OK and non-OK branches, because any JSONException is
                    // caught above.
                    response.body().close();
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    // A network failure only logs, so the lists keep what was loaded from the
                    // database at startup.
                    MyLog.i(TAG, "response：" + " onFailure");

                    e.printStackTrace();

                }
            });
        } catch (Exception e) {
            // Catches failures raised before the call is queued, such as an exception from
            // setokhttpclient.
            MyLog.i(TAG, "webGetSysConfig_userType start3： ");
            e.printStackTrace();
        }
    }

    /**
     * Same request and replace flow as webGetSysConfig_userType, against the product endpoint and
     * the products array. Each product needs all eleven keys read below; yuanjia is read as a
     * double, and value1 and zhekou as ints.
     */
    private void webGetSysConfig_product() {
        MyLog.i(TAG, "webGetSysConfig_product...");

        MultipartBody formbody = new MultipartBody.Builder().setType(MediaType.parse("multipart/form-data"))
                .addFormDataPart("username", gUserInfo.getUsername())
                .addFormDataPart("phoneplat", "android")
                .addFormDataPart("versioncode", Integer.toString(CommonUtil.getVersionCode(this)))
                .build();
        Request request = new Request.Builder().url(gWeb_getproduct).post(formbody)
                .removeHeader("User-Agent")  //使用自定义的User-Agent
                .addHeader("User-Agent", CommonUtil.getUserAgent())
                .build();
        MyLog.i(TAG, "webGetSysConfig_product start2： ");
        try {

            if(gokHttpClient==null) {
                setokhttpclient();
            }
            gokHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseStr = response.body().string();
                    MyLog.i(TAG, "onResponse：" + response.isSuccessful());
                    MyLog.i(TAG, "onResponse：" + response.toString());
                    MyLog.LogLongPrint(TAG,responseStr);
                    if (response.isSuccessful()) {//回调的方法执行在子线程。
                        try {
                            JSONObject obj = new JSONObject(responseStr);
                            //正确接收到回复
                            if (obj.getString("retcode").equals("OK")) {
                                MyLog.i(TAG, "webGetSysConfig_product OK.");
                                // Because the list is cleared before the loop, an OK reply with an
                                // empty products array leaves productList empty, without the three
                                // placeholders initProductList adds.
                                productList.clear();

                                JSONArray picsList = new JSONArray(obj.getString("products"));
                                MyLog.i(TAG, "webGetSysConfig_product length: " +picsList.length());

                                productDAO.deleteAllEntry();

                                for (int i = 0; i < picsList.length(); i++) {
                                    JSONObject js = picsList.getJSONObject(i);
                                    JSONObject sub = new JSONObject(js.getString("fields"));
                                    Product pdt = new Product();
                                    pdt.set_productName(sub.getString("productName"));
                                    pdt.set_type(sub.getString("type"));
                                    pdt.set_value1(sub.getInt("value1"));
                                    pdt.set_value2(sub.getString("value2"));
                                    pdt.set_yuanjia(sub.getDouble("yuanjia"));
                                    pdt.set_zhekou(sub.getInt("zhekou"));
                                    pdt.set_displayName(sub.getString("displayName"));
                                    pdt.set_plus1ProductName(sub.getString("plus1ProductName"));
                                    pdt.set_plus2ProductName(sub.getString("plus2ProductName"));
                                    pdt.set_plus3ProductName(sub.getString("plus3ProductName"));
                                    pdt.set_comments(sub.getString("comments"));

                                    productDAO.insertProduct(pdt);
                                    productList.add(pdt);
                                }
                            } else {
                                MyLog.i(TAG, "webGetSysConfig_product FAILED." + obj.getString("retcode"));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    response.body().close();
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    MyLog.i(TAG, "response：" + " onFailure");

                    e.printStackTrace();

                }
            });
        } catch (Exception e) {
            MyLog.i(TAG, "webGetSysConfig_product start3： ");
            e.printStackTrace();
        }
    }

    /**
     * Same flow against the tag endpoint; each element of tags gives a Tag with its name and type.
     */
    private void webGetSysConfig_tag() {
        MyLog.i(TAG, "webGetSysConfig_tag...");

        MultipartBody formbody = new MultipartBody.Builder().setType(MediaType.parse("multipart/form-data"))
                .addFormDataPart("username", gUserInfo.getUsername())
                .addFormDataPart("phoneplat", "android")
                .addFormDataPart("versioncode", Integer.toString(CommonUtil.getVersionCode(this)))
                .build();
        Request request = new Request.Builder().url(gWeb_gettag).post(formbody)
                .removeHeader("User-Agent")  //使用自定义的User-Agent
                .addHeader("User-Agent", CommonUtil.getUserAgent())
                .build();
        MyLog.i(TAG, "webGetSysConfig_tag start2： ");
        try {

            if(gokHttpClient==null) {
                setokhttpclient();
            }
            gokHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseStr = response.body().string();
                    MyLog.i(TAG, "onResponse：" + response.isSuccessful());
                    MyLog.i(TAG, "onResponse：" + response.toString());
                    MyLog.LogLongPrint(TAG,responseStr);
                    if (response.isSuccessful()) {//回调的方法执行在子线程。
                        try {
                            JSONObject reply = new JSONObject(responseStr);
                            //正确接收到回复
                            if (reply.getString("retcode").equals("OK")) {
                                MyLog.i(TAG, "webGetSysConfig_tag OK.");
                                // An OK reply with an empty tags array leaves tagList and the tag
                                // table empty until the next start adds placeholders again.
                                tagList.clear();

                                JSONArray tagArray = new JSONArray(reply.getString("tags"));
                                MyLog.i(TAG, "webGetSysConfig_tag length: " +tagArray.length());

                                tagDAO.deleteAllEntry();

                                for (int i = 0; i < tagArray.length(); i++) {
                                    JSONObject js = tagArray.getJSONObject(i);
                                    JSONObject sub = new JSONObject(js.getString("fields"));
                                    Tag tag = new Tag();
                                    tag.set_name(sub.getString("name"));
                                    tag.set_type(sub.getString("type"));

                                    tagDAO.insertTag(tag);
                                    tagList.add(tag);
                                }
                            } else {
                                MyLog.i(TAG, "webGetSysConfig_tag FAILED." + reply.getString("retcode"));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    response.body().close();
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    MyLog.i(TAG, "response：" + " onFailure");

                    e.printStackTrace();

                }
            });
        } catch (Exception e) {
            MyLog.i(TAG, "webGetSysConfig_tag start3： ");
            e.printStackTrace();
        }
    }
    /**
     * Holds one handler at a time: a later call replaces the earlier one, and getWeixinPayHandler
     * returns null until the first call.
     */
    public void setWeixinPayHandler(Handler handler)
    {
        weixinPayHandler = handler;
    }
    public Handler getWeixinPayHandler()
    {
        return  weixinPayHandler;
    }


    /**
     * Returns without changes when version is missing or negative. Otherwise it sets adAllSwitchOn
     * from the switch key for the device manufacturer, matched case-insensitively against four
     * names with others_switchon as the fallback, and then passes the android member to
     * handlePhoneADControl. A JSONException, such as a missing switch key, is logged and stops
     * processing. Example: version 0 on an unlisted manufacturer reads others_switchon.
     */
    public void handleADControlString(String adString)
    {
        MyLog.i(TAG,"handleADControlString start");
        try {
            JSONObject json = new JSONObject(adString);

            if(!json.has("version")){
                return;
            }
            if(json.getInt("version")<0)
            {
                return;
            }

            String mf = Build.MANUFACTURER;
            MyLog.i(TAG,"handleADControlString: "+ mf);

            if(mf.equalsIgnoreCase("HUAWEI"))
            {
                adAllSwitchOn = json.getBoolean("huawei_switchon");
            }
            else if(mf.equalsIgnoreCase("vivo"))
            {
                adAllSwitchOn = json.getBoolean("vivo_switchon");
            }
            else if(mf.equalsIgnoreCase("OPPO"))
            {
                adAllSwitchOn = json.getBoolean("oppo_switchon");
            }
            else if(mf.equalsIgnoreCase("Xiaomi"))
            {
                adAllSwitchOn = json.getBoolean("xiaomi_switchon");
            }
            else {
                adAllSwitchOn = json.getBoolean("others_switchon");
            }
            MyLog.i(TAG,"myApp.adAllSwitchOn "+adAllSwitchOn);

            // Fetched as a string and parsed again, which on Android's org.json works whether
            // android arrives as a nested object or as encoded JSON text.
            String strandroid = json.getString("android");
            JSONObject ojanroid = new JSONObject(strandroid);
            handlePhoneADControl(ojanroid);


        } catch (JSONException e) {
            MyLog.e(TAG,"handleADControlString: JSONException");
            e.printStackTrace();
        }
    }
    /**
     * Applies nine placement sections in a fixed order: kaiping, chaping, home, media, map,
     * calendar, search, login, export. Each section needs adplat, showchance and adtype, plus
     * posid when adplat is chuanshanjia. A missing key throws and stops processing at that point.
     * Example: if map lacks showchance, kaiping through media are updated, adMapFragPlat is
     * already set, and calendar onward keep their old values.
     */
    public void handlePhoneADControl(JSONObject json)
    {
        try {
            String strKaiping = json.getString("kaiping");
            JSONObject json_kaiping = new JSONObject(strKaiping);
            adKaipingPlat = json_kaiping.getString("adplat");
            adKaiping_showchance = json_kaiping.getInt("showchance");
            adKaipingADType = json_kaiping.getString("adtype");
            // For any other platform the stored posid stays as it was, so switching back to
            // chuanshanjia without a posid reuses the older one.
            if(adKaipingPlat.equals( "chuanshanjia")){
                adKaipingPosID_chuanshanjia = json_kaiping.getString("posid");
            }
            MyLog.i(TAG, "kaiping "+strKaiping);

            String strChaping = json.getString("chaping");
            JSONObject json_chaping = new JSONObject(strChaping);
            adChapingPlat = json_chaping.getString("adplat");
            adChaping_showchance = json_chaping.getInt("showchance");
            adChapingADType = json_chaping.getString("adtype");
            if(adChapingPlat.equals( "chuanshanjia")){
                adChapingPosID_chuanshanjia = json_chaping.getString("posid");
            }
            MyLog.i(TAG, "chaping "+strChaping);

            String strHome = json.getString("home");
            JSONObject json_home = new JSONObject(strHome);
            adHomeFragPlat = json_home.getString("adplat");
            adHomeFrag_showchance = json_home.getInt("showchance");
            adHomeFragADType = json_home.getString("adtype");
            if(adHomeFragPlat.equals( "chuanshanjia")){
                adHomeFragPosID_chuanshanjia = json_home.getString("posid");
            }
            MyLog.i(TAG, "home "+strHome);

            String strMedia = json.getString("media");
            JSONObject json_media = new JSONObject(strMedia);
            adMediaFragPlat = json_media.getString("adplat");
            adMediaFrag_showchance = json_media.getInt("showchance");
            adMediaFragADType = json_media.getString("adtype");
            if(adMediaFragPlat.equals( "chuanshanjia")){
                adMediaFragPosID_chuanshanjia = json_media.getString("posid");
            }
            MyLog.i(TAG, "media "+strMedia);

            String strMap = json.getString("map");
            JSONObject json_map = new JSONObject(strMap);
            adMapFragPlat = json_map.getString("adplat");
            adMapFrag_showchance = json_map.getInt("showchance");
            adMapFragADType = json_map.getString("adtype");
            if(adMapFragPlat.equals( "chuanshanjia")){
                adMapFragPosID_chuanshanjia = json_map.getString("posid");
            }
            MyLog.i(TAG, "map "+strMap);

            String strCalendar = json.getString("calendar");
            JSONObject json_calendar = new JSONObject(strCalendar);
            adCalendarFragPlat = json_calendar.getString("adplat");
            adCalendarFrag_showchance = json_calendar.getInt("showchance");
            adCalendarFragADType = json_calendar.getString("adtype");
            if(adCalendarFragPlat.equals( "chuanshanjia")){
                adCalendarFragPosID_chuanshanjia = json_calendar.getString("posid");
            }
            MyLog.i(TAG, "calendar "+strCalendar);

            String strSearch = json.getString("search");
            JSONObject json_search = new JSONObject(strSearch);
            adSearchPlat = json_search.getString("adplat");
            adSearch_showchance = json_search.getInt("showchance");
            adSearchADType = json_search.getString("adtype");
            if(adSearchPlat.equals( "chuanshanjia")){
                adSearchPosID_chuanshanjia = json_search.getString("posid");
            }
            MyLog.i(TAG, "search "+strSearch);

            String strLogin = json.getString("login");
            JSONObject json_login = new JSONObject(strLogin);
            adLoginPlat = json_login.getString("adplat");
            adLogin_showchance = json_login.getInt("showchance");
            adLoginADType = json_login.getString("adtype");
            if(adLoginPlat.equals( "chuanshanjia")){
                adLoginPosID_chuanshanjia = json_login.getString("posid");
            }
            MyLog.i(TAG, "login "+strLogin);

            String strExport = json.getString("export");
            JSONObject json_export = new JSONObject(strExport);
            adExportPlat = json_export.getString("adplat");
            adExport_showchance = json_export.getInt("showchance");
            adExportADType = json_export.getString("adtype");
            if(adExportPlat.equals( "chuanshanjia")){
                adExportPosID_chuanshanjia = json_export.getString("posid");
            }
            MyLog.i(TAG, "export "+strExport);
        } catch (JSONException e) {
            MyLog.e(TAG,"handlePhoneADControl: JSONException");
            e.printStackTrace();
        }

    }

    /**
     * Server check that runs the platform's default X509 validation and then compares the leaf
     * certificate with a reference certificate bundled in the app's assets.
     */
    private class MyX509TrustManager implements X509TrustManager {

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            MyLog.e(TAG, "checkClientTrusted");
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            MyLog.e(TAG, "checkServerTrusted");
            if (chain == null) {
                throw new CertificateException("checkServerTrusted: X509Certificate array is null");
            }

            if (!(chain.length > 0)) {
                throw new CertificateException("checkServerTrusted: X509Certificate is empty");
            }

            if (!(null != authType && authType.equals("ECDHE_RSA"))) {
                throw new CertificateException("checkServerTrusted: AuthType is not ECDHE_RSA");
            }

            // Perform customary SSL/TLS checks
            try {
                // init with a null KeyStore loads the platform's default trusted roots. Every
                // returned manager must accept the chain, and a CertificateException from any of
                // them passes straight out, since only NoSuchAlgorithmException and
                // KeyStoreException are caught here.
                TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
                tmf.init((KeyStore) null);

                for (TrustManager trustManager : tmf.getTrustManagers()) {
                    ((X509TrustManager) trustManager).checkServerTrusted(chain, authType);
                }
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyStoreException e) {
                e.printStackTrace();
            }
            MyLog.e(TAG, "checkServerTrusted 1");

            // 读取assets中的证书，用于比对公钥、subject和issuer
            String publicKeyString = "";
            String publicKeySubjectName = "";
            String publicKeyIssuerName = "";

            try {
                // The reference certificate is read from the assets on every server check, so
                // replacing that asset changes which key, subject and issuer are accepted.
                CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                InputStream certInput = MyApplication.this.getAssets().open("www.colorriji.cn.zi.cer");
                X509Certificate assetCert = (X509Certificate) certFactory.generateCertificate(certInput);
                // The key is turned into hex of its encoded bytes read as a positive BigInteger;
                // both sides use the same conversion, so equal keys always give equal strings.
                publicKeyString = new BigInteger (1, assetCert.getPublicKey().getEncoded()).toString(16);
                publicKeySubjectName = assetCert.getSubjectDN().getName();
                publicKeyIssuerName =  assetCert.getIssuerDN().getName();

            } catch (IOException e) {
                MyLog.e(TAG, "IOException");
                e.printStackTrace();
            }

            MyLog.e(TAG, "checkServerTrusted 2");

            // Only chain[0], the server's own certificate, is compared with the reference; the
            // rest of the chain is left to the default validation above.
            X509Certificate cert = chain[0];
            PublicKey pbKey = cert.getPublicKey();
            String realPublicKey = new BigInteger (1, pbKey.getEncoded()).toString(16);
            if (!publicKeyString.equals(realPublicKey))
            {
                MyLog.e(TAG, "CertificateException 1");
                throw new CertificateException ("server's PublicKey is not equals to client's PublicKey");
            }

            // Subject and issuer are compared as exact distinguished-name text, so a certificate
            // with the same key but a differently written name still fails.
            if (!publicKeySubjectName.equals(cert.getSubjectDN().getName()))
            {
                MyLog.e(TAG, "CertificateException 2");
                throw new CertificateException ("server's subject is not equals to client's subject");
            }

            if (!publicKeyIssuerName.equals(cert.getIssuerDN().getName()))
            {
                MyLog.e(TAG, "CertificateException 3");
                throw new CertificateException ("server's issuser is not equals to client's issuser");
            }


            MyLog.e(TAG, "checkServerTrusted end");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            MyLog.e(TAG, "getAcceptedIssuers");
            return new X509Certificate[0];
        }

    }

}
