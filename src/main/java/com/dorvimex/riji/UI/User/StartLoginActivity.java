/*
 * Reads a username and password, encrypts the password with AESOperator and posts both through
 * MainActivity.loginRequest on the shared OkHttp client. HandleLoginResult parses the reply on the
 * worker thread. On retcode OK it marks myApp as logged in, stores the typed credentials and hands
 * the JSON to MainActivity.storeLoginProfile with this screen's UserDAO, then greets the user and
 * closes on the UI thread. Any failure, whether in encryption, network, status or JSON, shows the
 * same failure toast and leaves the screen open.
 */
package com.dorvimex.riji.UI.User;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dorvimex.riji.MainActivity;
import com.dorvimex.riji.MyApplication;
import com.dorvimex.riji.R;
import com.dorvimex.riji.Util.AESOperator;
import com.dorvimex.riji.Util.CommonUtil;
import com.dorvimex.riji.Util.MyLog;
import com.dorvimex.riji.dao.UserDAO;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Login screen. Started from the drawer header of MainActivity with the String extra "startup" =
 * "true" (after a successful login it goes on to MainActivity) and from MyAccountActivity without
 * extras (after a successful login it returns to the caller). Registration is CreateUserActivity.
 */
public class StartLoginActivity extends AppCompatActivity {
    private static final String TAG = "StartLoginActivity";
    private MyApplication myApp;
    private UserDAO userDAO;
    private EditText editTextUserName;
    private EditText editTextPassword;
    /**
     * Only the exact string "true" sends the user on to MainActivity after login; null or any
     * other value just finishes.
     */
    private String startup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_login);
        myApp = (MyApplication) getApplication();
        // The instance returned by open() is the one kept, and storeLoginProfile later writes
        // through it.
        userDAO = new UserDAO(this);
        userDAO = userDAO.open();
        startup = getIntent().getStringExtra("startup");

        Toolbar toolbar = this.findViewById(R.id.toolbar_note);
        toolbar.setTitle("登录");
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        editTextUserName = findViewById(R.id.login_username);
        editTextPassword = findViewById(R.id.login_password);

        Button login = findViewById(R.id.login_submit);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are sent as typed; no check for empty input is made here.
                String name = editTextUserName.getText().toString();
                String password = editTextPassword.getText().toString();
                // The password is sent and stored encrypted, with the key and IV
                // CreateUserActivity uses.
                String passwordE;
                try {
                    passwordE = AESOperator.Encrypt(password, "YOUR_AES_KEY_16B", "0000000000000000");
                } catch (Exception e) {
                    e.printStackTrace();
                    CommonUtil.showToast(StartLoginActivity.this, "登录失败");
                    return;
                }
                webSendLogin(name, passwordE);
            }
        });

        TextView register = findViewById(R.id.login_register);
        register.setClickable(true);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Registration opens on top of this screen, which stays in the back stack.
                Intent intent = new Intent(getApplicationContext(), CreateUserActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Posts the login form as MainActivity.webSendLogin does. Both callbacks run on an OkHttp
     * worker thread; what the user sees goes back through runOnUiThread.
     */
    private void webSendLogin(final String name, final String passwordE) {
        MyLog.i(TAG, "webSendLogin...");
        // The request is built by MainActivity, so both login paths send the same form.
        final Request request = MainActivity.loginRequest(myApp, name, passwordE);

        try {
            // The shared client is built on first use.
            if (myApp.gokHttpClient == null) {
                myApp.setokhttpclient();
            }
            myApp.gokHttpClient.newCall(request)
                    .enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            MyLog.i(TAG, "webSendLogin response：" + " onFailure");
                            e.printStackTrace();
                            showLoginFailed();
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // The body is read once into a, and HandleLoginResult runs on this
                            // thread before the body is closed.
                            String a = response.body().string();
                            MyLog.i(TAG, "onResponse：" + response.isSuccessful());
                            MyLog.LogLongPrint(TAG, a);
                            // A non-2xx status gives the failure toast without parsing the body.
                            if (response.isSuccessful()) {
                                HandleLoginResult(name, passwordE, a);
                            } else {
                                showLoginFailed();
                            }
                            response.body().close();
                        }
                    });
        } catch (Exception e) {
            MyLog.i(TAG, "webSendLogin start3： ");
            e.printStackTrace();
        }
    }

    /**
     * Runs on the OkHttp worker thread and handles the reply as MainActivity.HandleLoginResult
     * does; the username and encrypted password are those just typed.
     */
    private void HandleLoginResult(String name, String passwordE, String a) {
        try {
            JSONObject jsonObject = new JSONObject(a);
            // getString throws JSONException when retcode is missing, which ends in the failure
            // toast.
            String status = jsonObject.getString("retcode");
            if (status.equals("OK")) {
                myApp.setLogined(true);
                MyLog.i(TAG, "HandleLoginResult login OK.");
                // gUserInfo gets the credentials just typed, not values from the reply.
                myApp.gUserInfo.setUsername(name);
                myApp.gUserInfo.setPasswordE(passwordE);
                MainActivity.storeLoginProfile(myApp, userDAO, jsonObject);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Greets with the alias when one is set, otherwise with the username.
                        if (TextUtils.isEmpty(myApp.gUserInfo.getAlias()))
                            CommonUtil.showToast(getApplicationContext(), myApp.gUserInfo.getUsername() + "登录成功");
                        else
                            CommonUtil.showToast(getApplicationContext(), myApp.gUserInfo.getAlias() + "登录成功");

                        // The literal comes first, so a missing extra simply counts as false.
                        if ("true".equals(startup)) {
                            // CLEAR_TOP: the MainActivity underneath is replaced by a fresh one,
                            // not stacked twice.
                            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                        }
                        // finish runs in both cases, so without startup the calling screen is
                        // shown again.
                        finish();
                    }
                });
            } else {
                // A retcode other than OK also clears the logged-in flag.
                myApp.setLogined(false);
                showLoginFailed();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showLoginFailed();
        }
    }

    /**
     * Callable from the worker thread, because the toast is posted to the UI thread.
     */
    private void showLoginFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CommonUtil.showToast(StartLoginActivity.this, "登录失败");
            }
        });
    }
}
