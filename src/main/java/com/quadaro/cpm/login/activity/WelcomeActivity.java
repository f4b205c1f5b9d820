/*
 * Startup screen that, on every onStart, decides whether the user may continue, must update, or
 * must sign in. dealOpr first checks the device network, then asks TelnetServiceManager to probe
 * the server. If the probe fails, it runs itself again after a 2 second main-thread delay, up to
 * four retries, and then offers only an exit. If the probe succeeds, it either fetches version
 * info from the server (at most once per 24 hours) or reuses the copy cached in the
 * SharedPreferences file named by R.string.pubinfo. It then shows a forced or optional update
 * dialog, or calls login(), which verifies the stored token and opens HomePageActivity or
 * LoginActivity. That preferences file is shared state: save_CheckUpdateDate and save_LoginInfo
 * write it, and dealOpr and login read it.
 */
package com.quadaro.cpm.login.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.WindowManager;

import com.quadaro.cpm.R;
import com.quadaro.cpm.base.BaseActivity;
import com.quadaro.cpm.base.HttpFileUploadManager;
import com.quadaro.cpm.base.HttpManager;
import com.quadaro.cpm.base.ReturnResult;
import com.quadaro.cpm.base.TelnetServiceManager;
import com.quadaro.cpm.base.UitlBase;
import com.quadaro.cpm.homepage.activity.HomePageActivity;
import com.quadaro.cpm.login.bean.Cpm_User;
import com.quadaro.cpm.login.bean.UpdateAppBean;
import com.quadaro.cpm.updapk.DownloadAppUtils;
import com.quadaro.cpm.updapk.UpdateAppUtil;

import java.util.Date;

/**
 * 初始启动页
 */
public class WelcomeActivity extends BaseActivity {

    /**
     * 异步处理
     */
    private Handler refreshHandler;

    /**
     * 定时器
     */
    private Runnable runnable;

    /**
     * 重连次数
     */
    public int count = 0;

    /**
     * 读写权限
     */
    private static final int reqStoreCode=2;

    private static final int setGpwdCode=1;

    /**
     * 初始化页面
     * @throws Exception
     */
    @Override
    protected void initView() throws Exception {
        // The fullscreen flag is set during view setup so that this screen covers the status bar.
        try {
            //隐藏头部导航栏
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }catch (Exception ex){
            // Only the message is carried into the new exception; the original type and stack
            // trace are dropped, so callers see a plain Exception.
            throw new Exception(ex.getMessage());
        }
    }

    /**
     * 当前窗口启动中
     */
    @Override
    protected void onStart() {
        // The check runs in onStart rather than once at creation, so it repeats whenever the
        // activity becomes visible again, for example after the user comes back from the wireless
        // settings screen opened when no network was found.
        super.onStart();
        //处理
        dealOpr();
    }

