/*
 * Checks that FormsActivity shows the server's forms page in a WebView for the logged-in user. The
 * first part checks the signed URL, the server's reply and the online cache mode, and that the
 * refresh menu item reloads the page and hides when a disconnect broadcast arrives. After that
 * activity is destroyed, the network is removed and a second activity must load the same URL from
 * the cache.
 */
package galdeto.asign.client.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.webkit.WebSettings;
import android.webkit.WebView;

import galdeto.asign.client.R;
import galdeto.asign.client.util.Hash;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubserver.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FormsActivityTest {

    @Rule public ServerRule server = new ServerRule();

    /**
     * Fetches a URL outside the WebView, fails unless the status is 200, and returns the body
     * decoded as UTF-8.
     */
    private static String get(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, conn.getResponseCode());
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void loadsTheServersFormsPageForTheUserAndReloadsItFromTheMenu() throws Exception {
        server.logIn();
        ActivityController<FormsActivity> controller = Robolectric.buildActivity(FormsActivity.class).setup();
        FormsActivity activity = controller.get();
        WebView web = activity.findViewById(R.id.formsWebView);

        // The URL carries the password only as a hash, plus a key that hashes "alice+" followed by
        // that hash.
        String hashed = Hash.hashString(ServerRule.PASSWORD);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("http://127.0.0.1:" + server.server().httpPort() + "/assessment_forms/overview?user=alice&pass="
                + hashed + "&key=" + Hash.hashString("alice+" + hashed), url);
        // Fetching the URL directly shows that the server accepts it and answers for alice.
        assertTrue(get(url).contains("Signed in as alice")); // what the WebView shows
        // While online, the WebView uses the default cache mode.
        assertEquals(WebSettings.LOAD_DEFAULT, web.getSettings().getCacheMode());

        // Refresh: shown while logged in and connected, hidden when the network goes.
        shadowOf(activity).clickMenuItem(R.id.item_refresh_forms);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(web).getReloadInvocations());
        // A fresh menu is handed to onCreateOptionsMenu so its refresh item can be checked before
        // and after the disconnect.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.item_refresh_forms).isVisible());
        // A local broadcast with this action tells the activity the network is gone, and it hides
        // refresh in response.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("kNetworkStateDidDisconnect"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(menu.findItem(R.id.item_refresh_forms).isVisible());
        // The first activity is closed before the offline case, so only the new one is checked.
        controller.pause().stop().destroy();

        // Offline: the page comes from the cache.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        // With no active network at creation, the new screen switches to LOAD_CACHE_ELSE_NETWORK
        // and loads the same signed URL.
        WebView offline = Robolectric.buildActivity(FormsActivity.class).setup().get().findViewById(R.id.formsWebView);
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, offline.getSettings().getCacheMode());
        assertEquals(url, shadowOf(offline).getLastLoadedUrl());
    }
}
