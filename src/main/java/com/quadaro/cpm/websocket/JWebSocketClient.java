/*
 * WebSocket client whose instance method builds, connects and returns a client in one blocking
 * call. The library then calls onOpen, onMessage, onClose and onError. Only onMessage passes
 * anything on, and it does so through the given Handler, so the handler's looper thread receives
 * each message.
 */
package com.quadaro.cpm.websocket;

import android.os.Handler;

import com.quadaro.cpm.base.CLog;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.util.concurrent.TimeUnit;

/**
 * 与服务器的 WebSocket 通道：服务器的每条文字消息以 what=1、obj=消息文字交给 handler
 */
public class JWebSocketClient extends WebSocketClient {
    private static final String TAG = "JWebSocketClient";
    private final Handler handler;

    public JWebSocketClient(URI serverUri, Handler handler) {
        super(serverUri);
        this.handler = handler;
    }

    /**
     * 创建并连接（最多等待 5 秒）；连接不上时返回未打开的客户端
     */
    public static JWebSocketClient instance(Handler handler, String url) {
        JWebSocketClient client = new JWebSocketClient(URI.create(url), handler);
        try {
            // The boolean result is ignored, so callers learn of a failed or timed-out connect
            // only by checking isOpen on the returned client.
            client.connectBlocking(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            CLog.e(TAG, e.getMessage());
        }
        return client;
    }

    @Override
    public void onOpen(ServerHandshake handshakedata) {
        CLog.d(TAG, "onOpen " + getURI());
    }

    @Override
    public void onMessage(String message) {
        // Runs on the library's connection thread; sendMessage moves the text to the handler's
        // thread.
        handler.sendMessage(handler.obtainMessage(1, message));
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        CLog.d(TAG, "onClose " + code + " " + reason);
    }

    @Override
    public void onError(Exception ex) {
        CLog.e(TAG, ex.getMessage());
    }

    public void closeWs() {
        close();
    }
}
