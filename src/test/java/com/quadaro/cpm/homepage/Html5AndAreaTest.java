/*
 * Covers two features reached from the home screen: a server page in Html5Activity that closes its
 * own activity through the JavaScript bridge, and SelectAreaPop, which loads areas from the test
 * server and hands the chosen one to a callback. The bridge is taken from Robolectric's record of
 * the WebView's JavaScript interfaces and invoked by reflection. The area tests wait on the
 * adapter's item count or on a toast before they check anything.
 */
package com.quadaro.cpm.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;

import com.quadaro.cpm.AppTest;
import com.quadaro.cpm.R;
import com.quadaro.cpm.homepage.activity.HomePageActivity;
import com.quadaro.cpm.homepage.activity.Html5Activity;
import com.quadaro.cpm.homepage.bean.Cpm_Jmq;
import com.quadaro.cpm.homepage.view.SelectAreaPop;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Job 10 (a server page in Html5Activity closes itself) and job 13 (the area picker). */
public class Html5AndAreaTest extends AppTest {
    @Test
    public void pagesAndroidFinishClosesHtml5Activity() throws Exception {
        HomePageActivity home = home();
        home.findViewById(R.id.tv_my).performClick();
        phone.step();
        // On the My tab, ll_jg opens Html5Activity.
        home.findViewById(R.id.ll_jg).performClick();
        Html5Activity html5 = waitForScreen(Html5Activity.class);
        HomePageTest.assertNoUniversalOrMixedAccess(html5.findViewById(R.id.main_index_wv));
        Object android = shadowOf((WebView) html5.findViewById(R.id.main_index_wv)).getJavascriptInterface("android");
        // Here finish takes no arguments, unlike bottomTitleVisibility in HomePageTest.
        android.getClass().getMethod("finish").invoke(android);
        phone.step();
        assertTrue(html5.isFinishing());
        // Once the page is closed, the home activity must be the current screen again.
        assertEquals(home, phone.current());
    }

    private static RecyclerView rows(SelectAreaPop pop) {
        RecyclerView rv = pop.getContentView().findViewById(R.id.rv_area);
        // A RecyclerView creates no child rows until it is measured and laid out, so a phone-sized
        // 1080x1920 box is used to make both rows exist as children.
        rv.measure(0, 0);
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    @Test
    public void pickerListsTheAreasAndHandsThePickedOneToItsCallback() throws Exception {
        HomePageActivity home = home();
        List<Cpm_Jmq> picked = new ArrayList<>();
        // The callback is the list's add method, so every pick is recorded in order.
        SelectAreaPop pop = new SelectAreaPop(home, picked::add);
        pop.show(home.getWindow().getDecorView());
        pop.loadArea("13900000002", token);
        // Two rows is what the test server returns for this account.
        phone.waitFor("areas", () -> pop.getContentView().<RecyclerView>findViewById(R.id.rv_area).getAdapter().getItemCount() == 2);
        RecyclerView rv = rows(pop);
        assertEquals("阳光小区(阳光物业)", text(rv.getChildAt(0), R.id.tv_name));
        assertEquals("绿洲花园(绿洲物业)", text(rv.getChildAt(1), R.id.tv_name));
        // Clicking the second row must pass its code to the callback and dismiss the pop.
        rv.getChildAt(1).performClick();
        assertEquals(1, picked.size());
        assertEquals("JMQ002", picked.get(0).getJmqcode());
        assertFalse(pop.isShowing());
    }

    @Test
    public void pickerShowsTheServersMessageForARefusedToken() throws Exception {
        HomePageActivity home = home();
        SelectAreaPop pop = new SelectAreaPop(home, jmq -> { });
        // A token the server does not know makes it refuse, and the toast must show the refusal
        // text.
        pop.loadArea("13900000002", "not-a-token");
        phone.waitFor("refusal", () -> "登录已失效，请重新登录！".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal the adapter stays empty.
        assertEquals(0, pop.getContentView().<RecyclerView>findViewById(R.id.rv_area).getAdapter().getItemCount());
    }
}
