/*
 * Shows the device's stored entities in swipeable tabs: photos, text, and videos when the VIDEO
 * feature exists. Each tab is a LibraryFragment2 held by the inner pager adapter, so refreshing
 * and collecting selections loop over every tab. The currentAction mode, together with the static
 * selection flag that the fragments can read, decides what the selection buttons do. In Selection
 * mode the chosen entities are linked to the current observation set; in bulk delete they are
 * deleted after confirmation; in bulk upload they are marked ready, optionally captioned through a
 * TextBoxDialog, and handed to the upload job. Between onResume and onPause the activity listens
 * to three task managers and to local broadcasts, refreshing the tabs and the progress menu item
 * as work completes.
 */
package galdeto.asign.client.activity.library;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import galdeto.asign.client.R;
import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.activity.MissionStreamActivity;
import galdeto.asign.client.database.BaseDatabase;
import galdeto.asign.client.database.ObservationDatabase;
import galdeto.asign.client.database.ObservationSetDatabase;
import galdeto.asign.client.database.ObservationSetObservationDatabase;
import galdeto.asign.client.database.TrackDatabase;
import galdeto.asign.client.database.ormdata.metadataSync.EMSyncJob;
import galdeto.asign.client.database.ormdata.metadataSync.EMSyncManager;
import galdeto.asign.client.dialog.GlobalToaster;
import galdeto.asign.client.dialog.HelpBubbleOverlayDialog;
import galdeto.asign.client.dialog.TextBoxDialog;
import galdeto.asign.client.dialog.VideoProgressDialog;
import galdeto.asign.client.entity.Entity;
import galdeto.asign.client.entity.EntityContextMenuFactory;
import galdeto.asign.client.entity.ObservationSet;
import galdeto.asign.client.entity.ObservationSetObservation;
import galdeto.asign.client.entity.tracking.Track;
import galdeto.asign.client.entity.variants.PhotoEntity;
import galdeto.asign.client.features.Feature;
import galdeto.asign.client.flowtask.FlowTask;
import galdeto.asign.client.flowtask.VideoROIProcessTask;
import galdeto.asign.client.flowtask.VideoSaveTask;
import galdeto.asign.client.image.ImageUtil;
import galdeto.asign.client.jobdispatcher.AsignJobDispatcher;
import galdeto.asign.client.media.FileManager;
import galdeto.asign.client.media.MediaHelper;
import galdeto.asign.client.skin.AsignSkinManager;
import galdeto.asign.client.util.EntityRepositoryUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

/**
 * LibraryActivity
 * <p/>
 * This is the ActivityController for the Gallery View. It shows the stored
 * photos, text and videos in tabs and supports selecting, deleting, uploading
 * and sharing them.
 * <p>
 */
public class LibraryActivity extends AppCompatActivity implements FlowTask.Listener, TextBoxDialog.TextBoxDialogListener
{
    /**
     * Request code for the share intent; onActivityResult matches it to schedule removal of the
     * temporary JPEG.
     */
    private static final int SHARE_PHOTO_REQUEST = 1;
    /**
     * Name of the single temporary file in the media path; every share overwrites it, and the
     * timer in onActivityResult deletes it.
     */
    private static final String TEMP_PICTURE = "Asign_picture.jpg";
    /**
     * Index, within the visible tab's fragment, of the item last touched; the context menu
     * handlers and the caption result use it as a lookup index, and -1 means there is no usable
     * touch. Being static, it is shared by every instance of the activity.
     */
    static int mSelectedIndexOfLastTouch;
    /**
     * Set to true on entering Selection, BulkDelete or BulkUpload, and back to false only in
     * setRegularGalleryMode.
     */
    private static boolean bSelectionMode = false; // This is a convenience variable so LibraryFragment doesn't need to know about the button layout

    private final static String TAG = "LibraryActivity";
    /**
     * Chooses the branch processSelection takes; None means plain browsing with the selection
     * buttons hidden.
     */
    private Actions currentAction = Actions.None;

    /**
     * Updated by onContextItemSelected only while the photo tab is visible; the share action reads
     * it.
     */
    PhotoEntity mSelectedPhoto = null;

