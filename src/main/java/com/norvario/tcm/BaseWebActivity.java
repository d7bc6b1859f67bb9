/*
 * Hosts a web application in an XWalkView and bridges it to native features. onCreate wires the
 * views and may start an update check; onPostCreate then registers the JavaScript object Elf, the
 * file-chooser and page-load clients, and builds the start URL from intent extras plus a stored
 * token. Native events reach the page as JSON command strings passed to Elf.appCallWeb through
 * evaluateJavascript: a pending push message after a page finishes loading, QR scan results from
 * onActivityResult, and back-key presses. The update check posts a request, compares the returned
 * versionCode with the installed one and, once the user confirms, starts and binds UpdateService
 * to download the APK, with onDestroy unbinding it.
 */
package com.norvario.tcm;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.norvario.tcm.config.AppConfig;
import com.norvario.tcm.service.UpdateService;
import com.norvario.tcm.utils.BaseJavaScriptInterface;
import com.norvario.tcm.utils.GifView;
import com.norvario.tcm.utils.Utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

public class BaseWebActivity extends BaseActivity {

    /**
     * Request code for the file chooser; it must differ from REQUEST_CODE_SCAN (2) so
     * onActivityResult can route each result to the right branch.
     */
    private final static int FILECHOOSER_RESULTCODE = 1;
    public XWalkView mXWalkView;

    private BaseWebActivity activity;
    private Context mContext;

    /**
     * Callback from the page's file input, held between openFileChooser and onActivityResult,
     * where it is answered once and then cleared.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Set each time the chooser is built; onActivityResult reads it when the camera returns no
     * data intent.
     */
    private String mCameraFilePath = null;

    private LinearLayout progress;
    /**
     * Request code whose successful results are forwarded to the page as a ScanQrCode command.
     */
    public static final int REQUEST_CODE_SCAN = 2;
    /**
     * Extra key for the decoded text in a scan result.
     */
    private static final String DECODED_CONTENT_KEY = "codedContent";
    private static final String DECODED_BITMAP_KEY = "codedBitmap";
    /**
     * JSON text of a pending push message, holding "id" and "type"; it is set at the end of
     * onPostCreate when the extra Type is "1", and onLoadFinished sends it and clears it.
     */
    public String PushExtra;

    private NotificationManager mNotificationManager;
    private RelativeLayout net_layout;
    private TextView reload ;

//==============================================检查是否有新版本===============================================================
private UpdateService updateService;
    /**
     * Assigned only by bindUpdateService, so a non-null value means onDestroy has a binding to
     * release.
     */
    private ServiceConnection conn;

