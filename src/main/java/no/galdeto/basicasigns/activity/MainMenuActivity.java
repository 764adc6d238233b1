/*
 * Builds the main menu screen from the features enabled in the user's configuration, sorted by
 * their order. Each feature becomes a button in the circle view and an entry in the side drawer,
 * both indexed like menuFeatures, with a settings entry added after them in the drawer. Opening a
 * feature starts its screen, except quick photo/video, which first asks for camera permissions and
 * continues in onRequestPermissionsResult. On creation the screen shows the legal terms or the
 * welcome dialog. It also keeps a notifications button labelled with the unseen count.
 */
package no.galdeto.basicasigns.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import galdeto.asign.client.activity.BaseActivity;
import galdeto.asign.client.activity.CameraActivity;
import galdeto.asign.client.activity.FormsActivity;
import galdeto.asign.client.activity.NotificationsActivity;
import galdeto.asign.client.customView.CircleViewButton;
import galdeto.asign.client.database.ormdata.Notification;
import galdeto.asign.client.dialog.GlobalToaster;
import galdeto.asign.client.dialog.LegalTermsFragment;
import galdeto.asign.client.dialog.NotificationDialog;
import galdeto.asign.client.dialog.WelcomeFragment;
import galdeto.asign.client.drawerLayout.DrawerItem;
import galdeto.asign.client.drawerLayout.DrawerMenuView;
import galdeto.asign.client.features.Feature;
import galdeto.asign.client.features.FeatureOrderComparator;
import galdeto.asign.client.mainMenu.CircleView;
import galdeto.asign.client.mainMenu.CircleViewItem;
import galdeto.asign.client.permissions.PermissionsRequestManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import no.galdeto.basicasigns.R;

/**
 * The main menu: a circle of the enabled main-menu features, and a drawer with the server
 * connection, the same features and the settings.
 */
public class MainMenuActivity extends BaseActivity
{
    /**
     * Version of the legal terms the user must accept; stored as signed once accepted.
     */
    public static final int kLegalTermsVersion = 1;

    /**
     * Request code that lets onActivityResult tell the settings screen's result apart from the
     * others.
     */
    private static final int kSettingsRequest = 3;

