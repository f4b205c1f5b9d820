/*
 * Drives registration from the login screen. Each test opens RegisterActivity, fills its EditTexts
 * through set and reads the phone-number icon through mark. It then checks toasts, the next screen
 * and the saved preferences. One test takes a free number through a rejected code and then the
 * code that server.sms recorded; the other types a taken number and expects the error icon and a
 * refused code request.
 */
package com.quadaro.cpm.register;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.quadaro.cpm.AppTest;
import com.quadaro.cpm.R;
import com.quadaro.cpm.homepage.activity.HomePageActivity;
import com.quadaro.cpm.login.activity.LoginActivity;
import com.quadaro.cpm.register.activity.RegisterActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Job 4: registration from the login screen. */
public class RegisterTest extends AppTest {

    private static void set(RegisterActivity r, int id, String text) {
        ((EditText) r.findViewById(id)).setText(text);
    }

    /**
     * Gives the resource id that the drawable now on img_phone was created from, so a test can
     * compare it with R.mipmap ids.
     */
    private static int mark(RegisterActivity r) {
        return shadowOf(((ImageView) r.findViewById(R.id.img_phone)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void freePhoneIsMarkedCodeSentAndRegisteringOpensHome() throws Exception {
        phone.launch();
        tap(waitForScreen(LoginActivity.class), "注册账号");
        RegisterActivity register = waitForScreen(RegisterActivity.class);
        set(register, R.id.et_phone, "13711112222");
        // The icon changes only after the number has been checked, so the test polls until it
        // shows public_yes instead of reading it once.
        phone.waitFor("phone mark", () -> mark(register) == R.mipmap.public_yes);

        Button send = register.findViewById(R.id.btn_verification);
        send.performClick();
        waitForToast("验证码发送成功！");
        set(register, R.id.et_verificationcode, "12345");
        set(register, R.id.et_username, "赵六");
        set(register, R.id.et_idcode, "110101199202023456");
        register.findViewById(R.id.btn_register).performClick();
        // The toast is read right after the click with no wait, so the code's format check has to
        // run on the click itself.
        assertEquals("验证码格式错误！", ShadowToast.getTextOfLatestToast());

        set(register, R.id.et_verificationcode, server.sms.get("13711112222"));
        register.findViewById(R.id.btn_register).performClick();
        waitForScreen(HomePageActivity.class);
        assertEquals("赵六", prefs().getString("username", null));
        assertEquals(3, prefs().getInt("userno", 0));
        assertEquals("13711112222", prefs().getString("cellphone", null));
    }

    @Test
    public void registeredPhoneKeepsTheErrorMarkAndBlocksTheCode() throws Exception {
        phone.launch();
        // Calls the login screen's click handler directly with a null View, reaching the same
        // screen as the tap in the first test.
        waitForScreen(LoginActivity.class).registerView(null);
        RegisterActivity register = waitForScreen(RegisterActivity.class);
        set(register, R.id.et_phone, "13900000002");
        waitForToast("该手机号已注册！");
        assertEquals(R.mipmap.public_error, mark(register));
        register.findViewById(R.id.btn_verification).performClick();
        assertEquals("您填写的手机号已存在或格式错误！", ShadowToast.getTextOfLatestToast());
    }
}
