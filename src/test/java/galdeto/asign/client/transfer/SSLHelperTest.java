/*
 * Checks the host-name verifier of a keystore-based HTTPS connection from SSLHelper without
 * touching the network, using a dynamic proxy in place of the SSL session.
 */
package galdeto.asign.client.transfer;

import galdeto.asign.client.UserPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class SSLHelperTest {

    /** A peer at the configured host whose certificate does not name it is refused. */
    @Test
    public void keystoreConnectionRefusesAPeerWithoutACertificateForTheHost() throws Exception {
        String host = UserPreferences.sharedPrefs().hostName();
        HttpsURLConnection connection = SSLHelper.createSSLHTTPConnectionWithKeystore(new URL("https://" + host + "/"));
        // The proxy answers getPeerHost with the configured host and throws
        // SSLPeerUnverifiedException for every method starting with getPeerCertificate. It returns
        // null for everything else, so the verifier sees a matching host but no certificate.
        SSLSession session = (SSLSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{SSLSession.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("getPeerHost")) return host;
                    if (method.getName().startsWith("getPeerCertificate")) throw new SSLPeerUnverifiedException("no certificate");
                    return null;
                });
        // The connection is never opened; only its verifier is called.
        assertFalse(connection.getHostnameVerifier().verify(host, session));
    }
}