    /**
     * When true, onPrepareOptionsMenu hides the delete and upload menu items.
     */
    public boolean isBasicASIGN = false;
    /**
     * Read from the OPENED_FROM_NEW_OBS extra; like isBasicASIGN, it hides the delete and upload
     * menu items.
     */
    private boolean openedFromNewObs = false;
    /**
     * Holds the bulk-upload selection while the caption dialog is open; onTextBoxDialogResult
     * uploads it and then sets it back to null.
     */
    private List<Entity> bulkSendList = null;

    /**
     * Container for the delete, send and cancel buttons; it is visible only in a selection mode.
     */
    private ViewGroup selectionButtonLayout;
    private Button btnDelete;
    private Button btnSelectCancel;
    private Button btnSend;

    /**
     * Stays null until onCreateOptionsMenu runs; task callbacks and onResume can arrive earlier,
     * which is why they check for null.
     */
    private MenuItem progressMenuItem;

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ViewPagerAdapter tabAdapter;

    /**
     * Menu item ids passed to EntityContextMenuFactory to leave out of the context menu; the list
     * is empty unless the intent supplies ContextMenuOmissions.
     */
    private List<Integer> contextMenuOmissions;

    private MediaHelper mediaHelper;

    private UserPreferences getPrefs() {
        return UserPreferences.sharedPrefs();
    }

    static boolean isSelectionMode() {
        return bSelectionMode;
    }

