/*
 * Posts one request body to the server on a new background thread and hands the reply text back on
 * the main thread. getServer supplies host and port, action the path after them, and contentType
 * the header. post builds the URL, sends the body as UTF-8 and reads the whole reply. Any failure,
 * including a status other than 200, yields null.
 */
package com.quadaro.cpm.base;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 异步提交表单参数（type=…&dealkind=…）至服务器，结果文字在主线程回调，没有结果时为 null
 */
public class HttpManager {

    /**
     * 服务器地址（主机:端口），所有请求、网页和 WebSocket 地址都由此读取；系统属性 cpm.server 可改
     */
    public static String getServer() {
        // Read on every call, so setting the property later redirects the next request.
        return System.getProperty("cpm.server", "203.0.113.10:8083");
    }

    public interface CallBack {
        void CallBack(String result);
    }

    private final String TAG;
    private final CallBack callBack;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String action = "SHERP_SQCLOUDWEB/login/LoginAction.action";
    /**
     * Package-private so HttpFileUploadManager in this package can switch it to JSON before
     * execute.
     */
    String contentType = "application/x-www-form-urlencoded;charset=UTF-8";

    public HttpManager(String tag, CallBack callBack) {
        this.TAG = tag;
        this.callBack = callBack;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void execute(final String... params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only params[0] is sent, so at least one param is needed, and the caller must
                // already encode it for the content type.
                final String result = post(TAG, action, params[0], contentType);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.CallBack(result);
                    }
                });
            }
        }).start();
    }

    /**
     * 提交请求，返回应答文字，失败时返回 null
     */
    private static String post(String tag, String action, String body, String contentType) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL("http://" + getServer() + "/" + action).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", contentType);
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            // Only 200 counts as success; other codes are logged and give null without the body
            // being read.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                CLog.e(tag, action + " HTTP " + conn.getResponseCode());
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, len);
            }
            in.close();
            // The reply is decoded as UTF-8 whatever charset the server declares.
            return bytes.toString("UTF-8");
        } catch (Exception e) {
            CLog.e(tag, action + " " + e.getMessage());
            return null;
        } finally {
            // Runs on success and failure alike, after the return value has been computed.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
