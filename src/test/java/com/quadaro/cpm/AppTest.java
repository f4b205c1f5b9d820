package com.quadaro.cpm;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.quadaro.cpm.homepage.activity.HomePageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import sherp.Phone;
import sherp.StubServer;

/** The app on its host, with the server's stand-in on 127.0.0.1 and the setting pointing at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StubServer server;
    protected final Phone phone = new Phone();
    protected String token;

    @Before
    public void startServer() throws Exception {
        server = new StubServer(0);
        System.setProperty("cpm.server", server.getAddress());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void stopServer() {
        phone.close();
        server.stop();
    }

    protected static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("pubinfo", Context.MODE_PRIVATE);
    }

    /** Saves a live token for the account, as an earlier login would have. */
    protected String signIn(String cellphone) {
        String token = server.issueToken(cellphone);
        prefs().edit().putString("verify_token", token).putString("cellphone", cellphone).commit();
        return token;
    }

    /** Starts the app with a saved live token, so that it lands on the home page. */
    protected HomePageActivity home() throws Exception {
        token = signIn("13900000002");
        phone.launch();
        return waitForScreen(HomePageActivity.class);
    }

    protected <T extends Activity> T waitForScreen(Class<T> screen) {
        phone.waitFor(screen.getSimpleName(), () -> screen.isInstance(phone.current()));
        return screen.cast(phone.current());
    }

    protected void waitForToast(String text) {
        phone.waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps the view that shows this text, as a finger would. */
    protected static void tap(Activity activity, String label) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        if (found.isEmpty()) {
            throw new AssertionError("nothing shows " + label);
        }
        found.get(0).performClick();
    }

    /** The showing dialog's message text. */
    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? text(dialog.getWindow().getDecorView(), android.R.id.message) : null;
    }
}
