/*
 * Plays the video named by the videoPath intent extra in a GSY player, with a fixed list of player
 * options and a full-screen button that rotates the screen. When requestCode is 103, it also opens
 * a websocket through JWebSocketClient; its handler closes the socket when message 1 arrives, and
 * onDestroy closes it as well. Pause and resume are forwarded to the player. Back either rotates a
 * landscape player back to portrait or leaves with RESULT_OK.
 */
package com.quadaro.cpm.homepage.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.shuyu.gsyvideoplayer.GSYVideoManager;
import com.shuyu.gsyvideoplayer.model.VideoOptionModel;
import com.shuyu.gsyvideoplayer.utils.OrientationUtils;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;
import com.quadaro.cpm.R;
import com.quadaro.cpm.base.HttpManager;
import com.quadaro.cpm.websocket.JWebSocketClient;

import java.util.ArrayList;
import java.util.List;

/**
 * 播放相机视屏页面
 */
public class SimplePlayerActivity extends AppCompatActivity {
    StandardGSYVideoPlayer videoPlayer;
    OrientationUtils orientationUtils;
    private JWebSocketClient client;

    /**
     * Copied from the intent in init; the value 103 turns on the websocket path both in init and
     * in onDestroy.
     */
    private int requestCode = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_play);
        init();
    }

    private void init() {
        Intent intent = getIntent();
        String path = intent.getStringExtra("videoPath");
        requestCode = intent.getIntExtra("requestCode", 0);

        if (requestCode == 103) {
            String jmqcode = intent.getStringExtra("jmqcode");
            String cameraip = intent.getStringExtra("cameraip");
            String camerasn = intent.getStringExtra("camerasn");
            String s_dest_code = intent.getStringExtra("s_dest_code");
            // Bound to the main looper so that socket messages are handled on the main thread.
            // Exceptions raised while closing are swallowed.
            Handler handler = new Handler(getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    try {
                        if (msg.what == 1) {//服务器回复数据：关闭socket，保证在内存中只存在一个相同id的socket
                            if (client != null && client.isOpen())
                                client.closeWs();
                        }
                    } catch (Exception e) {
                    }
                }
            };
            String user_id = s_dest_code + "@" + jmqcode + "@" + cameraip + "@" + camerasn + "@" + Math.random();//加上随机数为了保证在请求视频时每次都是一个新的socket
            // The id becomes a path segment of the ws URL on the server returned by
            // HttpManager.getServer. The open state is only printed, and playback starts either
            // way.
            client = JWebSocketClient.instance(handler, "ws://" + HttpManager.getServer() + "/SHERP_SQCLOUDWEB/websocket/" + user_id + "/123456");//后面的参数为username和passwd
            if (client != null && client.isOpen()) {
                System.out.println("连接成功");
            } else {
                System.out.println("连接失败");
            }
        }

        // These options are set on the shared GSYVideoManager before setUp and startPlayLogic, so
        // they are in place when this player starts.
        VideoOptionModel videoOptionModel =
                new VideoOptionModel(1, "rtsp_transport", "tcp");
        VideoOptionModel videoOptionModel1 =
                new VideoOptionModel(1, "rtsp_flags", "prefer_tcp");
        VideoOptionModel videoOptionModel2 =
                new VideoOptionModel(1, "allowed_media_types", "video");   //根据媒体类型来配置
        VideoOptionModel videoOptionModel3 =
                new VideoOptionModel(1, "timeout", 20000);   //设置超时断开连接时间
        VideoOptionModel videoOptionModel4 =
                new VideoOptionModel(1, "buffer_size", 1316);//设置Buffer大小
        VideoOptionModel videoOptionModel5 =
                new VideoOptionModel(1, "infbuf", 1);  // 无限读
        VideoOptionModel videoOptionModel6 =
                new VideoOptionModel(1, "analyzemaxduration", 50);
        VideoOptionModel videoOptionModel7 =
                new VideoOptionModel(1, "probesize", 5120); //这里可以适当调整预processing大小
        VideoOptionModel videoOptionModel8 =
                new VideoOptionModel(1, "flush_packets", 1);
        VideoOptionModel videoOptionModel9 =
                new VideoOptionModel(4, "packet-buffering", 0);
        List<VideoOptionModel> list = new ArrayList<>();
        list.add(videoOptionModel);
        list.add(videoOptionModel1);
        list.add(videoOptionModel2);
        list.add(videoOptionModel3);
        list.add(videoOptionModel4);
        list.add(videoOptionModel5);
        list.add(videoOptionModel6);
        list.add(videoOptionModel7);
        list.add(videoOptionModel8);
        list.add(videoOptionModel9);
        GSYVideoManager.instance().setOptionModelList(list);
        videoPlayer = findViewById(R.id.video_player);

        videoPlayer.setUp(path, true, "");
        //增加title
        videoPlayer.getTitleTextView().setVisibility(View.VISIBLE);

        //设置返回键
        videoPlayer.getBackButton().setVisibility(View.VISIBLE);

        //设置旋转
        orientationUtils = new OrientationUtils(this, videoPlayer);
        //设置全屏按键功能,这是使用的是选择屏幕，而不是全屏
        videoPlayer.getFullscreenButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // resolveByClick switches between portrait and landscape; onBackPressed relies on
                // it to leave landscape.
                orientationUtils.resolveByClick();
            }
        });

        videoPlayer.setIsTouchWiget(true);

        // The player's own back button goes through onBackPressed, so leaving landscape works the
        // same as with the system back key.
        videoPlayer.getBackButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                onBackPressed();
            }
        });
        videoPlayer.getDuration();
        //开始播放了才能旋转和全屏
        videoPlayer.startPlayLogic();

    }

    @Override
    protected void onPause() {
        super.onPause();
        videoPlayer.onVideoPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoPlayer.onVideoResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the websocket that init opens only for request code 103.
        if (requestCode == 103) {
            client.closeWs();
        }
        // Releases all GSY players, then the orientation listener.
        GSYVideoManager.releaseAllVideos();
        if (orientationUtils != null)
            orientationUtils.releaseListener();
    }

    @Override
    public void onBackPressed() {
        // In landscape, back only rotates to portrait through the full-screen button, and the
        // activity stays open.
        if (orientationUtils.getScreenType() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            videoPlayer.getFullscreenButton().performClick();
            return;
        }
        // Clears the player callbacks before leaving, and the caller receives RESULT_OK.
        videoPlayer.setVideoAllCallBack(null);
        setResult(RESULT_OK);
        super.onBackPressed();
    }
}
