/*
 * Stand-in for GSYVideoPlayer's standard player view; not served. A plain stand-in for a video
 * renderer: it decodes nothing, but keeps the path it was set up with and whether it plays, is
 * paused or released, and has the title, back and full-screen views that callers use.
 */
package com.shuyu.gsyvideoplayer.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.shuyu.gsyvideoplayer.GSYVideoManager;

public class StandardGSYVideoPlayer extends FrameLayout {
    public static final String STATE_NORMAL = "normal";
    public static final String STATE_PLAYING = "playing";
    public static final String STATE_PAUSE = "pause";
    public static final String STATE_RELEASED = "released";

    private final TextView titleTextView;
    private final ImageView backButton;
    private final ImageView fullscreenButton;
    private String url;
    private String state = STATE_NORMAL;
    private boolean touchWiget;
    private Object videoAllCallBack;

    public StandardGSYVideoPlayer(Context context) {
        this(context, null);
    }

    public StandardGSYVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        titleTextView = new TextView(context);
        titleTextView.setTextColor(0xFFFFFFFF);
        addView(titleTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        backButton = new ImageView(context);
        backButton.setBackgroundColor(0xFF9E9E9E);
        addView(backButton, new LayoutParams(96, 96, Gravity.TOP | Gravity.START));
        fullscreenButton = new ImageView(context);
        fullscreenButton.setBackgroundColor(0xFF1E88E5);
        addView(fullscreenButton, new LayoutParams(96, 96, Gravity.BOTTOM | Gravity.END));
    }

    /**
     * cacheWithPlay is ignored here, while the library's player uses it to cache the video as it
     * plays.
     */
    public boolean setUp(String url, boolean cacheWithPlay, String title) {
        this.url = url;
        titleTextView.setText(title);
        return true;
    }

    public TextView getTitleTextView() {
        return titleTextView;
    }

    public ImageView getBackButton() {
        return backButton;
    }

    public ImageView getFullscreenButton() {
        return fullscreenButton;
    }

    /**
     * Only stored here; in the library this flag turns the player's touch gestures for seeking,
     * volume and brightness on or off.
     */
    public void setIsTouchWiget(boolean isTouchWiget) {
        this.touchWiget = isTouchWiget;
    }

    /** Nothing is decoded here, so the length is unknown: 0. */
    public int getDuration() {
        return 0;
    }

    public void startPlayLogic() {
        state = STATE_PLAYING;
        GSYVideoManager.instance().setCurrent(this);
    }

    public void onVideoPause() {
        if (STATE_PLAYING.equals(state)) {
            state = STATE_PAUSE;
        }
    }

    public void onVideoResume() {
        if (STATE_PAUSE.equals(state)) {
            state = STATE_PLAYING;
        }
    }

    public void release() {
        state = STATE_RELEASED;
    }

    public void setVideoAllCallBack(Object videoAllCallBack) {
        this.videoAllCallBack = videoAllCallBack;
    }

    public String getUrl() {
        return url;
    }

    public String getState() {
        return state;
    }
}
