/*
 * Bridges page JavaScript to the host activity. webCallApp parses a JSON command string and, for
 * most commands, builds a Message whose what code and Bundle describe an action. MyHandler then
 * carries out that action against the activity: starting pages, clearing the stored token,
 * finishing, toggling loading, decrypting and opening a book, or launching QR scanning. The
 * Download command skips the handler and starts a DownloadTask directly. The other exposed methods
 * read or change book records through DBHelper and return JSON strings to the page. The what codes
 * written in webCallApp and read in handleMessage are linked only by matching numbers, so the two
 * switches must be kept in step.
 */
package com.norvario.tcm.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.library.zxing.android.CaptureActivity;
import com.norvario.tcm.BaseActivity;
import com.norvario.tcm.BaseWebActivity;
import com.norvario.tcm.LoginActivity;
import com.norvario.tcm.OuterWebActivity;
import com.norvario.tcm.WebActivity;
import com.norvario.tcm.algorithm.JtestsecretAES;
import com.norvario.tcm.config.AppConfig;
import com.norvario.tcm.db.DBHelper;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.extension.JsStubGenerator;

public class BaseJavaScriptInterface {
    /**
     * DownloadTask uses this activity as its context, while MyHandler holds it only weakly.
     */
    private Activity theActivity;
    /**
     * The handler is created in the constructor, so it posts to the looper of the thread that
     * builds this object. handleMessage therefore runs there, not on the thread that invokes
     * webCallApp.
     */
    private MyHandler handler;

    public BaseJavaScriptInterface(Activity activity) {
        theActivity = activity;
        handler = new MyHandler(theActivity);
    }

