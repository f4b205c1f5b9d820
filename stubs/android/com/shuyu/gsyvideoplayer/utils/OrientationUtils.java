/*
 * Stand-in for GSYVideoPlayer's orientation helper; not served. resolveByClick turns the activity
 * between landscape and portrait; getScreenType tells the current one (0 is landscape).
 */
package com.shuyu.gsyvideoplayer.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

public class OrientationUtils {
    private Activity activity;
    private int screenType = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

    public OrientationUtils(Activity activity, StandardGSYVideoPlayer player) {
        this.activity = activity;
    }

    public void resolveByClick() {
        screenType = screenType == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        if (activity != null) {
            activity.setRequestedOrientation(screenType);
        }
    }

    public int getScreenType() {
        return screenType;
    }

    public void releaseListener() {
        activity = null;
    }
}
