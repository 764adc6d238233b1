/*
 * Runs MainMenuActivity against ServerRule's stub server and checks the drawer inside it. The
 * first test logs in, replaces the user details and marks the current legal terms version as
 * signed. It then waits for the details to be filled from the server and checks the user name, the
 * host and the visible no-GR4 error view. The second test saves a login entry for the stub, clears
 * the stored credentials, opens the quick login popup, and binds and clicks its first row to fill
 * the drawer's fields. It then logs in with the password and logs out with the same button. The
 * helpers find a RecyclerView in a view tree, read a TextView's text, and sleep 50 ms before
 * idling the main looper.
 */
package galdeto.asign.client.drawerLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import galdeto.asign.client.AsignUserDetails;
import galdeto.asign.client.R;
import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.database.ormdata.LoginEntry;
import galdeto.asign.client.dialog.PopupFragment;
import galdeto.asign.gr4coms.manager.GR4Client;

import java.util.Date;

import no.galdeto.basicasigns.activity.MainMenuActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.ServerRule;

/** Jobs of the main menu's drawer: the logged-in user, quick login with the video server, logout. */
@RunWith(RobolectricTestRunner.class)
public class DrawerMenuViewTest {
    @Rule public ServerRule server = new ServerRule();

    @Test
    public void showsTheLoggedInUserFromTheServer() throws Exception {
        server.logIn();
        // The wait below polls until getName is non-null, for up to 200 rounds of about 50 ms
        // each.
        UserPreferences.sharedPrefs().userDetails = new AsignUserDetails();
        UserPreferences.sharedPrefs().setSignedEULAVersion(MainMenuActivity.kLegalTermsVersion);
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();

        for (int i = 0; i < 200 && UserPreferences.sharedPrefs().userDetails.getName() == null; i++) {
            idle();
        }
        assertEquals(ServerRule.USER, UserPreferences.sharedPrefs().userDetails.getName());
        assertEquals(ServerRule.USER, text(menu, R.id.drawerLayout_usernameTextView));
        // The drawer's server line shows the host the stub listens on, 127.0.0.1.
        assertEquals("127.0.0.1", text(menu, R.id.drawerLayout_serverTextView));
        // Logged in over the web only: the drawer says the video server is missing.
        assertEquals(View.VISIBLE, menu.findViewById(R.id.drawerLayout_noGR4ErrorView).getVisibility());
    }

    @Test
    public void quickLoginFromASavedEntryThenLogout() throws Exception {
        UserPreferences.sharedPrefs().setSignedEULAVersion(MainMenuActivity.kLegalTermsVersion);
        // The entry records the stub's user, host and transfer port, which is what the quick login
        // row fills the fields from.
        new LoginEntry(ServerRule.USER, "127.0.0.1", server.server().transferPort(), false, new Date()).saveNoDuplicates();
        // Clearing the stored user, password and host before the menu is built means the checks
        // below see what the quick login wrote, not stored values.
        UserPreferences.sharedPrefs().setUserName("");
        UserPreferences.sharedPrefs().setPassword("");
        UserPreferences.sharedPrefs().setHostName("");
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();

        menu.findViewById(R.id.drawerLayout_btnQuickLoginMenu).performClick();
        idle();
        // The popup is found by the tag "Dialog" it is shown under.
        PopupFragment popup = (PopupFragment) menu.getFragmentManager().findFragmentByTag("Dialog");
        RecyclerView list = findRecycler(popup.getView());
        RecyclerView.Adapter adapter = list.getAdapter();
        // Creating and binding position 0 by hand gives a holder for the saved entry without
        // waiting for the list to lay out its rows.
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(row, 0);
        ((QuickLoginAdapter.ViewHolder) row).layout.performClick();
        assertEquals(ServerRule.USER, ((EditText) menu.findViewById(R.id.drawerLayout_loginUsername)).getText().toString());
        assertEquals("127.0.0.1", ((EditText) menu.findViewById(R.id.drawerLayout_loginServer)).getText().toString());

        ((EditText) menu.findViewById(R.id.drawerLayout_loginPassword)).setText(ServerRule.PASSWORD);
        // Clicking the same button now starts the login with the filled fields.
        menu.findViewById(R.id.drawerLayout_btnLogout).performClick();
        DrawerMenuView drawer = (DrawerMenuView) menu.findViewById(R.id.mainMenu_drawerMenuView);
        // As in the GR4 login test, the loop waits both for the stored login and for the GR4
        // attempt to end, so the GR4 checks do not race it.
        for (int i = 0; i < 200 && !(UserPreferences.sharedPrefs().isLoggedIn() && !drawer.isAttemptingGR4Login); i++) {
            idle();
        }
        assertTrue(UserPreferences.sharedPrefs().isLoggedIn());
        // The video server (GR4, through the native library) took the login too.
        assertTrue(GR4Client.getInstance().isConnected());
        assertEquals(View.GONE, menu.findViewById(R.id.drawerLayout_noGR4ErrorView).getVisibility());
        // Once logged in, the button's label switches to the logout text.
        assertEquals(menu.getString(R.string.logout), text(menu, R.id.drawerLayout_btnLogout));

        // The second click logs out, which empties the stored user name and turns the label back
        // to login.
        menu.findViewById(R.id.drawerLayout_btnLogout).performClick();
        idle();
        assertFalse(UserPreferences.sharedPrefs().isLoggedIn());
        assertEquals("", UserPreferences.sharedPrefs().userName());
        assertEquals(menu.getString(R.string.login), text(menu, R.id.drawerLayout_btnLogout));
    }

    /**
     * Depth-first search that returns the first RecyclerView at or below view, or null when the
     * tree holds none.
     */
    private static RecyclerView findRecycler(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findRecycler(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String text(MainMenuActivity menu, int id) {
        return ((TextView) menu.findViewById(id)).getText().toString();
    }

    /**
     * The sleep gives background work time to post its results, and the idle then runs them on the
     * main looper.
     */
    private static void idle() throws InterruptedException {
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
