/*
 * Runs a feedback screen: a toolbar whose navigation button closes the activity, two text fields
 * for a comment and a contact, and a submit view. A click on submit rejects an empty comment with
 * a toast. Otherwise webSendComments posts the username, contact and comment as a multipart form
 * to the application's feedback URL, using the shared OkHttp client held by MyApplication. Only an
 * HTTP success whose JSON retcode is "OK" changes the UI, with a toast and a submit view that is
 * no longer clickable; every other outcome is only logged.
 */
package com.dorvimex.riji.UI;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dorvimex.riji.MyApplication;
import com.dorvimex.riji.R;
import com.dorvimex.riji.Util.CommonUtil;
import com.dorvimex.riji.Util.MyLog;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class HelpActivity extends AppCompatActivity implements SettingFragment.OnFragmentInteractionListener {
    private static final String TAG = "HelpActivity";
    private MyApplication myApp;
    private EditText comments;
    private EditText contact;
    private TextView submitComment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        // Supplies the user info, the feedback URL and the shared HTTP client that webSendComments
        // reads.
        myApp = (MyApplication) getApplication();

        initView();
    }

    private void initView() {
        Toolbar toolbar = this.findViewById(R.id.toolbar_note);
        toolbar.setTitle("帮助");
        setSupportActionBar(toolbar);
        // getSupportActionBar() can return null, so the up arrow is enabled only when an action
        // bar exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The navigation arrow closes this activity directly; it does not navigate to a parent.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        comments = findViewById(R.id.comments);
        contact = findViewById(R.id.contact);
        submitComment = findViewById(R.id.submitComment);
        // The success callback later sets this to false, so the view ignores taps once a comment
        // has been accepted.
        submitComment.setClickable(true);
        submitComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String strContact = contact.getText().toString();
                String strComments = comments.getText().toString();
                // Only the comment is required; an empty contact is sent as an empty string.
                if (TextUtils.isEmpty(strComments)){
                   CommonUtil.showToast(HelpActivity.this, "留言不能为空，请重新输入！");
                }else {
                    webSendComments(strContact, strComments);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            // The switch has no cases, so every menu item goes to the superclass; the toolbar's
            // navigation listener handles the up arrow.
            default:
                return super.onOptionsItemSelected(item);
        }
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
     * Required by SettingFragment's listener interface; this screen does nothing with the URI.
     */
    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Returns as soon as the call is enqueued; the response is handled on an OkHttp worker thread.
     */
    void webSendComments(String contact,String comments){
        MyLog.i(TAG, "webSendComments...");
        MultipartBody body = new MultipartBody.Builder()
                .setType(MediaType.parse("multipart/form-data"))
                .addFormDataPart("username", myApp.gUserInfo.getUsername())
                .addFormDataPart("contact", contact)
                .addFormDataPart("comments", comments)
                .build();

        Request request = new Request.Builder()
                .url(myApp.gWeb_sendcomment)
                .post(body)
                .removeHeader("User-Agent")
                .addHeader("User-Agent", CommonUtil.getUserAgent())
                .build();

        MyLog.i(TAG, "webSendComments start2： ");
        try {
            // The shared client is created lazily the first time any request needs it.
            if (myApp.gokHttpClient == null) {
                myApp.setokhttpclient();
            }
            myApp.gokHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, okhttp3.Response response) throws IOException {
                    // The body is read in full before the status check, so failed responses are
                    // logged too; it can be consumed only once.
                    String respString = response.body().string();
                    MyLog.i(TAG, "onResponse：isSuccessful " + response.isSuccessful());
                    MyLog.i(TAG, "onResponse：" + response.toString());
                    MyLog.LogLongPrint(TAG, "onResponse " + respString);
                    if (response.isSuccessful()) {
                        JSONObject jsonobject = null;
                        try {
                            jsonobject = new JSONObject(respString);
                            // A missing retcode makes getString throw JSONException, which is
                            // caught below and only printed.
                            if (jsonobject.getString("retcode").equals("OK")) {
                                // OkHttp callbacks run on a worker thread, so the toast and the
                                // view change go to the UI thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        CommonUtil.showToast(HelpActivity.this, "留言成功，感谢您的宝贵意见！");
                                        submitComment.setClickable(false);
                                    }
                                });
                                MyLog.i(TAG, "webSendComments setLogined OK.");
                            } else {
                                MyLog.i(TAG, "webSendComments FAILED." + jsonobject.getString("retcode"));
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
            MyLog.i(TAG, "webSendComments start3： ");
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true with nothing inflated shows an empty options menu.
        return true;
    }

}
