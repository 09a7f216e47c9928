/*
 * Robolectric tests that build MocaaPluginUnity through its full setup and check what it does on
 * start. It puts a UnityPlayer as the first child of its content view, registers itself as
 * UnityPlayer.currentActivity and initialises the Presto singleton. It shows the permission toast
 * only when GET_ACCOUNTS was not granted. A third test drives Unity3dHandler's loading indicator,
 * and each check idles the main looper before asserting.
 */
package com.welbelor.mocaa.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.view.ViewGroup;

import com.bishopsoft.Presto.SDK.Presto;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MocaaPluginUnityStartTest {

    /**
     * Runs setup() and then drains the main looper, so work posted during create and resume, such
     * as the toast, has happened before any assertion.
     */
    private MocaaPluginUnity start() {
        ActivityController<MocaaPluginUnity> controller = Robolectric.buildActivity(MocaaPluginUnity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    @Test
    public void startsWithTheUnityPlayerAndAsksForAccountsWhenNotGranted() {
        MocaaPluginUnity activity = start();

        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof UnityPlayer);
        assertSame(activity, UnityPlayer.currentActivity);
        assertTrue(Presto.getInstance().isInitialised());
        assertEquals(activity.getString(R.string.permission_notice_toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showsNoToastWhenAccountsAreGranted() {
        // The permission is granted before start(), so the check the activity makes while starting
        // already sees it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        start();

        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void oneStopClosesALoadingIndicatorStartedTwice() {
        Unity3dHandler handler = new Unity3dHandler(start());
        handler.StartLoadingIndicator();
        handler.StartLoadingIndicator();
        handler.StopLoadingIndicator();
        ShadowLooper.idleMainLooper();

        // Two starts show two dialogs. One stop must dismiss both, so every shown dialog is
        // checked, not just the latest.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
    }
}
