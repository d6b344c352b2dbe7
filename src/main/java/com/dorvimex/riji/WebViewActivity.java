/*
 * Opens the URL passed in the intent in a WebView under a toolbar, and titles the toolbar by the
 * page type. The toolbar becomes the support action bar with an up arrow, and that arrow finishes
 * the activity. Nothing is kept beyond onCreate.
 */
package com.dorvimex.riji;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.dorvimex.riji.Util.MyLog;

/**
 * Shows a web page: the String extra "homepage" is the URL, "homepagetype" ("servicepolicy" or
 * "privacy") picks the title. Started for the terms and privacy pages from MainActivity and
 * MyAccountActivity.
 */
public class WebViewActivity extends AppCompatActivity {
    private static final String TAG = "WebViewActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        String homepage = getIntent().getStringExtra("homepage");
        String homepagetype = getIntent().getStringExtra("homepagetype");
        MyLog.i(TAG, "homepage " + homepage + ", homepagetype " + homepagetype);

        Toolbar toolbar = this.findViewById(R.id.toolbar_note);
        // Any other type, or a missing one, leaves the toolbar title as the layout sets it.
        if ("servicepolicy".equals(homepagetype)) {
            toolbar.setTitle("服务条款");
        } else if ("privacy".equals(homepagetype)) {
            toolbar.setTitle("隐私政策");
        }
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The arrow closes this screen and returns to whatever started it.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        WebView webView = findViewById(R.id.webview);
        // Links on the page open in this view, not in a browser.
        webView.setWebViewClient(new WebViewClient());
        // The page is requested once here; nothing reloads it on later lifecycle steps.
        webView.loadUrl(homepage);
    }
}
