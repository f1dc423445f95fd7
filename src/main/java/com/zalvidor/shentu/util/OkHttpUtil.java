/*
 * Holds the app's single OkHttpClient and runs GET requests with it, passing the body text and
 * elapsed time to a listener on the main thread. get enqueues the call on OkHttp's dispatcher.
 * Both the success and failure paths are posted through the main-looper handler. getClient hands
 * the same client to other classes.
 */
package com.zalvidor.shentu.util;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

// 异步 GET, 回调在主线程
public class OkHttpUtil {
    private static OkHttpUtil instance = null;
    private OkHttpClient client;
    private Handler handler = new Handler(Looper.getMainLooper());

    public interface OnOkHttpListener {
        // t: 请求耗时(毫秒), msg: 返回内容
        void onSuccess(long t, String msg);

        void onProcess(long currentLen, long totalLen);

        void onFailed(String url, String errorMsg);
    }

    /**
     * 10 s to open a connection and 30 s allowed between reads.
     */
    private OkHttpUtil() {
        client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Created on first use. Later calls return the same client.
     */
    public static OkHttpUtil getInstance() {
        if (instance == null) {
            instance = new OkHttpUtil();
        }
        return instance;
    }

    // DownloadUtil 和 TrackingManager 也用这个 client (同一个连接池和线程池)
    public OkHttpClient getClient() {
        return client;
    }

    public void get(final String url, final OnOkHttpListener listener) {
        // Taken before the request is built, so the reported time includes waiting in the
        // dispatcher queue and reading the whole body.
        final long start = System.currentTimeMillis();
        Request request;
        try {
            // A malformed URL is reported through the listener asynchronously instead of being
            // thrown.
            request = new Request.Builder().url(url).build();
        } catch (Exception e) {
            postFailed(url, e.toString(), listener);
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                postFailed(url, e.toString(), listener);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        // A non-2xx response reports only its status code. The body is not read.
                        postFailed(url, "HTTP " + response.code(), listener);
                        return;
                    }
                    // string() reads the whole body into memory and decodes it with the charset
                    // from Content-Type, or UTF-8 if none is given.
                    final String msg = response.body().string();
                    final long t = System.currentTimeMillis() - start;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(t, msg);
                        }
                    });
                } catch (IOException e) {
                    postFailed(url, e.toString(), listener);
                } finally {
                    // Closed on every path, including the early return for a non-2xx status.
                    response.close();
                }
            }
        });
    }

    private void postFailed(final String url, final String errorMsg, final OnOkHttpListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFailed(url, errorMsg);
            }
        });
    }
}
