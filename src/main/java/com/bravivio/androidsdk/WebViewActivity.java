/*
 * Full-screen activity that loads the "uri" extra in a WebView and hands the "callback" extra to
 * JGGWebViewClient. That client reports the page's "jggsdk:" result and finishes this activity.
 * The user agent gets " JGGSDKWebView" appended so pages can tell they run here. JavaScript and
 * DOM storage are on, and the back key only moves through in-page history on certain hosts.
 */
package com.bravivio.androidsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.bravivio.androidsdk.callbacks.ResultListener;

public class WebViewActivity extends Activity {

    WebView myWebView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String uri = intent.getStringExtra("uri");
        // The listener comes from getSerializableExtra, so the caller must store a Serializable
        // ResultListener under "callback". A missing extra gives null, which the client tolerates.
        @SuppressWarnings("unchecked")
        ResultListener<String> callback = (ResultListener<String>) intent.getSerializableExtra("callback");
        myWebView = new WebView(this);
        setContentView(myWebView);
        WebSettings webSettings = myWebView.getSettings();
        //在user agent后添加后缀
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " JGGSDKWebView");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //系统版本不低于21时,可以在HTTPS 页面中显示来自HTTP的非安全内容
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // 支持javascript
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        //若webview 内部有按钮可以点击，则使用WebSettings.LayoutAlgorithm.SINGLE_COLUMN
        //如果不使用该效果的话，<label>元素会失效,该效果也可能会导致webviewdel的的onclick事件失效
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setLoadWithOverviewMode(true);
        // This second call replaces the SINGLE_COLUMN setting above, so NARROW_COLUMNS is the
        // algorithm in effect.
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        
        JGGWebViewClient client = new JGGWebViewClient(this, callback);
        myWebView.setWebViewClient(client);
        myWebView.loadUrl(uri);
    }

    /**
     * Left empty so the back key does not close the activity. Leaving the page depends on the page
     * producing a "jggsdk:" result.
     */
    @Override
    public void onBackPressed() {
    }

    // 输入的是KEYCODE_BACK，换句话说是否需要按返回的意思
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Goes back one page only when history exists and the current URL contains one of the
        // three listed fragments. In every other case the method returns false without calling
        // super, so the key does nothing more here.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && myWebView.canGoBack()) {
            //后退
            String currurl = myWebView.getUrl();
            if((currurl.indexOf("cloudfront.net")) >= 0 || (currurl.indexOf("sdk.com")) >= 0 || (currurl.indexOf("ggame")) >= 0){
                myWebView.goBack();
                return true;
            }
        }
        return false;
    } 
}
