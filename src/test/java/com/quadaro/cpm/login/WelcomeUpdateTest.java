/*
 * Tests the app's start-up: the once-a-day version check, forced and optional update prompts, and
 * login with a saved token. Each test sets server.version or saved prefs before phone.launch(),
 * then waits for a screen or for waitForUpdateDialog(). That helper waits until the latest dialog
 * is a shown AlertDialog with a message, so a dialog without one does not end the wait.
 */
package com.quadaro.cpm.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.quadaro.cpm.AppTest;
import com.quadaro.cpm.homepage.activity.HomePageActivity;
import com.quadaro.cpm.login.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 1 (start: version check, update prompts) and job 2 (token login). */
public class WelcomeUpdateTest extends AppTest {

    private AlertDialog waitForUpdateDialog() {
        phone.waitFor("update dialog", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && d.isShowing() && dialogMessage() != null;
        });
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void withoutSavedTokenStartLandsOnLoginAndStoresTheVersionOncePerDay() throws Exception {
        phone.launch();
        waitForScreen(LoginActivity.class);
        // Any non-zero date shows the check was saved; versionno 1 is what the unchanged test
        // server reports.
        assertNotEquals(0L, prefs().getLong("CheckUpdateDate", 0));
        assertEquals(1, prefs().getInt("versionno", 0));

        // The same day the stored record is used: a newer forced version is not asked for.
        server.version.addProperty("versionno", 5);
        server.version.addProperty("updflag", "1");
        // A second launch on the same day.
        phone.launch();
        // settle leaves time for a prompt to appear, so its absence means something.
        phone.settle(1500);
        assertEquals(LoginActivity.class, phone.current().getClass());
        assertNull(dialogMessage());
    }

    @Test
    public void newerForcedVersionShowsTheServersTextWithOnlyConfirm() throws Exception {
        server.version.addProperty("versionno", 2);
        server.version.addProperty("updflag", "1");
        server.version.addProperty("updconext", "必须升级到新版本");
        phone.launch();
        AlertDialog dialog = waitForUpdateDialog();
        assertEquals("必须升级到新版本", dialogMessage());
        // A forced update hides the negative button, leaving only confirm.
        assertEquals(android.view.View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        // The forced flag is saved as well.
        assertEquals("1", prefs().getString("updflag", null));
    }

    @Test
    public void newerOptionalVersionsNoGoesOnToTokenLogin() throws Exception {
        server.version.addProperty("versionno", 2);
        signIn("13900000002");
        phone.launch();
        // Declining an optional update must carry on to the token login.
        waitForUpdateDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitForScreen(HomePageActivity.class);
    }

    @Test
    public void liveTokenOpensHomeAndRefreshesTheSavedProfile() throws Exception {
        signIn("13900000002");
        // The name is changed on the server, so the saved name shows whether the profile was
        // fetched again at start.
        server.accounts.get("13900000002").addProperty("username", "王芳芳");
        phone.launch();
        waitForScreen(HomePageActivity.class);
        assertEquals("王芳芳", prefs().getString("username", null));
        // userno 2 is the server's number for this account.
        assertEquals(2, prefs().getInt("userno", 0));
    }

    @Test
    public void refusedTokenOpensLogin() throws Exception {
        // A token the server does not know, saved together with a phone number.
        prefs().edit().putString("verify_token", "expired").putString("cellphone", "13900000002").commit();
        phone.launch();
        waitForScreen(LoginActivity.class);
    }
}
