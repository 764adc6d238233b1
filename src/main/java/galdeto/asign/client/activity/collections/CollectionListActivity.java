/*
 * Lists the user's collections in a swipe-menu list and lets the user open one for editing, start
 * a new one, delete one by swiping, or remove empty ones from the menu. loadObservationSets
 * rebuilds the whole list on every resume, after a deletion, when an upload broadcast arrives, and
 * when any background task finishes successfully; onStop swaps in an empty adapter. _setList holds
 * the sets in row order, so click and swipe positions index into it. While resumed, the activity
 * listens to three task managers and to two local upload broadcasts, and it unregisters from all
 * of them in onPause. A progress menu item is shown while video save or ROI tasks are running.
 */
package galdeto.asign.client.activity.collections;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;

import galdeto.asign.client.R;
import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.activity.BaseActivity;
import galdeto.asign.client.database.BaseDatabase;
import galdeto.asign.client.database.ObservationSetDatabase;
import galdeto.asign.client.database.ObservationSetObservationDatabase;
import galdeto.asign.client.dialog.VideoProgressDialog;
import galdeto.asign.client.entity.Entity;
import galdeto.asign.client.entity.ObservationSet;
import galdeto.asign.client.entity.ObservationSetObservation;
import galdeto.asign.client.flowtask.FlowTask;
import galdeto.asign.client.flowtask.VideoROIProcessTask;
import galdeto.asign.client.flowtask.VideoSaveTask;

import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Shows the list of collections and lets the user open, create or delete them.
 */
public class CollectionListActivity extends BaseActivity implements FlowTask.Listener
{
    private SwipeMenuListView swipeMenuListView;
    private FloatingActionButton newObservationSetButton;
    private CollectionListAdapter mObservationsAdapter;
    private MenuItem progressMenuItem;
    /**
     * Filled by loadObservationSets in the same order as the rows, so positions from the
     * item-click and swipe handlers index straight into it.
     */
    private List<ObservationSet> _setList = null;

    private UserPreferences getPrefs()
    {
        return UserPreferences.sharedPrefs();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.default_activity_collection_list);

        swipeMenuListView = (SwipeMenuListView) findViewById(R.id.obsList_listObservationSetList);
        newObservationSetButton = (FloatingActionButton) findViewById(R.id.obsList_newObservationSetButton);