    /**
     * Expects a JSON object such as {"Command":"OpenUrl","Args":{"Url":...}}. A missing Command,
     * or a missing Args key that the command needs, raises JSONException; that exception is logged
     * and nothing is sent.
     */
    @JavascriptInterface
    public void webCallApp(String msg) {
        Log.i(JsStubGenerator.TAG, "webCallApp: " + msg);
        JSONTokener jsonParser = new JSONTokener(msg);
        JSONObject face;
        try {
            face = (JSONObject) jsonParser.nextValue();
            String command = face.getString("Command");
            // One Message is allocated per call but only sent by the matching branch; its what
            // code selects the case in MyHandler.handleMessage.
            Message _msg = new Message();
            switch (command) {
                case "OpenPage":
                    JSONObject args_entity = face.getJSONObject("Args");
                    String pageCode = args_entity.getString("PageCode");
                    String pageUrl = "";
                    // A PageCode outside these four leaves pageUrl at its initial value, and the
                    // page is still opened with it.
                    switch (pageCode) {
                        case "forum":
                            pageUrl = AppConfig.FORUM_PAGE;
                            break;
                        case "360":
                            pageUrl = AppConfig.HOME_PAGE_360;
                            break;
                        case "database":
                            pageUrl = AppConfig.DATABASE_PAGE;
                            break;
                        case "library":
                            pageUrl = AppConfig.BOOK_SHEET_PAGE;
                            break;
                    }
                    Bundle bundle = BundleBuilder.normalPageUrl(pageUrl);
                    _msg.setData(bundle);
                    _msg.what = 1;
                    handler.sendMessage(_msg);
                    break;
                // Both commands map to what 3, which removes the stored token and returns to
                // login.
                case "LogOut":
                case "tokenInvalid":
                    _msg.what = 3;
                    handler.sendMessage(_msg);
                    break;
                case "ReturnHomePage":
                    _msg.what = 4;
                    handler.sendMessage(_msg);
                    break;
                case "OpenUrl":
                    JSONObject url_args_entity = face.getJSONObject("Args");
                    String url = url_args_entity.getString("Url");
                    Bundle urlBundle = BundleBuilder.normalPageUrl(url);
                    _msg.setData(urlBundle);
                    _msg.what = 5;
                    handler.sendMessage(_msg);
                    break;
                case "FinishMe":
                    _msg.what = 6;
                    handler.sendMessage(_msg);
                    break;
                case "showLoading":
                    _msg.what = 7;
                    handler.sendMessage(_msg);
                    break;
                case "dismissLoading":
                    _msg.what = 8;
                    handler.sendMessage(_msg);
                    break;
                // Download does not go through the handler; the AsyncTask shows its dialog and
                // callbacks on theActivity. path is the base URL to which the task appends
                // BookDir/ and the s9id.
                case "Download":
                    JSONObject down_args_entity = face.getJSONObject("Args");
                    String path = down_args_entity.getString("path");
                    JSONObject entity = down_args_entity.getJSONObject("entity");
                    DownloadTask downloadTask = new DownloadTask(theActivity, entity);
                    downloadTask.execute(path);
                    break;
                // Only the file name travels in the Bundle; MyHandler derives both the encrypted
                // path and the decrypted path from it under down/.
                case "read":
                    _msg.what = 10;
                    JSONObject read_args_entity = face.getJSONObject("Args");
                    String s9id = read_args_entity.getString("s9id");
                    Bundle file_bundle = new Bundle();
                    file_bundle.putString("s9id", s9id);
                    _msg.setData(file_bundle);
                    handler.sendMessage(_msg);
                    break;
                // Reuses what 1, so the page opens in WebActivity like OpenPage, with the database
                // page URL plus dbid, originCode and dbName extras.
                case "ViewDatabase":
                    _msg.what = 1;
                    JSONObject vd_args_entity = face.getJSONObject("Args");
                    String id = vd_args_entity.getString("id");
                    String originCode = vd_args_entity.getString("originCode");
                    String dbName = vd_args_entity.getString("dbName");
                    Bundle vd_bundle = BundleBuilder.normalPageUrl(AppConfig.DATABASE_PAGE);
                    vd_bundle.putString("dbid", id);
                    vd_bundle.putString("originCode", originCode);
                    vd_bundle.putString("dbName", dbName);
                    _msg.setData(vd_bundle);
                    handler.sendMessage(_msg);
                    break;
                // Also what 1: opens the book sheet page with the chosen id under the bookId
                // extra.
                case "ViewBookCity":
                    _msg.what = 1;
                    JSONObject vb_args_entity = face.getJSONObject("Args");
                    String vbId = vb_args_entity.getString("id");
                    Bundle vb_bundle = BundleBuilder.normalPageUrl(AppConfig.BOOK_SHEET_PAGE);
                    vb_bundle.putString("bookId", vbId);
                    _msg.setData(vb_bundle);
                    handler.sendMessage(_msg);
                    break;
                case "ScanQrCode":
                    // 处理扫二维码的逻辑
                    _msg.what = 11;
                    // All three Args are required strings. They become extras for CaptureActivity,
                    // whose result returns to the activity under
                    // BaseWebActivity.REQUEST_CODE_SCAN.
                    JSONObject scan_args_entity = face.getJSONObject("Args");
                    String depth = scan_args_entity.getString("depth");
                    String from = scan_args_entity.getString("from");
                    String teachingId = scan_args_entity.getString("teachingId");
                    Bundle scan_bundle = new Bundle();
                    scan_bundle.putString("depth", depth);
                    scan_bundle.putString("from", from);
                    scan_bundle.putString("teachingId", teachingId);
                    _msg.setData(scan_bundle);
                    handler.sendMessage(_msg);
                    break;
                // Unrecognised commands are dropped without logging.
                default:
                    break;
            }
        } catch (JSONException e) {
            Log.e(BaseWebActivity.class.getName(), e.getMessage());
        }
    }

    /**
     * Returns the DBHelper book list as JSON text. If building it raises JSONException, the page
     * gets "[]" instead.
     */
    @JavascriptInterface
    public String bookSheet() {
        String json;
        try {
            json = DBHelper.getAllBooks();
        } catch (JSONException e) {
            json = "[]";
            Log.e(BaseWebActivity.class.getName(), e.getMessage());
        }
        return json;
    }

    /**
     * Same contract as bookSheet, with the keyword passed unchanged to DBHelper.searchBooks.
     */
    @JavascriptInterface
    public String searchBooks(String keyword) {
        String json;
        try {
            json = DBHelper.searchBooks(keyword);
        } catch (JSONException e) {
            json = "[]";
            Log.e(BaseWebActivity.class.getName(), e.getMessage());
        }
        return json;
    }

