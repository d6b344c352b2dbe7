/*
 * Receives the WeChat Pay result for an order, asks the app's server to confirm that order, and
 * applies the account changes the server returns. WeChat delivers the result intent to onCreate or
 * onNewIntent, which hand it to api.handleIntent, which calls back onResp. For pay results, onResp
 * starts gotoWebVerify_weixinpay, which POSTs the order number held in MyApplication.out_trade_no.
 * The asynchronous reply updates the shared gUserInfo and the local UserDAO store, then notifies
 * any handler that MyApplication exposes. Once a query has started, its success, HTTP-error,
 * network-failure and exception paths each end by finishing the activity.
 */
package com.dorvimex.riji.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.dorvimex.riji.MyApplication;
import com.dorvimex.riji.Util.CommonUtil;
import com.dorvimex.riji.Util.MyLog;
import com.dorvimex.riji.dao.UserDAO;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the IWXAPIEventHandler for the API object it creates, so WeChat responses arrive in
 * onReq and onResp.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{

	private static final String TAG = "WXPayEntryActivity";
    private TimerTask payQueryRetryTask;
    private Timer payQueryRetryTimer=new Timer();
    private IWXAPI api;
    /**
     * Counts how many times gotoWebVerify_weixinpay has run in this activity instance; its only
     * use is in log output.
     */
    int payQueryRetry=0;
    /**
     * Shared application object that holds the pending order number, the logged-in user, the HTTP
     * client and the query URL.
     */
    MyApplication myApp;
    UserDAO userDAO;

    // 重新查询支付结果
    Handler payQueryRetryHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            gotoWebVerify_weixinpay(myApp.out_trade_no);
        }
    };

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        myApp = (MyApplication) getApplication();
        userDAO = new UserDAO(WXPayEntryActivity.this);
        // open() returns the DAO to use for the updates in the query callback, so the returned
        // object replaces the field.
        userDAO = userDAO.open();

		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        // Sends the launching intent to the SDK, which calls onReq or onResp on this activity for
        // a WeChat message.
        api.handleIntent(getIntent(), this);

        payQueryRetryTask = new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                message.what = 1;
                payQueryRetryHandler.sendMessage(message);
            }
        };
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so later getIntent calls return the new one rather than the
		// one the activity was created with.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
	public void onResp(BaseResp resp) {
		MyLog.d(TAG, "onPayFinish, errCode = " + resp.errCode + ", " + resp.errStr);

        // Only payment responses start a server query; other response types are logged and then
        // ignored.
        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // The server is queried for both success and failure codes, so account changes depend
            // on the server's reply and not on errCode. The query is only enqueued here, so the
            // toast below appears before the reply arrives.
            gotoWebVerify_weixinpay(myApp.out_trade_no);

            if (resp.errCode == 0) {
                Toast.makeText(getApplicationContext(), "微信支付成功", Toast.LENGTH_LONG).show();

            } else {
                Toast.makeText(getApplicationContext(), "微信支付失败！"+ resp.errCode , Toast.LENGTH_LONG).show();
            }
        }
	}

    /**
     * Builds a multipart POST carrying the current username and the given order number, then sends
     * it asynchronously. It returns at once, and the reply is handled on OkHttp's callback thread.
     */
    public void gotoWebVerify_weixinpay(String out_trade_no)
    {
        payQueryRetry ++;
        MyLog.i(TAG, "gotoWebVerify_weixinpay payQueryRetry " + payQueryRetry);

        MyLog.i(TAG, "gotoWebVerify_weixinpay: out_trade_no "+out_trade_no);

        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MediaType.parse("multipart/form-data"))
                .addFormDataPart("username", myApp.gUserInfo.getUsername())
                .addFormDataPart("out_trade_no",out_trade_no)
                .build();

        // The default User-Agent header is removed and replaced with the one from CommonUtil.
        Request request = new Request.Builder().url(myApp.gWeb_weixinpayquery)
                .post(requestBody)
                .removeHeader("User-Agent")
                .addHeader("User-Agent", CommonUtil.getUserAgent())
                .build();

        //异步请求
        MyLog.i(TAG,"gotoWebVerify_weixinpay start2： ");

        try{
            // Creates the shared client on first use, so later queries reuse it.
            if(myApp.gokHttpClient==null)
                myApp.setokhttpclient();
            myApp.gokHttpClient.newCall(request).enqueue(
                new  okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        MyLog.i(TAG, "gotoWebVerify_weixinpay： onFailure");
                        e.printStackTrace();

                        // A network failure, such as no connection or a timeout, closes the
                        // activity without sending a message to the application's handler.
                        WXPayEntryActivity.this.finish();
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The body is read into a string once here, because an OkHttp body can
                        // only be consumed one time.
                        String bodyString = response.body().string();

                        MyLog.i(TAG, "gotoWebVerify_weixinpay onResponse：" + "isSuccessful " + response.isSuccessful());
                        MyLog.i(TAG, "gotoWebVerify_weixinpay onResponse：" + response.toString());
                        MyLog.LogLongPrint(TAG,"onResponse " + bodyString);

                        if(response.isSuccessful() == true) {       //获取到GotoWebVerify_weixinpay物理返回值

                            MyLog.i(TAG, "gotoWebVerify_weixinpay return:" + response);
                            try {
                                JSONObject jsonObject = new JSONObject(bodyString);
                                String retcode = jsonObject.getString("retcode");
                                // A parsed reply whose retcode is not "OK" closes the activity
                                // without changing the account or sending a message.
                                if(retcode.equals("OK") == true ){          //获取到GotoWebVerify_weixinpay json数据

                                    // Each account field is optional. A missing key throws
                                    // JSONException, which is caught, so that field stays
                                    // unchanged in memory and in the database while the other
                                    // fields still apply.
                                    try{
                                        String userType = jsonObject.getString("userType");
                                        myApp.gUserInfo.setUserType(userType);
                                        userDAO.updateUserType(myApp.gUserInfo.getUsername(), userType);
                                    }catch(JSONException e) {
                                    }

                                    try{
                                        int rijiTotalLimit = jsonObject.getInt("rijiTotalLimit");
                                        myApp.gUserInfo.setRijiTotalLimit(rijiTotalLimit);
                                        userDAO.updateRijiTotalLimit(myApp.gUserInfo.getUsername(), rijiTotalLimit);
                                    }catch(JSONException e) {
                                    }

                                    long adExpireTime = 0;
                                    try{
                                        adExpireTime = jsonObject.getLong("adExpireTime");
                                        myApp.gUserInfo.setAdExpireTime(adExpireTime);
                                        userDAO.updateAdExpireTime(myApp.gUserInfo.getUsername(), adExpireTime);
                                    }catch(JSONException e) {
                                    }

                                    try{
                                        jsonObject.getString("plus1ProductName");
                                    }catch(JSONException e) {
                                    }

                                    try{
                                        jsonObject.getString("plus2ProductName");
                                    }catch(JSONException e) {
                                    }

                                    try{
                                        jsonObject.getString("plus3ProductName");
                                    }catch(JSONException e) {
                                    }



                                    myApp.gUserInfo.setAdExpireTime(adExpireTime);

                                    Handler h=myApp.getWeixinPayHandler();
                                    if(h!=null)
                                    {
                                        // A new Message has what equal to 0 and carries the full
                                        // reply body. Listeners can tell it apart from the failure
                                        // message, which uses what 1.
                                        Message message = new Message();
                                        message.obj = bodyString;
                                        h.sendMessage(message);
                                    }

                                }else{          //retcode不为OK
                                    WXPayEntryActivity.this.finish();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            response.body().close();

                            WXPayEntryActivity.this.finish();

                        }else{ //请求不成功,验证失败
                            // A non-2xx HTTP status is reported to the application's handler as
                            // what 1 with a failure text.
                            Handler h = myApp.getWeixinPayHandler();
                            if(h!=null)
                            {
                                Message message = h.obtainMessage();
                                message.what = 1;
                                message.obj = "微信支付失败";
                                h.sendMessage(message);
                            }

                            WXPayEntryActivity.this.finish();
                        }

                    }
                });
        }catch(Exception e){
            MyLog.i(TAG,"gotoWebVerify_weixinpay start3： ");
            e.printStackTrace();

            WXPayEntryActivity.this.finish();
        }
    }
}
