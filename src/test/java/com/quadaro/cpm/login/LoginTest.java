/*
 * Exercises LoginActivity's SMS-code login against the test server: sending a code with a
 * countdown, the refusal messages, an unreadable reply, the fixed test account and the
 * privacy-policy link. login() launches the app and waits for the login screen, and type() fills
 * the phone and code fields. Some tests click buttons; others call send_verificationcodeView and
 * loginView directly, passing the send button as the view.
 */
package com.quadaro.cpm.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;

import com.quadaro.cpm.AppTest;
import com.quadaro.cpm.R;
import com.quadaro.cpm.homepage.activity.HomePageActivity;
import com.quadaro.cpm.login.activity.LoginActivity;
import com.quadaro.cpm.my.activity.SecretActivity;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Job 3: SMS-code login, and job 5 reached from the login screen. */
public class LoginTest extends AppTest {

    private LoginActivity login() throws Exception {
        phone.launch();
        return waitForScreen(LoginActivity.class);
    }

    private static void type(LoginActivity login, String cellphone, String code) {
        ((EditText) login.findViewById(R.id.tv_acccode)).setText(cellphone);
        ((EditText) login.findViewById(R.id.tv_password)).setText(code);
    }

    @Test
    public void codeIsSentWithCountdownThenLoginOpensHomeAndSavesTheProfile() throws Exception {
        LoginActivity login = login();
        Button send = login.findViewById(R.id.btn__verification);
        type(login, "13900000002", "");
        send.performClick();
        // The button is disabled as soon as it is pressed, before any reply.
        assertFalse(send.isEnabled());
        waitForToast("验证码发送成功！");
        // The label reaching "59" shows the countdown has begun.
        phone.waitFor("countdown", () -> "59".equals(send.getText().toString()));

        // The code the test server stored for this number is typed back in.
        type(login, "13900000002", server.sms.get("13900000002"));
        ((android.widget.CheckBox) login.findViewById(R.id.cb_yszc)).setChecked(true);
        // Login goes ahead only with the policy box ticked, as the next test checks.
        tap(login, "登录");
        waitForScreen(HomePageActivity.class);
        assertEquals("王芳", prefs().getString("username", null));
        assertEquals("13900000002", prefs().getString("cellphone", null));
        assertEquals("1", prefs().getString("readyszc", null));
        assertEquals("13900000002", server.accounts.get("13900000002").get("cellphone").getAsString());
        // Any non-empty saved token is accepted.
        assertTrue(prefs().getString("verify_token", "").length() > 0);
    }

    @Test
    public void emptyFieldsUnacceptedPolicyAndWrongCodeAreRefused() throws Exception {
        LoginActivity login = login();
        Button send = login.findViewById(R.id.btn__verification);
        // The refusals are checked in turn: empty phone, empty code, unticked policy, then a wrong
        // code that only the server can reject.
        type(login, "", "");
        login.send_verificationcodeView(send);
        assertEquals("请填写手机号！", ShadowToast.getTextOfLatestToast());

        type(login, "13900000002", "");
        login.loginView(send);
        assertEquals("请输入验证码！", ShadowToast.getTextOfLatestToast());

        type(login, "13900000002", "123456");
        login.loginView(send);
        assertEquals("请阅读隐私政策！", ShadowToast.getTextOfLatestToast());

        ((android.widget.CheckBox) login.findViewById(R.id.cb_yszc)).setChecked(true);
        login.loginView(send);
        // A wrong code is refused by the server, so the toast is waited for; the screen stays and
        // no token is saved.
        waitForToast("验证码错误！");
        assertEquals(LoginActivity.class, phone.current().getClass());
        assertNull(prefs().getString("verify_token", null));
    }

    @Test
    public void unreadableReplyToTheCodeRequestLetsTheCodeBeAskedForAgain() throws Exception {
        LoginActivity login = login();
        // A Wi-Fi login page answers in the server's place.
        HttpServer portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers every path with status 200 and an HTML page, so the reply is readable HTTP but
        // not the data the app expects.
        portal.createContext("/", exchange -> {
            byte[] page = "<html><body>Wi-Fi login</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        portal.start();
        // cpm.server points the app at this local server; port 0 let the system choose a free
        // port.
        System.setProperty("cpm.server", "127.0.0.1:" + portal.getAddress().getPort());
        try {
            Button send = login.findViewById(R.id.btn__verification);
            type(login, "13900000002", "");
            // The toast count is taken before the click, so the wait ends on any new toast,
            // whatever its text.
            int toasts = ShadowToast.shownToastCount();
            send.performClick();
            assertFalse(send.isEnabled());
            phone.waitFor("reply", () -> ShadowToast.shownToastCount() > toasts);
            // After the unreadable reply the button is enabled again, so the code can be asked for
            // once more.
            assertTrue(send.isEnabled());
        } finally {
            // Stopped in finally so a failed assertion still frees the port.
            portal.stop(0);
        }
    }

    @Test
    public void testNumberIsAnsweredOnTheSpotAndLogsInWithItsFixedCode() throws Exception {
        LoginActivity login = login();
        Button send = login.findViewById(R.id.btn__verification);
        type(login, "13688888888", "");
        send.performClick();
        // The test number is answered on the phone: the server stores no code for it and the
        // button stays enabled.
        assertEquals("测试账号，无需发送，请输入999999！", ShadowToast.getTextOfLatestToast());
        assertTrue(send.isEnabled());
        assertNull(server.sms.get("13688888888"));

        type(login, "13688888888", "999999");
        ((android.widget.CheckBox) login.findViewById(R.id.cb_yszc)).setChecked(true);
        login.loginView(send);
        waitForScreen(HomePageActivity.class);
    }

    @Test
    public void policyLinkOpensThePolicyPageOnTheServer() throws Exception {
        LoginActivity login = login();
        login.findViewById(R.id.tv_yszc).performClick();
        SecretActivity secret = waitForScreen(SecretActivity.class);
        String url = Shadows.shadowOf((android.webkit.WebView) secret.findViewById(R.id.wv_webview)).getLastLoadedUrl();
        // The page must be secret.html with appflag=android, and the toolbar must carry the policy
        // title.
        assertTrue(url, url.startsWith("http://" + server.getAddress() + "/SHERP_SQCLOUDWEB/secret.html?appflag=android"));
        assertEquals("隐私政策", text(secret.getWindow().getDecorView(), R.id.toolbar_tv));
    }
}
