/*
 * Sends one raw upload to the stub server's transfer port, then fetches the stored preview over
 * its HTTP port. The check is that the body length comes from the "_body" header and not from
 * blank lines. Each test gets a fresh server with the user alice.
 */
package stubserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The transfer framing the client's Connection relies on: a body is exactly "_body" bytes. */
public class AsignServerTest {

    private AsignServer server;

    @Before
    public void setUp() throws Exception {
        server = new AsignServer(0, 0, 0).start();
        server.users().add("alice", "secret");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void previewBodyWithBlankLinesIsStoredWhole() throws Exception {
        // The 22-byte body starts with a blank line and holds another one, so only the count in
        // _body tells where it ends.
        byte[] preview = "\r\n\r\nOK\r\n\r\nnot a header".getBytes(StandardCharsets.UTF_8);
        String header = "PhotoPreview\r\n_auth:alice;" + Users.md5Hex("secret") + "\r\nhash:SIG\r\n_body:"
                + preview.length + "\r\n\r\n";

        assertEquals("OK\r\n\r\n", exchange(header.getBytes(StandardCharsets.UTF_8), preview));
        assertArrayEquals(preview, read(new URL("http://127.0.0.1:" + server.httpPort() + "/files/1/preview").openStream()));
    }

    private String exchange(byte[] header, byte[] body) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", server.transferPort())) {
            OutputStream out = socket.getOutputStream();
            out.write(header);
            out.write(body);
            out.flush();
            // readAllBytes reads until the server closes the connection, so the reply is
            // everything the server sent before closing.
            return new String(read(socket.getInputStream()), StandardCharsets.UTF_8);
        }
    }

    private static byte[] read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }
}
