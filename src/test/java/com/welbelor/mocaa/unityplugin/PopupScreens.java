package com.welbelor.mocaa.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.welbelor.mocaa.R;
import com.welbelor.mocaa.ui.HostActivity;
import com.welbelor.mocaa.ui.InAppBrowserActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Does Android's and the user's part around the SDK's popup screens: starts the HostActivity the
 * SDK asked for and the browsers it starts for result, and, when the user presses a browser's close
 * button, hands that result back to the host.
 */
class PopupScreens {
    private final ActivityController<HostActivity> mHost;
    /**
     * Browser intents the host started that are not opened yet, earliest at the head.
     */
    private final Deque<Intent> mPending = new ArrayDeque<>();
    private ActivityController<InAppBrowserActivity> mBrowser;
    /**
     * The intent that started the open browser. Its result goes back to the host under this
     * intent.
     */
    private Intent mBrowserIntent;

    /** Waits until the launcher asks Android for the SDK's HostActivity, then starts it. */
    static PopupScreens open(Activity launcher) {
        // The SDK asks for the HostActivity later, so this waits instead of reading the queue at
        // once.
        UnityHost.waitUntil(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(HostActivity.class.getName(), intent.getComponent().getClassName());
        return new PopupScreens(launcher, Robolectric.buildActivity(HostActivity.class, intent).setup());
    }

    private PopupScreens(Activity launcher, ActivityController<HostActivity> host) {
        mHost = host;
        takeStartedBrowsers();
        // Drops whatever else the launcher started, so the next open() sees only its own request.
        while (shadowOf(launcher).getNextStartedActivity() != null) {
        }
        endIfFinishing(host);
    }

    private void takeStartedBrowsers() {
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(mHost.get()).getNextStartedActivityForResult()) != null) {
            if (InAppBrowserActivity.class.getName().equals(started.intent.getComponent().getClassName())) {
                // Started intents come back newest first, so adding each at the front leaves the
                // earliest at the head. Other activities are dropped.
                mPending.addFirst(started.intent);
            }
        }
    }

    /** Android recreates the host, as on a rotation, while its browser is open. */
    void recreateHost() {
        mHost.recreate();
        takeStartedBrowsers();
    }

    HostActivity host() {
        return mHost.get();
    }

    /** How many browsers the host started that are not opened yet. */
    int pending() {
        return mPending.size();
    }

    /** Starts the earliest started browser not opened yet. */
    InAppBrowserActivity nextBrowser() {
        mBrowserIntent = mPending.removeFirst();
        mBrowser = Robolectric.buildActivity(InAppBrowserActivity.class, mBrowserIntent).setup();
        return mBrowser.get();
    }

    static WebView webView(Activity browser) {
        return browser.findViewById(R.id.webContentView);
    }

    /** The user presses the close button the browser shows; Android hands its result to the host. */
    void closeBrowser() {
        InAppBrowserActivity browser = mBrowser.get();
        // The close button sits in the top frame when that frame is shown, and at the bottom
        // otherwise.
        boolean topFrame = browser.findViewById(R.id.layoutTop).getVisibility() == View.VISIBLE;
        View close = browser.findViewById(topFrame ? R.id.btnCloseWindow : R.id.btnCloseWindowBottom);
        assertEquals(View.VISIBLE, close.getVisibility());
        close.performClick();
        assertTrue(browser.isFinishing());
        endIfFinishing(mBrowser);
        // The browser ends before its result reaches the host under the intent that started it.
        // The host may then finish as well.
        shadowOf(mHost.get()).receiveResult(mBrowserIntent, shadowOf(browser).getResultCode(),
                shadowOf(browser).getResultIntent());
        endIfFinishing(mHost);
    }

    private static void endIfFinishing(ActivityController<? extends Activity> controller) {
        if (controller.get().isFinishing()) {
            controller.pause().stop().destroy();
        }
    }
}
