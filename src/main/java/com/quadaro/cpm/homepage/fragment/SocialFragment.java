/*
 * Hosts a WebView that loads the server's zx.html with the stored token and cellphone as query
 * parameters, and lets page scripts call back into the app through an object named "android".
 * initView reads preferences first, then binds views with ButterKnife, then configures the
 * WebView, and that setup ends by loading the page. When the page plays full-screen video, the
 * video is moved into flVideoContainer, the orientation is toggled and the host's bottom bar is
 * hidden through listener. onConfigurationChanged then sets the matching window flags.
 * onDestroyView destroys the WebView before unbinding.
 */
package com.quadaro.cpm.homepage.fragment;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.quadaro.cpm.R;
import com.quadaro.cpm.base.HttpManager;
import com.quadaro.cpm.login.bean.Cpm_User;

import java.lang.reflect.Method;

public class SocialFragment extends BaseFragment {
    /**
     * Assigned by SocialFragment_ViewBinding when ButterKnife.bind runs; it is null before that
     * and again after unbind.
     */
    @BindView(R.id.main_index_wv)
    WebView mainIndexWv;

    private AndroidtoJs androidtoJs = null;

    private Unbinder unbinder;

    private FrameLayout flVideoContainer;
    private Cpm_User user = new Cpm_User();
    private String refresh_Url = "";
    private String Error404_Url = "";