    static void setSelectionMode(boolean bSelectionMode) {
        LibraryActivity.bSelectionMode = bSelectionMode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout and every view id looked up below come from skin keys, so each key must
        // resolve in the layout the skin supplies.
        setContentView(AsignSkinManager.getValue(AsignSkinManager.Key.LayoutLibrary));

        mediaHelper = new MediaHelper(getApplicationContext());
        contextMenuOmissions = new ArrayList<>();

        viewPager = findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewLibraryViewPager));
        // Must run before setupWithViewPager, so the tabs take their titles from the adapter, and
        // before the mode setup below, because refreshData loops over tabAdapter.
        setupViewPager();

        tabLayout = findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewLibraryTabs));
        tabLayout.setupWithViewPager(viewPager);

        this.btnDelete = findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewLibraryButtonDelete));
        this.btnSend = findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewLibraryButtonSend));
        this.btnSelectCancel = findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewLibraryButtonSelectCancel));
        this.selectionButtonLayout = findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewLibraryLayoutSelect));

        // Delete and send share one handler; currentAction decides whether it deletes, uploads or
        // links the selection.
        this.btnDelete.setOnClickListener(view -> processSelection());
        this.btnSend.setOnClickListener(view -> processSelection());
        this.btnSelectCancel.setOnClickListener(view -> setRegularGalleryMode());

        // Check to see if we are in selection mode.
        Bundle extras = getIntent().getExtras();
        // With no extras, the activity opens in regular browsing mode.
        if (extras != null) {
            // In SELECT_MODE only the send button stays, relabelled as select, so the user can
            // confirm a choice but cannot cancel, delete or upload from the button bar.
            if (extras.getBoolean("SELECT_MODE")) {
                this.currentAction = Actions.Selection;
                this.btnSelectCancel.setVisibility(View.GONE);
                this.btnDelete.setVisibility(View.GONE);
                this.btnSend.setText(getString(R.string.select));
                setSelectionMode(true);
                refreshData();
            } else {
                setRegularGalleryMode();
            }

            // Read whichever mode was chosen above.
            this.openedFromNewObs = extras.getBoolean("OPENED_FROM_NEW_OBS");

            // Unchecked cast: the extra must hold a serializable List of Integer menu ids.
            if (extras.getSerializable("ContextMenuOmissions") != null) {
                this.contextMenuOmissions = (List<Integer>) extras.getSerializable("ContextMenuOmissions");
            }
        } else {
            setRegularGalleryMode();
        }

        // setRegularGalleryMode already hides the layout; this line also shows it when SELECT_MODE
        // put the activity into Selection.
        this.selectionButtonLayout.setVisibility(this.currentAction == Actions.Selection ? View.VISIBLE : View.GONE);

        // Remove the action bar shadow
        getSupportActionBar().setElevation(0);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i("Activity Event", "onPause: " + getLocalClassName());

        Log.i(TAG, "Stopped listening for upload thread notifications.."); // We are listening in onResume
        // Pairs with the registrations in onResume, so no broadcast is handled while the activity
        // is paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

        // Pairs with addTaskListener in onResume; after this the onTask callbacks stop reaching a
        // paused activity.
        getPrefs().videoProcessingTaskManager().removeTaskListener(this);
        getPrefs().ffmpegProcessingTaskManager().removeTaskListener(this);
        getPrefs().photoProcessingTaskManager().removeTaskListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("Activity Event", "onResume: " + getLocalClassName());

        // Start listening for upload thread notifications -- we'll be notified when the upload thread is finished (perhaps prematurely due to an error..)
        Log.i(TAG, "Listening for upload thread notifications..");

        // Registering with the three managers routes their onTaskBeginUI, onTaskProgressUI and
        // onTaskFinishUI callbacks here.
        getPrefs().videoProcessingTaskManager().addTaskListener(this);
        getPrefs().ffmpegProcessingTaskManager().addTaskListener(this);
        getPrefs().photoProcessingTaskManager().addTaskListener(this);

        // The one receiver is registered once per action; LocalBroadcastManager keeps each filter,
        // and the single unregisterReceiver call in onPause removes them all.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("kUploadServiceDidUploadNotification"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("kUploadServiceWillUploadNotification"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("kGalleryServiceDidImportPhotos"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("kEntityDeleteJobServiceDidDeleted"));

        // GlobalToaster receives this activity as its context while the activity is in the
        // foreground.
        GlobalToaster.setActivityContext(this);
        // Tasks may have started or finished while the activity was paused, so the progress item
        // is brought up to date here.
        setProgressMenuItemVisibility();
    }

    /**
     * Asks every tab, including the hidden ones, to refresh; it needs tabAdapter, which
     * setupViewPager creates.
     */
    private void refreshData() {
        for (int i = 0; i < tabAdapter.getCount(); i++)
            tabAdapter.getItem(i).refresh();
    }

    /////////////////////////////////////////////

    // Sort + Setup Tabs

    /////////////////////////////////////////////

    private void setupViewPager() {
        // Tab order sets the pager positions: photos at 0, text at 1 and videos at 2 when present,
        // so there are two or three tabs.
        tabAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        tabAdapter.addFragment(LibraryFragment2.newInstance(Entity.Type.PHOTO), getString(R.string.photos));
        tabAdapter.addFragment(LibraryFragment2.newInstance(Entity.Type.TEXT), getString(R.string.text));

        // A null feature means video is not available, and the video tab is left out.
        if (getPrefs().sharedFeatureManager.getFeature("VIDEO") != null) {
            tabAdapter.addFragment(LibraryFragment2.newInstance(Entity.Type.VIDEO), getString(R.string.videos));
        }

        viewPager.setAdapter(tabAdapter);
    }

    /**
     * Leaves any selection mode; the refresh lets each tab redraw without selection state.
     */
    private void setRegularGalleryMode() {
        this.selectionButtonLayout.setVisibility(View.GONE);
        this.currentAction = Actions.None;
        setSelectionMode(false);

        refreshData();
    }

    /**
     * Collects selected entities from all tabs, not only the visible one, in tab order: photos,
     * then text, then videos.
     */
    private List<Entity> currentSelection() {
        List<Entity> selection = new ArrayList<>();
        for (int i = 0; i < tabAdapter.getCount(); i++)
            selection.addAll(tabAdapter.getItem(i).getSelectedEntities());

        return selection;
    }

    /**
     * Dispatches on currentAction; in None mode nothing happens.
     */
    private void processSelection() {
        List<Entity> selection = currentSelection();

        // An empty selection shows no dialog and leaves the activity in bulk delete mode.
        if (this.currentAction == Actions.BulkDelete) {
            if (selection.size() > 0) {
                // Delete is placed on the negative button and Cancel on the positive one; either
                // choice returns to regular mode.
                new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.delete))
                        .setMessage(getResources().getString(R.string.gallery_confirm_bulk_deletion))
                        .setNegativeButton(getResources().getString(R.string.delete), (dialog, id) -> {

                            dialog.dismiss();
                            // Each deleteEntity call also refreshes the tabs, so deleting three
                            // items refreshes three times, plus once more in
                            // setRegularGalleryMode.
                            for (Entity e : selection) {
                                this.deleteEntity(e);
                            }

                            this.setRegularGalleryMode();
                        })
                        .setPositiveButton(getResources().getString(R.string.cancel), (dialog, id) -> {
                            dialog.dismiss();
                            this.setRegularGalleryMode();
                        })
                        .show();
            }
        } else if (this.currentAction == Actions.BulkUpload) {
            if (selection.size() > 0) {
                // Only entities not yet uploaded need a caption. For example, a selection of three
                // where one unuploaded item has an empty caption opens the caption dialog.
                boolean somePhotosRequireCaptions = false;
                for (Entity entity : selection) {
                    String caption = entity.getCaption();
                    if (!entity.isUploaded() && (caption == null || caption.length() == 0)) {
                        somePhotosRequireCaptions = true;
                        break;
                    }
                }

                if (somePhotosRequireCaptions) {
                    // Stashed for onTextBoxDialogResult, which performs the upload once the dialog
                    // closes.
                    this.bulkSendList = selection;
                    TextBoxDialog.newInstance(getString(R.string.add_captions), getString(R.string.bulk_send_captions_missing_message),
                            null, getString(R.string.add_caption), getString(R.string.no_thanks))
                            .show(getFragmentManager(), "bulkCaptions");
                } else {
                    this.finaliseUpload(selection, null);
                }

                // Runs at once, even while the caption dialog is still open; the dialog result
                // later uploads from bulkSendList, not from the fragments' selection.
                this.setRegularGalleryMode();
            }
        } else if (this.currentAction == Actions.Selection) {
            // Selection mode links each chosen entity to the current observation set and closes
            // the activity; with an empty selection it simply closes.
            Log.i(TAG, "processSelection for selected items (" + selection.size() + " of them)");

            for (Entity e : selection) {
                // Store the latest relationship between this observation and its currently-selected observation set.
                ObservationSetObservation link = new ObservationSetObservation(
                        UserPreferences.sharedPrefs().getCurrentObservationSetId(), e.getId());

                // One link record is stored per entity, using the observation set id current at
                // this moment.
                ObservationSetObservationDatabase.getInstance(getApplicationContext()).store(link);
            }

            this.finish();
        }
    }

    /////////////////////////////////////////////

    // MENU HANDLERS

    /////////////////////////////////////////////

    @Override
    public void onTaskBeginUI(FlowTask task) {
        // Only video save and video ROI tasks show the progress item; other task types leave it
        // untouched.
        if (task instanceof VideoSaveTask || task instanceof VideoROIProcessTask) {
            if ((progressMenuItem != null && !progressMenuItem.isVisible()))
                progressMenuItem.setVisible(true);
        }
    }

    @Override
    public void onTaskProgressUI(FlowTask task, float progress) {
        if (task instanceof VideoSaveTask || task instanceof VideoROIProcessTask) {
            if ((progressMenuItem != null && !progressMenuItem.isVisible()))
                progressMenuItem.setVisible(true);
        }
    }

    @Override
    public void onTaskFinishUI(FlowTask task, boolean success, FlowTask.Error error) {
        // Hides the item when a video task ends, but the refresh below runs after every finished
        // task from any of the three managers.
        if (task instanceof VideoSaveTask || task instanceof VideoROIProcessTask) {
            if (progressMenuItem != null)
                progressMenuItem.setVisible(false);
        }
        refreshData();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // The touch index is resolved against the fragment of the visible tab.
        Entity selected = currentLibraryFragment().getEntity(mSelectedIndexOfLastTouch);
        if (selected == null) {
            Log.e(TAG, "Error - selected entity returned null for touch index "
                    + mSelectedIndexOfLastTouch);
            return;
        }

        // The menu is built for the entity id and leaves out the ids in contextMenuOmissions.
        EntityContextMenuFactory cf = new EntityContextMenuFactory(selected.getId());
        cf.constructMenu(this, menu, contextMenuOmissions);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // -1 means no item was recorded as touched, so the menu click is not handled.
        if (mSelectedIndexOfLastTouch == -1)
            return false;

        Entity selected = currentLibraryFragment().getEntity(mSelectedIndexOfLastTouch);
        if (selected == null) {
            Log.e(TAG, "Error - null entity found for touch index " + mSelectedIndexOfLastTouch);
            return false;
        }

        // mSelectedPhoto changes only while the photo tab is showing.
        if (currentLibraryFragment().getType() == Entity.Type.PHOTO)
            this.mSelectedPhoto = (PhotoEntity) selected;

        EntityContextMenuFactory cf = new EntityContextMenuFactory(selected.getId());
        // The factory handles its standard items first and returns true when it has dealt with the
        // id.
        if (cf.tryDefaultActionResponse(this, item.getItemId())) {
            return true;
        }

        // Not a default menu item. What is it?
        switch (item.getItemId()) {
            // Deletion goes through a confirmation dialog; the other item shares the photo held in
            // mSelectedPhoto.
            case EntityContextMenuFactory.ACTION_DELETE:
                this.createDeleteSelectedDialog(selected).show();
                return true;
            case EntityContextMenuFactory.ACTION_SHARE_PHOTO:
                this.sharePhoto(this.mSelectedPhoto);
                return true;
        }

        return true;
    }

    @Override
    public void onTextBoxDialogResult(DialogFragment fragment, boolean updated, String text) {
        // The tag "caption" marks the single-entity caption dialog; any other tag, including
        // "bulkCaptions", goes to the bulk branch.
        if (fragment.getTag().equals("caption")) {
            if (mSelectedIndexOfLastTouch == -1) {
                Timber.e("SelectedIndexOfLastTouch is invalid for caption text box result??? Programming fault..");
                return;
            }

            // The entity id comes from the visible tab at the last touched index.
            long entityId = currentLibraryFragment().getEntity(mSelectedIndexOfLastTouch).getId();
            if (updated && text != null) {
                // Locking the id around reload, edit and store means the caption is written onto
                // the database's current copy of the entity, not onto a copy held by a fragment.
                ObservationDatabase.getInstance().lockForID(entityId);
                Entity e = ObservationDatabase.getInstance().findById(entityId, BaseDatabase.FilterCriteria.None);

                e.setCaption(text);
                ObservationDatabase.getInstance(this).store(e);
                ObservationDatabase.getInstance().unlockForID(entityId);
                Timber.i("Entity caption set to %s", text);

                // Submit a quick server update, for phones who might already have a connection..
                EMSyncJob job = new EMSyncJob(entityId, EMSyncJob.SDTypeEntityCaption);
                job.setNotifyUser(true);
                EMSyncManager.getInstance().appendSyncJob(job);
                EMSyncManager.getInstance().syncBackground(this);
            }
        } else {
            // In this branch the updated flag is not consulted: the stored list is uploaded either
            // way, and a null text leaves captions unchanged.
            Timber.d("Return from bulk caption dialog");
            if (bulkSendList != null) {
                this.finaliseUpload(bulkSendList, text);
                // Cleared so that a later dialog result cannot upload the same list again.
                this.bulkSendList = null;
            }
        }
    }

    /////////////////////////////////////////////

    // HELPERS

    /////////////////////////////////////////////

    private void finaliseUpload(List<Entity> entities, String bulkCaptionText) {
        // For each entity not yet uploaded: lock its id, reload it, mark it ready, fill an empty
        // caption, store it and unlock; entities already uploaded are skipped. A single upload job
        // is then started for the whole batch.
        ObservationDatabase db = ObservationDatabase.getInstance(getApplicationContext());

        for (Entity et : entities) {
            if (!et.isUploaded()) {
                db.lockForID(et.getId());
                // The reloaded copy replaces the passed object, so only the ready flag and the
                // caption change from what is stored.
                et = db.findById(et.getId(), BaseDatabase.FilterCriteria.None);
                et.setReadyForUpload(true);
                String caption = et.getCaption();

                // The bulk text only fills empty captions. For example, an entity captioned "gate"
                // keeps "gate", while one with "" or null gets the bulk text.
                if (bulkCaptionText != null && (caption == null || caption.length() == 0)) {
                    et.setCaption(bulkCaptionText);
                }

                db.store(et);
                db.unlockForID(et.getId());
            }
        }

        // Started once, after every entity has been stored as ready.
        AsignJobDispatcher.getInstance().startEntityUploadJob(this, false, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        if (requestCode == SHARE_PHOTO_REQUEST) {
            // Start a timer to clean up the share file
            Timer timer = new Timer();
            TimerTask timerTask = new TimerTask() {

                @Override
                public void run() {
                    File file = new File(FileManager.getMediaPath(), TEMP_PICTURE);
                    file.delete();
                }

            };
            // Deletion runs on the Timer's thread 10000 ms (10 s) after the share activity
            // returns, not at the moment it returns.
            timer.schedule(timerTask, 10000);
        }

    }

    /**
     * Maps the pager's current position to its fragment through the adapter list.
     */
    private LibraryFragment2 currentLibraryFragment() {
        return tabAdapter.getItem(viewPager.getCurrentItem());
    }

    /**
     * Cancel is on the positive button and Delete on the negative one; Delete calls deleteEntity
     * before dismissing.
     */
    private Dialog createDeleteSelectedDialog(final Entity entity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.confirm);
        builder.setMessage(getResources().getString(R.string.delete_query));
        builder.setPositiveButton(getResources().getString(R.string.cancel), (dialog, id) -> {
            dialog.dismiss();
        });

        builder.setNegativeButton(getResources().getString(R.string.delete), (dialog, id) -> {
            this.deleteEntity(entity);
            dialog.dismiss();
        });

        return builder.create();
    }

    /**
     * Decodes the entity's encrypted file at reduced size, writes it as JPEG at quality 100 to
     * TEMP_PICTURE in the media path, and returns a FileProvider content URI. On any IOException
     * it returns null.
     */
    private Uri saveTemporaryPicture(PhotoEntity photo) {
        Uri shareUri = null;

        FileManager fm = FileManager.getInstance(getApplicationContext());
        FileManager.EncryptedFile file = fm.getEntityFile(photo);

        try {
            InputStream inputStream = file.openForReading();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 4 divides both dimensions by four; a 4000x3000 photo decodes to
            // 1000x750.
            options.inSampleSize = 4;

            Bitmap bm = ImageUtil.saferDecodeStream(inputStream, null, options);
            inputStream.close();
            if (bm == null) {
                // Turns a failed decode into an IOException, so the catch path returns a null URI.
                throw new IOException("Photo could not be decoded");
            }
            File tempPhoto = new File(FileManager.getMediaPath(), TEMP_PICTURE);
            FileOutputStream outputStream = new FileOutputStream(tempPhoto);

            bm.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            outputStream.close();
            // FileProvider.getUriForFile needs a provider with the authority package name plus
            // ".provider" that covers the media path; otherwise it throws
            // IllegalArgumentException, which is not caught here.
            shareUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", tempPhoto);

        } catch (IOException e) {
            e.printStackTrace();
        }

        return shareUri;
    }

    /**
     * Builds an ACTION_SEND intent with a subject, an optional link and the JPEG stream; it starts
     * the intent for a result so that onActivityResult can remove the temporary file afterwards.
     */
    private void sharePhoto(PhotoEntity photo) {
        Uri uri = saveTemporaryPicture(photo);
        Intent intent = new Intent(Intent.ACTION_SEND);

        String subject = this.getString(R.string.share_photo_subject);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);

        // The link is added only when the photo has a non-empty server URI.
        if (photo.serverURI != null && photo.serverURI.length() > 0) {
            // With httpsPort 8443, ":8443" goes between host and path; with 0 or less, nothing
            // does. The signature ends the path after /signs/display/.
            String body =
                    String.format(Locale.getDefault(), "https://%s%s/signs/display/%s",
                            photo.serverHost(), getPrefs().httpsPort() > 0
                                    ? String.format(Locale.US, ":%d", getPrefs().httpsPort()) : "",
                            photo.getSignature());

            intent.putExtra(Intent.EXTRA_TEXT, body);
        }

        // The stream extra is attached even when saveTemporaryPicture returned null.
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType("image/jpeg");

        startActivityForResult(intent, SHARE_PHOTO_REQUEST);
    }

    /**
     * Unions the username fields of all observations, observation sets and tracks; the HashSet
     * keeps a name only once, however many records share it.
     */
    public static Set<String> getUsersWithStoredData(Context context) {
        Set<String> users = new HashSet<>();

        List<Entity> entities = ObservationDatabase.getInstance(context).findAll(BaseDatabase.FilterCriteria.None, false);
        for (Entity d : entities) {
            users.add(d.username);
        }

        List<ObservationSet> observationSets = ObservationSetDatabase.getInstance(context).findAll(BaseDatabase.FilterCriteria.None);
        for (ObservationSet o : observationSets) {
            users.add(o.username);
        }

        List<Track> tracks = TrackDatabase.getInstance(context).findAll(BaseDatabase.FilterCriteria.None);
        for (Track t : tracks) {
            users.add(t.username);
        }

        return users;
    }

    ///////////////////////////////////////////

    // MENU

    ///////////////////////////////////////////

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.gallery_menu, menu);

        // Keeps the progress item so task callbacks and setProgressMenuItemVisibility can toggle
        // it.
        this.progressMenuItem = menu.findItem(R.id.item_progress);

        // Show the video progress dialog just below the progress item
        progressMenuItem.getActionView().setOnClickListener(v -> {
            // The dialog's vertical position is the action view's Y plus its height; for Y 12 and
            // height 48 it is placed at 60, just below the item.
            DialogFragment dialog = VideoProgressDialog.newInstance((int) (LibraryActivity.this.progressMenuItem.getActionView().getY() + LibraryActivity.this.progressMenuItem.getActionView().getHeight()));
            dialog.show(getFragmentManager(), "Dialog");
        });

        // Tasks may already be running when the menu is first built, so visibility is set now and
        // not left to the next callback.
        this.setProgressMenuItemVisibility();

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Prevent deletion or uploading in basic mode
        // or when opened from a new observation
        if (this.isBasicASIGN || openedFromNewObs) {
            menu.findItem(R.id.item_delete).setVisible(false);
            menu.findItem(R.id.item_upload).setVisible(false);
        }

        boolean showLiveMissionOption = false;
        // The live mission item needs the feature to be enabled, a logged-in user, and either a
        // mission or a mission name.
        if (this.isMissionStreamFeatureEnabled() && getPrefs().isLoggedIn() &&
                (getPrefs().userDetails.getMission() != null || getPrefs().userDetails.getMissionName() != null)) {
            showLiveMissionOption = true;
        }

        menu.findItem(R.id.item_live_mission_stream).setVisible(showLiveMissionOption);

        return true;
    }

    private boolean isMissionStreamFeatureEnabled() {
        Feature f = getPrefs().sharedFeatureManager.getFeature("FEATURE_MISSION_STREAM");
        Set<String> disabledFeatures = getPrefs().get_disabledFeatures();

        // The disabled set is keyed by the feature's description, so a feature counts as enabled
        // only if it exists and its description is not in that set.
        return f != null && !disabledFeatures.contains(f.getDescription());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Enters bulk delete: delete is shown and send hidden; the cancel button's visibility is
        // not changed here.
        if (id == R.id.item_delete) {
            currentAction = Actions.BulkDelete;
            setSelectionMode(true);
            refreshData();

            this.btnDelete.setVisibility(View.VISIBLE);
            this.btnSend.setVisibility(View.GONE);

            this.selectionButtonLayout.setVisibility(View.VISIBLE);
        } else if (id == R.id.item_upload) {
            // Enters bulk upload: send is shown and delete hidden, mirroring the delete branch.
            currentAction = Actions.BulkUpload;
            setSelectionMode(true);
            refreshData();

            this.btnSend.setVisibility(View.VISIBLE);
            this.btnDelete.setVisibility(View.GONE);

            this.selectionButtonLayout.setVisibility(View.VISIBLE);
        } else if (id == R.id.item_info) {
            // Get an instance of the in-app help bubble
            HelpBubbleOverlayDialog dialog = HelpBubbleOverlayDialog.getInstance(this);

            // Get a list of usernames that have data local to this device
            Set<String> usernames = getUsersWithStoredData(this);
            usernames.remove(""); // This "Unknown" entry is of no interest here.

            // With no named users, one help bubble is shown; otherwise a second bubble lists the
            // usernames.
            if (usernames.size() == 0) {
                // Each help string is paired with an entry in the view array; null entries mean no
                // anchor view.
                dialog.setupProgram(new String[]{getString(R.string.gallery_help)}, new View[]{null}, this);
            } else {
                String helpText = getString(R.string.gallery_help_2);
                for (String s : usernames) {
                    // With users u1 and u2, this produces the help text followed by " u1, u2,";
                    // the substring below drops the last comma. Order follows HashSet iteration,
                    // not sorting.
                    helpText = helpText + " " + s + ",";
                }

                // Remove the trailing ",".
                int charCount = helpText.length();
                helpText = helpText.substring(0, charCount - 1);

                dialog.setupProgram(new String[]{getString(R.string.gallery_help), helpText}, new View[]{null, null}, this);
            }

            dialog.presentHelpBubblesOnActivity(this);
        } else if (id == R.id.item_live_mission_stream) {
            // Opens the mission stream screen on top of the library.
            Intent intent = new Intent(this, MissionStreamActivity.class);
            this.startActivity(intent);
        } else {
            // Ids not handled here go to the superclass.
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * The item shows while the video or ffmpeg manager holds an unfinished current task; the photo
     * manager is not checked.
     */
    private void setProgressMenuItemVisibility() {
        if (this.progressMenuItem != null) {
            FlowTask videoTaskInProgress = getPrefs().videoProcessingTaskManager().getCurrentTask();
            FlowTask ffmpegTaskInProgress = getPrefs().ffmpegProcessingTaskManager().getCurrentTask();
            if (videoTaskInProgress != null && !videoTaskInProgress.getLatestStatus().isFinished ||
                    ffmpegTaskInProgress != null && !ffmpegTaskInProgress.getLatestStatus().isFinished) {
                this.progressMenuItem.setVisible(true);
            } else {
                this.progressMenuItem.setVisible(false);
            }
        }
    }

    /**
     * Removes the observation set links first, then soft-deletes uploaded entities or removes
     * local-only ones, and finally removes the entity from the repository and refreshes every tab.
     */
    private void deleteEntity(Entity e) {
        // Delete any relationships to observation sets before removing the entity proper.
        ObservationSetObservationDatabase db = ObservationSetObservationDatabase.getInstance(this);
        List<ObservationSetObservation> links = db.findByObservationID(e.getId(), BaseDatabase.FilterCriteria.None);
        for (ObservationSetObservation link : links) {
            db.remove(link);
        }

        if (e.isUploaded()) {
            // An uploaded entity is kept and marked deleted with the current time in milliseconds
            // since the epoch, and its caption gets a prefix.
            e.setDeleted(new Date().getTime());
            e.setCaption(this.getResources().getString(R.string.hash_original_deleted) + e.getCaption());
            ObservationDatabase.getInstance(this).store(e);

            // The delete job receives the entity's signature and its new, prefixed caption.
            AsignJobDispatcher.getInstance().startEntityDeleteJob(e.getSignature(), e.getCaption(), 0);
        } else {
            // An entity that was never uploaded has no server copy and is removed from the
            // database outright.
            ObservationDatabase.getInstance(this).remove(e);
        }

        EntityRepositoryUtil.removeEntity(this, e);

        this.refreshData();
    }

    /////////////////////////////////////////////

    // NETWORK MESSAGE RECEIVER

    /////////////////////////////////////////////

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Refresh the gallery
            String action = intent.getAction();

            if (action == null) {
                return;
            }

            switch (action) {
                case "kUploadServiceWillUploadNotification": {
                    // The entity is found by the hash carried in the broadcast extras, then
                    // refreshed in the visible tab only.
                    String entityHash = intent.getExtras().getString("kUploadServiceEntityHash");

                    LibraryFragment2 currentFragment = currentLibraryFragment();
                    Entity e = ObservationDatabase.getInstance().findByHash(entityHash, BaseDatabase.FilterCriteria.None);
                    currentFragment.refreshEntity(e);

                    break;
                }

                case "kEntityDeleteJobServiceDidDeleted":
                    // Ignored here: deleteEntity already refreshed the tabs when the delete was
                    // started.
                    break;

                default:
                    // Catch-all notification for background processing task completion (upload, import, etc..)
                    Log.i(TAG, "Heard upload thread finished notification, updating UI! "
                            + intent.getAction());

                    // Reached for the remaining registered actions, the finished upload and the
                    // photo import.
                    refreshData();
            }
        }
    };

    /////////////////////////////////////////////

    private enum Actions {Selection, BulkDelete, BulkUpload, None}

    /////////////////////////////////////////////

    // PAGER ADAPTER

    /////////////////////////////////////////////

    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<LibraryFragment2> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public LibraryFragment2 getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(LibraryFragment2 fragment, String title) {
            // Adding appends to both lists, so call order sets each tab's position and title.
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }
}
