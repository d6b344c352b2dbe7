/*
 * Shows the user's tier, diary limits and ad-free state, adds one row per named product, and runs
 * a WeChat purchase for the row whose button is tapped. A tap posts the username and product name
 * on an OkHttp worker thread. A reply with retcode OK becomes a PayReq, its order number goes into
 * myApp, and this screen's handler is registered before the request is handed to WeChat on the UI
 * thread. The result arrives later through that main-looper handler, which re-reads the labels or
 * shows the failure text; every failure to get an order ends in the toast from showOrderFailed.
 */
package com.dorvimex.riji.UI;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dorvimex.riji.MyApplication;
import com.dorvimex.riji.R;
import com.dorvimex.riji.Util.CommonUtil;
import com.dorvimex.riji.Util.MyLog;
import com.dorvimex.riji.dao.Product;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Upgrade screen: the user's tier and limits, and the products of myApp.productList. Buying one
 * asks the server for a WeChat order (gWeb_weixinpayget), keeps its out_trade_no in
 * myApp.out_trade_no and hands the PayReq to WeChat. WeChat reports to WXPayEntryActivity, which
 * asks the server for the result and posts it to the Handler registered here: what 0 carries the
 * reply body (the user's new tier is already applied), what 1 a failure text.
 */
public class PaymentActivity extends AppCompatActivity {
    private static final String TAG = "PaymentActivity";
    // The same app id as WXPayEntryActivity.
    private static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";

    /**
     * Application-wide state this screen reads and writes: the product list, gUserInfo, the shared
     * HTTP client, out_trade_no and the pay handler slot.
     */
    private MyApplication myApp;
    /**
     * Created and registered in onCreate; sendPayReq uses it to check that WeChat is installed and
     * to launch the payment.
     */
    private IWXAPI api;
    /**
     * Bound to the main looper, so handleMessage may touch views even when the message is sent
     * from another thread; it is handed to myApp only once an order has been obtained.
     */
    private Handler handler;
    /**
     * Labels rewritten by showUserInfo, both on creation and after each successful upgrade.
     */
    private TextView usertype;
    private TextView limit;
    private TextView dailylimit;
    private TextView adsfree;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        myApp = (MyApplication) getApplication();

        Toolbar toolbar = this.findViewById(R.id.toolbar_note);
        toolbar.setTitle("升级会员");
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

        // registerApp runs once here, before any buy tap can reach sendPayReq.
        api = WXAPIFactory.createWXAPI(this, WX_APP_ID);
        api.registerApp(WX_APP_ID);

        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // For what 0 the new tier is already in myApp, so the labels are simply re-read;
                // msg.obj is only logged.
                if (msg.what == 0) {
                    MyLog.i(TAG, "weixinpay upgrade " + msg.obj);
                    showUserInfo();
                    CommonUtil.showToast(PaymentActivity.this, "升级成功，当前等级：" + myApp.get_userTypeDisplay());
                } else if (msg.what == 1) {
                    CommonUtil.showToast(PaymentActivity.this, (String) msg.obj);
                }
            }
        };

        usertype = findViewById(R.id.pay_usertype);
        limit = findViewById(R.id.pay_limit);
        dailylimit = findViewById(R.id.pay_dailylimit);
        adsfree = findViewById(R.id.pay_adsfree);
        // Filled before the product rows, so the labels are set even when productList is empty.
        showUserInfo();

        LinearLayout products = findViewById(R.id.pay_products);
        // Rows follow productList order, and a row is built only for a product with a name,
        // because that name is what the order request sends.
        for (final Product product : myApp.productList) {
            // The placeholders MyApplication adds while the server list is not there have no name.
            if (TextUtils.isEmpty(product.get_productName())) {
                continue;
            }
            products.addView(productRow(product));
        }
    }

    @Override
    protected void onDestroy() {
        // Only this screen's handler is dropped.
        if (myApp.getWeixinPayHandler() == handler) {
            myApp.setWeixinPayHandler(null);
        }
        super.onDestroy();
    }

    /**
     * Everything shown comes from myApp, so calling this again after an upgrade refreshes the
     * screen without any server call.
     */
    private void showUserInfo() {
        usertype.setText("用户等级: " + myApp.get_userTypeDisplay());
        limit.setText("空间额度(云/本地)：" + myApp.gUserInfo.getRijiTotalLimit() + "条日记");
        dailylimit.setText("每天可写日记：" + myApp.get_rijiDailyLimit() + "条");
        // adExpireTime counts seconds, so the clock is divided by 1000 for the comparison and the
        // value is multiplied by 1000 for display; an expire time equal to the current second
        // already shows no ad-free.
        if (myApp.gUserInfo.getAdExpireTime() > (System.currentTimeMillis() / 1000)) {
            adsfree.setText("免广告至：" + CommonUtil.time_long2str(myApp.gUserInfo.getAdExpireTime() * 1000L));
        } else {
            adsfree.setText("当前无免广告");
        }
    }

    /**
     * Builds one vertical block: display name, optional comments, a price from get_yuanjia and a
     * buy button bound to this product; 24 px of padding above and below separates the blocks.
     */
    private View productRow(final Product product) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setPadding(0, 24, 0, 24);

        TextView name = new TextView(this);
        name.setTextSize(16);
        name.setText(product.get_displayName());
        row.addView(name);

        // The comments line is added only when there is text, so products without comments leave
        // no blank line.
        if (!TextUtils.isEmpty(product.get_comments())) {
            TextView comments = new TextView(this);
            comments.setText(product.get_comments());
            row.addView(comments);
        }

        TextView price = new TextView(this);
        price.setText("价格：" + product.get_yuanjia() + "元");
        row.addView(price);

        Button buy = new Button(this);
        buy.setText(R.string.screens_pay_buy);
        buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap requests a new order for the product captured by this row.
                webGetWeixinPay(product);
            }
        });
        row.addView(buy);
        return row;
    }

    /**
     * Asks the server for a WeChat order for the product. The reply carries out_trade_no and the
     * PayReq fields (appid, partnerid, prepayid, package, noncestr, timestamp, sign). Both
     * callbacks run on an OkHttp worker thread.
     */
    private void webGetWeixinPay(Product product) {
        MyLog.i(TAG, "webGetWeixinPay " + product.get_productName());
        // The form fields username and productName identify the buyer and the product to the order
        // endpoint.
        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MediaType.parse("multipart/form-data"))
                .addFormDataPart("username", myApp.gUserInfo.getUsername())
                .addFormDataPart("productName", product.get_productName())
                .build();

        Request request = new Request.Builder().url(myApp.gWeb_weixinpayget)
                .post(requestBody)
                .removeHeader("User-Agent")
                .addHeader("User-Agent", CommonUtil.getUserAgent())
                .build();

        try {
            // The shared client is built on first use.
            if (myApp.gokHttpClient == null)
                myApp.setokhttpclient();
            // enqueue returns at once; both callbacks run later, off the UI thread.
            myApp.gokHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    MyLog.i(TAG, "webGetWeixinPay onFailure");
                    e.printStackTrace();
                    // Without any reply, the user gets the same toast as for a refused order.
                    showOrderFailed();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The body can be read only once, so it is kept as a string before it is
                    // closed.
                    String bodyString = response.body().string();
                    MyLog.i(TAG, "webGetWeixinPay onResponse：" + response.isSuccessful());
                    MyLog.LogLongPrint(TAG, bodyString);
                    response.body().close();
                    // A non-2xx status stops here, before any JSON parsing.
                    if (!response.isSuccessful()) {
                        showOrderFailed();
                        return;
                    }
                    try {
                        JSONObject jsonObject = new JSONObject(bodyString);
                        // getString throws JSONException when a key is missing; that lands in the
                        // catch below, so a reply lacking any PayReq field never reaches WeChat.
                        if (!jsonObject.getString("retcode").equals("OK")) {
                            showOrderFailed();
                            return;
                        }
                        final PayReq req = new PayReq();
                        req.appId = jsonObject.getString("appid");
                        req.partnerId = jsonObject.getString("partnerid");
                        req.prepayId = jsonObject.getString("prepayid");
                        req.packageValue = jsonObject.getString("package");
                        req.nonceStr = jsonObject.getString("noncestr");
                        req.timeStamp = jsonObject.getString("timestamp");
                        req.sign = jsonObject.getString("sign");

                        // WXPayEntryActivity queries the server with this order number.
                        myApp.out_trade_no = jsonObject.getString("out_trade_no");
                        // The handler is registered before WeChat is launched, so
                        // WXPayEntryActivity can find it when the result comes back; a later order
                        // from another PaymentActivity replaces it.
                        myApp.setWeixinPayHandler(handler);

                        // sendReq and the toasts it may show run on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                sendPayReq(req);
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showOrderFailed();
                    }
                }
            });
        } catch (Exception e) {
            // Catches failures while building the client or enqueueing the call; no toast is shown
            // for these.
            e.printStackTrace();
        }
    }

    /**
     * Runs on the UI thread. It checks for the WeChat app first, then toasts if sendReq returns
     * false; on success nothing more happens here until the handler receives the result.
     */
    private void sendPayReq(PayReq req) {
        MyLog.i(TAG, "sendPayReq out_trade_no " + myApp.out_trade_no);
        if (!api.isWXAppInstalled()) {
            CommonUtil.showToast(this, "未安装微信，无法支付");
        } else if (!api.sendReq(req)) {
            CommonUtil.showToast(this, "无法调起微信支付");
        }
    }

    /**
     * Safe to call from any thread, because the toast is always posted to the UI thread.
     */
    private void showOrderFailed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CommonUtil.showToast(PaymentActivity.this, "获取微信订单失败");
            }
        });
    }
}
