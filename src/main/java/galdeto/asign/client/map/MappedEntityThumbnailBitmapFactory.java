package galdeto.asign.client.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;

import galdeto.asign.client.R;
import galdeto.asign.client.entity.Entity;
import galdeto.asign.client.entity.variants.PhotoEntity;
import galdeto.asign.client.entity.variants.TextEntity;
import galdeto.asign.client.entity.variants.VideoEntity;
import galdeto.asign.client.image.ImageUtil;
import galdeto.asign.client.media.FileManager;
import galdeto.asign.client.media.ThumbnailManager;

/**
 * Factory class for creating thumbnails for any implementation of {@link Entity}.
 *
 * Includes convenience methods for determining paired XY anchor point for map markers composed of this image.
 *
 * Since loading & scaling bitmaps from disk can be slow, this class should be instantiated
 * and used from a dedicated thread separate from the UI.
 *
 */
public class MappedEntityThumbnailBitmapFactory {

    private static final String TAG = "MapThumbBMPFactory";

    // standard Densitiy-independent pixel values to use for thumbnail dimensions
    // final pixel size will be platform-agnostic
    private int standardWidthDIP = 64;
    /**
     * The height is 14 dp more than the width. Content is always drawn in a width-by-width square
     * at the top, so this extra strip below it only ever shows the frame.
     */
    private int standardHeightDIP = 78;
    private int standardFontSizeDIP = 14;

    // pixel margin between the edge of the thumbnail frame and the thumbnail content itself
    private int frameMargin = 5;

    // resource id for the border frame drawed around all thumbnails
    private int frameResource = R.drawable.map_thumb_frame;

    Context mContext;
    ThumbnailManager mPreviewManager;
    FileManager mFileManager;

    /**
     * Constructs a bitmap factory which may be used to build thumbnails for any
     * implementation of {@link Entity}.
     *
     * @param context   Application context; used to get resource and sizing info
     */
    public MappedEntityThumbnailBitmapFactory(Context context) {
        mPreviewManager = new ThumbnailManager(context);
        mContext = context;
        mFileManager = FileManager.getInstance(mContext);
    }

    /**
     * Returns the X and Y anchor points for positioning markers created by this class.
     * Since the thumbnail will be placed into a view which won't necessarily have the
     * same exact hot-spot requirements as the bitmap itself, we return these separately
     * as a simple convenience.
     *
     * @return  comprehensive anchor point for this type of thumbnail
     */
    public PointF anchorPoint() {
        // These are fractions of the marker size: horizontal centre and bottom edge. The bottom of
        // the thumbnail therefore sits on the mapped point.
        return new PointF(0.5f, 1.0f);
    }

    /**
     * Builds a thumbnail bitmap for the given entity, from which a map marker can be created.
     * Intended to render in DP units such that it can maintain an even digital footprint on all Android devices.
     *
     * @param entity    Entity from which to create a thumbnail
     * @return          Thumbnail bitmap, sized to the standard width and height DIP and scaled to the current
     *                  device resolution, or null for unsupported entity types.
     */
    public Bitmap build(Entity entity) {

        // calculate bitmap dimensions by pixel density, so this should usually be same size on every device
        int bitmapWidth = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                standardWidthDIP,
                mContext.getResources().getDisplayMetrics()
        );

