/*
 * Drives the screen for editing one observation collection. onCreate either resumes the set whose
 * ID is stored in user preferences or creates and stores a new set. Each onResume then loads that
 * set's entities through the junction table into a grid adapter. From there the user can edit the
 * set's description, add photos or videos through a dialog and onActivityResult (which schedule
 * background save tasks), remove items from the set, and upload the set by marking its entities
 * ready and starting a dispatcher job. Between onResume and onPause the activity listens to three
 * task managers and to two local upload broadcasts, and reloads everything from the databases when
 * a task succeeds or a broadcast arrives. The static selection flag and last-touched index are
 * shared with code outside the activity through the public static accessors.
 */
package galdeto.asign.client.activity.collections;

import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import galdeto.asign.client.R;
import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.activity.BaseActivity;
import galdeto.asign.client.constants.Constants;
import galdeto.asign.client.database.BaseDatabase;
import galdeto.asign.client.database.ObservationDatabase;
import galdeto.asign.client.database.ObservationSetDatabase;
import galdeto.asign.client.database.ObservationSetObservationDatabase;
import galdeto.asign.client.database.ormdata.metadataSync.EMSyncJob;
import galdeto.asign.client.database.ormdata.metadataSync.EMSyncManager;
import galdeto.asign.client.dialog.GlobalToaster;
import galdeto.asign.client.dialog.TextBoxDialog;
import galdeto.asign.client.dialog.VideoProgressDialog;
import galdeto.asign.client.entity.Entity;
import galdeto.asign.client.entity.EntityContextMenuFactory;
import galdeto.asign.client.entity.ObservationSet;
import galdeto.asign.client.entity.ObservationSetObservation;
import galdeto.asign.client.flowtask.FlowTask;
import galdeto.asign.client.flowtask.PhotoSaveTask;
import galdeto.asign.client.flowtask.VideoROIProcessTask;
import galdeto.asign.client.flowtask.VideoSaveTask;
import galdeto.asign.client.jobdispatcher.AsignJobDispatcher;
import galdeto.asign.client.media.MediaHelper;
import galdeto.asign.client.util.PhotoMetaData;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

/**
 * Implements FlowTask.Listener to receive photo, video and encoding task callbacks on the UI
 * thread, the permission result callback to forward grants to the add-media dialog, and
 * TextBoxDialogListener to receive both per-item caption edits and the bulk-caption prompt shown
 * before an upload.
 */
