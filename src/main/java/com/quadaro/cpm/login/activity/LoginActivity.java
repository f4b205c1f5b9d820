/*
 * Signs a user in with a phone number and an SMS verification code. initView finds the views and
 * then calls getDate, which prefills the phone number from saved preferences and decides whether
 * the privacy-policy row is shown. The two click handlers validate input with check, build a
 * form-style body with setDate and post it through HttpManager. A successful SMS request starts a
 * 60-second countdown on the button, driven by timer, task and recLen and reset by stopTimer. A
 * successful login stores the returned user with save_LoginInfo and opens the home page.
 */
package com.quadaro.cpm.login.activity;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quadaro.cpm.R;
import com.quadaro.cpm.base.BaseActivity;
import com.quadaro.cpm.base.CLog;
import com.quadaro.cpm.base.HttpManager;
import com.quadaro.cpm.base.ReturnResult;
import com.quadaro.cpm.base.UitlBase;
import com.quadaro.cpm.homepage.activity.HomePageActivity;
import com.quadaro.cpm.login.bean.Cpm_User;
import com.quadaro.cpm.my.activity.SecretActivity;
import com.quadaro.cpm.register.activity.RegisterActivity;

import java.util.Timer;
import java.util.TimerTask;

public class LoginActivity extends BaseActivity {

    /**
     * Carries the phone number and the send and valid times returned by the SMS request between
     * calls.
     */
    private Cpm_User user = new Cpm_User();
    private EditText tv_password = null, tv_acccode = null;
    private Button btn__verification = null;

    private TextView tv_yszc = null;
    private CheckBox cb_yszc = null;
    private LinearLayout ll_yszc = null;

