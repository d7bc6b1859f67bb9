/*
 * Sets up process-wide services when the application object is created: push registration, push
 * SDK logging and the database helper. Android creates the application object in every process of
 * the app. shouldInit therefore limits push registration to the main process, while the logger and
 * DBHelper set up in each process.
 */
package com.norvario.tcm;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.norvario.tcm.config.AppConfig;
import com.norvario.tcm.db.DBHelper;
import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        Log.d(MyApplication.class.getName(), "[Application] onCreate");
        super.onCreate();

        if (shouldInit()) {
            // Registers with the app ID and key from AppConfig only when shouldInit confirms the
            // main process.
            MiPushClient.registerPush(this, AppConfig.APP_ID, AppConfig.APP_KEY);
        }

        LoggerInterface newLogger = new LoggerInterface() {

            @Override
            public void setTag(String tag) {
                // ignore
            }

            @Override
            public void log(String content, Throwable t) {
                Log.d(MyApplication.class.getName(), content, t);
            }

            @Override
            public void log(String content) {
                Log.d(MyApplication.class.getName(), content);
            }
        };
        // Routes the push SDK's log output to Logcat under this class's name; tags it passes are
        // ignored.
        Logger.setLogger(this, newLogger);

        // 数据库操作类初始化
        DBHelper.init(this);
    }

    private boolean shouldInit() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = getPackageName();
        int myPid = android.os.Process.myPid();
        // True only when an entry has both this pid and the bare package name. A process named,
        // for example, package:push fails the name check.
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void finalize() throws Throwable {
        // Closes the database helper when the application object is finalized, pairing with
        // DBHelper.init in onCreate.
        super.finalize();
        // 关闭数据库连接
        DBHelper.close();
    }
}
