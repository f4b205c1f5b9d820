/*
 * Shows the server's home page in a WebView. initView first loads the cached user from
 * SharedPreferences, then binds the views, configures the WebView, and loads a URL that carries
 * the user's token and cellphone. The page can call bottomTitleVisibility through the "android"
 * JavaScript object, and full-screen video from the page goes through MyWebChromeClient. In both
 * cases the bottom area is toggled through the listener set on BaseFragment. For video, the
 * WebView is swapped for flVideoContainer and the screen orientation is flipped. onDestroyView
 * destroys the WebView and releases the binding.
 */
package com.quadaro.cpm.homepage.fragment;

import android.content.Context;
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
import com.quadaro.cpm.base.CLog;
import com.quadaro.cpm.login.bean.Cpm_User;

import java.lang.reflect.Method;

public class IndexFragment extends BaseFragment{
    /**
     * Assigned by IndexFragment_ViewBinding when ButterKnife.bind runs in initView, and set to
     * null again by unbind.
     */
    @BindView(R.id.main_index_wv)
    WebView mainIndexWv;
    /**
     * Holds the page's full-screen custom view while it is shown, in place of the WebView.
     */
    private FrameLayout flVideoContainer;
    private Unbinder unbinder;
    private AndroidtoJs androidtoJs = null;
    /**
     * Starts empty and is filled by getDate before the URL is built, so its token and cellphone
     * end up in the query string.
     */
    private Cpm_User user = new Cpm_User();
    private String refresh_Url = "";
    private String Error404_Url = "";
    /**
     * Set to true by onReceivedError; updateData reads it when choosing which load call to make.
     */
    boolean loadError = false;

    @Override
    protected void initView(View view) throws Exception{
        try{
            // getDate must come before initWebView because initWebView ends in updateData, which
            // reads user. bind must also come first, or mainIndexWv would still be null.
            getDate();
            unbinder = ButterKnife.bind(this, view);
            flVideoContainer = view.findViewById(R.id.flVideoContainer);
            initWebView();
        } catch (Exception e){
            CLog.e(TAG, e.getMessage());
            showMsg(e.getMessage());
        }

    }

