/*
 * Stand-in for the GSYVideoPlayer library (its support-library builds are not served). A plain
 * stand-in for a video renderer: it decodes nothing, it keeps the options and the player in use.
 */
package com.shuyu.gsyvideoplayer;

import com.shuyu.gsyvideoplayer.model.VideoOptionModel;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

import java.util.ArrayList;
import java.util.List;

public class GSYVideoManager {
    private static final GSYVideoManager INSTANCE = new GSYVideoManager();
    private List<VideoOptionModel> optionModelList = new ArrayList<>();
    private StandardGSYVideoPlayer current;

    public static GSYVideoManager instance() {
        return INSTANCE;
    }

    public void setOptionModelList(List<VideoOptionModel> optionModelList) {
        this.optionModelList = optionModelList;
    }

    /** The player that started last; releaseAllVideos releases it. */
    public void setCurrent(StandardGSYVideoPlayer player) {
        current = player;
    }

    public static void releaseAllVideos() {
        if (INSTANCE.current != null) {
            INSTANCE.current.release();
            INSTANCE.current = null;
        }
    }
}
