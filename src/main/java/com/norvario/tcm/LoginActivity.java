/*
 * Runs the login screen and the app-update check that starts alongside it. The user picks a
 * service module with a radio group, then enters an account and password. UserLoginTask posts a
 * JSON login request on a background thread and stores the returned token. For the 360 module, the
 * token is saved and the 360 home page opens at once. For the default module, getUserInfo first
 * fetches the user's uuid, saves the token, sets the push alias, fires loginCount and opens the
 * home page. In parallel, checkUpdate may offer a newer build, which downloads through a bound
 * UpdateService.
 */
package com.norvario.tcm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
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
import com.norvario.tcm.utils.BundleBuilder;
import com.norvario.tcm.utils.SPUtil;
import com.norvario.tcm.utils.Utils;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录界面
 */
public class LoginActivity extends Activity {

    /**
     * Account field. Its text is checked trimmed for emptiness, but the untrimmed text is what
     * goes out as userName.
     */
    AutoCompleteTextView actvEmail;
    EditText txtPassword;
    Button btnSignIn;
    /**
     * Written by UserLoginTask.doInBackground on a worker thread and read in onPostExecute on the
     * UI thread; AsyncTask guarantees that order.
     */
    private String token;
    /**
     * Cleared at the start of every login attempt and set only when the server reply carries an
     * errorMessage key, so a message from an earlier attempt is never shown again.
     */
    private String errorMessage;

    /**
     * Filled in only once the bound UpdateService connects, and used just to start the download.
     */
    private UpdateService updateService;
    /**
     * Stays null unless the user accepts an update; onDestroy unbinds only when it is set.
     */
    private ServiceConnection conn;
    /**
     * Becomes true as soon as the update check gets any successful HTTP reply, even one that then
     * fails to parse. It stays false if that check fails or has not answered yet, and it is
     * forwarded as the "isShowDialog" extra to the next screen.
     */
    private boolean isShowDialog;
    /**
     * The activity itself, kept for the update dialog, the download folder and the notification
     * built inside callbacks.
     */
    private Context mContext;

