/*
 * Turns a click on a push notification into a start of BaseWebActivity, with extras built from the
 * message content.
 */
package com.norvario.tcm;

import android.content.Context;
import android.content.Intent;

import com.norvario.tcm.utils.BundleBuilder;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

/**
 * 点击推送通知：打开首页并交给页面处理消息
 */
public class PushReceiver extends PushMessageReceiver {

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        Intent intent = new Intent(context, BaseWebActivity.class);
        intent.putExtras(BundleBuilder.pushExtra(message.getContent()));
        // Required because the receiver's context is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
