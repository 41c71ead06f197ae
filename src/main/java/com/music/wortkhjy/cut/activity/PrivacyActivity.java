/*
 * Shows one of three bundled HTML pages in a WebView, picked by the int "type" extra that start
 * passes in: 0 for the privacy policy, 2 for the purchase notes, anything else for the user
 * agreement. After each page finishes loading, it calls the page's JavaScript functions setCompany
 * and textModify with the company-name and app-name string resources, so the bundled HTML shows
 * them.
 */
package com.music.wortkhjy.cut.activity;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.BindView;

import com.music.wortkhjy.cut.R;
import com.music.wortkhjy.cut.core.BaseActivity;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

public class PrivacyActivity extends BaseActivity {

    /**
     * The binding class fills this field and webView from the layout by ID.
     */
    @BindView(R.id.topbar)
    QMUITopBarLayout topBar;

    @BindView(R.id.webView)
    WebView webView;

    private void onBackClick(View view) {
        finish();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.privacy_ui;
    }

    @Override
    protected void initViews() {
        // A missing extra defaults to 0, which opens the privacy policy.
        int intExtra = getIntent().getIntExtra("type", 0);
        // JavaScript must be on, or the page functions called in onPageFinished would not run.
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String str) {
                super.onPageFinished(webView, str);
                // This runs only after the page has loaded, so its functions exist; the callback
                // ignores the returned value.
                webView.evaluateJavascript("setCompany('" + PrivacyActivity.this.getString(R.string.companyname) + "')", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String str2) {
                    }
                });
                webView.evaluateJavascript("textModify('" + PrivacyActivity.this.getString(R.string.app_name) + "')", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String str2) {
                    }
                });
            }
        });
        if (intExtra == 0) {
            this.topBar.setTitle("隐私政策");
            this.webView.loadUrl("file:///android_asset/privacy_policy.html");
        } else if (intExtra == 2) {
            this.topBar.setTitle("购买须知");
            this.webView.loadUrl("file:///android_asset/vip.html");
        } else {
            this.topBar.setTitle("用户协议");
            this.webView.loadUrl("file:///android_asset/user_agreement.html");
        }
        // The back button only finishes this screen.
        this.topBar.addLeftBackImageButton().setOnClickListener(view -> onBackClick(view));
    }

    /**
     * Entry point for other screens; the type value chooses the page as described above.
     */
    public static void start(Context context, int type) {
        Intent intent = new Intent(context, PrivacyActivity.class);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }
}
