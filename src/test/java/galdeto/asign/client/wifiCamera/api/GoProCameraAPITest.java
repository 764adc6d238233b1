/*
 * Tests GoProCameraAPI against a GoProStandIn server that serves a temporary folder tree. setUp
 * writes one photo and one MP4 into a 100GOPRO directory and starts the server. tearDown stops the
 * server after every test. Each test builds its client through api(), which points it at the
 * server's host with a given password, then checks the connection status, the recursive listing
 * and the downloaded bytes.
 */
package galdeto.asign.client.wifiCamera.api;

import galdeto.asign.client.util.DirListing;

import gopro.GoProStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * GoProCameraAPI against the GoPro stand-in on 127.0.0.1, set through its host name: password in
 * the query, state byte 15, power-on, an HTML file browser.
 */
@RunWith(RobolectricTestRunner.class)
public class GoProCameraAPITest {

    /**
     * Written as the photo file's content and expected back byte for byte from downloadFile.
     */
    private static final byte[] PHOTO = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private GoProStandIn camera;

    @Before
    public void setUp() throws IOException {
        // The folder sits under the root handed to the server, so the listing is expected to name
        // it "/100GOPRO/", with a trailing slash.
        File dir = folder.newFolder("100GOPRO");
        Files.write(new File(dir, "GOPR0001.JPG").toPath(), PHOTO);
        // The MP4 is written but missing from the expected listing, so the test expects the
        // listing to report only the JPG.
        Files.write(new File(dir, "GOPR0002.MP4").toPath(), new byte[] {0});
        // start() returns the started server, which is kept in camera for api() and tearDown.
        camera = new GoProStandIn(folder.getRoot(), "secretpw", 0).start();
    }

    @After
    public void tearDown() {
        camera.stop();
    }

    private GoProCameraAPI api(String password) {
        GoProCameraAPI api = new GoProCameraAPI();
        api.setHostName(camera.host());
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
        // A password other than the one the server started with must give FailedCredentials, not
        // some other status.
        assertEquals(ExternalCameraAPI.ExternalCameraConnectionStatus.FailedCredentials, api("goprohero").checkConnection());
    }
}
