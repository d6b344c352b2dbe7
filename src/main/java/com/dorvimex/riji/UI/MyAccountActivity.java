/*
 * Shows an account summary built in initView from MyApplication's user info and from local DAO
 * counts: avatar, names, level, local diary and trash counts, quota and ad-free expiry. When a
 * network is available, webGetDiaryCount fetches cloud counts asynchronously, stores them on the
 * application object and fills the cloud line on the UI thread. Clickable views open the profile,
 * login, payment and web policy screens. The login/logout view toggles on myApp.getLogined(): when
 * the user is logged in, a confirmation dialog leads to webUserLogout, which clears the login flag
 * and relabels the view on success. onResume refreshes that label, so a login done on another
 * screen shows up on return.
 */
package com.dorvimex.riji.UI;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.dorvimex.riji.MyApplication;
import com.dorvimex.riji.R;
import com.dorvimex.riji.UI.User.StartLoginActivity;
import com.dorvimex.riji.Util.CommonUtil;
import com.dorvimex.riji.Util.MyLog;
import com.dorvimex.riji.WebViewActivity;
import com.dorvimex.riji.dao.DiaryDao;
import com.dorvimex.riji.dao.DiaryTrashDao;
import com.dorvimex.riji.dao.MediaDao;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MyAccountActivity extends AppCompatActivity {
    private static final String TAG = "MyAccountActivity";
    /**
     * Holds the user info, endpoint URLs, login flag and shared OkHttp client that every method
     * here uses.
     */
    private MyApplication myApp;
    /**
     * The three DAOs are built in initView with this activity as context and queried only there,
     * so their counts are not refreshed on resume.
     */
    private DiaryDao diaryDao;
    private DiaryTrashDao diaryTrashDao;
    private MediaDao mediaDao;
    private TextView local;
    /**
     * Filled only by the webGetDiaryCount callback; without a network or on any failure it keeps
     * its layout text.
     */
    private TextView cloud;
    private TextView trash;
    private TextView adsfree;
    private TextView upgrade;
    /**
     * Its label is set from myApp.getLogined() in initView and onResume, and again by the logout
     * callback.
     */
    private TextView loginorlogout;
    private ImageView userPicture;
    private ProgressBar progress;
    /**
     * On a message whose what is 1, sets the progress bar to arg1; other what values are ignored.
     */
    private Handler handler;
    private ImageView more;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myaccount);
        myApp = (MyApplication) getApplication();

        initView();
    }

    private void initView() {
        Toolbar toolbar = this.findViewById(R.id.toolbar_note);
        toolbar.setTitle("我的账户");
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyAccountActivity.this.finish();
            }
        });

        diaryDao = new DiaryDao(this);
        diaryTrashDao = new DiaryTrashDao(this);
        mediaDao = new MediaDao(this);

        progress = findViewById(R.id.progress);
        // The no-argument Handler binds to the current thread's looper, which here is the main
        // thread because initView runs from onCreate.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    progress.setProgress(msg.arg1);
                }
            }
        };

        userPicture = findViewById(R.id.userPicture);
        MyLog.i(TAG, "getHeadimgurl " + myApp.gUserInfo.getHeadimgurl());

        // getHeadimgurl() is dereferenced before the emptiness check, so it must be non-null. A
        // value starting with "http" (https included) loads as a remote image; anything else is
        // treated as a local file path.
        if (myApp.gUserInfo.getHeadimgurl().startsWith("http")) {
            Glide.with(getApplicationContext()).load(myApp.gUserInfo.getHeadimgurl()).fitCenter()
                    .apply(RequestOptions.bitmapTransform(new RoundedCorners(30)))
                    .into(userPicture);
        } else {
            if (!TextUtils.isEmpty(myApp.gUserInfo.getHeadimgurl())) {
                File file = new File(myApp.gUserInfo.getHeadimgurl());
                // A missing local file leaves the ImageView with its layout image.
                if (file.exists()) {
                    RequestOptions options = new RequestOptions();
                    options.bitmapTransform(new RoundedCorners(10));
                    MyLog.i(TAG, "getHeadimgurl local image " + myApp.gUserInfo.getHeadimgurl());
                    // skipMemoryCache(true) bypasses Glide's memory cache, so a changed file at
                    // the same path shows its new content.
                    Glide.with(getApplicationContext()).load(myApp.gUserInfo.getHeadimgurl()).skipMemoryCache(true)
                            .apply(RequestOptions.bitmapTransform(new RoundedCorners(30)))
                            .into(userPicture);
                }
            }
        }

        TextView username = findViewById(R.id.username);
        username.setText("用户名: " + myApp.gUserInfo.getUsername());
        TextView alias = findViewById(R.id.alias);
        alias.setText("昵称: " + myApp.gUserInfo.getAlias());
        TextView usertype = findViewById(R.id.usertype);
        usertype.setText("用户等级: " + myApp.get_userTypeDisplay());

        local = findViewById(R.id.local);
        // The three DAO counts are queried synchronously on the main thread while the screen is
        // created.
        local.setText("本地日记"+ diaryDao.getAllDiaryCount() + "条，含图片"+ mediaDao.getAllPicsCount()+ "，声音" + mediaDao.getAllAudiosCount());

        cloud = findViewById(R.id.cloud);
        // The cloud request runs only when a network is reported available; otherwise no request
        // is made.
        if (CommonUtil.isNetworkAvailable(this)) {
            webGetDiaryCount();
        }

        trash = findViewById(R.id.trash);
        trash.setText("垃圾桶：" + diaryTrashDao.getAllTrashCount() );

        TextView spaceLimit = findViewById(R.id.spaceLimit);
        spaceLimit.setText("空间额度(云/本地)：" + myApp.gUserInfo.getRijiTotalLimit() +"条日记");
        TextView spaceUsed = findViewById(R.id.spaceUsed);
        // Shows the same local diary count as the local line, set against the quota above.
        spaceUsed.setText("已使用空间：" + diaryDao.getAllDiaryCount() + "条日记");

        adsfree = (TextView)findViewById(R.id.adsfree);
        // The expiry is in seconds, hence the comparison with currentTimeMillis()/1000. An expiry
        // equal to now counts as expired. For display it becomes milliseconds (1700000000 s
        // becomes 1700000000000 ms); the 1000L keeps that product in long arithmetic.
        if ( myApp.gUserInfo.getAdExpireTime() > (System.currentTimeMillis()/1000) ){
            adsfree.setText("免广告至：" + CommonUtil.time_long2str(myApp.gUserInfo.getAdExpireTime()* 1000L));
        }else {
            adsfree.setText("当前无免广告，请至会员管理处升级");
        }

        more = findViewById(R.id.more);
        more.setClickable(true);
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), MyProfileActivity.class);
                startActivity(intent);
            }
        });

        loginorlogout = findViewById(R.id.loginorlogout);

        loginorlogout.setClickable(true);
        if (myApp.getLogined()) {
            loginorlogout.setText("退出登录");
        }else {
            loginorlogout.setText("登录");
        }
        loginorlogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyLog.i(TAG, "getLogined " + myApp.getLogined());
                // Decides from the current login flag, not from the label text.
                if (myApp.getLogined()) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(MyAccountActivity.this);
                    dialog.setTitle("提示");
                    dialog.setMessage("退出登录将停止自动同步日记");
                    // Not cancelable, so only the buttons close the dialog; the null negative
                    // listener just dismisses it.
                    dialog.setCancelable(false);
                    dialog.setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The dialog closes at once, and the logout result arrives
                                    // later through the callback.
                                    webUserLogout();
                                }
                            });
                    dialog.setNegativeButton("取消", null);
                    dialog.create().show();
                } else {
                    // After a login on that screen, onResume relabels this view on return.
                    Intent intent = new Intent(getApplicationContext(), StartLoginActivity.class);
                    startActivity(intent);
                }
            }
        });

        upgrade = findViewById(R.id.upgrade);
        upgrade.setClickable(true);
        upgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), PaymentActivity.class);
                startActivity(intent);
            }
        });

        TextView showservice = findViewById(R.id.showservice);
        TextView showprivacy = findViewById(R.id.showprivacy);
        showservice.setClickable(true);
        showprivacy.setClickable(true);
        showservice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
                // WebViewActivity receives the page address and a type key as extras.
                intent.putExtra("homepage", "http://www.diaryapp.example/web/servicepolicy.html");
                intent.putExtra("homepagetype", "servicepolicy");
                startActivity(intent);
            }
        });
        showprivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), WebViewActivity.class);
                intent.putExtra("homepage","http://www.diaryapp.example/web/privacy.html");
                intent.putExtra("homepagetype", "privacy");
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        // Also runs right after onCreate, repeating initView's label; its real use is to catch a
        // login state changed on another screen.
        if (myApp.getLogined()) {
            loginorlogout.setText("退出登录");
        } else {
            loginorlogout.setText("登录");
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Posts only the username and, on retcode "OK", reads three integer counts from the JSON
     * reply.
     */
    private void webGetDiaryCount() {
        MyLog.i(TAG, "webGetDiaryCount...");
        MultipartBody body = new MultipartBody.Builder()
                .setType(MediaType.parse("multipart/form-data"))
                .addFormDataPart("username", myApp.gUserInfo.getUsername())
                .build();

        Request request = new Request.Builder()
                .url(myApp.gWeb_getalldiarycount)
                .post(body)
                .removeHeader("User-Agent")
                .addHeader("User-Agent", CommonUtil.getUserAgent())
                .build();

        MyLog.i(TAG, "webGetDiaryCount start2： ");
        try {
            if (myApp.gokHttpClient == null) {
                myApp.setokhttpclient();
            }
            myApp.gokHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onResponse(Call call, okhttp3.Response response) throws IOException {
                    String respString = response.body().string();
                    MyLog.i(TAG, "onResponse：isSuccessful " + response.isSuccessful());
                    MyLog.i(TAG, "onResponse：" + response.toString());
                    MyLog.LogLongPrint(TAG, "onResponse " + respString);
                    if (response.isSuccessful()) {
                        JSONObject jsonobject = null;
                        try {
                            jsonobject = new JSONObject(respString);
                            if (jsonobject.getString("retcode").equals("OK")) {
                                // A missing key throws JSONException before any assignment below,
                                // so the three application fields are updated together or not at
                                // all.
                                int allDiarysCount = jsonobject.getInt("allDiarysCount");
                                int allPicsCount = jsonobject.getInt("allPicsCount");
                                int allAudiosCount = jsonobject.getInt("allAudiosCount");
                                // The counts are stored on the application object, so they outlive
                                // this activity.
                                myApp.gWebDiaryNumber = allDiarysCount;
                                myApp.gWebPicsNumber = allPicsCount;
                                myApp.gWebAudioNumber = allAudiosCount;

                                // The three counts are locals captured by the Runnable, which
                                // writes the cloud line on the UI thread.
                                MyAccountActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        cloud.setText("云日记："+allDiarysCount+"，含图片："+allPicsCount+"，声音："+allAudiosCount);
                                    }
                                });

                                MyLog.i(TAG, "webGetDiaryCount OK. 云日记："+allDiarysCount+"，含图片："+allPicsCount+"，声音："+allAudiosCount);
                            } else {
                                // A non-OK retcode leaves the cloud line and the stored counts
                                // unchanged.
                                MyLog.i(TAG, "webGetDiaryCount FAILED." + jsonobject.getString("retcode"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // 不关闭可能会出现内存泄露
                        response.body().close();
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    MyLog.i(TAG, "response： onFailure");
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {
            // Catches only exceptions from building and enqueuing the call; callback errors are
            // handled inside the callbacks.
            MyLog.i(TAG, "webGetDiaryCount start3： ");
            e.printStackTrace();
        }
    }

    /**
     * Asks the server to log the user out and clears the local login flag only after a successful
     * reply with retcode "OK".
     */
    void webUserLogout(){
        MyLog.i(TAG, "webUserLogout...");
        MultipartBody body = new MultipartBody.Builder()
                .setType(MediaType.parse("multipart/form-data"))
                .addFormDataPart("username", myApp.gUserInfo.getUsername())
                .build();

        Request request = new Request.Builder()
                .url(myApp.gWeb_userLogout)
                .post(body)
                .removeHeader("User-Agent")
                .addHeader("User-Agent", CommonUtil.getUserAgent())
                .build();

        MyLog.i(TAG, "webUserLogout start2： ");
        try {
            if (myApp.gokHttpClient == null) {
                myApp.setokhttpclient();
            }
            myApp.gokHttpClient.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onResponse(Call call, okhttp3.Response response) throws IOException {
                    String respString = response.body().string();
                    MyLog.i(TAG, "onResponse：isSuccessful " + response.isSuccessful());
                    MyLog.i(TAG, "onResponse：" + response.toString());
                    MyLog.LogLongPrint(TAG, "onResponse " + respString);
                    if (response.isSuccessful()) {
                        JSONObject jsonobject = null;
                        try {
                            jsonobject = new JSONObject(respString);
                            if (jsonobject.getString("retcode").equals("OK")) {
                                // The toast and the views are changed on the UI thread
                                MyAccountActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        CommonUtil.showToast(MyAccountActivity.this, "成功退出登录");
                                        loginorlogout.setText("登录");
                                    }
                                });
                                // Runs on the OkHttp thread, possibly before the posted Runnable
                                // has relabelled the view. An HTTP or retcode failure skips it, so
                                // the user stays logged in locally.
                                myApp.setLogined(false);
                                MyLog.i(TAG, "webUserLogout setLogined OK.");
                            } else {
                                MyLog.i(TAG, "webUserLogout FAILED." + jsonobject.getString("retcode"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // 不关闭可能会出现内存泄露
                        response.body().close();
                    }
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    MyLog.i(TAG, "response： onFailure");
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {
            MyLog.i(TAG, "webUserLogout start3： ");
            e.printStackTrace();
        }
    }
}
