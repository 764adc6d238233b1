/*
 * Builds the outgoing messages for one photo, for three kinds of request: a preview with the
 * photo's metadata, one or more cropped regions, or the original file. prepareMessage picks the
 * path from the transfer details that the base class holds. A single details object is dispatched
 * on its type, and a list of several is always treated as region requests. Each path reads the
 * photo's stored file and fills a message from createBaseMessage with header fields and a body.
 * Each path returns a list of messages, or null when reading fails.
 */
package galdeto.asign.client.transfer;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.util.Log;

import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.entity.variants.PhotoEntity;
import galdeto.asign.client.image.PreviewImage;
import galdeto.asign.client.image.RegionImage;
import galdeto.asign.client.image.RegionSpec;
import galdeto.asign.client.util.Hash;
import galdeto.asign.client.util.StreamCloser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Transfer negotiation for photo entity
 */
public class PhotoTransfer extends BaseTransfer {

    /**
     * Decides where each region's "hash" header comes from: true uses the photo signature, false
     * uses a hash of the region's JPEG bytes. Only the single-details constructor sets it, copying
     * details.manualROI.
     */
    private boolean mIsManualRegionUpload = false;

    public PhotoTransfer(Context context, PhotoEntity photo, Credentials credentials, TransferDetails details) {
        super(context, photo, credentials, details);
        mIsManualRegionUpload = details.manualROI;
    }

    /**
     * This constructor leaves the manual flag false, so every region built from a multi-detail
     * list is hashed from its own JPEG bytes.
     */
    public PhotoTransfer(Context context, PhotoEntity photo, Credentials credentials, ArrayList<TransferDetails> detailsList) {
        super(context, photo, credentials, detailsList);
    }

    public PhotoEntity getPhoto() {
        return (PhotoEntity) mEntity;
    }

    @Override
    protected ArrayList<TransferMessage> prepareMessage() {
        // Exactly one details object is dispatched on its type, and VIDEO, AUDIO or STORYBOARD
        // returns null.
        if (mDetailsList.size() == 1) {
            TransferDetails details = getDetails();
            switch (details.getType()) {

                case PREVIEW:
                    return preparePreview();

                case REGION:
                    return prepareRegion();

                case ORIGINAL:
                    return prepareOriginal();

                default:
                    return null;
            }
        } else {
            // With several details, every one is treated as a region request, so each meta string
            // must hold region JSON for RegionSpec.fromJSON.
            return prepareRegion();
        }
    }

    /**
     * Returns a one-element list, or null when the photo file cannot be read.
     */
    private ArrayList<TransferMessage> preparePreview() {
        TransferMessage photoPreview = null;

        // The request meta selects the preview format and optional readings; for example
        // "WEBP,2.5," gives WEBP, pressure 2.5 and no temperature.
        PreviewDescriptor preDescriptor = PreviewDescriptor.fromMetaString(getDetails().getMeta());

        // Create a preview for this image
        // using the preferred image format specified in the PreviewDescriptor
        // (this will have been parsed from the message metadata string)

        PreviewImage preview;

        InputStream inputStream = null;

        try {
            inputStream = mFileManager.getEntityFile(mEntity).openForReading();
            preview = PreviewImage.createPreview(inputStream,
                    UserPreferences.sharedPrefs().getPreviewSize(),
                    preDescriptor.getFormat());
        } catch(IOException e) {
            // A read failure returns null itself, not a list.
            return null; // FAIL:
        } finally {
            StreamCloser.close(inputStream);
        }

        // The preview is used only when it is non-empty and its hash is exactly 32 characters
        // long. Otherwise photoPreview stays null and the returned list holds a single null
        // element.
        if (preview.getSize() > 0 && preview.getHash().length() == 32) {
            // Construct the message
            photoPreview = createBaseMessage("PhotoPreview");

            PhotoEntity photo = (PhotoEntity) mEntity;

            // The filename and format keys are written only for JPEG or WEBP; any other preview
            // format leaves both out.
            if (Bitmap.CompressFormat.JPEG.equals(preview.getFormat())) {
                photoPreview.insert("filename", "android.jpg");
                photoPreview.insert("format", "JPEG");
            } else if (Bitmap.CompressFormat.WEBP.equals(preview.getFormat())) {
                photoPreview.insert("filename", "android.webp");
                photoPreview.insert("format", "WEBP");
            }

            // The hash, size, width and height keys describe the full photo, while the
            // pre-prefixed keys further down describe the generated preview.
            photoPreview.insert("hash", photo.getSignature());
            photoPreview.insertInt("size", (int) photo.getFileSize());
            photoPreview.insertInt("width", photo.getWidth());
            photoPreview.insertInt("height", photo.getHeight());

            photoPreview.insert("caption", photo.getCaption());
            photoPreview.insertLong("time", photo.getCreated());
            photoPreview.insert("make", photo.getCameraMake());
            photoPreview.insert("model", photo.getCameraModel());

            // Optional readings are written only when present, so the receiver sees absent keys
            // rather than placeholder values.
            if (photo.hasDirection()) {
                photoPreview.insertInt("direction", photo.getDirection());
            }

            if (photo.hasLocation()) {
                Location location = photo.getLocation();
                photoPreview.insert("provider", location.getProvider());
                photoPreview.insertDouble("latitude", location.getLatitude());
                photoPreview.insertDouble("longitude", location.getLongitude());
                if (location.hasAltitude()) {
                    photoPreview.insertDouble("altitude", location.getAltitude());
                }
                if (location.hasAccuracy()) {
                    photoPreview.insertDouble("accuracy", location.getAccuracy());
                }
            }

            // Pressure and temperature come from the request descriptor, not from the photo
            // entity.
            if (preDescriptor.hasPressure()) {
                photoPreview.insert("pressure", String.valueOf(preDescriptor.getPressure()));
            }

            if (preDescriptor.hasTemperature()) {
                photoPreview.insert("temperature", String.valueOf(preDescriptor.getTemperature()));
            }

            photoPreview.insertInt("preSize", preview.getSize());
            photoPreview.insert("preHash", preview.getHash());
            photoPreview.insertInt("preWidth", preview.getWidth());
            photoPreview.insertInt("preHeight", preview.getHeight());

            // setBody also records the preview length under "_body".
            photoPreview.setBody(preview.getData());
        }

        ArrayList<TransferMessage> messageList = new ArrayList<>();

        messageList.add(photoPreview);

        return messageList;
    }

