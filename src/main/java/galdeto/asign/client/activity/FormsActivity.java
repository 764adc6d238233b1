/*
 * Shows the server's assessment forms in a WebView, loading a URL built from the stored
 * credentials. onCreate picks the skin or default layout, enables JavaScript, DOM storage and
 * geolocation, and chooses the cache mode from connectivity at that moment; WebViewClient
 * callbacks switch between the loading spinner, the page and the offline notice. Between onResume
 * and onPause a local broadcast receiver shows or hides the refresh menu item as the network
 * connects or disconnects, and choosing refresh asks for confirmation before reloading.
 * preloadFormsWebPage loads the same URL in a separate WebView with no activity involved.
 */
package galdeto.asign.client.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import galdeto.asign.client.R;
import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.service.NetworkStateReceiver;
import galdeto.asign.client.skin.AsignSkinManager;
import galdeto.asign.client.transfer.Credentials;
import galdeto.asign.client.util.Hash;

/**
 * Separate activity allowing users to fill out the galdeto forms when they have a connection
 * to the server.
 */

public class FormsActivity extends BaseActivity
{
    private WebView formsWebView;
    /**
     * Null until onCreateOptionsMenu runs; the receiver ignores broadcasts until then.
     */
    private MenuItem refreshMenuItem;

    /** Catches the network connect and disconnect broadcasts */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts without an action, or arriving before the menu exists, are dropped.
            if (action == null || refreshMenuItem == null)
                return;
            switch (action) {
                case "kNetworkStateDidConnect":
                    // On connect the refresh item appears only for a logged-in user.
                    refreshMenuItem.setVisible(getUserPreferences().isLoggedIn());
                    Log.e(TAG, "CONN set visible " + getUserPreferences().isLoggedIn());
                    break;
                case "kNetworkStateDidDisconnect":
                    // On disconnect it is hidden regardless of login state.
                    refreshMenuItem.setVisible(false);
                    Log.e(TAG, "DISCONN set visible false");
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        int layoutId;
        boolean isUsingDefaultLayout;
        try
        {
            // Falls back to the default layout when the skin defines none; the flag selects where
            // the WebView id comes from.
            layoutId = AsignSkinManager.getValue(AsignSkinManager.Key.LayoutForms);
            isUsingDefaultLayout = false;
        } catch (AsignSkinManager.AsignSkinException e)
        {
            layoutId = R.layout.default_forms;
            isUsingDefaultLayout = true;
        }
        setContentView(layoutId);

        if(isUsingDefaultLayout)
        {
            formsWebView = (WebView) findViewById(R.id.formsWebView);
        }
        else
        {
            formsWebView = (WebView) findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.LayoutFormsWebView));
        }

        // Both views are looked up by their default-layout ids, whichever layout was inflated.
        final ProgressBar loadingPage = (ProgressBar) findViewById(R.id.formsLoadingProgressBar);
        final TextView offlineModeTextView = (TextView) findViewById(R.id.formsOfflineModeTextView);

        WebSettings webSettings = formsWebView.getSettings();
        // JavaScript, DOM storage and geolocation are enabled here, as they are for the preloading
        // WebView.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);

        formsWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
                // Each new page load shows the spinner and the page and hides the offline notice
                // left by an earlier error.
                loadingPage.setVisibility(View.VISIBLE);
                formsWebView.setVisibility(View.VISIBLE);
                offlineModeTextView.setVisibility(View.GONE);
            }

            /**
             * In case we get an error, show the application has no connection.
             */
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // On a load error the page is hidden and the offline notice shown; the next
                // onPageStarted reverses this.
                formsWebView.setVisibility(View.GONE);
                offlineModeTextView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);
                // The spinner is hidden when loading ends.
                loadingPage.setVisibility(View.GONE);
            }
        });

        formsWebView.setWebChromeClient(new WebChromeClient()
            {
                @Override public void onGeolocationPermissionsShowPrompt
                        (String origin, GeolocationPermissions.Callback callback)
                {
                    super.onGeolocationPermissionsShowPrompt(origin, callback);
                    // Grants location to the requesting origin for this request only; false means
                    // the grant is not remembered.
                    callback.invoke(origin, true, false);
                }
            });

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // With a connection, load normally; without one, prefer cached data

        if(cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected())
        {
            // Connectivity is checked only once, at creation; offline, a cached copy is used
            // whenever one exists, even an expired one, before trying the network.
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        }
        else
        {
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        formsWebView.loadUrl(createURL());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The same receiver is registered for both actions; the single unregister in onPause
        // removes both.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("kNetworkStateDidConnect"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("kNetworkStateDidDisconnect"));

    }

    @Override
    protected void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

    }

    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.forms_menu, menu);
        refreshMenuItem = menu.findItem(R.id.item_refresh_forms);
        if(getUserPreferences().isLoggedIn())
        {
            // For a logged-in user, visibility starts from connectivity as it is now; later
            // broadcasts update it.
            boolean connected = NetworkStateReceiver.checkConnectivityNow(this);
            refreshMenuItem.setVisible(connected);
        }
        else
        {
            refreshMenuItem.setVisible(false);
        }
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.item_refresh_forms)
        {
            // The reload choice sits on the negative button and cancel on the neutral one; only
            // reload calls formsWebView.reload().
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.forms_refresh_warning))
                    .setNegativeButton(getString(R.string.reload),
                            (dialog, i) ->
                            {
                                dialog.dismiss();
                                formsWebView.reload();
                                });
            alertDialog.setNeutralButton(getString(R.string.cancel),
                (dialog, i) -> dialog.dismiss());
            alertDialog.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Creates the URL for the Forms Web View
     */
    private static String createURL()
    {
        // Built from the name and password in the shared preferences each time a URL is needed.
        Credentials auth = new Credentials(UserPreferences.sharedPrefs().userName(), UserPreferences.sharedPrefs().password());

        return new StringBuilder(UserPreferences.sharedPrefs().transferProtocol()+"://")
                .append(UserPreferences.sharedPrefs().hostNameForHTTPS()+"/assessment_forms/overview?")
                .append("user="+Uri.encode(auth.getUsername()))
                .append("&pass="+auth.getHashedPassword())
                .append("&key="+Hash.hashString(auth.getUsername()+"+"+auth.getHashedPassword()))
                .toString();
    }

    /**
     * Preloads the WebView for the forms page into the memory so the page is cached
     */
    public static void preloadFormsWebPage(Context context)
    {
        // A fresh WebView with the same settings but the default cache mode and no clients
        // attached; loading the URL through it fills the WebView cache used by
        // LOAD_CACHE_ELSE_NETWORK when offline.
        WebView webView = new WebView(context);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);

        webView.loadUrl(createURL());
    }
}
