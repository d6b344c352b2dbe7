/*
 * Runs a bound background service that pushes unsynced diaries and media to a web server on a
 * fixed period and repairs local media against the server. A Timer task posts message 1 to
 * uploadHandler every sync_frequency seconds. Each tick returns early when autosync is off or the
 * user is empty or "anonymous"; otherwise it uploads media, uploads diaries, runs integrity checks
 * on synced diaries and re-downloads media whose file size is wrong. All requests are enqueued on
 * the application's shared OkHttp client, and their callbacks write to DiaryDao and MediaDao from
 * OkHttp threads. The in-flight id sets and a lock on the application object keep these callbacks
 * from duplicating uploads or losing content edits.
 */
package com.dorvimex.riji;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.dorvimex.riji.Util.CommonUtil;
import com.dorvimex.riji.Util.MyLog;
import com.dorvimex.riji.Util.StringUtils;
import com.dorvimex.riji.dao.Diary;
import com.dorvimex.riji.dao.DiaryDao;
import com.dorvimex.riji.dao.Media;
import com.dorvimex.riji.dao.MediaDao;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncService extends Service {
    private static final String TAG = "SyncService";
    private MyApplication myApp;
    /**
     * Replaced by a new Timer in setUpload_frequency, because a java.util.Timer that has been
     * cancelled cannot schedule again and would throw IllegalStateException.
     */
    private Timer uploadTimer = new Timer();
    /**
     * Created in onCreate; setBackgroundTimer and setUpload_frequency call cancel on it, so both
     * may be used only after onCreate has run.
     */
    private TimerTask uploadTask;
    private DiaryDao diaryDao;
    private MediaDao mediaDao;
    /**
     * Counts handler ticks for logging only; it goes up even on ticks that return early.
     */
    private int uploadCount = 0;
    /**
     * Tick period in seconds, turned into milliseconds when the timer is scheduled; 10 gives one
     * tick every 10000 ms.
     */
    private int sync_frequency = 10;
    /**
     * Local id of the last diary the integrity pass visited; it is handed to queryDBDiarySynced on
     * the next tick and seeded in onCreate.
     */
    private int preID = 0;
    // Local ids of the diaries and media whose upload still waits for its reply.
    private final Set<Integer> diariesUploading = Collections.synchronizedSet(new HashSet<Integer>());
    /**
     * Both sets are synchronized because ids are added on the handler's thread and removed in
     * OkHttp callbacks running on other threads.
     */
    private final Set<Integer> mediasUploading = Collections.synchronizedSet(new HashSet<Integer>());

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same LocalBinder, so all clients reach this one service instance.
        return mBinder;
    }

    private final IBinder mBinder = new LocalBinder();

    /**
     * Hands the service object itself to clients in the same process, so they can call
     * setUpload_frequency or setCallBack directly.
     */
    public class LocalBinder extends Binder {
        SyncService getService() {
            return SyncService.this;
        }
    }

    /**
     * Stops the periodic ticks without restarting them. Because the cancelled Timer cannot be
     * reused, only setUpload_frequency can start ticking again. Ticks already posted to the
     * handler still run unless removed, as onDestroy does.
     */
    public void setBackgroundTimer() {
        // 关闭定时器
        uploadTimer.cancel();
        uploadTask.cancel();
    }

    /**
     * Restarts ticking at a new period in seconds; the first tick runs at once (delay 0), and 30
     * gives a period of 30000 ms.
     */
    public void setUpload_frequency(int frequency){
        MyLog.i(TAG, "setUpload_frequency " + frequency);
        sync_frequency = frequency;
        // The old task and timer are cancelled before the new ones are made, so two timers never
        // post ticks side by side.
        uploadTask.cancel();
        uploadTimer.cancel();
        uploadTask = new TimerTask() {
            public void run() {
                Message message = new Message();
                message.what = 1;
                uploadHandler.sendMessage(message);
            }
        };
        uploadTimer = new Timer();
        // The cast to long makes the product be computed in long arithmetic, so a large value such
        // as 3,000,000 seconds does not overflow int when multiplied by 1000.
        uploadTimer.schedule(uploadTask, 0, (long)sync_frequency * 1000);
    }

    @Override
    public void onCreate() {
        MyLog.i(TAG, "onCreate start...");
        // The application object holds the settings, user info, endpoint URLs and the shared HTTP
        // client that every later step reads.
        myApp = (MyApplication)this.getApplication();
        MyLog.i(TAG, "onCreate autosync " + myApp.setting_autosync + ", setting_autologin " + myApp.setting_autologin);
        uploadTask = new TimerTask() {
            public void run() {
                Message message = new Message();
                message.what = 1;
                uploadHandler.sendMessage(message);
            }
        };
        // The first tick comes 3 s after creation, then every sync_frequency seconds. The timer
        // thread only posts a message; the work runs on the thread that owns uploadHandler.
        uploadTimer.schedule(uploadTask, 3000, sync_frequency * 1000);

        //创建数据库操作类
        diaryDao = new DiaryDao(this);
        // uploadHandler was created with the no-argument Handler constructor, so it uses the
        // looper of the thread that built the service, the same thread running onCreate. No tick
        // can therefore read diaryDao or mediaDao before these lines set them.
        mediaDao = new MediaDao(this);

        // Startup check of the diary with local id 0: it seeds preID and gets the same integrity
        // check as the periodic pass, under the same conditions of a non-zero global id and the
        // synced flag.
        Diary firstDiary = diaryDao.getDiaryByLocalID(0);
        if (firstDiary != null) {
            preID = firstDiary.get_local_id();
            if (firstDiary.get_riji_global_id() != 0 && firstDiary.get_synced()) {
                MyLog.i(TAG, "checkIntegerity diary local_id " + firstDiary.get_local_id() + ", title " + firstDiary.get_title());
                checkIntegerity(firstDiary);
            }
        }

        super.onCreate();
    }
    //初始化Handler
    Handler uploadHandler = new Handler() {
        // One sync tick. The steps run in a fixed order: media uploads, diary uploads, integrity
        // pass, media size check. Every network step only enqueues a request, so the tick returns
        // before any reply arrives.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            MyLog.i(TAG, "uploadHandler start..." + "uploadCount is " + uploadCount + ", " + CommonUtil.time_long2str(System.currentTimeMillis()));
            uploadCount += 1;

            // With autosync off the tick does nothing more, but uploadCount has already gone up.
            if (!myApp.setting_autosync) {
                return;
            }
            // Sync needs a real account: an empty username or the literal "anonymous" ends the
            // tick.
            if (TextUtils.isEmpty(myApp.gUserInfo.getUsername())
                    || myApp.gUserInfo.getUsername().equals("anonymous")) {
                return;
            }

            //upload media not yet synced
            List<Media> Medias2Upload = mediaDao.queryAllUnsynced();
            // Only media whose diary already has a server id are sent, since the upload form
            // carries riji_global_id. Media of a diary with id 0 wait until the diary's upload
            // reply copies the new id onto them through mediaDao.update_riji_global_id.
            if (Medias2Upload != null) {
                for (Media it : Medias2Upload) {
                    if (!(it.get_riji_global_id() == 0)) {
                        MyLog.i(TAG, "upload media: localpath_app is " + it.get_localpath_app());
                        webUploadMedia(it);
                    }
                }
            }

            //check if is there any diary need to upload, if so, upload the diary
            //get Diary list
            List<Diary> diaries2Upload = diaryDao.queryDBDiaryUnsynced();
            // Requests are only enqueued. A record is marked synced only in its response callback;
            // a record still in flight on the next tick is skipped by webUploadDiary, so it is not
            // sent again (a new diary would otherwise be created twice on the server).
            for (Diary it : diaries2Upload) {
                // A diary goes up when it has no server id yet (id 0, created as new) or when it
                // has one but is not synced. For example, id 12 with synced false is resent as an
                // update, while id 12 with synced true is left alone.
                if (it.get_riji_global_id() == 0 || !it.get_synced()) {
                    MyLog.i(TAG, "upload diary " + it.get_title());
                    webUploadDiary(it);
                }
            }

            //check integrity for diaries updated
            synchronized (myApp) {
                // Holding the application lock keeps this pass from reading diary content while an
                // upload or download reply is rewriting it under the same lock.
                List<Diary> diaries2CheckIntegrity = diaryDao.queryDBDiarySynced(preID);
                for (Diary it : diaries2CheckIntegrity) {
                    // preID advances over every returned diary, including those the condition
                    // below skips, so each one is passed over once per run of the query.
                    preID = it.get_local_id();
                    if (it.get_riji_global_id() != 0 && it.get_synced()) {
                        MyLog.i(TAG, "checkIntegerity diary local_id " + it.get_local_id() + ", title " + it.get_title());
                        checkIntegerity(it);
                    }
                }
            }

            //periodically check integrity of media
            if (!myApp.downloading) {
                // Skipped while myApp.downloading is set, so the size check does not run while
                // that flag is up.
                List<Media> Medias2Check = mediaDao.queryAllMedias();
                if (Medias2Check != null) {
                    for (Media it : Medias2Check) {
                        // A media row whose diary was deleted meanwhile has no diary to check.
                        Diary diary = diaryDao.getDiaryByLocalID(it.get_riji_local_id());
                        // Media are checked only when their diary still exists and reports
                        // get_sync_needed.
                        if (diary != null && diary.get_sync_needed()) {
                            //check if local file size matches
                            File file_media = new File(it.get_localpath_app());
                            long diary_media_length = it.get_sizebyte();
                            // File.length() gives 0 for a missing file. A media row recorded at
                            // 2048 bytes whose file is gone therefore mismatches and is fetched
                            // again.
                            if (file_media.length() != diary_media_length) {
                                //download the media again
                                MyLog.i(TAG, "media size unmatch: localpath_app is " + it.get_localpath_app());
                                MyLog.i(TAG, "media size unmatch: local is " + file_media.length() + ", cloud is " + diary_media_length);
                                // This only changes the object handed to the download; the table
                                // is updated by the mediaDao calls in the download reply.
                                it.set_synced(false);
                                webDownloaMedia(it);
                            }
                            //check if media_global_id valid
                            if (it.get_media_global_id() == -1) {
                                // A global id of -1 marks media not yet known to the server.
                                // webDownloaMedia returns at once for it, so instead the server's
                                // list for the diary is fetched to fill in ids and rows.
                                MyLog.i(TAG, "invalid media_global_id " + it.get_media_global_id());
                                webGetMediasList(it.get_riji_local_id(), it.get_riji_global_id());
                            }
                        }
                    }
                }
            }
        }
    };

    public void setCallBack(SyncServiceCallback callback) {
        // The callback lives in a static field, so it is shared by all service instances, stays
        // set after the service is destroyed, and is replaced by each new call.
        SyncService.serviceCallBack = callback;
        MyLog.e("MyService", "回调注册成功");
    }

    @Override
    public void onDestroy() {
        MyLog.i(TAG, "Sync Service onDestroy.");
        // No tick may run against a destroyed service.
        setBackgroundTimer();
        // Removes ticks the timer posted before it was cancelled, so none runs after
        // super.onDestroy.
        uploadHandler.removeMessages(1);
        super.onDestroy();
    }

    /**
     * Read and invoked inside OkHttp callbacks, so the registered callback runs on an OkHttp
     * thread, not on the main thread.
     */
    static SyncServiceCallback serviceCallBack;

    /**
     * Builds a multipart form with the file and its metadata and enqueues it. The return value is
     * null on every path; the outcome is seen only in the callback's database writes.
     */
    private String webUploadMedia(final Media media) {
        MyLog.i(TAG, "webUploadMedia：" + "local_id is " + media.get_local_id() + ", riji_global_id is " + media.get_riji_global_id() + ", localpath_app is " + media.get_localpath_app() + ", media_global_id " + media.get_media_global_id());

        File objFile = new File(media.get_localpath_app());
        // A missing or empty file is not sent; the media stays unsynced and is tried again on
        // every tick.
        if (!objFile.exists() || objFile.length() == 0){
            MyLog.i(TAG, "webUploadMedia：file not exist or file length is 0. " + media.get_localpath_app());
            return null;
        }

        RequestBody pic = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded;charset=utf-8"),
                objFile);

        // Server-side file name is "<username>_<current millis>.<type>", so two uploads of the
        // same file get different names.
        String filename = myApp.gUserInfo.getUsername() + "_" + System.currentTimeMillis() + "." + media.get_type();
        MyLog.i(TAG, "webUploadMedia start1： ");
        RequestBody requestBodyUpload = new MultipartBody.Builder()
                .setType(MediaType.parse("multipart/form-data"))
                .addFormDataPart("username", myApp.gUserInfo.getUsername())
                .addFormDataPart("riji_global_id", Integer.toString(media.get_riji_global_id()))
                .addFormDataPart("media_global_id", Integer.toString(media.get_media_global_id()))
                .addFormDataPart("type", media.get_type())
                .addFormDataPart("sizebyte", Long.toString(media.get_sizebyte()))
                .addFormDataPart("localpath", media.get_localpath_app())
                .addFormDataPart("mediafile", filename, pic)
                .build();

        final Request requestUpload = new Request.Builder()
                .url(myApp.gWeb_upmedia)
                .post(requestBodyUpload)
                .removeHeader("User-Agent")
                .addHeader("User-Agent", CommonUtil.getUserAgent())
                .build();

        String responseValue = null;
        MyLog.i(TAG, "webUploadMedia start2： ");
        // Set.add returns false when this media id is already waiting for a reply, and then
        // nothing is sent. The check comes after the request is built but before it is enqueued.
        if (!mediasUploading.add(media.get_local_id())) {
            return null;
        }

        try {
            // The shared client is created lazily by the application on first use.
            if (myApp.gokHttpClient == null) {
                myApp.setokhttpclient();
            }
            MyLog.i(TAG, "webUploadMedia start3： ");
            myApp.gokHttpClient.newCall(requestUpload).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    MyLog.i(TAG, "onResponse： onFailure");
                    e.printStackTrace();
                    mediasUploading.remove(media.get_local_id());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String reply = response.body().string();
                    MyLog.i(TAG, "onResponse：isSuccessful " + response.isSuccessful());
                    MyLog.i(TAG, "onResponse：" + response.toString());
                    MyLog.LogLongPrint(TAG, "onResponse " + reply);

                    // A non-2xx status or a retcode other than "OK" leaves the media unsynced, so
                    // the next tick sends it again.
                    if (response.isSuccessful()) {
                        try {
                            JSONObject json = new JSONObject(reply);
                            if (json.getString("retcode").equals("OK")) {
                                MyLog.i(TAG, "upload media OK.");
                                // get media url, set media_global_id in MediaTable, update diary in DiaryTable
                                String localpath_cloud = json.getString("url");
                                // getString and getInt throw JSONException when a key is missing;
                                // that lands in the catch below, and the media stays unsynced.
                                int media_global_id = json.getInt("media_global_id");
                                // Order on success: record the server id, replace the local path
                                // in the diary content with the cloud url, then push the new
                                // content. Media is marked synced last. Replies for several media
                                // of one diary can run at once on OkHttp threads: id and content
                                // are written under one lock, which the integrity pass also takes,
                                // so no change is lost and no id is seen without its tag.
                                synchronized (myApp) {
                                    mediaDao.update_media_global_id(media.get_local_id(), media_global_id);

                                    //update diary in DiaryTable
                                    Diary diary = diaryDao.getDiaryByLocalID(media.get_riji_local_id());
                                    if (diary != null) {
                                        // updateContent rewrites the diary HTML, replacing the
                                        // media's local path with the cloud URL and using the new
                                        // global id.
                                        String newdiarycontent = StringUtils.updateContent(diary.get_content(), media_global_id, media.get_localpath_app(), localpath_cloud);
                                        diary.set_content(newdiarycontent);
                                        // allupdate_ts is kept in whole seconds, not milliseconds.
                                        long currentTimeStamp = System.currentTimeMillis()/1000;
                                        diary.set_allupdate_ts(currentTimeStamp);
                                        diaryDao.updateDiaryContent(diary);
                                        //upload changed diary content to web
                                        diaryDao.update_synced(diary.get_local_id(), false);
                                        // The diary is marked unsynced first, so if this content
                                        // push fails the next tick resends the whole diary through
                                        // webUploadDiary. A reply of "OK" sets it synced again.
                                        webUploadDiaryContent(diary.get_local_id(), diary.get_riji_global_id(), newdiarycontent, diary.get_allupdate_ts());
                                    }
                                }

                                // Synced and URL are written after the lock is released; they
                                // touch only the media row.
                                mediaDao.SetSynced(media.get_local_id());
                                mediaDao.SetUrl(media.get_local_id(), localpath_cloud);

                                if (serviceCallBack != null) {
                                    MyLog.e("SyncService", "upload media success.");
                                    serviceCallBack.callback("后台同步...");
                                }
                            } else {
                                MyLog.i(TAG, "webUploadMedia FAILED." + json.getString("retcode"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // The in-flight mark is cleared only after the database writes, so the next
                    // tick's unsynced query already sees the result before this id may be sent
                    // again.
                    mediasUploading.remove(media.get_local_id());
                    // The body was already read by string(); closing again is harmless and frees
                    // the connection on every path that reaches here.
                    response.body().close();
                }
            });
        } catch(Exception e){
            MyLog.i(TAG, "webUploadMedia start3： ");
            e.printStackTrace();
        }

        return responseValue;
    }

    /**
     * Sends every diary field as multipart text. A riji_global_id of 0 asks for a new server
     * diary; booleans go as 1 or 0 and numbers in decimal text.
     */
    private void webUploadDiary(final Diary diary) {
        MyLog.i(TAG, "webUploadDiary：local_id is " + diary.get_local_id() + ", riji_global_id is " + diary.get_riji_global_id() + ", title is " + diary.get_title());
        RequestBody requestBodyUpload = null;
        requestBodyUpload = new MultipartBody.Builder()
                .setType(MediaType.parse("multipart/form-data"))
                .addFormDataPart("username", myApp.gUserInfo.getUsername())
                .addFormDataPart("riji_global_id", Integer.toString(diary.get_riji_global_id()))
                .addFormDataPart("title", diary.get_title())
                .addFormDataPart("subtitle", diary.get_subtitle())
                .addFormDataPart("content", diary.get_content())
                .addFormDataPart("tag_1", diary.get_tag_1())
                .addFormDataPart("tag_2", diary.get_tag_2())
                .addFormDataPart("tag_3", diary.get_tag_3())
                .addFormDataPart("create_time", Long.toString(diary.get_create_time()))
                .addFormDataPart("update_time", Long.toString(diary.get_update_time()))
                .addFormDataPart("top", Integer.toString(diary.get_top()?1:0))
                .addFormDataPart("favorite", Integer.toString(diary.get_favorite()?1:0))
                .addFormDataPart("latitude", Double.toString(diary.get_latitude()))
                .addFormDataPart("longitude", Double.toString(diary.get_longitude()))
                .addFormDataPart("city", diary.get_city())
                .addFormDataPart("location_text", diary.get_location_text())
                .addFormDataPart("weather", diary.get_weather())
                .addFormDataPart("step_number", Integer.toString(diary.get_step_number()))
                .addFormDataPart("paper", diary.get_paper())
                .addFormDataPart("energy", diary.get_energy())
                .addFormDataPart("allupdate_ts", Long.toString(diary.get_allupdate_ts()))
                .addFormDataPart("content_version", diary.get_content_version())
                .build();
        final Request requestUpload = new Request.Builder()
                .url(myApp.gWeb_updiary)
                .post(requestBodyUpload)
                .removeHeader("User-Agent")
                .addHeader("User-Agent", CommonUtil.getUserAgent())
                .build();
        MyLog.i(TAG, "webUploadDiary start2:");
        // Same in-flight guard as for media: a diary still waiting for its reply is not enqueued
        // twice.
        if (!diariesUploading.add(diary.get_local_id())) {
            return;
        }
        try {
            if(myApp.gokHttpClient == null) {
                myApp.setokhttpclient();
            }
            myApp.gokHttpClient.newCall(requestUpload).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    MyLog.i(TAG, "response： onFailure");
                    e.printStackTrace();
                    diariesUploading.remove(diary.get_local_id());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String reply = response.body().string();
                    MyLog.i(TAG, "webUploadDiary onResponse：isSuccessful " + response.isSuccessful());
                    MyLog.i(TAG, "webUploadDiary onResponse：" + response.toString());
                    MyLog.LogLongPrint(TAG, "webUploadDiary " + reply);

                    if (response.isSuccessful()) {
                        try {
                            JSONObject json = new JSONObject(reply);
                            if (json.getString("retcode").equals("OK")) {
                                MyLog.i(TAG, "upload diary OK.");
                                // get riji_global_id, update diary in DiaryTable and media in Media Table
                                int riji_global_id = json.getInt("riji_global_id");
                                // Order matters: the server id and synced flag are stored first,
                                // then the URL, then the id is copied to the diary's media rows.
                                // That copy is what lets the media upload step send them on the
                                // next tick.
                                diaryDao.update_riji_global_id(diary.get_local_id(), riji_global_id);
                                diaryDao.update_synced(diary.get_local_id(), true);
                                diaryDao.update_url(diary.get_local_id(), json.getString("url"));
                                mediaDao.update_riji_global_id(diary.get_local_id(), riji_global_id);
                                MyLog.e("Handler", "111");
                                if (serviceCallBack != null) {
                                    MyLog.e("SyncService", "upload diary success.");
                                    serviceCallBack.callback("后台同步...");
                                }
                            } else {
                                MyLog.i(TAG, "upload diary FAILED." + json.getString("retcode"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    diariesUploading.remove(diary.get_local_id());
                    response.body().close();
                }
            });
        }
        catch(Exception e){
            MyLog.i(TAG, "webUploadDiary start3： ");
            e.printStackTrace();
        }
    }

    /**
     * Pushes only the content and timestamp of a diary that already has a server id. It has no
     * in-flight guard and is called only from the media upload reply.
     */
    private void webUploadDiaryContent(final int local_id, final int riji_global_id, final String content, long allupdate_ts) {
        MyLog.i(TAG, "webUploadDiaryContent：riji_global_id is " + riji_global_id);
        RequestBody requestBodyUploadDiaryContent = null;
        requestBodyUploadDiaryContent = new MultipartBody.Builder()
                .setType(MediaType.parse("multipart/form-data"))
                .addFormDataPart("username", myApp.gUserInfo.getUsername())
                .addFormDataPart("riji_global_id", Integer.toString(riji_global_id))
                .addFormDataPart("content", content)
                .addFormDataPart("allupdate_ts", Long.toString(allupdate_ts))
                .build();
        final Request requestUploadDiaryContent = new Request.Builder()
                .url(myApp.gWeb_updiary_content)
                .post(requestBodyUploadDiaryContent)
                .removeHeader("User-Agent")
                .addHeader("User-Agent", CommonUtil.getUserAgent())
                .build();
        MyLog.i(TAG, "webUploadDiaryContent start2： ");
        try {
            if(myApp.gokHttpClient == null) {
                myApp.setokhttpclient();
            }
            myApp.gokHttpClient.newCall(requestUploadDiaryContent).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, final IOException e) {
                    MyLog.i(TAG, "response： onFailure");
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String reply = response.body().string();
                    MyLog.i(TAG, "onResponse：" + response.isSuccessful());
                    MyLog.i(TAG, "onResponse：" + response.toString());
                    MyLog.i(TAG, "获取到的响应信息为： " + reply);
                    MyLog.LogLongPrint(TAG, reply);

                    if (response.isSuccessful()) {
                        try {
                            JSONObject json = new JSONObject(reply);
                            if (json.getString("retcode").equals("OK")) {
                                MyLog.i(TAG, "uploadDiaryContent OK.");
                                // Marks the diary synced only on "OK"; any failure keeps the
                                // unsynced flag the caller set, leaving the full upload path to
                                // retry.
                                diaryDao.SetSynced(local_id);
                            } else {
                                MyLog.i(TAG, "uploadDiaryContent FAILED." + json.getString("retcode"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    response.body().close();
                }
            });
        } catch(Exception e){
            MyLog.i(TAG, "webUploadDiaryContent start3： ");
            e.printStackTrace();
        }
    }

    public boolean isNetworkAvailable() {
        // True when at least one network is both available and connected; false when the list is
        // null or any exception occurs.
        boolean bisConnFlag = false;
        ConnectivityManager conManager = null;
        NetworkInfo network[] = null;
        try {
            conManager = (ConnectivityManager) this
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            network = conManager.getAllNetworkInfo();
            if (network == null)
                return bisConnFlag;
            for (int i = 0; i < network.length; i++) {
                if (network[i].isAvailable() && network[i].isConnected())
                    bisConnFlag = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bisConnFlag;
    }

    public boolean isWifiAvailable() {
        // True only for a Wi-Fi network that is available and connected; a missing Wi-Fi entry or
        // an exception gives false.
        boolean bisConnFlag = false;
        ConnectivityManager conManager = null;
        NetworkInfo network = null;
        try {
            conManager = (ConnectivityManager) this
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            network = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (network != null && network.isAvailable()
                    && network.isConnected())
                bisConnFlag = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bisConnFlag;
    }

    public boolean isMobileAvailable() {
        // Same test as isWifiAvailable, for the mobile data network.
        boolean bisConnFlag = false;
        ConnectivityManager conManager = null;
        NetworkInfo network = null;
        try {
            conManager = (ConnectivityManager) this
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            network = conManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (network != null && network.isAvailable()
                    && network.isConnected())
                bisConnFlag = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bisConnFlag;
    }

    // 获取程序名字
    public static String getAppName(Context context) {
        // Reads the application label resource; any failure, including a missing label, yields the
        // empty string.
        String name = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    context.getPackageName(), 0);
            int labelRes = packageInfo.applicationInfo.labelRes;
            name = context.getResources().getString(labelRes);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return name;
    }

    private void webDownloaMedia(final Media media) {
        MyLog.i(TAG, "webDownloaMedia：riji_global_id is " + media.get_riji_global_id() + ", media_global_id " + media.get_media_global_id());
        // A media without a server id cannot be requested, so nothing is sent.
        if (media.get_media_global_id() == -1) {
            MyLog.i(TAG, "webDownloaMedia：invalid media_global_id " + media.get_media_global_id());
            return;
        }
        RequestBody requestBodyDownload = null;
        requestBodyDownload = new MultipartBody.Builder()
                .setType(MediaType.parse("multipart/form-data"))
                .addFormDataPart("username", myApp.gUserInfo.getUsername())
                .addFormDataPart("media_global_id", Integer.toString(media.get_media_global_id()))
                .build();

        final Request requestDownload = new Request.Builder()
                .url(myApp.gWeb_downloadmedia)
                .post(requestBodyDownload)
                .removeHeader("User-Agent")
                .addHeader("User-Agent", CommonUtil.getUserAgent())
                .build();

        MyLog.i(TAG, "webDownloaMedia start2： ");
        //download cloud file, then update media and diary records
        try {
            if(myApp.gokHttpClient == null) {
                myApp.setokhttpclient();
            }
            myApp.gokHttpClient.newCall(requestDownload).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    MyLog.i(TAG, "webDownloaMedia response： onFailure");
                    e.printStackTrace();
                }
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    MyLog.i(TAG, "webDownloaMedia onResponse：" + response.isSuccessful());
                    if(response.isSuccessful())
                    {
                        // Fallback file name "<username>_<seconds>", used when the reply has no
                        // Content-Disposition header.
                        String file_name = myApp.gUserInfo.getUsername() + "_" + System.currentTimeMillis() / 1000;
                        final String disposition = response.header("Content-Disposition");
                        if (!TextUtils.isEmpty(disposition) && !disposition.equals("")) {
                            // Only the exact prefix "attachment;filename=" is removed, so
                            // "attachment;filename=a.jpg" gives "a.jpg". Any other text stays in
                            // the name, and writeFile rejects names that resolve outside its
                            // directory.
                            file_name = disposition.replace("attachment;filename=", "");
                            MyLog.i(TAG, "webDownloaMedia filename is " + file_name);
                        }
                        String localpath_app = writeFile(response, file_name);
                        // A null path means the name was rejected or the write failed; the
                        // database is left untouched and the next size check tries again.
                        if (localpath_app != null) {
                            //update db status
                            media.set_localpath_app(localpath_app);
                            media.set_synced(true);
                            // The new path is stored before the row is marked synced, so a synced
                            // row never points at the old file.
                            mediaDao.update_localpath(media.get_local_id(), localpath_app);
                            mediaDao.SetSynced(media.get_local_id());

                            // Replies for several media of one diary can run at once on OkHttp
                            // threads, so the content is read and written under one lock.
                            synchronized (myApp) {
                                //update diary in DiaryTable
                                Diary diary = diaryDao.getDiaryByLocalID(media.get_riji_local_id());
                                if (diary != null) {
                                    // updateContent_local puts the new local path back into the
                                    // content, keyed by the media's global id.
                                    String newdiarycontent = StringUtils.updateContent_local(diary.get_content(), media.get_media_global_id(), localpath_app);
                                    MyLog.i(TAG, "webDownloaMedia updateContent_local " + newdiarycontent);
                                    diary.set_content(newdiarycontent);
                                    long currentTimeStamp = System.currentTimeMillis()/1000;
                                    diary.set_allupdate_ts(currentTimeStamp);
                                    diaryDao.updateDiaryContent(diary);
                                    // The rewritten content is marked unsynced, so the next tick
                                    // uploads the diary again.
                                    diaryDao.update_synced(diary.get_local_id(), false);
                                }
                            }
                        }
                    }
                    // The body is closed whether the status was a success or not; a body left open
                    // keeps its connection busy.
                    response.body().close();
                }
            });
        }
        catch(Exception e){
            MyLog.i(TAG, "webDownloaMedia start3： ");
            e.printStackTrace();
        }
    }

    /**
     * Streams the response body into the app's external Pictures directory and returns the file's
     * absolute path, or null when the name is rejected, writing fails or closing fails.
     */
    private String writeFile(Response response, String filename) {
        InputStream is = null;
        byte[] buf = new byte[2048];
        int len = 0;
        FileOutputStream fos = null;
        boolean finished = false;

        is = response.body().byteStream();
        // 储存下载文件的目录
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);

        // 新建File对象，path为上面的目录，name为文件名
        File file = new File(dir + "/" + filename);

        MyLog.i(TAG, "writeFile " + file.getAbsolutePath());
        // The name comes from a server header, so the target is checked to lie inside the
        // directory before any file is opened for writing.
        if (!isInsideDir(dir, file)) {
            MyLog.i(TAG, "writeFile invalid filename " + filename);
            return null;
        }

        try {
            fos = new FileOutputStream(file);
            // temp用于获取进度
            long fileSize = response.body().contentLength();
            long temp = 0;
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);

                temp += len;
                int percent = (int)((temp*1.0f/fileSize)*100);
                MyLog.i(TAG, "writeFile " + percent + ", fileSize" + fileSize);
            }

            fos.flush();
            // Set only after the whole stream has been copied and flushed, so an exception
            // mid-copy makes the method return null.
            finished = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // a failed close counts as a failed download
                return null;
            }
        }

        if (!finished) {
            return null;
        }
        MyLog.i(TAG, "下载成功");
        return file.getAbsolutePath();
    }

    /**
     * Compares canonical paths, which resolve ".." and links. The separator is appended to the
     * base, so with base "/x/Pictures" a target "/x/Pictures2/a" does not match, and
     * "/x/Pictures/../a" resolves outside and gives false; an IOException also gives false.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = new File(String.valueOf(dir)).getCanonicalPath();
            String target = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Removes media rows that the diary content no longer references, for jpeg, jpg, png and amr;
     * other types are only logged. Unuploaded media (id -1) are looked up by local path. Uploaded
     * ones are looked up by attribute: id 57 must appear as the text ` img_gid="57"`, or `
     * audio_gid="57"` for amr, with the leading space. A row is deleted locally first, and the
     * server copy is deleted too only when the row was synced.
     */
    void checkIntegerity(Diary diary) {
        List<Media> Medias2Check = mediaDao.getRijiAllMedias(diary.get_local_id());
        for (Media it : Medias2Check) {
            MyLog.i(TAG, "checkIntegerity, media type is " + it.get_type());
            if (it.get_type().equals("jpeg") || it.get_type().equals("jpg") || it.get_type().equals("png")) {
                if (it.get_media_global_id() == -1) {//not uploaded yet
                    if (!diary.get_content().contains(it.get_localpath_app())) {
                        mediaDao.deleteMedia(it.get_local_id(), it.get_localpath_app());
                        if (it.get_synced()) {
                            webDeleteMedia(it);
                        }
                    }
                } else if (!diary.get_content().contains(" img_gid=\"" + it.get_media_global_id() + "\"")) {
                    MyLog.i(TAG, "checkIntegerity not integrity found, type is " + it.get_type() + ", local_id " + it.get_local_id() + ", localpath " + it.get_localpath_app());
                    mediaDao.deleteMedia(it.get_local_id(), it.get_localpath_app());
                    if (it.get_synced()) {
                        //delete web side media
                        webDeleteMedia(it);
                    }
                }
            } else if (it.get_type().equals("amr")) {
                if (it.get_media_global_id() == -1) {//not uploaded yet
                    if (!diary.get_content().contains(it.get_localpath_app())) {
                        mediaDao.deleteMedia(it.get_local_id(), it.get_localpath_app());
                        if (it.get_synced()) {
                            webDeleteMedia(it);
                        }
                    }
                } else if (!diary.get_content().contains(" audio_gid=\"" + it.get_media_global_id() + "\"")) {
                    MyLog.i(TAG, "checkIntegerity not integrity found, type is " + it.get_type() + ", local_id " + it.get_local_id() + ", localpath " + it.get_localpath_app());
                    mediaDao.deleteMedia(it.get_local_id(), it.get_localpath_app());
                    if (it.get_synced()) {
                        //delete web side media
                        webDeleteMedia(it);
                    }
                }
            } else {
                MyLog.i(TAG, "checkIntegerity media type is " + it.get_type());
            }
        }
    }

    /**
     * Fire-and-forget delete on the server. The local row is already gone, and the reply is only
     * logged, so a failed delete is not retried.
     */
    private void webDeleteMedia(final Media media) {
        MyLog.i(TAG, "webDeleteMedia：media_global_id is " + media.get_media_global_id() + ", riji_global_id is " + media.get_riji_global_id() + ", localpath_app is " + media.get_localpath_app());

        RequestBody requestBodyDelete = null;
        requestBodyDelete = new MultipartBody.Builder()
                .setType(MediaType.parse("multipart/form-data"))
                .addFormDataPart("username", myApp.gUserInfo.getUsername())
                .addFormDataPart("riji_global_id", Integer.toString(media.get_riji_global_id()))
                .addFormDataPart("media_global_id", Integer.toString(media.get_media_global_id()))
                .build();

        final Request requestDelete = new Request.Builder()
                .url(myApp.gWeb_rmmedia)
                .post(requestBodyDelete)
                .removeHeader("User-Agent")
                .addHeader("User-Agent", CommonUtil.getUserAgent())
                .build();

        MyLog.i(TAG, "webDeleteMedia start2： ");
        try {
            if (myApp.gokHttpClient == null) {
                myApp.setokhttpclient();
            }

            myApp.gokHttpClient.newCall(requestDelete).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    MyLog.i(TAG, "response： onFailure");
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
                        try {
                            JSONObject json = new JSONObject(reply);
                            if (json.getString("retcode").equals("OK")) {
                                MyLog.i(TAG, "webDeleteMedia OK.");
                            } else {
                                MyLog.i(TAG, "webDeleteMedia FAILED." + json.getString("retcode"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    response.body().close();
                }
            });
        } catch (Exception e) {
            MyLog.i(TAG, "webDeleteMedia start3： ");
            e.printStackTrace();
        }
    }

    //Get Medias List
    private void webGetMediasList(final int riji_local_id, final int riji_global_id) {
        // A diary without a server id (-1) cannot be listed, so nothing is sent.
        MyLog.i(TAG, "webGetMediasList：riji_global_id is " + riji_global_id);
        if (riji_global_id == -1) {
            MyLog.i(TAG, "webGetMediasList：invalid riji_global_id " + riji_global_id);
            return;
        }

        RequestBody requestBody = null;
        requestBody = new MultipartBody.Builder()
                .setType(MediaType.parse("multipart/form-data"))
                .addFormDataPart("username", myApp.gUserInfo.getUsername())
                .addFormDataPart("riji_global_id", Integer.toString(riji_global_id))
                .build();

        final Request request = new Request.Builder()
                .url(myApp.gWeb_getmedias)
                .post(requestBody)
                .removeHeader("User-Agent")
                .addHeader("User-Agent", CommonUtil.getUserAgent())
                .build();

        MyLog.i(TAG, "webGetMediasList start2： ");

        try {
            if(myApp.gokHttpClient == null) {
                myApp.setokhttpclient();
            }
            myApp.gokHttpClient.newCall(request).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    MyLog.i(TAG, "webGetDiary response： onFailure");
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String reply = response.body().string();
                    MyLog.i(TAG, "onResponse：" + response.isSuccessful());
                    MyLog.i(TAG, "onResponse：" + response.toString());
                    MyLog.i(TAG, "获取到的响应信息为： " + reply);
                    MyLog.LogLongPrint(TAG, reply);

                    if (response.isSuccessful()) {
                        try {
                            JSONObject json = new JSONObject(reply);
                            if (json.getString("retcode").equals("OK")) {
                                MyLog.i(TAG, "webGetMediasList OK.");
                                // "medias" holds a JSON array encoded as a string. Each entry's
                                // server id is in "pk" and its data in "fields", which is also a
                                // string to parse.
                                JSONArray mediaJsonArray = new JSONArray(json.getString("medias"));
                                MyLog.i(TAG, "webGetMediasList length: " + mediaJsonArray.length());
                                for (int i = 0; i < mediaJsonArray.length(); i++) {
                                    JSONObject mediaJsonObject = mediaJsonArray.getJSONObject(i);
                                    int media_global_id = mediaJsonObject.getInt("pk");
                                    JSONObject fieldsJson = new JSONObject(mediaJsonObject.getString("fields"));

                                    Media newmedia = new Media();
                                    // Only entries of the current user are stored. riji_local_id
                                    // comes from the caller, not from the server, so the rows
                                    // attach to the local diary that asked.
                                    if (myApp.gUserInfo.getUsername().equals(fieldsJson.getString("username"))) {
                                        newmedia.set_riji_local_id(riji_local_id);
                                        newmedia.set_riji_global_id(fieldsJson.getInt("riji_global_id"));
                                        newmedia.set_type(fieldsJson.getString("type"));
                                        newmedia.set_sizebyte(fieldsJson.getInt("sizebyte"));
                                        newmedia.set_localpath_app(fieldsJson.getString("localpath_app"));
                                        newmedia.set_localpath_cloud(fieldsJson.getString("localpath_cloud"));
                                        newmedia.set_url(fieldsJson.getString("url"));
                                        newmedia.set_synced(true);
                                        newmedia.set_media_global_id(media_global_id);
                                        //Add this media to MEDIA table if necessary; a local row still
                                        // waiting for its upload reply is found by its path.
                                        if (mediaDao.getMediaByMediaGlobalID(media_global_id) == null
                                                && mediaDao.getMediaByPath(riji_local_id, newmedia.get_localpath_app()) == null) {
                                            // A row is inserted only when neither its server id
                                            // nor its diary-and-path pair is already in the table;
                                            // otherwise the existing row is updated, so repeated
                                            // lists do not duplicate rows.
                                            mediaDao.insertMedia(newmedia);
                                        } else {
                                            mediaDao.updateMedia(newmedia);
                                        }
                                    }
                                }
                            } else {
                                MyLog.i(TAG, "webGetMediasList FAILED." + json.getString("retcode"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        response.body().close();
                    }
                }
            });
        } catch (Exception e) {
            MyLog.i(TAG, "webGetMediasList start3： ");
            e.printStackTrace();
        }
    }
}
