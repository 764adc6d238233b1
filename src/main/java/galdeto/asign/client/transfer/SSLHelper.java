/*
 * Creates TLS sockets and HTTPS connections that trust either the platform's default certificate
 * store or a BKS keystore loaded from an app resource. setupKeystore loads that keystore once into
 * a static field shared by every caller. The WithKeystore methods read that field and should run
 * after setupKeystore. The HTTPS methods also install a host name verifier tied to the host name
 * in the user preferences. When algorithm or key setup throws, the methods print the stack trace
 * and return null instead of a socket or connection.
 */
package galdeto.asign.client.transfer;

import android.content.Context;
import android.util.Log;

import galdeto.asign.client.UserPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

/**
 * Utility functions for helping with SSL connections
 */
public class SSLHelper {

    /**
     * Returns an unconnected socket that the caller must connect, trusting only the platform's
     * default certificate authorities.
     */
    public static Socket createSSLSocket() throws IOException {
        // Create an ssl context using the default trust managers

        SSLContext context = null;
        Socket sslSocket = null;

        TrustManagerFactory tmf = null;

        try {
            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store.
            tmf.init((KeyStore) null);

            context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);

            sslSocket = context.getSocketFactory().createSocket();

        } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
            e.printStackTrace();
        }

        return sslSocket;
    }

    /**
     * Returns null when TLS setup throws. openConnection errors still propagate as IOException,
     * and a non-HTTPS URL fails the cast with ClassCastException.
     */
    public static HttpsURLConnection createSSLHTTPConnection(URL url) throws IOException {
        // Create an ssl context using the default trust managers,
        // accepting only the host name configured in the preferences

        SSLContext context = null;
        HttpsURLConnection connection = null;

        TrustManagerFactory tmf = null;

        try {
            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);

            context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);

            connection = (HttpsURLConnection) url.openConnection();

            // The factory is set on this connection only, not as the process-wide default.
            connection.setSSLSocketFactory(context.getSocketFactory());
            
            // The session's peer host must equal the preferences host name exactly, case included,
            // and the certificate must match the host name, or the connection is refused.
            connection.setHostnameVerifier(new HostnameVerifier() {
                public boolean verify(String hostname, SSLSession session) {
                    boolean isValidHost = session.getPeerHost()
                            .compareTo(UserPreferences.sharedPrefs().hostName()) == 0;
                    return isValidHost
                            && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }

            });

        } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
            e.printStackTrace();
        }

        return connection;
    }

    private static final String TAG = "SSLHelper";

    /**
     * Shared by all callers. It stays null until a load succeeds.
     */
    private static KeyStore sslKeystore = null;

    /**
     * Loads the keystore from a raw resource with the given password.
     */
    public static void setupKeystore(Context context, int keystoreResourceId, String keystorePass)
    {
        // After one successful load, later calls return at once, even with a different resource.
        // After a failed load the field is still null, so a later call tries again.
        if(sslKeystore != null) return; // already set up
        try
        {
            char[] password = keystorePass.toCharArray();
            KeyStore keystore = KeyStore.getInstance("BKS");
            // The resource stream is closed even when load throws.
            try (InputStream inputStream = context.getResources().openRawResource(keystoreResourceId)) {
                keystore.load(inputStream, password);
            }
            // Assigned only after load succeeds, so a keystore that failed to load is never
            // shared.
            sslKeystore = keystore;
            Log.d(TAG, "Generated keystore");
        } catch (CertificateException e) {
            Log.e(TAG, "KeyStore setup exception:");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(TAG, "KeyStore setup exception:");
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "KeyStore setup exception:");
            e.printStackTrace();
        } catch (KeyStoreException e) {
            Log.e(TAG, "KeyStore setup exception:");
            e.printStackTrace();
        }
    }

    /**
     * Logs but returns null rather than throwing, and callers pass the value straight to
     * TrustManagerFactory.init.
     */
    private static KeyStore getKeystore() {
        if(sslKeystore == null) {
            Log.e(TAG, "Requested keystore from SSLHelper but it's null - you haven't called setupKeystore() yet?");
        }
        return sslKeystore;
    }

    /**
     * Same as createSSLSocket, but the trust managers come from the loaded keystore. The returned
     * socket is likewise unconnected.
     */
    public static Socket createSSLSocketWithKeystore() throws IOException {
        KeyStore keystore = getKeystore();
        SSLContext context = null;
        Socket sslSocket = null;

        TrustManagerFactory tmf = null;

        try {
            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keystore);

            context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);

            sslSocket = context.getSocketFactory().createSocket();

        } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
            e.printStackTrace();
        }

        return sslSocket;
    }

    /**
     * Trusts the certificates of the loaded keystore, or the default store when none is loaded.
     * Applies the exact peer host name check and the certificate name check of createSSLHTTPConnection.
     */
    public static HttpsURLConnection createSSLHTTPConnectionWithKeystore (URL url) throws IOException {
        KeyStore keystore = getKeystore();

        // Create an ssl context trusting the certificates of the loaded keystore,
        // accepting only the host name configured in the preferences

        SSLContext context = null;
        HttpsURLConnection connection = null;

        TrustManagerFactory tmf = null;

        try {
            tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keystore);

            context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);

            // A non-HTTPS URL fails this cast with ClassCastException.
            connection = (HttpsURLConnection) url.openConnection();

            connection.setSSLSocketFactory(context.getSocketFactory());

            connection.setHostnameVerifier(new HostnameVerifier() {
                public boolean verify(String hostname, SSLSession session) {
                    boolean isValidHost = session.getPeerHost()
                            .compareTo(UserPreferences.sharedPrefs().hostName()) == 0;
                    return isValidHost
                            && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);

                }
            });

        } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
            e.printStackTrace();
        }

        return connection;
    }
}
