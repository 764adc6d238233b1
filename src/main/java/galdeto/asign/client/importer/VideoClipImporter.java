/*
 * Builds a VideoEntity from a stored video's path and its metadata, or returns an existing entity
 * with the same hash when junkHandling is on; otherwise it stores the new entity and broadcasts
 * completion. Unlike PhotoImporter, it never opens or hashes the file. The hash, size, dimensions,
 * thumbnail and storyboard files all come from the metadata, and there is no sanity check before
 * storing.
 */
package galdeto.asign.client.importer;

import android.content.Context;
import android.util.Log;

import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.database.ObservationDatabase;
import galdeto.asign.client.entity.Entity;
import galdeto.asign.client.entity.variants.VideoEntity;
import galdeto.asign.client.util.VideoClipMetaData;

public class VideoClipImporter extends ObservationImporter {
	private ObservationDatabase mRepository;
	private Context mContext;

	public VideoClipImporter(Context context, ObservationDatabase repository) {
		mContext = context;
		mRepository = repository;
	}

    public VideoEntity importVideoClip(String encryptedPathname, boolean videoIsEncrypted, VideoClipMetaData mdata, boolean junkHandling, boolean markForUpload) {

        Log.d("VideoImport", "Importing video file with media name: " + encryptedPathname);
        // The hash is used as given, so the duplicate lookup below relies on the metadata carrying
        // it.
        String hash = mdata.getHash();

        if (junkHandling) {
            VideoEntity util;
            try {
                util = (VideoEntity)findDoubleUp(hash);
            } catch (ClassCastException e) {
                e.printStackTrace();
                return null;
            }
            if (util != null) {
                return util;
            }
        }

		VideoEntity video = new VideoEntity();
        video.setFileName(encryptedPathname);
        video.setHash(hash);
		video.setFileSize(mdata.getSize());
		video.setCreated(mdata.getCaptureTime());
		video.setLength(mdata.getLength());
		video.setReadyForUpload(markForUpload);
		video.setWidth(mdata.getWidth());
		video.setHeight(mdata.getHeight());
		video.setCaption(mdata.getCaption());
		// The entity records whether the file on disk is plain, which is the inverse of
		// videoIsEncrypted.
		video.setIsDecryptedOnDisk(!videoIsEncrypted);
        video.setPriority(mdata.getPriority());
        // As with photos, the add time is set first because the signature is derived from the hash
        // and that time.
        video.addedToAsignTime = System.currentTimeMillis();
        video.setSignature(Entity.generateASIGNSignature(video.getHash(), video.addedToAsignTime));
		if (mdata.getVoiceCaption() != null) {
			video.setVoiceCaptionFile(mdata.getVoiceCaption());
		}
		video.setThumbnailFile(mdata.getThumbnailFile());
		video.setStoryboardFile(mdata.getStoryboardFile());
		if (mdata.hasLocation()) {
			video.setLocation(mdata.getLocation());
			video.geoLocationTime = mdata.getLocation().getTime();
			// Direction is the location's bearing truncated to whole degrees, so 271.8 becomes
			// 271.
			video.setDirection((int)mdata.getLocation().getBearing());
		}

        if (UserPreferences.sharedPrefs().isLoggedIn()) {
            video.username = UserPreferences.sharedPrefs().userName();
        }

        mRepository.store(video);
        broadcastImportComplete(mContext);
        return video;
    }
}
