/*
 * Checks SettingsActivity under Robolectric against ServerRule's stub server. The first test
 * changes three settings and waits for the job that the interval bar starts to log its next run.
 * It then builds a second settings screen that must show the stored values. The second test
 * follows the libraries entry to LegalTermsActivity and reads the page its WebView was given.
 */
package no.galdeto.basicasigns.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.webkit.WebView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.activity.LegalTermsActivity;

import java.time.Duration;

import no.galdeto.basicasigns.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import stubserver.ServerRule;

/** Jobs of the settings screen: settings kept across a restart of it, and the legal pages. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    @Rule public ServerRule server = new ServerRule();

    @Test
    public void settingsAreKeptAcrossARestart() throws Exception {
        server.logIn();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((SwitchCompat) settings.findViewById(R.id.settings_location_forceGPS_toggle)).setChecked(true);
        ((RadioButton) settings.findViewById(R.id.settings_location_display_button_2)).performClick();
        SeekBar interval = (SeekBar) settings.findViewById(R.id.settings_server_contact_interval_seekBar);
        interval.setProgress(6);
        // Letting go of the bar starts the ROI job, which polls the server and then schedules its
        // next poll after the chosen interval.
        shadowOf(interval).getOnSeekBarChangeListener().onStopTrackingTouch(interval);
        // Progress 6 is shown as 12 hours, as checked below. That is 720 minutes, so the expected
        // message names 720 * 60 = 43200 seconds.
        String nextRun = "Next run is in " + 720 * 60 + " seconds";
        // Each of up to 100 rounds sleeps 50 ms of real time, so other threads can work, then
        // moves the main looper's clock on by 100 ms. About 5 s of real time passes before the
        // assertion gives up.
        for (int i = 0; i < 100 && !logged(nextRun); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(logged(nextRun));

        settings.finish();
        // A new activity reads the settings back from UserPreferences, so each checked value must
        // have been stored, not only held by the first screen's views.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(((SwitchCompat) again.findViewById(R.id.settings_location_forceGPS_toggle)).isChecked());
        assertTrue(((RadioButton) again.findViewById(R.id.settings_location_display_button_2)).isChecked());
        // The second display button stands for location format 2.
        assertEquals(2, UserPreferences.sharedPrefs().locationFormat());
        assertEquals(6, ((SeekBar) again.findViewById(R.id.settings_server_contact_interval_seekBar)).getProgress());
        assertEquals("12 " + again.getString(R.string.hour_s),
                ((TextView) again.findViewById(R.id.settings_server_contact_interval_text)).getText().toString());
    }

    @Test
    public void legalTermsActivityShowsTheChosenPage() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.settings_legal_libraries).performClick();
        Intent page = shadowOf(settings).getNextStartedActivity();
        assertEquals(LegalTermsActivity.class.getName(), page.getComponent().getClassName());

        LegalTermsActivity legal = Robolectric.buildActivity(LegalTermsActivity.class, page).setup().get();
        WebView browser = (WebView) legal.findViewById(R.id.legalTermsWebView);
        // Only the URL handed to the WebView is checked.
        assertEquals("file:///android_asset/legal/OpenSourceLicenseAttributions.html", shadowOf(browser).getLastLoadedUrl());
    }

    /**
     * Exact match against every message logged so far under the ROIRequestsTask tag; the same text
     * with another number of seconds does not count.
     */
    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ROIRequestsTask")) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }
}
