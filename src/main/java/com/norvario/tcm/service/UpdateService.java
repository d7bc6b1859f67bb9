/*
 * Downloads an update package inside a service and reports progress, completion or failure through
 * a single notification. onStartCommand must run before a download starts, because it sets the
 * instance reference and the notification manager that the callbacks use. A client bound through
 * UpdateBinder before then gets null. startDownload keeps the request handle so onDestroy can
 * cancel it. On success, or on the one failure message treated as a complete file, the service
 * opens the installer for the target file, posts a tap-to-install notification and stops itself.
 */
package com.norvario.tcm.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.norvario.tcm.R;

import java.io.File;

public class UpdateService extends Service{
    private NotificationManager mNotificationManager;
    /**
     * Set only in onStartCommand and used as the Context for the notification builders, the
     * pending intents and the stop intent.
     */
    private UpdateService INSTANCE;
    /**
     * Holds only the latest download: a second startDownload overwrites it, so onDestroy cancels
     * only that one.
     */
    private HttpHandler<File> handler;

    public class UpdateBinder extends Binder{

        public UpdateService getService(){
            return INSTANCE;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new UpdateBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        INSTANCE = this;
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if(handler != null){
            handler.cancel();
        }
        super.onDestroy();
    }

    /**
     * target is the local file path the download is written to and later handed to the package
     * installer.
     */
    public void startDownload(String url,final String target){
        HttpUtils http = new HttpUtils();
        handler = http.download(url,
                target,
                false,
                new RequestCallBack<File>() {

                    @Override
                    public void onStart() {
                    }


                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {
                        // The notification is rebuilt on every progress callback. The text shows
                        // whole percent: 500000 of 2000000 bytes gives 50000000/2000000 = 25%. The
                        // bar gets both sizes cast to int.
                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(INSTANCE);
                        mBuilder.setTicker("开始下载");
                        mBuilder.setContentTitle("中医住培.apk");
                        mBuilder.setContentText((int)(current*100/total)+"%");
                        mBuilder.setSmallIcon(R.drawable.appicon);
                        mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.appicon));
                        mBuilder.setProgress((int)total,(int)current,false);
                        mBuilder.setAutoCancel(true);
                        mBuilder.setOngoing(false);
                        // Every notify call in this service uses id 1, so each post replaces the
                        // previous notification instead of adding a new one.
                        mNotificationManager.notify(1,mBuilder.build());
                    }

                    @Override
                    public void onSuccess(ResponseInfo<File> responseInfo) {
                        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(INSTANCE);
                        mBuilder.setContentTitle("中医住培.apk");
                        mBuilder.setContentText("下载完成，点击安装");
                        mBuilder.setSmallIcon(R.drawable.appicon);
                        mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.appicon));
                        mBuilder.setAutoCancel(true);
                        // Uri.fromFile gives a file: URI for the installer to open.
                        Uri uri = Uri.fromFile(new File(target));
                        // 安装
                        Intent installIntent = new Intent(Intent.ACTION_VIEW);
                        installIntent.setDataAndType(uri,
                                "application/vnd.android.package-archive");
                        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent,
                        // updated with this intent's data.
                        PendingIntent pIntent = PendingIntent.getActivity(INSTANCE, 0, installIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        mBuilder.setContentIntent(pIntent);
                        // The installer is also launched right away, besides the tappable
                        // notification. FLAG_ACTIVITY_NEW_TASK is required because a Service is
                        // not an Activity context.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setDataAndType(uri, "application/vnd.android.package-archive");
                        startActivity(intent);
                        mBuilder.setOngoing(false);
                        mNotificationManager.notify(1,mBuilder.build());
                        // Stops this service once the installer has been opened.
                        Intent service = new Intent(INSTANCE,UpdateService.class);
                        stopService(service);
                    }


                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // This message is taken to mean the file is already fully downloaded, so
                        // it is handled like a success. msg is checked for null before the
                        // comparison.
                        if(msg != null && msg.equals("maybe the file has downloaded completely")){
                            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(INSTANCE);
                            mBuilder.setContentTitle("中医住培.apk");
                            mBuilder.setContentText("下载完成，点击安装");
                            mBuilder.setSmallIcon(R.drawable.appicon);
                            mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.appicon));
                            mBuilder.setAutoCancel(true);
                            Uri uri = Uri.fromFile(new File(target));
                            // 安装
                            Intent installIntent = new Intent(Intent.ACTION_VIEW);
                            installIntent.setDataAndType(uri,
                                    "application/vnd.android.package-archive");
                            PendingIntent pIntent = PendingIntent.getActivity(INSTANCE, 0, installIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            mBuilder.setContentIntent(pIntent);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setDataAndType(uri, "application/vnd.android.package-archive");
                            startActivity(intent);
                            mBuilder.setOngoing(false);
                            mNotificationManager.notify(1,mBuilder.build());
                        }else {
                            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(INSTANCE);
                            mBuilder.setContentTitle("中医住培.apk");
                            mBuilder.setContentText("下载失败");
                            mBuilder.setSmallIcon(R.drawable.appicon);
                            mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.appicon));
                            mBuilder.setAutoCancel(true);
                            mBuilder.setOngoing(false);
                            mNotificationManager.notify(1, mBuilder.build());
                        }
                        // Runs after both failure branches, so the service stops whether or not
                        // the file was usable.
                        Intent service = new Intent(INSTANCE,UpdateService.class);
                        stopService(service);
                    }
                });
    }
}
