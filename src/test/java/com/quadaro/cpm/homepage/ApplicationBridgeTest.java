/*
 * Exercises the applications tab's JavaScript bridge the way its web page would. Each test opens
 * the tab with appTab, calls a bridge method with the JSON text the page sends, and checks what
 * follows on the phone, in the page and on the local server that AppTest sets up. Outcomes are
 * read as screens opened, javascript: callbacks loaded into the WebView, files written on either
 * side, dialogs and toasts. phone.step and phone.waitFor let background work and posted tasks
 * finish before each check.
 */
package com.quadaro.cpm.homepage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;

import com.quadaro.cpm.AppTest;
import com.quadaro.cpm.R;
import com.quadaro.cpm.base.HttpManager;
import com.quadaro.cpm.homepage.activity.HomePageActivity;
import com.quadaro.cpm.homepage.activity.SimplePlayerActivity;
import com.quadaro.cpm.homepage.fragment.ApplicationFragment;
import com.quadaro.cpm.picturepreview.PhotoViewActivity;
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer;
import com.supfeelnet.pub.voice.activity.AudioShotActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;

/** Job 8: the applications tab's bridge, as its page calls it. */
public class ApplicationBridgeTest extends AppTest {
    private HomePageActivity home;
    private ApplicationFragment fragment;
    private WebView page;
    private ApplicationFragment.AndroidtoJs bridge;

    /**
     * home() signs in and lands on the home page. The tab click only queues the fragment change,
     * so phone.step must run before main_container holds ApplicationFragment. The bridge is looked
     * up under the name android, which is the name the page calls it by.
     */
    private void appTab() throws Exception {
        home = home();
        home.findViewById(R.id.iv_application).performClick();
        phone.step();
        fragment = (ApplicationFragment) home.getSupportFragmentManager().findFragmentById(R.id.main_container);
        page = fragment.getView().findViewById(R.id.main_index_wv);
        bridge = (ApplicationFragment.AndroidtoJs) shadowOf(page).getJavascriptInterface("android");
    }

    /**
     * Writes a 400x300 single-colour PNG and returns the bytes exactly as stored, so later checks
     * can compare a downloaded copy byte for byte.
     */
    private static byte[] picture(File file, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Files.readAllBytes(file.toPath());
    }

    private static byte[] bytes(File file, int size) throws Exception {
        byte[] data = new byte[size];
        // Seeding with the size makes the content repeatable for any given size.
        new Random(size).nextBytes(data);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return data;
    }

    private String callback(String name) {
        // Waits until the last load calls this page function, then strips everything through "('"
        // and the closing "')". Example: javascript:shotVideoCallBack('1') gives 1.
        phone.waitFor(name, () -> String.valueOf(shadowOf(page).getLastLoadedUrl()).startsWith("javascript:" + name + "('"));
        String url = shadowOf(page).getLastLoadedUrl();
        return url.substring(url.indexOf("('") + 2, url.length() - 2);
    }

    /** Picks the listed media in the picker's dialog and confirms. */
    private void pick(int... items) {
        // The picker only appears once the bridge call has been handled, so the test waits for it.
        phone.waitFor("picker", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int item : items) {
            // Each index ticks one listed entry; the positive button then confirms them all, and
            // step lets the result be handled.
            shadowOf(picker).clickOnItem(item);
        }
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.step();
    }

    private static File pictures() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    @Test
    public void liveVideoTellsTheServerOverItsSocketAndPlaysTheStream() throws Exception {
        appTab();
        bridge.playVideo_SS("{\"rtmpurl\":\"rtmp://stream.example/live/1\",\"jmqcode\":\"JMQ001\",\"cameraip\":\"cam-1\","
                + "\"camerasn\":\"SN1\",\"s_dest_code\":\"D1\"}");
        SimplePlayerActivity player = waitForScreen(SimplePlayerActivity.class);
        // 103 is the request code the bridge attaches for live video.
        assertEquals(103, player.getIntent().getIntExtra("requestCode", 0));
        assertEquals(1, server.cameraRequests().size());
        // The request joins s_dest_code, jmqcode, cameraip and camerasn from the JSON with @, and
        // is checked as a prefix since more text follows the last @.
        assertTrue(server.cameraRequests().get(0).startsWith("D1@JMQ001@cam-1@SN1@"));
        // The socket client is private, so reflection reads it in order to wait for the close that
        // follows the server's answer.
        java.lang.reflect.Field field = SimplePlayerActivity.class.getDeclaredField("client");
        field.setAccessible(true);
        org.java_websocket.client.WebSocketClient client = (org.java_websocket.client.WebSocketClient) field.get(player);
        phone.waitFor("socket closed after the answer", client::isClosed);
        StandardGSYVideoPlayer video = player.findViewById(R.id.video_player);
        // The player is given the rtmpurl from the page's JSON and is already playing.
        assertEquals("rtmp://stream.example/live/1", video.getUrl());
        assertEquals(StandardGSYVideoPlayer.STATE_PLAYING, video.getState());
    }

