/*
 * Checks that launching the app starts WelcomeActivity, which retries an unreachable server every
 * two seconds and, two seconds after its fourth failed check, shows a network-down dialog. The
 * server address is set to a local port on which nothing listens, so each connection is refused.
 * The clock is moved only by hand on the main looper, so each retry is timed to the millisecond.
 */
package com.quadaro.cpm.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.quadaro.cpm.AppTest;
import com.quadaro.cpm.R;
import com.quadaro.cpm.login.activity.WelcomeActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.time.Duration;

public class WelcomeStartTest extends AppTest {

    @Test
    public void launcherStartsWelcomeAndRetriesAnUnreachableServerEvery2sUntilNetworkDown() throws Exception {
        // Binding to port 0 yields a free port, and closing the socket leaves nothing listening
        // there.
        try (ServerSocket free = new ServerSocket(0)) {
            System.setProperty("cpm.server", "127.0.0.1:" + free.getLocalPort());
        }
        // Frames would move the clock 15 ms at a moment set by how fast the refused connect returns;
        // with no frame delay only this test moves it, so the 2 s retry is timed exactly.
        ShadowChoreographer.setFrameDelay(Duration.ZERO);
        WelcomeActivity activity = (WelcomeActivity) phone.launch();
        // count is read from the activity as the number of failed checks so far.
        phone.waitFor("first failed check", () -> activity.count == 1);
        assertEquals("服务器连接中，请耐心等待.....", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.tv_dialog));

        for (int retry = 2; retry <= 4; retry++) {
            // After 1999 ms the retry is just short of due, so the count must not have changed
            // yet.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
            phone.step();
            assertEquals(retry - 1, activity.count);
            // The last millisecond makes the retry due; the wait then covers the refused connect
            // returning.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            int expected = retry;
            phone.waitFor("retry " + retry, () -> activity.count == expected);
        }
        // Two more seconds after the fourth failure must bring up the network-down AlertDialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        phone.waitFor("network down dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("网络不通，请检查VPN通道！", dialogMessage());
    }
}
