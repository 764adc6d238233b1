/*
 * Binds a list of DisplayableCollection objects to list rows; each row shows the description, the
 * creation date in the device's format, a colour-coded upload status and a strip of small
 * previews, one per entity. Photo and video previews go through loadThumbCheckCache, which decodes
 * a reduced thumbnail, scales it to the row's preview width keeping the aspect ratio, and caches
 * it by entity signature. Audio previews are decoded from a Base64 string on every bind, and text
 * previews take the entity body. getView reads the collection at the given position from the
 * shared list on each call.
 */
package galdeto.asign.client.activity.collections;

import android.app.ActionBar;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateFormat;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import galdeto.asign.client.R;
import galdeto.asign.client.customView.AudioObservationView;
import galdeto.asign.client.customView.CustomFontTextView;
import galdeto.asign.client.customView.PhotoObservationView;
import galdeto.asign.client.customView.TextObservationView;
import galdeto.asign.client.customView.VideoObservationView;
import galdeto.asign.client.entity.Entity;
import galdeto.asign.client.entity.variants.AudioEntity;
import galdeto.asign.client.entity.variants.PhotoEntity;
import galdeto.asign.client.entity.variants.TextEntity;
import galdeto.asign.client.entity.variants.VideoEntity;
import galdeto.asign.client.image.ImageUtil;
import galdeto.asign.client.media.FileManager;
import galdeto.asign.client.media.ThumbnailManager;

import java.util.ArrayList;
import java.util.HashMap;

import timber.log.Timber;

public class CollectionListAdapter extends BaseAdapter {

    /**
     * The caller's list, held by reference and not copied, so later changes the caller makes to it
     * are what getCount, getItem and getView read.
     */
    private final ArrayList<DisplayableCollection> setLists;
    private LayoutInflater mInflater = null;
    private final Context mContext;
    private final FileManager mFileManager;
    /**
     * Scaled photo and video thumbnails keyed by entity signature; entries stay for the adapter's
     * lifetime, so a rebound row skips decoding.
     */
    private final HashMap<String, Bitmap> bitmapCache = new HashMap<>();

    public CollectionListAdapter(Context context, ArrayList<DisplayableCollection> setLists) {
        this.mContext = context;
        this.setLists = setLists;
        mInflater = LayoutInflater.from(mContext);
        this.mFileManager = FileManager.getInstance(mContext);
    }

    public int getCount() {
        return setLists.size();
    }

    public Object getItem(int position) {
        return setLists.get(position);
    }

    /**
     * The position doubles as the id, so ids follow list order rather than identifying a
     * collection.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Counts entities flagged uploaded in one collection; getView compares this with the item
     * count to pick the status.
     */
    private int getUploadedItems(int position) {
        int uploaded = 0;
        for (Entity e : this.setLists.get(position).getItems()) {
            if (e.isUploaded()) {
                uploaded++;
            }
        }
        return uploaded;
    }

