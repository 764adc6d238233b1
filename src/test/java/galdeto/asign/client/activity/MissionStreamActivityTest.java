/*
 * Tests the mission stream against the stub server. setUp logs in, creates and joins a mission,
 * turns the stream on, and seeds 28 photos: three from the last two hours, two of them bob's and
 * one alice's, plus 25 of bob's from over 13 hours ago. openStream plays the system's part by
 * registering and starting the service the activity binds and starts. The tests then check the
 * grid's sections, a live addition, paging that continues after a failed page, and the details
 * screen.
 */
package galdeto.asign.client.activity;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import galdeto.asign.client.R;
import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.service.LiveMissionStreamService;
import galdeto.asign.client.task.AsignAPIManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.ServerRule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MissionStreamActivityTest {

    /**
     * One hour in milliseconds, the unit the photo timestamps are built from.
     */
    private static final long HOUR = 3600 * 1000;

    @Rule public ServerRule server = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private String mission;
    private byte[] jpeg;
    private ServiceController<LiveMissionStreamService> service;

    @Before
    public void setUp() throws Exception {
        server.logIn();
        // The mission's id, as a string, is what the join call and every seeded photo refer to.
        mission = String.valueOf(server.server().addMission("Flood", "", null, null, 0, null));
        // The join is answered asynchronously; the callback counts down whatever its success flag,
        // so the await proves only that an answer came within 10 s.
        CountDownLatch joined = new CountDownLatch(1);
        AsignAPIManager.getInstance().updateUserMission((success, body, code) -> joined.countDown(), mission);
        assertTrue(joined.await(10, TimeUnit.SECONDS));
        UserPreferences.sharedPrefs().setMissionStreamEnabled(true);

        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        jpeg = out.toByteArray();
        long now = System.currentTimeMillis();
        // Bob's photo from an hour ago is the only located one; the details test expects its
        // marker at 59.91, 10.75.
        server.server().addPhoto("bob", mission, now - HOUR, 59.91, 10.75, jpeg);
        server.server().addPhoto("bob", mission, now - 2 * HOUR, 0, 0, jpeg);
        server.server().addPhoto("alice", mission, now - HOUR / 2, 0, 0, jpeg);
        for (int i = 0; i < 25; i++) {
            // Spaced a minute apart from 13 hours back, so photo 24 is 13 h 24 min old.
            server.server().addPhoto("bob", mission, now - 13 * HOUR - i * 60000, 0, 0, jpeg);
        }
    }

    @After
    public void tearDown() {
        // Null when a test failed before openStream built the service.
        if (service != null) {
            service.destroy();
        }
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 600 rounds of idling the looper and sleeping 25 ms, about 15 s of real time before
        // the assertion fails.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Opens the stream; the system's part (running the service the activity starts and binds) is done here. */
    private MissionStreamActivity openStream() throws InterruptedException {
        // Created before the activity, so its binder is registered for the component the activity
        // binds to.
        service = Robolectric.buildService(LiveMissionStreamService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LiveMissionStreamService.class), service.get().onBind(null));
        MissionStreamActivity activity = Robolectric.buildActivity(MissionStreamActivity.class).setup().get();
        // The activity's start request is only recorded, so the test waits for it and then
        // delivers the start command itself.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(LiveMissionStreamService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        service.startCommand(0, 1);
        // The first load is complete once the grid shows its four items.
        waitFor(() -> grid(activity).getAdapter().getItemCount() == 4);
        return activity;
    }

    private static RecyclerView grid(MissionStreamActivity activity) {
        RecyclerView grid = activity.findViewById(R.id.missionStream_photosRecyclerView);
        // Measured and laid out at 480 × 800 on every call, so the RecyclerView creates view
        // holders; without a layout, findViewHolderForAdapterPosition finds none.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        return grid;
    }

    private static boolean toastShown(String text) {
        // Toasts are detected through this log tag; the message must match the logged form
        // Message: "text" exactly.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GlobalToaster")) {
            if (item.msg.equals("Message: \"" + text + "\"")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void showsLivePhotosAddsNewOnesAndPagesOlderOnesEvenAfterAFailedPage() throws Exception {
        MissionStreamActivity activity = openStream();
        RecyclerView grid = grid(activity);
        // [last 12 hours header, two recent photos of bob (not alice's own), older photos header]
        assertEquals(0, grid.getAdapter().getItemViewType(0));
        assertEquals(0, grid.getAdapter().getItemViewType(3));
        assertEquals(View.VISIBLE, grid.getVisibility());

        // A photo added now reaches the open stream as a fifth item.
        server.server().addPhoto("bob", mission, System.currentTimeMillis(), 0, 0, jpeg);
        waitFor(() -> grid(activity).getAdapter().getItemCount() == 5);

        // Position 4 is now the older-photos header; its button loads the first older page, and 25
        // − 5 shows that page holds 20 of the 25 older photos.
        grid.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.missionStreamHeader_actionButton).performClick();
        waitFor(() -> grid(activity).getAdapter().getItemCount() == 25);

        // With a wrong password, the next page request fails and the bad-credentials toast is
        // logged.
        UserPreferences.sharedPrefs().setPassword("wrong");
        grid(activity).scrollBy(0, 100000);
        waitFor(() -> toastShown(activity.getString(R.string.login_bad_credentials_msg)));
        server.logIn();
        // After logging in again, scrolling up and back to the end asks for the page once more; it
        // brings the last 5 older photos, 25 + 5 = 30.
        grid(activity).scrollBy(0, -200);
        grid(activity).scrollBy(0, 100000);
        waitFor(() -> grid(activity).getAdapter().getItemCount() == 30);
    }

    @Test
    public void aPhotoOpensItsDetailsWithImagesPlaceAndWebLink() throws Exception {
        MissionStreamActivity activity = openStream();
        // Position 1 is the newer of bob's two recent photos, the located one; alice's own photo
        // is not listed.
        View cell = grid(activity).findViewHolderForAdapterPosition(1).itemView;
        assertEquals(View.VISIBLE, cell.findViewById(R.id.missionStreamPhoto_unseenView).getVisibility());
        cell.performClick();
        // The holder is looked up again after the click, because the grid rebinds the cell to hide
        // the unseen marker.
        assertEquals(View.GONE, grid(activity).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.missionStreamPhoto_unseenView).getVisibility());
        Intent details = shadowOf(activity).getNextStartedActivity();

        MissionStreamItemDetailsActivity screen = Robolectric.buildActivity(MissionStreamItemDetailsActivity.class, details).setup().get();
        assertTrue(((TextView) screen.findViewById(R.id.itemDetails_agentNameTextView)).getText().toString().contains("bob"));
        ImageView thumbnail = screen.findViewById(R.id.itemDetails_thumbnailImageView);
        // The thumbnail arrives asynchronously, so the test waits for a drawable before reading
        // the map.
        waitFor(() -> thumbnail.getDrawable() != null);
        shadowOf(Looper.getMainLooper()).idle();
        // The map is read through reflection from the fragment's field named "map".
        GoogleMap map = ReflectionHelpers.getField(screen.getFragmentManager().findFragmentById(R.id.itemDetails_mapFragment), "map");
        assertEquals(new LatLng(59.91, 10.75), map.getMarkers().get(0).getPosition());

        screen.findViewById(R.id.itemDetails_goToWebButton).performClick();
        Intent web = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertNotNull(web.getData());
        // The web link must point into the stub server's file path.
        assertTrue(web.getData().toString().startsWith("http://127.0.0.1:" + server.server().httpPort() + "/files/"));
    }
}
