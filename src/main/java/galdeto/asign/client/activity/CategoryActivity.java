/*
 * Lists categories fetched from the server; when started with ACTION_PICK, it assigns the tapped
 * category to one stored entity and returns that category to the caller. onCreate chooses a
 * skinned or default layout, binds the adapter to an empty list and looks up the entity from
 * EXTRA_ENTITY_ID. Each onResume starts a CategorySyncTask until one sync succeeds. The sync
 * listener swaps in the received list, or shows an error in the status text. A tap sends the
 * update through AsignAPIManager without waiting, then finishes with the category as the result.
 */
package galdeto.asign.client.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import galdeto.asign.client.R;
import galdeto.asign.client.database.BaseDatabase;
import galdeto.asign.client.dialog.GlobalToaster;
import galdeto.asign.client.entity.Entity;
import galdeto.asign.client.skin.AsignSkinManager;
import galdeto.asign.client.task.AsignAPIManager;
import galdeto.asign.client.task.Category;
import galdeto.asign.client.task.CategorySyncTask;

import java.util.ArrayList;
import java.util.List;

public class CategoryActivity extends BaseActivity {

    /**
     * Intent extra keys: the caller supplies the entity ID, and the chosen category comes back
     * under EXTRA_CATEGORY in the result intent.
     */
    public static final String EXTRA_ENTITY_ID = "CategoryActivity.entityID";
    public static final String EXTRA_CATEGORY = "CategoryActivity.category";

    // Views
    private ListView mListView;
    private TextView mTextStatus;
    private LayoutInflater mLayoutInflater;

    // Data
    private Entity mSelectedEntity;
    /**
     * Set only on a successful sync, so every onResume after a failure tries again.
     */
    private boolean mIsSynced;
    /**
     * Empty until the first successful sync, then replaced by the list the task delivered; the
     * adapter reads this field on every call.
     */
    private List<Category> mCategories;

    /**
     * Receives events from the task started in syncCategories; on an error result the status text
     * stays visible with a message and the list keeps its contents.
     */
    private CategorySyncTask.Listener mCategorySyncListener = new CategorySyncTask.Listener() {
        @Override
        public void onStarted() {
            mTextStatus.setVisibility(View.VISIBLE);
            mTextStatus.setText(getResources().getString(R.string.set_category_synchronizing));
        }

        @Override
        public void onFinished(CategorySyncTask.Result result, final List<Category> categories) {
            switch (result) {
                case SUCCESS:
                    mIsSynced = true;
                    mCategories = categories;
                    // The adapter reads mCategories directly, so after the field is replaced it
                    // only needs to be told that the data changed.
                    mCategoryAdapter.notifyDataSetChanged();
                    mTextStatus.setVisibility(View.GONE);
                    break;
                case AUTH_ERROR:
                    mTextStatus.setText(getString(R.string.login_bad_credentials_msg));
                    return;
                case CONNECTIVITY_ERROR:
                    mTextStatus.setText(getString(R.string.failed_connection_to_server));
                    return;
                case NETWORK_ERROR:
                    mTextStatus.setText(getString(R.string.lost_connection_to_server));
                    return;
                case RESPONSE_MALFORMED_ERROR:
                    mTextStatus.setText("An unexpected error occured");
                default:
            }
        }
    };

    private BaseAdapter mCategoryAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mCategories.size();
        }

        @Override
        public Object getItem(int position) {
            return mCategories.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Item IDs are the categories' own IDs, not list positions.
            return mCategories.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A row is inflated only when there is no recycled row to reuse.
                convertView = mLayoutInflater.inflate(android.R.layout.simple_list_item_2, null);
            }

            TextView tv1 = (TextView) convertView.findViewById(android.R.id.text1);
            TextView tv2 = (TextView) convertView.findViewById(android.R.id.text2);
            tv1.setText(mCategories.get(position).getName());
            String description = mCategories.get(position).getDescription();
            // A null description becomes empty text, so a recycled row never keeps the previous
            // category's description.
            tv2.setText(description == null ? "" : description);
            return convertView;
        }
    };

    private AdapterView.OnItemClickListener mListClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Taps act only when the screen was opened to pick; otherwise they are ignored.
            if (getIntent().getAction() == Intent.ACTION_PICK) {
                Category category = mCategories.get(position);
                // The server update runs asynchronously and reports its outcome through a toast;
                // the activity does not wait for it.
                if (mSelectedEntity != null) {
                    // API CALL
                    AsignAPIManager.getInstance()
                            .updatePhotoCategory(
                                    mSelectedEntity.getSignature(),
                                    String.valueOf(category.getId()),
                                    (success, error_msg, response_code) -> {
                                        if (success) {
                                            GlobalToaster.makeSuccessToast("Category has been updated", Gravity.BOTTOM);
                                        } else {
                                            GlobalToaster.makeErrorToast("Category could not be updated at this time. Please check network settings and try again later.", Gravity.BOTTOM);
                                        }
                                    });
                } else {
                    Log.e(TAG, "ERROR - no selected entity for CategoryActivity!");
                    GlobalToaster.makeErrorToast("Error setting category. Selected entity cannot have category set.", Gravity.BOTTOM);
                }
                // The picked category is returned with RESULT_OK even when no entity was found or
                // the update later fails.
                Intent returnIntent = new Intent();
                returnIntent.putExtra(CategoryActivity.EXTRA_CATEGORY, category);
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int layoutRef;
        boolean useDefaultLayout;

        // If the skin defines no layout for this screen, the default layout and its own view IDs
        // are used.
        try {
            layoutRef = AsignSkinManager.getValue(AsignSkinManager.Key.LayoutSetCategoryActivity);
            useDefaultLayout = false;
        } catch (AsignSkinManager.AsignSkinException e) {
            layoutRef = R.layout.default_set_category;
            useDefaultLayout = true;
        }

        setContentView(layoutRef);

        if (useDefaultLayout) {
            mListView = (ListView) findViewById(R.id.category_list);
            mTextStatus = (TextView) findViewById(R.id.category_textStatus);
        } else {
            mListView = (ListView) findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewSetCategoryListView));
            mTextStatus = (TextView) findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewSetCategoryTextStatus));
        }

        mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mIsSynced = false;

        mCategories = new ArrayList<>();
        mListView.setAdapter(mCategoryAdapter);
        mListView.setOnItemClickListener(mListClickListener);

        // Get current entity
        long entityID = getIntent().getExtras().getLong(EXTRA_ENTITY_ID);
        // An ID of 0 means no entity; mSelectedEntity then stays null, and a tap returns the
        // category with an error toast.
        if (entityID != 0) {
            final Entity currentEntity = getObservationRepository().findById(entityID, BaseDatabase.FilterCriteria.None);
            if (currentEntity != null) {
                mSelectedEntity = currentEntity;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!mIsSynced) {
            syncCategories();
        }
    }

    private void syncCategories() {
        // A new task is built for each attempt, and its listener is registered before the task is
        // started.
        CategorySyncTask categorySyncTask = new CategorySyncTask(getApplicationContext());
        categorySyncTask.registerListener(mCategorySyncListener);
        categorySyncTask.execute();
    }
}