        swipeMenuListView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i)
            {

            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2)
            {
                // The arguments are the first visible row, the number of visible rows and the
                // total row count. If every row fits on screen, the button stays shown. Otherwise
                // it hides only when the last row is reached; for example, 20 rows with 8 visible
                // and the first at 12 gives 12+8=20, so it hides.
                if (i1 == i2)
                    newObservationSetButton.show();
                else
                {
                    if (i + i1 == i2)
                        newObservationSetButton.hide();
                    else
                        newObservationSetButton.show();
                }
            }
        });

        setupFloatingActionButton();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        Log.i("SetListActivity", "Stopped listening for upload thread notifications..");
        // Undoes the receiver and listener registrations made in onResume, so no callbacks arrive
        // while the activity is paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

        getPrefs().videoProcessingTaskManager().removeTaskListener(this);
        getPrefs().ffmpegProcessingTaskManager().removeTaskListener(this);
        getPrefs().photoProcessingTaskManager().removeTaskListener(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // The list is left bound to an empty adapter while stopped, and onResume rebuilds it.
        clearObservationSets();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        loadObservationSets();

        Log.i("SetListActivity", "Listening for upload thread notifications..");
        getPrefs().videoProcessingTaskManager().addTaskListener(this);
        getPrefs().ffmpegProcessingTaskManager().addTaskListener(this);
        getPrefs().photoProcessingTaskManager().addTaskListener(this);

        // Both actions share one receiver, and either one triggers a full reload.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("kUploadServiceDidUploadNotification"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("kUploadServiceWillUploadNotification"));
    }

    /**
     * Undoes the binding between the set list adapter and the swipe list view,
     * so that we can start fresh.
     */
    private void clearObservationSets()
    {
        ArrayList<DisplayableCollection> observationSetList = new ArrayList<>();
        mObservationsAdapter = new CollectionListAdapter(getApplicationContext(), observationSetList);
        swipeMenuListView.setAdapter(mObservationsAdapter);
    }

    private void loadObservationSets()
    {
        ArrayList<DisplayableCollection> observationSetList = new ArrayList<>();

        // Only sets that pass the username filter are loaded. Each set's entities are fetched with
        // the same filter.
        _setList = getObservationSetRepository().findAll(BaseDatabase.FilterCriteria.Username);

        for (ObservationSet set : _setList)
        {
            List<Entity> entities = getObservationSetObservationRepository().findEntitiesForSetId(set.getId(), null, BaseDatabase.FilterCriteria.Username);

            // Show the entities in reverse of the repository's order.
            Collections.reverse(entities);

            observationSetList.add(new DisplayableCollection(set.getDescription(), entities, new Date(set.getCreated())));
        }

        // Each call builds a fresh adapter and replaces the previous one, rather than updating it
        // in place.
        mObservationsAdapter = new CollectionListAdapter(getApplicationContext(), observationSetList);
        swipeMenuListView.setAdapter(mObservationsAdapter);

        swipeMenuListView.setOnItemClickListener((parent, view, position, id) ->
        {
            // Stores the tapped set's id in preferences and opens the editor with no intent
            // extras, so the editor must read the id from preferences.
            getUserPreferences().setCurrentObservationSetId(_setList.get(position).getId());
            startActivity(new Intent(getApplicationContext(), EditCollectionActivity.class));
        });

        SwipeMenuCreator creator = menu ->
        {
            SwipeMenuItem trashItem = new SwipeMenuItem(getApplicationContext());
            trashItem.setBackground(new ColorDrawable(getResources().getColor(R.color.dark_red)));
            // Converts 90 dp to pixels for the current screen; for example, at a density of 2.0
            // this gives 180 px.
            trashItem.setWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, getResources().getDisplayMetrics()));
            trashItem.setIcon(getResources().getDrawable(R.drawable.ic_trash));
            trashItem.getIcon().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);

            menu.addMenuItem(trashItem);
        };

        // set creator
        swipeMenuListView.setMenuCreator(creator);

        // Swipe listener. The position identifies which collection in _setList was swiped.
        swipeMenuListView.setOnMenuItemClickListener((position, menu, index) ->
        {
            // Ignores positions that no longer exist in _setList, such as after the list has
            // shrunk.
            if (position >= _setList.size()) return false;
            final ObservationSet selectedSet = _setList.get(position);
            final String name = selectedSet.getDescription();

            // Uses the description as the dialog title, falling back to the untitled string when
            // it is null or empty. Deletion sits on the negative button.
            new AlertDialog.Builder(CollectionListActivity.this).setTitle((name != null && name.length() > 0) ? name : CollectionListActivity.this.getString(R.string.untitled_collection)).setMessage(getString(R.string.collection_delete_set)).setNegativeButton(getString(R.string.delete), (dialog, which) ->
            {
                dialog.dismiss();

                final ObservationSetDatabase observationSetRepo = ObservationSetDatabase.getInstance(getApplicationContext());
                // Removes the set first. Then every link row for its id is fetched without the
                // username filter and removed one by one, and the list is rebuilt.
                observationSetRepo.remove(selectedSet);

                ObservationSetObservationDatabase obsSetObsRepo = ObservationSetObservationDatabase.getInstance(getApplicationContext());

                // Remove the Observation -> ObservationSet linkages
                for (ObservationSetObservation setWithObservation : obsSetObsRepo.findById(selectedSet.getId(), BaseDatabase.FilterCriteria.None))
                {
                    obsSetObsRepo.remove(setWithObservation);
                }

                loadObservationSets();
            }).setNeutralButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss()).show();

            return false;
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.observation_set_list_menu, menu);

        progressMenuItem = menu.findItem(R.id.item_progress);
        progressMenuItem.getActionView().setOnClickListener(view ->
                VideoProgressDialog.newInstance((int) (progressMenuItem.getActionView().getY() + progressMenuItem.getActionView().getHeight())).show(getFragmentManager(), "Dialog"));

        setProgressMenuItemVisibility();

        return true;
    }

    private void setProgressMenuItemVisibility()
    {
        FlowTask task1 = getPrefs().videoProcessingTaskManager().getCurrentTask();
        FlowTask task2 = getPrefs().ffmpegProcessingTaskManager().getCurrentTask();

        // Checks only the video and ffmpeg managers. The item is visible when either one has a
        // current task whose latest status is not finished.
        if ((task1 != null && !task1.getLatestStatus().isFinished) || (task2 != null && !task2.getLatestStatus().isFinished))
            progressMenuItem.setVisible(true);
        else
            progressMenuItem.setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        case R.id.item_info:
            presentHelpBubbles(new String[]
                        {
                        getString(R.string.collection_list_help)
                        }, new View[]{null
            });
            return true;

        case R.id.item_remove:
            new AlertDialog.Builder(CollectionListActivity.this).setMessage(getString(R.string.observation_set_remove_warning)).setNegativeButton(getString(R.string.remove), (dialog, which) ->
            {
                dialog.dismiss();

                // Removes empty sets through the repository, then rebuilds the list so they
                // disappear from view.
                getObservationSetRepository().removeEmptyObservationSets();

                loadObservationSets();
            }).setPositiveButton(getString(R.string.cancel), (dialog, which) -> dialog.dismiss()).show();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    private void setupFloatingActionButton()
    {
        // Hide the button unless the feature is available.
        if (getUserPreferences().sharedFeatureManager.getFeature("NEW_OBSERVATION_SET") == null)
        {
            newObservationSetButton.setVisibility(View.GONE);
        }

        newObservationSetButton.setOnClickListener(view ->
        {
            // Sets the current collection id to -1 in preferences before opening the editor.
            UserPreferences.sharedPrefs().setCurrentObservationSetId(-1L);
            startActivity(new Intent(this, EditCollectionActivity.class));
        });
    }

    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.i("SetListActivity", "Heard upload thread finished notification, updating UI!");
            loadObservationSets();
        }
    };

    @Override
    public void onTaskBeginUI(FlowTask task)
    {
        // progressMenuItem stays null until onCreateOptionsMenu runs, so task callbacks that
        // arrive before then leave the menu alone. Only video save and ROI tasks affect the item.
        if (task instanceof VideoSaveTask || task instanceof VideoROIProcessTask)
            if (progressMenuItem != null && !progressMenuItem.isVisible())
                progressMenuItem.setVisible(true);
    }

    @Override
    public void onTaskProgressUI(FlowTask task, float progress)
    {
        if (task instanceof VideoSaveTask || task instanceof VideoROIProcessTask)
            if (progressMenuItem != null && !progressMenuItem.isVisible())
                progressMenuItem.setVisible(true);
    }

    @Override
    public void onTaskFinishUI(FlowTask task, boolean success, FlowTask.Error err)
    {
        // Reload the collections after a successful task.
        if (success)
            loadObservationSets();

        // Hides the item when a video save or ROI task finishes, whether or not it succeeded.
        if (task instanceof VideoSaveTask || task instanceof VideoROIProcessTask)
            if (progressMenuItem != null)
                progressMenuItem.setVisible(false);
    }
}