    /**
     * 处理
     */
    private void dealOpr(){
        // Failures raised here, before the probe's callback runs, are shown through showMsg and do
        // not propagate to the lifecycle caller.
        try {
            //判断当前的网络是否可用
            if(UitlBase.isNetworkConnected(WelcomeActivity.this)){
                // The four cached update values are read before the probe starts and are captured
                // by the callback. They reflect the last successful save_CheckUpdateDate and
                // default to 0 or null when it has never run.
                SharedPreferences sp = getSharedPreferences(getString(R.string.pubinfo), MODE_PRIVATE);
                // 0 stands for "never checked" and forces a server fetch below.
                long CheckUpdateDate = sp.getLong(getString(R.string.CheckUpdateDate), 0);//保存上次更新时间
                String updflag = sp.getString(getString(R.string.updflag),null);//更新标志（0:选择更新1:强制更新）
                int versionno = sp.getInt(getString(R.string.versionno),0);//版本号
                String updconext = sp.getString(getString(R.string.updconext),null);//更新描述内容
                // The probe result arrives through CallBack(succ), and every update and login
                // decision is made inside that callback, not in this method.
                new TelnetServiceManager(TAG, new TelnetServiceManager.CallBack() {
                    @Override
                    public void CallBack(boolean succ) {
                        try {
                            if (succ) {//正常成功
                                //计算系统时间
                                long nowtime = new Date().getTime();
                                // toupdDate starts at 1 (query the server) and drops to 0 only
                                // when the previous check is less than one day old.
                                int toupdDate=1;
                                if(CheckUpdateDate!=0){
                                    //系统与上次间隔时间
                                    long deltime=nowtime-CheckUpdateDate;
                                    // deltime is in milliseconds and the integer division
                                    // truncates, so anything under 86,400,000 ms counts as less
                                    // than a day. For example, a check 10 hours ago gives
                                    // 36,000,000 / 86,400,000 = 0, so the cached info is used. A
                                    // negative deltime, as after the device clock is set back,
                                    // fails the first test and triggers a fresh fetch.
                                    if (deltime >= 0 &&(deltime / (1000 * 60 * 60 * 24))<1){
                                        toupdDate=0;//不做更新
                                    }
                                }
                                if(toupdDate!=0){//更新
                                    StringBuffer sbf = new StringBuffer();
                                    // Builds the JSON body
                                    // {"type":"main","dealkind":"getversion"}, passed to execute
                                    // as its single argument.
                                    sbf.append("{\"type\":\"main\",\"dealkind\":\"")
                                            .append("getversion").append("\"}");
                                    //显示等待框
                                    dialogShow("获取最新版本信息，请耐心等待.....");
                                    HttpFileUploadManager manager = new HttpFileUploadManager(TAG, new HttpFileUploadManager.CallBack() {
                                        @Override
                                        public void CallBack(ReturnResult result) {
                                            // Closes the wait dialog opened just before the
                                            // request, ahead of every branch below.
                                            try {
                                                //进度条关闭
                                                dismiss();
                                                // A null result goes straight to LoginActivity and
                                                // skips the token check in login(), so a failed
                                                // version query also skips any update prompt.
                                                if (result==null) {
                                                    showMsg("服务器繁忙，请稍后重试！");
                                                    //跳转至登录
                                                    startActivity(new Intent(WelcomeActivity.this, LoginActivity.class));
                                                    // finish() removes this screen from the back stack,
                                                    // so pressing back in LoginActivity does not return
                                                    // here.
                                                    finish();
                                                }  else{
                                                    if (result.getRetcode()==0) {
                                                        // The fetched info is cached before the version
                                                        // comparison, so for the next 24 hours later starts
                                                        // take the cached branch with these same values.
                                                        UpdateAppBean versioninfo = UitlBase.ObjectToObject(result.getData(), UpdateAppBean.class);
                                                        //保存升级信息
                                                        save_CheckUpdateDate(versioninfo);
                                                        // Only a strictly greater server version triggers a
                                                        // prompt; an equal or lower one falls through to
                                                        // login().
                                                        if(versioninfo.getVersionno()>UpdateAppUtil.getAPPLocalVersion(WelcomeActivity.this)){//有新版本
                                                            // Any updflag other than "1", including null, is
                                                            // treated as an optional update.
                                                            if("1".equals(versioninfo.getUpdflag())){//0:选择更新1:强制更新
                                                                //提示更新
                                                                AlertDialog.Builder builder = new AlertDialog.Builder(WelcomeActivity.this);
                                                                builder.setIcon(R.mipmap.public_help);
                                                                builder.setMessage(versioninfo.getUpdconext());
                                                                builder.setTitle("有新版本需要更新");
                                                                builder.setPositiveButton(getString(R.string.common_certain),
                                                                        new DialogInterface.OnClickListener() {
                                                                            public void onClick(DialogInterface dialog, int which) {
                                                                                dialog.dismiss();
                                                                                try {
                                                                                    updateApk();
                                                                                }catch (Exception ex){
                                                                                    showMsg(ex.getMessage());
                                                                                }
                                                                            }
                                                                        });
                                                                //退出，防止手机返回键退出当前页面
                                                                AlertDialog alertDialog = builder.create();
                                                                // Both calls are needed. The first ignores taps
                                                                // outside the dialog and the second ignores the back
                                                                // key, so the confirm button is the only way out of
                                                                // a forced update.
                                                                alertDialog.setCanceledOnTouchOutside(false);
                                                                alertDialog.setCancelable(false);
                                                                alertDialog.show();


                                                            }else{//0:选择更新
                                                                //提示更新
                                                                AlertDialog.Builder builder = new AlertDialog.Builder(WelcomeActivity.this);
                                                                builder.setIcon(R.mipmap.public_help);
                                                                builder.setMessage(versioninfo.getUpdconext());
                                                                builder.setTitle("有新版本是否更新");
                                                                // Choosing yes starts the storage permission and
                                                                // download path in updateApk.
                                                                builder.setPositiveButton(getString(R.string.yes),
                                                                        new DialogInterface.OnClickListener() {
                                                                            public void onClick(DialogInterface dialog, int which) {
                                                                                dialog.dismiss();
                                                                                try {
                                                                                    updateApk();
                                                                                }catch (Exception ex){
                                                                                    showMsg(ex.getMessage());
                                                                                }
                                                                            }
                                                                        });
                                                                // Choosing no continues to token login without
                                                                // updating, so an optional update never blocks
                                                                // entry.
                                                                builder.setNegativeButton(getString(R.string.no),
                                                                        new DialogInterface.OnClickListener() {
                                                                            public void onClick(DialogInterface dialog, int which) {
                                                                                try {
                                                                                    login();//跳转到登录页面
                                                                                }catch (Exception ex){
                                                                                    showMsg(ex.getMessage());
                                                                                }
                                                                            }
                                                                        });
                                                                //退出，防止手机返回键退出当前页面
                                                                AlertDialog alertDialog = builder.create();
                                                                alertDialog.setCanceledOnTouchOutside(false);
                                                                alertDialog.setCancelable(false);
                                                                alertDialog.show();
                                                            }
                                                        }else{
                                                            login();//跳转到登录页面
                                                        }
                                                    }else{
                                                        //提示信息
                                                        showMsg(result.getRetmsg());
                                                        //跳转至登录
                                                        Intent intent = new Intent(WelcomeActivity.this.context, LoginActivity.class);
                                                        // A non-zero retcode shows the server's message and
                                                        // goes to LoginActivity, again without the token
                                                        // check.
                                                        startActivity(intent);
                                                        finish();
                                                    }
                                                }


                                            }catch (Exception ex){
                                                // Exceptions from conversion or from
                                                // save_CheckUpdateDate end here. The wait dialog is
                                                // already closed but no navigation happens, so the
                                                // user stays on this screen.
                                                showMsg(ex.getMessage());
                                            }
                                        }
                                    });
                                    manager.setAction("SHERP_SQCLOUDWEB/mainjson/MainJsonAction.action");
                                    manager.execute(new String[]{sbf.toString()});
                                }else{
                                    // Cached branch: only a forced flag ("1") can prompt here. An
                                    // optional update is therefore offered at most once per day,
                                    // when the server is actually queried; otherwise the flow goes
                                    // to login().
                                    if("1".equals(updflag)){//0:选择更新1:强制更新
                                        // The comparison is against the installed version, so once
                                        // the user has installed the update, the cached forced
                                        // flag no longer blocks entry.
                                        if(UpdateAppUtil.getAPPLocalVersion(WelcomeActivity.this)<versionno ){//有新版本
                                            //提示更新
                                            AlertDialog.Builder builder = new AlertDialog.Builder(WelcomeActivity.this);
                                            builder.setIcon(R.mipmap.public_help);
                                            builder.setMessage(updconext);
                                            builder.setTitle("有新版本需要更新");
                                            builder.setPositiveButton(getString(R.string.common_certain),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                            try {
                                                                updateApk();
                                                            }catch (Exception ex){
                                                                showMsg(ex.getMessage());
                                                            }
                                                        }
                                                    });
                                            //退出，防止手机返回键退出当前页面
                                            AlertDialog alertDialog = builder.create();
                                            alertDialog.setCanceledOnTouchOutside(false);
                                            alertDialog.setCancelable(false);
                                            alertDialog.show();
                                        }else{
                                            login();//跳转到登录页面
                                        }
                                    }else{
                                        login();//跳转到登录页面
                                    }
                                }


                            } else {
                                // count is never reset in this activity, so retries add up across
                                // onStart calls. Trace from a fresh start: failures at count 0, 1,
                                // 2 and 3 each increment it and schedule another attempt. The
                                // fifth failure sees count 4 > 3 and shows the dialog, so there
                                // are five probes with four 2 second delays between them.
                                if (count > 3) {//网络延迟
                                    //提示更新
                                    AlertDialog.Builder builder = new AlertDialog.Builder(WelcomeActivity.this);
                                    builder.setIcon(R.mipmap.public_help);
                                    builder.setMessage("网络不通，请检查VPN通道！");
                                    builder.setPositiveButton(getString(R.string.common_certain),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    try {
                                                        // The dialog's only button ends the process with
                                                        // System.exit(0). Because the dialog cannot be
                                                        // cancelled, the rest of the app stays out of reach
                                                        // without a working connection.
                                                        System.exit(0);
                                                    }catch (Exception ex){
                                                        showMsg(ex.getMessage());
                                                    }
                                                }
                                            });
                                    //退出，防止手机返回键退出当前页面
                                    AlertDialog alertDialog = builder.create();
                                    alertDialog.setCanceledOnTouchOutside(false);
                                    alertDialog.setCancelable(false);
                                    alertDialog.show();

                                } else {
                                    //记录重连次数
                                    count++;
                                    //定时器刷新页面
                                    refreshTime();
                                }
                            }
                        } catch (Exception ex) {
                            // A failure anywhere in this callback, including one thrown by login()
                            // or updateApk's caller, is shown and leaves the activity where it is.
                            showMsg(ex.getMessage());
                        }
                    }

                }).execute();
            }else {//网络不可用
                // No probe or retry is scheduled on this path; the check runs again through
                // onStart once the user returns from the settings screen.
                showMsg("当前网络不可用，请检查网络设置！");
                //显示网络设置界面
                Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                startActivity(intent);
            }
        }catch (Exception ex){
            showMsg(ex.getMessage());
        }

    }

    /**
     * 保存检查更新信息
     * @param bean
     * @return
     */
    private int save_CheckUpdateDate(UpdateAppBean bean) throws Exception {
        // Returns 0 on success; failures are rethrown with only their message kept.
        try {
            //保存检查更新信息
            SharedPreferences sp = getSharedPreferences(getString(R.string.pubinfo), MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            // The stamp comes from the phone's clock, and dealOpr compares it with the same clock
            // on the next start.
            editor.putLong(getString(R.string.CheckUpdateDate),new Date().getTime());//保存上次更新时间
            editor.putString(getString(R.string.updflag), bean.getUpdflag());//更新标志（0:选择更新1:强制更新）
            editor.putInt(getString(R.string.versionno), bean.getVersionno());//版本号
            editor.putString(getString(R.string.updconext), bean.getUpdconext());//更新描述内容
            // These three server settings are only stored here; this activity never reads them
            // back.
            editor.putInt(getString(R.string.sys_mobile_sschecktime), bean.getSys_mobile_sschecktime());//每隔 N 小时 去访问一次, 手机端sql 服务是否正常
            editor.putInt(getString(R.string.sys_mobile_sserrorcount), bean.getSys_mobile_sserrorcount());//最多允许网络故障次数
            editor.putInt(getString(R.string.sys_mobile_ssmincount), bean.getSys_mobile_ssmincount());//网络自检时间间隔
            // commit writes synchronously, so the new values are persisted before the version
            // comparison and dialogs that follow; its boolean result is ignored.
            editor.commit();
            return 0;
        }catch (Exception ex){
            throw new Exception(ex.getMessage());
        }
    }

    /**
     * 刷新时间
     * @throws Exception
     */
    private void refreshTime() throws Exception{
        //显示等待框
        dialogShow("服务器连接中，请耐心等待.....");
        // The handler is bound to the main looper, so the delayed runnable runs on the UI thread,
        // and with it dealOpr and any dialog it shows.
        refreshHandler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // Posted runnables are run directly and do not pass through handleMessage, so
                    // this body plays no part in the retry.
                    int what = msg.what;
                } catch (Exception ex) {
                }
            }
        };
        runnable = new Runnable() {
            @Override
            public void run() {
                update();
            }

            // dealOpr starts a new probe. stopRefreshTime then removes any pending post of the
            // runnable held in the field and clears both fields.
            void update() {
                try {
                    //重新加载
                    dealOpr();
                    //定时器停止
                    stopRefreshTime();

                } catch (Exception ex) {
                    showMsg(ex.getMessage());
                }
            }
        };
        // Each retry waits 2000 ms; the wait dialog shown above stays up meanwhile.
        refreshHandler.postDelayed(runnable, 2000);
    }

    /**
     * 停止定时器
     * @throws Exception
     */
    private void stopRefreshTime() throws Exception{
        try {
            // A null handler means nothing is pending, so a repeated call does nothing.
            if (refreshHandler == null)
                return;
            // Callbacks are removed before the fields are nulled, because removeCallbacks needs
            // both the handler and the runnable reference.
            refreshHandler.removeCallbacks(runnable);
            refreshHandler = null;
            runnable = null;
        }catch (Exception ex){
            throw new Exception("stopRefreshTime "+ex.getMessage());
        }
    }

    /**
     * 更新
     * @throws Exception
     */
    private void updateApk() throws Exception{
        try {
            // The same request code, reqStoreCode, routes the user's answer to
            // onRequestPermissionsResult, which starts the identical download when access is
            // granted. When the helper returns true, the download starts here instead.
            if(UitlBase.requestPermission(this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE},reqStoreCode)){
                //显示等待框
                dialogShow("新版本下载中，请耐心等待.....");
                // The APK is fetched from the host returned by HttpManager.getServer() at a fixed
                // path and saved under a fixed file name. The same call is repeated in
                // onRequestPermissionsResult, so both must change together.
                DownloadAppUtils.downloadForAutoInstall(context,"http://" + HttpManager.getServer() + "/SHERP_SQCLOUDWEB/supfeelcpm.apk","app-shwzc-1.0.0.apk","更新demo");
            }
        }catch (Exception e){
            throw new Exception(e.getMessage());
        }
    }

    /**
     * 保存用户信息
     * @param user 用户信息
     * @return
     */
    private int save_LoginInfo(Cpm_User user) throws Exception {
        // Stores the profile and token returned by a successful token login; returns 0, and
        // failures are rethrown with only their message.
        try {
            //保存用户信息
            SharedPreferences sp = getSharedPreferences(getString(R.string.pubinfo), MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt(getString(R.string.userno), user.getUserno());
            editor.putString(getString(R.string.username), user.getUsername());
            editor.putString(getString(R.string.idcode), user.getIdcode());
            editor.putString(getString(R.string.sex), user.getSex());
            editor.putString(getString(R.string.cellphone), user.getCellphone());
            editor.putString(getString(R.string.brief), user.getBrief());
            // verify_token and cellphone written here are the two values login() sends on the next
            // start.
            editor.putString(getString(R.string.verify_token), user.getVerify_token());
            editor.putString(getString(R.string.token_valid_time), user.getToken_valid_time());
            // commit makes the values persist before HomePageActivity is started below.
            editor.commit();
            return 0;
        }catch (Exception ex){
            throw new Exception(ex.getMessage());
        }

    }


    /**
     * Only reqStoreCode is handled here; any other request code goes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        try {
            switch (requestCode) {
                // Only grantResults[0], the read permission, is checked. An empty array, as when
                // the request is interrupted, throws and ends in the catch below with a message.
                case reqStoreCode:
                    //检测权限有没有开启
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        //开启了权限
                        //显示等待框
                        dialogShow("新版本下载中，请耐心等待.....");
                        DownloadAppUtils.downloadForAutoInstall(context,"http://" + HttpManager.getServer() + "/SHERP_SQCLOUDWEB/supfeelcpm.apk","app-shwzc-1.0.0.apk","更新demo");
                    } else {
                        // Denial ends the process after the message, even when the user chose an
                        // optional update.
                        showMsg("很遗憾存储权限被禁用了。不能更新！");
                        //关闭app
                        System.exit(0);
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
     * 登录
     * @throws Exception
     */
    private void login() throws Exception{
        try {
            //读取登录信息
            SharedPreferences sp = getSharedPreferences(getString(R.string.pubinfo), MODE_PRIVATE);
            //验证令牌
            String verify_token = sp.getString(getString(R.string.verify_token), null);
            //电话
            String cellphone = sp.getString(getString(R.string.cellphone), null);

            // A missing or empty token sends the user to LoginActivity with no network call.
            if(verify_token==null||"".equals(verify_token)){//验证没有通过/跳转到登录页面
                startActivity(new Intent(WelcomeActivity.this, LoginActivity.class));
                finish();
            }else{
                // Form-style body
                // type=login&dealkind=logintokenverify&verify_token=...&cellphone=..., built by
                // plain concatenation; a null cellphone is appended as the text "null".
                StringBuffer sbf = new StringBuffer();
                sbf.append("type=login&dealkind=")
                        .append("logintokenverify");//token登录
                sbf.append("&verify_token="+verify_token);//验证因子
                sbf.append("&cellphone="+cellphone);//手机
                //显示等待框
                dialogShow("服务器连接中，请耐心等待.....");
                // The raw response string is parsed in this callback with jsonToObject, not by the
                // manager.
                HttpManager manager = new HttpManager(TAG, new HttpManager.CallBack() {
                    @Override
                    public void CallBack(String result) {
                        try {
                            //进度条关闭
                            dismiss();
                            //结果判断
                            if (result == null || "".equals(result)) {//没有结果
                                // A null or empty response only shows a message. The user stays on
                                // this screen with no retry, and only a new onStart runs the check
                                // again.
                                showMsg("服务器繁忙，请稍后重试！");
                            } else {
                                //解析结果
                                ReturnResult data = UitlBase.jsonToObject(result, ReturnResult.class);
                                // retcode 0 saves the refreshed user data and opens
                                // HomePageActivity. 1 means the token was rejected and opens
                                // LoginActivity. Any other code shows the server message and stays
                                // here.
                                if (data.getRetcode() == 0) {//成功
                                    Cpm_User user = UitlBase.ObjectToObject(data.getData(), Cpm_User.class);
                                    //保存用户信息
                                    save_LoginInfo(user);
                                    Intent intent = new Intent(WelcomeActivity.this, HomePageActivity.class);
                                    startActivity(intent);
                                    finish();
                                } else if (1 == data.getRetcode()) {//token登录失败跳转到登录界面
                                    Intent intent = new Intent(WelcomeActivity.this, LoginActivity.class);
                                    startActivity(intent);
                                    finish();
                                } else {//异常
                                    //提示信息
                                    showMsg(data.getRetmsg());
                                }
                            }
                        } catch (Exception ex) {
                            // Conversion or save errors are shown here after the wait dialog is
                            // closed, with no navigation.
                            showMsg(ex.getMessage());
                        }
                    }
                });
                manager.execute(new String[]{sbf.toString()});
            }
        }catch (Exception ex){
            // Only errors raised while preparing or sending the request reach here; errors in the
            // response are caught inside the callback.
            throw new Exception(ex.getMessage());
        }
    }

    @Override
    protected int getLayoutId() {
        // Layout resource for this screen.
        return R.layout.activity_welcome;
    }
}
