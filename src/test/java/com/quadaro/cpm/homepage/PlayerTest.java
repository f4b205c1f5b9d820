/*
 * Runs SimplePlayerActivity on its own, without the shared test setup, on a file path passed as
 * the videoPath extra, and follows the StandardGSYVideoPlayer's state as the activity is paused,
 * resumed, turned full screen and closed. Every lifecycle step goes through the
 * ActivityController, so each state check follows exactly one callback.
 */
package com.quadaro.cpm.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.quadaro.cpm.R;
import com.quadaro.cpm.homepage.activity.SimplePlayerActivity;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 12: the video player with a local file. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    @Test
    public void playsPausesResumesTurnsAndBackTurnsBackBeforeClosing() {
        // The path is under the app's files directory; nothing writes the file here, so only the
        // URL handed to the player and its states are checked.
        String path = RuntimeEnvironment.getApplication().getFilesDir() + "/clip.mp4";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SimplePlayerActivity.class).putExtra("videoPath", path);
        ActivityController<SimplePlayerActivity> controller = Robolectric.buildActivity(SimplePlayerActivity.class, intent).setup();
        SimplePlayerActivity player = controller.get();
        StandardGSYVideoPlayer video = player.findViewById(R.id.video_player);
        assertEquals(path, video.getUrl());
        // setup() runs the activity through resume, and by then the player must already be
        // playing.
        assertEquals(StandardGSYVideoPlayer.STATE_PLAYING, video.getState());

        controller.pause();
        assertEquals(StandardGSYVideoPlayer.STATE_PAUSE, video.getState());
        controller.resume();
        assertEquals(StandardGSYVideoPlayer.STATE_PLAYING, video.getState());

        // In landscape, the first Back press only turns the screen back to portrait; a second
        // press closes the activity.
        video.getFullscreenButton().performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
        video.getBackButton().performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, player.getRequestedOrientation());
        assertFalse(player.isFinishing());
        video.getBackButton().performClick();
        assertTrue(player.isFinishing());

        controller.pause().stop().destroy();
        // Destroying the activity must release the player.
        assertEquals(StandardGSYVideoPlayer.STATE_RELEASED, video.getState());
    }
}
