/*
 * Sets up the app's process when Android creates it: onCreate starts library singletons in a fixed
 * sequence (foreground tracking, the ffmpeg bridge, preferences, toaster, API and GR4 clients, the
 * databases, job dispatcher, notifications and location), then writes this app's settings into the
 * UserPreferences object that UserPreferences.init returned. It installs MyFeatureManager, turns
 * on crash reporting only for non-debuggable builds, and logs screen and heap figures. setupSkin
 * then registers this app's fonts and its layout, view and drawable IDs with AsignSkinManager
 * under library keys. preferences.setupW3W runs last, after every preference and skin value has
 * been set.
 */
package no.galdeto.basicasigns;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.Log;

import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.database.ObservationDatabase;
import galdeto.asign.client.database.ObservationSetDatabase;
import galdeto.asign.client.database.ObservationSetObservationDatabase;
import galdeto.asign.client.database.ROIDatabase;
import galdeto.asign.client.dialog.AsignNotificationHelper;
import galdeto.asign.client.dialog.GlobalToaster;
import galdeto.asign.client.jobdispatcher.AsignJobDispatcher;
import galdeto.asign.client.location.SmartLocation;
import galdeto.asign.client.notification.NotificationChannelManager;
import galdeto.asign.client.skin.AsignSkinManager;
import galdeto.asign.client.task.AsignAPIManager;
import galdeto.asign.client.util.Foreground;
import galdeto.asign.client.util.MemoryHelper;
import galdeto.asign.client.video.FFMPEGInterface;
import galdeto.asign.gr4coms.manager.GR4Client;

import no.galdeto.basicasigns.activity.MainMenuActivity;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

/**
 * ACRA crash reporting is configured here: reports are sent silently as JSON by HTTP PUT with
 * basic authentication, and shared preference keys matching the listed entries are left out. None
 * of this takes effect until ACRA.init runs in onCreate.
 */
@ReportsCrashes(
        formUri = "https://crashreports.example/report.php",
        httpMethod = HttpSender.Method.PUT,
        reportType = HttpSender.Type.JSON,
        formUriBasicAuthLogin = "YOUR_REPORT_LOGIN",
        formUriBasicAuthPassword = "YOUR_REPORT_PASSWORD",
        mode = ReportingInteractionMode.SILENT,
        formKey = "",
        excludeMatchingSharedPreferencesKeys = { "server_password", "galdeto.asign.crypto.key", "galdeto", "flash_air_." }
)

public class BAApplication extends Application
{
    // Asset file names only; setupSkin adds the fonts/ folder, so each file must sit at
    // assets/fonts/ with exactly this name or createFromAsset throws during startup.
    protected static final String FONT_NAME = "source_sans_pro_regular.ttf";
    protected static final String FONT_NAME_ITALIC = "source_sans_pro_italic.ttf";

    // Runs once per process, before any activity or service of the app is created, so later
    // screens can assume these singletons already exist.
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Android routes standard output to logcat under the System.out tag, so this line marks
        // where startup begins in the log.
        System.out.println(">> Startup");

        // Foreground receives the Application itself, whereas most calls below pass
        // getApplicationContext().
        Foreground.init(this);

        // Video clips are cut by the ffmpeg program
        FFMPEGInterface.setImplementation(new FFMPEGImplementation());

        // Set it up...
        UserPreferences preferences = UserPreferences.init(getApplicationContext());

        // Turn off face detection
        preferences.setFeatureFaceDetection(false);

        // Initialise the toaster
        GlobalToaster.init(this.getApplicationContext());

        // Ensure 'things' are initialised
        AsignAPIManager.init(getApplicationContext());
        // Both managers get the application context, which lives as long as the process, so
        // keeping it in a static singleton does not hold an activity in memory.
        GR4Client.init(getApplicationContext());

        // Make sure the observation DB is pre-started
        ObservationDatabase.getInstance(getApplicationContext());
        // The returned instances are discarded; each getInstance call is made only so the database
        // object is created now, during startup, instead of on first use.
        ObservationSetDatabase.getInstance(getApplicationContext());
        ObservationSetObservationDatabase.getInstance(getApplicationContext());
        // ROI requests (GR4 video clips, photo regions) are kept here
        ROIDatabase.getInstance(getApplicationContext());

