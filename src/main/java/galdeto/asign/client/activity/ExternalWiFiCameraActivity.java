/*
 * Base for activities that receive photos from an external WiFi camera and copy them into the
 * current observation set. addPictureToObservationSet writes the JPEG bytes to a new media file,
 * imports that file as a PhotoEntity with capture metadata, decodes a thumbnail, and links the
 * photo to the current set while showing a toast. It relies on the importer and thumbnail manager
 * created in onCreate, so it must not be called before onCreate has run. The whole copy runs under
 * one lock so concurrent callers are handled one at a time.
 */
package galdeto.asign.client.activity;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import galdeto.asign.client.R;
import galdeto.asign.client.dialog.GlobalToaster;
import galdeto.asign.client.entity.ObservationSetObservation;
import galdeto.asign.client.entity.variants.PhotoEntity;
import galdeto.asign.client.image.ImageUtil;
import galdeto.asign.client.importer.PhotoImporter;
import galdeto.asign.client.location.SmartLocation;
import galdeto.asign.client.media.FileManager;
import galdeto.asign.client.media.ThumbnailManager;
import galdeto.asign.client.util.Hash;
import galdeto.asign.client.util.PhotoMetaData;

/**
 * Contains helper functions for external WiFi camera activities that try to automatically
 * copy their photos into the currently stored observation.
 */

public class ExternalWiFiCameraActivity extends BaseActivity
{

	private ThumbnailManager mPreviewManager;
	private PhotoImporter mPhotoImporter;

	/**
	 * Lock held for the whole copy, so file creation, import and linking for two photos never
	 * interleave.
	 */
	private Object mSafetyLock = new Object();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

        mPreviewManager = new ThumbnailManager(getApplicationContext());
		mPhotoImporter = new PhotoImporter(getApplicationContext(), getObservationRepository());
	}

	/**
	 * Saves the given photo data, imports it and links it to the current observation set.
	 * Returns true on success.
	 */
	protected boolean addPictureToObservationSet(byte[] jpegData, String name, boolean isRaw)
	{
		// Null data returns false at once without any toast.
		if(jpegData == null)
		{
			Log.e(TAG, "null jpeg data passed to addPictureToObservationSet!");
			return false;
		}

		synchronized(mSafetyLock)
		{

            Location currentLocation = SmartLocation.getInstance().getCurrentLocation();
			// One timestamp serves both the new file and the capture time in the metadata, so the
			// two always agree.
			long referenceTime = System.currentTimeMillis();
			boolean webPSupported = getUserPreferences().isWebPEnabled();
            FileManager.EncryptedFile outputFile;

			// success is the return value; errored is set only when import or thumbnail decoding
			// fails and triggers the error toast. A failed file creation or save returns false
			// without any toast.
			boolean success = true;
			boolean errored = false;

			outputFile = getFileManager().newMediaFile(".jpg", referenceTime);

			if(outputFile != null)
			{
				PhotoMetaData metadata = new PhotoMetaData();
				metadata.setCaptureTime(referenceTime);
				metadata.setSize(jpegData.length);
				metadata.setHash(Hash.hashArray(jpegData));
				metadata.setLocation(currentLocation);
				boolean saved = FileManager.save(outputFile, jpegData);

				if(saved)
				{
                    // Receives both the saved file and the raw bytes together with metadata
                    // holding size, hash, capture time and location.
                    PhotoEntity newPhoto = mPhotoImporter.importPhoto(outputFile, jpegData, metadata, true, isRaw, webPSupported);

                    if(newPhoto != null)
                    {
                        Bitmap thumb = ImageUtil.saferDecodeStream(
                                mPreviewManager.getThumbnailForEntity(newPhoto));

                        // When no thumbnail can be decoded, the photo has already been imported
                        // but is not linked to the set, and false is returned.
                        if(thumb == null)
                        {
                            errored = true;
                            success = false;
                        }
                        else
                        {
                            // The link uses the id the importer gave the new PhotoEntity.
                            ObservationSetObservation setObservationLink = new ObservationSetObservation(getUserPreferences().getCurrentObservationSetId(), newPhoto.getId());
                            getObservationSetObservationRepository().store(setObservationLink);
                            Log.d(TAG, "Saved photo id " + newPhoto.getId() + " to set id " + getUserPreferences().getCurrentObservationSetId());

                            // The success toast shows the thumbnail, with the caller's name
                            // inserted into the format string.
                            GlobalToaster.makeToast(
                                    String.format(
                                            getString(R.string.camera_copied_photo_message_format),
                                            name),
                                    thumb, Gravity.CENTER, Toast.LENGTH_LONG);
                        }
                    }
                    else
                    {
                        errored = true;
                        success = false;
                    }
				}
				else
				{
					success = false;
				}
			}
			else
			{
				success = false;
			}

			if(errored)
			{
				GlobalToaster.makeErrorToast(
						String.format(
								getString(R.string.camera_failed_copy_photo_message_format),
								name),
						Gravity.CENTER);
			}

			return success;
		}
	}

}
