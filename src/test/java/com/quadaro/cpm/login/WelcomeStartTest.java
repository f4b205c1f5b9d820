package com.quadaro.cpm.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.quadaro.cpm.Wait;
import com.quadaro.cpm.login.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WelcomeStartTest {

    @Test
    public void launcherStartsWelcomeAndRetriesAnUnreachableServerUntilNetworkDown() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        System.setProperty("cpm.server", "127.0.0.1:" + port);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.quadaro.cpm");
        assertNotNull(launch);
        assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());

        WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        Wait.until("first failed check", () -> activity.count == 1);
        TextView waiting = ShadowDialog.getLatestDialog().findViewById(com.quadaro.cpm.R.id.tv_dialog);
        assertEquals("服务器连接中，请耐心等待.....", waiting.getText().toString());

        for (int retry = 2; retry <= 4; retry++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            int expected = retry;
            Wait.until("retry " + retry, () -> activity.count == expected);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Wait.until("network down dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog down = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(down.isShowing());
        TextView message = down.findViewById(android.R.id.message);
        assertEquals("网络不通，请检查VPN通道！", message.getText().toString());
    }
}
