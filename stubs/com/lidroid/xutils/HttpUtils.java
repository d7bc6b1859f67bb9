/*
 * Stand-in for xUtils 2's HttpUtils (no registry serves xUtils): real HTTP through
 * HttpURLConnection on a background thread, callbacks on the main thread.
 * Only the members this app calls.
 */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpUtils {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private interface Call<T> {
        T run(HttpHandler<T> handler) throws Exception;
    }

    public HttpHandler<String> send(final HttpRequest.HttpMethod method, final String url,
                                    final RequestParams params, RequestCallBack<String> callBack) {
        return start(callBack, handler -> {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method.name());
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(params.getBody().getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            copy(conn, body, handler, null);
            return body.toString("UTF-8");
        });
    }

    /** Downloads url into target, reporting progress; the whole file each time (autoResume is not kept). */
    public HttpHandler<File> download(final String url, final String target, boolean autoResume,
                                      final RequestCallBack<File> callBack) {
        return start(callBack, handler -> {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            try (OutputStream out = new FileOutputStream(target)) {
                copy(conn, out, handler, callBack);
            }
            return new File(target);
        });
    }

    private <T> void copy(HttpURLConnection conn, OutputStream out, HttpHandler<T> handler,
                          RequestCallBack<T> progress) throws IOException, HttpException {
        int code = conn.getResponseCode();
        if (code >= 300) {
            throw new HttpException(code + " " + conn.getResponseMessage());
        }
        long total = conn.getContentLengthLong();
        long current = 0;
        try (InputStream in = conn.getInputStream()) {
            byte[] buf = new byte[8192];
            int len;
            while (!handler.isCancelled() && (len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
                current += len;
                if (progress != null) {
                    final long done = current;
                    // Posts progress after every read of up to 8192 bytes, while xUtils holds
                    // onLoading to the callback's rate, 1000 ms unless set.
                    post(handler, () -> progress.onLoading(total, done, false));
                }
            }
        }
    }

    private <T> HttpHandler<T> start(final RequestCallBack<T> callBack, final Call<T> call) {
        final HttpHandler<T> handler = new HttpHandler<T>();
        post(handler, callBack::onStart);
        // Starts a new thread for each request, with no limit on how many run at once, while
        // xUtils queues requests on a shared thread pool.
        new Thread(() -> {
            try {
                final T result = call.run(handler);
                post(handler, () -> callBack.onSuccess(new ResponseInfo<T>(result)));
            } catch (Exception e) {
                // Reports a failure at once, while xUtils first retries some failed requests.
                final HttpException error = e instanceof HttpException ? (HttpException) e : new HttpException(e);
                post(handler, () -> callBack.onFailure(error, error.getMessage()));
            }
        }).start();
        return handler;
    }

    private void post(final HttpHandler<?> handler, final Runnable callback) {
        mainHandler.post(() -> {
            if (!handler.isCancelled()) {
                callback.run();
            }
        });
    }
}
