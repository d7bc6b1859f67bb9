/*
 * Stand-in for the push SDK's PushMessageReceiver: the broadcast of a clicked notification
 * (its text in the extra "content") becomes onNotificationMessageClicked.
 */
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        onNotificationMessageClicked(context, new MiPushMessage(intent.getStringExtra("content")));
    }

    public abstract void onNotificationMessageClicked(Context context, MiPushMessage message);
}