        // applyDimension returns a float and the cast truncates it. For example, 64×78 dp at
        // density 1.5 gives 96×117 px, and at density 2.0 gives 128×156 px.
        int bitmapHeight = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                standardHeightDIP,
                mContext.getResources().getDisplayMetrics()
        );

        // Stays null for any type not handled below, and build returns that null.
        Bitmap thumbnail = null;
        // Each cast relies on getType() matching the entity's concrete class. A mismatch throws
        // ClassCastException.
        switch (entity.getType()) {
            case PHOTO:
                thumbnail = createPhotoThumbnail(mPreviewManager, (PhotoEntity) entity, bitmapWidth, bitmapHeight);
                break;
            case VIDEO:
                thumbnail = createVideoThumbnail((VideoEntity) entity, bitmapWidth, bitmapHeight);
                break;
            case TEXT:
                thumbnail = createTextThumbnail((TextEntity) entity, bitmapWidth, bitmapHeight);
                break;
            default:
                break;
        }

        return thumbnail;
    }

    /**
     * Returns a thumbnail of the standard dimensions by loading and scaling
     * the stored thumbnail for this {@link PhotoEntity}.
     *
     * Uses a factor 4 in-place sub-sampling for the source image, such that its
     * decoded memory size will be 1/16 of the full resolution -- for performance
     * reasons, this should optimally be the largest size a {@link PhotoEntity} thumbnail
     * is ever displayed, to avoid re-sampling on the decoding thread.
     *
     * @param manager       {@link ThumbnailManager} instance from which to load image
     * @param photo         {@link PhotoEntity} using which to build thumbnail
     * @return              thumbnail bitmap for the given {@link PhotoEntity}
     */
    private Bitmap createPhotoThumbnail(ThumbnailManager manager,
                                        PhotoEntity photo, int width, int height) {

        // decode using a factor-4 sub-sample (decoded bitmap will be 1/16th total pixels of the original resolution)
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Quarters each dimension, so a 1024×768 stored thumbnail decodes as 256×192.
        options.inSampleSize = 4;

        Bitmap largeThumbnail = ImageUtil.saferDecodeStream(manager.getThumbnailForEntity(photo),
                null, options);

        // The decoded image is stretched into the square content area, so its aspect ratio is not
        // kept.
        return createBitmapThumbnail(largeThumbnail, width, height);
    }

    /**
     * Returns a photo-like thumbnail for a video, with a play icon drawn on top of it.
     *
     * @param video         The video for which to create a thumbnail.
     * @return              A bitmap of supplied video.
     */
    private Bitmap createVideoThumbnail(VideoEntity video, int width, int height) {

        // load small bitmap first and then add play-button icon onto it
        Bitmap bitmap = createBitmapThumbnail(
                            video.getThumbnailBitmap(mFileManager),
                            width, height
                        );

        // create a mutable bitmap, draw the thumbnail and then the play button onto it
        Bitmap thumbnail = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);

        Canvas c = new Canvas(thumbnail);
        // The framed bitmap is already exactly width×height, so this copies it 1:1 onto the new
        // canvas.
        Rect inset = new Rect(0, 0, width, height);

        if(bitmap != null)
            c.drawBitmap(bitmap,
                new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                inset, paint);

        Drawable playButton = mContext.getResources().getDrawable(R.drawable.gallery_tab_video);
        if (null != playButton) {
            // The icon is a third of the width. Its top is computed from the width, not the
            // height, so it is centred in the square content area. With width 128: dim 42, left =
            // top = 43.
            int dim = width / 3;
            int top = (width - dim) / 2;
            int left = (int)((width - dim) / 2 + dim * 0.0f);
            playButton.setBounds(left, top, left + dim, top + dim);
            // SRC_ATOP paints white only where the icon has alpha, so its shape is kept.
            playButton.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            playButton.draw(c);
        }
        else {
            Log.e(TAG, "couldn't load play icon?");
        }
        return thumbnail;
    }

    /**
     * Draws the border frame and then the supplied bitmap inside it, compositing these
     * two layers into a new bitmap. The content area is square, using the width for both sides.
     *
     * @param bitmap            Bitmap to draw inside the thumbnail frame.
     * @param width             Width, in pixels, of the bitmap to create
     * @param height            Height, in pixels, of the bitmap to create
     * @return                  Newly-generated bitmap comprising both bitmap layers composited
     */
    private Bitmap createBitmapThumbnail(Bitmap bitmap, int width, int height) {
        // ARGB_8888 keeps everything outside the frame transparent on the map.
        Bitmap thumbnail = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(thumbnail);

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        Paint bluePaint = new Paint();
        // SRC_IN replaces every non-transparent frame pixel with the accent colour and keeps the
        // frame's alpha.
        bluePaint.setColorFilter(new PorterDuffColorFilter(
                mContext.getResources().getColor(R.color.colorAccent),
                PorterDuff.Mode.SRC_IN
        ));

        Bitmap border = BitmapFactory.decodeResource(mContext.getResources(), frameResource);

        canvas.drawBitmap(border,
                new Rect(0, 0, border.getWidth(), border.getHeight()),
                new Rect(0, 0, width, height),
                bluePaint);
        // Drawn after the frame so it covers the frame's interior. The inset is frameMargin raw
        // pixels, not dp. With width 128 the content occupies (5,5)–(123,123).
        if (bitmap != null)
            canvas.drawBitmap(bitmap,
                    new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                    new Rect(frameMargin, frameMargin,
                            width - frameMargin, width - frameMargin), paint);

        return thumbnail;
    }

    /**
     * Builds a framed thumbnail showing the entity body as centred, wrapped text on the activity
     * background colour.
     */
    private Bitmap createTextThumbnail(TextEntity textEntity, int width, int height) {
        Bitmap thumbnail = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(thumbnail);
        Paint paint = new Paint();
        paint.setColorFilter(new PorterDuffColorFilter(
                mContext.getResources().getColor(R.color.colorAccent),
                PorterDuff.Mode.SRC_IN
        ));

        Bitmap border = BitmapFactory.decodeResource(mContext.getResources(), frameResource);
        canvas.drawBitmap(border,
                new Rect(0, 0, border.getWidth(), border.getHeight()),
                new Rect(0, 0, width, height),
                paint);

        // The accent filter must be cleared, or the SRC_IN filter would also recolour the
        // background fill drawn with this paint.
        paint.setColorFilter(null);
        // square content area inside the frame
        Rect bounds = new Rect(frameMargin, frameMargin,
                width - frameMargin, width - frameMargin);
        paint.setColor(mContext.getResources().getColor(R.color.activity_background));
        canvas.drawRect(bounds, paint);

        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                standardFontSizeDIP,
                mContext.getResources().getDisplayMetrics()
        ));

        // Wraps at the inner square width (width − 2·frameMargin). The arguments give single line
        // spacing, no extra spacing and no font padding.
        StaticLayout staticLayout = new StaticLayout(
                textEntity.getBody(),
                textPaint,
                bounds.width(),
                Layout.Alignment.ALIGN_CENTER,
                1.0f,
                1.0f,
                false);

        // The text is laid out on a width×width bitmap and then scaled into the smaller bounds
        // square. With width 128, it goes from 128×128 to 118×118, about 0.92×. Lines below the
        // square's height are cut off.
        Bitmap textContent = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
        staticLayout.draw(new Canvas(textContent));

        canvas.drawBitmap(textContent,
                new Rect(0, 0, width, width),
                bounds,
                paint
        );

        return thumbnail;
    }


}
