/*
 * Shows a web page whose address arrives in the refresh_Url intent extra, with user details read
 * from shared preferences added as query parameters. initView first runs getDate to fill
 * refresh_Url and user, then binds the WebView and runs initWebView. initWebView configures the
 * settings, installs the clients and the JavaScript bridge, and finally calls updateData to load
 * the page. The page can call finish on the object registered as android; that call is posted to
 * the handler, which closes the activity.
 */
package com.quadaro.cpm.homepage.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.quadaro.cpm.R;
import com.quadaro.cpm.base.BaseActivity;
import com.quadaro.cpm.homepage.view.SelectAreaPop;
import com.quadaro.cpm.login.bean.Cpm_User;

import java.lang.reflect.Method;

/**
 * 描述:h5页面
 */
public class Html5Activity extends BaseActivity {
    @BindView(R.id.main_index_wv)
    WebView mainIndexWv;

    private AndroidtoJs androidtoJs = null;
    private Cpm_User user = new Cpm_User();
    private SelectAreaPop selectAreaPop = null;
    private String refresh_Url = "";
    private String Error404_Url = "";
    /**
     * Set by onReceivedError; updateData reads it to choose which URL form to load.
     */
    boolean loadError = false;
    Unbinder unbinder;
    @Override
    protected int getLayoutId() {
        return R.layout.activity_html5;
    }