        // Make sure TASK stuff is setup.
        AsignJobDispatcher.init(getApplicationContext(), null);

        // Unlike the surrounding calls, this passes getBaseContext(), the context the Application
        // wraps, rather than getApplicationContext().
        AsignNotificationHelper.init(getBaseContext());

        // Make sure we can use notifications.
        NotificationChannelManager.setupNotificationChannel(getApplicationContext());

        // Sort out the new/smarter location provider
        SmartLocation.init(getApplicationContext());

        // interval between server contacts
        preferences.setServerContactInterval("5");

        // The manager is stored on the preferences object and then asked for its configuration at
        // once. MyFeatureManager builds its feature list on that first call and caches it in
        // static fields, so later requestConfiguration and getFeature calls see the same list; the
        // Configuration returned here is not kept.
        preferences.sharedFeatureManager = new MyFeatureManager();
        preferences.sharedFeatureManager.requestConfiguration( this.getApplicationContext() );

        // Like setServerContactInterval above, these setters run on every start, so this app's
        // protocol and port are applied again each time the process starts.
        preferences.setTransferProtocol("https");
        preferences.setPort(55002);

        // Initialize ACRA for Crash Recording & Reporting.
        // The following line triggers the initialization of ACRA - only when NOT building a DEBUG variant
        if ( (this.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0 )
        {
            // FLAG_DEBUGGABLE is a single bit in flags. In a release build the bit is clear, the
            // masked value is 0 and ACRA starts; in a debuggable build the result is non-zero and
            // this branch is skipped.
            Log.i("App","Initialising ACRA for non-debug mode!");
            ACRA.init(this);
        }
        else
        {
            // With ACRA not initialised, crashes in debuggable builds are not sent and appear only
            // in the normal Android log.
            Log.i("App","Not initialising ACRA for debug mode!");
        }

        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        // density is densityDpi divided by 160, so a 480 dpi screen logs density 3.0.
        Log.i("Startup", "System info: screen size " + metrics.widthPixels + "x" + metrics.heightPixels + ", densityDpi " + metrics.densityDpi + ", density " + metrics.density);
        // Both heap figures are in megabytes; the second is read at this moment, after all the
        // initialisation above.
        Log.i("Startup", "Total heap = " + MemoryHelper.totalHeapMegabytes() + ", available right now = " + MemoryHelper.availableHeapMegabytes());

        // Resource IDs the library uses when building notifications; the silhouette uses the same
        // launcher mipmap as the main icon.
        preferences.notificationAppNameID = R.string.app_name;
        preferences.notificationDrawableIconID = R.mipmap.ic_launcher;
        preferences.notificationSilhouetteID = R.mipmap.ic_launcher;
        // A tap on any of the app's notifications brings the main menu forward.
        preferences.notificationTapToOpenClass = MainMenuActivity.class;

        setupSkin();

        // Runs after every preference value and skin override above has been set.
        preferences.setupW3W();
    }

