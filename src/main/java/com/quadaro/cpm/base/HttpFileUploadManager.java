package com.quadaro.cpm.base;

import android.os.Handler;
import android.os.Looper;

/**
 * 异步提交 JSON 至服务器，应答在主线程回调，没有可用应答时为 null
 */
public class HttpFileUploadManager {

    public interface CallBack {
        void CallBack(ReturnResult result);
    }

    private final String TAG;
    private final CallBack callBack;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String action;

    public HttpFileUploadManager(String tag, CallBack callBack) {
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
                ReturnResult parsed = null;
                String text = HttpManager.post(TAG, action, params[0], "application/json;charset=UTF-8");
                try {
                    if (text != null) {
                        parsed = UitlBase.jsonToObject(text, ReturnResult.class);
                    }
                } catch (Exception e) {
                    CLog.e(TAG, e.getMessage());
                }
                final ReturnResult result = parsed;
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
