/*
 * Shows a popup anchored to the bottom of the screen that lists areas fetched from the server and
 * reports the one the user taps. The constructor inflates the layout and attaches a
 * SelectAreaAdapter to the RecyclerView, so it has to run before loadArea. loadArea posts a
 * request and, when the retcode is 0, replaces communityList and hands that same list to the
 * adapter. A tap passes the item at that position to the Callback and then closes the popup.
 * Errors from the request's reply reach the user through showMsg, which reuses a single Toast.
 */
package com.quadaro.cpm.homepage.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.quadaro.cpm.R;
import com.quadaro.cpm.base.HttpFileUploadManager;
import com.quadaro.cpm.base.ReturnResult;
import com.quadaro.cpm.base.UitlBase;
import com.quadaro.cpm.homepage.adapter.SelectAreaAdapter;
import com.quadaro.cpm.homepage.bean.Cpm_Jmq;

import java.util.ArrayList;

@SuppressWarnings({"deprecation","unused"})
public class SelectAreaPop extends PopupWindow {

    // Simple name of the runtime class, passed as the tag to HttpFileUploadManager in loadArea.
    protected final String TAG = this.getClass().getSimpleName();
    protected Context context = null;
    private SelectAreaAdapter selectAreaAdapter = null;
    private RecyclerView rv_area = null;
    // Starts empty and is replaced as a whole by each successful loadArea, so the click handler
    // always reads the list that was most recently loaded.
    private ArrayList<Cpm_Jmq> communityList = new ArrayList<Cpm_Jmq>();
    private Callback callback = null;
    protected Activity activity = null;

    public interface Callback {
        void callback(Cpm_Jmq selectjmq);
    }

    // The popup and its inflated view use the activity's base context, while the activity itself
    // is kept for resources and runOnUiThread. Setup failures are shown through showMsg rather
    // than thrown to the caller.
    public SelectAreaPop( Activity activity, Callback callback) {
        super(activity.getBaseContext());
        this.callback = callback;
        this.activity = activity;
        context = activity.getBaseContext();
        try {
            //获取自定义布局的视图
            View customView = View.inflate(context,R.layout.pop_area_select, null);

            rv_area = customView.findViewById(R.id.rv_area);
            //添加到视图上
            setContentView(customView);
            //设置宽度
            setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            //设置高度
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            //设置popupwindow可以获得焦点
            setFocusable(true);

            // 这个是为了点击“返回Back”也能使其消失，并且并不会影响你的背景
            setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.colorWhite)));

            // Gives a vertical list. Nested scrolling is turned off so the list does not take part
            // in nested scrolling with a parent.
            LinearLayoutManager fullyLinearLayoutManager = new LinearLayoutManager(activity);
            rv_area.setNestedScrollingEnabled(false);
            rv_area.setLayoutManager(fullyLinearLayoutManager);

            selectAreaAdapter = new SelectAreaAdapter(context, new SelectAreaAdapter.OnItemClickListener() {
                @Override
                public void onClick(int position) {
                    // position must be a valid index into communityList. That holds while the
                    // adapter shows the same list object that loadArea stores here.
                    SelectAreaPop.this.callback.callback(communityList.get(position));
                    // Dismissing only after the callback returns lets the caller react to the
                    // selection while the popup is still showing.
                    dismiss();
                }
            });
            rv_area.setAdapter(selectAreaAdapter);

        } catch (Exception e) {
            showMsg(e.getMessage());
        }
    }

    // One Toast per popup. A second message replaces the text of the first instead of stacking.
    protected Toast toast = null;

    // The first call builds the Toast and centres it. Later calls only swap its text. Showing it
    // through runOnUiThread lets the HTTP reply callbacks call this method from any thread.
    private void showMsg(final String str) {

        try {
            if (toast == null) {
                toast = Toast.makeText(context, str, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);

            } else {
                toast.setText(str);
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    toast.show();
                }
            });
        } catch (Exception e) {
            // Fallback path: builds a separate Toast and shows it on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    // Anchors the popup at the bottom of the parent's window with no offset. Any failure is
    // rethrown as a plain Exception that carries only the message.
    public void show(View parent) throws Exception {

        try {
            showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }


    // Builds a request object with type "main", dealkind "getjmqs" and the token, turns it into
    // JSON and sends it as the single task parameter. The reply arrives later in the CallBack, not
    // before this method returns.
    public void loadArea(String account,String token) throws Exception {

        try {
            Cpm_Jmq jmq = new Cpm_Jmq();
            jmq.setType("main");
            jmq.setDealkind("getjmqs");
            jmq.setToken(token);

            HttpFileUploadManager taskUpload = new HttpFileUploadManager(TAG, new HttpFileUploadManager.CallBack() {

                @Override
                public void CallBack(ReturnResult result) {
                    try {
                        // A null result is reported as the server being busy, and the list stays
                        // as it was.
                        if (result == null) {
                            showMsg("服务器繁忙，请稍后重试！");
                        } else {
                            if (result.getRetcode() == 0) {
                                // The adapter gets the same list reference that is stored here, so
                                // a tapped position indexes the same items it shows.
                                communityList = (ArrayList<Cpm_Jmq>) UitlBase.ObjectToList(result.getData(), Cpm_Jmq.class);
                                selectAreaAdapter.setListData(communityList);
                            } else {
                                showMsg(result.getRetmsg());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showMsg(e.getMessage());
                    }
                }
            });
            String url = "SHERP_SQCLOUDWEB/main/MainAction.action?";
            taskUpload.setAction(url);
            taskUpload.execute(new String[]{UitlBase.objectToJson(jmq)});
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
    }

}