    private void initWebView(){
        androidtoJs = new AndroidtoJs();
        mainIndexWv.getSettings().setJavaScriptEnabled(true);
        // Exposes AndroidtoJs to the page as the global object "android"; scripts can call only
        // its @JavascriptInterface methods.
        mainIndexWv.addJavascriptInterface(androidtoJs,"android");
        mainIndexWv.getSettings().setDomStorageEnabled(true);
        mainIndexWv.getSettings().setUseWideViewPort(true);
        mainIndexWv.getSettings().setLoadWithOverviewMode(true);
        mainIndexWv.getSettings().setSupportZoom(true);
        //设置启用或禁用使用屏幕上的控件来缩放页面。
        mainIndexWv.getSettings().setBuiltInZoomControls(true);
        //隐藏缩放控件。
        mainIndexWv.getSettings().setDisplayZoomControls(false);
        mainIndexWv.getSettings().setAllowFileAccess(true);
        //设置是否支持使用js打开新的窗口
        mainIndexWv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Calls setAllowUniversalAccessFromFileURLs(false) by reflection. If the method is
        // missing, getMethod throws, the catch prints the trace, and the setting keeps its
        // default.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Class<?> clazz = mainIndexWv.getSettings().getClass();
                Method method = clazz.getMethod(
                        "setAllowUniversalAccessFromFileURLs", boolean.class);
                if (method != null) {
                    method.invoke(mainIndexWv.getSettings(), false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mainIndexWv.getSettings().setPluginState(WebSettings.PluginState.ON);
        mainIndexWv.getSettings().setDomStorageEnabled(true);
        mainIndexWv.setWebChromeClient(new MyWebChromeClient());

        // 不允许https页面加载http混合内容
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // With this mode, an https page's http subresources are blocked instead of loaded.
            mainIndexWv.getSettings().setMixedContentMode(
                    WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        mainIndexWv.setWebViewClient(new WebViewClient(){

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(!(url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://"))){
                    return true;
                }
                return false;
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

        // Runs after the clients are set, so the first page load already uses them.
        updateData();
    }
    private void updateData(){
        // The host comes from HttpManager.getServer() and the scheme is always http.
        refresh_Url = "http://" + HttpManager.getServer() + "/SHERP_SQCLOUDWEB/homepage.html";
        Error404_Url = "SHERP_SQCLOUDWEB/404.html";
        if(this.loadError){
            // Math.random() falls in [0,1); times 100000 plus 1 gives [1,100001), and the int cast
            // truncates that to 1..100000, so repeated loads usually request a different URL.
            int random = (int)(Math.random()*100000+1);
            // For example, token "t" and cellphone "p" give
            // homepage.html?appflag=android&token=t&logincellphone=p&random=42; the values are
            // inserted as stored, with no encoding.
            mainIndexWv.loadUrl(refresh_Url+"?appflag=android"+"&token="+user.getVerify_token()+"&logincellphone="+user.getCellphone()+"&random="+random);
        }else{
            int random = (int)(Math.random()*100000+1);
            mainIndexWv.loadUrl(refresh_Url+"?appflag=android"+"&token="+user.getVerify_token()+"&logincellphone="+user.getCellphone()+"&random="+random);
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Landscape turns on full-screen window flags and portrait turns them off, following the
        // orientation that fullScreen requested.
        switch (newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                //横向
                //切换成全屏的模式
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                //纵向
                //切換成正常的模式
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                break;
        }
    }
    private void fullScreen(){
        // Flips to the other orientation from the current one. Because it runs on both entering
        // and leaving video, a video started in portrait ends back in portrait.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            //切换横屏
            Log.i("ToVmp", "横屏");//横向
        }else{
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            //切换竖屏
            Log.i("ToVmp", "竖屏");//纵向
        }
    }
    private class MyWebChromeClient extends WebChromeClient {
        /**
         * The callback from the latest onShowCustomView, kept while the custom view is shown.
         */
        WebChromeClient.CustomViewCallback mCallback;
        //进入全屏
        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            Log.i("ToVmp", "onShowCustomView");
            fullScreen();
            mainIndexWv.setVisibility(View.GONE);
            flVideoContainer.setVisibility(View.VISIBLE);
            flVideoContainer.addView(view);
            this.mCallback = callback;
            super.onShowCustomView(view, callback);
            listener.bottomVisibility(View.GONE);
        }
        //退出全屏
        @Override
        public void onHideCustomView() {
            Log.i("ToVmp", "onHideCustomView");
            fullScreen();
            mainIndexWv.setVisibility(View.VISIBLE);
            flVideoContainer.setVisibility(View.GONE);
            // Removes the video view so the container is empty for the next onShowCustomView.
            flVideoContainer.removeAllViews();
            super.onHideCustomView();
            listener.bottomVisibility(View.VISIBLE);
        }

    }

    @Override
    protected int getLayoutId(){
        return R.layout.fragment_index;
    }

    @Override
    public void onDestroyView() {
        // Destroys the WebView before unbind clears the field; if unbind ran first, the null check
        // would skip destroy.
        super.onDestroyView();
        if(mainIndexWv != null)
            mainIndexWv.destroy();
        if(unbinder != null)
            unbinder.unbind();
    }
    /**
     * Reads the cached user from the preference file named by R.string.pubinfo. A missing String
     * key becomes "" and a missing userno becomes 0. Any failure is rethrown as a plain Exception
     * carrying only the message, and initView catches it.
     */
    private void getDate() throws Exception{
        try{
            SharedPreferences sharedPreferences=getActivity().getSharedPreferences(getString(R.string.pubinfo), Context.MODE_PRIVATE);
            int userno = sharedPreferences.getInt(getString(R.string.userno),0);
            String username = sharedPreferences.getString(getString(R.string.username),null)==null?"":sharedPreferences.getString(getString(R.string.username),null);
            String idcode = sharedPreferences.getString(getString(R.string.idcode),null)==null?"":sharedPreferences.getString(getString(R.string.idcode),null);
            String sex = sharedPreferences.getString(getString(R.string.sex),null)==null?"":sharedPreferences.getString(getString(R.string.sex),null);
            String cellphone = sharedPreferences.getString(getString(R.string.cellphone),null)==null?"":sharedPreferences.getString(getString(R.string.cellphone),null);
            String brief = sharedPreferences.getString(getString(R.string.brief),null)==null?"":sharedPreferences.getString(getString(R.string.brief),null);
            String verify_token = sharedPreferences.getString(getString(R.string.verify_token),null)==null?"":sharedPreferences.getString(getString(R.string.verify_token),null);
            String token_valid_time = sharedPreferences.getString(getString(R.string.token_valid_time),null)==null?"":sharedPreferences.getString(getString(R.string.token_valid_time),null);
            user.setUserno(userno);
            user.setUsername(username);
            user.setCellphone(cellphone);
            user.setIdcode(idcode);
            user.setSex(sex);
            user.setBrief(brief);
            user.setVerify_token(verify_token);
            user.setToken_valid_time(token_valid_time);
        }catch (Exception e){
            throw new Exception(e.getMessage());
        }
    }
    /**
     * The page calls bottomTitleVisibility with a visibility value as text; for example, "8"
     * parses to 8, which is View.GONE. Non-numeric text throws NumberFormatException, which is
     * caught and printed. WebView runs these calls on its own background thread, so
     * listener.bottomVisibility runs off the UI thread.
     */
    public class AndroidtoJs {
        //定义JS需要调用的方法,被JS调用的方法必须加入@JavascriptInterface注解
         @JavascriptInterface
            public void bottomTitleVisibility(String flag){
             try{
                 listener.bottomVisibility(Integer.parseInt(flag));
             }catch (Exception e){
                 e.printStackTrace();
             }
         }
    }
}
