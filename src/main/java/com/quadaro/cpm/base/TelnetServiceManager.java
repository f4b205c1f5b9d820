/*
 * Checks whether the configured server is reachable, on a new background thread. It splits
 * HttpManager.getServer into host and port and tries a plain TCP connect with a 3-second limit. It
 * then closes the socket and posts true or false to the main thread. Nothing is sent over the
 * connection.
 */
package com.quadaro.cpm.base;

import android.os.Handler;
import android.os.Looper;

import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * 检查服务器的主机和端口能否在短时间内建立 TCP 连接，结果在主线程回调
 */
public class TelnetServiceManager {

    public interface CallBack {
        void CallBack(boolean succ);
    }

    private final String TAG;
    private final CallBack callBack;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public TelnetServiceManager(String tag, CallBack callBack) {
        this.TAG = tag;
        this.callBack = callBack;
    }

    public void execute() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String server = HttpManager.getServer();
                // Example: host:8083 splits at the last colon into host and 8083, while text
                // without a colon uses port 80; the part after the colon must be digits.
                int colon = server.lastIndexOf(':');
                String host = colon < 0 ? server : server.substring(0, colon);
                int port = colon < 0 ? 80 : Integer.parseInt(server.substring(colon + 1));
                boolean succ = false;
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(host, port), 3000);
                    succ = true;
                } catch (Exception e) {
                    CLog.e(TAG, "telnet " + server + " " + e.getMessage());
                }
                // Copied into a final local so the posted Runnable can capture it.
                final boolean result = succ;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.CallBack(result);
                    }
                });
            }
        }).start();
    }
}