    /**
     * Set true by onReceivedError and never cleared.
     */
    boolean loadError = false;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_social;
    }

    @Override
    protected void initView(View parent) throws Exception {
        // Must come before initWebView, because updateData puts the user's token and cellphone
        // into the URL.
        getDate();
        // Binding must come before initWebView, which uses mainIndexWv right away.
        unbinder = ButterKnife.bind(this, parent);
        flVideoContainer = parent.findViewById(R.id.flVideoContainer);
        initWebView();

    }

    private void initWebView() {
        androidtoJs = new AndroidtoJs();
        mainIndexWv.getSettings().setJavaScriptEnabled(true);
        // Page scripts reach AndroidtoJs as window.android; on API 17 and above only its
        // @JavascriptInterface methods can be called.
        mainIndexWv.addJavascriptInterface(androidtoJs, "android");
        mainIndexWv.getSettings().setDomStorageEnabled(true);
        mainIndexWv.getSettings().setUseWideViewPort(true);
        mainIndexWv.getSettings().setLoadWithOverviewMode(true);
// 设置支持缩放
        mainIndexWv.getSettings().setSupportZoom(true);
        //启用内置缩放装置
        mainIndexWv.getSettings().setBuiltInZoomControls(true);
        //隐藏原生的缩放控件
        mainIndexWv.getSettings().setDisplayZoomControls(false);
        //设置WebView是否支持访问本地文件
        mainIndexWv.getSettings().setAllowFileAccess(true);
// JS在HTML里面设置的窗口，WebView支持JS在HTML中打开新的窗口。
        mainIndexWv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // getMethod throws rather than returning null when the method is missing; the
                // catch below absorbs that and leaves the setting at its default.
                Method m = mainIndexWv.getSettings().getClass().getMethod("setAllowUniversalAccessFromFileURLs", new Class[]{boolean.class});
                if (m != null) {
                    m.invoke(mainIndexWv.getSettings(), false);
                }
            }

        } catch (Exception es) {
            es.printStackTrace();
        }
        mainIndexWv.getSettings().setPluginState(WebSettings.PluginState.ON);
        mainIndexWv.getSettings().setDomStorageEnabled(true);

        mainIndexWv.setWebChromeClient(new MyWebChromeClient());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21 on, this blocks http subresources on https pages.
            mainIndexWv.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        mainIndexWv.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load http and https links itself, in any letter
                // case; for any other scheme, e.g. "tel:", it returns true, so that navigation is
                // dropped without opening another app.
                if (url.toLowerCase().startsWith("http://") ||
                        url.toLowerCase().startsWith("https://"))

                    return false;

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
     * Builds the page URL with a cache-busting number, e.g. token T, phone P and random 42 give
     * ".../zx.html?appflag=android&token=T&logincellphone=P&random=42".
     */
    private void updateData() {
        refresh_Url = "http://" + HttpManager.getServer() + "/SHERP_SQCLOUDWEB/zx.html";
        Error404_Url = "SHERP_SQCLOUDWEB/404.html";
        if (loadError) {
            int max = 100000;
            int min = 1;
            // Math.random() is in [0,1), so the product floors to 0..99999 and the +1 gives a
            // range of 1..100000.
            int random = (int) (Math.random() * (max - min + 1)) + min;
            mainIndexWv.loadUrl(refresh_Url+"?appflag=android&token="+user.getVerify_token()+"&logincellphone="+user.getCellphone() + "&random=" + random);
        } else {

            int max = 100000;
            int min = 1;
            int random = (int) (Math.random() * (max - min + 1)) + min;
            mainIndexWv.loadUrl(refresh_Url+"?appflag=android&token="+user.getVerify_token()+"&logincellphone="+user.getCellphone() + "&random=" + random);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Portrait removes window full screen and landscape adds it, so the flags follow the
        // rotation that fullScreen requests.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                break;
            default:
                break;
        }
    }

    /**
     * Flips the requested orientation: portrait becomes landscape and any other value becomes
     * portrait. Show and hide both call it, so video started in portrait rotates to landscape and
     * rotates back on exit.
     */
    private void fullScreen() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            Log.i("ToVmp", "横屏");

        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            Log.i("ToVmp", "竖屏");

        }
    }

    //处理网页视频的全屏播放与退出
    private class MyWebChromeClient extends WebChromeClient {
        CustomViewCallback mCallback;

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            Log.i("ToVmp", "onShowCustomView");

            fullScreen();

            mainIndexWv.setVisibility(View.GONE);
            flVideoContainer.setVisibility(View.VISIBLE);
            // The page's video view replaces the hidden WebView until onHideCustomView removes
            // every child of the container.
            flVideoContainer.addView(view);
            mCallback = callback;
            super.onShowCustomView(view, callback);
            // Hides the host's bottom bar while the video is shown; onHideCustomView makes it
            // visible again.
            listener.bottomVisibility(View.GONE);
        }

        @Override
        public void onHideCustomView() {
            Log.i("ToVmp", "onHideCustomView");
            fullScreen();
            mainIndexWv.setVisibility(View.VISIBLE);
            flVideoContainer.setVisibility(View.GONE);
            flVideoContainer.removeAllViews();
            super.onHideCustomView();
            listener.bottomVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Destroyed before unbind, because unbind sets mainIndexWv to null.
        if (mainIndexWv != null) {
            mainIndexWv.destroy();

        }
        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    public class AndroidtoJs {

        @JavascriptInterface
        public void bottomTitleVisibility(String type) {
            try {
                listener.bottomVisibility(Integer.parseInt(type));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Same copy as in MyFragment: missing strings become "", a missing userno becomes 0, and
     * failures are rethrown with only their message.
     */
    private void getDate() throws Exception {

        try {
            SharedPreferences sp = getActivity().getSharedPreferences(
                    getString(R.string.pubinfo), Activity.MODE_PRIVATE);


            int userno = sp.getInt(getString(R.string.userno), 0);
            String username =
                    sp.getString(getString(R.string.username), null) == null ? ""
                            : sp.getString(getString(R.string.username), null);
            String idcode =
                    sp.getString(getString(R.string.idcode), null) == null ? ""
                            : sp.getString(getString(R.string.idcode), null);

            String sex =
                    sp.getString(getString(R.string.sex), null) == null ? ""
                            : sp.getString(getString(R.string.sex), null);
            String cellphone =
                    sp.getString(getString(R.string.cellphone), null) == null ? ""
                            : sp.getString(getString(R.string.cellphone), null);
            String brief =
                    sp.getString(getString(R.string.brief), null) == null ? ""
                            : sp.getString(getString(R.string.brief), null);
            String verifyToken =
                    sp.getString(getString(R.string.verify_token), null) == null ? ""
                            : sp.getString(getString(R.string.verify_token), null);
            String tokenValidTime =
                    sp.getString(getString(R.string.token_valid_time), null) == null ? ""
                            : sp.getString(getString(R.string.token_valid_time), null);
            user.setUserno(userno);
            user.setUsername(username);
            user.setCellphone(cellphone);
            user.setIdcode(idcode);
            user.setSex(sex);
            user.setBrief(brief);
            user.setVerify_token(verifyToken);
            user.setToken_valid_time(tokenValidTime);
        } catch (Exception ex) {
            throw new Exception(ex.getMessage());
        }
    }

}
