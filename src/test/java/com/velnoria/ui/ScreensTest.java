/*
 * Robolectric tests that tap from the main list and its menu into the detail, log, settings and
 * DNS screens, and check what each shows. setUp seeds one network and a few chat, DNS and error
 * samples that share one fixed time. Each test launches MainActivity with MainScreenTest's helpers
 * and taps. next() then turns the intent that was started into the next screen, so a chain of taps
 * becomes a chain of activities. sample() and SYN_TIME_SHOWN give the expected text of one raw
 * sample row.
 */
package com.velnoria.ui;

import static com.velnoria.Fixtures.*;
import static com.velnoria.stubs.Launcher.texts;
import static com.velnoria.ui.MainScreenTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.velnoria.R;
import com.velnoria.web.OneTimeUploadService;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * The screens behind the main list and its menu, as a person taps through them.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private static final long SYN_TIME = 1700000000000L;
    /**
     * Formatted in the run's default locale and time zone, unpadded and over two lines. The
     * expectation therefore matches the time text a sample row shows on the same machine.
     */
    private static final String SYN_TIME_SHOWN = new SimpleDateFormat("H:m:s\nd MMM yyyy").format(SYN_TIME);

    @Before
    public void setUp() throws Exception {
        // A stored uid and agreement keep the agreement dialog and the registering upload out of
        // the way. Every sample points at network_info_id 1, the one network row inserted here,
        // which the screens show as WIFI and HomeNet.
        freshProcess();
        prefs().edit().putString("com.velnoria.update_url", "http://127.0.0.1:9/version.txt")
                .putString("uid", "u1").putBoolean("is_agree", true).commit();
        insert("network_info", "network_type", "WIFI", "network_name", "HomeNet");
        for (String detail : new String[] {"chat.example", "chat.example", ""}) {
            insert("rttlog", "pkgname", "com.example.chat", "destIP", "192.0.2.7", "destPort", 443, "detail", detail,
                    "rttnano", 42, "signal_strength", -60, "syntime", SYN_TIME, "network_info_id", 1);
        }
        insert("rttlog", "pkgname", "DNS", "destIP", "192.0.2.53", "destPort", 53, "rttnano", 9,
                "detail", "chat.example,,1|192.0.2.7##", "signal_strength", 0, "syntime", SYN_TIME, "network_info_id", 1);
        insert("errlog", "pkgname", "com.example.chat", "destIP", "192.0.2.8", "detail", "",
                "exception", "ConnectException: ECONNREFUSED", "syntime", SYN_TIME, "network_info_id", 1);
    }

    /**
     * Robolectric records a started activity without creating it. This consumes the recorded
     * intent, checks that it names the expected class, and builds that activity from it so its
     * extras arrive. Idling then lets its lists load.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T next(Class<T> expected) {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * One raw sample row as shown: time, network type, network name, signal, and round trip.
     */
    private static List<String> sample(String network, String signal, String rtt) {
        return Arrays.asList(SYN_TIME_SHOWN, network, "HomeNet", signal, rtt);
    }

    @Test
    public void drillsFromAnAppToItsDomainsServersAndSamples() {
        installChat();
        tap((ListView) launch().findViewById(R.id.appList), "Chat");

        EachPkgActivity pkg = next(EachPkgActivity.class);
        assertEquals("Chat", ((TextView) pkg.findViewById(R.id.textHeadTitle)).getText().toString());
        // The package's samples group by domain with counts 2 and 1, and the empty detail lands
        // under Unknown domain.
        ListView domains = pkg.findViewById(R.id.listViewEachPkg);
        assertEquals(Arrays.asList(Arrays.asList("chat.example", "2 total connections", "42", "42.0", "42"),
                Arrays.asList("Unknown domain", "1 total connections", "42", "42.0", "42")), rows(domains));
        tap(domains, "chat.example");

        EachDomainActivity domain = next(EachDomainActivity.class);
        assertEquals("chat.example", ((TextView) domain.findViewById(R.id.textDomainTitle)).getText().toString());
        ListView servers = domain.findViewById(R.id.listViewEachDomain);
        assertEquals(Arrays.asList(Arrays.asList("192.0.2.7", ":443", "2 total connections", "42", "42.0", "42")),
                rows(servers));
        tap(servers, ":443");

        RawRttActivity samples = next(RawRttActivity.class);
        assertEquals("192.0.2.7:443", ((TextView) samples.findViewById(R.id.textRawDetailSubtitle)).getText().toString());
        List<List<String>> shown = rows((ListView) samples.findViewById(R.id.listViewRawDetail));
        assertEquals(3, shown.size());
        assertEquals(sample("WIFI", "-60dBm", "42ms"), shown.get(0));
    }

    @Test
    public void drillsFromDnsToItsServersAndSamples() {
        // Provider index 2 is stored before launch, so the DNS page shows Cloudflare. Tapping the
        // DNS row opens DNSActivity rather than the per-package page.
        prefs().edit().putInt("com.velnoria.dns_provider", 2).commit();
        tap((ListView) launch().findViewById(R.id.appList), "DNS");

        DNSActivity dns = next(DNSActivity.class);
        assertEquals("Cloudflare", ((TextView) dns.findViewById(R.id.textViewTitleProvider)).getText().toString());
        ListView servers = dns.findViewById(R.id.listViewEachPkg);
        assertEquals(Arrays.asList(Arrays.asList("192.0.2.53", ":53", "1 total connections", "9", "9.0", "9")), rows(servers));
        tap(servers, "192.0.2.53");

        // The DNS sample's signal of 0 shows as 0dBm and its rtt of 9 as 9ms.
        RawRttActivity samples = next(RawRttActivity.class);
        assertEquals("DNS", ((TextView) samples.findViewById(R.id.textRawDetailTitle)).getText().toString());
        assertEquals(Arrays.asList(sample("WIFI", "0dBm", "9ms")), rows((ListView) samples.findViewById(R.id.listViewRawDetail)));
    }

    /**
     * The raw log holds all four rttlog rows, with the DNS sample, the last one inserted, first.
     * Its detail shows as stored, followed by the port, the rtt with ms and the time. The error
     * log lists its single row as package, address, time and exception.
     */
    @Test
    public void menuOpensTheRawAndErrorLogs() {
        MainActivity main = launch();
        shadowOf(main).clickMenuItem(R.id.menu_action_rawlog);
        List<List<String>> raw = rows((ListView) next(RawLogActivity.class).findViewById(R.id.listViewRawLog));
        assertEquals(4, raw.size());
        assertEquals(Arrays.asList("DNS", "chat.example,,1|192.0.2.7##", "53", "9ms",
                SYN_TIME_SHOWN), raw.get(0));

        shadowOf(main).clickMenuItem(R.id.menu_action_errorlog);
        List<List<String>> errors = rows((ListView) next(NewErrorLogActivity.class).findViewById(R.id.listViewErrorLog));
        assertEquals(Arrays.asList(Arrays.asList("com.example.chat", "192.0.2.8",
                SYN_TIME_SHOWN, "ConnectException: ECONNREFUSED")), errors);
    }

    @Test
    public void settingsShowTheLastUploadAndAskBeforeUploading() {
        MainActivity main = launch();
        shadowOf(main).clickMenuItem(R.id.menu_action_setting);
        SettingsActivity settings = next(SettingsActivity.class);
        // With no last_upload_timestamp stored, the summary reads never.
        assertEquals("never", settings.findPreference("com_velnoria_lastupload").getSummary());

        Preference upload = settings.findPreference("com_velnoria_manual_upload");
        // The preference is clicked through onPreferenceTreeClick directly, which is where a tap
        // on its row would arrive.
        settings.onPreferenceTreeClick(settings.getPreferenceScreen(), upload);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Upload data immediately?", shadowOf(question).getMessage());
        question.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // AlertDialog passes a button click to its listener through a posted message, so the
        // looper is idled before checking. No starts no service, and Yes starts the upload.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app()).getNextStartedService());

        settings.onPreferenceTreeClick(settings.getPreferenceScreen(), upload);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(OneTimeUploadService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());

        // Once a time is stored, a settings screen opened afresh shows it padded on one line,
        // unlike the two-line unpadded time in sample rows.
        prefs().edit().putLong("last_upload_timestamp", SYN_TIME).commit();
        shadowOf(main).clickMenuItem(R.id.menu_action_setting);
        assertEquals(new SimpleDateFormat("HH:mm:ss d MMM yyyy").format(SYN_TIME),
                next(SettingsActivity.class).findPreference("com_velnoria_lastupload").getSummary());
    }

    @Test
    public void dnsChoiceFillsTheAddressesAndSavesThem() {
        // Overriding net.dns1 and net.dns2 sets the addresses that the Device DNS choice, shown
        // first, fills in.
        ShadowSystemProperties.override("net.dns1", "192.0.2.1");
        ShadowSystemProperties.override("net.dns2", "192.0.2.2");
        MainActivity main = launch();
        shadowOf(main).clickMenuItem(R.id.menu_action_dns);
        ChangeDnsActivity change = next(ChangeDnsActivity.class);
        EditText dns1 = change.findViewById(R.id.editTextDns1);
        EditText dns2 = change.findViewById(R.id.editTextDns2);
        assertEquals("Device DNS", ((TextView) change.findViewById(R.id.textViewDnscurrent)).getText().toString());
        assertEquals(Arrays.asList("192.0.2.1", "192.0.2.2"), Arrays.asList(dns1.getText().toString(), dns2.getText().toString()));

        ((Spinner) change.findViewById(R.id.spinnerDnsCurrent)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("8.8.8.8", "8.8.4.4"), Arrays.asList(dns1.getText().toString(), dns2.getText().toString()));

        // Save stores the provider index and both addresses, then finishes the screen.
        change.findViewById(R.id.buttonDnsSave).performClick();
        assertEquals(1, prefs().getInt("com.velnoria.dns_provider", 0));
        assertEquals("8.8.8.8", prefs().getString("com.velnoria.dns_1", ""));
        assertEquals("8.8.4.4", prefs().getString("com.velnoria.dns_2", ""));
        assertTrue(change.isFinishing());
    }

    /**
     * Each outcome screen shows its dialog only for its own command: StartedActivity for cmd 3 and
     * UnstartedActivity for cmd 2. The crossed pairs at the start therefore show none.
     */
    @Test
    public void startOutcomeDialogsShowOnlyForTheirCommandAndClearTheClick() {
        prefs().edit().putBoolean("isClickStart", true).commit();
        Robolectric.buildActivity(StartedActivity.class, new Intent().putExtra("cmd", 2)).setup();
        Robolectric.buildActivity(UnstartedActivity.class, new Intent().putExtra("cmd", 3)).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        StartedActivity started = Robolectric.buildActivity(StartedActivity.class, new Intent().putExtra("cmd", 3)).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("VelnoRia VPN has established."));
        // The neutral button clears isClickStart and finishes the screen once the looper has
        // delivered the click.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs().getBoolean("isClickStart", true));
        assertTrue(started.isFinishing());

        // isClickStart is set again, so the second half proves that UnstartedActivity clears it
        // too.
        prefs().edit().putBoolean("isClickStart", true).commit();
        UnstartedActivity unstarted = Robolectric.buildActivity(UnstartedActivity.class, new Intent().putExtra("cmd", 2)).setup().get();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("VelnoRia VPN cannot be established."));
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs().getBoolean("isClickStart", true));
        assertTrue(unstarted.isFinishing());
    }
}