    private DrawerLayout drawerLayout;
    private DrawerMenuView drawerMenuView;
    private CircleView circleView;
    private Button notificationsButton;
    /**
     * Sorted once in onCreate, and the circle buttons and drawer rows are built in this order, so
     * a position in either maps to the feature at the same index.
     */
    private List<Feature> menuFeatures;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);

        drawerLayout = (DrawerLayout) findViewById(R.id.mainMenu_drawerLayout);
        drawerMenuView = (DrawerMenuView) findViewById(R.id.mainMenu_drawerMenuView);
        circleView = (CircleView) findViewById(R.id.mainMenu_circleView);
        notificationsButton = (Button) findViewById(R.id.mainMenu_notificationsButton);

        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Reads the configuration through the shared feature manager and keeps only the enabled
        // main-menu features.
        menuFeatures = getUserPreferences().sharedFeatureManager.requestConfiguration(getApplicationContext()).getEnabledMainMenuFeature();
        Collections.sort(menuFeatures, new FeatureOrderComparator());

        List<CircleViewItem> circleItems = new ArrayList<>();
        List<DrawerItem> drawerItems = new ArrayList<>();
        for (final Feature feature : menuFeatures)
        {
            // Each item's click handler captures its own feature from the loop.
            circleItems.add(new CircleViewItem(feature.humanDescription, feature.iconBigResourceId, v -> openFeature(feature)));
            drawerItems.add(new DrawerItem(feature.humanDescription, feature.iconSmallResourceId));
        }
        circleView.setObjectsList(circleItems);
        // The circle rebuilds its buttons on each layout of a new size, so the colours go on after it.
        circleView.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> colourCircleItems());

        // The settings entry goes after the features, so any drawer position at or past
        // menuFeatures.size() opens settings; with three features, position 3 does.
        drawerItems.add(new DrawerItem(getString(R.string.preferences), R.drawable.drawer_settings));
        drawerMenuView.setHostCanBeChanged(false);
        drawerMenuView.setMissionManagementLayoutVisibility();
        drawerMenuView.setupDrawerListView(drawerItems, (parent, view, position, id) -> {
            drawerLayout.closeDrawer(GravityCompat.START);
            if (position < menuFeatures.size())
            {
                openFeature(menuFeatures.get(position));
            }
            else
            {
                startActivityForResult(new Intent(getApplicationContext(), SettingsActivity.class), kSettingsRequest);
            }
        });

        notificationsButton.setOnClickListener(v -> showNotificationDialog());
        updateNotificationsButton();

        showLegalTermsOrWelcome();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        circleView.clearCircleCanvasColor();
        drawerMenuView.getUserCurrentMission();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The action bar's home button, enabled in onCreate, toggles the drawer.
        if (item.getItemId() == android.R.id.home)
        {
            if (drawerLayout.isDrawerOpen(GravityCompat.START))
                drawerLayout.closeDrawer(GravityCompat.START);
            else
                drawerLayout.openDrawer(GravityCompat.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void colourCircleItems()
    {
        // Takes the circle view's last child as the layout that holds the buttons and gives the
        // i-th button the i-th feature's colour. The loop stops at the smaller of the two counts,
        // and child views that are not CircleViewButton stay uncoloured.
        ViewGroup itemsLayout = (ViewGroup) circleView.getChildAt(circleView.getChildCount() - 1);
        for (int i = 0; i < itemsLayout.getChildCount() && i < menuFeatures.size(); i++)
        {
            if (itemsLayout.getChildAt(i) instanceof CircleViewButton)
            {
                ((CircleViewButton) itemsLayout.getChildAt(i)).setImageColorFilter(menuFeatures.get(i).mainMenuColour);
            }
        }
    }

    private void openFeature(Feature feature)
    {
        // Chooses by the feature's description; any description other than the four listed does
        // nothing.
        switch (feature.getDescription())
        {
            case "TEXT":
                startActivity(new Intent(getApplicationContext(), CreateTextMessageW3WActivity.class).putExtra(CreateTextMessageW3WActivity.EXTRA_AUTO_UPLOAD_KEY, true));
                break;
            // Starts nothing here; the camera screen opens from onRequestPermissionsResult once
            // the system answers this request.
            case "QUICK_PHOTO_VIDEO":
                new PermissionsRequestManager(this).requestForPermission(PermissionsRequestManager.kCameraPermissionsArray,
                        PermissionsRequestManager.kCameraPermissionsRequest);
                break;
            case "GALLERY":
                startActivity(new Intent(getApplicationContext(), BALibraryActivity.class));
                break;
            case "FORMS":
                startActivity(new Intent(getApplicationContext(), FormsActivity.class));
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PermissionsRequestManager.kCameraPermissionsRequest)
        {
            // The three permissions are checked again instead of reading grantResults, so
            // permissions granted earlier count too. If any one is missing, an error toast appears
            // and the camera does not open.
            if ((ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                    && (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
                    && (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED))
            {
                Intent intent = new Intent(getApplicationContext(), CameraActivity.class);
                intent.putExtra(CameraActivity.kExtraFromMainMenuBool, true);
                startActivity(intent);
            }
            else
            {
                GlobalToaster.makeErrorToast(getString(R.string.permissions_request_no_camera), Gravity.TOP);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Settings can ask for the welcome dialog, which then shows even if the welcome message is
        // turned off. A return from the notifications screen refreshes the unseen count.
        if (requestCode == kSettingsRequest && resultCode == SettingsActivity.RESULT_SHOW_WELCOME_WINDOW)
        {
            showWelcome();
        }
        else if (requestCode == NotificationsActivity.kNotificationsActivityOnActivityClosed)
        {
            updateNotificationsButton();
        }
    }

    /**
     * The legal terms come first, until they are accepted; the welcome dialog follows while the
     * user has not asked to stop seeing it.
     */
    private void showLegalTermsOrWelcome()
    {
        // A stored terms version below kLegalTermsVersion, such as 0 against 1, brings up the
        // terms dialog before anything else.
        if (getUserPreferences().getSignedEULAVersion() < kLegalTermsVersion)
        {
            LegalTermsFragment legalTerms = LegalTermsFragment.newInstance(kLegalTermsVersion);
            // The dialog calls back into this method, so once the accepted version is stored the
            // check passes and the welcome dialog can follow.
            legalTerms.setLegalTermsFragmentListener(this::showLegalTermsOrWelcome);
            legalTerms.show(getFragmentManager(), "LegalTerms");
        }
        else if (getUserPreferences().getShowWelcomeMessage())
        {
            showWelcome();
        }
    }

    private void showWelcome()
    {
        WelcomeFragment.newInstance(getUserPreferences()).show(getFragmentManager(), "Welcome");
    }

    private void showNotificationDialog()
    {
        int[] location = new int[] { 0, 0 };
        notificationsButton.getLocationInWindow(location);
        // Places the dialog just below the button by adding its height to its top in the window; a
        // button at y 120 with height 48 gives 168.
        NotificationDialog dialog = NotificationDialog.newInstance(location[1] + notificationsButton.getHeight());
        // The dialog's callback refreshes the unseen count on the button.
        dialog.setListener(this::updateNotificationsButton);
        dialog.show(getFragmentManager(), NotificationDialog.kNotificationDialogTag);
    }

    private void updateNotificationsButton()
    {
        // Counts the unseen notifications each time instead of keeping the number.
        notificationsButton.setText(getString(R.string.main_menu_notifications, Notification.getUnseenNotifications().size()));
    }
}
