/*
 * ButterKnife binding that finds the main_index_wv WebView inside the given view and stores it in
 * the fragment's mainIndexWv field. unbind sets that field back to null.
 */
package com.quadaro.cpm.homepage.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.webkit.WebView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quadaro.cpm.R;

public class ApplicationFragment_ViewBinding implements Unbinder {
  private ApplicationFragment target;

  @UiThread
  public ApplicationFragment_ViewBinding(ApplicationFragment target, View source) {
    this.target = target;

    // Throws if the view with this id is missing or is not a WebView; the quoted text names the
    // field in that error.
    target.mainIndexWv = Utils.findRequiredViewAsType(source, R.id.main_index_wv, "field 'mainIndexWv'", WebView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ApplicationFragment target = this.target;
    // A second call to unbind fails here because the first call cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mainIndexWv = null;
  }
}