    private String TAG = LoginActivity.class.getName();
    private OnCheckedChangeListener onCheckedChangeListener = new OnCheckedChangeListener();
    /**
     * Module named in the login request. It also picks the login URL and which post-login path
     * onPostExecute takes; the radio listener rewrites it.
     */
    private String serviceModule = "CMRCP-PCService";//服务名
    /**
     * Note shown only while the RCP module is selected.
     */
    private LinearLayout llNoteRcp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, or the window feature request throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);// 隐藏标题栏
        setContentView(R.layout.activity_login);

        mContext = this;
        actvEmail = (AutoCompleteTextView) findViewById(R.id.account);
        txtPassword = (EditText) findViewById(R.id.password);
        btnSignIn = (Button) findViewById(R.id.sign_in);
        llNoteRcp = (LinearLayout) findViewById(R.id.ll_note_rcp);

        RadioGroup rgFoot = (RadioGroup) findViewById(R.id.rg_classify);
        rgFoot.setOnCheckedChangeListener(onCheckedChangeListener);
        // Selects the RCP option at startup so the UI matches serviceModule's initial value.
        rgFoot.check(R.id.rb_classify_rcp);

        btnSignIn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                final String email = actvEmail.getText().toString();
                final String password = txtPassword.getText().toString();

                // Whitespace-only input counts as empty here. The password below is not trimmed,
                // so a password made only of spaces is accepted.
                if ("".equals(email.trim())) {
                    Toast toast = Toast.makeText(LoginActivity.this, "请输入账号", Toast.LENGTH_SHORT);
                    toast.show();
                } else if ("".equals(password)) {
                    Toast toast = Toast.makeText(LoginActivity.this, "请输入密码", Toast.LENGTH_SHORT);
                    toast.show();
                    return;
                } else {
                    JSONObject jsonObject = new JSONObject();
                    try {

                        // The default module logs in at LOGIN_HOST; only "360DEService" switches
                        // to LOGIN_HOST_360.
                        String url = AppConfig.LOGIN_HOST;
                        if(serviceModule.equals("360DEService") ){
                            url = AppConfig.LOGIN_HOST_360;
                        }

                        // Every request in this class uses the same envelope: serviceNumber names
                        // the operation, serviceModule routes it, and args holds its parameters.
                        jsonObject.put("serviceNumber", "login");
                        jsonObject.put("serviceModule", serviceModule);

                        JSONObject args = new JSONObject();

                        args.put("userName", actvEmail.getText().toString());
                        args.put("phone", "android");

                        // The typed password itself is not placed in the request; args carries the
                        // result of Utils.md5Digest instead.
                        String md5Password = Utils.md5Digest(password);

                        args.put("password", md5Password);

                        jsonObject.put("args", args);

                        // A fresh task is made per click because an AsyncTask instance can be
                        // executed only once. param[0] is the URL and param[1] is the JSON body.
                        UserLoginTask authTask = new UserLoginTask();
                        authTask.execute(url, jsonObject.toString());
                    } catch (JSONException e) {
                        Log.e(LoginActivity.class.getName(), e.getMessage());
                        Toast toast = Toast.makeText(LoginActivity.this, "E001-访问服务器异常!", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            }
        });

        TextView tvFindPwd = (TextView) findViewById(R.id.tv_find_pwd);
        tvFindPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the web screen at the home page with findPassword set. This activity is
                // not finished, so Back from there returns to the login form.
                Bundle bundle = BundleBuilder.normalPageUrl(AppConfig.HOME_PAGE);
                bundle.putBoolean("findPassword", true);
                Intent mainActivityIntent = new Intent(LoginActivity.this, BaseWebActivity.class);
                mainActivityIntent.putExtras(bundle);
                LoginActivity.this.startActivity(mainActivityIntent);
            }
        });
        //检测更新
        checkUpdate();
    }

    /**
     * Handles Back without calling super.onKeyUp, which is where Activity starts its default back
     * handling. The login screen is therefore not finished; the user is sent to the launcher
     * instead.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result;
        // 用户点击返回键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            result = false;
        } else {
            result = super.onKeyUp(keyCode, event);
        }
        return result;
    }

    /**
     * This overload only forwards to super; all setup lives in the single-argument onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Calling unbindService for a connection that was never bound throws
        // IllegalArgumentException, hence the null check.
        if (conn != null) {
            unbindService(conn);
        }
    }

    /**
     * 获取用户信息
     */
    private void getUserInfo(final String token) {

        // Second login step for the default module: exchanges the token for user info. The module
        // is fixed to CMRCP-PCService, and the token is sent both at top level and inside args.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("serviceNumber", "getUserInfo");
            jsonObject.put("serviceModule", "CMRCP-PCService");
            jsonObject.put("token", token);

            JSONObject args = new JSONObject();

            args.put("token", token);
            args.put("equipment", "mobile");

            jsonObject.put("args", args);
        } catch (Exception e) {
            e.printStackTrace();
        }

        RequestParams rp = new RequestParams();
        // The whole JSON text becomes a body parameter name with an empty value, so the posted
        // form carries the JSON itself. checkUpdate and loginCount build their bodies the same
        // way.
        rp.addBodyParameter(jsonObject.toString(), "");

        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.POST,
                AppConfig.LOGIN_HOST,
                rp, new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        try {
                            // The reply is URL-decoded before parsing, matching how UserLoginTask
                            // reads its reply.
                            String responseLoginString = URLDecoder.decode(responseInfo.result, "utf-8");
                            JSONObject responseLoginJSON = new JSONObject(responseLoginString);
                            Log.i(TAG, responseLoginJSON.toString());
                            // Success needs two flags. opFlag says the call was processed;
                            // serviceResult is a JSON string parsed again, whose flag marks
                            // success. For example,
                            // {"opFlag":true,"serviceResult":"{\"flag\":true,...}"} passes,
                            // because getString turns a boolean true into "true".
                            if (TextUtils.equals("true", responseLoginJSON.getString("opFlag"))) {
                                JSONObject responseLoginResult = new JSONObject(responseLoginJSON.getString("serviceResult"));
                                if (TextUtils.equals("true", responseLoginResult.getString("flag"))) {
                                    JSONObject userInfo = responseLoginResult.getJSONObject("result").getJSONObject("userInfo");
                                    String uuid = userInfo.getString("uuid");

                                    // The token is persisted only after user info succeeds, under
                                    // key "token" in the private "rcp_data" store that the 360
                                    // path also writes.
                                    SharedPreferences settings = LoginActivity.this.getSharedPreferences("rcp_data", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = settings.edit();
                                    editor.putString("token", token);
                                    editor.apply();

                                    // Uses the server's uuid as the push alias so pushes can
                                    // target this user, then reports the login without waiting for
                                    // a reply.
                                    MiPushClient.setAlias(getApplicationContext(), uuid, null);
                                    loginCount(token);

                                    String pageUrl = AppConfig.HOME_PAGE;

                                    Bundle bundle = BundleBuilder.normalPageUrl(pageUrl);
                                    Intent i = new Intent(LoginActivity.this, BaseWebActivity.class);
                                    bundle.putBoolean("isShowDialog", isShowDialog);
                                    i.putExtras(bundle);
                                    startActivity(i);
                                    // Finishing removes the login screen from the back stack once
                                    // the home page is started.
                                    finish();
                                } else {
                                    // If "error" is missing, getString throws and the catch below
                                    // shows the generic E006 text instead.
                                    String errorMsg = responseLoginResult.getString("error");
                                    if (!TextUtils.isEmpty(errorMsg)) {
                                        Toast.makeText(LoginActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(LoginActivity.this, "E006-登录失败!\r\n请确保网络连接正常，并输入正确的用户名和密码！", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } else {
                                Toast.makeText(LoginActivity.this, "E006-登录失败!\r\n请确保网络连接正常，并输入正确的用户名和密码！", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(LoginActivity.this, "E006-登录失败!\r\n请确保网络连接正常，并输入正确的用户名和密码！", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        Toast.makeText(LoginActivity.this, "E006-登录失败!\r\n请确保网络连接正常，并输入正确的用户名和密码！", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * 检查更新
     */
    private void checkUpdate() {
        // Runs before login, so the token is empty; args asks only for the android build's info.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("serviceNumber", "getAppInfos");
            jsonObject.put("serviceModule", "CMRCP-PCService");
            jsonObject.put("token", "");

            JSONObject args = new JSONObject();

            args.put("type", "android");

            jsonObject.put("args", args);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RequestParams rp = new RequestParams();
        rp.addBodyParameter(jsonObject.toString(), "");
        HttpUtils httpUtils = new HttpUtils();
        httpUtils.send(HttpRequest.HttpMethod.POST, AppConfig.UPDATE_HOST, rp,
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        isShowDialog = true;
                        try {
                            String responseLoginString = URLDecoder.decode(responseInfo.result, "utf-8");
                            JSONObject json = new JSONObject(responseLoginString);
                            // serviceResult again arrives as a JSON string that must be parsed a
                            // second time.
                            JSONObject serviceResult = new JSONObject(json.getString("serviceResult"));
                            JSONObject result = serviceResult.getJSONObject("result");
                            String type = result.getString("type");
                            if (type != null && "android".equals(type)) {
                                String strVersion = result.getString("versionCode");
                                if (strVersion != null && !"".equals(strVersion.trim())) {
                                    int version = Integer.parseInt(strVersion);
                                    // Offers an update only when the server's code is strictly
                                    // higher. For example, 12 against an installed 11 shows the
                                    // dialog, while 11 against 11 does nothing.
                                    if (version > Utils.getAppVersionCode(mContext)) {
                                        final String path = result.getString("path");
                                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, AlertDialog.THEME_HOLO_LIGHT);
                                        builder.setTitle("提示");
                                        builder.setMessage("有新版本是否要更新?");
                                        // Not cancelable, so the dialog closes only through one of
                                        // its two buttons.
                                        builder.setCancelable(false);
                                        builder.setPositiveButton("更新",
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(
                                                            DialogInterface dialog,
                                                            int which) {
                                                        // Posts the 0% notification, makes sure <external
                                                        // cache>/apk exists (mkdirs also creates missing
                                                        // parents), then binds the service that downloads
                                                        // into a fixed file name there.
                                                        setUpNotification(mContext);
                                                        String downPath = mContext.getExternalCacheDir().getPath() + "/apk";
                                                        File downFile = new File(downPath);
                                                        if (downFile != null && !downFile.exists()) {
                                                            downFile.mkdirs();
                                                        }
                                                        bindUpdateService(path, downPath + "/中医住培.apk", mContext);
                                                    }
                                                });
                                        // Cancel just dismisses the dialog; nothing is recorded,
                                        // so the offer returns on the next launch of this screen.
                                        builder.setNegativeButton("取消",
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface dialog,
                                                                        int which) {
                                                    }
                                                });
                                        builder.show();
                                    }
                                }
                            }
                        } catch (JSONException | UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                    // A failed update check is silent and leaves isShowDialog false.
                    @Override
                    public void onFailure(HttpException e, String s) {
                    }
                });

    }

    /**
     * Starts UpdateService, restarting it if it is already running, then binds with flag 0,
     * without BIND_AUTO_CREATE. The binding therefore relies on the start just made. The download
     * begins only in onServiceConnected, where the cast expects UpdateService to return its
     * UpdateBinder.
     */
    private void bindUpdateService(final String url, final String target, Context context) {
        Intent intent = new Intent(context, UpdateService.class);
        // Kept in the field so onDestroy can unbind it.
        conn = new ServiceConnection() {

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                UpdateService.UpdateBinder updateBinder = (UpdateService.UpdateBinder) service;
                updateService = updateBinder.getService();
                updateService.startDownload(url, target);
            }
        };
        if (Utils.isServiceRunning(context, UpdateService.class.getName())) {
            stopService(intent);
            startService(intent);
        } else {
            startService(intent);
        }
        bindService(intent, conn, 0);
    }

    /**
     * Posts notification id 1 reading "0%". A later notify with id 1 replaces it, and auto-cancel
     * with ongoing off lets the user dismiss it.
     */
    public static void setUpNotification(Context mContext) {
        NotificationManager mNotificationManager = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext);
        mBuilder.setTicker("开始下载");
        mBuilder.setSmallIcon(R.drawable.appicon);
        mBuilder.setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.appicon));
        mBuilder.setContentTitle("中医住培.apk");
        mBuilder.setContentText("0%");
        mBuilder.setAutoCancel(true);
        mBuilder.setOngoing(false);
        mNotificationManager.notify(1, mBuilder.build());
    }

    /**
     * 用户登陆成功后的次数统计请求，无需服务端的回执，静默请求处理
     * @param token
     */
    private void loginCount(final String token) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Unlike getUserInfo, the send sits inside the try, so a JSON error skips the request
            // entirely. Both callbacks are empty, so the outcome never reaches the UI.
            jsonObject.put("serviceNumber", "0139000");
            jsonObject.put("serviceModule", "CMRCP-PCService");
            jsonObject.put("token", token);

            JSONObject args = new JSONObject();

            args.put("token", token);

            jsonObject.put("args", args);

            RequestParams rp = new RequestParams();
            rp.addBodyParameter(jsonObject.toString(), "");

            HttpUtils httpUtils = new HttpUtils();
            httpUtils.send(HttpRequest.HttpMethod.POST,
                    AppConfig.LOGIN_HOST,
                    rp, new RequestCallBack<String>() {
                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                        }

                        @Override
                        public void onFailure(HttpException e, String s) {
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs the login call with HttpURLConnection on a worker thread, then routes the result on the
     * UI thread. It returns true only when the reply yields a non-empty token.
     */
    public class UserLoginTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... param) {
            errorMessage = null;
            try {
                URL url = new URL(param[0]);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestMethod("POST");
                OutputStream os = conn.getOutputStream();
                // The whole JSON is URL-encoded as UTF-8 and written as the raw body. For example,
                // {"a":1} becomes %7B%22a%22%3A1%7D, which is plain ASCII, so getBytes loses
                // nothing.
                os.write(URLEncoder.encode(param[1], "utf-8").getBytes());
                os.flush();
                InputStream is = conn.getInputStream();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                int len;
                // Copies the reply in 1024-byte chunks until read returns -1 at end of stream.
                while ((len = is.read(buf)) != -1) {
                    byteArrayOutputStream.write(buf, 0, len);
                }
                is.close();
                byteArrayOutputStream.close();
                JSONObject responseLoginJSON = new JSONObject(URLDecoder.decode(new String(byteArrayOutputStream.toByteArray()), "utf-8"));
                if (TextUtils.equals("true", responseLoginJSON.getString("opFlag"))) {
                    JSONObject responseLoginResult = new JSONObject(responseLoginJSON.getString("serviceResult"));
                    // Here success is the "result" key, with the token beside it in serviceResult.
                    // For example, {"result":"true","token":"abc"} returns true, while an empty
                    // token counts as failure.
                    if (TextUtils.equals("true", responseLoginResult.getString("result"))) {
                        token = responseLoginResult.getString("token");
                        return !token.isEmpty();
                    } else {
                        if (responseLoginResult.has("errorMessage")) {
                            errorMessage = responseLoginResult.getString("errorMessage");
                        }
                        return false;
                    }
                } else {
                    if (responseLoginJSON.has("errorMessage")) {
                        errorMessage = responseLoginJSON.getString("errorMessage");
                    }
                    return false;
                }
            } catch (Exception e) {
                Log.e(LoginActivity.class.getName(), e.getMessage());
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (success) {
                // Records the chosen module under "flag" through SPUtil before branching.
                SPUtil.getInstance(LoginActivity.this).save("flag",serviceModule);
                // The 360 module saves the token and opens its home page at once. The other module
                // waits for getUserInfo, which saves the token only on success.
                if(serviceModule.equals("360DEService") ){
                    SharedPreferences settings = LoginActivity.this.getSharedPreferences("rcp_data", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("token", token);
                    editor.apply();
                    String pageUrl = AppConfig.HOME_PAGE_360;
                    Bundle bundle = BundleBuilder.normalPageUrl(pageUrl);
                    Intent i = new Intent(LoginActivity.this, BaseWebActivity.class);
                    bundle.putBoolean("isShowDialog", isShowDialog);
                    i.putExtras(bundle);
                    startActivity(i);
                    finish();
                } else {
                    getUserInfo(token);
                }

            } else {
                // 登陆失败
                if (!TextUtils.isEmpty(errorMessage)) {
                    Toast.makeText(LoginActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(LoginActivity.this, "E006-登录失败!\r\n请确保网络连接正常，并输入正确的用户名和密码！",
                            Toast.LENGTH_SHORT).show();
                }
                // Returns focus to the account field so the user can retry.
                actvEmail.requestFocus();

            }
        }
    }

    /**
     * Maps the two radio IDs to module names and shows the note only for RCP; any other ID leaves
     * both unchanged.
     */
    private class OnCheckedChangeListener implements RadioGroup.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {


            switch (checkedId) {
                case R.id.rb_classify_rcp:
                    serviceModule = "CMRCP-PCService";
                    llNoteRcp.setVisibility(View.VISIBLE);
                    break;

                case R.id.rb_classify_360:
                    serviceModule = "360DEService";
                    llNoteRcp.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    }

}