    /**
     * Called at the end of onCreate to apply any relevant skin overrides
     */
    protected void setupSkin()
    {
        // Load each of the custom resources (in this case - fonts)
        AsignSkinManager.setFont(AsignSkinManager.FontKey.FontNormal, Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/" + FONT_NAME));
        // FontNormal and FontItalic are registered separately, and createFromAsset builds a new
        // Typeface from its file on each call, so each font is loaded once here.
        AsignSkinManager.setFont(AsignSkinManager.FontKey.FontItalic, Typeface.createFromAsset(getApplicationContext().getAssets(), "fonts/" + FONT_NAME_ITALIC));

        // Overrides for some layouts and views within them
        AsignSkinManager.setValue(AsignSkinManager.Key.LayoutWelcomeDialog, R.layout.dialog_welcome);
        // Each view key receives an R.id. If one of these IDs is removed from its layout XML, the
        // reference here no longer compiles, so the two must change together.
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewWelcomeDialogButtonClose, R.id.welcome_btnClose);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewWelcomeDialogCheckDontShow, R.id.welcome_chkDontShowAgain);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewWelcomeDialogTextWelcome, R.id.welcome_txtWelcome);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewWelcomeDialogTextContent, R.id.welcome_txtContent_scroller);

        // Library overrides first.
        AsignSkinManager.setValue(AsignSkinManager.Key.LayoutLibrary, R.layout.activity_library);
        // Library screen keys: one layout plus its tabs, pager, select-button row, and cancel,
        // delete and send buttons.
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewLibraryTabs, R.id.library_tabs);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewLibraryViewPager, R.id.library_viewpager);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewLibraryLayoutSelect, R.id.library_selectButtonsLayout);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewLibraryButtonSelectCancel, R.id.library_btnSelectCancel);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewLibraryButtonDelete, R.id.library_btnDelete);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewLibraryButtonSend, R.id.library_btnSend);

        // Create Text Message
        AsignSkinManager.setValue(AsignSkinManager.Key.LayoutCreateTextMessageActivity, R.layout.activity_create_text_message);
        // Create-text screen views: provider, latitude, longitude, accuracy, altitude and time
        // text fields, the message editor, and the save and discard buttons whose images come from
        // the two drawable keys below.
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewCreateTextTextLocationProvider, R.id.createText_textLocationProvider);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewCreateTextTextLatitude, R.id.createText_textLatitude);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewCreateTextTextLongitude, R.id.createText_textLongitude);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewCreateTextTextAccuracy, R.id.createText_textAccuracy);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewCreateTextTextAltitude, R.id.createText_textAltitude);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewCreateTextTextTime, R.id.createText_textTime);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewCreateTextEditMessage, R.id.createText_editMessage);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewCreateTextButtonSave, R.id.createText_btnSaveMessage);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewCreateTextButtonDiscard, R.id.createText_btnDiscardMessage);
        AsignSkinManager.setValue(AsignSkinManager.Key.DrawableCreateTextSaveButtonImage, R.drawable.save_green);
        AsignSkinManager.setValue(AsignSkinManager.Key.DrawableCreateTextDiscardButtonImage, R.drawable.discard);

        // Send Dialog!
        AsignSkinManager.setValue(AsignSkinManager.Key.LayoutSendDialog, R.layout.dialog_send);
        // Core send dialog views; the voice caption and encryption views of the same dialog are
        // registered further down.
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewSendEditTextDesc, R.id.send_edit_caption);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewSendButtonCancel, R.id.send_btnCancelTransfer);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewSendButtonSave, R.id.send_btnSave);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewSendButtonSend, R.id.send_btnSend);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewSendTextLocationInfo, R.id.send_locationInfoText);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewSendToggleTags, R.id.send_tag_toggle);

        // Web forms
        AsignSkinManager.setValue(AsignSkinManager.Key.LayoutForms, R.layout.activity_forms);
        // The key begins with Layout but receives a view ID (R.id.formsWebView), not an R.layout
        // resource as LayoutForms does just above.
        AsignSkinManager.setValue(AsignSkinManager.Key.LayoutFormsWebView, R.id.formsWebView);

        // Voice caption and encryption parts of the send dialog.
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewSendLayoutRecordVoiceCaption, R.id.send_recordVoiceCaptionLayout);
        // Record, play and remove buttons, hint and elapsed-time text for voice captions, followed
        // by the encryption layout, toggle and text.
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewSendButtonRecordVoiceCaption, R.id.send_btnRecordVoiceCaption);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewSendButtonPlayVoiceCaption, R.id.send_btnPlayVoiceCaption);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewSendButtonRemoveVoiceCaption, R.id.send_btnRemoveVoiceCaption);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewSendTextVoiceCaptionHint, R.id.send_txtVoiceCaptionHint);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewSendTextElapsedTime, R.id.send_txtElapsedTime);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewSendLayoutEncryption, R.id.send_encryptionLayout);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewSendToggleEncryption, R.id.send_encryptionToggle);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewSendTextEncryption, R.id.send_txtEncryption);

        // Welcome dialog pages.
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewWelcomeDialogButtonNext, R.id.welcome_btnNext);
        // Next button and two page layouts, added to the welcome dialog keys registered at the top
        // of this method.
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewWelcomeDialogFirstViewLayout, R.id.welcome_firstViewLayout);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewWelcomeDialogSecondViewLayout, R.id.welcome_secondViewLayout);

        // Progress, send error and send success dialogs.
        AsignSkinManager.setValue(AsignSkinManager.Key.LayoutProgressDialog, R.layout.dialog_progress);
        // The progress dialog gets a layout with bar, cancel button and text; the error and
        // success dialogs each get a layout and a single text view.
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewProgressProgressBar, R.id.progress_progressBar);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewProgressButtonCancel, R.id.progress_btnCancel);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewProgressTextSending, R.id.progress_textSending);
        AsignSkinManager.setValue(AsignSkinManager.Key.LayoutSendErrorDialog, R.layout.dialog_send_error);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewSendErrorTextSent, R.id.sendError_textSent);
        AsignSkinManager.setValue(AsignSkinManager.Key.LayoutSendSuccessDialog, R.layout.dialog_send_success);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewSendSuccessTextSent, R.id.sendSuccess_textSent);

        // Video task progress sections.
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewVideoProgressDialogLayout, R.id.videoProgressDialog_videoLayout);
        // Two parallel groups, one for the video task and one for the ffmpeg task, each with
        // layout, title, cancel button and progress bar; no layout key for this dialog is set
        // here.
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewVideoProgressDialogTitle, R.id.videoProgressDialog_videoTitle);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewVideoProgressDialogCancelButton, R.id.videoProgressDialog_videoCancelButton);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewVideoProgressDialogProgressBar, R.id.videoProgressDialog_videoProgressBar);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewVideoProgressDialogFFMPEGLayout, R.id.videoProgressDialog_ffmpegLayout);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewVideoProgressDialogFFMPEGTitle, R.id.videoProgressDialog_ffmpegTitle);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewVideoProgressDialogFFMPEGCancelButton, R.id.videoProgressDialog_ffmpegCancelButton);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewVideoProgressDialogFFMPEGProgressBar, R.id.videoProgressDialog_ffmpegProgressBar);

        // FlashAir camera screen.
        AsignSkinManager.setValue(AsignSkinManager.Key.LayoutFlashAir, R.layout.flash_air);
        // FlashAir screen: buttons for AP setup, auto send, connect, monitor and network switch,
        // then image, layout, list, spinner and text views.
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewFlashAirButtonAPSetup, R.id.flashAir_buttonAPSetup);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewFlashAirButtonAutoSend, R.id.flashAir_buttonAutoSend);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewFlashAirButtonConnect, R.id.flashAir_buttonConnect);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewFlashAirButtonMonitor, R.id.flashAir_buttonMonitor);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewFlashAirButtonNetworkSwitch, R.id.flashAir_buttonNetworkSwitch);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewFlashAirImageLogo, R.id.flashAir_imageLogo);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewFlashAirImageStationLED, R.id.flashAir_imageStationLED);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewFlashAirLayoutAP, R.id.flashAir_apLayout);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewFlashAirLayoutSTA, R.id.flashAir_staLayout);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewFlashAirLayoutNetSwitchToolbar, R.id.flashAir_netSwitchToolbarLayout);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewFlashAirListPhotos, R.id.flashAir_listPhotos);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewFlashAirProgressSpinner, R.id.flashAir_progressSpinner);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewFlashAirTextAPAppName, R.id.flashAir_textAPAppName);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewFlashAirTextAPFlashSSID, R.id.flashAir_textAPFlashSSID);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewFlashAirTextAPNetSSID, R.id.flashAir_textAPNetSSID);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewFlashAirTextDirectory, R.id.flashAir_textDirectory);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewFlashAirTextMode, R.id.flashAir_textMode);
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewFlashAirTextStationStatus, R.id.flashAir_textStationStatus);
        // Last value registered; control then returns to onCreate, which calls setupW3W.
        AsignSkinManager.setValue(AsignSkinManager.Key.ViewFlashAirTextUserInfo, R.id.flashAir_textUserInfo);
    }
}
