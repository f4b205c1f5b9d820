/*
 * Builds the user profile screen: stored login details are copied from shared preferences into a
 * Cpm_User, the phone and name labels are filled, and menu rows open SecretActivity or
 * Html5Activity pages on the server. At start it also asks the server for the latest version
 * number without waiting. The reply sets appVersion and may show the update badge, and the
 * check-update row later compares appVersion with the installed version. Downloading an update
 * needs storage permission, so the download starts either from the dialog or from
 * onRequestPermissionsResult under request code 12. Sign-out is confirmed in a dialog, then a
 * logout request is posted, and retcode 0 returns to LoginActivity.
 */
package com.quadaro.cpm.homepage.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadaro.cpm.R;
import com.quadaro.cpm.base.CLog;
import com.quadaro.cpm.base.HttpFileUploadManager;
import com.quadaro.cpm.base.HttpManager;
import com.quadaro.cpm.base.ReturnResult;
import com.quadaro.cpm.base.UitlBase;
import com.quadaro.cpm.homepage.activity.Html5Activity;
import com.quadaro.cpm.homepage.view.SelectAreaPop;
import com.quadaro.cpm.login.activity.LoginActivity;
import com.quadaro.cpm.login.bean.Cpm_User;
import com.quadaro.cpm.login.bean.UpdateAppBean;
import com.quadaro.cpm.my.activity.SecretActivity;
import com.quadaro.cpm.updapk.DownloadAppUtils;
import com.quadaro.cpm.updapk.UpdateAppUtil;

public class MyFragment extends BaseFragment {

