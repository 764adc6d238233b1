/*
 * Deletes an entity's files from disk according to its type. Audio loses its media file. Photos
 * also lose their thumbnail and preview. Videos also lose their thumbnail, storyboard, cached
 * decrypted copy and every ROI file recorded for the entity.
 */
package galdeto.asign.client.util;

import android.content.Context;
import android.util.Log;

import galdeto.asign.client.database.ROIDatabase;
import galdeto.asign.client.entity.Entity;
import galdeto.asign.client.entity.rois.GenericROI;
import galdeto.asign.client.entity.rois.VideoROI;
import galdeto.asign.client.entity.variants.PhotoEntity;
import galdeto.asign.client.entity.variants.VideoEntity;
import galdeto.asign.client.media.FileManager;
import galdeto.asign.client.media.ThumbnailManager;
import galdeto.asign.client.video.VideoDecrypterTask;

import java.io.File;

public class EntityRepositoryUtil {

    private static final String TAG = "EntityUtility";

    /**
     * Types other than AUDIO, PHOTO and VIDEO reach default and nothing is removed.
     */
    public static void removeEntity( Context context, Entity entity ) {
        FileManager fileManager = FileManager.getInstance( context );
        switch( entity.getType() ) {
        case AUDIO:
            fileManager.removeFile( entity.getFileName() );
            break;
        // The later cast to PhotoEntity throws ClassCastException if a PHOTO entity is some other
        // class; the VIDEO branch does the same with VideoEntity.
        case PHOTO:
            Log.d( TAG, "Removing photo " + entity.getSignature() + " from filesystem." );
            fileManager.removeFile( entity.getFileName() );
            ThumbnailManager thumbnailManager = new ThumbnailManager(context);
            thumbnailManager.removeThumbnailForEntity( entity );
            ((PhotoEntity)entity).deletePreviewFile();
            break;
        case VIDEO:
            Log.d( TAG, "Removing video " + entity.getSignature() + " from filesystem." );
            fileManager.removeFile( entity.getFileName() );
            VideoEntity videoEntity = (VideoEntity)entity;
            fileManager.removeFile( videoEntity.getThumbnailFile() );
            fileManager.removeFile( videoEntity.getStoryboardFile() );
            VideoDecrypterTask.deleteCachedDecryptedVideo( videoEntity );

            // Delete any ROI files associated with the video.
            for ( GenericROI i : ROIDatabase.getInstance().findROIsForEntityID( entity.getId(), false ) ) {
                // Turns each ROI's stored file name into a full path and deletes that file. The
                // boolean from delete is ignored, so a missing file is skipped without notice.
                final String filePath = VideoROI.filePathForROIFile( i.filename );
                File roiFile = new File( filePath );
                roiFile.delete();
            }

            break;
        default:
            break;
        }
    }
}
