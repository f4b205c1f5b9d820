/*
 * Base screen that subclasses complete by supplying a layout id and an initView step. onCreate
 * sets the layout first and then runs initView, so views can be looked up inside it. Any exception
 * from initView becomes a log line and a toast instead of a crash. The class also keeps at most
 * one waiting dialog at a time, and offers toast and keyboard-hiding helpers.
 */
package com.quadaro.cpm.base;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.quadaro.cpm.R;

/**
 * 页面基类：加载布局后初始化页面，初始化出错时提示信息
 */
public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Holds the subclass's simple name, because getClass runs on the actual instance.
     */
    protected final String TAG = getClass().getSimpleName();
    protected Context context;

    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before initView so subclasses can already use context inside it.
        context = this;
        setContentView(getLayoutId());
        try {
            initView();
        } catch (Exception e) {
            // The message may be null; CLog logs it as the text null.
            CLog.e(TAG, e.getMessage());
            showMsg(e.getMessage());
        }
    }

    protected abstract int getLayoutId();

    protected abstract void initView() throws Exception;

    public void showMsg(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 显示等待框
     */
    public void dialogShow(String msg) throws Exception {
        try {
            // Closing any earlier dialog first keeps a single dialog referenced, so dismiss always
            // reaches the one on screen.
            dismiss();
            View view = View.inflate(this, R.layout.progress, null);
            TextView progress_msg = view.findViewById(R.id.tv_dialog);
            progress_msg.setText(msg);
            dialog = new AlertDialog.Builder(this).setView(view).create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            // The window is only usable after show, so background and dim are set afterwards; a
            // dim amount of 0 leaves the screen behind undarkened.
            dialog.getWindow().setBackgroundDrawableResource(R.color.public_dialog_bg_transparent);
            dialog.getWindow().setDimAmount(0f);
        } catch (Exception e) {
            // Only the message is carried over; the original exception type and stack trace are
            // dropped.
            throw new Exception(e.getMessage());
        }
    }

    /**
     * 关闭等待框
     */
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            // Clearing the field makes a second dismiss do nothing.
            dialog = null;
        }
    }

    /**
     * 隐藏软键盘
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && view != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
