/*
 * Binds Html5Activity's mainIndexWv field to the WebView with id main_index_wv. The view is
 * searched for under the activity's decor view unless another root is passed, and
 * Utils.findRequiredViewAsType fails when it is missing or not a WebView. unbind clears both the
 * field and the stored target, so a second unbind throws IllegalStateException.
 */
package com.quadaro.cpm.homepage.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.webkit.WebView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quadaro.cpm.R;

public class Html5Activity_ViewBinding implements Unbinder {
  private Html5Activity target;

  @UiThread
  public Html5Activity_ViewBinding(Html5Activity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public Html5Activity_ViewBinding(Html5Activity target, View source) {
    this.target = target;

    target.mainIndexWv = Utils.findRequiredViewAsType(source, R.id.main_index_wv, "field 'mainIndexWv'", WebView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Html5Activity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mainIndexWv = null;
  }
}
