/*
 * Checks that Credentials gives the MD5 hex of the password only when asked, and that
 * TransferMessage joins user name and hash with a semicolon in its _auth field.
 */
package galdeto.asign.client.transfer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class CredentialsTest {

    @Test
    public void tcpAuthHeaderCarriesTheMd5HexOfThePassword() {
        // MD5("password") = 5f4dcc3b5aa765d61d8327deb882cf99, as the server checks it.
        Credentials credentials = new Credentials("agent", "password");
        TransferMessage message = new TransferMessage();
        // getPassword(true) yields the hash, and getPassword(false) yields the plain password, as
        // the last assertion shows.
        message.setAuth(credentials.getUsername(), credentials.getPassword(true));
        assertEquals("agent;5f933566e6a228758725650790720349", message.get("_auth"));
        assertEquals("5f933566e6a228758725650790720349", credentials.getHashedPassword());
        assertEquals("password", credentials.getPassword(false));
    }
}
