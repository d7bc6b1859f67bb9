/*
 * Builds the Bundles used as Intent extras for page-opening activities, each with a BundleType
 * code under "Type" and a URL under "PageUrl".
 */
package com.norvario.tcm.utils;

import android.os.Bundle;

import com.norvario.tcm.config.AppConfig;

public class BundleBuilder {

    public static Bundle normalPageUrl(String pageUrl) {
        Bundle bundle = new Bundle();
        bundle.putString("Type", BundleType.NORMAL);
        bundle.putString("PageUrl", pageUrl);
        return bundle;
    }

    /**
     * Push bundles always target AppConfig.HOME_PAGE and carry the payload under PushExtra.
     */
    public static Bundle pushExtra(String pushExtra) {
        Bundle bundle = new Bundle();
        bundle.putString("Type", BundleType.PUSH);
        bundle.putString("PageUrl", AppConfig.HOME_PAGE);
        bundle.putString("PushExtra", pushExtra);
        return bundle;
    }
}
