/*
 * Robolectric tests of MainActivity. Each test seeds rows and preferences, launches the activity,
 * then reads the screen through the static helpers here, which ScreensTest imports too. launch()
 * builds and resumes the activity and drains the main looper. rows() renders every adapter row
 * into its shown texts, and tap() clicks the row that shows a given text. Started services and
 * activities are read back from Robolectric's record of the application, and dialogs through
 * ShadowDialog.
 */
package com.velnoria.ui;

import static com.velnoria.Fixtures.*;
import static com.velnoria.stubs.Launcher.texts;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.velnoria.R;
import com.velnoria.VelnoRiaService;
import com.velnoria.web.OneTimeUploadService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The main screen: the per-app list, the agreement on first launch, and Start and Stop.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Runs before every test, so each starts from freshProcess() with the unreachable update
     * address. With no version found, no update dialog joins the dialogs the tests read back.
     */
    @Before
    public void setUp() throws Exception {
        freshProcess();
        // Nothing answers here, so the update check finds no version.
        prefs().edit().putString("com.velnoria.update_url", "http://127.0.0.1:9/version.txt").commit();
    }

    /**
     * setup() takes the activity through create, start and resume. Idling the main looper then
     * runs what those steps posted, so lists and dialogs are in place when the caller asserts.
     */
    public static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Passing null as the recycled view makes the adapter build each row anew. A row becomes its
     * visible texts in screen order, such as Chat, 3 total connections, 10, 20.3, 31.
     */
    public static List<List<String>> rows(ListView list) {
        List<List<String>> rows = new ArrayList<List<String>>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    /**
     * Taps the first row that shows text.
     */
    public static void tap(ListView list, String text) {
        // Rows are rendered as in rows() and matched on one whole text, so any single text of a
        // row, such as a port, selects it. performItemClick hands the row, its position and its id
        // to the list's click listener.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(text)) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /**
     * Registers a package with Robolectric's package manager, so its label Chat appears in the
     * list in place of the package name.
     */
    public static void installChat() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.chat";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "com.example.chat";
        info.applicationInfo.nonLocalizedLabel = "Chat";
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    @Test
    public void launchListsEachAppsSamplesAndOffersStart() {
        installChat();
        // The chat samples give min 10, mean (10 + 31 + 20) / 3 = 20.33 shown as 20.3, and max 31.
        // DNS gives 5, 6.0 and 7, and the single UID(1234) sample is its own min, mean and max.
        insert("rttlog", "pkgname", "com.example.chat", "rttnano", 10);
        insert("rttlog", "pkgname", "com.example.chat", "rttnano", 31);
        insert("rttlog", "pkgname", "com.example.chat", "rttnano", 20);
        insert("rttlog", "pkgname", "DNS", "rttnano", 5);
        insert("rttlog", "pkgname", "DNS", "rttnano", 7);
        insert("rttlog", "pkgname", "UID(1234)", "rttnano", 8);
        MainActivity activity = launch();

        ListView list = activity.findViewById(R.id.appList);
        assertEquals(Arrays.asList(Arrays.asList("Chat", "3 total connections", "10", "20.3", "31"),
                Arrays.asList("DNS", "2 total connections", "5", "6.0", "7"),
                Arrays.asList("UID(1234)", "1 total connections", "8", "8.0", "8")), rows(list));
        ImageView dnsIcon = list.getAdapter().getView(1, null, list).findViewById(R.id.rowAppImageView);
        assertEquals(R.drawable.dns, shadowOf(dnsIcon.getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.startApp).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.stopApp).getVisibility());
        // First launch: the agreement shows, and with no uid an upload registers the device.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AgreementDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(OneTimeUploadService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    /**
     * Disagreeing finishes the activity without storing is_agree, so the next launch asks again.
     * Agreeing stores it and dismisses the dialog, and the third launch then shows no new dialog.
     */
    @Test
    public void agreementIsAskedUntilAgreed() {
        MainActivity first = launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.disagreeButton).performClick();
        assertTrue(first.isFinishing());

        launch();
        AgreementDialog agreement = (AgreementDialog) ShadowDialog.getLatestDialog();
        agreement.findViewById(R.id.agreeButton).performClick();
        assertTrue(prefs().getBoolean("is_agree", false));
        assertFalse(agreement.isShowing());

        launch();
        assertSame(agreement, ShadowDialog.getLatestDialog());
    }

    @Test
    public void startAsksConsentThenStartsTheServiceAndStopEndsIt() {
        // A stored uid and agreement keep both the agreement dialog and the registering upload out
        // of this test's started services.
        prefs().edit().putString("uid", "u1").putBoolean("is_agree", true).commit();
        MainActivity activity = launch();
        View start = activity.findViewById(R.id.startApp);
        View stop = activity.findViewById(R.id.stopApp);

        // Before a prepare result is set, the tap only starts an activity for a result and no
        // service, which is the path taken while VPN consent is still needed.
        start.performClick();
        assertNotNull(shadowOf(app()).getNextStartedActivityForResult());
        assertNull(shadowOf(app()).getNextStartedService());

        // VpnService.prepare giving null means consent is already granted. The next tap therefore
        // starts VelnoRiaService with cmd 0 and sets runVelnoria and isClickStart.
        ShadowVpnService.setPrepareResult(null);
        start.performClick();
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(VelnoRiaService.class.getName(), service.getComponent().getClassName());
        assertEquals(0, service.getIntExtra("cmd", -1));
        assertTrue(prefs().getBoolean("runVelnoria", false));
        assertTrue(prefs().getBoolean("isClickStart", false));
        assertEquals(View.VISIBLE, stop.getVisibility());
        assertEquals(View.GONE, start.getVisibility());

        // Stop starts the upload service before VelnoRiaService with cmd 1, so the two are read
        // back in that order.
        stop.performClick();
        assertFalse(prefs().getBoolean("runVelnoria", true));
        assertEquals(OneTimeUploadService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
        service = shadowOf(app()).getNextStartedService();
        assertEquals(VelnoRiaService.class.getName(), service.getComponent().getClassName());
        assertEquals(1, service.getIntExtra("cmd", -1));
        assertEquals(View.VISIBLE, start.getVisibility());
        assertEquals(View.GONE, stop.getVisibility());
    }
}
