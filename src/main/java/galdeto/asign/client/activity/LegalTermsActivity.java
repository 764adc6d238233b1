/*
 * Shows a web page in a WebView, taking its URL from the kLegalTermsURL extra and showing a
 * progress bar while a page loads.
 */
package galdeto.asign.client.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import galdeto.asign.client.R;

public class LegalTermsActivity extends BaseActivity {
    public static final String kLegalTermsURL = "kLegalTermsURL";

    // =====================================================================================
    //region Overrides
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_legal_terms);

        final Bundle bundleData = this.getIntent().getExtras();
        // Stays empty when there are no extras or the key is absent; the string is then passed to
        // loadUrl unchanged.
        String url = "";
        if (bundleData != null && bundleData.containsKey(kLegalTermsURL)) {
            url = bundleData.getString(kLegalTermsURL);
        }

        final WebView browser = (WebView) findViewById(R.id.legalTermsWebView);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.legalTermsProgressBar);

        final WebSettings browserSettings = browser.getSettings();
        // JavaScript, DOM storage and geolocation are switched on for whatever page is loaded.
        browserSettings.setJavaScriptEnabled(true);
        browserSettings.setDomStorageEnabled(true);
        browserSettings.setGeolocationEnabled(true);

        // Hide the progress bar when the _page_ has finished loading
        browser.setWebViewClient(new WebViewClient() {
            // Because a WebViewClient is set, links followed inside the page load in this WebView.
            // Each new load shows the bar again until onPageFinished hides it.
            public void onPageStarted  (WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }
        });

        browser.loadUrl(url);
    }

    //endregion
}
