/*
 * Shows a list of entities in a RecyclerView, using one custom view class per entity kind, and
 * tracks which entities the user has marked. getItemViewType maps each entity's type to one of
 * four view-type codes, onCreateViewHolder builds the matching view, and onBindViewHolder fills it
 * from the entity and attaches a click handler. Clicks are routed by EditCollectionActivity's
 * static selection mode: outside that mode they record the touched position and open the context
 * menu; inside it they toggle the entity's signature in mSelectionMap. getItemsToDelete turns the
 * marked signatures back into entities by database lookup, and refreshData drops all marks.
 */
package galdeto.asign.client.activity.collections;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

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

import timber.log.Timber;

/**
 * Manages the entities in a ObservationSet
 */

public class CollectionItemAdapter extends RecyclerView.Adapter<CollectionItemAdapter.ViewHolder>
{
    private final Context mContext;
    private final FileManager mFileManager;
    private final ThumbnailManager previewManager;
    private final List<Entity> mItems;

    /**
     * Decoded once in the constructor and shown in place of any photo thumbnail that fails to
     * decode.
     */
    private final Bitmap placeholderPhoto;
    /**
     * Keyed by entity signature, where true means marked. Clicks toggle entries rather than
     * removing them, so an unmarked item can stay in the map as false. refreshData replaces the
     * whole map.
     */
    private HashMap<String, Boolean> mSelectionMap;
    /**
     * One shared fade-in animation, started on every view that onBindViewHolder builds.
     */
    private final Animation mAnimation;
    public long observationSet = -1;

    /**
     * View-type codes. getEntityType and onCreateViewHolder must agree on these values, and -1
     * stands for no known type.
     */
    private static final int kObservationItemAdapterTypePhoto = 0;
    private static final int kObservationItemAdapterTypeText = 1;
    private static final int kObservationItemAdapterTypeVideo = 2;
    private static final int kObservationItemAdapterTypeAudio = 3;

    class ViewHolder extends RecyclerView.ViewHolder
    {
        View observationView;

        public ViewHolder(View observationView)
        {
            super(observationView);
        }
    }

