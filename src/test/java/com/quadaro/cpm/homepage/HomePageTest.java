/*
 * Drives HomePageActivity under Robolectric through its four bottom tabs, its home and news web
 * pages, the JavaScript bridge those pages call, full-screen video, recreation and the Back key.
 * Most tests take the activity from the shared home() setup, act on it by a click or a bridge
 * call, and call phone.step() before checking the result. Small helpers find the fragment in
 * main_container and its WebView, and check tab highlighting and the visibility of the two bars.
 * assertNoUniversalOrMixedAccess is package-visible so Html5AndAreaTest can reuse it.
 */
package com.quadaro.cpm.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadaro.cpm.AppTest;
import com.quadaro.cpm.R;
import com.quadaro.cpm.homepage.activity.HomePageActivity;
import com.quadaro.cpm.homepage.fragment.ApplicationFragment;
import com.quadaro.cpm.homepage.fragment.IndexFragment;
import com.quadaro.cpm.homepage.fragment.MyFragment;
import com.quadaro.cpm.homepage.fragment.SocialFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;

/** Job 6 (tabs, bars, Back) and job 7 (home and news pages, full-screen video). */
public class HomePageTest extends AppTest {
    /**
     * Returns whatever fragment currently occupies main_container; if none has been added this is
     * null, and page() would then throw.
     */
    private static Fragment shown(HomePageActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /**
     * Expects the shown fragment's view to hold main_index_wv; both the index tab and the social
     * tab are read through it in the tests below.
     */
    private static WebView page(HomePageActivity home) {
        return shown(home).getView().findViewById(R.id.main_index_wv);
    }

    private static void assertLit(HomePageActivity home, String lit) {
        // Each pair is the id suffix and the mipmap name part; they differ only for the
        // application tab, whose ids use "application" but whose icons use "app", so a lit
        // iv_application expects tab_app_after.
        String[][] tabs = {{"index", "index"}, {"application", "app"}, {"social", "social"}, {"my", "my"}};
        for (String[] tab : tabs) {
            boolean on = tab[0].equals(lit);
            // Ids are resolved by name at run time, so a renamed layout id gives 0, findViewById
            // returns null, and the test fails with a NullPointerException rather than an
            // assertion.
            ImageView icon = home.findViewById(home.getResources().getIdentifier("iv_" + tab[0], "id", home.getPackageName()));
            TextView label = home.findViewById(home.getResources().getIdentifier("tv_" + tab[0], "id", home.getPackageName()));
            int mipmap = home.getResources().getIdentifier("tab_" + tab[1] + (on ? "_after" : "_before"), "mipmap", home.getPackageName());
            // Robolectric records the resource each drawable was created from, so the icon is
            // compared by resource id, with the tab name as the failure message.
            assertEquals(tab[0], mipmap, shadowOf(icon.getDrawable()).getCreatedFromResId());
            // Only the lit tab's label is red; every other label must be white.
            assertEquals(tab[0], on ? Color.RED : Color.WHITE, label.getCurrentTextColor());
        }
    }

    private static void assertBars(HomePageActivity home, int visibility) {
        // The bottom bar and the toolbar are always expected to share one visibility.
        assertEquals(visibility, home.findViewById(R.id.ll_bottom).getVisibility());
        assertEquals(visibility, home.findViewById(R.id.toolbar).getVisibility());
    }

    /** File pages may not read other origins, and https pages load no plain-http content. */
    static void assertNoUniversalOrMixedAccess(WebView webView) {
        assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
    }

    /** The bridge object that the page reaches as "android". */
    private static void callPage(WebView webView, String method, String arg) throws Exception {
        // The method is looked up by reflection with a single String parameter, so the bridge's
        // own type is never needed here; a changed signature fails with NoSuchMethodException.
        Object android = shadowOf(webView).getJavascriptInterface("android");
        Method m = android.getClass().getMethod(method, String.class);
        m.invoke(android, arg);
    }

    @Test
    public void tabsSwapTheirFragmentAndLightOnlyTheirOwnIconAndLabel() throws Exception {
        HomePageActivity home = home();
        // This first step lets the initial fragment attach before it is checked.
        phone.step();
        assertTrue(shown(home) instanceof IndexFragment);
        // Clicks alternate between icon views and label views, so both halves of the tabs are
        // tried as click targets.
        home.findViewById(R.id.iv_application).performClick();
        phone.step();
        assertTrue(shown(home) instanceof ApplicationFragment);
        assertLit(home, "application");
        home.findViewById(R.id.tv_social).performClick();
        phone.step();
        assertTrue(shown(home) instanceof SocialFragment);
        assertLit(home, "social");
        home.findViewById(R.id.iv_my).performClick();
        phone.step();
        assertTrue(shown(home) instanceof MyFragment);
        assertLit(home, "my");
        home.findViewById(R.id.tv_index).performClick();
        phone.step();
        assertTrue(shown(home) instanceof IndexFragment);
        assertLit(home, "index");
    }

    @Test
    public void homePageLoadsWithTokenAndPhoneAndItsBridgeHidesAndShowsTheBars() throws Exception {
        HomePageActivity home = home();
        phone.step();
        String url = shadowOf(page(home)).getLastLoadedUrl();
        // Only the prefix up to random= is compared, so the random value itself may be anything.
        assertTrue(url, url.startsWith("http://" + server.getAddress() + "/SHERP_SQCLOUDWEB/homepage.html?appflag=android&token="
                + token + "&logincellphone=13900000002&random="));
        assertNoUniversalOrMixedAccess(page(home));
        // "1" hides both bars and "0" shows them again.
        callPage(page(home), "bottomTitleVisibility", "1");
        phone.step();
        assertBars(home, View.GONE);
        callPage(page(home), "bottomTitleVisibility", "0");
        phone.step();
        assertBars(home, View.VISIBLE);
    }

    @Test
    public void newsPagesFullScreenVideoTakesTheScreenAndGivesItBack() throws Exception {
        HomePageActivity home = home();
        home.findViewById(R.id.tv_social).performClick();
        phone.step();
        WebView webView = page(home);
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("http://" + server.getAddress()
                + "/SHERP_SQCLOUDWEB/zx.html?appflag=android&token=" + token + "&logincellphone=13900000002"));
        assertNoUniversalOrMixedAccess(webView);
        View container = shown(home).getView().findViewById(R.id.flVideoContainer);
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        View video = new View(home);
        // Calls the chrome client directly, as WebView would when a page's video enters full
        // screen, with a plain view and a callback that does nothing.
        chrome.onShowCustomView(video, () -> { });
        phone.step();
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(View.VISIBLE, container.getVisibility());
        // The video view must become the container's first child.
        assertEquals(video, ((android.view.ViewGroup) container).getChildAt(0));
        assertBars(home, View.GONE);

        // Hiding must undo each change: page visible, container gone, bars back.
        chrome.onHideCustomView();
        phone.step();
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, container.getVisibility());
        assertBars(home, View.VISIBLE);
    }

    @Test
    public void recreatedHomeHoldsOneHomePageWhoseBridgeStillHidesTheBars() throws Exception {
        signIn("13900000002");
        // Built through a controller instead of home() so that recreate() can be called on it.
        ActivityController<HomePageActivity> controller = Robolectric.buildActivity(HomePageActivity.class).setup();
        controller.recreate();
        phone.step();
        HomePageActivity home = controller.get();
        // Exactly one fragment after recreation; a second home page added over the restored one
        // would make this 2.
        assertEquals(1, home.getSupportFragmentManager().getFragments().size());
        // The recreated page's bridge must still reach the new activity's bars.
        callPage(page(home), "bottomTitleVisibility", "1");
        phone.step();
        assertBars(home, View.GONE);
        // The controller built here is taken through pause, stop and destroy at the end.
        controller.pause().stop().destroy();
    }

    @Test
    public void backSendsTheAppToTheBackground() throws Exception {
        HomePageActivity home = home();
        // onKeyDown must report the key as handled and move the task to the back without finishing
        // the activity.
        assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(shadowOf(home).isTaskMovedToBack());
        assertEquals(false, home.isFinishing());
    }
}
