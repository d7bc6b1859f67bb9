/* Stand-in for Crosswalk's XWalkUIClient: the WebView's file chooser reaches openFileChooser. */
package org.xwalk.core;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Extends WebChromeClient so that setUIClient can hand it to a WebView, while Crosswalk's class is
 * no WebChromeClient.
 */
public class XWalkUIClient extends WebChromeClient {

    public XWalkUIClient(XWalkView view) {
    }

    public void openFileChooser(XWalkView view, ValueCallback<Uri> uploadFile, String acceptType, String capture) {
        uploadFile.onReceiveValue(null);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams params) {
        openFileChooser((XWalkView) webView, new ValueCallback<Uri>() {
            @Override
            public void onReceiveValue(Uri uri) {
                filePathCallback.onReceiveValue(uri == null ? null : new Uri[]{uri});
            }
        }, TextUtils.join(",", params.getAcceptTypes()), String.valueOf(params.isCaptureEnabled()));
        return true;
    }
}