    @Override
    protected void onStart() {
        super.onStart();
        // Passing true also removes cached disk files; this runs on every start and again on every
        // stop.
        mXWalkView.clearCache(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mXWalkView.clearCache(true);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onPostCreate(savedInstanceState, persistentState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base_web);
        activity = this;
        mXWalkView = (XWalkView) findViewById(R.id.baseWebView);
        progress = (LinearLayout) findViewById(R.id.playProgress);
        // Returning true consumes every touch, so while the loading overlay is visible, taps
        // cannot reach the page beneath it.
        progress.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return true;
            }
        });

        /*影片资源文件*/
        final GifView gifView1 = (GifView) findViewById(R.id.gif1);
        /*设置影片资源*/
        gifView1.setMovieResource(R.raw.loading);

        mContext = this;
        net_layout = (RelativeLayout) findViewById(R.id.net_layout);
        reload = (TextView) findViewById(R.id.btn_no_network_refresh);
        //*检查更新，跳转本Activity时，有独立的请求
        boolean isShowDialog = getIntent().getBooleanExtra("isShowDialog",true);
        if(!isShowDialog){
            checkUpdate();//异步检查是否有新版本
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The overlay stays up until onLoadFinished calls dismissLoading.
        showLoading();
        mXWalkView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // The name Elf is the one the native code below uses when it calls Elf.appCallWeb, so the
        // two must stay the same.
        mXWalkView.addJavascriptInterface(new BaseJavaScriptInterface(activity),
                "Elf");
        mXWalkView.setUIClient(new XWalkUIClient(mXWalkView) {
            @Override
            public void openFileChooser(XWalkView view, ValueCallback<Uri> uploadFile, String acceptType, String capture) {
                // Only a non-null callback is stored; with null, no chooser opens.
                if (uploadFile != null) {
                    mUploadMessage = uploadFile;
                    Intent i = createDefaultOpenableIntent();
                    // The pick comes back to onActivityResult under FILECHOOSER_RESULTCODE.
                    startActivityForResult(Intent.createChooser(i, "文件选择"), FILECHOOSER_RESULTCODE);
                  }
            }
            private Intent createDefaultOpenableIntent() {
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                Intent chooser = createChooserIntent(createCameraIntent());
                chooser.putExtra(Intent.EXTRA_INTENT, i);
                return chooser;
            }
            private Intent createChooserIntent(Intent... intents) {
                Intent chooser = new Intent(Intent.ACTION_CHOOSER);
                // EXTRA_INITIAL_INTENTS lists options shown alongside the targets that resolve the
                // main EXTRA_INTENT.
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents);
                chooser.putExtra(Intent.EXTRA_TITLE, "文件选择");
                return chooser;
            }
            private Intent createCameraIntent() {
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File externalDataDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                File cameraDataDir = new File(externalDataDir.getAbsolutePath() + File.separator + "browser-photo");
                cameraDataDir.mkdirs();
                // The photo goes to DCIM/browser-photo, named by the current time in milliseconds
                // plus .jpg; mkdirs above leaves an existing directory as it is.
                mCameraFilePath = cameraDataDir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
                // With EXTRA_OUTPUT, the camera writes the image to this file, which is why
                // onActivityResult falls back to mCameraFilePath.
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCameraFilePath)));

                return cameraIntent;
            }
        });
        mXWalkView.setResourceClient(new XWalkResourceClient(mXWalkView) {
            @Override
            public void onLoadFinished(XWalkView view, String url) {
                super.onLoadFinished(view, url);
                // Runs after every finished load, including reloads.
                dismissLoading();
                JSONObject pushExtraJson;
                try {
                    // Clearing PushExtra after sending means later page loads do not deliver the
                    // same message again.
                    if (null!=PushExtra) {
                        pushExtraJson = new JSONObject(PushExtra);
                        String ID = pushExtraJson.getString("id");
                        String MessageType = pushExtraJson.getString("type");

                        // JSONObject.quote turns id and type into escaped JSON string literals, so
                        // quotes inside them cannot break the command.
                        String command = "{\"Command\":\"OpenPushMessage\",\"Args\":{\"ID\":"+JSONObject.quote(ID)+",\"MessageType\":"+JSONObject.quote(MessageType)+"}}";
                        // Escape for the single-quoted JavaScript string literal
                        String escapedCommand = command.replace("\\", "\\\\").replace("'", "\\'");
                        view.evaluateJavascript("javascript:Elf.appCallWeb('"+escapedCommand+"')",null);
                        PushExtra = null;
                    }
                } catch (JSONException e) {
                    // A missing id or type, or bad JSON, drops the payload so it is not retried on
                    // the next load, and a toast reports the failure.
                    PushExtra = null;
                    Toast.makeText(getApplicationContext(), "消息推送失败！", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
                // Any load error swaps the web view for the no-network layout.
                net_layout.setVisibility(View.VISIBLE);
                mXWalkView.setVisibility(View.GONE);
                // The retry listener is set again on every error; a tap reloads only when
                // Utils.isNetworkAvailable reports a connection and otherwise does nothing.
                reload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Utils.isNetworkAvailable(mContext)) {
                            mXWalkView.setVisibility(View.VISIBLE);
                            net_layout.setVisibility(View.GONE);
                            // Reloads whatever URL the view currently holds rather than the
                            // original target.
                            mXWalkView.load(mXWalkView.getUrl(), null);
                        }
                    }
                });
            }

        });

        // The token comes from the private "rcp_data" preferences and is an empty string when none
        // is stored.
        SharedPreferences settings = getSharedPreferences("rcp_data", Context.MODE_PRIVATE);

        Bundle bundle = this.getIntent().getExtras();
        // The start URL is PageUrl, then AppConfig.TOKEN, then the stored token.
        String targetUrl = bundle.getString("PageUrl") + AppConfig.TOKEN + settings.getString("token", "");
        /*dbid为空时，不组args，有值才生成此参数*/
        String dbid = bundle.getString("dbid");
        // For dbid "7", originCode "A" and dbName "B", args is
        // {"id":"7","originCode":"A","dbName":"B"}, which is URL-encoded and appended as
        // &args=%7B%22id%22%3A%227%22%2C%22originCode%22%3A%22A%22%2C%22dbName%22%3A%22B%22%7D.
        if (null != dbid ){
            /*课件型号*/
            String originCode = bundle.getString("originCode");
            String dbName = bundle.getString("dbName");
            String args = "{\"id\":\"" + dbid + "\",\"originCode\":\"" + originCode + "\",\"dbName\":\"" + dbName +"\"}";
            String argsEncode = URLEncoder.encode(args);
            targetUrl += "&args=" + argsEncode;
        }
        /*bookId为空时，不组args，有值才生成此参数*/
        String bookId = bundle.getString("bookId");
        // If both dbid and bookId are present, the URL carries two args parameters, with dbid's
        // first.
        if(null != bookId){
            String args = "{\"id\":\"" + bookId +
                    "\"}";
            String argsEncode = URLEncoder.encode(args);
            targetUrl += "&args=" + argsEncode;
        }
        //找回密码传递界面参数op:findpassword
       boolean findPassword = bundle.getBoolean("findPassword");
        // getBoolean returns false when the extra is absent; when true, the whole URL is replaced,
        // dropping the token and any args.
        if(findPassword){
            targetUrl = bundle.getString("PageUrl") + AppConfig.FIND_PASSWORD;
        }
        mXWalkView.load(targetUrl, null);
        // setSystemUiVisibility replaces the earlier LAYOUT_FULLSCREEN flag with FULLSCREEN on
        // pages whose URL contains DATABASE_PAGE.
        if(mXWalkView.getUrl().contains(AppConfig.DATABASE_PAGE)){
            mXWalkView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
        String bundleType = bundle.getString("Type");
        // Only pushes passed with Type "1" are kept for onLoadFinished to send.
        if ("1".equals(bundleType)){//homeActivity 消息推送传过来的数据处理
            PushExtra = bundle.getString("PushExtra");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses JavaScript timers and tells the view it is hidden; onResume reverses both.
        if (mXWalkView != null) {
            mXWalkView.pauseTimers();
            mXWalkView.onHide();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mXWalkView != null) {
            mXWalkView.resumeTimers();
            mXWalkView.onShow();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        if (requestCode == FILECHOOSER_RESULTCODE) {
            // With no pending page callback, the chooser result is ignored.
            if (null == mUploadMessage)
                return;
            // A cancelled pick or a missing intent yields null here.
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
            // The camera path applies only to an OK result with no intent at all, and the file is
            // used only if the camera actually wrote it.
            if (result == null && intent == null && resultCode == RESULT_OK)
            {
                File cameraFile = new File(mCameraFilePath);
                if (cameraFile.exists()) {
                    result = Uri.fromFile(cameraFile);
                    // Broadcast to the media scanner that we have a new photo
                    // so it will be added into the gallery for the user.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
                }
            }
            // The callback is answered exactly once per chooser, with null when nothing was
            // chosen, then cleared so it is never reused.
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        } else if (requestCode == REQUEST_CODE_SCAN && resultCode == RESULT_OK) {
            if (null != intent){
                String content = intent.getStringExtra(DECODED_CONTENT_KEY);
                String depth = intent.getStringExtra("depth");
                String from = intent.getStringExtra("from");
                String teachingId = intent.getStringExtra("teachingId");
                // org.json's put removes the key when the value is null, so missing extras are
                // left out of Args.
                JSONObject object = new JSONObject();
                try {
                    object.put("depth",depth);
                    object.put("from",from);
                    object.put("QrCode",content);
                    object.put("teachingId",teachingId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Produces, for example,
                // {"Command":"ScanQrCode","Args":{"QrCode":"abc","depth":"1"}}, with the key order
                // decided by JSONObject.
                String command = "{\"Command\":\"ScanQrCode\",\"Args\":"+object.toString()+"}";
                // Escape for the single-quoted JavaScript string literal
                String escapedCommand = command.replace("\\", "\\\\").replace("'", "\\'");
                mXWalkView.evaluateJavascript("javascript:Elf.appCallWeb('" + escapedCommand + "')", null);
            }
        } else {
            // Every other result goes to both the activity and the web view.
            super.onActivityResult(requestCode, resultCode, intent);
            mXWalkView.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mXWalkView != null) {
            mXWalkView.onDestroy();
        }
        // The update service is bound only after the user accepted an update.
        if (conn != null) {
            unbindService(conn);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only the web view sees new intents; getIntent() still returns the launch intent because
        // setIntent is not called.
        if (mXWalkView != null) {
            mXWalkView.onNewIntent(intent);
        }
    }
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back is handled on key release by sending PageBack to the page; since super is not
        // called for it, the activity does not finish on its own, and navigation is left to the
        // page.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            String command = "{\"Command\":\"PageBack\",\"Args\":{}}";
            mXWalkView.evaluateJavascript("javascript:Elf.appCallWeb('" + command + "')", null);
            return false;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Builds the getAppInfos request for the android type with an empty token.
     */
    private void checkUpdate(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("serviceNumber","getAppInfos");
            jsonObject.put("serviceModule","CMRCP-PCService");
            jsonObject.put("token","");
            JSONObject args = new JSONObject();
            args.put("type","android");
            jsonObject.put("args",args);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestParams rp = new RequestParams();
        // The whole JSON text is sent as the name of a form body parameter with an empty value.
        rp.addBodyParameter(jsonObject.toString(),"");

        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.POST,
                AppConfig.UPDATE_HOST,
                rp,
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            // The response is URL-decoded as UTF-8 first, and serviceResult holds
                            // JSON text that is parsed a second time.
                            String response = URLDecoder.decode(responseInfo.result,"utf-8");
                            JSONObject resultObject = new JSONObject(response);
                            JSONObject serviceResult = new JSONObject(resultObject.getString("serviceResult"));
                            JSONObject result = serviceResult.getJSONObject("result");
                            String type = result.getString("type");
                            if(null != type && "android".equals(type)){
                                String version = result.getString("versionCode");
                                if(null != version && !"".equals(version.trim())){
                                    int versionCode = Integer.parseInt(version);
                                    // A server versionCode of 12 against an installed 11 shows the
                                    // dialog; 11 or lower shows nothing.
                                    if (versionCode > Utils.getAppVersionCode(mContext)) {
                                        final String path = result.getString("path");
                                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                                mContext, AlertDialog.THEME_HOLO_LIGHT);
                                        builder.setTitle("提示");
                                        builder.setMessage("有新版本是否要更新?");
                                        // The dialog cannot be dismissed with back, so the user
                                        // must choose Update or Cancel.
                                        builder.setCancelable(false);
                                        builder.setPositiveButton("更新",
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        LoginActivity.setUpNotification(mContext);
                                                        // The APK goes under the external cache's apk
                                                        // directory, created if missing, with a fixed file
                                                        // name.
                                                        final String downPath = mContext.getExternalCacheDir().getPath() + "/apk";
                                                        File downFile = new File(downPath);
                                                        if(downFile != null && !downFile.exists()){
                                                            downFile.mkdirs();
                                                        }
                                                        bindUpdateService(path,downPath + "/中医住培" +".apk",mContext);
                                                    }
                                                });
                                        builder.setNegativeButton("取消",
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                    }
                                                });
                                        builder.show();
                                    }
                                }
                            }
                        }
                        catch (JSONException e){
                            e.printStackTrace();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                    }
                });
    }

    /**
     * Starts UpdateService and binds to it; once connected, the binder gives access to the
     * service, and startDownload fetches url into target.
     */
    private void bindUpdateService(final String url, final String target,final Context context) {

        final Intent service = new Intent(context, UpdateService.class);
        conn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                UpdateService.UpdateBinder updateBinder = (UpdateService.UpdateBinder)service;
                updateService = updateBinder.getService();
                updateService.startDownload(url, target);
            }
        };

        // A running service is stopped and started again before binding.
        if(Utils.isServiceRunning(context,UpdateService.class.getName())) {
            stopService(service);
            startService(service);
        } else {
            startService(service);
        }

        // Flags 0 means binding does not create the service, which is why it is started explicitly
        // first.
        bindService(service, conn, 0);
    }

    public  void showLoading(){
        // The overlay's touch listener blocks the page while it is visible.
        progress.setVisibility(View.VISIBLE);
    }

    public  void dismissLoading(){
        // INVISIBLE hides the overlay but keeps its layout space.
        progress.setVisibility(View.INVISIBLE);
    }
}
