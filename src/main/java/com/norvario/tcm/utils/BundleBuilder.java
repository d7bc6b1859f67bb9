package com.norvario.tcm.utils;

import android.os.Bundle;

public class BundleBuilder {

    public static Bundle normalPageUrl(String pageUrl) {
        Bundle bundle = new Bundle();
        bundle.putString("Type", BundleType.NORMAL);
        bundle.putString("PageUrl", pageUrl);
        return bundle;
    }

    public static Bundle pushExtra(String pushExtra) {
        Bundle bundle = new Bundle();
        bundle.putString("Type", BundleType.PUSH);
        bundle.putString("PageUrl", "https://portal.example/rcp/ui/phone/index.html");
        bundle.putString("PushExtra", pushExtra);
        return bundle;
    }
}
