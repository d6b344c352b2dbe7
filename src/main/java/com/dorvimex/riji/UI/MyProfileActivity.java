/*
 * Shows the signed-in user's profile (alias, mobile, email and head image) from the shared
 * application object, lets the user edit it, and syncs each change to a web server and a local
 * UserDAO. initView fills the views from myApp.gUserInfo, opens the DAO and wires the edit
 * buttons, so it must run before any network callback can touch userDAO. Text edits change memory
 * and the screen at once, while webUpdateProfile writes the DAO only after the server replies with
 * retcode OK. A picked image is rescaled, saved, shown and uploaded by callGallery and
 * webUplodaHeadImg; a missing local head image is fetched by webGetHeadImg and stored by
 * writeFile. Every request goes through the application's shared OkHttpClient, and its callbacks
 * run off the main thread.
 */
package com.dorvimex.riji.UI;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.dorvimex.riji.GlideEngine;
import com.dorvimex.riji.MyApplication;
import com.dorvimex.riji.R;
import com.dorvimex.riji.Util.CommonUtil;
import com.dorvimex.riji.Util.MyLog;
import com.dorvimex.riji.dao.UserDAO;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.listener.OnResultCallbackListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class MyProfileActivity extends AppCompatActivity implements SettingFragment.OnFragmentInteractionListener{
    private final static String TAG = "MyProfileActivity";

    /**
     * Shared application object; supplies gUserInfo, the OkHttpClient and the endpoint URLs used
     * by every web method here.
     */
    private MyApplication myApp = null;
    /**
     * Created in initView; on a message with what == 1 it copies arg1 into the progress bar.
     */
    private Handler handler;

    private ImageView userPicture;
    private TextView alias;
    private TextView phone;
    private TextView email;

    private ImageView pic_more;
    private ImageView alias_more;
    private ImageView phone_more;
    private ImageView email_more;
    private ProgressBar progress;
    /**
     * Opened in initView and then used by the edit listeners and by the network callbacks to
     * persist profile fields.
     */
    UserDAO userDAO;

    /**
     * Calls initView after setting the layout, because initView looks up views from
     * R.layout.activity_myprofile and needs myApp.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_myprofile);

        myApp = (MyApplication) getApplication();

        initView();
    }

    /**
     * Builds the toolbar, opens the DAO, fills the views from gUserInfo, picks how to load the
     * head image and attaches the four edit listeners.
     */
    private void initView() {
        Toolbar toolbar = findViewById(R.id.toolbar_note);
        toolbar.setTitle("我的资料");
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The toolbar's up arrow closes the activity instead of going to a parent screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        userDAO = new UserDAO(MyProfileActivity.this);
        // The opened DAO returned by open() replaces the first reference, and it is the one the
        // later callbacks use.
        userDAO = userDAO.open();

        progress = findViewById(R.id.progress);
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    progress.setProgress(msg.arg1);
                }
            }
        };

        alias = findViewById(R.id.alias);
        alias.setText(myApp.gUserInfo.getAlias());

        phone = findViewById(R.id.phone);
        phone.setText(myApp.gUserInfo.getMobile());

        email = findViewById(R.id.email);
        email.setText(myApp.gUserInfo.getEMail());

        userPicture = findViewById(R.id.userPicture);
        // A value that starts with "http" is loaded as a remote URL. Any other non-empty value is
        // treated as a local file path. An empty value takes neither branch, so the image view
        // keeps its layout default.
        if (myApp.gUserInfo.getHeadimgurl().startsWith("http")) {
            Glide.with(getApplicationContext())
                    .load(myApp.gUserInfo.getHeadimgurl())
                    .fitCenter()
                    .into(userPicture);
        } else if (!TextUtils.isEmpty(myApp.gUserInfo.getHeadimgurl())) {
            // 如果本地存在这个头像图片，直接加载显示
            File file = new File(myApp.gUserInfo.getHeadimgurl());
            if (file.exists()) {
                Glide.with(getApplicationContext())
                        .load(myApp.gUserInfo.getHeadimgurl())
                        .fitCenter()
                        .into(userPicture);
            } else {
                // 如果本地不存在，想从服务器上下载到本地
                webGetHeadImg();
            }
        }

        pic_more = findViewById(R.id.pic_more);
        pic_more.setClickable(true);
        pic_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getApplicationContext(), "more", Toast.LENGTH_SHORT).show();
                closeSoftKeyInput();
                callGallery();
            }
        });

        alias_more = findViewById(R.id.alias_more);
        alias_more.setClickable(true);
        alias_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 弹出对话框修改，修改后同步到服务器
                CommonUtil.showEditDialog(MyProfileActivity.this, "alias", myApp.gUserInfo.getAlias(), new CommonUtil.EditListener() {
                    @Override
                    public void save(String text) {
                        // Only the space character is removed, so "a b c" becomes "abc", while
                        // tabs or other whitespace stay.
                        text = text.replaceAll(" ", "");
                        myApp.gUserInfo.setAlias(text);
                        alias.setText(myApp.gUserInfo.getAlias());
                        webUpdateProfile("alias", text);
                    }
                });
            }
        });

        phone_more = findViewById(R.id.phone_more);
        phone_more.setClickable(true);
        phone_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 弹出对话框修改，修改后同步到服务器
                CommonUtil.showEditDialog(MyProfileActivity.this, "mobile", myApp.gUserInfo.getMobile(), new CommonUtil.EditListener() {
                    @Override
                    public void save(String text) {
                        text = text.replaceAll(" ", "");
                        myApp.gUserInfo.setMobile(text);
                        phone.setText(myApp.gUserInfo.getMobile());
                        webUpdateProfile("mobile", text);
                    }
                });
            }
        });

        email_more = findViewById(R.id.email_more);
        email_more.setClickable(true);
        email_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 弹出对话框修改，修改后同步到服务器
                CommonUtil.showEditDialog(MyProfileActivity.this, "email", myApp.gUserInfo.getEMail(), new CommonUtil.EditListener() {
                    @Override
                    public void save(String text) {
                        text = text.replaceAll(" ", "");
                        myApp.gUserInfo.setEMail(text);
                        email.setText(myApp.gUserInfo.getEMail());
                        webUpdateProfile("email", text);
                    }
                });
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Closes the screen after the default back handling; the extra finish() has no further effect
     * once the activity is already finishing.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    /**
     * Posts one profile field as a multipart form (username, type, value). The server must return
     * JSON whose retcode is "OK"; only then is the matching DAO column updated. A network failure,
     * a non-2xx status or any other retcode is only logged, so memory and the screen keep the new
     * value while the database keeps the old one.
     */
    private void webUpdateProfile(String type, String content) {
        MyLog.i(TAG, "webUpdateProfile...");
        MultipartBody multipartBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("username", myApp.gUserInfo.getUsername())
                .addFormDataPart("type", type)
                .addFormDataPart("value", content)
                .build();

        Request request = new Request.Builder().url(myApp.gWeb_changeProfile)
                .post(multipartBody)
                .removeHeader("User-Agent")
                .addHeader("User-Agent", CommonUtil.getUserAgent())
                .build();
        MyLog.i(TAG, "webUpdateProfile start2： " );

        try {
            // The shared client is created on first use, so whichever web method runs first sets
            // it up for all the others.
            if (myApp.gokHttpClient == null) {
                myApp.setokhttpclient();
            }

            //将请求消息加入请求队列
            myApp.gokHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    MyLog.i(TAG, "response： onFailure");
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    // OkHttp runs onResponse on a background thread. string() reads the whole body
                    // into memory before the status is checked.
                    String result = response.body().string();
                    MyLog.i(TAG, "onResponse：" + "isSuccessful " + response.isSuccessful());
                    MyLog.i(TAG, "onResponse：" + response.toString());
                    MyLog.LogLongPrint(TAG, "onResponse " + result);

                    if (response.isSuccessful()) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            if (jsonObject.getString("retcode").equals("OK")) {
                                // The DAO write is posted to the UI thread. type and content are
                                // the effectively final parameters that this inner class captures.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Only the three known keys are written; any other type
                                        // value reaches the server but changes nothing locally.
                                        if (type.equals("alias")){
                                            userDAO.updateProfile("alias", content);
                                        } else if (type.equals("mobile")) {
                                            userDAO.updateProfile("mobile", content);
                                        } else if (type.equals("email")) {
                                            userDAO.updateProfile("email", content);
                                        }

                                    }
                                });

                                MyLog.i(TAG, "webUpdateProfile OK.");
                            } else {
                                MyLog.i(TAG, "webUpdateProfile FAILED." + jsonObject.getString("retcode"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        response.body().close();
                    }
                }
            });
        } catch(Exception e) {
            MyLog.i(TAG, "webGetDiaryCount start3： ");
            e.printStackTrace();
        }
    }

    /**
     * Hides the soft keyboard, but only when an input method is active and some view holds focus;
     * getCurrentFocus() supplies the window token.
     */
    private void closeSoftKeyInput() {
        InputMethodManager imm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE);
        if (imm != null && imm.isActive() && getCurrentFocus() != null){
            imm.hideSoftInputFromWindow( getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Opens the picker and, for the chosen item, builds a new head-image file in the app's
     * Pictures folder and updates the screen, the server, memory and the DAO, in that order.
     */
    private void callGallery() {
        // 进入相册
        OnResultCallbackListener resultCallbackListener = new OnResultCallbackListener<LocalMedia>() {
            @Override
            public void onResult(List<LocalMedia> result) {

                // minSelectNum and maxSelectNum are both 1, so this loop normally runs once. An
                // item that fails is skipped without stopping the others.
                for (LocalMedia media : result) {
                    MyLog.i(TAG, "是否压缩: " + media.isCompressed() );
                    MyLog.i(TAG, "压缩: " + media.getCompressPath());
                    MyLog.i(TAG, "原图: " + media.getPath());
                    MyLog.i(TAG, "是否裁剪: " + media.isCut());
                    MyLog.i(TAG, "裁剪: " + media.getCutPath());
                    MyLog.i(TAG, "是否开启原图: " + media.isOriginal());
                    MyLog.i(TAG, "原图路径: " + media.getOriginalPath());
                    MyLog.i(TAG, "Android Q 特有Path: " + media.getAndroidQToPath());
                    MyLog.i(TAG, "Size: " + media.getSize());

                    try {
                        // 获取原始头像图片
                        MyLog.d(TAG, "压缩前的头像地址 " + media.getCompressPath() + ", size " + media.getSize());
                        // The name is username, Unix seconds and the picked file's name. For
                        // example, user "user1" at 1234567890123 ms picking "a.jpg" gives
                        // "user1_1234567890_a.jpg", so each pick makes a new file instead of
                        // overwriting the previous one.
                        String filename = myApp.gUserInfo.getUsername() + "_" + System.currentTimeMillis()/1000 + "_" + media.getFileName();
                        // String concatenation turns the File returned for the app-specific
                        // external Pictures folder into its path text.
                        String path = getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "";
                        File file = new File(path + "/" + filename);

                        // 再将其缩放为800x800，写入文件，文件名为用户名_当前时间(秒)_原文件名
                        Bitmap bitmap = CommonUtil.changeImgSize(media.getCompressPath(), 800, 800);
                        // A picked video, or a file that does not decode, gives no bitmap.
                        if (bitmap == null) {
                            CommonUtil.showToast(MyProfileActivity.this, "无法读取所选图片");
                            continue;
                        }
                        MyLog.d(TAG, "压缩后的头像地址 " + file + ", length " + file.length());
                        // try-with-resources closes the stream even if compress throws. Quality
                        // 100 keeps the rescaled bitmap with the least JPEG loss.
                        try (FileOutputStream outputStream = new FileOutputStream(file)) {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                            outputStream.flush();
                        }

                        // 显示头像
                        Glide.with(getApplicationContext())
                                .load(file.getAbsolutePath())
                                .fitCenter()
                                .into(userPicture);

                        // 发往web服务器
                        webUplodaHeadImg(file.getAbsolutePath());

                        // Memory and the DAO are updated straight away, whatever the upload's
                        // outcome. A successful upload writes the same path to the DAO once more.
                        myApp.gUserInfo.setHeadimgurl(file.getAbsolutePath());

                        // 写入数据库
                        userDAO.updateProfile("headimg", file.getAbsolutePath());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onCancel() {
                MyLog.i(TAG, "PictureSelector Cancel");
            }
        };

        // Opens a single-selection gallery with camera entry and a freestyle crop starting at a
        // 1:1 ratio with a circular dimmed overlay. Cropped output is saved at quality 90 and then
        // compressed, and the result arrives through resultCallbackListener.
        PictureSelector.create(this)
                .openGallery(PictureMimeType.ofAll())
                .maxSelectNum(1)
                .minSelectNum(1)
                .imageSpanCount(4)
                .selectionMode(PictureConfig.MULTIPLE)
                .previewImage(true)
                .previewVideo(true)
                .enablePreviewAudio(true)
                .loadImageEngine(GlideEngine.createGlideEngine())
                .isCamera(true)
                .isZoomAnim(true)
                .enableCrop(true)
                .compress(true)
                .cutOutQuality(90)
                .withAspectRatio(1, 1)
                .hideBottomControls(false)
                .freeStyleCropEnabled(true)
                .circleDimmedLayer(true)
                .showCropFrame(true)
                .showCropGrid(false)
                .previewEggs(true)
                .rotateEnabled(true)
                .scaleEnabled(true)
                .forResult(resultCallbackListener);
    }

    /**
     * Uploads a local image file as the "headimg" multipart part alongside the username. The
     * return value is null on every path, so callers learn nothing from it; the outcome shows only
     * in the log and in the DAO write on success.
     */
    private String webUplodaHeadImg(String path) {
        MyLog.i(TAG, "webUplodaHeadImg：path is " + path);

        File file = new File(path);
        // A path that no longer exists stops the upload before any request is built.
        if (!file.exists()) {
            MyLog.i(TAG, "webUplodaHeadImg：file not exist. " + path);
            return null;
        }

        RequestBody fileRequestBody = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded;charset=utf-8"), file);
        // The part's file name is the text after the last "/", so
        // "/x/Pictures/user1_1234567890_a.jpg" is sent as "user1_1234567890_a.jpg".
        String filename = path.substring(path.lastIndexOf("/") + 1);

        MyLog.i(TAG, "webUplodaHeadImg start1： ");
        //拼接POST参数
        MultipartBody multipartBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("username", myApp.gUserInfo.getUsername())
                .addFormDataPart("headimg", filename, fileRequestBody)
                .build();

        Request request = new Request.Builder().url(myApp.gWeb_upload_headimg)
                .post(multipartBody)
                .removeHeader("User-Agent")
                .addHeader("User-Agent", CommonUtil.getUserAgent())
                .build();
        MyLog.i(TAG, "webUplodaHeadImg start2： " );

        try {
            if (myApp.gokHttpClient == null) {
                myApp.setokhttpclient();
            }

            MyLog.i(TAG, "webUplodaHeadImg start3： " );
            //将请求消息加入请求队列
            myApp.gokHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    MyLog.i(TAG, "onResponse： onFailure");
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String result = response.body().string();
                    MyLog.i(TAG, "onResponse：" + "isSuccessful " + response.isSuccessful());
                    MyLog.i(TAG, "onResponse：" + response.toString());
                    MyLog.LogLongPrint(TAG, "onResponse " + result);

                    if (response.isSuccessful()) {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            if (jsonObject.getString("retcode").equals("OK")) {
                                MyLog.i(TAG, "webUplodaHeadImg OK.");
                                // Unlike webUpdateProfile, this DAO write runs on the OkHttp
                                // callback thread, not through runOnUiThread.
                                userDAO.updateProfile("headimg", path);
                            } else {
                                MyLog.i(TAG, "webUplodaHeadImg FAILED." + jsonObject.getString("retcode"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Here the body is closed whatever the status, after it was read in full
                    // above.
                    response.body().close();
                }
            });
        } catch(Exception e) {
            MyLog.i(TAG, "webUploadMedia start3： ");
            e.printStackTrace();
        }


        return null;
    }

    /**
     * Asks the server for the user's head image by username. A successful reply is written to disk
     * by writeFile, its path is stored in memory and the DAO, and the image view is reloaded.
     */
    private void webGetHeadImg() {
        MyLog.i(TAG, "webGetHeadImg...");
        MultipartBody multipartBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("username", myApp.gUserInfo.getUsername())
                .build();

        Request request = new Request.Builder().url(myApp.gWeb_download_headimg)
                .post(multipartBody)
                .removeHeader("User-Agent")
                .addHeader("User-Agent", CommonUtil.getUserAgent())
                .build();
        MyLog.i(TAG, "webGetHeadImg start2： " );

        try {
            if (myApp.gokHttpClient == null) {
                myApp.setokhttpclient();
            }

            //将请求消息加入请求队列
            myApp.gokHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    MyLog.i(TAG, "webGetHeadImg response： onFailure");
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    MyLog.i(TAG, "onResponse：" + response.isSuccessful());
                    if (response.isSuccessful()) {
                        // Fallback name when the server sends no Content-Disposition: username
                        // plus the current Unix seconds, with no extension.
                        String filename = myApp.gUserInfo.getUsername() + "_" + System.currentTimeMillis()/1000;
                        String disposition = response.header("Content-Disposition");                        //获取文件名
                        if (disposition != null && !disposition.equals("")) {
                            // Only the exact text "attachment;filename=" is removed, so
                            // "attachment;filename=user1.jpg" gives "user1.jpg". Any other form,
                            // such as a space after the semicolon or a quoted name, is left whole
                            // and checked by writeFile.
                            filename = disposition.replace("attachment;filename=", "");
                            MyLog.i(TAG, "filename is " + filename);
                        }
                        String path = writeFile(response, filename);
                        // A null path means the write was refused or failed, and gUserInfo keeps
                        // its old path.
                        if (path != null) {
                            myApp.gUserInfo.setHeadimgurl(path);
                            userDAO.updateProfile("headimg", path);
                        }

                        // Glide must be started on the main thread. It reloads gUserInfo's head
                        // path, which is still the old, missing path if writeFile returned null.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Glide.with(getApplicationContext())
                                        .load(myApp.gUserInfo.getHeadimgurl())
                                        .fitCenter()
                                        .into(userPicture);
                            }
                        });
                    }

                    response.body().close();
                }
            });
        } catch(Exception e) {
            MyLog.i(TAG, "webGetHeadImg start3： ");
            e.printStackTrace();
        }
    }

    /**
     * Streams the response body into a file under the app's Pictures folder. It returns the
     * absolute path, or null when the name escapes that folder or any read, write or close fails.
     */
    private String writeFile(Response response, String filename) {
        InputStream inputStream = null;
        byte[] buff = new byte[2048];

        inputStream = response.body().byteStream();

        String filepath = getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "";
        File file = new File(filepath + "/" + filename);
        try {
            // Resolving both paths with getCanonicalPath removes ".." and links. A name such as
            // "../x.jpg" then no longer starts with the base folder plus a separator and is
            // rejected. The trailing separator stops a sibling folder with a longer name from
            // passing.
            String basePath = new File(filepath).getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(basePath)) {
                MyLog.i(TAG, "writeFile invalid filename " + filename);
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        MyLog.i(TAG, "writeFile " + file.getAbsolutePath());

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            response.body().contentLength();

            int len = -1;
            // Copies in 2048-byte chunks until read returns -1 at end of stream.
            while ((len = inputStream.read(buff)) != -1) {
                fos.write(buff, 0, len);
            }
            fos.flush();

        } catch (Exception e) {
            e.printStackTrace();
            // The finally block still closes both streams before this null is returned.
            return null;
        } finally {
            // A failure while closing also returns null, even after every byte was written,
            // because a return in finally replaces the normal result.
            try {
                if (inputStream != null) inputStream.close();
                if (fos != null) fos.close();
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        MyLog.i(TAG, "下载成功");
        return file.getAbsolutePath();
    }

}
