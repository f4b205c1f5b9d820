/*
 * Checks the forced update end to end. acceptForcedUpdate clears FileProvider's cached roots,
 * grants storage and makes the server's version reply ask for a forced update. It then launches
 * the app, accepts the dialog, checks the apk URL and returns the DownloadManager request that was
 * queued. Each test marks that request successful, broadcasts ACTION_DOWNLOAD_COMPLETE and,
 * through assertInstallerOpened, expects a VIEW intent for the apk type with a content URI from
 * the app's FileProvider. The second test first resets DownloadAppUtils' statics, so only the
 * broadcast's download id is left to go by.
 */
package com.quadaro.cpm.updapk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.quadaro.cpm.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 11: the forced update downloads the apk, and the finished download is installed. */
public class UpdateTest extends AppTest {

    /** Starts the app against a server with a forced update, accepts it, and gives the queued download. */
    private DownloadManager.Request acceptForcedUpdate() throws Exception {
        // FileProvider keeps the storage roots that it read first, while each test has its own storage.
        java.lang.reflect.Field roots = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric's shadow grants both storage permissions outright, so permission checks for
        // them report granted without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        server.version.addProperty("versionno", 2);
        server.version.addProperty("updflag", "1");
        phone.launch();
        phone.waitFor("forced update dialog", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            // Only a showing AlertDialog with a message counts, so a dismissed dialog, or one of
            // another kind that is the latest, keeps the wait going.
            return d instanceof AlertDialog && d.isShowing() && dialogMessage() != null;
        });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs pending work so the download is queued before its request is looked up by id.
        phone.step();

        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request request = shadowOf(dm).getRequest(DownloadAppUtils.downloadUpdateApkId);
        assertEquals("http://" + server.getAddress() + "/SHERP_SQCLOUDWEB/supfeelcpm.apk", shadowOf(request).getUri().toString());
        return request;
    }

    private void assertInstallerOpened() {
        // The installer intent is expected to be the last one the app sent out.
        Intent install = phone.outside.get(phone.outside.size() - 1);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.quadaro.cpm.fileprovider", install.getData().getAuthority());
        assertEquals("app-shwzc-1.0.0.apk", install.getData().getLastPathSegment());
    }

    @Test
    public void forcedUpdateQueuesTheApkAndTheCompletedDownloadIsInstalledThroughTheFileProvider() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DownloadManager.Request request = acceptForcedUpdate();

        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // This broadcast has no EXTRA_DOWNLOAD_ID, while DownloadAppUtils still holds the id and
        // path set during acceptForcedUpdate.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        phone.step();
        assertInstallerOpened();
    }

    @Test
    public void downloadFinishedAfterTheAppProcessWasKilledIsStillInstalled() throws Exception {
        DownloadManager.Request request = acceptForcedUpdate();
        // Saved before the reset below, since the broadcast must then carry it.
        long id = DownloadAppUtils.downloadUpdateApkId;
        // A new process starts with the class's statics at their defaults.
        DownloadAppUtils.downloadUpdateApkId = -1;
        DownloadAppUtils.downloadUpdateApkFilePath = null;
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        phone.step();
        assertInstallerOpened();
    }
}
