package galdeto.asign.client.wifiCamera.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import galdeto.asign.client.util.DirListing;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * GoProCameraAPI against a small camera on 127.0.0.1, set through its host name: password in the
 * query, state byte 15, power-on, an HTML file browser.
 */
@RunWith(RobolectricTestRunner.class)
public class GoProCameraAPITest {

    private static final byte[] PHOTO = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};

    private HttpServer camera;
    private boolean on;

    @Before
    public void setUp() throws IOException {
        camera = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        camera.createContext("/", this::handle);
        camera.start();
    }

    @After
    public void tearDown() {
        camera.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replace("//", "/");
        String query = String.valueOf(ex.getRequestURI().getRawQuery());
        byte[] body;
        int status = 200;
        if (path.startsWith("/bacpac/") && !query.startsWith("t=secretpw&") && !query.equals("t=secretpw")) {
            status = 403;
            body = new byte[0];
        } else if (path.equals("/bacpac/se")) {
            body = new byte[31];
            body[15] = (byte) (on ? 1 : 0);
        } else if (path.equals("/bacpac/PW") && query.endsWith("&p=%01")) {
            on = true;
            body = new byte[0];
        } else if (path.equals("/videos/DCIM/")) {
            body = "<html><body><a class=\"link\" href=\"100GOPRO/\">100GOPRO</a></body></html>".getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/videos/DCIM/100GOPRO")) {
            body = ("<html><body><a class=\"link\" href=\"GOPR0001.JPG\">GOPR0001.JPG</a>"
                    + "<a class=\"link\" href=\"GOPR0002.MP4\">GOPR0002.MP4</a><a href=\"../\">up</a></body></html>")
                    .getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/videos/DCIM/100GOPRO/GOPR0001.JPG")) {
            body = PHOTO;
        } else {
            status = 404;
            body = new byte[0];
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    private GoProCameraAPI api(String password) {
        GoProCameraAPI api = new GoProCameraAPI();
        api.setHostName("127.0.0.1:" + camera.getAddress().getPort());
        api.setGoProPassword(password);
        return api;
    }

    @Test
    public void switchesTheCameraOnListsItsPhotosAndDownloadsThem() {
        GoProCameraAPI api = api("secretpw");

        assertEquals(ExternalCameraAPI.ExternalCameraConnectionStatus.Connected, api.checkConnection());
        assertEquals(true, api.ping(null));

        DirListing listing = api.getFullRecursiveListing();
        assertEquals(Collections.singletonList("/100GOPRO/GOPR0001.JPG"), listing.files);
        assertEquals(Arrays.asList("/100GOPRO/"), listing.dirs);
        assertArrayEquals(PHOTO, api.downloadFile(listing.files.get(0)));
    }

    @Test
    public void aWrongPasswordIsACredentialsFailure() {
        assertEquals(ExternalCameraAPI.ExternalCameraConnectionStatus.FailedCredentials, api("goprohero").checkConnection());
    }
}
