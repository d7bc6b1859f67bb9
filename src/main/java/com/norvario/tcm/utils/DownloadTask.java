/*
 * Downloads one book file for the web page and records it locally. onPreExecute shows a
 * non-cancelable horizontal progress dialog. doInBackground streams the file named by the entity's
 * s9id into down/ on external storage and reports percentages. onPostExecute closes the dialog,
 * stores the book through DBHelper and sends a BookDownloaded command to the page. The context
 * must be an Activity holding the XWalkView baseWebView, since failure toasts use runOnUiThread
 * and completion is sent to that view.
 */
package com.norvario.tcm.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import com.norvario.tcm.R;
import com.norvario.tcm.db.DBHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.XWalkView;

public class DownloadTask extends AsyncTask<String, Integer, File> {
    ProgressDialog pdialog;
    private Context context;
    /**
     * Book description; s9id, name, author and cover are read from it.
     */
    JSONObject entity;

    DownloadTask(Context context, JSONObject entity) {
        this.context = context;
        this.entity = entity;
    }


    @Override
    protected void onPreExecute() {
        pdialog = new ProgressDialog(context);
        pdialog.setTitle("任务正在执行中");
        pdialog.setMessage("任务正在执行中，敬请等待...");
        pdialog.setCancelable(false);
        pdialog.setMax(100);
        pdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pdialog.setIndeterminate(false);
        pdialog.show();
        Toast.makeText(context, "开始执行", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected File doInBackground(String... params) {
        try {
            File downDir = new File(Environment.getExternalStorageDirectory() + "/down/");
            // The target name is checked against down/ before any network access, so a name that
            // canonicalises outside it fails the download.
            if (!isInsideFolder(downDir, new File(downDir, entity.getString("s9id")))) {
                throw new IOException("Invalid file name");
            }
            // params[0] must end with its own slash, since only BookDir/ and the s9id are
            // appended.
            URL url = new URL(params[0] + "BookDir/" + entity.getString("s9id"));
            URLConnection conn = url.openConnection();
            conn.setRequestProperty("Connection", "close");
            conn.connect();
            InputStream in = conn.getInputStream();
            String sdpath = Environment.getExternalStorageDirectory() + "/down/";
            File file = new File(sdpath);

            if (!file.exists()) {
                file.mkdir();
            }
            FileOutputStream out = new FileOutputStream(sdpath + entity.getString("s9id"));
            byte[] bytes = new byte[1024];
            int c;
            // getContentLength gives -1 when the size is unknown, so progress is published only
            // for a positive length. For example, 512 of 2048 bytes gives 25.
            long len = conn.getContentLength();
            long total = 0;
            while ((c = in.read(bytes)) != -1) {
                out.write(bytes, 0, c);
                total += c;
                //publishProgress用于UI更新，更新进度条的进度
                if (len > 0) publishProgress((int) (total * 100 / len));
            }
            out.close();
            in.close();

            return new File(sdpath + entity.getString("s9id"));
        } catch (Exception e) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
                }
            });
            // Any failure, whether a JSON, network or file error, shows a toast on the UI thread
            // and returns null. onPostExecute treats null as nothing to record.
            return null;
        }
    }

    @Override
    protected void onPostExecute(File result) {

        pdialog.dismiss();
        if (result == null) {
            return;
        }
        String[] args;
        try {
            // If the entity lacks any of these four fields, nothing is recorded and the page is
            // not told, though the file stays in down/.
            args = new String[] {
                    this.entity.getString("name"),
                    this.entity.getString("s9id"),
                    this.entity.getString("author"),
                    this.entity.getString("cover")
            };
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        DBHelper.addBook(args);
        // The same Command/Args shape that webCallApp parses, passed to Elf.appCallWeb inside a
        // single-quoted string literal.
        String json = "{\"Command\":\"BookDownloaded\",\"Args\":{}}";
        ((XWalkView) ((Activity) this.context).findViewById(R.id.baseWebView)).evaluateJavascript("javascript:Elf.appCallWeb('" + json + "')", null);
        Toast.makeText(context, "执行完毕", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        pdialog.setProgress(values[0]);
    }

    private static boolean isInsideFolder(File base, File file) {
        try {
            String basePath = base.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }
}