    /**
     * Filled by getDate before any label reads it; the logout request later takes its verify token
     * and cellphone from here.
     */
    private Cpm_User user = new Cpm_User();
    /**
     * Latest version number from the server; it stays 0 until the getversion reply arrives, so a
     * check made before then compares against 0.
     */
    private int appVersion = 0;
    /**
     * Installed version code from UpdateAppUtil, shown as the last part of the version label, e.g.
     * 7 gives "当前版本1.0.7".
     */
    private int appVersionApk = 0;
    private TextView mAppversion;
    private ImageView mAppupdicon;
    private LinearLayout ll_yszc;
    private LinearLayout ll_yhxy;
    private LinearLayout ll_jg;
    private LinearLayout my_house;
    private LinearLayout ll_jg_user;
    private LinearLayout ll_jcgx;
    private SelectAreaPop selectAreaPop = null;
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_my;
    }

    @Override
    protected void initView(View view) throws Exception {


            // Must run before the labels below are set, since they read user; otherwise they would
            // show the fresh Cpm_User rather than the stored values.
            getDate();
        TextView tv_cellphone=view.findViewById(R.id.tv_cellphone);
        TextView tv_name=view.findViewById(R.id.tv_name);

        mAppversion = view.findViewById(R.id.appversion);
        mAppupdicon = view.findViewById(R.id.appupdicon);
        Button btn_sign_out=view.findViewById(R.id.btn_sign_out);

        btn_sign_out.setOnClickListener(btn_sign_outlistener);

        // Set before getAppVersion is sent so that the reply callback compares the server number
        // against the installed code.
        appVersionApk = UpdateAppUtil.getAPPLocalVersion(getContext());
        // Returns as soon as the request is sent; appVersion and the badge change only when the
        // callback runs.
        getAppVersion();
        mAppversion.setText("当前版本1.0."+appVersionApk);

        tv_cellphone.setText("手机号："+user.getCellphone());
        tv_name.setText("姓    名："+user.getUsername());
        ll_yszc=view.findViewById(R.id.ll_yszc);

        // Both policy rows open the same activity and differ only in the pageflag extra they pass.
        ll_yszc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), SecretActivity.class);
                intent.putExtra("pageflag", "yszc");
                startActivity(intent);
            }
        });
        ll_yhxy=view.findViewById(R.id.ll_yhxy);

        ll_yhxy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), SecretActivity.class);
                intent.putExtra("pageflag", "yhxy");
                startActivity(intent);
            }
        });
        ll_jg=view.findViewById(R.id.ll_jg);

        ll_jg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), Html5Activity.class);
                intent.putExtra("refresh_Url", "http://" + HttpManager.getServer() + "/SHERP_SQCLOUDWEB/register/jg_list.html");
                startActivity(intent);
              }
        });

        my_house=view.findViewById(R.id.ll_fw);

        my_house.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), Html5Activity.class);
                intent.putExtra("refresh_Url", "http://" + HttpManager.getServer() + "/SHERP_SQCLOUDWEB/register/my_house.html");
                startActivity(intent);
            }
        });

        ll_jg_user=view.findViewById(R.id.ll_jg_user);

        ll_jg_user.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), Html5Activity.class);
                intent.putExtra("refresh_Url", "http://" + HttpManager.getServer() + "/SHERP_SQCLOUDWEB/register/jg_user_ist.html");
                startActivity(intent);
            }
        });



        ll_jcgx=view.findViewById(R.id.ll_jcgx);

        ll_jcgx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Numeric comparison of version codes: server 8 against installed 7 opens the
                    // dialog, while equal or lower values show the up-to-date message.
                    if (appVersion > appVersionApk) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle("更新");

                        String msg = "发现新版本是否立即更新？";
                        builder.setMessage(msg);

                        builder.setCancelable(true);
                        builder.setPositiveButton(getString(R.string.common_certain),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        try {
                                            String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                            // 12 为存储权限请求码
                                            if (UitlBase.requestPermission(getActivity(), MyFragment.this, permissions, 12)) {
                                                String title = "更新demo";
                                                DownloadAppUtils.downloadForAutoInstall(getContext(), "http://" + HttpManager.getServer() + "/SHERP_SQCLOUDWEB/demoapp.apk", "demoapp-1.0.0.apk", title);
                                            }
                                        } catch (Exception ex) {
                                            showMsg(ex.getMessage());
                                        }

                                    }
                                });
                        builder.setNegativeButton(getString(R.string.common_cancel),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });

                        builder.setIcon(R.mipmap.public_help);
                        AlertDialog dialog = builder.create();
                        // With setCancelable(true) the back key still closes the dialog, but
                        // touches outside it no longer do.
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                    } else {
                        showMsg("当前版本已经是最新版本！");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Copies the session fields from the pubinfo preferences into user; a missing string becomes
     * "" and a missing userno becomes 0, so the labels never show "null". Any failure is rethrown
     * as a plain Exception that carries only the message.
     */
    private void getDate() throws Exception {
        try {
            SharedPreferences sp = getActivity().getSharedPreferences(
                    getString(R.string.pubinfo), Activity.MODE_PRIVATE);


            int userno = sp.getInt(getString(R.string.userno), 0);
            // Each string is read twice: once to test for null and once to use it.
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
    /**
     * Asks for confirmation first; only the positive button calls exitView, and an exception from
     * it is passed to showMsg instead of being thrown.
     */
    private View.OnClickListener btn_sign_outlistener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("退出");


                builder.setMessage("您确认要退出登录吗？");

                builder.setCancelable(true);
                builder.setPositiveButton(getString(R.string.common_certain),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                try {
                                    exitView();
                                } catch (Exception ex) {
                                    showMsg(ex.getMessage());
                                }

                            }
                        });
                builder.setNegativeButton(getString(R.string.common_cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

                builder.setIcon(R.mipmap.public_help);
                AlertDialog dialog = builder.create();
                // As in the update dialog, only the back key or a button closes this dialog.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();

            } catch (Exception e) {
                CLog.e(TAG, e.getMessage());
            }
        }
    };

    /**
     * Sends "type=login&dealkind=logouttokenverify&verify_token=…&cellphone=…" through HttpManager
     * and returns without waiting; the session is only left when the reply arrives with retcode 0.
     */
    public void exitView()throws Exception {

        try {
            StringBuffer sb = new StringBuffer();
            sb.append("type=" + "login");
            sb.append("&dealkind=" + "logouttokenverify");
            sb.append("&verify_token=" + user.getVerify_token());
            sb.append("&cellphone=" + user.getCellphone());
            HttpManager httpmanager = new HttpManager(TAG, new HttpManager.CallBack() {

                @Override
                public void CallBack(String result) {
                    try {
                        // A null result is treated as a busy server and the user stays on this
                        // screen.
                        if (result == null) {
                            showMsg("服务器繁忙，请稍后重试！");

                        } else {
                            ReturnResult returnResult = UitlBase.jsonToObject(result, ReturnResult.class);
                            if (returnResult.getRetcode() == 0) {
                                Intent intent = new Intent(getActivity(), LoginActivity.class);
                                startActivity(intent);
                                // Finishing the host activity means the back key from
                                // LoginActivity does not return to this screen.
                                getActivity().finish();
                            } else {
                                showMsg(returnResult.getRetmsg());
                            }

                        }
                    } catch (Exception ex) {
                        showMsg(ex.getMessage());
                    }
                }
            });
            httpmanager.execute(sb.toString());

        } catch (Exception ex) {

            throw new Exception(ex.getMessage());
        }
    }

    /**
     * Posts the JSON body {"type":"main","dealkind":"getversion"} to MainJsonAction. On retcode 0
     * the data is converted to UpdateAppBean and its versionno is stored in appVersion. The badge
     * is only ever made visible here and is never hidden again.
     */
    public void getAppVersion() throws Exception {
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("{\"type\":\"main\",\"dealkind\":\"" + "getversion" + "\"}");
            HttpFileUploadManager httpmanager = new HttpFileUploadManager(TAG, new HttpFileUploadManager.CallBack() {
                @Override
                public void CallBack(ReturnResult result) {
                    try {
                        if (result == null) {
                            showMsg("服务器繁忙，请稍后重试！");
                        } else {

                            if (result.getRetcode() == 0) {
                                UpdateAppBean updateAppBean = UitlBase.ObjectToObject(result.getData(), UpdateAppBean.class);
                                appVersion = updateAppBean.getVersionno();
                                if (appVersion > appVersionApk) {

                                    mAppupdicon.setVisibility(View.VISIBLE);
                                }
                            } else {
                                showMsg(result.getRetmsg());
                            }

                        }
                    } catch (Exception ex) {

                        // Errors are only printed; if the conversion fails, appVersion keeps its
                        // earlier value.
                        ex.printStackTrace();
                    }
                }
            });
            httpmanager.setAction("SHERP_SQCLOUDWEB/mainjson/MainJsonAction.action");
            httpmanager.execute(sb.toString());

        } catch (Exception ex) {

            throw new Exception(ex.getMessage());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        try {
            switch (requestCode) {
                case 12:// 存储权限请求码

                    // grantResults can be empty when the request is interrupted; only the first
                    // entry is checked, which is READ_EXTERNAL_STORAGE in the requested array.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {// 如果有权限
                        String title = "更新demo";
                        DownloadAppUtils.downloadForAutoInstall(getContext(), "http://" + HttpManager.getServer() + "/SHERP_SQCLOUDWEB/demoapp.apk", "app-shwzc-1.0.0.apk", title);
                    } else {
                        showMsg("很遗憾存储权限被禁用了。不能更新！");
                    }

                    break;
                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    break;
            }
        } catch (Exception ex) {
            showMsg(ex.getMessage());
        }

    }
}
