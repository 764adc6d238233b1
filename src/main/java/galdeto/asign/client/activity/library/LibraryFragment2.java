/*
 * Shows a grid of stored observations of one entity type and tracks which of them the user has
 * toggled while LibraryActivity is in selection mode. newInstance stores the type's ordinal in the
 * arguments, and onCreate reads it back to build the inner adapter and an empty selection map.
 * onResume calls refresh, which reloads the list from ObservationDatabase and clears the
 * selections unless selection mode is on. The adapter makes one view class per type and fills it
 * on bind. A click either records the position in LibraryActivity and opens the context menu, or
 * flips the entity's entry in the selection map, which is keyed by signature.
 */
package galdeto.asign.client.activity.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import galdeto.asign.client.R;
import galdeto.asign.client.customView.AudioObservationView;
import galdeto.asign.client.customView.EntityObservationViewInterface;
import galdeto.asign.client.customView.PhotoObservationView;
import galdeto.asign.client.customView.TextObservationView;
import galdeto.asign.client.customView.VideoObservationView;
import galdeto.asign.client.database.BaseDatabase;
import galdeto.asign.client.database.ObservationDatabase;
import galdeto.asign.client.entity.Entity;
import galdeto.asign.client.entity.variants.TextEntity;
import galdeto.asign.client.entity.variants.VideoEntity;
import galdeto.asign.client.image.ImageUtil;
import galdeto.asign.client.media.FileManager;
import galdeto.asign.client.media.ThumbnailManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LibraryFragment2 extends Fragment {
    private static final String TAG = "LibraryFrag2";

    /**
     * Keys are entity signatures. A key mapped to false counts as unselected, the same as a
     * missing key.
     */
    private HashMap<String, Boolean> selectionMap;

    /**
     * Set at the end of onCreate, so refresh does nothing until the adapter exists.
     */
    private boolean fragmentIsCreated;

    private LibraryAdapter adapter;


    /**
     * Reads the type from the adapter, so this works only after onCreate has run.
     */
    public Entity.Type getType() {
        return adapter.mType;
    }

    /**
     * Only the ordinal is stored, and onCreate indexes Entity.Type.values() with it, so the
     * constant order must be the same when the fragment is recreated.
     */
    public static LibraryFragment2 newInstance(Entity.Type type) {
        LibraryFragment2 instance = new LibraryFragment2();
        Bundle args = new Bundle();
        args.putInt("TYPE", type.ordinal());
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        Entity.Type type = Entity.Type.values()[args.getInt("TYPE")];
        // The adapter constructor calls getContext(), which is why the adapter is built here once
        // the fragment is attached, not at field initialisation.
        adapter = new LibraryAdapter(type);
        selectionMap = new HashMap<>();

        fragmentIsCreated = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so database changes made while the fragment was paused appear
        // when it comes back.
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View recordLayout = inflater.inflate(R.layout.fragment_library2, container, false);

        RecyclerView recview = recordLayout.findViewById(R.id.libraryRecyclerView);
        // Registering the list lets the showContextMenu call in the item click listener open the
        // activity's context menu.
        getActivity().registerForContextMenu(recview);

        GridLayoutManager manager = new GridLayoutManager(getContext(), idealColumnCount());
        recview.setLayoutManager(manager);
        recview.setAdapter(adapter);

        return recordLayout;
    }

    /**
     * Integer division of the full display width in pixels by the approximate side length floors
     * the result: a width of 1080 and a side of 250 give 4 columns.
     */
    private int idealColumnCount() {
        int desiredSide =
                (int) getContext().getResources().getDimension(R.dimen.gallery_observation_approximate_side_length);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int columnsDesired = displaymetrics.widthPixels / desiredSide;

        return columnsDesired;
    }

    public void refresh() {
        if (fragmentIsCreated) {
            adapter.refreshDataSet();
        }
    }

    /**
     * The hash loop overrides the indexOf result when a hash matches; otherwise the equals-based
     * index stands. Only the single changed position is notified, so the other cells are not
     * rebound.
     */
    public void refreshEntity(Entity updated) {
        // This is the adapter's own list, so set() changes what getItemCount and getEntity read.
        List<Entity> entities = adapter.getEntities();
        int replace = entities.indexOf(updated);

        for (int i = 0; i < entities.size(); i++) {
            Entity e = entities.get(i);
            if (e.getHash().equals(updated.getHash())) {
                replace = i;
                break;
            }
        }

        if (replace != -1) {
            entities.set(replace, updated);
            adapter.notifyItemChanged(replace);
        }
    }

    public Entity getEntity(int position) {
        return adapter.getEntity(position);
    }

    /**
     * Each selected key is looked up again with no filter, so the returned entities come from the
     * database, not from the adapter's list.
     */
    public List<Entity> getSelectedEntities() {
        List<Entity> ret = new ArrayList<>();

        if (selectionMap != null) {
            for (String hash : selectionMap.keySet()) {
                if (selectionMap.get(hash)) {
                    Entity toAdd = ObservationDatabase.getInstance().findBySignature(hash,
                            BaseDatabase.FilterCriteria.None);
                    ret.add(toAdd);
                }
            }
        }

        return ret;
    }

    private boolean isSelected(Entity entity) {
        if (!selectionMap.containsKey(entity.getSignature())) {
            return false;
        } else {
            return selectionMap.get(entity.getSignature());
        }
    }

    /**
     * Loads this type's entities through findByTypeWhere with the Username filter criterion.
     */
    private List<Entity> createEntityList(Context context, Entity.Type type) {
        return ObservationDatabase.getInstance(context).findByTypeWhere(
                type, null, BaseDatabase.FilterCriteria.Username, false);
    }





    /**
     * Since mType is fixed per adapter, every row uses the same view class, and onBindViewHolder
     * casts holder.itemView to that class.
     */
    class LibraryAdapter extends RecyclerView.Adapter<LibraryAdapter.ViewHolder> {

        private ThumbnailManager previewManager;
        private FileManager mFileManager;

        /**
         * Decoded once in the constructor and shown whenever a photo thumbnail fails to decode.
         */
        private Bitmap placeholderPhoto;

        class ViewHolder extends RecyclerView.ViewHolder {
            View observationView;

            public ViewHolder(View v) {
                super(v);
            }
        }

        private final Entity.Type mType;
        /**
         * Null until the first refreshDataSet; until then getItemCount reports 0 rows.
         */
        private List<Entity> mEntities = null;


        public LibraryAdapter(Entity.Type type) {
            mType = type;
            previewManager = new ThumbnailManager(getContext());
            placeholderPhoto = BitmapFactory.decodeResource(getContext().getResources(),
                    R.drawable.gallery_tab_photo_gallery);
            mFileManager = FileManager.getInstance(getContext());
        }


        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each handled type gets its own view class. Making it clickable lets the listener set
            // in onBindViewHolder receive taps.
            View observation = null;

            switch (mType) {
                case PHOTO:
                    observation = new PhotoObservationView(getContext());
                    break;

                case VIDEO:
                    observation = new VideoObservationView(getContext());
                    break;

                case AUDIO:
                    observation = new AudioObservationView(getContext());
                    break;

                case TEXT:
                    observation = new TextObservationView(getContext());
                    break;

                default:
                    Log.e(TAG, "Error in onCreateViewHolder, erroneous entity type " + mType);
            }

            if (observation != null) {
                observation.setClickable(true);
            }

            return new ViewHolder(observation);
        }


        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // getEntity returns null for positions outside the list; the view then keeps whatever
            // it showed last.
            final Entity entity = getEntity(position);
            if (entity == null) {
                Log.e(TAG, "Error - null entity found in onBindViewHolder!");
                return;
            }
            RelativeLayout observation = null;

            switch (mType) {
                case PHOTO:
                    PhotoObservationView photoView = (PhotoObservationView) holder.itemView;

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // A sample size of 2 decodes the thumbnail at half width and half height, a
                    // quarter of the pixels.
                    options.inSampleSize = 2;
                    Bitmap result = ImageUtil.saferDecodeStream(
                            previewManager.getThumbnailForEntity(entity), null, options);

                    if (result == null) {
                        result = placeholderPhoto;
                    }

                    photoView.redesign(result, LibraryActivity.isSelectionMode(), isSelected(entity),
                            entity.isUploadingNow(),
                            entity.isUploaded(),
                            entity.hasVoiceCaption());
                    observation = photoView;
                    break;

                case AUDIO:
                    AudioObservationView audioView = (AudioObservationView) holder.itemView;
                    Log.e(TAG, "Todo: setup audio in onBindViewHolder");
                    observation = audioView;
                    break;

                case VIDEO:
                    VideoObservationView videoView = (VideoObservationView) holder.itemView;
                    // Casting to VideoEntity requires every entity loaded for the VIDEO type to be
                    // a VideoEntity. The TEXT branch has the same requirement for TextEntity.
                    videoView.redesign(
                            ((VideoEntity) entity).getThumbnailBitmap(mFileManager),
                            (VideoEntity) entity, LibraryActivity.isSelectionMode(), isSelected(entity));
                    observation = videoView;
                    break;

                case TEXT:
                    TextObservationView textView = (TextObservationView)holder.itemView;
                    String body = ((TextEntity) entity).getBody();
                    textView.redesign(body, LibraryActivity.isSelectionMode(), isSelected(entity),
                            entity.isUploadingNow(), entity.isUploaded());
                    observation = textView;
                    break;

                default:
                    Log.e(TAG, "Error in onCreateViewHolder, erroneous entity type " + mType);
            }

            // The listener reads the position through getAdapterPosition at click time, so it
            // stays correct after items move without a rebind.
            if (observation != null) {
                RelativeLayout finalObservation = observation;
                observation.setOnClickListener(x -> {
                    if (! LibraryActivity.isSelectionMode()) {
                        // The activity's context menu handler reads this static field to know
                        // which item was touched.
                        LibraryActivity.mSelectedIndexOfLastTouch = holder.getAdapterPosition();
                        finalObservation.showContextMenu();
                    } else {
                        // A missing key counts as unselected, so the first tap stores true. The
                        // view then updates only its selected state, without a rebind.
                        Entity entity1 = getEntity(holder.getAdapterPosition());
                        if (entity1 == null)
                            return;
                        getFragment().selectionMap.put(entity1.getSignature(),
                                !getFragment().isSelected(entity1));
                        ((EntityObservationViewInterface)x).setItemSelected(
                                getFragment().isSelected(entity1));
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            if (mEntities == null) {
                return 0;
            } else {
                return mEntities.size();
            }
        }

        /**
         * Clearing the map outside selection mode drops choices from an earlier session.
         * notifyDataSetChanged then rebinds every row.
         */
        public void refreshDataSet() {
            mEntities = createEntityList(getContext(), mType);
            if (! LibraryActivity.isSelectionMode()) {
                selectionMap = new HashMap<>();
            }

            notifyDataSetChanged();
        }

        /**
         * Returns null for a null list, a negative position (such as -1 from getAdapterPosition)
         * or one past the end.
         */
        @Nullable
        Entity getEntity(int position) {
            Entity ret = null;

            if (mEntities != null && position >= 0 && position < mEntities.size()) {
                ret = mEntities.get(position);
            }
            return ret;
        }

        /**
         * Hands out the live list, not a copy; it is null before the first refresh.
         */
        public List<Entity> getEntities() { return mEntities; }

        /**
         * Gives the click listener access to the outer fragment's selection map and isSelected.
         */
        private LibraryFragment2 getFragment() {
            return LibraryFragment2.this;
        }
    }

}
