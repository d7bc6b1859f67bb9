/* Stand-in for Crosswalk's XWalkResourceClient: the WebView's page-finished and error callbacks reach it. */
package org.xwalk.core;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Extends WebViewClient so that setResourceClient can hand it to a WebView, while Crosswalk's
 * class is no WebViewClient.
 */
public class XWalkResourceClient extends WebViewClient {

    public XWalkResourceClient(XWalkView view) {
    }

    public void onLoadFinished(XWalkView view, String url) {
    }

    public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        onLoadFinished((XWalkView) view, url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        onReceivedLoadError((XWalkView) view, errorCode, description, failingUrl);
    }
}
