/*
 * Base class for the home-page fragments. onCreateView inflates the subclass's layout and hands it
 * to initView. If that throws, the error is logged and shown as a toast, and the method returns
 * whatever view it had by then. It also provides a full-window progress dialog shown by dialogShow
 * and closed by dismiss, plus a listener that subclasses call to change the bottom area's
 * visibility.
 */
package com.quadaro.cpm.homepage.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.quadaro.cpm.R;
import com.quadaro.cpm.base.CLog;

public abstract  class BaseFragment  extends Fragment {
    protected final String TAG = getClass().getSimpleName();
    /**
     * Receives a visibility value, such as View.GONE or View.VISIBLE, that the owner applies to
     * its bottom area.
     */
    public interface OnItemClickListener{
        public abstract  void bottomVisibility(int tag);
    }
    protected OnItemClickListener listener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = null;
        try {
            // A layout id of 0 skips inflation, so onCreateView returns null and the fragment has
            // no view.
            if(getLayoutId() != 0){
                view = inflater.inflate(getLayoutId(), container, false);
                initView(view);
            }
        }
        catch(Exception e){
            CLog.e(TAG, e.getMessage());
            showMsg(e.getMessage());
        }
        // If inflation itself throws, view is still null here; if only initView throws, the
        // inflated view is still returned.
        return view;
    }
    protected abstract int getLayoutId();
    protected abstract void initView(View view) throws Exception;

    public void showMsg(String msg) {
        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    private AlertDialog.Builder builder;
    private AlertDialog dialog;

    /**
     * Each call builds a new builder and dialog and overwrites the fields, so dismiss closes only
     * the most recent dialog.
     */
    public void dialogShow(Context mContext, String msg) throws Exception {
        try {
            builder = new AlertDialog.Builder(mContext);
            View view = View.inflate(mContext, R.layout.progress, null);
            TextView progress_msg = view.findViewById(R.id.tv_dialog);
            progress_msg.setText(msg);
            builder.setView(view);
            dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            // getWindow is used after show so the window exists; the transparent background and
            // zero dim leave only the progress layout visible over an undimmed screen.
            dialog.getWindow().setBackgroundDrawableResource(R.color.public_dialog_bg_transparent);
            dialog.getWindow().setDimAmount(0f);
        }catch(Exception e){
            // Rethrows with the message only, so the caller gets a plain Exception without the
            // original type or stack.
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Can be called when no dialog is showing, because both fields are checked before use.
     */
    public void dismiss(){
        if(dialog != null){
            dialog.dismiss();
            dialog = null;
        }
        if(builder != null){
            builder = null;
        }
    }

    /**
     * Keeps one listener; a later call replaces the earlier one.
     */
    public void addOnItemClickListener(OnItemClickListener listener){
        this.listener = listener;
    }
}