    public CollectionItemAdapter(Context context, List<Entity> observations)
    {
        this.mContext = context;
        this.mFileManager = FileManager.getInstance(mContext);
        this.previewManager = new ThumbnailManager(context);
        this.mItems = observations;
        placeholderPhoto = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.gallery_tab_photo_gallery);
        this.mSelectionMap = new HashMap<>();
        this.mAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fast_fade_in);
    }

    @Override
    public int getItemCount()
    {
        // A null list counts as empty, so RecyclerView asks for no rows.
        return mItems == null ? 0 : mItems.size();
    }

    /**
     * Converts our base-class `mItems[i]` type to one of the item adapter
     * types.
     *
     * @see #getEntityType(Entity.Type)
     */
    @Override
    public int getItemViewType(int position)
    {
        // A missing list or an out-of-range position yields -1, which onCreateViewHolder handles
        // as an unknown type.
        if (mItems == null || position < 0 || position >= mItems.size())
            return -1;
        else
            return getEntityType(mItems.get(position).getType());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // For an unrecognised viewType no view is built, and the error is logged.
        View view = null;
        switch (viewType) {
        case kObservationItemAdapterTypePhoto:
            view = new PhotoObservationView(mContext);
            break;
        case kObservationItemAdapterTypeText:
            view = new TextObservationView(mContext);
            break;
        case kObservationItemAdapterTypeVideo:
            view = new VideoObservationView(mContext);
            break;
        case kObservationItemAdapterTypeAudio:
            view = new AudioObservationView(mContext);
            break;
        default:
            Timber.e("Error in onCreateViewHolder, erroneous entity type " + viewType);
            break;
        }

        if (view != null)
            view.setClickable(true);

        return new ViewHolder(view);
    }

    /**
     * Populates the views with what they need to show.
     *
     * For images/videos, this constitutes a thumbnail and, for all entity
     * types, a strip of status images to notify about uploading and delivery
     * status, or a voiceover warning.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        // getEntity returns null for positions outside the list, so the bind logs and stops
        // without touching the view.
        Entity anyEntity = getEntity(position);
        View builtView = null;

        if (anyEntity == null)
        {
            Timber.e("Error - null entity found in onBindViewHolder!");
            return;
        }

        // Each create method casts holder.itemView to the view class that onCreateViewHolder built
        // for the same type, so this switch and that one must stay in step.
        switch (anyEntity.getType()) {
            case PHOTO:
                builtView = createPhotoView(holder, anyEntity);
                break;
            case TEXT:
                builtView = createTextView(holder, anyEntity);
                break;
            case VIDEO:
                builtView = createVideoView(holder, anyEntity);
                break;
            case AUDIO:
                builtView = createAudioView(holder, anyEntity);
                break;
            default:
                Timber.e("Error in onCreateViewHolder, erroneous entity type " + anyEntity.getType());
                break;
        }

        if (builtView != null)
        {
            builtView.setOnClickListener(view ->
            {
                if (! EditCollectionActivity.isSelectionMode())
                {
                    // Remember the item that the user touched in this adapter, so that
                    // EditCollectionActivity can get its index when the context menu is created.
                    EditCollectionActivity.setSelectedIndexOfLastTouch(holder.getAdapterPosition());
                    view.showContextMenu();
                }

                else
                {
                    // The position is read again at click time through the holder, so the click
                    // acts on the row's current item rather than the one it held when it was
                    // bound.
                    Entity me = getEntity(holder.getAdapterPosition());
                    if (me == null)
                        return;
                    // Flips the stored state. For example, an absent signature reads as unselected
                    // and is stored as true; a second click stores false.
                    mSelectionMap.put(me.getSignature(), !isSelected(me));
                    ((EntityObservationViewInterface)view).setItemSelected(isSelected(me));
                }
            });

            builtView.startAnimation(mAnimation);
        }
    }

    private int getEntityType(Entity.Type type) {
        switch (type) {
        case PHOTO:
            return kObservationItemAdapterTypePhoto;
        case TEXT:
            return kObservationItemAdapterTypeText;
        case VIDEO:
            return kObservationItemAdapterTypeVideo;
        case AUDIO:
            return kObservationItemAdapterTypeAudio;
        }
        return -1;
    }

    private boolean isSelected(Entity anyEntity)
    {
        // True only when the signature is in the map and mapped to true. A signature that is not
        // in the map counts as unselected.
        return !(!mSelectionMap.containsKey(anyEntity.getSignature())) && mSelectionMap.get(anyEntity.getSignature());

    }

    private PhotoObservationView createPhotoView(ViewHolder holder, Entity anyEntity)
    {
        PhotoObservationView view = (PhotoObservationView)holder.itemView;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 2 decodes at half width and half height, a quarter of the pixels; for
        // example, a 400x300 thumbnail becomes 200x150.
        options.inSampleSize = 2;
        Bitmap result = ImageUtil.saferDecodeStream(previewManager.getThumbnailForEntity(anyEntity), null, options);
        if (result == null)
            result = placeholderPhoto;
        view.setSelectGraphicToRedCross(true);
        view.redesign(result,
                EditCollectionActivity.isSelectionMode(),
                isSelected(anyEntity),
                anyEntity.isUploadingNow(),
                anyEntity.isUploaded(),
                anyEntity.hasVoiceCaption());
        return view;
    }

    private TextObservationView createTextView(ViewHolder holder, Entity anyEntity)
    {
        TextObservationView view = (TextObservationView)holder.itemView;
        view.redesign(((TextEntity) anyEntity).getBody(),
                EditCollectionActivity.isSelectionMode(),
                isSelected(anyEntity),
                anyEntity.isUploadingNow(),
                anyEntity.isUploaded());
        view.setSelectGraphicToRedCross(true);
        return view;
    }

    private AudioObservationView createAudioView(ViewHolder holder, Entity anyEntity)
    {
        AudioObservationView view = (AudioObservationView)holder.itemView;
        view.setSelectGraphicToRedCross(true);
        Timber.e("Todo: setup audio in onBindViewHolder");
        return view;
    }


    private VideoObservationView createVideoView(ViewHolder holder, Entity anyEntity)
    {
        VideoObservationView view = (VideoObservationView)holder.itemView;
        VideoEntity videoEntity = (VideoEntity) anyEntity;
        // The video thumbnail comes from the entity through the shared FileManager. The selection
        // flags come from the same sources the other view types use.
        view.redesign(videoEntity.getThumbnailBitmap(mFileManager), videoEntity, EditCollectionActivity.isSelectionMode(), isSelected(anyEntity));
        view.setSelectGraphicToRedCross(true);
        view.showPlayIcon(false);
        return view;
    }

    public ArrayList<Entity> getItemsToDelete()
    {
        ArrayList<Entity> toDelete = new ArrayList<>();

        if (mSelectionMap != null)
        {
            // Only signatures mapped to true are collected. Each one is looked up in
            // ObservationDatabase with no filter.
            for (String sig : mSelectionMap.keySet())
            {
                if (mSelectionMap.get(sig))
                {
                    ObservationDatabase db = ObservationDatabase.getInstance();
                    toDelete.add(db.findBySignature(sig, BaseDatabase.FilterCriteria.None));
                }
            }
        }

        return toDelete;
    }

    /**
     * Returns the item at a given position. Can return null if the internal
     * list is null or if the requested position is out of range.
     *
     * @param position index of the item in the dataset to return
     * @return the Entity at the specified position, or null, with the described
     * error handling, if the position is out of bounds
     */
    @Nullable
    public Entity getEntity(int position)
    {
        if (mItems != null && position >= 0 && position < mItems.size())
            return mItems.get(position);
        else
            return null;
    }

    /**
     * Uses the position as the item id.
     */
    @Override
    public long getItemId(int position)
    {
        // Ids follow positions, so an item's id changes whenever it moves in the list.
        return position;
    }

    /**
     * Resets the observation adapter's selection regarding previously
     * selected/unselected items and refreshes the views.
     */
    public void refreshData()
    {
        // Replaces the map and rebinds every row, so each view redraws with isSelected false.
        mSelectionMap = new HashMap<>();
        notifyDataSetChanged();
    }
}
