/*
 * Hosts the app's main web page in a WebView and lets its JavaScript call native features through
 * the AndroidtoJs bridge: photo and video pickers, photo preview, live and recorded video
 * playback, audio recording, and image sharing through the WeChat SDK. Startup reads the signed-in
 * user from shared preferences into user, then configures the WebView and loads the menu page with
 * that user's token and identity in the query string. File transfers go over a JWebSocketClient,
 * and each feature installs its own webSocketHandler, replacing the shared client and handler,
 * then reacts to replies by their dealkind field. fileBean carries the current transfer's state
 * from the request through the fragment replies to onActivityResult, and results go back to the
 * page as javascript: URLs that call page callbacks.
 */
package com.quadaro.cpm.homepage.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.devil.library.media.MediaSelectorManager;
import com.devil.library.media.common.ImageLoader;
import com.devil.library.media.config.DVListConfig;
import com.devil.library.media.enumtype.DVMediaType;
import com.devil.library.media.listener.OnSelectMediaListener;
import com.google.gson.JsonObject;
import com.quadaro.cpm.R;
import com.quadaro.cpm.base.HttpManager;
import com.quadaro.cpm.base.Base64Decoder;
import com.quadaro.cpm.base.Base64Encoder;
import com.quadaro.cpm.base.CLog;
import com.quadaro.cpm.base.UitlBase;
import com.quadaro.cpm.homepage.activity.SimplePlayerActivity;
import com.quadaro.cpm.homepage.bean.FileBean;
import com.quadaro.cpm.homepage.view.SelectAreaPop;
import com.quadaro.cpm.login.bean.Cpm_User;
import com.quadaro.cpm.picturepreview.PhotoViewActivity;
import com.quadaro.cpm.websocket.JWebSocketClient;
import com.quadaro.cpm.wxapi.Util;
import com.supfeelnet.pub.voice.activity.AudioShotActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApplicationFragment extends BaseFragment {
    /**
     * audio_shot_code is both the what of the message shotVideo posts to handler and the request
     * code for AudioShotActivity; the two uses travel on separate channels, so sharing the value
     * does not mix them.
     */
    private final int audio_shot_code = 101;
    private final int video_play = 102;
    private final int ss_video_play = 103;
    /**
     * Of the activity request codes, onActivityResult acts only on video_playback and
     * audio_shot_code; video_play and ss_video_play results are ignored.
     */
    private final int video_playback = 104;
    /**
     * Permission request code that onRequestPermissionsResult matches to start audio recording
     * once access is granted.
     */
    private final int audio_req_code = 201;

    //绑定布局
    @BindView(R.id.main_index_wv)
    WebView mainIndexWv;
    /**
     * Returned by ButterKnife.bind in initView and released in onDestroyView after the WebView is
     * destroyed.
     */
    Unbinder unbinder;

    /**
     * Registered on the WebView under the name "android", so page scripts call its methods as
     * android.methodName(...).
     */
    private AndroidtoJs androidtoJs = null;

    /**
     * Filled by getDate before the first page load; its token, phone number, user number and name
     * go into the page URL and into socket requests.
     */
    private Cpm_User user = new Cpm_User();

    private SelectAreaPop selectAreaPop = null;

    //地址
    private String refresh_Url = "", Error404_Url = "";

    //错误加载
    boolean loadError = false;

    /**
     * Shared transfer state: replaced by the page's JSON at the start of each download or upload,
     * then updated by socket replies (file path, fragment count, success count, abort flag) and
     * finally read by onActivityResult to delete the played-back file.
     */
    private FileBean fileBean = new FileBean();
    //客户端web通道
    private JWebSocketClient client;
    /**
     * Holds the full-screen video view that the page hands over through MyWebChromeClient while
     * the WebView itself is hidden.
     */
    private FrameLayout flVideoContainer;

    //消息对象
    private Handler webSocketHandler;

    //实时摄像头信息
    private JsonObject ss_video = null;
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_application;
    }

    /**
     * getDate must run before initWebView, because initWebView ends by loading a URL built from
     * user; ButterKnife.bind must also come first, since it assigns mainIndexWv. Any failure is
     * rethrown as a plain Exception carrying only the message, so the original type and stack
     * trace are lost to the caller.
     */
    @SuppressLint("SetTextI18n")
    @Override
    protected void initView(View view) throws Exception {
        try {
            getDate();
            unbinder = ButterKnife.bind(this,view);
            flVideoContainer = view.findViewById(R.id.flVideoContainer);
            initWebView();
            //初始化图片加载器
            MediaSelectorManager.getInstance()
                    .initImageLoader(new ImageLoader() {
                        @Override
                        public void displayImage(Context context, @NonNull String url, @NonNull ImageView imageView) {
                            // Installs the image loader the media selector uses for its
                            // thumbnails; Glide loads each url straight into the ImageView.
                            Glide.with(context)
                                    .load(url)
                                    .listener(new RequestListener<Drawable>() {
                                        @Override
                                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                            // Only logs the failed address; returning false lets
                                            // Glide carry on with its normal failure handling on
                                            // the target.
                                            Log.e(TAG,"加载失败--》"+e.getMessage()+"\t加载地址-->"+url);
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                                            // Returning false lets Glide set the loaded drawable
                                            // on the ImageView as usual.
                                            return false;
                                        }
                                    })
                                    .into(imageView);
                        }
                    });
        } catch (Exception ex) {
            throw new Exception(ex.getMessage());
        }
    }

    /**
     * 初始化webview
     */
    private void initWebView() {
        // The bridge object must exist before addJavascriptInterface; only its
        // @JavascriptInterface methods can be called from the page.
        androidtoJs = new AndroidtoJs();
        //如果访问的页面中要与Javascript交互，则webview必须设置支持Javascript
        mainIndexWv.getSettings().setJavaScriptEnabled(true);
        //支持自定js交互接口
        mainIndexWv.addJavascriptInterface(androidtoJs, "android");
        //开启DOM存储
        mainIndexWv.getSettings().setDomStorageEnabled(true);
        // 加载进来后支持双击和屏幕比例缩放
        mainIndexWv.getSettings().setUseWideViewPort(true);
        // Together with the wide viewport, the page starts zoomed out so its full width fits the
        // screen.
        mainIndexWv.getSettings().setLoadWithOverviewMode(true);
        //是否支持手动缩放
        mainIndexWv.getSettings().setSupportZoom(true);
        //设置手动缩放控制按钮
        mainIndexWv.getSettings().setBuiltInZoomControls(true);
        //隐藏原生的缩放控件
        mainIndexWv.getSettings().setDisplayZoomControls(false);
        //设置是否支持访问文件
        mainIndexWv.getSettings().setAllowFileAccess(true);
        //让webview支持可以通过js打开新窗口
        mainIndexWv.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        //版本>=16
        try {
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
                // Reflection call that turns off universal access from file URLs on API 16 and
                // above. getMethod throws NoSuchMethodException instead of returning null when the
                // method is absent, so that case ends in the catch below and setup still carries
                // on.
                Method m = mainIndexWv.getSettings().getClass().getMethod("setAllowUniversalAccessFromFileURLs", boolean.class);
                if (m != null) {
                    m.invoke(mainIndexWv.getSettings(), false);
                }
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
        //设置支持插件
        mainIndexWv.getSettings().setPluginState(WebSettings.PluginState.ON);
        //开启DOM存储
        mainIndexWv.getSettings().setDomStorageEnabled(true);
        /**
         * 在web视频中，他们使用受限制的 javascript api 来为全屏和内联模式创造自定义体验。
         * 提供可添加元素到隐藏视图的容器。此容器将被显示在全屏模式。
         * webview 能通知回调方法在任何 event-sink 事件
         */
        mainIndexWv.setWebChromeClient(new MyWebChromeClient());
        // On API 21 and above, an https page may not pull in http sub-resources; http pages such
        // as the menu page itself are not affected.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //https页面不加载http内容
            mainIndexWv.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        // Decides per navigation whether the WebView loads the URL itself (return false) or the
        // code handles or drops it (return true).
        mainIndexWv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //处理微信支付宝请求的响应
                if(url.contains("wx.tenpay.com/cgi-bin")){
                    // WeChat Pay web pages are reloaded inside the same WebView with an extra
                    // Referer header; returning true stops the original load, which lacks the
                    // header.
                    Map<String, String> extraHeaders = new HashMap<String, String>();
                    extraHeaders.put("Referer", "http://park.example");
                    view.loadUrl(url, extraHeaders);
                    return true;
                }else if (url.startsWith("weixin://wap/pay?")
                        || url.startsWith("openapi.alipay.com")
                        || url.startsWith("alipays://")) {
                    // Payment-app schemes are handed to the system as ACTION_VIEW so an installed
                    // app can open them, and the WebView does not load them.
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    return true;
                } else if (!url.toLowerCase().startsWith("http://")
                        && !url.toLowerCase().startsWith("https://")) {
                    // Any other scheme that is not http or https is dropped silently, for example
                    // "tel:..." or "mailto:...": nothing loads and nothing opens.
                    return true;
                }
                // Plain http and https URLs load in the WebView as normal.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Records that a load failed; updateData reads this flag to choose between its two
                // query layouts.
                loadError = true;
            }
        });
        updateData();
    }

    /**
     * Builds the menu page URL from HttpManager.getServer() and loads it with appflag, token,
     * userno, logincellphone, loginusername and random. Both branches send the same parameters and
     * differ only in their order. Only the username goes through Uri.encode; the token, phone
     * number and user number are inserted as they are.
     */
    private void updateData() {

        refresh_Url = "http://" + HttpManager.getServer() + "/SHERP_SQCLOUDWEB/menu.html";

        Error404_Url = "SHERP_SQCLOUDWEB/404.html";

        if (loadError) {
            // 100000-1+1 is 100000, and Math.random() is in [0,1), so random falls in 1..100000.
            // Example: 0.5 gives (int)(50000+1) = 50001. A new value on each load makes every URL
            // differ from the last one.
            int random = (int)(Math.random()*(100000-1+1)+1);
            mainIndexWv.loadUrl(refresh_Url + "?appflag=android&token=" + user.getVerify_token() + "&userno=" + user.getUserno() + "&logincellphone=" + user.getCellphone()+"&loginusername="+Uri.encode(user.getUsername())+"&random="+random);
        } else {
            int random = (int)(Math.random()*(100000-1+1)+1);
            mainIndexWv.loadUrl(refresh_Url + "?appflag=android&token=" + user.getVerify_token() +  "&logincellphone=" + user.getCellphone()+"&loginusername="+Uri.encode(user.getUsername())+"&userno=" + user.getUserno()+"&random="+random);
        }
    }


    /**
     * Handles HTML5 full-screen video: on show, the page's video view moves into flVideoContainer
     * and the WebView is hidden; on hide, the process is reversed.
     */
    private class MyWebChromeClient extends WebChromeClient {
        //视频播放相关的方法
        CustomViewCallback mCallback;

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            Log.i("ToVmp", "onShowCustomView");
            // fullScreen flips the requested orientation, so a portrait screen turns to landscape
            // here and turns back in onHideCustomView.
            fullScreen();//切换横竖屏
            mainIndexWv.setVisibility(View.GONE);//把webview给隐藏了
            flVideoContainer.setVisibility(View.VISIBLE);
            flVideoContainer.addView(view);
            mCallback = callback;
            super.onShowCustomView(view, callback);
            // Passes View.GONE to listener's bottomVisibility, the same call the page can make
            // through bottomTitleVisibility, so the bottom area does not cover the video.
            listener.bottomVisibility(View.GONE);
        }

        @Override
        public void onHideCustomView() {
            Log.i("ToVmp", "onHideCustomView");
            fullScreen();//切换横竖屏
            mainIndexWv.setVisibility(View.VISIBLE);
            flVideoContainer.setVisibility(View.GONE);
            // removeAllViews detaches the old video view. A view that still has a parent cannot be
            // added again, so a later onShowCustomView depends on this step.
            flVideoContainer.removeAllViews();
            super.onHideCustomView();
            listener.bottomVisibility(View.VISIBLE);

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
       super.onConfigurationChanged(newConfig);
         switch (newConfig.orientation) {
            //横屏
            case Configuration.ORIENTATION_LANDSCAPE:
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

                break;
                //竖屏
            case Configuration.ORIENTATION_PORTRAIT:
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                break;
            default:
                break;
        }
    }

    /**
    *
    *实现全屏功能
    *activity事先在清单文件中设置好属性才能生效
     */
    private void fullScreen(){
        // 转换成横屏了
        if(this.getResources().getConfiguration().orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
            // In portrait the activity is asked for landscape; any other orientation is asked for
            // portrait, so each call flips the screen from its current state.
            this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            Log.i("ToVmp","横屏");
        }else{
            // 转屏幕
            this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            Log.i("ToVmp","竖屏");
        }
    }

    @Override
    public void onDestroyView() {
        // The WebView is destroyed before unbind, because unbinding clears the ButterKnife-bound
        // field; the websocket is closed only if it is still open.
        super.onDestroyView();
        //释放资源
        if(mainIndexWv!=null){
            mainIndexWv.destroy();
            //防止内存泄露
        }
        if(unbinder!=null){
            unbinder.unbind();
        }
        //关闭socket链接
        if(client!= null && client.isOpen()){
            client.close();
        }
    }

    /**
     * Methods the page calls through window.android. They run on the WebView's JavaBridge
     * background thread, not the UI thread, and each catches its own exceptions, so script callers
     * never see an error.
     */
    public class AndroidtoJs  {
        /**
         * 实时视频
         */
        @JavascriptInterface
        public void playVideo_SS(String jData) {
            // Needs rtmpurl, jmqcode, cameraip, camerasn and s_dest_code in the JSON. A missing
            // key makes get return null and getAsString throw, so the player never opens. The
            // parsed object stays in ss_video, and the request code is also put in the intent as
            // an extra.
            try {
                ss_video = UitlBase.jsonToObject(jData, JsonObject.class);
                //开始应答消息
                String rtmpUrl = ss_video.get("rtmpurl").getAsString();
                Intent intent = new Intent(getActivity(), SimplePlayerActivity.class);
                intent.putExtra("videoPath",rtmpUrl);
                //补充信息
                intent.putExtra("jmqcode",ss_video.get("jmqcode").getAsString());
                intent.putExtra("cameraip",ss_video.get("cameraip").getAsString());
                intent.putExtra("camerasn",ss_video.get("camerasn").getAsString());
                intent.putExtra("s_dest_code",ss_video.get("s_dest_code").getAsString());
                intent.putExtra("requestCode",ss_video_play);
                startActivityForResult(intent,ss_video_play);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        /**
         * 图片预览图
         */
        @JavascriptInterface
        public void picturePreview(String json){
            try{
                // The page's JSON string is forwarded unparsed to PhotoViewActivity; request code
                // 999 has no branch in onActivityResult.
                Intent intent = new Intent(getActivity(),PhotoViewActivity.class);
                intent.putExtra("json",json);
                startActivityForResult(intent,999);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void selectPicture(){
            try{
                // Multi-select photo picker; results come back through selectImagesCallBack.
                select_photo(true);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @JavascriptInterface
        public void selectPictureSingle(){
            try{
                // Same picker limited to one photo.
                select_photo(false);
            }catch (Exception e){
                e.printStackTrace();
            }
        }


        @JavascriptInterface
        public void shotVideo(String json){
            try{
                // Posted to handler instead of run here, because this method runs on the bridge
                // thread; the page's JSON rides along as msg.obj and later becomes the upload's
                // fileBean.
                handler.sendMessage(handler.obtainMessage(audio_shot_code,json));
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        /**
         * 视频下载
         * @param json
         */
        @JavascriptInterface
        public void videoDowloadFile(String json){
           // Fetches a video the page describes and plays it. For wywx_getfile the whole file
           // arrives in one reply and is cached on disk, so a cached copy plays without any
           // network call. For lxhk_getfile the file is always fetched fresh in 204800-byte
           // fragments. Any other dealkind does nothing. beg_ms is the start time for the
           // durations printed later.
           final long beg_ms = System.currentTimeMillis();
            try{
                fileBean = UitlBase.jsonToObject(json,FileBean.class);
                boolean isget = false;
                if("wywx_getfile".equals(fileBean.getDealkind())){
                    //封装本地路径 查询本地是否存在，本地存在则不再获取
                    String path = UitlBase.getDowloadPictureMkdirs(fileBean.getDealkind());
                    // Cache name is fileno + filename + "." + filesuffix, for example fileno "7",
                    // filename "clip", suffix "mp4" gives "7clip.mp4". The reply handler builds
                    // the same name from the reply fields, so a later request for that file finds
                    // it.
                    String str = fileBean.getFileno() + fileBean.getFilename() + "." + fileBean.getFilesuffix();
                    path += "/" + str;
                    File file = new File(path);
                    if (file.exists()) {
                        //播放本地视频文件
                        videoPlay(path);
                    } else {
                        isget = true;
                    }
                }else if("lxhk_getfile".equals(fileBean.getDealkind())){
                    //分片处理
                    isget  = true;
                }

                //执行获取数据
                if(isget){

                    // Socket replies are handled on the main looper. Only what == 1 is handled;
                    // its obj is parsed as JSON with dealkind, retcode (0 means success) and
                    // retmsg. A missing key throws, and the exception is only logged.
                    webSocketHandler = new Handler(getActivity().getMainLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            try {
                                if (msg.what == 1) {

                                    JsonObject jsonObject = UitlBase.jsonToObject(msg.obj.toString(), JsonObject.class);
                                    String dealkind = jsonObject.get("dealkind").getAsString();//应答
                                    int retcode = jsonObject.get("retcode").getAsInt();//执行结果 0 为正常
                                    String retmsg = jsonObject.get("retmsg").getAsString();//结果文字说明


                                    // Single-reply download: the progress dialog closes first, and
                                    // then the Base64 body is decoded, written to the cache file
                                    // and played, and the socket is closed.
                                    if ("wywx_getfile".equals(dealkind)) {
                                        dismiss();
                                        if (retcode == 0) {
                                            JsonObject jdata = UitlBase.jsonToObject(jsonObject.get("data").getAsString(), JsonObject.class);
                                            String filename = jdata.get("filename").getAsString();//文件名(包含文件后缀)
                                            String filedetail = jdata.get("filedetail").getAsString();//文件的Base64内容
                                            String filesuffix = jdata.get("filesuffix").getAsString();//文件后缀
                                            String filesize = jdata.get("filesize").getAsString();//文件大小（字节数）

                                            String fileno = jdata.get("fileno").getAsString();//文件序号

                                            //存储视频到本地
                                            String baseDir = UitlBase.getDowloadPictureMkdirs(dealkind);
                                            String str = fileno + filename + "." + filesuffix;
                                            String path = baseDir + "/" + str;
                                            // The reply's name must resolve inside baseDir; a name
                                            // such as "../x" fails this check, and the method
                                            // returns without writing anything. The dialog is
                                            // already closed at this point.
                                            if (!isInsideFolder(baseDir, path)) {
                                                return;
                                            }
                                            File file = new File(path);
                                            if (!file.exists()) {
                                                file.createNewFile();
                                            }
                                            //解码，写文件
                                            byte[] bit = Base64Decoder.decodeToBytes(filedetail);
                                            // Opened in append mode, so the decoded bytes are
                                            // added after any content the file already has.
                                            try (OutputStream output = new FileOutputStream(file, true)) {
                                                output.write(bit);
                                            }

                                            //播放本地视频文件
                                            videoPlay(path);
                                            if (client != null && client.isOpen()) {
                                                client.closeWs();
                                            }
                                        } else {
                                            showMsg(retmsg);
                                        }
                                    } else if ("lxhk_getfile".equals(dealkind)){
                                        // overflag "-1" marks an aborted transfer, and later
                                        // replies for it are ignored.
                                        if("-1".equals(fileBean.getOverflag())){
                                            return;
                                        }

                                        if (retcode == 0) {
                                            JsonObject jdata = UitlBase.jsonToObject(jsonObject.get("data").getAsString(), JsonObject.class);
                                            String filename = jdata.get("filename").getAsString();//文件名(包含文件后缀)
                                            String filesuffix = jdata.get("filesuffix").getAsString();//文件后缀
                                            long filesize = jdata.get("filesize").getAsLong();//文件大小（字节数）

                                            //封装路径生成空文件 //存储视频到本地
                                            String baseDir = UitlBase.getDowloadPictureMkdirs(dealkind);
                                            // Here the reply's filename is used as given, with its
                                            // suffix already included, and without a fileno
                                            // prefix.
                                            String path = baseDir + "/" + filename;
                                            if (!isInsideFolder(baseDir, path)) {
                                                fileBean.setOverflag("-1");
                                                dismiss();
                                                return;
                                            }
                                            //封装对象封装路径
                                            fileBean.setFilepath(path);
                                            //新建文件
                                            fileBean.setFilename(filename);
                                            File newfile = new File(fileBean.getFilepath());
                                            //判断是否存在
                                            if(newfile.exists()){
                                                // Any earlier file at this path is replaced with an
                                                // empty one, so no bytes from an earlier download
                                                // remain around the fragments that are written at
                                                // offsets.
                                                newfile.delete();
                                            }
                                            newfile.createNewFile();

                                            // Next the size is split into 204800-byte fragments
                                            // and rounded up: filesize 500000 gives 2.44, so 3
                                            // fragments start at 0, 204800 and 409600, and the
                                            // last one asks for 204800 bytes though only 90400
                                            // remain. A size of 0 gives no fragments, so no
                                            // fragment requests are sent.
                                            long end_ms = System.currentTimeMillis();

                                            System.out.println("获取视频信息消耗时长 "+(end_ms-beg_ms)+" ms.");

                                            //根据长度计算分片数量
                                            double filecount = filesize / 204800d;

                                            //封装处理分片
                                            int c = (int) Math.ceil(filecount);
                                            //设置分片数
                                            fileBean.setSinglecount(c);
                                            // Used only by the sending thread for its log line, so
                                            // this SimpleDateFormat is never shared between
                                            // threads.
                                            SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                                            //分片请求在后台线程发送，不阻塞界面
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Fragment requests are sent in order from a
                                                    // background thread with a 10 ms pause between them,
                                                    // so the UI stays responsive. singlecount is already
                                                    // set, so the handler knows how many replies to
                                                    // expect. The first exception ends the loop, and the
                                                    // remaining fragments are not requested. Values are
                                                    // joined into the JSON text without escaping.
                                                    try {
                                                        for (int i = 0; i < c; i++) {
                                                            StringBuffer request = new StringBuffer();
                                                            // The long literal keeps the product from
                                                            // overflowing int: i = 10486 gives 2147532800, which
                                                            // is above Integer.MAX_VALUE of 2147483647.
                                                            long seek = i * 204800L;
                                                            request.append("{")
                                                                    .append("\"type\":\"app2ms\",")
                                                                    .append("\"dealkind\":\"lxhk_getfilefragment\",")
                                                                    .append("\"logincellphone\":\"" + user.getCellphone() + "\",")
                                                                    .append("\"s_dest_code\":\"" + fileBean.getS_dest_code() + "\",")
                                                                    .append("\"filename\":\"" + filename + "\",")
                                                                    .append("\"filestart\":\"" + seek + "\",")
                                                                    .append("\"filesize\":\"204800\"}");

                                                            //发送服务消息
                                                            client.send(request.toString());
                                                            Thread.sleep(10);
                                                            System.out.println("文件碎片"+seek+"发送时间为： "+sdf.format(new Date()));
                                                        }
                                                    } catch (Exception ex) {
                                                        CLog.e(TAG, "send fragment Exception：" + ex.getMessage());
                                                    }
                                                }
                                            }).start();
                                        } else {
                                            // A failed metadata reply aborts the transfer: it is
                                            // flagged "-1", the dialog closes and the server's
                                            // message is shown.
                                            fileBean.setOverflag("-1");
                                            dismiss();
                                            showMsg(retmsg);
                                        }
                                    } else  if ("lxhk_getfilefragment".equals(dealkind)) {
                                        // Each fragment reply carries its own filestart, so
                                        // fragments may arrive in any order; each one is written
                                        // at its offset, and the transfer completes when
                                        // successfulcount reaches singlecount.
                                        long lxhk_beg_ms = System.currentTimeMillis();
                                        if("-1".equals(fileBean.getOverflag())){
                                            return;
                                        }

                                        if (retcode == 0) {
                                            JsonObject jdata = UitlBase.jsonToObject(jsonObject.get("data").getAsString(), JsonObject.class);
                                            String filename = jdata.get("filename").getAsString();//文件名(包含文件后缀)
                                            String filedetail = jdata.get("filedetail").getAsString();//分片的字节数组
                                            long filestart = jdata.get("filestart").getAsLong();//这个分片的开始写入位置

                                            //指定文件位置写入
                                            try (RandomAccessFile randomAccessFile = new RandomAccessFile(fileBean.getFilepath(), "rw")) {
                                                // "rw" opens the existing file without truncating
                                                // it, and seek places this fragment's decoded bytes
                                                // at its offset; writing past the current end makes
                                                // the file longer.
                                                byte[] bit = Base64Decoder.decodeToBytes(filedetail);
                                                //设置写入位置
                                                randomAccessFile.seek(filestart);
                                                randomAccessFile.write(bit);
                                            }

                                            //封装计数
                                            fileBean.setSuccessfulcount(fileBean.getSuccessfulcount() + 1);

                                            long lx_end_ms = System.currentTimeMillis();
                                            System.out.println("碎片 "+filestart+"处理时间"+(lx_end_ms-lxhk_beg_ms)+" ms.");
                                            //判断时候获取完成
                                            if (fileBean.getSinglecount() == fileBean.getSuccessfulcount()) {
                                                dismiss();
                                                Intent intent = new Intent(getActivity(), SimplePlayerActivity.class);
                                                intent.putExtra("videoPath",fileBean.getFilepath());
                                                startActivityForResult(intent,video_playback);
                                                if (client != null && client.isOpen()) {
                                                    client.closeWs();
                                                }
                                                System.out.println("视频回放共消耗时 "+(lx_end_ms-beg_ms)+" ms.");

                                            }

                                        } else {
                                            // A failed fragment aborts the whole transfer, and
                                            // later fragment replies are then ignored by the
                                            // overflag check.
                                            fileBean.setOverflag("-1");
                                            dismiss();
                                            showMsg(retmsg);
                                        }
                                    }
                                }
                            }catch (Exception ex){
                                CLog.e(TAG, "handleMessage  Exception：" + ex.getMessage());
                            }
                        }
                    };
                    // The dialog is shown before connecting. It is closed by the reply handlers on
                    // success or failure, or just below if the socket is not open.
                    dialogShow(getContext(),"视频下载中请耐心等待......");
                    // The new handler is given to the client, and replies arrive there. The socket
                    // must already be open when instance returns, or nothing is sent. The request
                    // is the whole fileBean serialized to JSON.
                    client = JWebSocketClient.instance(webSocketHandler, "ws://" + HttpManager.getServer() + "/SHERP_SQCLOUDWEB/websocket/appclient/123456");
                    if (client != null && client.isOpen()) {
                        client.send(UitlBase.objectToJson(fileBean));
                    } else {
                        showMsg("服务连接不上,请稍后重试");
                        dismiss();
                    }

                }

            }catch (Exception e){
                e.printStackTrace();
            }
        }

        /**
         * 调用微信分享图片
         * @param json
         */
        @JavascriptInterface
        public void sendImgtoWX(String json){
            // Decodes the Base64 image in the page's "img" field into a bitmap and sends it
            // through the WeChat SDK to a chat (WXSceneSession), with a 150x150 thumbnail. If the
            // bytes are not an image, decodeByteArray returns null, the scaling throws, and the
            // method ends in the catch.
            try {
                //微信分享对象
                IWXAPI wxapi = WXAPIFactory.createWXAPI(getContext(), "YOUR_WX_APP_ID", false);
                //获取图片的Base64字符串
                JsonObject jImg = UitlBase.jsonToObject(json, JsonObject.class);
                String imgStr = jImg.get("img").getAsString();
                byte[] drr = Base64Decoder.decodeToBytes(imgStr);
                Bitmap bitmap = BitmapFactory.decodeByteArray(drr, 0, drr.length);

                WXImageObject imgObj = new WXImageObject(bitmap);

                WXMediaMessage msg = new WXMediaMessage();
                msg.mediaObject = imgObj;

                //设置缩略图
                Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
                // Recycled only after both the image object and the scaled thumbnail have been
                // built from it.
                bitmap.recycle();
                msg.thumbData = Util.bmpToByteArray(thumbBmp, true);

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                // The current time in milliseconds makes each transaction id distinct between
                // calls.
                req.transaction = "img" + System.currentTimeMillis();
                req.message = msg;
                req.scene = SendMessageToWX.Req.WXSceneSession;
                wxapi.sendReq(req);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        //触发录音
        @JavascriptInterface
        public void shoutAudio(){
            // When UitlBase.requestPermission returns true, the recorder starts at once; otherwise
            // starting it is left to onRequestPermissionsResult under audio_req_code.
            try{
                String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.RECORD_AUDIO};
                if (UitlBase.requestPermission(ApplicationFragment.this, permissions, audio_req_code)) {
                    shot_audio();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        //控制底部菜单显示和隐藏
        @JavascriptInterface
        public void bottomTitleVisibility(String v){
            try {
                // The page passes a View visibility constant as text, such as "0" for VISIBLE or
                // "8" for GONE; text that is not a number throws NumberFormatException, which is
                // caught.
                listener.bottomVisibility(Integer.parseInt(v));
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Canonical paths resolve "..", "." and symbolic links, and the target must start with the
     * base plus a separator. Example: base /d/v and path /d/v/../x.mp4 resolve to /d/x.mp4, which
     * returns false. The base itself and a sibling such as /d/v2 also fail. IOException from
     * resolving a path reaches the caller.
     */
    private static boolean isInsideFolder(String baseDir, String path) throws IOException {
        String base = new File(baseDir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        return target.startsWith(base + File.separator);
    }

    /**
     * 事件播放本地视频文件
     * @param path
     */
    public  void videoPlay(String path) {
        // Uses request code video_play, which onActivityResult ignores, so cached single-reply
        // downloads stay on disk after playback.
        Intent intent = new Intent(getActivity(), SimplePlayerActivity.class);
        intent.putExtra("videoPath",path);
        startActivityForResult(intent,video_play);
    }

    /**
     * 写入本地文件
     * @param filename
     * @param data
     * @param mContext
     */
    public  void writeFile(String filename, byte[] data, Context mContext) {
        // 如果写入数据为null
        if (data == null) {
            // Null data writes nothing and leaves any existing file untouched.
            return;
        }
        FileOutputStream fos = null;// 定义文件输出流
        try {
            /*
             * mContext.MODE_PRIVATE：为默认操作模式，代表该文件是私有数据，只能被应用本身访问，
             * 在该模式下，写入的内容会覆盖原文件的内容，如果想把新写入的内容追加到原文件中。
             * 可以使用Context.MODE_APPEND
             */
            fos = mContext.openFileOutput(filename, Context.MODE_PRIVATE);
            fos.write(data);// 将数据写入文件
            fos.close(); // 关闭输出流
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 照片全部选择
     * @param bool 是否允许多选
     * @throws Exception
     */
    public void select_photo(boolean bool) throws Exception{
        try{
            // Photo-only picker with a camera option that uses the system camera; bool chooses
            // single or multiple selection.
            DVListConfig config = MediaSelectorManager.getDefaultListConfigBuilder()
                    //设置是否多选
                    .multiSelect(bool)
                    //设置是否需要拍照
                    .needCamera(true)
                    //设置是否选择系统相机
                    .isUseSystemCamera(true)
                    //设置媒体类型
                    .mediaType(DVMediaType.PHOTO)
                    //设置相机图标
                    .cameraIconResource(R.mipmap.camera)
                    .maxDuration(10)
                    .build();
            MediaSelectorManager.openSelectMediaWithConfig(getActivity(), config,new OnSelectMediaListener() {
                @Override
                public void onSelectMedia(List<String> mediaList) {
                    try {
                        // If nothing was picked, the page is not called back.
                        if (mediaList == null || mediaList.size() == 0)
                            return;
                        // Screen size sets the compression bounds: UitlBase.getimage gets 3/5 of
                        // the width, 1/3 of the height and 50. On a 1080x1920 screen that is 648
                        // and 640.
                        DisplayMetrics metric = new DisplayMetrics();
                        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);
                        int width = metric.widthPixels;     // 屏幕宽度（像素）
                        int height = metric.heightPixels;
                        StringBuffer imageS = new StringBuffer();
                        for (int i = 0; i < mediaList.size(); i++) {
                            //压缩图片
                            byte[] bitmap = UitlBase.getimage(mediaList.get(i),width*3f/5,height/3f,50);

                            // The Base64 strings are joined with ",,," and no trailing separator,
                            // for example three images give "A,,,B,,,C".
                            String s = Base64Encoder.encode(bitmap);
                            imageS.append(s);
                            if(i!=mediaList.size()-1){
                                imageS.append(",,,");
                            }
                        }
                        // The joined images go inside single quotes as the only argument of the
                        // page's selectImagesCallBack.
                        String url = "javascript:selectImagesCallBack('" + imageS.toString() + "')";
                        mainIndexWv.loadUrl(url);
                    }catch (Exception e){
                        // Errors here come after the picker returns, so they are shown to the
                        // user, since there is no caller to rethrow to.
                        showMsg(e.getMessage());
                    }
                }
            });
        }catch (Exception ex){
            throw  new Exception(ex.getMessage());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only audio_req_code is handled, and only grantResults[0] is checked. A cancelled request
        // gives empty arrays, so the index throws, and the catch shows that message.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        try {
            switch (requestCode) {
                case audio_req_code:
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        shot_audio();
                    } else {
                        showMsg("很遗憾你把麦克风权限禁用了。请务必开启相机、麦克风权限享受我们提供的服务吧。");
                    }
                    break;
                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }catch (Exception ex){
            showMsg(ex.getMessage());
        }
    }

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that creates
     * the fragment. It handles the video-upload request that shotVideo posts from the bridge
     * thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case audio_shot_code:
                    try {
                        String json = msg.obj.toString();
                        final Context context =getContext();

                        // The memory cache is cleared on this thread; the disk cache is cleared on
                        // a new thread below, because Glide requires clearDiskCache off the main
                        // thread, and then the picker opens back on the UI thread.
                        Glide.get(context).clearMemory();

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Glide.get(getActivity()).clearDiskCache();
                                //需要回调
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Single-video picker with the library's own camera, a
                                        // maxDuration of 60, fast video thumbnails and preview.
                                        DVListConfig config = MediaSelectorManager.getDefaultListConfigBuilder()
                                                //设置是否多选
                                                .multiSelect(false)
                                                //设置是否需要拍照
                                                .needCamera(true)
                                                //设置是否选择系统相机
                                                .isUseSystemCamera(false)
                                                //设置媒体类型
                                                .mediaType(DVMediaType.VIDEO)
                                                .maxDuration(60)
                                                //设置相机图标
                                                .cameraIconResource(R.mipmap.camera)
                                                //设置快加载视频的缩略图
                                                .quickLoadVideoThumb(true)
                                                //是否具有预览功能
                                                .hasPreview(true)
                                                .build();
                                        MediaSelectorManager.openSelectMediaWithConfig(getActivity(), config, new OnSelectMediaListener() {
                                            @Override
                                            public void onSelectMedia(List<String> mediaList) {
                                                if (mediaList == null || mediaList.size() == 0) {
                                                    return;
                                                }

                                                // Each chosen video is read fully into memory and
                                                // checked against a 52428800-byte limit. If it
                                                // passes, it is Base64-encoded into fileBean and
                                                // sent in a single socket message.
                                                for (int i = 0; i < mediaList.size(); i++) {
                                                    try {
                                                        dialogShow(getContext(),"视频上传中请耐心等待......");
                                                        String path = mediaList.get(i);
                                                        FileInputStream inStream = new FileInputStream(mediaList.get(i));
                                                        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                                                        byte[] buffer = new byte[1024];
                                                        int len = 0;
                                                        while (-1 != (len = inStream.read(buffer))) {
                                                            outStream.write(buffer, 0, len);
                                                        }
                                                        outStream.close();
                                                        inStream.close();
                                                        byte[] detail = outStream.toByteArray();
                                                        // Name is the text after the last "/", and suffix is
                                                        // the text after the last ".":
                                                        // "/sdcard/DCIM/a.b.mp4" gives "a.b.mp4" and "mp4".
                                                        // A name with no dot gives the whole name as suffix,
                                                        // because -1 + 1 is 0.
                                                        String filename = path.substring(path.lastIndexOf("/") + 1);
                                                        String filesuffix = filename.substring(filename.lastIndexOf(".") + 1);
                                                        int filesize = detail.length;
                                                        if (filesize > 52428800) {
                                                            showMsg("视频文件" + filename + "大于" + 16 + "M！");
                                                        } else {
                                                            String filedetail = Base64Encoder.encode(detail);
                                                            // fileBean is rebuilt from the page's JSON and then
                                                            // filled with the file content, size, token and
                                                            // phone number; fileno is set to "0".
                                                            fileBean = UitlBase.jsonToObject(json, FileBean.class);
                                                            fileBean.setFiledetail(filedetail);
                                                            fileBean.setFilename(filename);
                                                            fileBean.setFilesize(filesize);
                                                            fileBean.setFilesuffix(filesuffix);
                                                            fileBean.setToken(user.getVerify_token());
                                                            fileBean.setLogincellphone(user.getCellphone());
                                                            fileBean.setFileno("0");
                                                            // Upload reply handler: for wywx_savefile, a
                                                            // negative retcode shows the server's message; any
                                                            // other retcode goes back to the page through
                                                            // shotVideoCallBack, and the socket is closed.
                                                            webSocketHandler = new Handler(context.getMainLooper()) {
                                                                @Override
                                                                public void handleMessage(Message msg) {
                                                                    try {
                                                                        if (msg.what == 1) {

                                                                            JsonObject jsonObject = UitlBase.jsonToObject(msg.obj.toString(), JsonObject.class);
                                                                            String dealkind = jsonObject.get("dealkind").getAsString();//应答
                                                                            int retcode = jsonObject.get("retcode").getAsInt();//执行结果
                                                                            String retmsg = jsonObject.get("retmsg").getAsString();//结果文字说明

                                                                            if ("wywx_savefile".equals(dealkind)) {
                                                                                dismiss();
                                                                                if (retcode < 0) {
                                                                                    showMsg(retmsg);
                                                                                } else {
                                                                                    if (retcode >= 0) {
                                                                                        //把上传结果回调给网页
                                                                                        String url2 = "javascript:shotVideoCallBack('" + retcode + "')";
                                                                                        mainIndexWv.loadUrl(url2);
                                                                                        if (client != null && client.isOpen()) {
                                                                                            client.closeWs();
                                                                                        }

                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    } catch (Exception ex) {
                                                                        CLog.e(TAG, "handleMessage  Exception：" + ex.getMessage());
                                                                    }
                                                                }
                                                            };
                                                            // Same connect-then-send pattern as the download:
                                                            // the socket must be open right after instance, or
                                                            // the user is told and the dialog closes.
                                                            client = JWebSocketClient.instance(webSocketHandler, "ws://" + HttpManager.getServer() + "/SHERP_SQCLOUDWEB/websocket/appclient/123456");
                                                            if (client != null && client.isOpen()) {
                                                                client.send(UitlBase.objectToJson(fileBean));
                                                            } else {
                                                                showMsg("服务连接不上,请稍后重试");
                                                                dismiss();
                                                            }
                                                        }
                                                    } catch (Exception ex) {
                                                        showMsg(ex.getMessage());
                                                    }
                                                }
                                            }
                                        });
                                    }
                                });
                            }
                        }).start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    /**
     * 音频文件
     * @throws Exception
     */
    private void shot_audio() throws Exception{
        // The recording comes back in onActivityResult under audio_shot_code with its file path in
        // the "path" extra.
        try{
            Intent intent = new Intent(getActivity(), AudioShotActivity.class);
            startActivityForResult(intent,audio_shot_code);
        }catch (Exception ex){
            throw  new Exception(ex.getMessage());
        }
    }

    /**
     * 获取用户信息
     *
     * @throws Exception
     */
    private void getDate() throws Exception {
        // Reads the saved profile from the preferences file named by R.string.pubinfo. Missing
        // strings become "", and a missing userno becomes 0. Each string key is read twice, once
        // for the null check and once for the value. Must finish before updateData builds the page
        // URL.
        try {
            SharedPreferences share = getActivity().getSharedPreferences(getString(R.string.pubinfo), Context.MODE_PRIVATE);
            //用户编号
            int userno = share.getInt(getString(R.string.userno), 0);
            //用户名称
            String username = share.getString(getString(R.string.username), null) == null ? "" : share.getString(getString(R.string.username), null);
            //用户身份证
            String idcode = share.getString(getString(R.string.idcode), null) == null ? "" : share.getString(getString(R.string.idcode), null);
            //用户性别
            String sex = share.getString(getString(R.string.sex), null) == null ? "" : share.getString(getString(R.string.sex), null);
            //用户电话号码
            String cellphone = share.getString(getString(R.string.cellphone), null) == null ? "" : share.getString(getString(R.string.cellphone), null);
            //用户简介
            String brief = share.getString(getString(R.string.brief), null) == null ? "" : share.getString(getString(R.string.brief), null);
            //token
            String verify_token = share.getString(getString(R.string.verify_token), null) == null ? "" : share.getString(getString(R.string.verify_token), null);
            //token有效期
            String token_valid_time = share.getString(getString(R.string.token_valid_time), null) == null ? "" : share.getString(getString(R.string.token_valid_time), null);

            user.setUserno(userno);
            user.setUsername(username);
            user.setCellphone(cellphone);
            user.setIdcode(idcode);
            user.setSex(sex);
            user.setBrief(brief);
            user.setVerify_token(verify_token);
            user.setToken_valid_time(token_valid_time);
        } catch (Exception ex) {
            throw new Exception(ex.getMessage());
        }
    }

    /**
     * Handles two returns: after fragment playback it deletes the local file and asks the server
     * to delete its copy; after audio recording it sends the recording to the page.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //回放删除本地视频文件
        if(requestCode == video_playback){
            try{

                //先删除本地视频
                String baseDir = UitlBase.getDowloadPictureMkdirs(fileBean.getDealkind());
                // Builds the same path the fragment download used: the lxhk_getfile dealkind
                // directory plus the reply's filename that was stored in fileBean.
                String localPath = baseDir + "/" + fileBean.getFilename();
                if (isInsideFolder(baseDir, localPath)) {
                    UitlBase.delFile(localPath);
                }

                StringBuffer request = new StringBuffer();
                // A fresh random value goes into the "r" field, so each delete request text is
                // different.
                double random = Math.random();

                request.append("{")
                        .append("\"type\":\"app2ms\",")
                        .append("\"dealkind\":\"lxhk_delfile\",")
                        .append("\"logincellphone\":\"" + user.getCellphone() + "\",")
                        .append("\"filename\":\"" + fileBean.getFilename() + "\",")
                        .append("\"s_dest_code\":\"" + fileBean.getS_dest_code() + "\",")
                        .append("\"r\":\""+random+"\"")
                        .append("}");
                // Any what == 1 reply closes the socket; the delete result is not checked.
                webSocketHandler = new Handler(getActivity().getMainLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        try {
                            if (msg.what == 1) {
                                if (client != null && client.isOpen()) {
                                    client.closeWs();
                                }
                            }
                        }catch (Exception ex){
                            CLog.e(TAG, "handleMessage  Exception：" + ex.getMessage());
                        }
                    }
                };
                client = JWebSocketClient.instance(webSocketHandler, "ws://" + HttpManager.getServer() + "/SHERP_SQCLOUDWEB/websocket/appclient/123456");
                if (client != null && client.isOpen()) {
                    client.send(request.toString());
                } else {
                    showMsg("服务连接不上,请稍后重试");
                    dismiss();
                }
            }catch (Exception e){
                showMsg(e.getMessage());
            }
        //音频录制返回
        }else if(requestCode == audio_shot_code && resultCode == Activity.RESULT_OK){
            // Only runs for RESULT_OK. The recording is read fully into memory, Base64-encoded and
            // passed to the page's selectAudioCallBack; a missing intent or path throws and the
            // message is shown.
            try {

                String filePath = data.getStringExtra("path");

                FileInputStream inStream = new FileInputStream(filePath);
                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len = 0;
                while (-1 != (len = inStream.read(buffer))) {
                    outStream.write(buffer, 0, len);
                }
                outStream.close();
                inStream.close();
                byte[] detail = outStream.toByteArray();
                String aBase64 = Base64Encoder.encode(detail);
                String url2 = "javascript:selectAudioCallBack('" + aBase64 + "')";
                mainIndexWv.loadUrl(url2);

            }catch (Exception e){
                showMsg(e.getMessage());
            }
        }

    }
}
