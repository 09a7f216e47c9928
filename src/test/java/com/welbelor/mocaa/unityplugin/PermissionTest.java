/*
 * Robolectric tests of permission handling. When a needed permission ends up denied, the activity
 * shows a fail toast and a popup whose negative button kills the process. When nothing is missing,
 * neither appears. Each test runs on a fresh UnityHost that is launched in setUp and closed in
 * tearDown. The tests reach the check in two ways: initialize with a config, and
 * onRequestPermissionsResult called directly with chosen grant results.
 */
package com.welbelor.mocaa.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Process;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {
    /**
     * The two permissions reported back as the result of a request. subsetPermission must also
     * return exactly these, in this order, when only GET_ACCOUNTS is granted.
     */
    private static final String[] kASKED = { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO };

    private UnityHost host;

    @Before
    public void setUp() throws Exception {
        host = new UnityHost();
        host.launch();
        // Clears any toast left by launching, so the later assertions see only toasts from the
        // step under test.
        ShadowToast.reset();
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Idles first because the toast and dialog appear only after the main looper runs. The kill is
     * checked as false before the click, so the process may end only through the popup's negative
     * button.
     */
    private void assertQuitNoticeShown() {
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(host.activity().getString(R.string.permission_fail_notice_toast), ShadowToast.getTextOfLatestToast());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.activity().getString(R.string.permission_fail_notice_popup), shadowOf(dialog).getMessage().toString());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    private void assertNothingShown() {
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void initializeWithADeniedPermissionShowsTheQuitNotice() throws Exception {
        // Denying a single permission is enough for initialize to show the quit notice.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        host.initialize(UnityHost.config("SERVER_ALPHA", "KR"));

        assertQuitNoticeShown();
    }

    @Test
    public void initializeWithEveryPermissionShowsNothing() throws Exception {
        host.initialize(UnityHost.config("SERVER_ALPHA", "KR"));

        assertNothingShown();
    }

    @Test
    public void everyRequestedPermissionDeniedShowsTheQuitNotice() {
        host.activity().onRequestPermissionsResult(3300, kASKED,
                new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });

        assertQuitNoticeShown();
    }

    @Test
    public void subsetPermissionListsEveryPermissionNotGranted() {
        // Three permissions are wanted and GET_ACCOUNTS is granted, so the result keeps the other
        // two in their original order.
        assertEquals(Arrays.asList(kASKED), ClientSetting.subsetPermission(
                Arrays.asList(Manifest.permission.GET_ACCOUNTS, kASKED[0], kASKED[1]), Arrays.asList(Manifest.permission.GET_ACCOUNTS)));
    }

    @Test
    public void oneRequestedPermissionGrantedShowsNothing() {
        // Compared with the all-denied test above, a single grant among the asked permissions is
        // enough to show nothing.
        host.activity().onRequestPermissionsResult(3300, kASKED,
                new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED });

        assertNothingShown();
    }
}