    @Override
    protected void initView() throws Exception {
        try {
            // getDate has to run before initWebView, because updateData, reached at the end of
            // initWebView, builds the URL from refresh_Url and user.
            getDate();
            unbinder = ButterKnife.bind(this);
            initWebView();
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    private void initWebView() {
        androidtoJs = new AndroidtoJs();
        mainIndexWv.getSettings().setJavaScriptEnabled(true);    //激活WebSettings用于控制WebView属性
        mainIndexWv.addJavascriptInterface(androidtoJs, "android");           //步骤2. 用addJavascript()方法把“代理人对象”传入WebView内
        mainIndexWv.getSettings().setDomStorageEnabled(true);    //开启 DOM storage API 功能
        mainIndexWv.getSettings().setUseWideViewPort(true); //将图片调整到适合webview的大小
        mainIndexWv.getSettings().setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        mainIndexWv.getSettings().setSupportZoom(true);             //支持缩放，默认为true。
        mainIndexWv.getSettings().setBuiltInZoomControls(true);     //设置是否显示缩放按钮
        mainIndexWv.getSettings().setDisplayZoomControls(false);    //设置不显示缩放按钮
        mainIndexWv.getSettings().setAllowFileAccess(true);//允许File
        // 允许JS自动打开窗口
        mainIndexWv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // 不允许file页面跨域访问
        try {
            // The setter is looked up by reflection on API 16 and later. Any failure is printed
            // and ignored, so the rest of the setup still runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Method m = mainIndexWv.getSettings().getClass().getMethod("setAllowUniversalAccessFromFileURLs", boolean.class);
                if (m != null) {
                    m.invoke(mainIndexWv.getSettings(), false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 启用Platform特征(<Plugin>)
        mainIndexWv.getSettings().setPluginState(WebSettings.PluginState.ON);
        // 启用DOM存储
        mainIndexWv.getSettings().setDomStorageEnabled(true);
        //设置全屏时候的接口回调
        mainIndexWv.setWebChromeClient(new MyWebChromeClient());
        // On API 21 and later, insecure http content inside a secure https page is never loaded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mainIndexWv.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        mainIndexWv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load http and https links itself. Any other
                // scheme, such as mailto:, returns true and is not loaded, and nothing else is
                // done with it.
                if (url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://")) {
                    return false;
                }
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                loadError = true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });
        updateData();
    }


    /**
     * Both overrides have empty bodies, so a page asking to show or hide a full-screen custom view
     * gets no view change here.
     */
    private class MyWebChromeClient extends WebChromeClient {
        CustomViewCallback mCallback;

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
        }

        @Override
        public void onHideCustomView() {
        }
    }


    private void updateData() {
        Error404_Url = "SHERP_SQCLOUDWEB/404.html";
        if (loadError) {
            // Random value from 1 to 100000, sent as the random parameter; for example,
            // Math.random() returning 0.5 gives 50001, so repeated loads usually get different
            // URLs.
            int countrandom = (int) (Math.random() * 100000 + 1);
            mainIndexWv.loadUrl(refresh_Url + "?appflag=android&token=" + user.getVerify_token() + "&logincellphone=" + user.getCellphone() + "&loginusername=" +
                    Uri.encode(user.getUsername()) + "&random=" + countrandom);
            mainIndexWv.loadUrl(refresh_Url + "?appflag=android&token=" + user.getVerify_token() + "&userno=" + user.getUserno() + "&logincellphone=" + user.getCellphone()+ "&loginusername=" +
                    Uri.encode(user.getUsername()) + "&random=" + countrandom);
        } else {
            int countrandom = (int) (Math.random() * 100000 + 1);
            // Only the username goes through Uri.encode; token, user number and phone are joined
            // as they are. If the refresh_Url extra was missing, the string starts with null.
            mainIndexWv.loadUrl(refresh_Url + "?appflag=android&token=" + user.getVerify_token() + "&userno=" + user.getUserno() + "&logincellphone=" + user.getCellphone() + "&loginusername=" +
                    Uri.encode(user.getUsername()) + "&random=" + countrandom);
        }
    }

    /**
     * An instance is registered under the name android in initWebView, so page scripts call this
     * as android.finish().
     */
    public class AndroidtoJs {
        @JavascriptInterface
        public void finish() {
            try {
                // WebView runs bridge calls off the main thread, so the request is posted to the
                // handler, which finishes the activity on the main thread.
                handler.sendMessage(handler.obtainMessage(-1, null));
            } catch (Exception e) {
                showMsg(e.getMessage());
            }
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // -1 is the only message value this handler acts on.
            if (msg.what == -1) {
               finish();
            }
        }
    };

    //App读取本地sharepreference
    private void getDate() throws Exception {
        try {
            // Null when the extra is absent.
            refresh_Url = getIntent().getStringExtra("refresh_Url");

            SharedPreferences spf = getSharedPreferences(getString(R.string.pubinfo), Context.MODE_PRIVATE);
            // A missing user number reads as 0, and each string below falls back to an empty
            // string when missing, so none of the Cpm_User fields set here is null.
            int userno = spf.getInt(getString(R.string.userno), 0);
            String s_username = spf.getString(getString(R.string.username), null) == null ? "" : spf.getString(getString(R.string.username), null);
            String s_idcode = spf.getString(getString(R.string.idcode), null) == null ? "" : spf.getString(getString(R.string.idcode), null);
            String s_sex = spf.getString(getString(R.string.sex), null) == null ? "" : spf.getString(getString(R.string.sex), null); //女 - female  男 - male
            String s_cellPhone = spf.getString(getString(R.string.cellphone), null) == null ? "" : spf.getString(getString(R.string.cellphone), null);
            String s_brief = spf.getString(getString(R.string.brief), null) == null ? "" : spf.getString(getString(R.string.brief), null);
            String s_verify_token = spf.getString(getString(R.string.verify_token), null) == null ? "" : spf.getString(getString(R.string.verify_token), null);
            String s_token_valid_time = spf.getString(getString(R.string.token_valid_time), null) == null ? "" : spf.getString(getString(R.string.token_valid_time), null);
            user.setUserno(userno);
            user.setUsername(s_username);
            user.setCellphone(s_cellPhone);
            user.setIdcode(s_idcode);
            user.setSex(s_sex);
            user.setBrief(s_brief);
            user.setVerify_token(s_verify_token);
            user.setToken_valid_time(s_token_valid_time);
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }
}