public class EditCollectionActivity extends BaseActivity
        implements FlowTask.Listener, ActivityCompat.OnRequestPermissionsResultCallback, TextBoxDialog.TextBoxDialogListener {
    /**
     * Holds -1 only until onCreate replaces it with the preference value. That value is always a
     * real ID at that point, because a new set is created and stored first when the preference
     * holds -1.
     */
    private long mCurrentObservationSetID = -1;
    private ObservationSet mCurrentObservationSet = null;
    /**
     * Starts true and is recomputed by the text watcher after every edit. onBackPressed reads it
     * to decide whether a brand-new, untouched set should be thrown away.
     */
    private boolean emptyDescription = true;
    private FloatingActionButton addObservationButton;
    private TextView observationDescriptionText;
    private NewObservationItemFragment dialog;
    private EditText editSetDescription;
    /**
     * Written by loadData from the size of the loaded list. It bounds the upload-count loop in
     * updateUI and is one of the conditions for discarding a new set on back press.
     */
    private int numberOfObservations = 0;
    private Button newObsUploadButton, newObsEditButton, newObsCancelButton, newObsDeleteButton;
    /**
     * False when onCreate found an existing set ID in preferences, true when
     * setupNewObservationSet created the set for this visit.
     */
    private boolean isNewSet = true;
    private TextView editHelpPopupText;
    private ViewGroup btnGrid = null, btnGridDelete = null;

    /**
     * Static, so the value is shared by every instance of this activity and survives the instance
     * itself. Other classes read it through isSelectionMode, and selectForDeletion is the only
     * writer shown.
     */
    private static boolean mSelectionMode;
    private MediaHelper mediaHelper;

    private UserPreferences getPrefs()
    {
        return UserPreferences.sharedPrefs();
    }

    /**
     * Creates an empty set, tags it with the user name when logged in, and stores it. It then
     * saves the new set's ID as the current set ID in preferences, and onCreate reads that ID back
     * immediately afterwards.
     */
    private void setupNewObservationSet() {
        // Insert entity into the observation set
        ObservationSet observationSet = new ObservationSet();
        if (getUserPreferences().isLoggedIn()) {
            observationSet.username = getUserPreferences().userName();
        }

        getObservationSetRepository().store(observationSet);

        getUserPreferences().setCurrentObservationSetId(
                observationSet.getId());

        isNewSet = true;
    }

    /**
     * Lets outside code record which grid position was touched last. The context menu, the context
     * action handler and the caption dialog result all read this index, and -1 is treated as no
     * valid selection.
     */
    public static void setSelectedIndexOfLastTouch(int selectedIndexOfLastTouch) {
        mSelectedIndexOfLastTouch = selectedIndexOfLastTouch;
    }

    public static boolean isSelectionMode() {
        return mSelectionMode;
    }

    private static int mSelectedIndexOfLastTouch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_observation_set_ex);
        mediaHelper = new MediaHelper(getApplicationContext());

        // A stored ID of -1 means no collection is being edited, so a fresh one is created; any
        // other value means the user is returning to an existing set.
        if(getUserPreferences().getCurrentObservationSetId() == -1) {
            setupNewObservationSet();
        } else {
            isNewSet = false;
        }

        // Read back from preferences after the branch, so both paths end up with the same source
        // for the ID.
        mCurrentObservationSetID = getUserPreferences().getCurrentObservationSetId();
        // Loaded here so the text watcher wired up in setupUI has a set to write to; loadData
        // fetches the set again on every resume.
        mCurrentObservationSet = getObservationSetRepository().findById(mCurrentObservationSetID, BaseDatabase.FilterCriteria.None);
        setupUI();
    }

    private void setupUI() {
        newObsUploadButton = (Button)findViewById(R.id.newObs_btnSaveMessage);
        newObsEditButton = (Button)findViewById(R.id.newObs_btnSelectItems);
        newObsCancelButton = (Button)findViewById(R.id.newObs_btnCancel);
        newObsDeleteButton = (Button)findViewById(R.id.newObs_btnDelete);
        addObservationButton = (FloatingActionButton) findViewById(R.id.newObs_addObservationButton);
        observationDescriptionText = (TextView) findViewById(R.id.newObs_editObservationSetDescription);
        editHelpPopupText = (TextView) findViewById(R.id.newObs_txtEditHelpPopup);
        // Uses the same view ID as observationDescriptionText, so both fields refer to one widget:
        // loadData writes the text through one field and the watcher reads it through the other.
        editSetDescription = (EditText) findViewById(R.id.newObs_editObservationSetDescription);
        btnGrid = (ViewGroup) findViewById(R.id.newObs_buttonGrid);
        btnGridDelete = (ViewGroup) findViewById(R.id.newObs_buttonGridDelete);

        final EditCollectionActivity self = this;

        // The button is disabled before sending so it cannot be tapped again while the upload is
        // being prepared. updateUI re-enables it later if any item is still not uploaded.
        newObsUploadButton.setOnClickListener (view -> {
                    self.enableSendButton(false);
                    self.tryToSendSet(true);
                });

        newObsEditButton.setOnClickListener(view -> {
            self.selectForDeletion(true);
        });

        newObsDeleteButton.setOnClickListener(view -> {
            // The adapter is created by loadData in onResume, so it exists before the buttons can
            // be tapped. deleteItems itself ignores a null or empty selection.
            self.deleteItems(self.collectionItemAdapter.getItemsToDelete());
        });

        newObsCancelButton.setOnClickListener( view -> {
            self.selectForDeletion(false);
        });

        // Kept fully transparent until selectForDeletion makes it opaque and plays the fade
        // animation.
        editHelpPopupText.setAlpha(0.f);

        editSetDescription.setSingleLine(true);
        // Consumes Enter key-down only, hiding the keyboard instead of letting the key through;
        // every other key returns false so normal typing is handled by the field.
        editSetDescription.setOnKeyListener((v, keyCode, event) -> {
            if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                self.hideKeyboard();
                return true;
            }

            return false;
        });

        // Add a text changed listener.
        editSetDescription.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every change, including the setText call made in loadData, and each run
                // writes the whole set back to the repository. The description is therefore
                // persisted keystroke by keystroke, with no separate save step.
                self.emptyDescription = (self.editSetDescription.getText().length() == 0);
                ObservationSetDatabase repository = self.getObservationSetRepository();
                self.mCurrentObservationSet.setDescription(self.editSetDescription.getText().toString());
                repository.store(self.mCurrentObservationSet);
            }
        });

        // The fragment is kept in a field because onRequestPermissionsResult calls back into it
        // once the user answers a camera or storage permission request.
        addObservationButton.setOnClickListener(view -> {
            self.dialog = new NewObservationItemFragment();
            self.dialog.show(self.getFragmentManager(), "sending");
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "Stopped listening for upload thread notifications..");
        // Mirrors the registrations made in onResume, so the activity receives no broadcasts or
        // task callbacks while it is paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        getPrefs().videoProcessingTaskManager().removeTaskListener(this);
        getPrefs().ffmpegProcessingTaskManager().removeTaskListener(this);
        getPrefs().photoProcessingTaskManager().removeTaskListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilds the adapter and grid from the database on every resume, so changes made on
        // other screens show up when the user returns.
        loadData();

        Log.i(TAG, "Listening for upload thread notifications..");
        getPrefs().videoProcessingTaskManager().addTaskListener(this);
        getPrefs().ffmpegProcessingTaskManager().addTaskListener(this);
        getPrefs().photoProcessingTaskManager().addTaskListener(this);
        // The same receiver is registered for both the will-upload and did-upload actions, and
        // either one triggers a full reload.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("kUploadServiceDidUploadNotification"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("kUploadServiceWillUploadNotification"));
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Builds the menu for the entity at the last touched position, passing the factory a
        // limiter list that holds the value 3.
        Entity e = collectionItemAdapter.getEntity(mSelectedIndexOfLastTouch);
        List<Integer> itemLimiters = new ArrayList<Integer>();
        itemLimiters.add(3);
        EntityContextMenuFactory contextMenuFactory = new EntityContextMenuFactory(e.getId());
        contextMenuFactory.constructMenu(this, menu, itemLimiters);
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // A last-touched index of -1 means no grid item owns this menu, so false is returned and
        // the selection is left to other handlers.
        if(mSelectedIndexOfLastTouch != -1) {
            Entity entity = collectionItemAdapter.getEntity(mSelectedIndexOfLastTouch);
            EntityContextMenuFactory contextMenuFactory = new EntityContextMenuFactory(entity.getId());

            // Tells the factory which collection the photo view should be limited to when it opens
            // the item.
            contextMenuFactory.defaultPhotoViewObservationSetLimiter = mCurrentObservationSetID;
            // The factory handles its standard actions first. Only when it reports an action as
            // unhandled does this screen act, and then only on the delete action, which goes
            // through deleteItems and its confirmation dialog.
            if(!contextMenuFactory.tryDefaultActionResponse(this, item.getItemId())) {
               // Item 2 removes the entity from this collection
               if(item.getItemId() == EntityContextMenuFactory.ACTION_DELETE) {
                   ArrayList<Entity> toDelete = new ArrayList<>();
                   toDelete.add(entity);
                   deleteItems(toDelete);
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Reloads the data on any upload broadcast it is registered for; the intent itself is not
     * inspected.
     */
    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "Heard upload thread finished notification, updating UI!");
            loadData();
        }
    };

    /**
     *
     * @param fragment the textbox dialog being closed
     * @param positiveResult true if OK was clicked
     * @param contentEntered the content entered in the box.
     */
    @Override
    public void onTextBoxDialogResult(DialogFragment fragment, boolean positiveResult, String contentEntered)
    {
        // Only the "caption" tag is treated as a per-item caption edit. Every other tag, including
        // the "bulkCaptions" dialog opened by tryToSendSet, continues the upload with whatever
        // text the dialog returned, whichever button was pressed.
        if(fragment.getTag().equals("caption")) {
            if(mSelectedIndexOfLastTouch == -1) {
                Timber.e("SelectedIndexOfLastTouch is invalid for caption text box result??? Programming fault..");
                return;
            }
            Entity e = collectionItemAdapter.getEntity(mSelectedIndexOfLastTouch);
            long id = e.getId();
            if (positiveResult && contentEntered != null) {
                // The ID is locked around the read, modify and store sequence so the caption
                // change is applied to a fresh copy of the record while the lock is held.
                ObservationDatabase.getInstance().lockForID(id);

                // We have to hit the database again, in case it is stale.
                e = ObservationDatabase.getInstance().findById(id, BaseDatabase.FilterCriteria.None);
                e.setCaption(contentEntered);
                ObservationDatabase.getInstance(this).store(e);
                ObservationDatabase.getInstance().unlockForID(id);
                Timber.i("Entity caption set to %s", contentEntered);

                // Queues a caption sync job for this entity with user notification enabled, then
                // starts the background sync so the new caption is sent without waiting for
                // another trigger.
                EMSyncJob emSyncJob = new EMSyncJob(id, EMSyncJob.SDTypeEntityCaption);
                emSyncJob.setNotifyUser(true);
                EMSyncManager.getInstance().appendSyncJob(emSyncJob);
                EMSyncManager.getInstance().syncBackground(this);
            }
        }
        else {
            // We're currently finalising upload and are asking if it's OK to apply the associated caption
            // to items with empty captions.

            finaliseUpload(contentEntered);
        }
    }

    /**
     * Stays null until onCreateOptionsMenu runs, which is why the task callbacks check it for null
     * before touching it.
     */
    private MenuItem progressMenuItem;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.edit_observation_set_menu, menu);
        progressMenuItem = menu.findItem(R.id.item_progress);

        // Show the progress dialog just below the progress menu item
        progressMenuItem.getActionView().setOnClickListener (view -> {
                // Places the dialog just under the action view. For example, a view at Y 8 with a
                // height of 48 gives an offset of 56 pixels.
                int vOff = (int) (this.progressMenuItem.getActionView().getY() + this.progressMenuItem.getActionView().getHeight());
                VideoProgressDialog diag =  VideoProgressDialog.newInstance(vOff);
                diag.show(this.getFragmentManager(), "Dialog");
          } );

        setProgressMenuItemVisibility();

        return true;

    }

    /**
     * Shows the progress item while either the video-processing task or the ffmpeg task is current
     * and not finished; photo tasks never affect it. It is called only after progressMenuItem has
     * been assigned.
     */
    private void setProgressMenuItemVisibility()
    {
        FlowTask videoProcessingTask = getPrefs().videoProcessingTaskManager().getCurrentTask();
        FlowTask encodingTask = getPrefs().ffmpegProcessingTaskManager().getCurrentTask();

        if((videoProcessingTask != null && !videoProcessingTask.getLatestStatus().isFinished) ||
           (encodingTask != null && !encodingTask.getLatestStatus().isFinished)) {
            progressMenuItem.setVisible(true);
            return;
        }

        progressMenuItem.setVisible(false);
    }

    /**
     * Replaced by a new adapter on every loadData call, so any per-adapter state such as the
     * current selection does not survive a reload.
     */
    CollectionItemAdapter collectionItemAdapter = null;

    /**
     * Counts how many of the loaded entities are already uploaded and enables the send button only
     * if at least one is not. For example, 5 items with 3 uploaded enables it, while 5 of 5
     * disables it. Any exception is printed and the button is left unchanged.
     */
    private void updateUI()
    {
        final EditCollectionActivity this_ = this;
        // Posted to the UI thread because updateUI is reached from loadData, which runs from
        // broadcasts and task callbacks as well as from lifecycle methods.
        runOnUiThread(() -> {

            long numUploaded = 0;
            try {
                for (int i = 0; i < this_.numberOfObservations; i++) {
                    Entity toCheck = this_.collectionItemAdapter.getEntity(i);
                    if (toCheck.isUploaded()) {
                        numUploaded++;
                    }
                }

                this_.enableSendButton(this_.numberOfObservations > numUploaded);
            }
            catch(Exception ex) {
                ex.printStackTrace();
            }
        });
    }

    private void enableSendButton(boolean enable)
    {
        newObsUploadButton.setEnabled(enable);
    }

    @Override
    public void onBackPressed() {
        // delete an empty collection that gets saved when no description is entered
        // and no posts are added.
        if(isNewSet  && numberOfObservations == 0 && emptyDescription) {
            getObservationSetRepository().deleteCurrentSetIfEmpty();
            ObservationSetDatabase.getInstance(getApplicationContext()).remove(mCurrentObservationSet);

            ObservationSetObservationDatabase observationSetObservationDatabase =
                    ObservationSetObservationDatabase.getInstance(getApplicationContext());
            // Junction rows are fetched with the Username filter and removed one by one, so no
            // item links point at the removed set.
            ArrayList<ObservationSetObservation> junctors = observationSetObservationDatabase.findById(mCurrentObservationSet.getId(), BaseDatabase.FilterCriteria.Username);
            for (ObservationSetObservation observationSetObservation : junctors) {
                observationSetObservationDatabase.remove(observationSetObservation);
            }
        }

        // Cleared unconditionally, so the next time this screen opens it creates a new set unless
        // another screen stores an ID first.
        getUserPreferences().setCurrentObservationSetId(-1);
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // With automatic upload on, sending starts immediately and the button is disabled.
        // onResume runs after onStart, and its loadData call reaches updateUI, which sets the
        // button again from the upload counts.
        if(getUserPreferences().isAutomaticUploadOn()) {
            tryToSendSet(false);
            enableSendButton(false);
        }
        else {
            enableSendButton(true);
        }
    }

    private void loadData() {
        ObservationSetObservationDatabase junctionDb = getObservationSetObservationRepository();
        // Fetches the set's entities through the junction table using the Username filter; null is
        // passed for the second argument.
        List<Entity> collectionItems = junctionDb.findEntitiesForSetId(mCurrentObservationSetID, null,BaseDatabase.FilterCriteria.Username);
        // Displays the entities in the reverse of the order the junction query returns them.
        Collections.reverse(collectionItems);

        numberOfObservations = collectionItems.size();

        collectionItemAdapter = new CollectionItemAdapter(this, collectionItems);
        // The adapter is told which set it is showing, using the same ID this activity works on.
        collectionItemAdapter.observationSet = mCurrentObservationSetID;
        setupRecyclerView();

        // Fetched again on each load so the description shown and the object the text watcher
        // writes to reflect the stored record.
        mCurrentObservationSet = getObservationSetRepository().findById(mCurrentObservationSetID, BaseDatabase.FilterCriteria.None);

        if (mCurrentObservationSet != null) {
            observationDescriptionText.setText(mCurrentObservationSet.getDescription());
        }

        updateUI();
    }

    private void setupRecyclerView() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.newObs_itemsRecyclerView);
        // Registering the grid for a context menu is what makes onCreateContextMenu run on a long
        // press of an item.
        registerForContextMenu(recyclerView);
        GridLayoutManager glm = new GridLayoutManager(this, idealColumnCount());
        recyclerView.setLayoutManager(glm);
        recyclerView.setAdapter(collectionItemAdapter);

        // Hide the FAB while scrolling down, show it otherwise
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // A positive dy is a downward scroll and hides the button. Zero or upward movement
                // shows it again.
                if (dy > 0) {
                    addObservationButton.hide();
                }
                else {
                    addObservationButton.show();
                }
            }
        });
    }

    /**
     * Column count is the screen width divided by the approximate item side, using integer
     * division. For example, 1080 pixels wide with a 300-pixel side gives 3 columns, and the
     * remaining 180 pixels are shared by the layout.
     */
    private int idealColumnCount() {
        int length = (int) (getResources().getDimension(R.dimen.gallery_observation_approximate_side_length));
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels/length;
    }

    /**
     * A user-triggered send requires a logged-in user and otherwise shows the offline toast. An
     * automatic send only checks that automatic upload is on. In either case, if any item that is
     * not yet uploaded lacks a caption, the user is asked for a common caption first; otherwise
     * the upload is finalised straight away.
     */
    private void tryToSendSet(boolean userTriggered) {

        if(userTriggered) {
            if(!getUserPreferences().isLoggedIn()) {
                GlobalToaster.makeToast(getString(R.string.offline_mode_announcement));
                return;
            }
        }
        else if(!getUserPreferences().isAutomaticUploadOn()) {
            return;
        }

        ObservationSetObservationDatabase junctionTable = getObservationSetObservationRepository();

        boolean captionIsMissing = false;
        ArrayList<ObservationSetObservation> junctors = junctionTable.findById(mCurrentObservationSetID, BaseDatabase.FilterCriteria.Username);
        for (ObservationSetObservation observationSetObservation : junctors) {
            long observationId = observationSetObservation.getObservationId();

            ObservationDatabase observationRepository = getObservationRepository();
            // Looked up with FilterCriteria.None here, while finaliseUpload uses the Username
            // filter for the same IDs.
            Entity entity = observationRepository.findById(observationId, BaseDatabase.FilterCriteria.None);
            String caption = entity.getCaption();
            // Items already uploaded are skipped, and a caption counts as missing when it is null
            // or empty.
            if(!entity.isUploaded() && (caption == null || caption.length() == 0)) {
                captionIsMissing = true;
                // One missing caption is enough to trigger the prompt, so the scan stops at the
                // first match.
                break;
            }
        }

        if(captionIsMissing) {
            TextBoxDialog uploadDialog = TextBoxDialog.newInstance(getString(R.string.add_captions),
                    getString(R.string.bulk_send_captions_missing_message), null, getString(R.string.add_caption), getString(R.string.no_thanks));
            // The dialog's result arrives in onTextBoxDialogResult under the "bulkCaptions" tag,
            // which then calls finaliseUpload with the entered text.
            uploadDialog.show(getFragmentManager(), "bulkCaptions");
        }
        else {
            finaliseUpload(null);
        }
    }

    /**
     * Marks every item in the set that is not yet uploaded as ready for upload, fills empty
     * captions from the common caption when one is given, and then starts the upload job. The job
     * is started even if no entity changed.
     */
    private void finaliseUpload(String commonCaption) {
        ObservationSetObservationDatabase junctionTable = getObservationSetObservationRepository();

        ArrayList<ObservationSetObservation> junctors = junctionTable.findById(mCurrentObservationSetID, BaseDatabase.FilterCriteria.Username);
        for (ObservationSetObservation observationSetObservation : junctors) {

            long observationId = observationSetObservation.getObservationId();

            ObservationDatabase observationRepository = getObservationRepository();
            observationRepository.lockForID(observationId);
            // Each entity is read and written while its ID is locked, and the unlock below runs
            // even when the lookup returns null.
            Entity entity = observationRepository.findById(observationId, BaseDatabase.FilterCriteria.Username);
            if (entity != null && !entity.isUploaded()) {
                entity.setReadyForUpload(true);

                String caption = entity.getCaption();
                // Only blank captions are replaced. For example, with a common caption "x", an
                // empty caption becomes "x", an existing caption "a" stays "a", and a null common
                // caption changes nothing.
                if(commonCaption != null && (caption == null || caption.length() == 0)) {
                    entity.setCaption(commonCaption);
                }

                observationRepository.store(entity);

            }

            observationRepository.unlockForID(observationId);
        }

        AsignJobDispatcher.getInstance().startEntityUploadJob(this, false, null);
    }

    /**
     * Returns without a dialog for a null or empty list. Otherwise it asks for confirmation and,
     * on confirmation, removes only the set-to-item links, then leaves selection mode and reloads.
     */
    private void deleteItems(final ArrayList<Entity> entitiesToDelete)
    {
        if(entitiesToDelete == null || entitiesToDelete.size() == 0) {
            return;
        }

        String query = null;
        if(entitiesToDelete.size() == 1) {
            // The single-item message is also formatted with the count, which is 1 here.
            query = String.format(getString(R.string.collection_delete_single_query), entitiesToDelete.size());
        }
        else {
            int count = entitiesToDelete.size();
            query = String.format(getString(R.string.collection_delete_group_query_fmt), count);
        }

        final EditCollectionActivity self = this;
        new AlertDialog.Builder(this)
                .setTitle("Delete")
                .setMessage(query)
                .setNegativeButton("Delete", (dialog, which) -> {
                    for (Entity e : entitiesToDelete) {

                        // for UX we remove the join between the observation, rather than the observation.
                        ObservationSetObservationDatabase junctors = ObservationSetObservationDatabase.getInstance(self.getApplicationContext());
                        // Removes the link built from this set ID and the entity ID. The
                        // observation record itself stays in its own table, so the item still
                        // exists outside this collection.
                        junctors.remove(new ObservationSetObservation(self.mCurrentObservationSetID, e.getId()));
                    }

                    self.selectForDeletion(false);
                    // Reloading builds a fresh adapter, so the removed items disappear from the
                    // grid and the counts used by the send button and back press are updated.
                    self.loadData();
                    dialog.dismiss();
                })
                .setNeutralButton("Cancel", (dialog, which) -> {
                    self.selectForDeletion(false);
                    dialog.dismiss();
                })
                .show();
    }

    /**
     * Stores the mode in the static flag, swaps which of the two button grids is visible, and on
     * entry plays the help popup animation. The adapter is then refreshed so each item can redraw
     * for the current mode; when leaving the mode, refreshData runs twice.
     */
    private void selectForDeletion(boolean selectionMode) {
        mSelectionMode = selectionMode;
        if(mSelectionMode) {
            btnGrid.setVisibility(View.INVISIBLE);
            btnGridDelete.setVisibility(View.VISIBLE);
            Animation fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein_pause_out);
            // Fill-after keeps the animation's final state once it ends, rather than snapping back
            // to the opaque alpha set just below.
            fadeInAnimation.setFillAfter(true);
            editHelpPopupText.setAlpha(1.f);
            editHelpPopupText.startAnimation(fadeInAnimation);
        } else {
            btnGrid.setVisibility(View.VISIBLE);
            btnGridDelete.setVisibility(View.INVISIBLE);
            collectionItemAdapter.refreshData();
        }

        collectionItemAdapter.refreshData();
    }

    /**
     * Add new photo or video item to collection
     * @param requestCode request code
     * @param resultCode result code
     * @param returnedIntent returned intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {

        // Only successful results are handled. A photo from the camera needs no work here, and
        // only device selection is processed.
        if (resultCode == RESULT_OK) {
            switch(requestCode) {
                // photo taken with the camera
                case Constants.REQUEST_CODE_PICTURE:
                    break;
                // media selected from the device
                case Constants.REQUEST_CODE_SELECT_FROM_DEVICE:
                    ArrayList<Uri> uris = new ArrayList<>();

                    // A single pick arrives as the intent's data URI, while a multi-select arrives
                    // as ClipData; the data URI is checked first.
                    Uri imageUri = returnedIntent.getData();
                    if (imageUri != null) {
                        // user selected a single image
                        uris.add(imageUri);
                        if (uris.size() >= 1) {
                            // The string is filled with the count plus a plural suffix, which is
                            // empty for one file and "s" otherwise.
                            GlobalToaster.makeSuccessToast(
                                    this.getString(R.string.edit_observation_import_files,
                                            uris.size(), uris.size() == 1 ? "" : "s"
                                    ),
                                    Gravity.BOTTOM
                            );
                        }
                    } else {
                        ClipData clipData = returnedIntent.getClipData();
                        if (clipData != null) {
                            // user selected one or more images
                            GlobalToaster.makeSuccessToast(
                                    this.getString(R.string.edit_observation_import_files,
                                            clipData.getItemCount(), clipData.getItemCount() == 1 ? "" : "s"
                                    ),
                                    Gravity.BOTTOM
                            );
                            for (int idx = 0; idx < clipData.getItemCount(); idx++) {
                                uris.add(clipData.getItemAt(idx).getUri());
                            }
                        } else {
                            Log.e(TAG, "Select from Device returned RESULT_OK but didn't provide anything useful in Intent's data or clipData");
                        }
                    }
                    // Called even when nothing usable came back, in which case the list is empty
                    // and no tasks are scheduled.
                    addFromURIs(uris);
                    break;
            }
        }
    }

    /**
     * Add new photo or video item to collection from external URI
     * @param uris array of uris of files external to the app to add as observations
     */
    private void addFromURIs(List<Uri> uris)
    {
        boolean isVideoEnabled = true;
        if (UserPreferences.sharedPrefs().sharedFeatureManager.getFeature("VIDEO") == null) {
            isVideoEnabled = false;
        }
        for (Uri uri: uris) {
            // The media type is guessed from the text of the URI
            List<MediaHelper.MediaEntry> entries = null;
            // The media type is decided from the URI's text, not from its content; a URI matching
            // neither word, or a video while the feature is off, gets an error toast and an empty
            // entry list.
            if (uri.toString().contains("image")) {
                entries = mediaHelper.getPhotoEntriesForUri(uri);
            } else if (uri.toString().contains("video") && isVideoEnabled) {
                entries = mediaHelper.getVideoEntriesForUri(uri);
            } else {
                entries = new ArrayList<>();
                Log.e(TAG, "Unsupported media type!");
                GlobalToaster.makeErrorToast(
                        String.format(getResources().getString(R.string.edit_observation_unsupported_type), isVideoEnabled ? "or videos" : ""),
                        Gravity.BOTTOM
                );
            }
            if (entries.size() > 0) {
                for (MediaHelper.MediaEntry entry : entries) {
                    if (entry != null && entry.path != null) {
                        if (uri.getPath().contains("image")) {
                            byte[] data = null;
                            try {
                                // The whole file is read into memory for the photo task. On an
                                // IOException a toast is shown and only this entry is skipped, so
                                // the remaining entries still import.
                                data = mediaHelper.streamFileToBytes(new FileInputStream(entry.path));
                            } catch (IOException e) {
                                e.printStackTrace();
                                GlobalToaster.makeErrorToast(
                                        getResources().getString(R.string.edit_observation_failed_import),
                                        Gravity.BOTTOM
                                );
                                continue;
                            }
                            PhotoMetaData meta = mediaHelper.getPhotoMetaData(entry, true, "");
                            PhotoSaveTask photoSaveTask = new PhotoSaveTask(
                                    this.getApplicationContext(),
                                    data,
                                    meta,
                                    null,
                                    mCurrentObservationSetID,
                                    entry.orientation,
                                    getUserPreferences().isAutomaticUploadOn(),
                                    false
                            );

                            // Queued on the photo task manager, whose finish callback reaches
                            // onTaskFinishUI while the activity is resumed and reloads the grid.
                            getUserPreferences().photoProcessingTaskManager().scheduleTask(photoSaveTask);
                        } else {
                            // The VIDEO feature is checked again here, so the video branch also
                            // requires the feature at the time each entry is processed.
                            if (UserPreferences.sharedPrefs().sharedFeatureManager.getFeature("VIDEO") != null) {
                                if (uri.getPath().contains("video")) {
                                    // The frame rate passed to the save task comes from the
                                    // device's high-quality camcorder profile, not from the
                                    // imported file.
                                    CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
                                    VideoSaveTask videoSaveTask = new VideoSaveTask(this.getApplicationContext(),
                                            entry.path,
                                            entry.dateTaken,
                                            getUserPreferences().isAutomaticUploadOn(),
                                            !UserPreferences.sharedPrefs().videosStoredDecrypted(),
                                            false,
                                            entry.getLocation(),
                                            "",
                                            profile.videoFrameRate,
                                            mCurrentObservationSetID);

                                    UserPreferences.sharedPrefs().videoProcessingTaskManager()
                                            .scheduleTask(videoSaveTask);
                                    Log.d(TAG, "just queued up a media task!");
                                } else {
                                    Log.e(TAG, "Unsupported media type!");
                                    GlobalToaster.makeErrorToast(
                                            String.format(getResources().getString(R.string.edit_observation_unsupported_type), isVideoEnabled ? "or videos" : ""),
                                            Gravity.BOTTOM
                                    );
                                }
                            } else {
                                Log.e(TAG, "Unsupported media type!");
                                GlobalToaster.makeErrorToast(
                                        String.format(getResources().getString(R.string.edit_observation_unsupported_type), isVideoEnabled ? "or videos" : ""),
                                        Gravity.BOTTOM
                                );
                            }
                        }
                    } else {
                        Log.e(TAG, "NULL Media entry found when trying to parse uri " + uri + " - can't retrieve photo!");
                        GlobalToaster.makeErrorToast(
                                getResources().getString(R.string.edit_observation_failed_import),
                                Gravity.BOTTOM
                        );
                    }
                }
            }
        }
    }

    /**
     * The info item shows help bubbles whose text array and view array line up by position, with a
     * null view meaning the bubble has no anchor. Selection mode gets one unanchored bubble;
     * normal mode gets four, where the first is unanchored and the others point at the add, select
     * and send buttons.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.item_info) {
            if (mSelectionMode) {
                presentHelpBubbles(
                    new String[]{
                        getString(R.string.edit_collection_help_editing),
                    },
                    new View[]{
                        null
                    }
                );
            } else {
                presentHelpBubbles(
                    new String[]{
                        getString(R.string.edit_collection_help_1),
                        getString(R.string.edit_collection_help_2),
                        getString(R.string.edit_collection_help_3),
                        getString(R.string.edit_collection_help_4),

                    },
                    new View[]{
                        null, // No subject
                        addObservationButton,
                        findViewById(R.id.newObs_btnSelectItems),
                        findViewById(R.id.newObs_btnSaveMessage),
                    }
                );

            }
            return true;
        }



        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTaskBeginUI(FlowTask task) {
        // Only video save and ROI tasks reveal the progress item; photo task callbacks leave it
        // alone.
        if(task instanceof  VideoSaveTask ||
           task instanceof VideoROIProcessTask) {
            if(progressMenuItem != null && !progressMenuItem.isVisible()) {
                progressMenuItem.setVisible(true);
            }
        }
    }

    @Override
    public void onTaskProgressUI(FlowTask task, float progress) {
        if(task instanceof  VideoSaveTask ||
                task instanceof  VideoROIProcessTask) {
            if(progressMenuItem != null && !progressMenuItem.isVisible()) {
                progressMenuItem.setVisible(true);
            }
        }
    }

    @Override
    public void onTaskFinishUI(FlowTask task, boolean successful, FlowTask.Error error) {
        // Any successful task, photo or video, reloads the grid so the new item appears; failed
        // tasks do not reload.
        if(successful) {
            loadData();
        }

        // The item is hidden as soon as a video save or ROI task finishes, whether or not it
        // succeeded.
        if(task instanceof VideoSaveTask ||
                task instanceof VideoROIProcessTask) {
            if(progressMenuItem != null) {
                progressMenuItem.setVisible(false);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Both cases forward to the dialog whatever grantResults contains. The dialog field is set
        // only after the add button has been tapped.
        switch (requestCode) {
            // camera permission
            case 1:
                dialog.openCameraFeature();
                break;
            // external storage read permission
            case 7:
                dialog.selectFromDevice();
                break;
        }
    }
}
