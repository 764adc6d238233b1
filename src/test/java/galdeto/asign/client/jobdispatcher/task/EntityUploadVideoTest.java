/*
 * Checks how the upload task sends a saved video through GR4, using the stub server's GR4 side. A
 * good login sends the video's metadata, storyboard file and caption, and the returned entity
 * records the server ids. A wrong password or an expired user ends in the matching failed login
 * state, with nothing held on the server and the video not uploaded.
 */
package galdeto.asign.client.jobdispatcher.task;

import android.content.Context;

import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.entity.variants.VideoEntity;
import galdeto.asign.client.video.TestVideos;
import galdeto.asign.gr4coms.manager.GR4Client;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.Gr4Server;
import stubserver.ServerRule;
import stubserver.Users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Videos go up through GR4 in the upload task, which logs in to GR4 first. */
@RunWith(RobolectricTestRunner.class)
public class EntityUploadVideoTest {
    @Rule
    public ServerRule server = new ServerRule();
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Prepares the stub server's GR4 side for each test through TestVideos.gr4Setup.
        TestVideos.gr4Setup(server);
    }

    @After
    public void tearDown() {
        // GR4Client is a shared instance, so disconnecting after each test keeps one test's
        // session from carrying into the next.
        GR4Client.getInstance().disconnect();
    }

    @Test
    public void savedVideoSendsMetaThenStoryboardThenCaption() throws Exception {
        VideoEntity video = TestVideos.save(context, temp.getRoot(), "Harbour wall");

        VideoEntity sent = TestVideos.upload(context, video);

        assertEquals(GR4Client.LoginState.Authenticated, GR4Client.getInstance().getLastLoginState());
        // The stub keeps the video under its signature.
        Gr4Server.Video held = server.server().gr4().video(video.getSignature());
        assertNotNull(held);
        assertEquals(video.getFileSize(), held.fileSize);
        assertEquals(held.serverIdOriginal, sent.serverOriginalUID);
        assertEquals(held.serverIdStoryboard, sent.getServerUIDForStoryboard());
        byte[] storyboard = server.server().gr4().file(held.serverIdStoryboard);
        assertNotNull(storyboard);
        // The stored storyboard bytes must hash, as hex MD5, to the storyboard hash the entity
        // recorded.
        assertEquals(video.getStoryboard().hash, Users.md5Hex(storyboard));
        assertTrue(sent.isUploaded());
        // The caption is polled for with TestVideos.await rather than checked at once, as it can
        // reach the stub after the upload returns.
        assertTrue(TestVideos.await(10, () -> "Harbour wall".equals(held.caption)));
    }

    @Test
    public void wrongPasswordFailsTheGR4LoginAndSendsNothing() throws Exception {
        VideoEntity video = TestVideos.save(context, temp.getRoot(), "");
        // This password is not the one the stub accepts for the user.
        UserPreferences.sharedPrefs().setPassword("not-her-password");

        VideoEntity sent = TestVideos.upload(context, video);

        assertEquals(GR4Client.LoginState.FailedCredentials, GR4Client.getInstance().getLastLoginState());
        assertNull(server.server().gr4().video(video.getSignature()));
        assertFalse(sent.isUploaded());
    }

    @Test
    public void expiredUserFailsTheGR4LoginAsATimeout() throws Exception {
        VideoEntity video = TestVideos.save(context, temp.getRoot(), "");
        // The user keeps the right password but is marked expired on the stub, which GR4Client
        // reports as a timeout.
        server.server().users().setExpired(ServerRule.USER, true);

        VideoEntity sent = TestVideos.upload(context, video);

        assertEquals(GR4Client.LoginState.FailedTimeout, GR4Client.getInstance().getLastLoginState());
        assertNull(server.server().gr4().video(video.getSignature()));
        assertFalse(sent.isUploaded());
    }
}
