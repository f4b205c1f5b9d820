/*
 * Tests the My tab of HomePageActivity: the profile and version text, the links that open server
 * pages in Html5Activity or the agreement in SecretActivity, the update check and its download,
 * and sign-out. myTab() opens the tab from the shared home() setup, and loadedUrl() reads back the
 * last URL a given WebView was told to load. The update tests change server.version and the saved
 * CheckUpdateDate before the tab is opened.
 */
package com.quadaro.cpm.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;

import com.quadaro.cpm.AppTest;
import com.quadaro.cpm.R;
import com.quadaro.cpm.homepage.activity.HomePageActivity;
import com.quadaro.cpm.homepage.activity.Html5Activity;
import com.quadaro.cpm.login.activity.LoginActivity;
import com.quadaro.cpm.my.activity.SecretActivity;
import com.quadaro.cpm.updapk.DownloadAppUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 9: the My tab, with job 5 (agreement page) and job 10 (server pages) reached from it. */
public class MyTabTest extends AppTest {
    private HomePageActivity myTab() throws Exception {
        HomePageActivity home = home();
        home.findViewById(R.id.tv_my).performClick();
        phone.step();
        return home;
    }

    /**
     * Takes the WebView's id so it serves both main_index_wv in Html5Activity and wv_webview in
     * SecretActivity.
     */
    private static String loadedUrl(android.app.Activity activity, int webView) {
        return shadowOf((WebView) activity.findViewById(webView)).getLastLoadedUrl();
    }

    @Test
    public void showsProfileAndVersionAndOpensThePagesOnTheServer() throws Exception {
        HomePageActivity home = myTab();
        View root = home.getWindow().getDecorView();
        assertEquals("手机号：13900000002", text(root, R.id.tv_cellphone));
        assertEquals("姓    名：王芳", text(root, R.id.tv_name));
        assertEquals("当前版本1.0.1", text(root, R.id.appversion));

        // Each row pairs a clickable layout id with the page path it must open.
        String[][] pages = {{"ll_jg", "register/jg_list.html"}, {"ll_fw", "register/my_house.html"},
                {"ll_jg_user", "register/jg_user_ist.html"}};
        for (String[] page : pages) {
            home.findViewById(home.getResources().getIdentifier(page[0], "id", home.getPackageName())).performClick();
            Html5Activity html5 = waitForScreen(Html5Activity.class);
            String url = loadedUrl(html5, R.id.main_index_wv);
            // The user name is sent percent-encoded as UTF-8, and userno and logincellphone come
            // from the signed-in account.
            assertTrue(url, url.startsWith("http://" + server.getAddress() + "/SHERP_SQCLOUDWEB/" + page[1]
                    + "?appflag=android&token=" + token + "&userno=2&logincellphone=13900000002&loginusername=%E7%8E%8B%E8%8A%B3"));
            // Each page is closed so that the next iteration starts again from the home activity.
            html5.finish();
        }

        home.findViewById(R.id.ll_yhxy).performClick();
        SecretActivity secret = waitForScreen(SecretActivity.class);
        assertTrue(loadedUrl(secret, R.id.wv_webview).startsWith("http://" + server.getAddress() + "/SHERP_SQCLOUDWEB/protocol.html"));
    }

    @Test
    public void newestVersionIsSaidSo() throws Exception {
        HomePageActivity home = myTab();
        // Gives the version check time to run, so a hidden mark means the version really is
        // current.
        phone.settle(500);
        assertEquals(View.GONE, home.findViewById(R.id.appupdicon).getVisibility());
        home.findViewById(R.id.ll_jcgx).performClick();
        assertEquals("当前版本已经是最新版本！", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newerVersionIsMarkedAndCheckForUpdatesQueuesTheDownload() throws Exception {
        // A versionno above the one the app has makes the server report a newer version.
        server.version.addProperty("versionno", 2);
        // Today's date is saved as the last check, and the newer-version mark must still appear.
        prefs().edit().putLong("CheckUpdateDate", System.currentTimeMillis()).commit();
        HomePageActivity home = myTab();
        phone.waitFor("new-version mark", () -> home.findViewById(R.id.appupdicon).getVisibility() == View.VISIBLE);

        // Storage permissions are granted before the click so the download can be queued without a
        // permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        home.findViewById(R.id.ll_jcgx).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("发现新版本是否立即更新？", dialogMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.step();
        DownloadManager dm = (DownloadManager) home.getSystemService(Context.DOWNLOAD_SERVICE);
        // The request is found by the id DownloadAppUtils keeps, and it must point at the apk on
        // the test server.
        assertEquals("http://" + server.getAddress() + "/SHERP_SQCLOUDWEB/demoapp.apk",
                shadowOf(shadowOf(dm).getRequest(DownloadAppUtils.downloadUpdateApkId)).getUri().toString());
    }

    @Test
    public void signOutAsksThenEndsTheTokenAndOpensLogin() throws Exception {
        HomePageActivity home = myTab();
        home.findViewById(R.id.btn_sign_out).performClick();
        assertEquals("您确认要退出登录吗？", dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The step after confirming gives the sign-out call time to run.
        phone.step();
        waitForScreen(LoginActivity.class);
        assertTrue(home.isFinishing());
        // After sign-out the server no longer links the token to any phone.
        assertNull(server.livePhone(token));
    }
}
