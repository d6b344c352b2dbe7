/*
 * Pulls the signed-in user's diaries and their media files from a server into the local database
 * and shows local, cloud and trash counts. Tapping sync logs in first if needed, then asks the
 * server for an index of diary ids and timestamps. Each diary missing or older locally is fetched
 * by webGetDiary, which stores it and asks webGetMedias for its media records. Those records are
 * saved, and a file that is absent or empty on disk is downloaded by webDownloaMedia through
 * writeFile; the diary text is then pointed at the new file and the path is reported back with
 * webUpdateMediaLocalPath. Replies arrive on OkHttp worker threads, so screen changes go through
 * runOnUiThread or the progress handler, while the shared request counter blocks a second sync.
 */
package com.dorvimex.riji.UI;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dorvimex.riji.MyApplication;
import com.dorvimex.riji.R;
import com.dorvimex.riji.Util.CommonUtil;
import com.dorvimex.riji.Util.MyLog;
import com.dorvimex.riji.Util.StringUtils;
import com.dorvimex.riji.dao.Diary;
import com.dorvimex.riji.dao.DiaryDao;
import com.dorvimex.riji.dao.DiaryIndex;
import com.dorvimex.riji.dao.DiaryTrashDao;
import com.dorvimex.riji.dao.Media;
import com.dorvimex.riji.dao.MediaDao;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that drives the download sync. Its request methods are chained, each reply starting the
 * next requests, so one tap may fan out into many concurrent calls that share the DAOs, the views
 * and the counter below.
 */
public class SyncActivity extends AppCompatActivity {
    private static final String TAG = "SyncActivity";

    /**
     * Application object that holds the user info, the login state, the server URLs, the shared
     * HTTP client and the cloud count fields this screen writes.
     */
    private MyApplication myApp;
    /**
     * Diary, trash and media DAOs are created once in initView and then used from the main thread
     * and from OkHttp callback threads alike.
     */
    private DiaryDao diaryDao;
    private DiaryTrashDao diaryTrashDao;
    private MediaDao mediaDao;
    /**
     * Status views looked up in initView; callbacks on worker threads change them only inside
     * runOnUiThread.
     */
    private TextView downloadhint, local, cloud, trash;
    /**
     * Number of requests still running, the login included. Read only by the sync button to refuse
     * a new start while it is above zero. Each request method counts itself in before it sends and
     * out once its reply or failure is handled, after the requests that reply starts have counted
     * themselves in, so a whole sync keeps it above zero until its last reply.
     */
    private final AtomicInteger bDownloaInProgress = new AtomicInteger();

    /**
     * Created in initView on the main thread, so its no-argument constructor binds it to the main
     * looper; writeFile posts download percentages to it from a worker thread.
     */
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, since every findViewById there reads views from
        // it.
        setContentView(R.layout.activity_sync);
        myApp = (MyApplication)getApplication();
        initView();

