/*
 * Robolectric tests of the update check that MainActivity runs on launch, against a StandInServer
 * serving a chosen version. 23 brings the App Update dialog and 22 brings none, so only a version
 * above 22 counts as newer here.
 */
package com.velnoria.web;

import static com.velnoria.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.velnoria.stubs.StandInServer;
import com.velnoria.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * MainActivity's update check against the stand-in's version file.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    private static AlertDialog launchWithNewest(String version) throws Exception {
        StandInServer server = new StandInServer(0, version);
        try {
            prefs().edit().putString("com.velnoria.update_url", server.url() + "/version.txt").commit();
            // Running AsyncTasks inline lets the check finish inside setup(), before the latest
            // dialog is read. The finally block stops the server even when launching fails.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            Robolectric.buildActivity(MainActivity.class).setup();
            shadowOf(Looper.getMainLooper()).idle();
            return ShadowAlertDialog.getLatestAlertDialog();
        } finally {
            server.stop();
        }
    }

    @Test
    public void newerVersionShowsTheDialogWhoseOkOpensTheStore() throws Exception {
        AlertDialog dialog = launchWithNewest("23");
        assertTrue(dialog.isShowing());
        assertEquals("App Update", shadowOf(dialog).getTitle());
        // OK opens the store page for com.velnoria through an ACTION_VIEW intent on the market
        // scheme.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.velnoria"), store.getData());
    }

    @Test
    public void sameVersionShowsNoDialog() throws Exception {
        // The latest alert dialog is null when none was ever shown.
        assertNull(launchWithNewest("22"));
    }
}