    /**
     * Returns the cached bitmap for e's signature or decodes one: photos through the
     * ThumbnailManager stream, videos through the entity's own thumbnail call with factor 4; other
     * types yield null. A failed decode is logged and not cached, so the next call tries again.
     */
    private Bitmap loadThumbCheckCache(Entity e, int size, ThumbnailManager tm){
        Bitmap bmp = bitmapCache.get(e.getSignature());

        if (null == bmp){
            Bitmap src = null;
            if (e instanceof PhotoEntity) {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                //quarter
                opt.inSampleSize = 4;
                // inSampleSize 4 makes the decoder return a quarter of the width and height, one
                // sixteenth of the pixels, before the scaling below.
                src =  ImageUtil.saferDecodeStream(tm.getThumbnailForEntity(e), null, opt);
            }
            else if (e instanceof VideoEntity) {
                src =  ((VideoEntity)e).getThumbnailBitmap(mFileManager, 4);
            }
            if (null != src){

                // Width is fixed to size and height follows the ratio: a 400x300 source with size
                // 100 gives ratio 1.333 and a 100x75 bitmap.
                double ratio = (double) src.getWidth() / (double)src.getHeight();
                bmp = Bitmap.createScaledBitmap(src, size, (int) (size / ratio), true);
                this.bitmapCache.put(e.getSignature(), bmp);
            }
            else{
                Timber.e("ERROR - couldn't load thumb for " + e.getClass().getName() + " " + e.getSignature());
            }
        }
        return bmp;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        // A new ThumbnailManager per bind; it is only used on cache misses inside
        // loadThumbCheckCache.
        ThumbnailManager tm = new ThumbnailManager(mContext);
        // getDimension returns pixels for the dimen resource; truncated to int, it sets both the
        // thumbnail width and each preview's square size.
        int observationSizePixels = (int) mContext.getResources().getDimension(R.dimen.small_observation_img_dim);
        int number_uploaded = getUploadedItems(position);
        // Inflate only when no recycled row is given; otherwise the old row is reused and every
        // field below is overwritten.
        if (convertView == null) {

            view = mInflater.inflate(R.layout.default_collection_list_adapter, null);
        }

        CustomFontTextView description = view.findViewById(R.id.obsListAdapter_txtObservationSetDescription);
        CustomFontTextView creation_date = view.findViewById(R.id.obsListAdapter_txtCreationDate);
        CustomFontTextView sentStatus = view.findViewById(R.id.txtStatus);
        View sentStatusView = view.findViewById(R.id.obsListAdapter_sentStatusView);
        LinearLayout itemsView = view.findViewById(R.id.obsListAdapter_itemsView);

        description.setText(this.setLists.get(position).getDescription());
        // The date format follows the device locale and the user's date settings.
        java.text.DateFormat dateFormat = DateFormat.getDateFormat(mContext);
        creation_date.setText(dateFormat.format(this.setLists.get(position).getCreationDate()));

        String statusText;
        // All items uploaded gives green, none gives dark red, anything between gives yellow; 3 of
        // 5 uploaded is partial. The > 0 check sends an empty collection to not uploaded, since 0
        // of 0 would otherwise count as all.
        if (number_uploaded == this.setLists.get(position).getItems().size() && number_uploaded > 0) {
            statusText = mContext.getResources().getString(R.string.uploaded);
            sentStatus.setTextColor(mContext.getResources().getColor(R.color.green));
            sentStatusView.setBackgroundColor(mContext.getResources().getColor(R.color.green));
        } else if (number_uploaded == 0) {
            statusText = mContext.getResources().getString(R.string.not_uploaded);
            sentStatus.setTextColor(mContext.getResources().getColor(R.color.dark_red));
            sentStatusView.setBackgroundColor(mContext.getResources().getColor(R.color.dark_red));
        } else {
            statusText = mContext.getResources().getString(R.string.partially_uploaded);
            sentStatus.setTextColor(mContext.getResources().getColor(R.color.yellow));
            sentStatusView.setBackgroundColor(mContext.getResources().getColor(R.color.yellow));
        }
        sentStatus.setText(statusText);
        // A recycled row still holds the previous collection's previews, so they are cleared
        // before this one's are added.
        itemsView.removeAllViews();
        if (this.setLists.get(position) != null && !this.setLists.isEmpty()) {
            // One preview per entity in list order; entities of any other type add nothing.
            for (Entity e : this.setLists.get(position).getItems()) {
                if (e instanceof PhotoEntity) {
                    PhotoEntity pe = (PhotoEntity) e;
                    boolean entityIsUploaded = pe.isUploaded();
                    Bitmap tmb = loadThumbCheckCache(e, observationSizePixels, tm);
                    PhotoObservationView imgView = new PhotoObservationView(mContext, tmb, false, pe.isUploaded(), pe.isUploadingNow(), false);
                    imgView.setSmall();
                    // Each preview is laid out as a square of the preview size, whatever height
                    // the scaled thumbnail has.
                    imgView.setLayoutParams(new ActionBar.LayoutParams(observationSizePixels, observationSizePixels));
                    itemsView.addView(imgView);
                } else if (e instanceof TextEntity) {
                    TextEntity te = (TextEntity) e;
                    boolean entityIsUploaded = te.isUploaded();
                    TextObservationView textView = new TextObservationView(mContext, te.getBody(), false, te.isUploadingNow(), entityIsUploaded);
                    textView.setSmall();
                    textView.setLayoutParams(new ActionBar.LayoutParams(observationSizePixels, observationSizePixels));
                    itemsView.addView(textView);
                } else if (e instanceof AudioEntity) {
                    AudioEntity ae = (AudioEntity)e;
                    boolean entityIsUploaded = ae.isUploaded();
                    // Audio thumbnails arrive as Base64 strings on the entity and are decoded here
                    // on every bind, bypassing the bitmap cache.
                    byte[] audio_thumbnail = Base64.decode(ae.getThumbnail(), Base64.DEFAULT);
                    Bitmap bmp = BitmapFactory.decodeByteArray(audio_thumbnail, 0, audio_thumbnail.length);
                    AudioObservationView audioView = new AudioObservationView(mContext, bmp, ae.getCreated(), ae.getLength(), ae.getFileSize(), ae.getId(), false, entityIsUploaded);
                    audioView.setSmall();
                    audioView.setLayoutParams(new ActionBar.LayoutParams(observationSizePixels, observationSizePixels));
                    itemsView.addView(audioView);
                } else if (e instanceof VideoEntity) {
                    VideoEntity ve = (VideoEntity)e;
                    boolean entityIsUploaded = ve.isUploaded();
                    Bitmap bmp = loadThumbCheckCache(e, observationSizePixels, tm);
                    VideoObservationView videoView = new VideoObservationView(mContext, bmp, ve, false);
                    videoView.setSmall();
                    // The play icon is hidden on this small preview.
                    videoView.showPlayIcon(false);
                    videoView.setLayoutParams(new ActionBar.LayoutParams(observationSizePixels, observationSizePixels));
                    itemsView.addView(videoView);
                }
            }
        }
        return view;
    }
}
