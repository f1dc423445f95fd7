/*
 * Downloads a URL into a file through the shared OkHttp client and reports progress, success and
 * failure to a listener on the main thread. The public overloads all lead to the private download
 * method. That method builds the request with any extra headers and enqueues it. It then streams
 * the body to disk on OkHttp's worker thread and posts every result through the main-looper
 * handler. With replacement on, the bytes go to a sibling ".tmp" file, which is renamed over the
 * target only after the whole body is written. Otherwise the target is written directly. The
 * target's directory must already exist.
 */
package com.zalvidor.shentu.util;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 文件下载: 网络和写文件在 OkHttp 的子线程, 回调在主线程; 所在目录由调用者 (DownloadManager) 先建好
 * bReplace 为 true 时先下到 file.tmp, 成功后替换 file; false 时直接写 file
 */
public class DownloadUtil {
    /**
     * Created on the first getInstance call and kept afterwards.
     */
    private static DownloadUtil instance = null;
    /**
     * Taken from OkHttpUtil's singleton when this object is built, so downloads share its
     * timeouts, connection pool and dispatcher threads.
     */
    private OkHttpClient client = OkHttpUtil.getInstance().getClient();
    /**
     * Bound to the main looper, so every listener method runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * All three methods are called through the handler, never from the network thread.
     */
    public interface OnDownloadListener {
        // fileSize: 服务器给出的文件大小 (Content-Length)
        void onSuccess(long fileSize);

        /**
         * current is the running count of bytes written so far. total is the Content-Length, which
         * OkHttp gives as -1 when the server sends none.
         */
        void onProcess(long current, long total);

        void onFailed(String url, String strErrPro);
    }

    private DownloadUtil() {}

    public static DownloadUtil getInstance() {
        if (instance == null) {
            instance = new DownloadUtil();
        }
        return instance;
    }

    /**
     * Same as the full form, with no extra headers.
     */
    public void download(String url, File file, boolean bReplace, OnDownloadListener listener) {
        download(url, file, bReplace, null, listener);
    }

    /**
     * Defaults to replacement mode, so a failed download never touches an existing file.
     */
    public void download(String url, File file, OnDownloadListener listener) {
        download(url, file, true, null, listener);
    }

    /**
     * Identical to the other entry points, except that the caller's headers are added to the
     * request.
     */
    public void downloadOEMServerList(String url, File file, boolean bReplace, Map<String, String> headers, OnDownloadListener listener) {
        download(url, file, bReplace, headers, listener);
    }

    private void download(final String url, final File file, final boolean bReplace, Map<String, String> headers,
                          final OnDownloadListener listener) {
        Request.Builder builder;
        // A malformed URL makes Request.Builder.url throw. That error is posted to onFailed
        // instead of thrown, so the caller always gets an asynchronous callback.
        try {
            builder = new Request.Builder().url(url);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    builder.addHeader(header.getKey(), header.getValue());
                }
            }
        } catch (Exception e) {
            postFailed(url, e.toString(), listener);
            return;
        }
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                postFailed(url, e.toString(), listener);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Chosen before the try block so that the catch block can delete the partial
                // temporary file.
                File out = bReplace ? new File(file.getPath() + ".tmp") : file;
                try {
                    if (!response.isSuccessful()) {
                        // A non-2xx status is turned into an IOException so it takes the same
                        // cleanup and onFailed path as a read error.
                        throw new IOException("HTTP " + response.code());
                    }
                    ResponseBody body = response.body();
                    long total = body.contentLength();
                    long current = 0;
                    try (InputStream in = body.byteStream(); OutputStream os = new FileOutputStream(out)) {
                        byte[] buffer = new byte[8192];
                        int len;
                        while ((len = in.read(buffer)) != -1) {
                            os.write(buffer, 0, len);
                            current += len;
                            // One post for each buffer read, and each read is at most 8192 bytes.
                            // A 1 MB body therefore posts at least 128 progress messages.
                            postProcess(current, total, listener);
                        }
                    }
                    // Runs after try-with-resources has closed the output stream, so every byte is
                    // on disk before the rename.
                    if (bReplace && !out.renameTo(file)) {
                        throw new IOException("rename " + out + " failed");
                    }
                    // When the length is unknown (-1), the counted bytes are reported instead. For
                    // example, a chunked 5000-byte body reports 5000.
                    postSuccess(total >= 0 ? total : current, listener);
                } catch (IOException e) {
                    // Only the temporary file is removed. In direct mode a partly written target
                    // stays on disk.
                    if (bReplace) {
                        out.delete();
                    }
                    postFailed(url, e.toString(), listener);
                } finally {
                    // Closed on every path so the connection goes back to the pool.
                    response.close();
                }
            }
        });
    }

    private void postSuccess(final long fileSize, final OnDownloadListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(fileSize);
            }
        });
    }

    private void postProcess(final long current, final long total, final OnDownloadListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onProcess(current, total);
            }
        });
    }

    private void postFailed(final String url, final String strErrPro, final OnDownloadListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFailed(url, strErrPro);
            }
        });
    }
}
