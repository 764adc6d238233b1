/*
 * Drives MainMenuActivity under Robolectric against the stub server that ServerRule starts for
 * each test. Each test clicks real views and then reads back what Android would act on: the
 * intents the menu starts, the dialogs in its fragment manager, the stored preferences and the
 * posted notifications. Nothing runs by itself, so each step that posts work is followed by idling
 * the main looper. Each result another screen would return is handed back by hand through
 * receiveResult or onRequestPermissionsResult. UserPreferences keeps its values between tests, so
 * the tests set the flags they rely on before acting.
 */
package no.galdeto.basicasigns.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import galdeto.asign.client.Items;
import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.activity.CameraActivity;
import galdeto.asign.client.activity.FormsActivity;
import galdeto.asign.client.activity.NotificationsActivity;
import galdeto.asign.client.customView.CircleViewButton;
import galdeto.asign.client.database.ormdata.Notification;
import galdeto.asign.client.dialog.NotificationDialog;
import galdeto.asign.client.permissions.PermissionsRequestManager;
import galdeto.asign.client.service.BootCompletedReceiver;

import java.util.Date;

import no.galdeto.basicasigns.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import stubserver.ServerRule;

/** Jobs of the main menu: its items, the drawer's settings, the legal terms and the welcome dialog. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuActivityTest {
    /**
     * JUnit makes a new test instance, and with it a new rule, for each test, so every test gets
     * its own server with the settings pointing at it, and the rule stops that server afterwards.
     */
    @Rule public ServerRule server = new ServerRule();

    @Test
    public void eachMenuItemOpensItsScreen() {
        server.logIn();
        // Marking the current terms as signed keeps the legal terms dialog away from the menu; the
        // second test shows that this dialog appears while the signed version is 0.
        UserPreferences.sharedPrefs().setSignedEULAVersion(MainMenuActivity.kLegalTermsVersion);
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        // Runs the work the activity posted to the main thread during setup, so views and dialogs
        // built that way exist before they are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup circle = (ViewGroup) menu.findViewById(R.id.mainMenu_circleView);
        // The circle view's last child is taken as the group holding the item buttons, and its
        // child order is the order in which the titles are checked.
        ViewGroup items = (ViewGroup) circle.getChildAt(circle.getChildCount() - 1);

        assertEquals(4, items.getChildCount());
        assertEquals("Text message", title(items, 0));
        assertEquals("Photo / Video", title(items, 1));
        assertEquals("Gallery", title(items, 2));
        assertEquals("Forms", title(items, 3));

        // Each click records a started intent, and next() removes it from Robolectric's queue, so
        // the checks must read the intents in click order.
        items.getChildAt(0).performClick();
        Intent text = next(menu);
        assertEquals(CreateTextMessageW3WActivity.class.getName(), text.getComponent().getClassName());
        // Its "Send" sends the text to the server.
        CreateTextMessageW3WActivity textScreen = Robolectric.buildActivity(CreateTextMessageW3WActivity.class, text).setup().get();
        ((EditText) textScreen.findViewById(R.id.createText_editMessage)).setText("road closed");
        // The text screen was built from the very intent the menu started, so any extras the menu
        // put in it reach the screen.
        textScreen.findViewById(R.id.createText_btnSaveMessage).performClick();
        // The test waits until the stub server's recorded "messages" array contains the typed
        // text, which proves the save reached the server at the address ServerRule stored.
        Items.waitFor(() -> server.server().state().getAsJsonArray("messages").toString().contains("road closed"));
        items.getChildAt(2).performClick();
        assertEquals(BALibraryActivity.class.getName(), next(menu).getComponent().getClassName());
        items.getChildAt(3).performClick();
        assertEquals(FormsActivity.class.getName(), next(menu).getComponent().getClassName());

        // The camera item asks for permissions before opening the camera. Robolectric records the
        // request and also shows it as a started intent with the permissions request action, which
        // next() must consume before the camera intent can be read.
        items.getChildAt(1).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(menu).getLastRequestedPermission();
        assertEquals(PermissionsRequestManager.kCameraPermissionsRequest, request.requestCode);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, next(menu).getAction());
        // Robolectric does not answer permission requests. The test therefore grants them to the
        // application and calls onRequestPermissionsResult itself, with one grant for each
        // requested permission, as the system would after the user agreed.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        menu.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        Intent camera = next(menu);
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        // Defaulting to false makes the check fail if the menu left the extra out.
        assertTrue(camera.getBooleanExtra(CameraActivity.kExtraFromMainMenuBool, false));
    }

    @Test
    public void legalTermsShowUntilAcceptedThenTheWelcomeWhoseDontShowAgainIsKept() {
        // UserPreferences outlives a test in this JVM: as on a first start.
        UserPreferences.sharedPrefs().setSignedEULAVersion(0);
        // With signed version 0 and the welcome enabled, the terms must come first and the welcome
        // must wait for their acceptance.
        UserPreferences.sharedPrefs().setShowWelcomeMessage(true);
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment terms = (DialogFragment) menu.getFragmentManager().findFragmentByTag("LegalTerms");
        assertNotNull(terms);
        assertNull(menu.getFragmentManager().findFragmentByTag("Welcome"));

        // Accepting stores kLegalTermsVersion and only then brings up the welcome, which the
        // following idle lets the fragment manager add.
        terms.getView().findViewById(R.id.legalTerms_acceptButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainMenuActivity.kLegalTermsVersion, UserPreferences.sharedPrefs().getSignedEULAVersion());
        DialogFragment welcome = (DialogFragment) menu.getFragmentManager().findFragmentByTag("Welcome");
        assertNotNull(welcome);

        ((CheckBox) welcome.getView().findViewById(R.id.welcome_chkDontShowAgain)).setChecked(true);
        // Closing with the box ticked must turn the welcome off in UserPreferences. The fresh
        // activity below proves that neither the acceptance nor this choice lived only in the
        // first activity.
        welcome.getView().findViewById(R.id.welcome_btnClose).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        MainMenuActivity again = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(again.getFragmentManager().findFragmentByTag("LegalTerms"));
        assertNull(again.getFragmentManager().findFragmentByTag("Welcome"));

        // The drawer's last item opens the settings; their "welcome tips" brings the welcome back.
        ListView drawerList = (ListView) again.findViewById(R.id.drawerLayout_optionsListView);
        // The settings entry is the adapter's last item; the click passes no view and uses the
        // position as the id too.
        int settings = drawerList.getAdapter().getCount() - 1;
        drawerList.performItemClick(null, settings, settings);
        // Settings is started for a result, so Robolectric keeps it in the for-result queue. Its
        // intent is used both to build the settings screen and to route that screen's result back.
        ShadowActivity.IntentForResult forSettings = shadowOf(again).getNextStartedActivityForResult();
        assertEquals(SettingsActivity.class.getName(), forSettings.intent.getComponent().getClassName());
        SettingsActivity settingsScreen = Robolectric.buildActivity(SettingsActivity.class, forSettings.intent).setup().get();
        settingsScreen.findViewById(R.id.settings_btnWelcomeTips).performClick();
        // Robolectric does not deliver results by itself. Passing back the result code the
        // settings screen set after the welcome tips tap drives the menu's onActivityResult, after
        // which the welcome must be showing again.
        shadowOf(again).receiveResult(forSettings.intent, shadowOf(settingsScreen).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(again.getFragmentManager().findFragmentByTag("Welcome"));
    }

    @Test
    public void theNotificationsButtonShowsTheUnseenNotificationsAndTheirList() {
        UserPreferences.sharedPrefs().setSignedEULAVersion(MainMenuActivity.kLegalTermsVersion);
        // Both dialogs are turned off so nothing covers the notifications button.
        UserPreferences.sharedPrefs().setShowWelcomeMessage(false);
        // One unseen notification is stored before the menu is built, so the button text is
        // main_menu_notifications formatted with 1.
        Notification note = new Notification("Mission changed", "Mission Alpha started", "{}", new Date(), 0, ServerRule.USER);
        Notification.Session().getNotificationDao().insertOrReplace(note);
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        Button button = (Button) menu.findViewById(R.id.mainMenu_notificationsButton);
        assertEquals(menu.getString(R.string.main_menu_notifications, 1), button.getText().toString());

        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The button opens NotificationDialog under its tag. Its see-all button starts the list
        // for a result, with kNotificationsActivityOnActivityClosed as the request code.
        DialogFragment dialog = (DialogFragment) menu.getFragmentManager().findFragmentByTag(NotificationDialog.kNotificationDialogTag);
        dialog.getView().findViewById(R.id.dialogNotification_seeAllButton).performClick();
        ShadowActivity.IntentForResult list = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(NotificationsActivity.class.getName(), list.intent.getComponent().getClassName());
        assertEquals(NotificationsActivity.kNotificationsActivityOnActivityClosed, list.requestCode);

        // The notification is marked seen in the database, then even RESULT_CANCELED is returned.
        // The menu must still recount and pick up the change, dropping the button text from 1 to
        // 0.
        note.setDateSeen(new Date());
        Notification.Session().getNotificationDao().insertOrReplace(note);
        shadowOf(menu).receiveResult(list.intent, Activity.RESULT_CANCELED, null);
        assertEquals(menu.getString(R.string.main_menu_notifications, 0), button.getText().toString());
    }

    @Test
    public void aNotificationTapOpensTheMainMenu() {
        // With tracking enabled, the boot receiver is expected to post a reminder. The first
        // posted notification's content intent is a PendingIntent whose saved intent Robolectric
        // exposes, and it must target the main menu.
        UserPreferences.sharedPrefs().setTrackingEnabled(true);
        Context context = RuntimeEnvironment.getApplication();
        new BootCompletedReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification reminder = shadowOf(manager).getAllNotifications().get(0);
        Intent tap = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(MainMenuActivity.class.getName(), tap.getComponent().getClassName());
    }

    /**
     * Reads the label of the item button at index; each child is cast to CircleViewButton.
     */
    private static String title(ViewGroup items, int index) {
        return ((CircleViewButton) items.getChildAt(index)).getTextView().getText().toString();
    }

    /**
     * Takes the next started intent off Robolectric's queue for this activity, or null when none
     * is left, so consecutive calls see consecutive launches.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }
}