    @Test
    public void picturePreviewFetchesOnlyTheMissingPictureAndPagesThroughBoth() throws Exception {
        appTab();
        // File 7 exists only on the server, while file 8 is placed in the local download folder
        // beforehand under the fileno+filename.suffix name the preview uses.
        byte[] notice = picture(new File(server.files, "7/notice.jpg"), Color.BLUE);
        File kept = new File(com.quadaro.cpm.base.UitlBase.getDowloadPictureMkdirs("tzgg_getfile"), "8old.png");
        picture(kept, Color.GREEN);
        bridge.picturePreview("{\"type\":\"app2ms\",\"dealkind\":\"tzgg_getfile\",\"s_dest_code\":\"D1\",\"logincellphone\":\"13900000002\","
                + "\"jmqid\":\"1\",\"files\":[{\"fileno\":\"7\",\"filename\":\"notice\",\"filesuffix\":\"jpg\"},"
                + "{\"fileno\":\"8\",\"filename\":\"old\",\"filesuffix\":\"png\"}]}");
        PhotoViewActivity preview = waitForScreen(PhotoViewActivity.class);
        // The counter reads position/total, starting at 1/2.
        phone.waitFor("pager", () -> "1/2".equals(text(preview.getWindow().getDecorView(), R.id.tv_image_count)));
        assertEquals(2, ((android.support.v4.view.ViewPager) preview.findViewById(R.id.view_pager_photo)).getAdapter().getCount());
        // The fetched copy must match the server file byte for byte.
        assertArrayEquals(notice, Files.readAllBytes(new File(kept.getParent(), "7notice.jpg").toPath()));
        ((android.support.v4.view.ViewPager) preview.findViewById(R.id.view_pager_photo)).setCurrentItem(1);
        assertEquals("2/2", text(preview.getWindow().getDecorView(), R.id.tv_image_count));
    }

    @Test
    public void picturePreviewOfRepairReportsTakesItsFilesAsAJsonString() throws Exception {
        appTab();
        byte[] report = picture(new File(server.files, "9/photo.jpeg"), Color.RED);
        // Here files is a JSON string holding the array rather than an array, and its entry
        // carries only fileno.
        bridge.picturePreview("{\"type\":\"app2ms\",\"dealkind\":\"wywx_getfile\",\"s_dest_code\":\"D1\",\"logincellphone\":\"13900000002\","
                + "\"jmqid\":\"1\",\"files\":\"[{\\\"fileno\\\":\\\"9\\\"}]\"}");
        PhotoViewActivity preview = waitForScreen(PhotoViewActivity.class);
        phone.waitFor("pager", () -> "1/1".equals(text(preview.getWindow().getDecorView(), R.id.tv_image_count)));
        // With no filename in the request, the local copy is expected under the name 9.jpeg.
        assertArrayEquals(report, Files.readAllBytes(new File(com.quadaro.cpm.base.UitlBase.getDowloadPictureMkdirs("wywx_getfile"), "9.jpeg").toPath()));
    }

    @Test
    public void pickedPicturesReachThePageAsCompressedJpegsInBase64() throws Exception {
        appTab();
        picture(new File(pictures(), "a.png"), Color.BLUE);
        picture(new File(pictures(), "b.png"), Color.RED);
        bridge.selectPicture();
        pick(0, 1);
        // Several pictures arrive in one callback argument, joined by ,,,.
        String[] images = callback("selectImagesCallBack").split(",,,");
        assertEquals(2, images.length);
        for (String image : images) {
            byte[] jpeg = Base64.decode(image, Base64.NO_WRAP);
            // FF D8 opens every JPEG, so the PNG inputs must have been re-encoded.
            assertEquals((byte) 0xFF, jpeg[0]);
            assertEquals((byte) 0xD8, jpeg[1]);
        }
        // The single picker hands back exactly one picture.
        bridge.selectPictureSingle();
        pick(1);
        assertEquals(1, callback("selectImagesCallBack").split(",,,").length);
    }