    @JavascriptInterface
    public void deleteBookByS9id(String s9id) {
        DBHelper.deleteBookByS9id(s9id);
    }

    @JavascriptInterface
    public boolean isBookDownloaded(String s9id) {
        return DBHelper.isBookDownloaded(s9id);
    }

    /**
     * Performs the actions queued by webCallApp against the activity, keyed by Message.what.
     */
    private static class MyHandler extends Handler {
        /**
         * Held weakly so a queued message does not keep a finished activity in memory; get() can
         * then return null.
         */
        private final WeakReference<Activity> mActivity;

        private MyHandler(Activity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(final Message msg) {
            final Activity activity = mActivity.get();
            Intent intent;
            SharedPreferences settings;
            SharedPreferences.Editor editor;
            switch (msg.what) {
                case 1:
                    intent = new Intent(activity, WebActivity.class);
                    intent.putExtras(msg.getData());
                    activity.startActivity(intent);
                    break;
                // Codes 2 and 3 both remove the token key from the rcp_data preferences, start
                // LoginActivity and finish this activity. apply() updates the in-memory
                // preferences at once and writes to disk later.
                case 2:
                case 3:
                    settings = activity.getSharedPreferences("rcp_data", Context.MODE_PRIVATE);
                    editor = settings.edit();
                    editor.remove("token");
                    editor.apply();
                    intent = new Intent(activity, LoginActivity.class);
                    activity.startActivity(intent);
                    activity.finish();
                    break;
                // Codes 4 and 6 both only finish the activity.
                case 4:
                    activity.finish();
                    break;
                case 5:
                    intent = new Intent(activity, OuterWebActivity.class);
                    intent.putExtras(msg.getData());
                    activity.startActivity(intent);
                    break;
                case 6:
                    activity.finish();
                    break;
                // The loading codes require the host to be a BaseActivity, or the cast throws
                // ClassCastException.
                case 7:
                    ((BaseActivity) activity).showLoading();
                    break;
                case 8:
                    ((BaseActivity) activity).dismissLoading();
                    break;
                case 10:
                    Bundle fileBundle = msg.getData();
                    String s9id = fileBundle.getString("s9id");
                    // Names without .enc are ignored; contains accepts the marker anywhere in the
                    // name.
                    if (!s9id.contains(".enc")) {
                        break;
                    }
                    // Cuts at the last .enc: "abc.enc" gives "abc", and "a.enc.b" gives "a".
                    String tempName = s9id.substring(0, s9id.lastIndexOf(".enc"));
                    File installFile = new File(Environment.getExternalStorageDirectory() + "/down/" + s9id);
                    File installToFile = new File(Environment.getExternalStorageDirectory() + "/down/" + tempName);
                    File downDir = new File(Environment.getExternalStorageDirectory() + "/down/");
                    // Both paths are canonicalised and must stay under down/. A name such as
                    // "../x.enc" that resolves elsewhere is dropped before anything is decrypted
                    // or written.
                    if (!isInsideFolder(downDir, installFile) || !isInsideFolder(downDir, installToFile)) {
                        break;
                    }
                    // Decrypts the downloaded file into its sibling without .enc, then opens that
                    // plain copy in MuPDFActivity with ACTION_VIEW.
                    JtestsecretAES.decryptMAC3(installFile.getAbsolutePath(), installToFile.getAbsolutePath());
                    Uri uri = Uri.parse(installToFile.getAbsolutePath());
                    intent = new Intent(activity, MuPDFActivity.class);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(uri);
                    activity.startActivity(intent);
                    break;
                case 11:
                    intent = new Intent(activity, CaptureActivity.class);
                    Bundle bundle = msg.getData();
                    intent.putExtras(bundle);
                    activity.startActivityForResult(intent, BaseWebActivity.REQUEST_CODE_SCAN);
                    break;
            }
        }
    }

    /**
     * The appended separator makes the check match whole directory names. With base /sdcard/down,
     * /sdcard/down/a passes, but /sdcard/downloads/a and the base itself fail. An IOException
     * during canonicalisation counts as outside.
     */
    private static boolean isInsideFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }
}