    /**
     * Returns one message per details entry, in the same order, or null when reading the photo
     * fails.
     */
    private ArrayList<TransferMessage> prepareRegion() {

        PhotoEntity photo = (PhotoEntity) mEntity;

        // Build a list of RegionSpec objects from all the detail objects required for this negotiation,
        // each parsed from the JSON meta information of its TransferDetails

        ArrayList<TransferMessage> messages = new ArrayList<>();

        InputStream inputStream = null;
        ArrayList<RegionImage> regions = new ArrayList<>();

        try {
            // One stream feeds every spec, and all regions are cut in a single
            // createFromStreamMultiple call.
            inputStream = mFileManager.getEntityFile(mEntity).openForReading();

            ArrayList<RegionSpec> specs = new ArrayList<>();
            for (TransferDetails td : mDetailsList) {
                specs.add(RegionSpec.fromJSON(td.getMeta()));
            }

            regions = RegionImage.createFromStreamMultiple(inputStream, specs);

            // index pairs the i-th region with the i-th spec and the i-th details, so these lists
            // must stay aligned.
            int index = 0;
            for (RegionImage img : regions) {
                byte[] data = img.toJpeg(specs.get(index).getQuality());

                if (data != null) {
                    // Construct the message with a single Region
                    TransferMessage msg = createBaseMessage("PhotoRegion");
                    // Echoes the request id from the matching details. It is -1 when those details
                    // were built without one, as createPhotoRegionDetailsFromRect does.
                    msg.insertInt("request", mDetailsList.get(index).getRequestID());
                    msg.insertInt("size", data.length);
                    msg.insertInt("x", specs.get(index).getX());
                    msg.insertInt("y", specs.get(index).getY());
                    msg.insertInt("width", specs.get(index).getWidth());
                    msg.insertInt("height", specs.get(index).getHeight());
                    msg.insertInt("quality", specs.get(index).getQuality());
                    // Manual uploads report the whole photo's signature as the hash. Server
                    // requests report a hash of the region JPEG actually sent.
                    if(mIsManualRegionUpload) {
                        msg.insert("hash", photo.getSignature()); // Manual upload?  Use signature.
                        Log.d("test", "setting region hash to be signature of photo, for manual request ("
                                + photo.getSignature() + ")");
                    } else {
                        msg.insert("hash", Hash.hashArray(data)); // Otherwise, new hash.
                        Log.d("test", "setting region hash to be a new hash of the jpeg, for server request");
                    }
                    msg.setBody(data);
                    messages.add(msg);
                } else {
                    // No image data: keep the position with a null message
                    messages.add(null);
                }
                // The index advances on both branches, so a region with no JPEG data does not
                // shift later regions onto the wrong spec or request id.
                index++;
            }
        } catch(IOException e) {
            // Reading the photo failed
            return null;
        } finally {
            // Closes the stream whether region decoding finished or threw.
            StreamCloser.close(inputStream);
        }

        return messages;
    }

    /**
     * Sends the stored file as the body of a single message that carries the request id, photo
     * signature and file size.
     */
    private ArrayList<TransferMessage> prepareOriginal() {

        TransferMessage photoOriginal;

        PhotoEntity photo = (PhotoEntity) mEntity;
        photoOriginal = createBaseMessage("PhotoOriginal");
        photoOriginal.insertInt("request", getDetails().getRequestID());
        photoOriginal.insert("hash", photo.getSignature());
        photoOriginal.insertInt("size", (int) photo.getFileSize());

        // The body is read after the headers are set, and if it comes back null the whole method
        // returns null and drops the built message.
        byte[] data = readEncryptedFileIntoArray();
        photoOriginal.setBody(data);

        if (data!= null) {
            ArrayList<TransferMessage> msgs = new ArrayList<>();
            msgs.add(photoOriginal);
            return msgs;
        } else {
            return null;
        }
    }

}
