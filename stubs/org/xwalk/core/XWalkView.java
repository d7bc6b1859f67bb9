/*
 * Stand-in for Crosswalk's XWalkView, a web engine that no registry serves: an
 * android.webkit.WebView with JavaScript on, Crosswalk's calls mapped onto it.
 * On a device a WebView exposes only bridge methods marked android.webkit.JavascriptInterface;
 * under Robolectric no page runs and the bridge object is called directly.
 */
package org.xwalk.core;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.webkit.WebView;

public class XWalkView extends WebView {

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
    }

    /** Loads url, or content with url as its base when content is given. */
    public void load(String url, String content) {
        if (content == null) {
            loadUrl(url);
        } else {
            loadDataWithBaseURL(url, content, "text/html", "UTF-8", null);
        }
    }

    public void setUIClient(XWalkUIClient client) {
        setWebChromeClient(client);
    }

    public void setResourceClient(XWalkResourceClient client) {
        setWebViewClient(client);
    }

    public void onHide() {
        onPause();
    }

    public void onShow() {
        onResume();
    }

    public void onDestroy() {
        destroy();
    }

    /** A WebView's file chooser answers through its callback, so there is nothing to hand on. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** A WebView takes no intents of its own. */
    public boolean onNewIntent(Intent intent) {
        return false;
    }
}
