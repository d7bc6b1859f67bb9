/*
 * Stand-in for the push SDK's MiPushClient (a push service, not served): keeps the
 * registration and the alias in the SDK's preferences, and logs them.
 */
package com.xiaomi.mipush.sdk;

import android.content.Context;

public class MiPushClient {
    private static final String PREFS = "mipush";

    public static void registerPush(Context context, String appID, String appKey) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("appId", appID).apply();
        Logger.log("registerPush " + appID);
    }

    public static void setAlias(Context context, String alias, String category) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("alias", alias).apply();
        Logger.log("setAlias " + alias);
    }
}