    private Timer timer;
    private TimerTask task;
    /**
     * Seconds left in the resend countdown. Each tick lowers it by one, and stopTimer sets it back
     * to 60.
     */
    private int recLen = 60;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // moveTaskToBack sends the whole task to the background, and returning true consumes the
        // key, so Back never finishes this screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Cancels any running countdown first so no further ticks post button updates after the
        // activity is gone.
        stopTimer();
        super.onDestroy();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    protected void initView() throws Exception {

        try {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

            Toolbar toolbar = findViewById(R.id.toolbar);
            toolbar.setTitle("");
            setSupportActionBar(toolbar);
            // getSupportActionBar is usable here because setSupportActionBar was called just
            // before.
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            TextView toolbar_tv = findViewById(R.id.toolbar_tv);
            toolbar_tv.setText("登    录");

            tv_password = findViewById(R.id.tv_password);
            tv_acccode = findViewById(R.id.tv_acccode);

            btn__verification = findViewById(R.id.btn__verification);

            tv_yszc = findViewById(R.id.tv_yszc);
            cb_yszc = findViewById(R.id.cb_yszc);
            ll_yszc = findViewById(R.id.ll_yszc);

            getDate();
            tv_acccode.setText(user.getCellphone());

            String permission[] = {Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ,Manifest.permission.READ_EXTERNAL_STORAGE
                    ,Manifest.permission.READ_PHONE_STATE};
            // Asks for storage and phone-state permissions with request code 0. The result is not
            // awaited before the rest of setup continues.
            UitlBase.requestPermission(this,permission,0);

            tv_yszc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens SecretActivity with pageflag "yszc" when the privacy-policy text is
                    // tapped.
                    Intent i = new Intent(LoginActivity.this, SecretActivity.class);
                    i.putExtra("pageflag","yszc");
                    startActivity(i);
                }
            });
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Validates the phone number, disables the button and posts a getsmscode request. Exceptions
     * thrown while preparing the request are shown as a message instead of propagating.
     */
    public void send_verificationcodeView(View view) {

        try {
            if (check("getsmscode")) {
                String datestr = setDate("getsmscode");

                // Stays disabled until the reply. It is re-enabled on an empty or unreadable reply,
                // a non-zero retcode, or when the countdown reaches 0.
                btn__verification.setEnabled(false);

                HttpManager taskUpload = new HttpManager(TAG, new HttpManager.CallBack() {

                    @Override
                    public void CallBack(String result) {
                        if (result == null || "".equals(result)) {
                            btn__verification.setEnabled(true);
                            showMsg("服务器繁忙，请稍后重试！");
                        } else {
                            try {

                                ReturnResult returnResult = UitlBase.jsonToObject(result, ReturnResult.class);
                                // A retcode of 0 means the code was sent, which starts the
                                // countdown and copies the returned times into user.
                                if (returnResult.getRetcode() == 0) {
                                    showMsg("验证码发送成功！");

                                    // Both objects are created lazily. stopTimer nulls them
                                    // because a cancelled Timer or TimerTask cannot be scheduled
                                    // again, so the next successful request builds fresh ones.
                                    if (timer == null) {
                                        timer = new Timer();
                                    }
                                    if (task == null) {
                                        task = new TimerTask() {
                                            @Override
                                            public void run() {
                                                LoginActivity.this.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Ticks run on the UI thread. Starting from 60, the
                                                        // first tick shows 59 and the 60th tick reaches 0,
                                                        // which stops the timer and lets the button be
                                                        // pressed again.
                                                        recLen--;
                                                        btn__verification.setText(recLen + "");
                                                        if (recLen == 0) {
                                                            stopTimer();
                                                            btn__verification.setText("再次获取");
                                                            btn__verification.setEnabled(true);
                                                        }
                                                    }
                                                });
                                            }
                                        };
                                    }
                                    // First tick after 1000 ms, then one every 1000 ms.
                                    timer.schedule(task, 1000, 1000);

                                    // If the reply data cannot be read as a Cpm_User, the error is
                                    // only printed and the countdown keeps running.
                                    try {
                                        Cpm_User reuser = UitlBase.ObjectToObject(returnResult.getData() , Cpm_User.class);
                                        user.setSend_time(reuser.getSend_time());
                                        user.setValid_time(reuser.getValid_time());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    // On a non-zero retcode the server message is shown and the
                                    // button is reset so the user can retry at once.
                                    showMsg(returnResult.getRetmsg());
                                    stopTimer();
                                    btn__verification.setText("再次获取");
                                    btn__verification.setEnabled(true);
                                }

                            } catch (Exception e) {
                                // An unreadable reply re-enables the button but leaves its text
                                // unchanged.
                                btn__verification.setEnabled(true);
                                showMsg(e.getMessage());
                            }


                        }

                    }

                });
                taskUpload.execute(new String[]{datestr});
            }
        } catch (Exception e) {
            showMsg(e.getMessage());
        }
    }

    /**
     * Safe to call when nothing is running, because each part is guarded by a null check. The
     * reset of recLen means the next countdown always starts from 60.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (task != null) {
            task.cancel();
            task = null;
        }
        recLen = 60;
    }

    public void registerView(View view) {

        try {
            Intent intent = new Intent(this, RegisterActivity.class);
            startActivity(intent);
        } catch (Exception e) {
            CLog.e(TAG, e.getMessage());
            showMsg(e.getMessage());
        }
    }

    /**
     * Hides the keyboard, then validates input under the "login" rules but builds the body with
     * the "logincodeverify" form.
     */
    public void loginView(View view) {

        try {

            hideKeyboard(view);

            if (check("login")) {
                String datestr = setDate("logincodeverify");

                dialogShow("登录中，请耐心等待.....");
                HttpManager taskUpload = new HttpManager(TAG, new HttpManager.CallBack() {

                    @Override
                    public void CallBack(String result) {
                        // dismiss is called first in the callback, so it runs on every outcome
                        // before the reply is examined.
                        dismiss();

                        if (result == null || "".equals(result)) {
                            showMsg("服务器繁忙，请稍后重试！");
                        } else {
                            try {

                                ReturnResult returnResult = UitlBase.jsonToObject(result,ReturnResult.class);

                                if (returnResult.getRetcode() == 0) {

                                    Cpm_User retuser = UitlBase.ObjectToObject(returnResult.getData(),Cpm_User.class);

                                    // The user is saved before HomePageActivity starts. finish
                                    // then removes the login screen from the back stack.
                                    save_LoginInfo(retuser);

                                    Intent intent = new Intent(LoginActivity.this, HomePageActivity.class);
                                    startActivity(intent);
                                    finish();
                                } else {
                                    showMsg(returnResult.getRetmsg());
                                }
                            } catch (Exception e) {
                                showMsg(e.getMessage());
                            }
                        }

                    }

                });
                taskUpload.execute(new String[]{datestr});
            }
        } catch (Exception e) {
            showMsg(e.getMessage());
        }
    }

    /**
     * Missing preference values become "". An empty readyszc shows the privacy row. Any stored
     * value hides the row and pre-ticks the box, so check("login") passes without the user seeing
     * the checkbox. After a successful login save_LoginInfo stores "1", which hides the row on
     * later visits.
     */
    private void getDate() throws Exception {

        try {
            SharedPreferences read = getSharedPreferences(getString(R.string.pubinfo), 0);

            String cellphone_userinfo = read.getString(getString(R.string.cellphone), null) == null ? "" : read.getString(getString(R.string.cellphone), null);
            String readyszc = read.getString(getString(R.string.readyszc), null) == null ? "" : read.getString(getString(R.string.readyszc), null);

            if (readyszc == null || "".equals(readyszc)) {
                ll_yszc.setVisibility(View.VISIBLE);
            } else {
                ll_yszc.setVisibility(View.GONE);
                cb_yszc.setChecked(true);
            }

            user.setCellphone(cellphone_userinfo);

        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Joins fields into a query-style string. For dealkind "getsmscode" and phone 12345 the result
     * is "type=login&dealkind=getsmscode&cellphone=12345". Any other dealkind yields an empty
     * string.
     */
    private String setDate(String dealkind) throws Exception {

        try {
            StringBuffer buffer = new StringBuffer();


            if ("logincodeverify".equals(dealkind)) {

                // Records the phone number as typed at login time into user.
                user.setCellphone(tv_acccode.getText().toString());

                buffer.append("type=login&dealkind=logincodeverify");
                buffer.append("&verify_code=" + tv_password.getText().toString());//验证码
                buffer.append("&cellphone=" + tv_acccode.getText().toString());

            } else if ("getsmscode".equals(dealkind)) {

                buffer.append("type=login&dealkind=getsmscode");
                buffer.append("&cellphone=" + tv_acccode.getText().toString());
            }

            return buffer.toString();
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Writes each field of the returned user under keys taken from string resources, plus readyszc
     * "1" to mark the policy as accepted. commit writes synchronously before the home page is
     * opened. The return value is always 0.
     */
    private int save_LoginInfo(Cpm_User user) throws Exception {

        try {
            SharedPreferences read = getSharedPreferences(getString(R.string.pubinfo), 0);
            SharedPreferences.Editor edit = read.edit();

            edit.putInt(getString(R.string.userno), user.getUserno());
            edit.putString(getString(R.string.username), user.getUsername());

            edit.putString(getString(R.string.idcode), user.getIdcode());
            edit.putString(getString(R.string.sex), user.getSex());
            edit.putString(getString(R.string.cellphone), user.getCellphone());

            edit.putString(getString(R.string.brief), user.getBrief());

            edit.putString(getString(R.string.verify_token), user.getVerify_token());
            edit.putString(getString(R.string.token_valid_time), user.getToken_valid_time());

            edit.putString(getString(R.string.readyszc), "1");

            edit.commit();
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }

        return 0;
    }

    /**
     * Shows a Toast and returns false at the first failing rule. For "getsmscode" it needs a phone
     * number and rejects one fixed number with a message to enter the code directly. For "login"
     * it needs a phone number, then a code, then the privacy box ticked. Any other dealkind
     * passes.
     */
    private boolean check(String dealkind) throws Exception {

        try {
            if ("getsmscode".equals(dealkind)) {
                if (tv_acccode.getText().toString() == null || "".equals(tv_acccode.getText().toString())) {
                    String msg = "请填写手机号！";
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                    return false;
                } else {
                    if ("13688888888".equals(tv_acccode.getText().toString())) {
                        String msg = "测试账号，无需发送，请输入999999！";
                        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                        return false;
                    }
                }
            }else if ("login".equals(dealkind)) {
                if (tv_acccode.getText().toString() == null || "".equals(tv_acccode.getText().toString())) {
                    String msg = "请输入手机号！";
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                    return false;
                }

                if (tv_password.getText().toString() == null || "".equals(tv_password.getText().toString())) {
                    String msg = "请输入验证码！";
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                    return false;
                }else{
                    if (!cb_yszc.isChecked()) {
                        String msg = "请阅读隐私政策！";
                        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                        return false;
                    }
                }
            }
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
        return true;
    }

}
