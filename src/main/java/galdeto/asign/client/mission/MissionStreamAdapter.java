/*
 * Turns one mixed list into RecyclerView rows. getItemViewType picks the row kind from each
 * object's class, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills the
 * holder from the object at the same position. The list is shared by reference with the caller.
 * updateObjectList swaps it without notifying RecyclerView, so the caller has to issue a notify
 * call afterwards for the rows to change. Tapping a photo row goes through openPhoto, which
 * updates the database, then the in-memory Photo, then the row, before starting the details
 * activity.
 */
package galdeto.asign.client.mission;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import galdeto.asign.client.R;
import galdeto.asign.client.activity.MissionStreamItemDetailsActivity;
import galdeto.asign.client.database.MissionStreamDatabase;
import galdeto.asign.client.glide.GlideApp;

import java.util.Date;
import java.util.List;

/**
 * Shows the mission stream list: Header objects as full-width section rows (view type 0) and
 * Photo objects as thumbnail cells. Tapping a photo marks it seen and opens its details.
 */
public class MissionStreamAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int kViewTypeHeader = 0;
    private static final int kViewTypePhoto = 1;

    private final Context context;
    /**
     * May be null: getItemCount then reports 0, so RecyclerView never asks for a type or a
     * binding.
     */
    private List<Object> objectList;

    public MissionStreamAdapter(Context context, List<Object> objectList) {
        this.context = context;
        this.objectList = objectList;
    }

    public void updateObjectList(List<Object> objectList) {
        this.objectList = objectList;
    }

    @Override
    public int getItemViewType(int position) {
        // Anything that is not a Header counts as a photo row, and onBindViewHolder later casts it
        // to Photo.
        return objectList.get(position) instanceof Header ? kViewTypeHeader : kViewTypePhoto;
    }

    @Override
    public int getItemCount() {
        return objectList != null ? objectList.size() : 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == kViewTypeHeader) {
            return new HeaderViewHolder(inflater.inflate(R.layout.mission_stream_header_item, parent, false));
        }
        return new PhotoViewHolder(inflater.inflate(R.layout.mission_stream_photo_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The holder's class matches the view type it was created for, so this test picks the same
        // branch as getItemViewType did.
        if (holder instanceof HeaderViewHolder) {
            Header header = (Header) objectList.get(position);
            HeaderViewHolder headerHolder = (HeaderViewHolder) holder;
            headerHolder.titleTextView.setText(header.title);
            headerHolder.detailsTextView.setText(header.detailsText);
            headerHolder.detailsTextView.setVisibility(header.showDetailsText ? View.VISIBLE : View.GONE);
            headerHolder.actionButton.setText(header.actionButtonText);
            headerHolder.actionButton.setOnClickListener(header.actionListener);
            headerHolder.actionButton.setVisibility(header.showActionButton ? View.VISIBLE : View.GONE);
        } else {
            Photo photo = (Photo) objectList.get(position);
            PhotoViewHolder photoHolder = (PhotoViewHolder) holder;
            // Loading into a recycled ImageView replaces the request Glide had running for that
            // view, so a scrolled-away photo can't land in this cell.
            GlideApp.with(context).load(photo.thumbnailUrl).into(photoHolder.thumbnailImageView);
            photoHolder.unseenView.setVisibility(photo.wasSeen ? View.GONE : View.VISIBLE);
            photoHolder.updatedView.setVisibility(photo.wasUpdated ? View.VISIBLE : View.GONE);
            // The position is read at click time rather than captured at bind time, because
            // inserts or removals above the row can shift it without a rebind.
            photoHolder.itemView.setOnClickListener(v -> openPhoto(photoHolder.getAdapterPosition()));
        }
    }

    /**
     * Records the photo as seen, locally and in the mission_stream table, then shows its details.
     */
    private void openPhoto(int position) {
        // NO_POSITION comes back when the row is being removed or a layout is pending. The class
        // check keeps a swapped list from putting a Header under the tap.
        if (position == RecyclerView.NO_POSITION || !(objectList.get(position) instanceof Photo)) {
            return;
        }
        Photo photo = (Photo) objectList.get(position);
        MissionStreamDatabase database = MissionStreamDatabase.getInstance(context);
        // Only the first open stores a first-seen time. A photo opened at 10:00 and again at 11:00
        // keeps 10:00.
        if (!photo.wasSeen) {
            database.updateFirstSeenDate(photo.id, new Date().getTime());
        }
        // The updated flag is cleared on every open, including for photos that were already seen.
        database.setWasUpdatedStatus(photo.id, false);
        photo.wasSeen = true;
        photo.wasUpdated = false;
        // Rebinding the row hides its unseen and updated markers, which onBindViewHolder derives
        // from the two flags just set.
        notifyItemChanged(position);

        Intent intent = new Intent(context, MissionStreamItemDetailsActivity.class);
        // Photo is Serializable, so the whole object, including its local flags, travels as the
        // extra.
        intent.putExtra(MissionStreamItemDetailsActivity.kMissionStreamItemDetailsPhotoInfo, photo);
        context.startActivity(intent);
    }

    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        final TextView titleTextView;
        final TextView detailsTextView;
        final Button actionButton;

        HeaderViewHolder(View itemView) {
            super(itemView);
            titleTextView = itemView.findViewById(R.id.missionStreamHeader_titleTextView);
            detailsTextView = itemView.findViewById(R.id.missionStreamHeader_detailsTextView);
            actionButton = itemView.findViewById(R.id.missionStreamHeader_actionButton);
        }
    }

    static class PhotoViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnailImageView;
        final View unseenView;
        final View updatedView;

        PhotoViewHolder(View itemView) {
            super(itemView);
            thumbnailImageView = itemView.findViewById(R.id.missionStreamPhoto_thumbnailImageView);
            unseenView = itemView.findViewById(R.id.missionStreamPhoto_unseenView);
            updatedView = itemView.findViewById(R.id.missionStreamPhoto_updatedView);
        }
    }
}
