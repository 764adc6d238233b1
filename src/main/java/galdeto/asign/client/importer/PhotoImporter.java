/*
 * Imports a stored encrypted photo as a PhotoEntity. It finds the content hash and can return an
 * already stored entity with that hash. It then reads pixel dimensions, runs sanity checks, fills
 * the entity from metadata (using EXIF as a fallback for camera details), writes a thumbnail from
 * the raw bytes, stores the entity and broadcasts completion. The encrypted file is opened
 * separately for hashing, for sizing and, when needed, by ExifReader. Any failure before the
 * entity is built returns null and stores nothing.
 */
package galdeto.asign.client.importer;

import android.content.Context;
import android.util.Log;

import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.database.ObservationDatabase;
import galdeto.asign.client.entity.Entity;
import galdeto.asign.client.entity.variants.PhotoEntity;
import galdeto.asign.client.image.ImageUtil;
import galdeto.asign.client.image.Size;
import galdeto.asign.client.image.Thumb;
import galdeto.asign.client.media.FileManager;
import galdeto.asign.client.media.ThumbnailManager;
import galdeto.asign.client.util.Hash;
import galdeto.asign.client.util.PhotoMetaData;
import galdeto.asign.client.util.StreamCloser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PhotoImporter extends ObservationImporter {
	private static final String TAG = "PhotoImporter";

	private Context mContext;
	private ObservationDatabase mRepository;

	public PhotoImporter(Context context, ObservationDatabase repository) {
		mContext = context;
		mRepository = repository;
	}

	/**
	 * Writes a thumbnail built from the raw bytes through ThumbnailManager and returns its size on
	 * disk in bytes. It returns 0 when the thumbnail cannot be created or saved. The output stream
	 * is closed in either case.
	 */
	private long generateThumbnail(PhotoEntity photo, byte[] data) {
		Thumb thumb = Thumb.createFromRaw(data);
		long thumbSize = 0;
		if (thumb != null) {
			ThumbnailManager tn = new ThumbnailManager(mContext);
			FileOutputStream thumbStream = tn.openFileForWriting(photo);
			if(!thumb.saveToStream(thumbStream, false)) {
				Log.e(TAG, "Failed to save thumb");
			} else {
				File thumbPath = tn.getThumbnailFile(photo);
				if (thumbPath != null) {
					thumbSize = thumbPath.length();
				}
			}
			StreamCloser.close(thumbStream);
		} else {
			Log.e(TAG, "Couldn't create thumbnail image for preview!");
		}
		return thumbSize;
	}

	public PhotoEntity importPhoto(FileManager.EncryptedFile encryptedFile, byte[] data, PhotoMetaData mdata, boolean junkHandling, boolean markForUpload, boolean transcode) {

        String hash = "";
        if (mdata.hasHash()) {
            hash = mdata.getHash();
        } else {
            InputStream stream = null;
            try {
                stream = encryptedFile.openForReading();
                hash = Hash.hashStream(stream);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                StreamCloser.close(stream);
            }
        }

        // With junkHandling on, an entity already stored under the same hash is returned unchanged
        // instead of creating a new one. If that entity is not a PhotoEntity, the import returns
        // null.
        if (junkHandling) {
            PhotoEntity util;
            try {
                util = (PhotoEntity)findDoubleUp(hash);
            } catch (ClassCastException e) {
                e.printStackTrace();
                return null;
            }
            if (util != null) {
                return util;
            }
        }

        InputStream stream = null;

        Size dimensions;
        try {
            stream = encryptedFile.openForReading();
            dimensions = ImageUtil.getSize(stream);
        } catch (IOException e) {
            // An unreadable image gets an empty Size, which the sanity check below rejects.
            dimensions = new Size();
        } finally {
            StreamCloser.close(stream);
        }

        // Rejects zero-byte files, hashes that are not exactly 32 characters long, and images with
        // no readable dimensions.
        if (mdata.getSize() == 0 || hash.length() != 32 || dimensions.isEmpty()) {
            // Basic sanity checks failed! Abort!
            Log.w(TAG, "Failed to import photo - corrupted data?");
            return null;
        }

        PhotoEntity photo = new PhotoEntity();
        photo.setFileName(encryptedFile.getName());
        photo.setHash(hash);
        photo.setFileSize(mdata.getSize());
        photo.setWidth(dimensions.getWidth());
        photo.setHeight(dimensions.getHeight());
        photo.setCreated(mdata.getCaptureTime());
        photo.setCaption(mdata.getCaption());
        photo.setCameraMake(mdata.getCameraMake());
        photo.setCameraModel(mdata.getCameraModel());
        photo.setReadyForUpload(markForUpload);
        photo.setUseWebp(transcode);
        photo.setPriority(mdata.getPriority());
        // The add time must be set before the signature, because the signature is generated from
        // the hash and that time.
        photo.addedToAsignTime = System.currentTimeMillis();
        photo.setSignature(Entity.generateASIGNSignature(photo.getHash(), photo.addedToAsignTime));

        if (mdata.getVoiceCaption() != null) {
            photo.setVoiceCaptionFile(mdata.getVoiceCaption());
        }
        if (mdata.hasDirection()) {
            photo.setDirection(mdata.getDirection());
        }
        if (mdata.hasLocation()) {
            photo.setLocation(mdata.getLocation());
            photo.geoLocationTime = mdata.getLocation().getTime();
        }

        // The EXIF fallback runs only when the metadata make is an empty string, not when it is
        // null. It overwrites both make and model.
        if (mdata.getCameraMake() != null && mdata.getCameraMake().length() == 0) {
            // See if we can get a nicer human readable version of the camera make/model
            ExifReader exif = new ExifReader(encryptedFile);
            photo.setCameraMake(exif.getCameraMake());
            photo.setCameraModel(exif.getCameraModel());
        }
		
		if (UserPreferences.sharedPrefs().isLoggedIn()) {
			photo.username = UserPreferences.sharedPrefs().userName();
		}

		// The thumbnail is written before the entity is stored and the broadcast is sent.
		generateThumbnail(photo, data);

		mRepository.store(photo);
		broadcastImportComplete(mContext);
		return photo;
	}
}
