/*
 * Wraps HttpManager for JSON bodies: execute copies the action onto a fresh HttpManager, switches
 * its content type to JSON and sends the first param as the body. The reply text is parsed into a
 * ReturnResult before the caller's callback runs. HttpManager posts its reply to the main looper,
 * so parsing and the callback both run there.
 */
package com.quadaro.cpm.base;

/**
 * 异步提交 JSON 至服务器，应答在主线程回调，没有可用应答时为 null
 */
public class HttpFileUploadManager {

    public interface CallBack {
        void CallBack(ReturnResult result);
    }

    private final String TAG;
    private final CallBack callBack;
    private String action;

    public HttpFileUploadManager(String tag, CallBack callBack) {
        this.TAG = tag;
        this.callBack = callBack;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void execute(final String... params) {
        HttpManager manager = new HttpManager(TAG, new HttpManager.CallBack() {
            @Override
            public void CallBack(String text) {
                ReturnResult result = null;
                // A parse failure is only logged, so the caller receives null just as for a failed
                // request.
                try {
                    if (text != null) {
                        result = UitlBase.jsonToObject(text, ReturnResult.class);
                    }
                } catch (Exception e) {
                    CLog.e(TAG, e.getMessage());
                }
                callBack.CallBack(result);
            }
        });
        manager.setAction(action);
        manager.contentType = "application/json;charset=UTF-8";
        manager.execute(params);
    }
}