    @Test
    public void shotVideoUploadsThePickedVideoAndHandsBackTheServersFileNumber() throws Exception {
        appTab();
        // A 5000-byte clip is the only file placed in the movies folder, so item 0 picks it.
        byte[] clip = bytes(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "clip.mp4"), 5000);
        bridge.shotVideo("{\"type\":\"app2ms\",\"dealkind\":\"wywx_savefile\",\"s_dest_code\":\"D1\",\"jmqid\":\"1\"}");
        pick(0);
        // The callback carries the file number the server assigned, here 1, and the server holds
        // the clip under that number.
        assertEquals("1", callback("shotVideoCallBack"));
        assertArrayEquals(clip, Files.readAllBytes(new File(server.files, "1/clip.mp4").toPath()));
    }

    @Test
    public void shotVideoShowsTheServersRefusal() throws Exception {
        appTab();
        bytes(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "clip.mp4"), 100);
        boolean[] out = {false};
        // Ends the signed-in token through the default login action before the upload, so the
        // server refuses the upload.
        new HttpManager("test", result -> out[0] = true).execute("type=login&dealkind=logouttokenverify&verify_token=" + token);
        phone.waitFor("token ended", () -> out[0]);
        bridge.shotVideo("{\"type\":\"app2ms\",\"dealkind\":\"wywx_savefile\",\"s_dest_code\":\"D1\",\"jmqid\":\"1\"}");
        pick(0);
        // The refusal reaches the user as a toast, and nothing is stored under file number 1.
        waitForToast("登录已失效，请重新登录！");
        assertFalse(new File(server.files, "1").exists());
    }

    @Test
    public void downloadedRepairVideoIsSavedAndPlayedThenPlayedFromThePhone() throws Exception {
        appTab();
        byte[] clip = bytes(new File(server.files, "11/clip.mp4"), 3000);
        String request = "{\"type\":\"app2ms\",\"dealkind\":\"wywx_getfile\",\"fileno\":\"11\",\"filename\":\"clip\",\"filesuffix\":\"mp4\"}";
        bridge.videoDowloadFile(request);
        SimplePlayerActivity player = waitForScreen(SimplePlayerActivity.class);
        File local = new File(com.quadaro.cpm.base.UitlBase.getDowloadPictureMkdirs("wywx_getfile"), "11clip.mp4");
        // The first call downloads the clip as fileno+filename.suffix and opens the player on that
        // path.
        assertEquals(local.getPath(), player.getIntent().getStringExtra("videoPath"));
        assertArrayEquals(clip, Files.readAllBytes(local.toPath()));
        player.finish();

        // With the server copy gone, the second call can only succeed from the saved local file.
        new File(server.files, "11/clip.mp4").delete();
        bridge.videoDowloadFile(request);
        SimplePlayerActivity again = waitForScreen(SimplePlayerActivity.class);
        assertEquals(local.getPath(), ((StandardGSYVideoPlayer) again.findViewById(R.id.video_player)).getUrl());
    }

    @Test
    public void recordingComesInFragmentsWrittenInPlaceAndIsDeletedBothSidesAfterPlayback() throws Exception {
        appTab();
        File onServer = new File(server.files, "lxhk/rec20260801.mp4");
        // Sized 2 x 204800 + 1234 bytes, so whole 204800-byte fragments leave a 1234-byte tail.
        byte[] recording = bytes(onServer, 2 * 204800 + 1234);
        bridge.videoDowloadFile("{\"type\":\"app2ms\",\"dealkind\":\"lxhk_getfile\",\"filename\":\"rec20260801.mp4\",\"s_dest_code\":\"D1\"}");
        SimplePlayerActivity player = waitForScreen(SimplePlayerActivity.class);
        File local = new File(com.quadaro.cpm.base.UitlBase.getDowloadPictureMkdirs("lxhk_getfile"), "rec20260801.mp4");
        assertEquals(local.getPath(), player.getIntent().getStringExtra("videoPath"));
        assertArrayEquals(recording, Files.readAllBytes(local.toPath()));

        // Handing the player's result back to home as RESULT_OK is what triggers deleting both
        // copies.
        shadowOf(home).receiveResult(player.getIntent(), Activity.RESULT_OK, null);
        phone.waitFor("server copy deleted", () -> !onServer.exists());
        assertFalse(local.exists());
    }

    @Test
    public void longRecordingIsWrittenWhileItsFragmentsAreStillAskedFor() throws Exception {
        appTab();
        byte[] recording = bytes(new File(server.files, "lxhk/long.mp4"), 100 * 204800);
        File local = new File(com.quadaro.cpm.base.UitlBase.getDowloadPictureMkdirs("lxhk_getfile"), "long.mp4");
        int[] askedAtFirstWrite = {-1};
        // Spins until the local file has any bytes, then records how many fragment requests the
        // server has seen by then.
        Thread watcher = new Thread(() -> {
            while (local.length() == 0) {
                Thread.onSpinWait();
            }
            askedAtFirstWrite[0] = server.fragmentRequests();
        });
        // Daemon so a watcher that never sees a write cannot keep the test JVM alive, and join
        // waits at most one second.
        watcher.setDaemon(true);
        watcher.start();
        bridge.videoDowloadFile("{\"type\":\"app2ms\",\"dealkind\":\"lxhk_getfile\",\"filename\":\"long.mp4\",\"s_dest_code\":\"D1\"}");
        waitForScreen(SimplePlayerActivity.class);
        watcher.join(1000);
        // Fewer than 50 of the 100 fragments requested at the first write shows that writing
        // begins before the fetch is half done.
        assertTrue("fragments asked for before the first was written: " + askedAtFirstWrite[0], askedAtFirstWrite[0] < 50);
        assertArrayEquals(recording, Files.readAllBytes(local.toPath()));
    }

    @Test
    public void pictureIsSharedToWeChatWithA150Thumbnail() throws Exception {
        appTab();
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "share.png");
        // The page sends the picture as Base64 text of a PNG under the img key.
        String img = Base64.encodeToString(picture(png, Color.YELLOW), Base64.NO_WRAP);
        bridge.sendImgtoWX("{\"img\":\"" + img + "\"}");
        phone.step();
        // The phone's screen description serves as the failure message when no outside intent was
        // sent.
        assertFalse(phone.screen(), phone.outside.isEmpty());
        Intent wechat = phone.outside.get(phone.outside.size() - 1);
        assertEquals("com.tencent.mm/.plugin.base.stub.WXEntryActivity", wechat.getComponent().flattenToShortString());
        byte[] thumb = wechat.getByteArrayExtra("_wxobject_thumbdata");
        // The thumbnail must fit in 64 KB and be 150 pixels wide.
        assertTrue(thumb.length <= 65536);
        assertEquals(150, BitmapFactory.decodeByteArray(thumb, 0, thumb.length).getWidth());
    }

    @Test
    public void recordedAudioReachesThePageInBase64() throws Exception {
        appTab();
        // Storage and microphone grants let shoutAudio open the recorder directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        bridge.shoutAudio();
        AudioShotActivity recorder = waitForScreen(AudioShotActivity.class);
        tap(recorder, "停止录音");
        assertTrue(recorder.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
        // The recorder's result is delivered to home by hand, as the system would do when the
        // screen returns.
        shadowOf(home).receiveResult(recorder.getIntent(), Activity.RESULT_OK, shadowOf(recorder).getResultIntent());
        byte[] wav = Base64.decode(callback("selectAudioCallBack"), Base64.NO_WRAP);
        // RIFF opens a WAV file, so the page receives the recording as Base64 WAV.
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
    }

    @Test
    public void refusedMicrophoneIsExplained() throws Exception {
        appTab();
        bridge.shoutAudio();
        // Without grants the bridge asks for permission instead of opening the recorder.
        phone.step();
        assertFalse(phone.current() instanceof AudioShotActivity);
        // The denial is fed straight to the fragment with request code 201.
        fragment.onRequestPermissionsResult(201, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("很遗憾你把麦克风权限禁用了。请务必开启相机、麦克风权限享受我们提供的服务吧。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageHidesAndShowsTheBars() throws Exception {
        appTab();
        HomePageTest.assertNoUniversalOrMixedAccess(page);
        // Argument 1 hides both the bottom bar and the toolbar, and 0 shows them again, each after
        // a step.
        bridge.bottomTitleVisibility("1");
        phone.step();
        assertEquals(View.GONE, home.findViewById(R.id.ll_bottom).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.toolbar).getVisibility());
        bridge.bottomTitleVisibility("0");
        phone.step();
        assertEquals(View.VISIBLE, home.findViewById(R.id.ll_bottom).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.toolbar).getVisibility());
    }
}