        // Shared flag on the application, set while this screen is created and cleared again in
        // onStop.
        myApp.downloading = true;
    }

    private void initView(){
        Toolbar toolbar = findViewById(R.id.toolbar_note);
        toolbar.setTitle("同步");
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The toolbar's up arrow just closes the screen, like the back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
               finish();
            }
        });

        // The DAOs have to exist before the count texts below are filled, because those texts
        // query them right away.
        diaryDao = new DiaryDao(this);
        diaryTrashDao = new DiaryTrashDao(this);
        mediaDao = new MediaDao(this);

        TextView syncstart = findViewById(R.id.syncstart);
        syncstart.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // The count also includes the cloud count request started when the screen opens,
                // so a tap is refused until that reply or failure has been handled.
                if (bDownloaInProgress.get() > 0){
                    new AlertDialog.Builder(SyncActivity.this)
                            .setTitle("")
                            .setMessage("正在下载中...")
                            .create()
                            .show();
                    return;
                }

                // A login is attempted only when not already logged in. It uses the stored
                // username and the password from getPasswordE. Android refuses network use on the
                // main thread, so the blocking login is sent from its own thread and its result is
                // handled back on the main thread, where the sync then starts.
                if (!myApp.getLogined()){
                    String username = myApp.gUserInfo.getUsername();
                    String password = myApp.gUserInfo.getPasswordE();
                    // Counted in on the main thread before the thread starts, so a second tap
                    // during the login sees a running request and is refused.
                    bDownloaInProgress.incrementAndGet();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // webSendLogin returns the raw reply body, or the text "NOK" for a
                            // failed or non-2xx call. "NOK" is not a JSON object, so it lands in
                            // the JSONException branch below and shows the same failure dialog as
                            // a non-OK retcode.
                            String retstr = webSendLogin(username, password);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The login is counted out before webGetAllDiarysIndex counts
                                    // itself in, so the count briefly drops to zero. Both steps
                                    // run on the main thread, where the click handler also runs,
                                    // so no tap can slip in between.
                                    bDownloaInProgress.decrementAndGet();
                                    // A screen closed meanwhile can no longer show a dialog.
                                    if (isDestroyed()) return;
                                    try {
                                        JSONObject res = new JSONObject(retstr);
                                        // A reply without a retcode key throws JSONException and
                                        // is handled like a failed login.
                                        if (!res.getString("retcode").equals("OK")) {
                                            new AlertDialog.Builder(SyncActivity.this)
                                                    .setTitle("")
                                                    .setMessage("登录失败，请重新登录")
                                                    .create()
                                                    .show();
                                            return;
                                        }
                                        // Marks the session as logged in, so later taps skip
                                        // straight to the index request.
                                        myApp.setLogined(true);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        new AlertDialog.Builder(SyncActivity.this)
                                                .setTitle("")
                                                .setMessage("登录失败，请重新登录")
                                                .create()
                                                .show();
                                        return;
                                    }

                                    // The sync starts only after a successful login; every failure
                                    // path above returns first.
                                    webGetAllDiarysIndex();
                                }
                            });
                        }
                    }).start();
                    return;
                }

                // Already logged in: the index request is sent directly from the click handler and
                // runs asynchronously.
                webGetAllDiarysIndex();


            }
        });

        ProgressBar progress = findViewById(R.id.progress);
        // Only messages with what == 1 are handled; arg1 carries the download percent that
        // writeFile computes.
        handler = new Handler(){
            public void handleMessage(Message msg){
                if (msg.what == 1){
                    progress.setProgress(msg.arg1);
                }
            }
        };

        local = findViewById(R.id.local);
        // Local counts are read once here and refreshed by the diary and media callbacks as rows
        // arrive.
        local.setText("本地日记"+diaryDao.getAllDiaryCount()+"条，含图片"+mediaDao.getAllPicsCount()+"，声音"+mediaDao.getAllAudiosCount());
        cloud = findViewById(R.id.cloud);
        // Without a network the cloud count is not requested, the cloud text stays as the layout
        // defines it, and the counter stays at zero.
        if (CommonUtil.isNetworkAvailable(SyncActivity.this))
            webGetDiaryCount();

        trash = findViewById(R.id.trash);
        trash.setText("垃圾桶："+diaryTrashDao.getAllTrashCount());

        TextView spaceLimit = (TextView) findViewById(R.id.spaceLimit);
        // The limit comes from the stored user info; it is only shown here and not checked against
        // the count.
        spaceLimit.setText("空间额度(云/本地)："+myApp.gUserInfo.getRijiTotalLimit()+"条日记");
        TextView spaceUsed = (TextView) findViewById(R.id.spaceUsed);
        // Used space is shown as the number of local diaries.
        spaceUsed.setText("已使用空间："+diaryDao.getAllDiaryCount()+"条日记");

        downloadhint = findViewById(R.id.downloadhint);
        // An empty username or "anonymous" only gets a red hint; the upgrade button is wired up
        // only for other usernames.
        if (TextUtils.isEmpty(myApp.gUserInfo.getUsername()) ||myApp.gUserInfo.getUsername().equals("anonymous")){
            downloadhint.setText("请注册登录，以使用免费云空间。");
            downloadhint.setTextColor(Color.RED);
        }else{

           TextView upgrade = (TextView) findViewById(R.id.upgrade);
            upgrade.setClickable(true);
            upgrade.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    // Opens the payment screen with no extras.
                    Intent it = new Intent(getApplicationContext(), PaymentActivity.class);
                    Bundle bundle = new Bundle();
                    startActivity(it);
                }
            });
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onStop(){
        // Cleared before super.onStop, so the flag is already false by the time the screen is no
        // longer visible.
        myApp.downloading = false;
        super.onStop();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        finish();
    }

    /**
     * Asks the server for every diary's global id and last-update time, then starts webGetDiary
     * for each diary that is missing locally or older. The returned list is filled by the callback
     * on a worker thread after this method has returned, so a caller normally receives it still
     * empty; both callers ignore it.
     */
    private List<DiaryIndex> webGetAllDiarysIndex(){
        // Counted in first; the catch at the end counts back out if building or enqueuing the call
        // throws.
        bDownloaInProgress.incrementAndGet();
        List<DiaryIndex> diaryIndexes = new ArrayList<DiaryIndex>();
        MyLog.i(TAG, "webGetAllDiaryIndex...");
        MultipartBody uploadBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)//多表单格式
                .addFormDataPart("username", myApp.gUserInfo.getUsername())
                .build();

        Request request = new Request.Builder()
                .url(myApp.gWeb_getalldiaryindex)
                .post(uploadBody)
                .removeHeader("User-Agent")//移除旧的
                .addHeader("User-Agent", CommonUtil.getUserAgent())
                .build();

        MyLog.i(TAG, "webGetAllDiaryIndex start2： ");

        try{
            // The shared client is created on first use and then reused by every request on this
            // screen.
            if (myApp.gokHttpClient == null){
                myApp.setokhttpclient();
            }
            myApp.gokHttpClient.newCall(request).enqueue(new okhttp3.Callback(){

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // An OkHttp body can be read only once, so it is read into a string here and
                    // the JSON is parsed from that copy.
                    String responseData = response.body().string();
                    MyLog.i(TAG, "onResponse：isSuccessful "+response.isSuccessful());
                    MyLog.i(TAG, "onResponse："+response.toString());
                    MyLog.LogLongPrint(TAG, "onResponse " + responseData);
                    // A non-2xx reply skips parsing and only reaches the count-out at the end.
                    if (response.isSuccessful()) {

                        try{
                            JSONObject rootObj =new JSONObject(responseData);
                            String retcode = rootObj.getString("retcode");

                            if (retcode.equals("OK")){

                                MyLog.i(TAG, "webGetAllDiaryIndex OK." );

                                // The index arrives as a string that holds a JSON array and is
                                // parsed a second time; each item's "fields" is likewise a JSON
                                // string parsed again below.
                                JSONArray alldiarysindexarray = new JSONArray(rootObj.getString("alldiarysindex"));
                                MyLog.i(TAG, "web alldiarysindexArray length: " + alldiarysindexarray.length() );

                                int replaceflag = 0;

                                for (int i=0;i<alldiarysindexarray.length();i++){
                                    JSONObject indexitem = alldiarysindexarray.getJSONObject(i);
                                    // "pk" is the diary's global id, the key used to match local
                                    // diaries by getDiaryByGlobalID.
                                    int riji_global_id = indexitem.getInt("pk");
                                    JSONObject fields = new JSONObject(indexitem.getString("fields"));
                                    int allupdate_ts =fields.getInt("allupdate_ts");

                                    DiaryIndex inditem = new DiaryIndex();
                                    inditem.set_riji_global_id(riji_global_id);
                                    inditem.set_allupdate_ts(allupdate_ts);
                                    diaryIndexes.add(inditem);

                                    MyLog.i(TAG, "webGetAllDiaryIndex get riji_global_id " + riji_global_id
                                            + ", allupdate_ts " + allupdate_ts );
                                }

                                // Comparison example: a local copy with allupdate_ts 100 and an
                                // index entry of 150 is fetched, an equal 150 is skipped, and a
                                // global id with no local row is always fetched.
                                for (DiaryIndex diaryIndex: diaryIndexes){
                                    Diary diary = diaryDao.getDiaryByGlobalID(diaryIndex.get_riji_global_id());
                                    if (diary == null || diary.get_allupdate_ts() < diaryIndex.get_allupdate_ts()){
                                        MyLog.i(TAG, "found web new diary, webGetDiary ");
                                        // Each call counts itself in before this callback counts
                                        // out below, so the sync stays marked as running until
                                        // every diary reply is handled.
                                        webGetDiary(diaryIndex.get_riji_global_id());
                                        replaceflag = 1;
                                    }
                                }

                                // Reached only when no diary in the index was newer or missing.
                                // This callback runs on an OkHttp worker thread, so the toast is
                                // shown on the main thread.
                                if (replaceflag == 0) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            CommonUtil.showToast(getApplicationContext(), "本地都已经存在，无需从云端下载。");
                                        }
                                    });
                                }


                            }else{
                                MyLog.i(TAG, "webGetAllDiaryIndex FAILED."+rootObj.getString("retcode"));
                            }

                        } catch (JSONException e) {
                            // A malformed item stops the loop at that point; the index items
                            // parsed before it are not checked, because the comparison loop is
                            // skipped as well.
                            e.printStackTrace();
                        }

                        // The body was already read into responseData; closing it here releases
                        // the connection.
                        response.body().close();
                    }
                    bDownloaInProgress.decrementAndGet();
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    MyLog.i(TAG, "response： onFailure");
                    e.printStackTrace();
                    // On a network failure no diary is fetched, and only the count is given back.
                    bDownloaInProgress.decrementAndGet();
                }
            });
        }catch (Exception e)
        {
            MyLog.i(TAG, "webGetAllDiaryIndex start3： ");
            e.printStackTrace();
            bDownloaInProgress.decrementAndGet();
        }
        return diaryIndexes;
    }

    /**
     * Fetches one diary by global id and stores it, inserting a new row or updating the local copy
     * with the same global id, then starts webGetMedias for it.
     */
    private void webGetDiary(int riji_global_id){
        // Counted in before the caller's callback counts out, which keeps the sync marked as
        // running.
        bDownloaInProgress.incrementAndGet();
        MyLog.i(TAG, "webGetDiary：riji_global_id is " + riji_global_id);
        MultipartBody uploadBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)//多表单格式
                .addFormDataPart("username", myApp.gUserInfo.getUsername())
                .addFormDataPart("riji_global_id",Integer.toString(riji_global_id))
                .build();

        Request request = new Request.Builder()
                .url(myApp.gWeb_getdiary)
                .post(uploadBody)
                .removeHeader("User-Agent")//移除旧的
                .addHeader("User-Agent", CommonUtil.getUserAgent())
                .build();

        MyLog.i(TAG, "webGetDiary start2： ");
        // Called from the index callback on a worker thread, so the hint is set on the main
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                downloadhint.setText("正在下载日记");
            }
        });

        try{
            if (myApp.gokHttpClient == null){
                myApp.setokhttpclient();
            }
            myApp.gokHttpClient.newCall(request).enqueue(new okhttp3.Callback(){

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseData = response.body().string();
                    MyLog.i(TAG, "webGetDiary onResponse："+response.isSuccessful());
                    MyLog.i(TAG, "webGetDiary onResponse："+response.toString());
                    MyLog.i(TAG, "webGetDiary 获取到的响应信息为： " + responseData);

                    MyLog.LogLongPrint(TAG, responseData);

                    if (response.isSuccessful()) {

                        try{
                            JSONObject rootObj =new JSONObject(responseData);
                            String retcode = rootObj.getString("retcode");

                            if (retcode.equals("OK")){

                                MyLog.i(TAG, "webGetDiary OK." );

                                // "diary" holds a JSON array as a string; every item in it is
                                // stored, not just the first.
                                JSONArray diaryarray = new JSONArray(rootObj.getString("diary"));
                                MyLog.i(TAG, "web webGetDiary length: " + diaryarray.length() );

                                for (int i=0;i<diaryarray.length();i++) {
                                    JSONObject diaryitem = diaryarray.getJSONObject(i);
                                    int riji_global_id = diaryitem.getInt("pk");
                                    JSONObject fields = new JSONObject(diaryitem.getString("fields"));

                                    Diary diary = new Diary();
                                    //使用者用户名判断
                                    String username = fields.getString("username");
                                    // An item whose username differs from the current user is
                                    // skipped, so another user's diary is never written locally.
                                    if (!myApp.gUserInfo.getUsername().equals(username)) continue;
                                    diary.set_riji_global_id(riji_global_id);
                                    diary.set_title(fields.getString("title"));
                                    diary.set_subtitle(fields.getString("subtitle"));
                                    diary.set_content(fields.getString("content"));
                                    diary.set_tag_1(fields.getString("tag_1"));
                                    diary.set_tag_2(fields.getString("tag_2"));
                                    diary.set_tag_3(fields.getString("tag_3"));
                                    // Each field is read with a strict getter, so a missing or
                                    // mistyped key throws JSONException and ends the loop for the
                                    // items still left in the reply.
                                    diary.set_create_time(fields.getLong("create_time"));
                                    diary.set_update_time(fields.getLong("update_time"));
                                    diary.set_top(fields.getBoolean("top"));
                                    diary.set_favorite(fields.getBoolean("favorite"));
                                    diary.set_latitude(fields.getDouble("latitude"));
                                    diary.set_longitude(fields.getDouble("longitude"));
                                    diary.set_city(fields.getString("city"));
                                    diary.set_location_text(fields.getString("location_text"));
                                    diary.set_weather(fields.getString("weather"));
                                    diary.set_step_number(fields.getInt("step_number"));
                                    diary.set_paper(fields.getString("paper"));
                                    diary.set_url(fields.getString("url"));
                                    diary.set_energy(fields.getString("energy"));
                                    diary.set_content_version(fields.getString("content_version"));

                                    // Both flags are set to true for a diary taken from the
                                    // server.
                                    diary.set_sync_needed(true);
                                    diary.set_synced(true);
                                    // Stored as the server sent it, so a later index compare finds
                                    // equal timestamps and skips this diary until the server's
                                    // value grows.
                                    diary.set_allupdate_ts(fields.getLong("allupdate_ts"));

                                    // The local id must be set before the extended row is written
                                    // and before media are fetched, because the media rows are
                                    // linked to it. An older local copy is updated in place.
                                    Diary older = diaryDao.getDiaryByGlobalID(riji_global_id);
                                    int id = older == null ? diaryDao.insertDiary(diary) : older.get_local_id();
                                    diary.set_local_id(id);
                                    if (older != null) diaryDao.updateDiary(diary);
                                    // The extended row is written for new and updated diaries
                                    // alike.
                                    diaryDao.insertUpdateDiary_ext(diary);

                                    MyLog.i(TAG, "webGetDiary onResponse diary content："+diary.get_content());

                                    // Passes the local id so the media rows point at the local
                                    // diary, and the global id so the server knows which diary's
                                    // media to return.
                                    webGetMedias(id, riji_global_id);

                                    // diary is a fresh object for each item, so each posted
                                    // runnable shows its own title.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            downloadhint.setText("下载日记成功: "+ diary.get_title());
                                            //更新界面的日记数量信息
                                            local.setText("本地日记"+diaryDao.getAllDiaryCount()+"条，含图片"+
                                                    mediaDao.getAllPicsCount()+"，声音"+mediaDao.getAllAudiosCount());

                                        }
                                    });
                                }

                            }else{
                                MyLog.i(TAG, "webGetAllDiaryIndex FAILED."+rootObj.getString("retcode"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        response.body().close();
                    }
                    // Counted out after webGetMedias has counted itself in for every stored diary.
                    bDownloaInProgress.decrementAndGet();
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    MyLog.i(TAG, "webGetDiary response： onFailure");
                    e.printStackTrace();
                    // On a network failure this diary and its media are left as they were.
                    bDownloaInProgress.decrementAndGet();
                }
            });
        }catch (Exception e)
        {
            MyLog.i(TAG, "webGetDiary start3： ");
            e.printStackTrace();
        }
    }

    /**
     * Fetches the media records of one diary, inserts or updates them locally, and downloads each
     * file that is missing or empty on disk.
     */
    private void webGetMedias(int riji_local_id, int riji_global_id){
        bDownloaInProgress.incrementAndGet();
        MyLog.i(TAG, "webGetMedias：riji_global_id is " + riji_global_id);
        MultipartBody uploadBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)//多表单格式
                .addFormDataPart("username", myApp.gUserInfo.getUsername())
                .addFormDataPart("riji_global_id",Integer.toString(riji_global_id))
                .build();

        Request request = new Request.Builder()
                .url(myApp.gWeb_getmedias)
                .post(uploadBody)
                .removeHeader("User-Agent")//移除旧的
                .addHeader("User-Agent", CommonUtil.getUserAgent())
                .build();

        MyLog.i(TAG, "webGetMedias start2： ");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Called from a worker thread, so the hint is changed on the main thread.
                downloadhint.setText("正在下载日记图片");
            }
        });

        try{
            if (myApp.gokHttpClient == null){
                myApp.setokhttpclient();
            }
            myApp.gokHttpClient.newCall(request).enqueue(new okhttp3.Callback(){

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseData = response.body().string();
                    MyLog.i(TAG, "onResponse："+response.isSuccessful());
                    MyLog.i(TAG, "onResponse："+response.toString());
                    MyLog.i(TAG, "获取到的响应信息为： " + responseData);

                    MyLog.LogLongPrint(TAG, responseData);

                    if (response.isSuccessful()) {

                        try{
                            JSONObject rootObj =new JSONObject(responseData);
                            String retcode = rootObj.getString("retcode");

                            if (retcode.equals("OK")){

                                MyLog.i(TAG, "webGetMedias OK." );

                                // "medias" is a JSON array sent as a string, like the diary reply.
                                JSONArray mediaarray = new JSONArray(rootObj.getString("medias"));
                                MyLog.i(TAG, "web webGetMedias length: " + mediaarray.length() );

                                for (int i=0;i<mediaarray.length();i++) {
                                    JSONObject mediaitem = mediaarray.getJSONObject(i);
                                    int media_global_id = mediaitem.getInt("pk");
                                    JSONObject fields = new JSONObject(mediaitem.getString("fields"));

                                    Media media = new Media();
                                    //使用者用户名判断
                                    String username = fields.getString("username");
                                    // Same per-user filter as for diaries; another user's media
                                    // row is skipped.
                                    if (!myApp.gUserInfo.getUsername().equals(username)) continue;

                                    // The local diary id comes from the caller, not from the
                                    // reply, because the server only knows the global id.
                                    media.set_riji_local_id(riji_local_id);
                                    media.set_riji_global_id(fields.getInt("riji_global_id"));
                                    media.set_type(fields.getString("type"));
                                    media.set_sizebyte(fields.getInt("sizebyte"));
                                    media.set_localpath_app(fields.getString("localpath_app"));
                                    media.set_localpath_cloud(fields.getString("localpath_cloud"));
                                    media.set_url(fields.getString("url"));

                                    media.set_synced(true);
                                    media.set_media_global_id(media_global_id);

                                    //更新媒体信息
                                    Media mediaquery = mediaDao.getMediaByMediaGlobalID(media_global_id);
                                    if (mediaquery == null){ //如果本地没有
                                        mediaDao.insertMedia(media);
                                        // The row is read back right after insert to learn its
                                        // local id, which webDownloaMedia needs to update the path
                                        // and the synced mark.
                                        media.set_local_id(mediaDao.getMediaByMediaGlobalID(media_global_id).get_local_id());
                                        //下载
                                        webDownloaMedia(media);
                                    }else{
                                        // The existing local id is kept so updateMedia and any
                                        // later download change the same row.
                                        media.set_local_id(mediaquery.get_local_id());
                                        mediaDao.updateMedia(media);

                                        //如果本地文件不存在或为空，则下载
                                        File file = new File(media.get_localpath_app());
                                        // The check uses localpath_app as the server sent it, so a
                                        // file the server lists under a path missing on this
                                        // device is downloaded again.
                                        if (!file.exists() || file.length() == 0) {
                                            MyLog.i(TAG, "media not exist, download from cloud " + media.get_localpath_app()
                                            + ", media_global_id " + media.get_media_global_id());
                                            //下载
                                            webDownloaMedia(media);
                                        }
                                    }

                                    // Refreshes the local counts after each media row, since a new
                                    // row changes the picture or audio count.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            //更新界面的日记数量信息
                                            local.setText("本地日记"+diaryDao.getAllDiaryCount()+"条，含图片"+
                                                    mediaDao.getAllPicsCount()+"，声音"+mediaDao.getAllAudiosCount());

                                        }
                                    });
                                }

                            }else{
                                MyLog.i(TAG, "webGetMedias FAILED."+rootObj.getString("retcode"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        response.body().close();
                    }
                    // Counted out after every download this reply started has counted itself in.
                    bDownloaInProgress.decrementAndGet();
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    MyLog.i(TAG, "webGetMedias response： onFailure");
                    e.printStackTrace();
                    bDownloaInProgress.decrementAndGet();
                }
            });
        }catch (Exception e)
        {
            MyLog.i(TAG, "webGetMedias start3： ");
            e.printStackTrace();
        }
    }

    /**
     * Downloads one media file, saves it through writeFile, records the saved path in the media
     * row and in the owning diary's text, and reports the path to the server.
     */
    private void webDownloaMedia(Media media){
        int media_global_id = media.get_media_global_id();
        MyLog.i(TAG, "webDownloaMedia：riji_global_id is " + media.get_riji_global_id() + ", media_global_id " +
                                media_global_id);
        // The check comes before the count-in, so a skipped media does not leave the count raised.
        if (media_global_id == -1){
            MyLog.i(TAG, "webDownloaMedia：invalid media_global_id " + media_global_id);
            return;
        }
        bDownloaInProgress.incrementAndGet();
        MultipartBody uploadBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)//多表单格式
                .addFormDataPart("username", myApp.gUserInfo.getUsername())
               .addFormDataPart("media_global_id",Integer.toString(media_global_id))
                .build();

        Request request = new Request.Builder()
                .url(myApp.gWeb_downloadmedia)
                .post(uploadBody)
                .removeHeader("User-Agent")//移除旧的
                .addHeader("User-Agent", CommonUtil.getUserAgent())
                .build();

        MyLog.i(TAG, "webDownloaMedia start2： ");

        try{
            if (myApp.gokHttpClient == null){
                myApp.setokhttpclient();
            }
            myApp.gokHttpClient.newCall(request).enqueue(new okhttp3.Callback(){

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    MyLog.i(TAG, "onResponse："+response.isSuccessful());

                    if (response.isSuccessful()) {
                        // Fallback name when no Content-Disposition header is present: the
                        // username plus the current time in whole seconds.
                        String filename = myApp.gUserInfo.getUsername() + "_" + (System.currentTimeMillis()/1000);
                        String dispositionheader = response.header("Content-Disposition");
                        if (dispositionheader != null && !dispositionheader.equals("")){
                            // Only the exact prefix "attachment;filename=" is removed:
                            // "attachment;filename=a.jpg" becomes "a.jpg", while a header written
                            // with a space after the semicolon is kept whole as the name.
                            filename = dispositionheader.replace("attachment;filename=", "");
                            MyLog.i(TAG, "webDownloaMedia filename is " + filename);
                        }

                        // writeFile returns null if the name leads outside the pictures folder or
                        // the write fails; then no row, diary or server update happens.
                        String urlpath = writeFile(response, filename);
                        if (urlpath != null){
                            //更新本地media表信息
                            media.set_localpath_app(urlpath);
                            media.set_synced(true);
                            //更新本地media 信息
                            mediaDao.update_localpath(media.get_local_id(), urlpath);
                            mediaDao.SetSynced(media.get_local_id());
                            //更新本地diary content信息
                            Diary diary = diaryDao.getDiaryByLocalID(media.get_riji_local_id());
                            if (diary != null){
                                // The diary text is rewritten by StringUtils.updateContent_local
                                // using the media's global id and the new path.
                                String newcontent = StringUtils.updateContent_local(diary.get_content(),
                                        media.get_media_global_id(), urlpath);
                                MyLog.i(TAG, "webDownloaMedia updateContent_local "+newcontent);
                                diary.set_content(newcontent);
                                // The diary's update time is set to now in seconds, and the synced
                                // mark is set to false after the content is saved.
                                diary.set_allupdate_ts(System.currentTimeMillis()/1000);

                                diaryDao.updateDiaryContent(diary);
                                diaryDao.update_synced(diary.get_local_id(), false);
                            }

                            //更新云端media表信息，主要是本地路径字段
                            webUpdateMediaLocalPath(media.get_media_global_id(), urlpath);

                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                downloadhint.setText("下载图片成功");
                            }
                        });
                    }

                    // Closed for 2xx and other replies alike, because the body is not read into a
                    // string in this method.
                    response.body().close();
                    bDownloaInProgress.decrementAndGet();
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    MyLog.i(TAG, "webDownloaMedia response： onFailure");
                    e.printStackTrace();
                    bDownloaInProgress.decrementAndGet();
                }
            });
        }catch (Exception e)
        {
            MyLog.i(TAG, "webDownloaMedia start3： ");
            e.printStackTrace();
        }
    }

    /**
     * Streams the reply body into the app's external pictures folder under the given name,
     * reporting progress to the handler, and returns the absolute path or null. The file is
     * written directly, so a failure partway leaves a partial file but still returns null.
     */
    private String writeFile(Response response, String fileName)
    {
        InputStream is = response.body().byteStream();
        File baseDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File file = new File(baseDir + "/" + fileName);
        MyLog.i(TAG, "writeFile "+file.getAbsolutePath());
        // Checked before any file is opened: a name such as "../x" resolves outside the folder, so
        // nothing is written and null is returned.
        if (!isInsideDir(baseDir, file)) {
            MyLog.i(TAG, "writeFile invalid filename " + fileName);
            return null;
        }
        FileOutputStream fos = null;
        boolean success = false;

        try {
            fos = new FileOutputStream(file);
            byte[] data = new byte[2048];
            int len;
            // contentLength is the size the server declared for the body; the percent below is
            // based on it.
            long fileSize = response.body().contentLength();
            long bytesRead = 0;
            int percent = 0;
            while ((len = is.read(data)) != -1) {
                fos.write(data, 0, len);
                bytesRead += len;

                // Worked example: a declared size of 10000 bytes after one 2048-byte read gives
                // 2048 / 10000 * 100 = 20.48, truncated to 20.
                percent = (int) ((bytesRead * 1.0f / fileSize * 100));
                MyLog.i(TAG, "writeFile "+percent+", fileSize" + fileSize);

                // Runs on an OkHttp thread, so the progress bar is only updated through the
                // main-thread handler, one message per read.
                Message message = handler.obtainMessage(1);
                message.arg1 = percent;
                handler.sendMessage(message);
            }
            fos.flush();
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Both streams are closed whatever happened; a failure while closing returns null even
            // after a complete write.
            try {
                if (is != null) {
                    is.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        // success is set only after the loop ends and flush completes, so any exception while
        // reading or writing returns null.
        if (!success) {
            return null;
        }
        MyLog.i(TAG, "下载成功");
        return file.getAbsolutePath();
    }

    /**
     * True only when file's canonical path lies strictly inside dir. The trailing separator
     * matters: with a base of /a/Pictures, the path /a/Pictures2/x does not start with
     * "/a/Pictures/" and is rejected, and so is dir itself. Canonical paths resolve ".." and links
     * first. An IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = new File(String.valueOf(dir)).getCanonicalPath();
            return file.getCanonicalPath().startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Fetches the cloud totals of diaries, pictures and audios, stores them on the application and
     * shows them. It marks the screen as fully synced when all three match the local counts.
     */
    private void webGetDiaryCount(){
        bDownloaInProgress.incrementAndGet();
        MyLog.i(TAG, "webGetDiaryCount...");
        MultipartBody uploadBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)//多表单格式
                .addFormDataPart("username", myApp.gUserInfo.getUsername())
                .build();

        Request request = new Request.Builder()
                .url(myApp.gWeb_getalldiarycount)
                .post(uploadBody)
                .removeHeader("User-Agent")//移除旧的
                .addHeader("User-Agent", CommonUtil.getUserAgent())
                .build();

        MyLog.i(TAG, "webGetDiaryCount start2： ");

        try{
            if (myApp.gokHttpClient == null){
                myApp.setokhttpclient();
            }
            myApp.gokHttpClient.newCall(request).enqueue(new okhttp3.Callback(){

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseData = response.body().string();
                    MyLog.i(TAG, "onResponse：isSuccessful "+response.isSuccessful());
                    MyLog.i(TAG, "onResponse："+response.toString());
                    MyLog.LogLongPrint(TAG, "onResponse " + responseData);
                    if (response.isSuccessful()) {

                        try{
                            JSONObject rootObj =new JSONObject(responseData);
                            String retcode = rootObj.getString("retcode");

                            if (retcode.equals("OK")){

                                int allDiarysCount= rootObj.getInt("allDiarysCount");
                                int allPicsCount= rootObj.getInt("allPicsCount");
                                int allAudiosCount= rootObj.getInt("allAudiosCount");
                                // Stored on the shared application object, where other code can
                                // read the last cloud totals.
                                myApp.gWebDiaryNumber = allDiarysCount;
                                myApp.gWebPicsNumber = allPicsCount;
                                myApp.gWebAudioNumber = allAudiosCount;

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        //更新界面的日记数量信息
                                        cloud.setText("云日记："+allDiarysCount+
                                                "，含图片："+allPicsCount+"，声音："+allAudiosCount);

                                        // Example: cloud 5 diaries, 3 pictures, 0 audios against
                                        // the same local counts sets the hint; any mismatch, or a
                                        // cloud total of 0 diaries, leaves the hint unchanged.
                                        if (allDiarysCount != 0 && allDiarysCount == diaryDao.getAllDiaryCount()
                                        && allPicsCount == mediaDao.getAllPicsCount()
                                        && allAudiosCount == mediaDao.getAllAudiosCount()){
                                            downloadhint.setText("已经完全同步");
                                        }

                                    }
                                });
                                MyLog.i(TAG, "webGetDiaryCount OK. 云日记："+allDiarysCount+
                                        "，含图片："+allPicsCount+"，声音："+allAudiosCount);


                            }else{
                                MyLog.i(TAG, "webGetDiaryCount FAILED."+rootObj.getString("retcode"));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        response.body().close();
                    }
                    // Counted out after the UI update has been posted; the local counts are
                    // compared on the main thread later.
                    bDownloaInProgress.decrementAndGet();
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    MyLog.i(TAG, "response： onFailure");
                    e.printStackTrace();
                    bDownloaInProgress.decrementAndGet();
                }
            });
        }catch (Exception e)
        {
            MyLog.i(TAG, "webGetDiaryCount start3： ");
            e.printStackTrace();
        }
    }

    /**
     * Tells the server where a downloaded media file now lives on this device. The reply is only
     * logged and changes nothing locally.
     */
    private void webUpdateMediaLocalPath(int media_global_id, String localpath){
        MyLog.i(TAG, "webUpdateMediaLocalPath...media_global_id is " + media_global_id
                + ", localpath is " + localpath);
        // A global id of 0 or a null path is not sent, and the return comes before the count-in,
        // so nothing is left counted.
        if (media_global_id == 0 || localpath == null){
            return;
        }
        bDownloaInProgress.incrementAndGet();
        MultipartBody uploadBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)//多表单格式
                .addFormDataPart("username", myApp.gUserInfo.getUsername())
                .addFormDataPart("media_global_id", Integer.toString(media_global_id))
                .addFormDataPart("localpath", localpath)
                .build();

        Request request = new Request.Builder()
                .url(myApp.gWeb_updateMediaLocalPath)
                .post(uploadBody)
                .removeHeader("User-Agent")//移除旧的
                .addHeader("User-Agent", CommonUtil.getUserAgent())
                .build();

        MyLog.i(TAG, "webUpdateMediaLocalPath start2： ");

        try{
            if (myApp.gokHttpClient == null){
                myApp.setokhttpclient();
            }
            myApp.gokHttpClient.newCall(request).enqueue(new okhttp3.Callback(){

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String responseData = response.body().string();
                    MyLog.i(TAG, "onResponse：isSuccessful "+response.isSuccessful());
                    MyLog.i(TAG, "onResponse："+response.toString());
                    MyLog.LogLongPrint(TAG, "onResponse " + responseData);
                    if (response.isSuccessful()) {

                        try{
                            JSONObject rootObj =new JSONObject(responseData);
                            String retcode = rootObj.getString("retcode");

                            // Success and failure are only logged; the caller does not wait for
                            // this result.
                            if (retcode.equals("OK")){

                               MyLog.i(TAG, "webUpdateMediaLocalPath OK.");

                            }else{
                                MyLog.i(TAG, "webUpdateMediaLocalPath FAILED."+rootObj.getString("retcode"));
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        response.body().close();
                    }
                    bDownloaInProgress.decrementAndGet();
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    MyLog.i(TAG, "response： onFailure");
                    e.printStackTrace();
                    bDownloaInProgress.decrementAndGet();
                }
            });
        }catch (Exception e)
        {
            MyLog.i(TAG, "webUpdateMediaLocalPath start3： ");
            e.printStackTrace();
        }
    }


    /**
     * Sends the login form and blocks until the reply arrives, so it must run off the main thread;
     * it is called only from the thread started by the sync button. It returns the reply body for
     * a 2xx answer, and "NOK" for any other status or exception. It does not touch the counter,
     * which the caller manages.
     */
    private String webSendLogin(String username, String password){
        MyLog.i(TAG, "webSendLogin...");
        MultipartBody uploadBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)//多表单格式
                .addFormDataPart("username", username)
                .addFormDataPart("password", password)
                .addFormDataPart("phonemaker", Build.MANUFACTURER)
                .addFormDataPart("phonemodel", Build.MODEL)
                .addFormDataPart("version", CommonUtil.getVersionName(this))
                .build();

        Request request = new Request.Builder()
                .url(myApp.gWeb_userlogin)
                .post(uploadBody)
                .removeHeader("User-Agent")//移除旧的
                .addHeader("User-Agent", CommonUtil.getUserAgent())
                .build();

            MyLog.i(TAG, "webSendLogin 2");

            try{
                if (myApp.gokHttpClient == null){
                    myApp.setokhttpclient();
                }

                // execute blocks the calling thread, unlike the enqueue calls used by the other
                // requests.
                Response response = myApp.gokHttpClient.newCall(request).execute();
                MyLog.i(TAG, "webSendLogin code "+response.code()+", response isSuccessful " + response.isSuccessful());
                // The body is read before the status check so it can be logged for non-2xx replies
                // too.
                String responseData = response.body().string();
                MyLog.LogLongPrint(TAG, responseData);

                // The body is closed on both paths before returning, since it has already been
                // read into responseData.
                if (response.isSuccessful()) {
                    response.body().close();
                    return responseData;
                }
                response.body().close();
            }catch (Exception e)
            {
                MyLog.i(TAG, "webSendLogin start3： ");
                e.printStackTrace();
            }

        // Also reached on an exception, for example when the server is unreachable.
        return "NOK";
    }
}
