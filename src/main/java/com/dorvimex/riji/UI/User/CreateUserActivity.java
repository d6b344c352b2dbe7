/*
 * Registers a new account and logs it in. onCreate wires the form and opens the local user store,
 * and attemptCreateUser validates the fields on the UI thread; if every check passes it starts a
 * CreateUserTask. The task runs HandleCreateUser off the main thread, which checks connectivity,
 * encrypts the password with AESOperator, posts a multipart form through webSendCreateUser and
 * parses the JSON reply. On an "OK" retcode the profile is copied into the shared myApp.gUserInfo
 * and saved as the only row of the UserDAO store. onPostExecute then opens MainActivity or flags
 * the username field, and finally hands the result code to a listener that shows a toast.
 */
package com.dorvimex.riji.UI.User;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dorvimex.riji.MainActivity;
import com.dorvimex.riji.MyApplication;
import com.dorvimex.riji.R;
import com.dorvimex.riji.Util.AESOperator;
import com.dorvimex.riji.Util.BamToast;
import com.dorvimex.riji.Util.CommonUtil;
import com.dorvimex.riji.Util.MyLog;
import com.dorvimex.riji.Util.Util;
import com.dorvimex.riji.dao.UserDAO;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateUserActivity extends AppCompatActivity {
	/**
	 * Non-null while a registration request is in flight. attemptCreateUser returns early while it
	 * is set, so repeated taps start only one task; onPostExecute and onCancelled clear it.
	 */
	private CreateUserTask mAuthTask = null;

    private View mCreateuser_formView;
    private View mProgressView;
    /**
     * Static so the static isNetworkAvailable can reach the connectivity service. It is assigned
     * in onCreate, so isNetworkAvailable depends on an instance having been created first.
     */
    static Context mContext;
    MyApplication myApp = null;

    /**
     * Opened in onCreate and written only after the server confirms a registration.
     */
    UserDAO userDAO;

    EditText editTextUserName;
    EditText editTextAliasName;
    EditText editTextPassword;
    EditText editTextConfirmPassword;
    EditText editTextMobile;
    EditText editTextEmail;

    private AutoCompleteTextView mEmailView;
    private EditText mPasswordView;

    private static final String TAG = "CreateUserActivity";
    private static int timeoutConnection = 3000;
    private static int timeoutSocket = 5000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_user);

        Toolbar toolbar = findViewById(R.id.toolbar_note);
        toolbar.setTitle("注册新用户");
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The base context is stored before the DAO is built from it, and it is the same context
        // isNetworkAvailable reads later.
        mContext =  this.getBaseContext();
        myApp = (MyApplication)getApplication();
        userDAO = new UserDAO(mContext);
        // The reference returned by open() replaces the one just constructed and is the one used
        // from here on.
        userDAO = userDAO.open();

        TextView label = findViewById(R.id.promptAccount);
        // A red asterisk is put in front of each required field's label as an HTML font tag.
        // Html.fromHtml re-renders the label so the tag shows as colour rather than as text.
        String labelHtml = "<font color=\"#ff0000\">*</font>";
        labelHtml += label.getText();
        label.setText(Html.fromHtml(labelHtml));

        label = findViewById(R.id.password);
        labelHtml = "<font color=\"#ff0000\">*</font>";
        labelHtml += label.getText();
        label.setText(Html.fromHtml(labelHtml));

        label = findViewById(R.id.repassword);
        labelHtml = "<font color=\"#ff0000\">*</font>";
        labelHtml += label.getText();
        label.setText(Html.fromHtml(labelHtml));

        editTextUserName = findViewById(R.id.editTextUserName);
        editTextAliasName = findViewById(R.id.editTextAliasName);
        editTextPassword = findViewById(R.id.editTextPassword);
        editTextConfirmPassword = findViewById(R.id.editTextConfirmPassword);
        editTextMobile = findViewById(R.id.editTextMobile);
        editTextEmail = findViewById(R.id.editTextEmail);

        Button btnCreateUser = findViewById(R.id.createuser);
        btnCreateUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptCreateUser();
            }
        });
        mCreateuser_formView = findViewById(R.id.createuser_form);
        mProgressView = findViewById(R.id.createuser_progress);
    }

    private void attemptCreateUser() {
        if (mAuthTask != null) {
            return;
        }
        // Store values at the time of the create-user attempt.
        final String userName = editTextUserName.getText().toString();
        String password = editTextPassword.getText().toString();

        final String mobile = editTextMobile.getText().toString();
        final String confirmPassword = editTextConfirmPassword.getText().toString();
        final String alias = editTextAliasName.getText().toString();
        final String email = editTextEmail.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password.
        if (TextUtils.isEmpty(password) || !isPasswordValid(password, confirmPassword)) {
            editTextPassword.setError(getString(R.string.error_invalid_password));
            focusView = editTextPassword;
            cancel = true;
        }

        // Check for a valid username
        if (TextUtils.isEmpty(userName)) {
            editTextUserName.setError("用户名不能为空");
            focusView = editTextUserName;
            cancel = true;
        } else if (!isUsernameValid(userName)) {
            editTextUserName.setError(getString(R.string.error_invalid_username_length));
            focusView = editTextUserName;
            cancel = true;
        } else if (isUsernameChinese(userName)) {
            editTextUserName.setError("用户名不能含有中文");
            focusView = editTextUserName;
            cancel = true;
        } else if (isUsernameQQWXFormat(userName)) {
            editTextUserName.setError("用户名不能用“QQ/WX+八位数字”的格式");
            focusView = editTextUserName;
            cancel = true;
        } else if ( userName.toLowerCase().contains("admin")){
            editTextUserName.setError("用户名不能包含关键词admin，请重新输入");
            focusView = editTextUserName;
            cancel = true;
        } else if ( userName.toLowerCase().contains("root")){
            editTextUserName.setError("用户名不能包含关键词root，请重新输入");
            focusView = editTextUserName;
            cancel = true;
        }

        // Every branch that sets cancel also sets focusView, so focusView is non-null here.
        if (cancel) {
            focusView.requestFocus();
        } else {
            // The form is hidden before the task starts; onPostExecute or onCancelled shows it
            // again.
            showProgress(true);
            try {
                mAuthTask = new CreateUserTask(userName, password,alias, mobile, email);
                // The listener runs after onPostExecute has already navigated or set the field
                // error, so it only adds a toast. Any code other than the four listed, including
                // "NOK", falls through to the generic failure message.
                mAuthTask.setOnDataFinishedListener(new OnDataFinishedListener() {
                    @Override
                    public void onDataReturnCode(String returnCode) {
                        if (returnCode.equals("OK")) {
                            BamToast.show(getApplicationContext(), "用户：" + userName + " 注册成功", 11);
                        } else if (returnCode.equals("ALREADY")) {
                            BamToast.show(getApplicationContext(), "用户名已存在！", 11);
                        } else if (returnCode.equals("USERPASS_NOCHINESE")) {
                            BamToast.show(getApplicationContext(), "用户名密码中不能有中文字符！", 11);
                        } else if (returnCode.equals("USERPASS_NOSPACE")) {
                            BamToast.show(getApplicationContext(), "用户名密码中不能有空格！", 11);
                        } else {
                            BamToast.show(getApplicationContext(), "用户：" + userName + " 注册失败", 11);
                        }
                    }
                });
                // An AsyncTask instance can be executed only once, which is why a new task is
                // built for every attempt.
                mAuthTask.execute((Void) null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Accepts 5 to 20 characters inclusive. "abcd" (4) fails, "abcde" (5) passes, and a
     * 21-character name fails.
     */
    private boolean isUsernameValid(String username) {
        return (username.length() > 4 && username.length() < 21);
    }
    
    /**
     * Matches exactly ten characters: "qq" or "wx" in any case, followed by eight characters that
     * Util.isNumeric accepts, such as "QQ12345678". "qq1234567" has only nine characters and is
     * allowed.
     */
    private boolean isUsernameQQWXFormat(String username) {
    	
    	if (username.length() == 10 &&
    			(
    					(username.toLowerCase().startsWith("qq") && Util.isNumeric(username.substring(2))) 
    					||
    					(username.toLowerCase().startsWith("wx") && Util.isNumeric(username.substring(2)))
    			)
    	){
            return true;
        }

        return false;
    }
    
    private boolean isUsernameChinese(String username) {
    	// The class covers the CJK Unified Ideographs range U+4E00 to U+9FA5. find() succeeds if
    	// any one character anywhere in the name falls in that range.
    	String regEx = "[\\u4e00-\\u9fa5]"; //unicode编码，判断是否为汉字  
    	Pattern p = Pattern.compile(regEx);	    	
        Matcher m = p.matcher(username);
        if (m.find()){
        	return true;
        } else {
        	return false;
        }
    }

    /**
     * The confirmation must equal the password exactly, and the password must be at least 5
     * characters long.
     */
    private boolean isPasswordValid(String password, String confirmPassword) {
        return password.equals(confirmPassword) && password.length() > 4;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // From API 13 onward the swap uses the system's short animation duration; on older
        // versions the views are switched without animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            mCreateuser_formView.setVisibility(show ? View.GONE : View.VISIBLE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            // The progress view is made visible before its alpha animation so the fade can be
            // seen. The end listener then settles its final visibility.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mCreateuser_formView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Called from doInBackground, so the blocking network call here runs off the UI thread. It
     * returns "OK"; or "NOK" when offline, when encryption fails, when the HTTP call fails or when
     * the JSON cannot be parsed; or otherwise the server's own retcode, such as "ALREADY". Only
     * the password is encrypted; the other fields are sent as typed.
     */
    String HandleCreateUser(final String userName, final String pwdOrignial, final String alias,
    							final String mobile, final String email){
        String result = "";
        String strEncrypted = "";

        MyLog.i(TAG, "HandleCreateUser");

        // Checked first so that no encryption or request happens while offline.
        if (!isNetworkAvailable()) {
            return "NOK";
        }

        try {
            // Only the encrypted value is sent to the server and later stored in gUserInfo; the
            // plain password is not.
            strEncrypted = AESOperator.Encrypt(pwdOrignial, "YOUR_AES_KEY_16B", "0000000000000000");
        } catch (Exception e) {
            e.printStackTrace();
            return "NOK";
        }

        // webSendCreateUser returns the plain string "NOK" on failure. That string is not a JSON
        // object, so the parse below throws and the result becomes "NOK".
        String responseWeb = webSendCreateUser(userName, strEncrypted, mobile, alias, email);
        MyLog.i(TAG, "webSendCreateUser return: " + responseWeb);

        JSONObject jObj = null;
        try {
            jObj = new JSONObject(responseWeb);

            // getString throws if "retcode" is missing, which also ends in "NOK".
            String strRetCode = jObj.getString("retcode");

            // A successful registration also logs the user in. The name, encrypted password and
            // logged-in flag are set on the shared application state before the profile fields are
            // read.
            if(strRetCode.equals("OK") ){
                myApp.gUserInfo.setUsername(userName);
                myApp.gUserInfo.setPasswordE(strEncrypted);
                myApp.setLogined(true);

                MyLog.i(TAG, "HandleLoginResult login OK.");

                String strAlias = "";String strUserType = "";
                String strHeadimgurl = "";
                int rijiTotalLimit = 0;int rijiTotalCurrent = 0;
                long adExpireTime = 0;long spaceUsedByte = 0;
                String strMobile = "";
                String strEmail = "";
                String strSelfComment = "";
                String strGender = "";

                // These reads are all-or-nothing. The first missing or mistyped field throws, and
                // the catch resets every value, including those already read, to empty or zero.
                try {
                    strAlias = jObj.getString("alias");
                    strHeadimgurl = jObj.getString("headimgurl");
                    strUserType = jObj.getString("userType");
                    rijiTotalLimit = jObj.getInt("rijiTotalLimit");
                    rijiTotalCurrent = jObj.getInt("rijiTotalCurrent");
                    adExpireTime = jObj.getLong("adExpireTime");
                    strMobile = jObj.getString("mobile");
                    strEmail =  jObj.getString("email");
                    spaceUsedByte = jObj.getLong("spaceUsedByte");
                    strSelfComment =  jObj.getString("selfcomment");
                    strGender =  jObj.getString("gender");

                } catch ( JSONException ex) {
                    MyLog.e(TAG, ex.getMessage());
                    // Any missing field resets all profile values to defaults
                    strAlias = "";strUserType = "";
                    strHeadimgurl = "";
                    rijiTotalLimit = 0;rijiTotalCurrent = 0;
                    adExpireTime = 0;spaceUsedByte = 0;
                    strMobile = "";
                    strEmail = "";
                    strSelfComment = "";
                    strGender = "";
                }

                myApp.gUserInfo.setUserType(strUserType);
                myApp.gUserInfo.setMobile(strMobile);
                myApp.gUserInfo.setEMail(strEmail);
                myApp.gUserInfo.setAlias(strAlias);
                // A head image URL already held by the shared user info is kept; the server's
                // value is used only when the current one is empty.
                if (TextUtils.isEmpty(myApp.gUserInfo.getHeadimgurl())){
                    myApp.gUserInfo.setHeadimgurl(strHeadimgurl);
                }
                myApp.gUserInfo.setSpaceUsedByte(spaceUsedByte);
                myApp.gUserInfo.setRijiTotalLimit(rijiTotalLimit);
                myApp.gUserInfo.setRijiTotalCurrent(rijiTotalCurrent);
                myApp.gUserInfo.setAdExpireTime(adExpireTime);
                myApp.gUserInfo.setSelfcomment(strSelfComment);
                myApp.gUserInfo.setGender(strGender);

                //save into DB
                userDAO.deleteAllUserEntry();
                userDAO.insertUser(myApp.gUserInfo);

                result = "OK";
            } else {
                // Non-OK codes are passed through unchanged so the listener can choose a specific
                // toast.
                result = jObj.getString("retcode");
            }

        } catch (JSONException e) {
            e.printStackTrace();
            result = "NOK";
        }
        return result;
    }

    /**
     * Sends the account fields plus device maker, model and app version as a synchronous multipart
     * POST to myApp.gWeb_createuser. It returns the body text on a 2xx status, otherwise "NOK".
     * Its parameters take mobile before alias, unlike HandleCreateUser, so callers must pass them
     * in this order.
     */
    private String webSendCreateUser(String userName, String pwdEncrypted, final String mobile,
                                     final String alias, final String email) {
        MyLog.i(TAG, "webSendCreateUser..." + "username " + userName);

        MultipartBody.Builder builder = new MultipartBody.Builder()
                .setType(MediaType.parse("multipart/form-data"));
        builder.addFormDataPart("username", userName);
        builder.addFormDataPart("password", pwdEncrypted);
        builder.addFormDataPart("alias", alias);

        builder.addFormDataPart("phonemaker", Build.MANUFACTURER);
        builder.addFormDataPart("phonemodel", Build.MODEL);

        builder.addFormDataPart("mobile", mobile);
        builder.addFormDataPart("email", email);

        builder.addFormDataPart("version", CommonUtil.getVersionName(this));

        MultipartBody requestBody = builder.build();

        MyLog.i(TAG, "webSendCreateUser... " + myApp.gWeb_createuser);

        Request request = new Request.Builder()
                .url(myApp.gWeb_createuser)
                .post(requestBody)
                .removeHeader("User-Agent")
                .addHeader("User-Agent", CommonUtil.getUserAgent())
                .build();

        MyLog.i(TAG, "webSendCreateUser start2： ");
        try {
            Response response = null;
            // The shared client is created lazily on first use, and later calls reuse
            // myApp.gokHttpClient.
            if (myApp.gokHttpClient == null) {
                myApp.setokhttpclient();
            }
            response = myApp.gokHttpClient.newCall(request).execute();

            MyLog.i(TAG, "webSendCreateUser code " + response.code() + ", response isSuccessful " + response.isSuccessful());
            // The body is read before the status is checked so it is logged in both cases. It can
            // only be consumed once, so strResp is the value returned.
            String strResp = response.body().string();
            MyLog.LogLongPrint(TAG, strResp);
            if (response.isSuccessful()) {
                response.body().close();
                return strResp;
            } else {
                response.body().close();
                return "NOK";
            }
        } catch (Exception e) {
            MyLog.i(TAG, "webSendCreateUser 3");
            e.printStackTrace();
            return "NOK";
        }
    }

    /**
     * Returns true if either the Wi-Fi or the mobile network reports CONNECTED. A network type
     * with no info stays UNKNOWN and counts as not connected, and a NullPointerException inside
     * the try yields false.
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            android.net.NetworkInfo wifi = cm
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            android.net.NetworkInfo mobile = cm
                    .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo.State wifiState = NetworkInfo.State.UNKNOWN;
            NetworkInfo.State mobileState = NetworkInfo.State.UNKNOWN;
            if (wifi != null) {
                wifiState = wifi.getState();
            }
            if (mobile != null) {
                mobileState = mobile.getState();
            }
            return (mobileState == NetworkInfo.State.CONNECTED) || (wifiState == NetworkInfo.State.CONNECTED);
        } catch (NullPointerException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Receives the final result code of a CreateUserTask on the UI thread, after onPostExecute has
     * handled navigation or the field error.
     */
    public interface OnDataFinishedListener {
        void onDataReturnCode(String returnCode);
    }

    /**
     * An inner class, so it can call HandleCreateUser and reach the activity's views and
     * mAuthTask. The field values are captured at click time, so later edits to the form do not
     * change the request.
     */
    public class CreateUserTask extends AsyncTask<Void, Void, String> {
        private final String mUsername;
        private final String mPassword;
        private final String mAlias;
        private final String mMobile;
        private final String mEmail;
        OnDataFinishedListener onDataFinishedListener;

        CreateUserTask(String username, String password, String alias, String mobile, String email) {
            mUsername = username;
            mPassword = password;
            mAlias = alias;
            mMobile = mobile;
            mEmail = email;
        }

        public void setOnDataFinishedListener(OnDataFinishedListener
                                                      listener) {
            this.onDataFinishedListener = listener;
        }

        @Override
        protected String doInBackground(Void... params) {

            // Runs on the AsyncTask worker thread; the string it returns is delivered to
            // onPostExecute on the UI thread.
            return HandleCreateUser(mUsername, mPassword, mAlias, mMobile, mEmail);

        }

        @Override
        protected void onPostExecute(final String result) {
            // Cleared first so that a new attempt can start once this one has finished.
            mAuthTask = null;
            showProgress(false);
            // HandleCreateUser always returns a non-null string, so equals is safe to call here.
            if (result.equals("OK")) {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
                // finish() is only a request, so the listener call below still runs and shows the
                // success toast.
                finish();

            } else {
                editTextUserName.setError(getString(R.string.error_createuser));
                editTextUserName.requestFocus();
            }

            // The listener must be set before execute, as attemptCreateUser does, or this call
            // throws.
            onDataFinishedListener.onDataReturnCode(result);
        }

        @Override
        protected void onCancelled() {
            mAuthTask = null;
            showProgress(false);
        }
    }

}
