/*
 * Covers buying an upgrade and sending feedback against the local test server started once for the
 * class. The purchase test registers a user, waits until the product list has loaded, and checks
 * that PaymentActivity shows three products. It then buys the first; with WeChat not installed
 * only an order number is left in out_trade_no. A pay response with errCode -2 is fed to
 * WXPayEntryActivity, and the user must stay "common". The feedback test checks that an empty
 * comment is refused with one toast and that each of six sends is answered.
 */
package com.dorvimex.riji.UI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.TextUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvimex.riji.AppHost;
import com.dorvimex.riji.MyApplication;
import com.dorvimex.riji.R;
import com.dorvimex.riji.dao.Product;
import com.dorvimex.riji.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;


/** Buying an upgrade (PaymentActivity, WXPayEntryActivity) and sending feedback (HelpActivity). */
@RunWith(RobolectricTestRunner.class)
public class PaymentHelpTest {
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    private boolean productsLoaded() {
        for (Product p : app.productList) {
            // Products with empty names count as not yet loaded, so the wait ends only once at
            // least one name has arrived.
            if (!TextUtils.isEmpty(p.get_productName())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void buyingAsksForAnOrderThatStaysUnpaid() throws Exception {
        AppHost.register();
        assertTrue(AppHost.waitFor(this::productsLoaded));
        PaymentActivity pay = Robolectric.buildActivity(PaymentActivity.class).setup().get();
        LinearLayout products = pay.findViewById(R.id.pay_products);
        assertEquals(3, products.getChildCount());
        LinearLayout vip = (LinearLayout) products.getChildAt(0);
        assertEquals("VIP会员一年", ((TextView) vip.getChildAt(0)).getText().toString());

        // Cleared first so the length check below can only pass on an order number this click
        // produced.
        app.out_trade_no = "";
        // The buy button is the last child of the product row.
        vip.getChildAt(vip.getChildCount() - 1).performClick();
        assertTrue(AppHost.waitFor(() -> "未安装微信，无法支付".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(app.out_trade_no.length() > 8);

        WXPayEntryActivity wx = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        PayResp resp = new PayResp();
        resp.errCode = -2;
        wx.onResp(resp);
        assertEquals("微信支付失败！-2", ShadowToast.getTextOfLatestToast());
        assertTrue(AppHost.waitFor(wx::isFinishing));
        // After 500 ms the user type is still "common" and no later toast has replaced the failure
        // message.
        AppHost.run(500);
        assertEquals("common", app.gUserInfo.getUserType());
        assertEquals("微信支付失败！-2", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedbackNeedsACommentAndEverySendIsAnswered() throws Exception {
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
        help.findViewById(R.id.submitComment).performClick();
        assertEquals("留言不能为空，请重新输入！", ShadowToast.getTextOfLatestToast());
        AppHost.run(500);
        // The empty send made exactly one toast and nothing else followed it.
        assertEquals(1, ShadowToast.shownToastCount());

        for (int i = 1; i <= 6; i++) {
            // Each send uses a fresh HelpActivity, since a sent button stays unclickable.
            help = Robolectric.buildActivity(HelpActivity.class).setup().get();
            ((EditText) help.findViewById(R.id.contact)).setText("me@example.com");
            ((EditText) help.findViewById(R.id.comments)).setText("comment " + i);
            help.findViewById(R.id.submitComment).performClick();
            int expected = 1 + i;
            // Replies arrive in the background, so the test waits for the toast count to reach 1 +
            // i rather than checking right after the click.
            assertTrue("send " + i, AppHost.waitFor(() -> ShadowToast.shownToastCount() == expected));
            assertEquals("留言成功，感谢您的宝贵意见！", ShadowToast.getTextOfLatestToast());
            assertFalse(help.findViewById(R.id.submitComment).isClickable());
        }
    }
}
