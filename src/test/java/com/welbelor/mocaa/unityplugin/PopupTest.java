/*
 * Robolectric tests of the SDK's popup screens, reached through MocaaPluginUnity's static show
 * methods for notice, event, CS, FAQ, post box, banners and coupons. Each test seeds host.server's
 * content with page urls or banners, initialises the SDK and calls a show method. PopupScreens
 * then starts the host and browser activities Android was asked for and closes them. Answers reach
 * Unity as UnityPlayer messages, which the tests wait for by method name. The requests host.server
 * served are checked for headers and banner logs.
 */
package com.welbelor.mocaa.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.unity3d.player.UnityPlayer;
import com.welbelor.mocaa.MocaaSDK;
import com.welbelor.mocaa.R;
import com.welbelor.mocaa.ui.InAppBrowserActivity;
import com.welbelor.standin.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PopupTest {
    /**
     * Base of every seeded page url. Each key's url is this prefix followed by the key, so a
     * loaded url shows which key it came from.
     */
    private static final String kPAGES = "https://pages.example/";
    private UnityHost host;

    @Before
    public void setUp() throws Exception {
        host = new UnityHost();
        // Seeded before launch. Tests that need a different url override one key after setUp but
        // before start().
        for (String key : new String[] {"notice_url", "event_url", "cs_url", "faq_url", "post_url", "coupon_url"}) {
            host.server.content.url(key, kPAGES + key);
        }
        host.launch();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private void start() throws Exception {
        host.initialize(UnityHost.config("SERVER_ALPHA", "KR"));
    }

    /**
     * Drains the main looper first so messages posted on it are recorded, then matches the method
     * name held in each message's second slot.
     */
    private static boolean received(String method) {
        ShadowLooper.idleMainLooper();
        return UnityPlayer.messages.stream().anyMatch(message -> message[1].equals(method));
    }

    /**
     * Checks the headers the browser's WebView loaded with: the service code, the plugin's UUID,
     * and the Authorization value of the /contents/start request reused under its own name. It
     * also checks a URL-encoded account number that decrypts to an empty string here, the store
     * type, and that a pin id is present.
     */
    private void assertSdkHeaders(WebView web) throws Exception {
        Map<String, String> headers = shadowOf(web).getLastAdditionalHttpHeaders();
        assertEquals(UnityHost.SERVICE_CODE, headers.get("X-WELBELOR-ServiceCode"));
        assertEquals(MocaaPluginUnity.getUUID(), headers.get("X-WELBELOR-UUID"));
        assertEquals(host.server.served("/contents/start").get(0).header("Authorization"),
                headers.get("X-WELBELOR-Authorization"));
        assertEquals("", StandInServer.decrypt(URLDecoder.decode(headers.get("X-WELBELOR-GameAccountNo"), "UTF-8")));
        assertEquals("playstore", headers.get("X-WELBELOR-StoreType"));
        assertTrue(headers.containsKey("X-WELBELOR-PinId"));
    }

    @Test
    public void eachPopupOpensItsStartUrlWithTheSdkHeadersAndAnswersWhenClosed() throws Exception {
        start();
        // Each row pairs a url key with the suffix of its Unity callback, in the same order as the
        // show methods below.
        String[][] popups = {{"notice_url", "ShowNotice"}, {"event_url", "ShowEvent"}, {"cs_url", "ShowCS"},
                {"faq_url", "ShowFAQ"}, {"post_url", "ShowPostBox"}};
        Runnable[] shows = {MocaaPluginUnity::showNotice, MocaaPluginUnity::showEvent, MocaaPluginUnity::showCS,
                MocaaPluginUnity::showFAQ, MocaaPluginUnity::showPostBox};

        for (int i = 0; i < shows.length; i++) {
            shows[i].run();
            PopupScreens screens = PopupScreens.open(host.activity());
            // The host activity's theme must make its window translucent.
            TypedArray theme = screens.host().obtainStyledAttributes(new int[] {android.R.attr.windowIsTranslucent});
            assertTrue(theme.getBoolean(0, false));
            WebView web = PopupScreens.webView(screens.nextBrowser());
            assertEquals(kPAGES + popups[i][0], shadowOf(web).getLastLoadedUrl());
            assertSdkHeaders(web);
            // No answer may arrive while the browser is open; it comes only after closeBrowser.
            assertFalse(received("ReceivedCallBack" + popups[i][1]));

            screens.closeBrowser();
            // For these five popups the callback carries an empty string.
            assertEquals("", UnityHost.await("ReceivedCallBack" + popups[i][1]));
        }
    }

    @Test
    public void aUrlTheStartResponseLeftEmptyAnswersAtOnce() throws Exception {
        // An empty cs_url makes showCS answer at once without starting any activity.
        host.server.content.url("cs_url", "");
        start();

        MocaaPluginUnity.showCS();

        assertEquals("", UnityHost.await("ReceivedCallBackShowCS"));
        assertNull(shadowOf(host.activity()).getNextStartedActivity());
    }

    @Test
    public void neverOpenAgainKeepsTheEventClosed() throws Exception {
        host.server.content.url("event_url", kPAGES + "event-never");
        start();
        // With both open options true, the browser shows both the never and the today checkbox, as
        // asserted below.
        MocaaPluginUnity.showEventWithOpenOptions(true, true);
        PopupScreens screens = PopupScreens.open(host.activity());
        InAppBrowserActivity browser = screens.nextBrowser();
        CheckBox never = browser.findViewById(R.id.chkDontOpenNaver);
        assertEquals(View.VISIBLE, never.getVisibility());
        assertEquals(View.VISIBLE, browser.findViewById(R.id.chkDontOpenToday).getVisibility());

        // Ticking never and closing means the next showEvent still starts a HostActivity, but with
        // no browser pending and an immediate empty answer.
        never.performClick();
        screens.closeBrowser();
        UnityHost.await("ReceivedCallBackShowEvent");
        MocaaPluginUnity.showEvent();

        assertEquals(0, PopupScreens.open(host.activity()).pending());
        assertEquals("", UnityHost.await("ReceivedCallBackShowEvent"));
    }

    @Test
    public void notTodayKeepsTheEventClosedToday() throws Exception {
        host.server.content.url("event_url", kPAGES + "event-today");
        start();
        MocaaPluginUnity.showEventWithOpenOptions(true, true);
        PopupScreens screens = PopupScreens.open(host.activity());
        ((CheckBox) screens.nextBrowser().findViewById(R.id.chkDontOpenToday)).performClick();
        screens.closeBrowser();
        UnityHost.await("ReceivedCallBackShowEvent");

        MocaaPluginUnity.showEvent();
        assertEquals(0, PopupScreens.open(host.activity()).pending());
        assertEquals("", UnityHost.await("ReceivedCallBackShowEvent"));
    }

    @Test
    public void bannersOpenByPriorityWithViewAndCloseLogsSkippingThoseNotToOpen() throws Exception {
        // Banners open in descending order of the last argument, so 5, 3, 1 gives high, mid, low.
        // BN-MID is the only one with the flag true, and it is the only one missing from the
        // second round, after the loop ticked never where it was visible.
        host.server.content
                .banner(11, "BN-LOW", "BNT002", "low", "https://banners.example/low", false, 1)
                .banner(12, "BN-HIGH", "BNT001", "high", "https://banners.example/high", false, 5)
                .banner(13, "BN-MID", "BNT002", "mid", "https://banners.example/mid", true, 3);
        start();
        MocaaPluginUnity.showBanner();
        PopupScreens screens = PopupScreens.open(host.activity());
        List<String> opened = new ArrayList<>();
        // Each banner is its own browser in one host, started earliest first. The callback is
        // expected only after the last one closes.
        while (screens.pending() > 0) {
            assertFalse(received("ReceivedCallBackShowBanner"));
            InAppBrowserActivity browser = screens.nextBrowser();
            WebView web = PopupScreens.webView(browser);
            opened.add(shadowOf(web).getLastLoadedUrl());
            assertSdkHeaders(web);
            // onPageFinished is fired twice, yet each banner logs one view, as the six sorted logs
            // below show.
            shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
            shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
            CheckBox never = browser.findViewById(R.id.chkDontOpenNaver);
            if (never.getVisibility() == View.VISIBLE) {
                never.performClick();
            }
            screens.closeBrowser();
        }
        assertEquals("", UnityHost.await("ReceivedCallBackShowBanner"));
        assertEquals(Arrays.asList("https://banners.example/high", "https://banners.example/mid",
                "https://banners.example/low"), opened);
        // Logs may arrive after the callback, so the test waits for at least six: a view and a
        // close for each of three banners.
        UnityHost.waitUntil(() -> host.server.served("/log/platform").size() >= 6);
        List<String> logs = new ArrayList<>();
        for (StandInServer.Call call : host.server.served("/log/platform")) {
            JSONObject content = call.body.getJSONObject("content");
            logs.add(content.getInt("banner_id") + content.getString("banner_code") + " " + content.getString("event_type"));
        }
        // Sorted because the order in which logs reach the server is not fixed. The sorted list
        // pairs close and view per banner id.
        logs.sort(null);
        assertEquals(Arrays.asList("11BN-LOW close", "11BN-LOW view", "12BN-HIGH close", "12BN-HIGH view",
                "13BN-MID close", "13BN-MID view"), logs);

        MocaaPluginUnity.showBanner();
        screens = PopupScreens.open(host.activity());
        // BN-MID, ticked never in the first round, is left out. The remaining two still open by
        // priority.
        assertEquals(2, screens.pending());
        assertEquals("https://banners.example/high", shadowOf(PopupScreens.webView(screens.nextBrowser())).getLastLoadedUrl());
        screens.closeBrowser();
        assertEquals("https://banners.example/low", shadowOf(PopupScreens.webView(screens.nextBrowser())).getLastLoadedUrl());
        screens.closeBrowser();
        assertEquals("", UnityHost.await("ReceivedCallBackShowBanner"));
    }

    @Test
    public void linksNoInstalledAppOpensLeaveTheBannerOpen() throws Exception {
        host.server.content.banner(21, "BN-GAME", "BNT002", "game", "https://banners.example/game", false, 1);
        start();
        MocaaPluginUnity.showBanner();
        PopupScreens screens = PopupScreens.open(host.activity());
        InAppBrowserActivity browser = screens.nextBrowser();
        WebView web = PopupScreens.webView(browser);
        // Makes intents resolve only against activities that are present, so the market and
        // custom-scheme links below find no app to take them.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        // True means the WebView does not load the link itself. With no app to open it, the
        // browser must still stay open.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=com.example.game"));
        // A window the page opens gets its own WebView through the transport, and that child's
        // client must handle links the same way.
        Message window = Message.obtain(new Handler(Looper.getMainLooper()));
        window.obj = web.new WebViewTransport();
        shadowOf(web).getWebChromeClient().onCreateWindow(web, false, true, window);
        WebView child = ((WebView.WebViewTransport) window.obj).getWebView();
        assertTrue(shadowOf(child).getWebViewClient().shouldOverrideUrlLoading(child, "gamelink://stage/3"));

        assertFalse(browser.isFinishing());
        screens.closeBrowser();
        assertEquals("", UnityHost.await("ReceivedCallBackShowBanner"));
    }

    @Test
    public void noBannersAnswersAtOnce() throws Exception {
        start();

        MocaaPluginUnity.showBanner();

        assertEquals("", UnityHost.await("ReceivedCallBackShowBanner"));
        // The banner list is fetched once. With no banners, no activity starts.
        assertEquals(1, host.server.served("/contents/banner").size());
        assertNull(shadowOf(host.activity()).getNextStartedActivity());
    }

    @Test
    public void couponPageResultsReachUnityUntilClosed() throws Exception {
        start();
        // The number passed becomes the nonce query parameter, so 4711 gives
        // coupon_url?nonce=4711.
        MocaaPluginUnity.showCoupon(4711);
        PopupScreens screens = PopupScreens.open(host.activity());
        InAppBrowserActivity browser = screens.nextBrowser();
        WebView web = PopupScreens.webView(browser);
        assertEquals(kPAGES + "coupon_url?nonce=4711", shadowOf(web).getLastLoadedUrl());
        assertSdkHeaders(web);

        JSONObject coupon = new JSONObject().put("coupon_code", "SPRING-24").put("reward", "gold");
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                "wmp://Coupon#" + URLEncoder.encode(coupon.toString(), "UTF-8"));

        JSONObject result = UnityHost.awaitJson("ReceivedCallBackShowCoupon");
        assertEquals(1, result.getInt("ResultCode"));
        assertFalse(result.getBoolean("CLOSED_POPUP"));
        assertEquals("SPRING-24", result.getJSONObject("Response").getString("coupon_code"));
        assertFalse(browser.isFinishing());
        screens.closeBrowser();
        assertTrue(UnityHost.awaitJson("ReceivedCallBackShowCoupon").getBoolean("CLOSED_POPUP"));
    }

    @Test
    public void aCouponShownWhenTheNoticeClosesAnswersWhenClosed() throws Exception {
        start();
        // The coupon is shown from the notice's close callback, so its HostActivity is asked for
        // only after the notice browser closes.
        MocaaSDK.showNotice(host.activity(), () -> MocaaPluginUnity.showCoupon(7));
        PopupScreens notice = PopupScreens.open(host.activity());
        notice.nextBrowser();
        notice.closeBrowser();

        PopupScreens coupon = PopupScreens.open(host.activity());
        coupon.nextBrowser();
        coupon.closeBrowser();
        assertTrue(UnityHost.awaitJson("ReceivedCallBackShowCoupon").getBoolean("CLOSED_POPUP"));
    }

    @Test
    public void aCouponScreenRecreatedByARotationStillCloses() throws Exception {
        start();
        MocaaPluginUnity.showCoupon(4711);
        PopupScreens screens = PopupScreens.open(host.activity());
        // The host is recreated while its browser is still pending. Closing that browser
        // afterwards must still finish and destroy the recreated host.
        screens.recreateHost();

        screens.nextBrowser();
        screens.closeBrowser();
        assertTrue(screens.host().isDestroyed());
    }

    @Test
    public void couponWithoutUrlAnswers100106() throws Exception {
        host.server.content.url("coupon_url", "");
        start();

        MocaaPluginUnity.showCoupon(1);

        // An empty coupon_url makes showCoupon answer with result code 100106 and start no
        // activity.
        assertEquals(100106, UnityHost.awaitJson("ReceivedCallBackShowCoupon").getInt("ResultCode"));
        assertNull(shadowOf(host.activity()).getNextStartedActivity());
    }
}
