/*
 * Checks whether the first client-version URL's host accepts a TCP connection and how long the
 * connection takes, storing both in GlobalStatus. Only the socket handshake is timed; no HTTP
 * request is sent.
 */
package com.zalvidor.shentu.util;

import com.zalvidor.shentu.constants.GlobalStatus;
import com.zalvidor.shentu.db.Config;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

// 探测更新服务器: 连一次 ClientVersion 链接的 host:port, 记下能否连上和耗时 (定时器线程里调用)
public class PingUtil {
    /**
     * Connect timeout in milliseconds.
     */
    private static final int TIMEOUT = 3000;

    public static void ping() {
        String url = Config.getInstance().getClientVersionURL(0);
        // With no URL configured, both status fields keep their previous values.
        if (url.isEmpty()) {
            return;
        }
        Socket socket = new Socket();
        long start = System.currentTimeMillis();
        try {
            URI uri = new URI(url.trim());
            int port = uri.getPort() == -1 ? ("https".equals(uri.getScheme()) ? 443 : 80) : uri.getPort();
            socket.connect(new InetSocketAddress(uri.getHost(), port), TIMEOUT);
            // The delay is updated only on success. After a failure the old delay stays.
            GlobalStatus.sNetworkDelay = System.currentTimeMillis() - start;
            GlobalStatus.sNetworkCanUse = true;
        } catch (Exception e) {
            // A bad URI, an unknown host, a refused connection and a timeout all count as
            // unusable.
            GlobalStatus.sNetworkCanUse = false;
        } finally {
            try {
                socket.close();
            } catch (Exception e) {
            }
        }
    }
}
