package galdeto.asign.client.flowtask;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import galdeto.asign.client.R;
import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.database.BaseDatabase;
import galdeto.asign.client.database.ObservationDatabase;
import galdeto.asign.client.database.ObservationSetDatabase;
import galdeto.asign.client.database.ObservationSetObservationDatabase;
import galdeto.asign.client.entity.ObservationSetObservation;
import galdeto.asign.client.entity.variants.VideoEntity;
import galdeto.asign.client.importer.VideoClipImporter;
import galdeto.asign.client.jobdispatcher.AsignJobDispatcher;
import galdeto.asign.client.media.FileManager;
import galdeto.asign.client.task.Priority;
import galdeto.asign.client.util.Hash;
import galdeto.asign.client.util.StreamCloser;
import galdeto.asign.client.util.VideoClipMetaData;
import galdeto.asign.client.video.StoryboardCreator;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Responsible for doing background work for recording video within application.
 * <p/>
 * Will perform all of:
 * <ul>
 * <li>Storage (replace original file capture location with encrypted file within app)
 * <li>Optionally encrypt or copy to the media folder
 * <li>Import video file within application database
 * </ul>
 * <p/>
 */

public class VideoSaveTask extends FlowTask {
  private Context applicationContext;
  private FileManager fileManager;
  private VideoClipImporter clipImporter;
  private Location mMediaLocation;
  private long mCaptureStartTime;
  private boolean encryptVideo, readyForUpload, removeOriginal;
  private VideoEntity.Storyboard storyboardDesc = null;
  /**
   * Storyboard settings are read only when the storyboard is built, so callers can change them
   * after construction but before execution.
   */
  public int storyboardWidth = 1024;
  public int rowCount = 4, columnCount = 4;
  private String mRecordingFilePath;
  private String mCaption;
  private float mFrameRate;
  long mCurrentObsSetID;

  public static final String TAG = "VideoSaveTask";
  //Priority of save video task - will be propagated down to UploadTask.
  private Priority mPriority;
  private String voiceCaptionFile;  //Filename of voice caption, when added by user

  /**
   * Main constructor - just saves the parameters to use, and works out the
   * String to use in notification
   *
   * @param anApplicationContext   - used for libraries etc
   * @param videoFileToSavePath    - filepath of the video file as captured by camera
   * @param aCaptureTimeStartMS    - millisec time when video capture was started (so we can use) unchanged for encrypted file - if we need to encrypt)
   * @param isReadyToUpload        - true if video should be flagged as ready to upload when stored (usual, false if adding caption directly afterwards)
   * @param encryptVideoIfRequired - decides whether encrypted video, or copied to media picker as per user preference
   * @param deleteOriginal         - if true, original video file will be deleted as part of the process
   */
  public VideoSaveTask(Context anApplicationContext, String videoFileToSavePath, long aCaptureTimeStartMS, boolean isReadyToUpload, boolean encryptVideoIfRequired,
                       boolean deleteOriginal, @NonNull Location aCaptureLocationOrEmpty, String caption, float frameRate, long obsSetID) {
    init(anApplicationContext, videoFileToSavePath, aCaptureTimeStartMS, isReadyToUpload, encryptVideoIfRequired, deleteOriginal, aCaptureLocationOrEmpty,
      caption, frameRate, obsSetID, null, Priority.NONE);
  }

  /**
   * Main constructor - just saves the parameters to use, and works out the
   * String to use in notification
   *
   * @param anApplicationContext   - used for libraries etc
   * @param videoFileToSavePath    - filepath of the video file as captured by camera
   * @param aCaptureTimeStartMS    - millisec time when video capture was started (so we can use) unchanged for encrypted file - if we need to encrypt)
   * @param isReadyToUpload        - true if video should be flagged as ready to upload when stored (usual, false if adding caption directly afterwards)
   * @param encryptVideoIfRequired - decides whether encrypted video, or copied to media picker as per user preference
   * @param deleteOriginal         - if true, original video file will be deleted as part of the process
   * @param voiceCaptionFile       - Filename of voice caption, when added by user (null when none)
   * @param clipPriority           - Priority of clip (needed in order to propagate to uploader)
   */
  public VideoSaveTask(Context anApplicationContext, String videoFileToSavePath, long aCaptureTimeStartMS, boolean isReadyToUpload, boolean encryptVideoIfRequired,
                       boolean deleteOriginal, @NonNull Location aCaptureLocationOrEmpty, String caption, float frameRate, long obsSetID,
                       @Nullable String voiceCaptionFile, Priority clipPriority) {
    init(anApplicationContext, videoFileToSavePath, aCaptureTimeStartMS, isReadyToUpload, encryptVideoIfRequired, deleteOriginal, aCaptureLocationOrEmpty,
      caption, frameRate, obsSetID, voiceCaptionFile, clipPriority);
  }

  private void init(Context anApplicationContext, String videoFileToSavePath, long aCaptureTimeStartMS, boolean isReadyToUpload, boolean encryptVideoIfRequired,
                    boolean deleteOriginal, @NonNull Location aCaptureLocationOrEmpty, String caption, float frameRate, long obsSetID, @Nullable String voiceCaptionFile,
                    Priority clipPriority) {
    applicationContext = anApplicationContext;
    fileManager = FileManager.getInstance(applicationContext);
    clipImporter = new VideoClipImporter(applicationContext, ObservationDatabase.getInstance(applicationContext));
    mMediaLocation = aCaptureLocationOrEmpty;
    mCaptureStartTime = aCaptureTimeStartMS;
    encryptVideo = encryptVideoIfRequired;
    readyForUpload = isReadyToUpload;
    removeOriginal = deleteOriginal;
    mRecordingFilePath = videoFileToSavePath;
    mCaption = caption;
    mFrameRate = frameRate;
    mPriority = clipPriority;
    this.voiceCaptionFile = voiceCaptionFile;

    //various strings for task description
    mDescription = encryptVideoIfRequired ? applicationContext.getString(R.string.video_progress_encrypting_and_storing) : applicationContext.getString(R.string.video_progress_storing);

    // -1 means no set was given, so the current set from preferences is used; that may also be -1,
    // which is handled after import by creating a new set.
    if (obsSetID != -1) {
      mCurrentObsSetID = obsSetID;
    } else {
      mCurrentObsSetID = UserPreferences.sharedPrefs().getCurrentObservationSetId();
    }
  }

  @Override
  void execute() {
    announceTaskBegin();

    //We do the save - this might throw up an error description
    final Error theError = saveVideo();
    // saveVideo always returns a non-null Error, so its code and description can be read here.
    Log.d(TAG, "Video encrypt/save task finished with result " + theError.code + "(" + theError.localisedDescription + ")");

    //Send the notification out we've finished, if caller is registered and interested
    announceTaskFinish(theError.code == Result.OK, theError);
  }


  /**
   * Performs the work to copy temp file after recording to app folder (or encrypted file)
   */
  private Error saveVideo() {
    Error result = new Error();  //One is returned from stored data

    //We'll create the encrypted video file - if we need it later we'll use it, otherwise just its name is used
    FileManager.EncryptedFile encryptedFile = fileManager.newMediaFile(".mp4", mCaptureStartTime);

    File recordedVideoFile = new File(mRecordingFilePath);

    announceProgress(0);  //0% to start

    //And move on, if good enough
    if (recordedVideoFile.exists()) {
      //Metadata known up front for the clip
      VideoClipMetaData videoMetaData = new VideoClipMetaData();
      videoMetaData.setSize(recordedVideoFile.length());
      videoMetaData.setCaptureTime(mCaptureStartTime);
      videoMetaData.setCaption(mCaption);
      videoMetaData.setPriority(mPriority);
      videoMetaData.setLocation(mMediaLocation);
      videoMetaData.setVoiceCaption(voiceCaptionFile);
      videoMetaData.setCodec("H264");

      //We're going to have to use encrypted streams for the source & destination here
      InputStream videoAndroidFileInStream = null;
      // Stays null when encryption is off; every use below is guarded by encryptVideo.
      OutputStream encryptedFileOutStream = null;
      try {
        //Unencrypted input of user captured video file path file
        videoAndroidFileInStream = new BufferedInputStream(new FileInputStream(recordedVideoFile));

        //Then our in-app encrypted output we chose above, if encryption is enabled
        if (encryptVideo) {
          encryptedFileOutStream = encryptedFile.openForWriting();
        }

        String fileHash;
        float totalBytesReceived = 0;

        try {
          // The MD5 digest covers every byte read, whether or not it is encrypted, and becomes the
          // clip hash used for the duplicate check below.
          MessageDigest md = MessageDigest.getInstance("MD5");
          md.reset();

          byte[] dataBlock = new byte[8192];
          int bytesReadThisTime = 0;

          // Progress is a fraction from 0 to 1, not a percentage, e.g. 8192 of 16384 bytes gives
          // 0.5. An empty file skips the loop, so the division by a zero size never runs.
          while ((bytesReadThisTime = videoAndroidFileInStream.read(dataBlock)) > 0) {
            //Include read bytes in progress count
            totalBytesReceived += bytesReadThisTime;

            //Always include each episode of bytes in hash
            md.update(dataBlock, 0, bytesReadThisTime);

            if (encryptVideo) {
              //Write out buffer directly to output stream
              encryptedFileOutStream.write(dataBlock, 0, bytesReadThisTime);
            }

            //Send progress percentage done announcement
            announceProgress((totalBytesReceived / videoMetaData.getSize()));

            // Cancellation only stops the copy loop; cleanup and the Cancelled result are handled
            // once, after the loop.
            if (isCancelled()) {
              Log.d(TAG, "Cancelled decryption for Video Encryption!");
              break;
            }
          }

          if (encryptVideo) {
            encryptedFileOutStream.flush();
          }

          if (isCancelled()) {
            //Bail out here
            Log.d(TAG, "Cancelled during encrypted file generation - removing file");
            fileManager.removeFile(encryptedFile.getName());
            result.code = Result.Cancelled;
            result.localisedDescription = applicationContext.getString(R.string.video_progress_cancelled);
          } else {
            //Include hash string computed under MD5
            fileHash = Hash.arrayToHexString(md.digest());
            videoMetaData.setHash(fileHash);

            ObservationDatabase theDB = ObservationDatabase.getInstance(applicationContext);

            VideoEntity finalVideo = null;

            // FilterCriteria.None also matches deleted entries, so re-saving content identical to
            // a deleted video is still refused as a duplicate.
            if (theDB.findByHash(videoMetaData.getHash(), BaseDatabase.FilterCriteria.None) != null) {  //OK to include deleted
              //User already has a video with this hash in their collection!
              result.code = Result.Failed;
              result.localisedDescription = applicationContext.getString(R.string.video_import_duplicated);
              if (encryptVideo) {
                fileManager.removeFile(encryptedFile.getName());
              }
            } else {
              //Retrieve metadata and store to show some details to user.

              //Prepare things for metadata gathering...
              MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
              mediaMetadataRetriever.setDataSource(mRecordingFilePath);
              releaseRetriever(mediaMetadataRetriever);

              //Create and store thumbnail of video
              FileManager.EncryptedFile encryptedThumbnail = fileManager.newMediaFile(".jpg", mCaptureStartTime);
              FileManager.save(encryptedThumbnail, getFirstFrame(mRecordingFilePath, true));
              videoMetaData.setThumbnailFile(encryptedThumbnail.getName());
              if (isCancelled()) {
                //Get out here - remove thumbnail & encrypted file
                Log.d(TAG, "Cancelled during thumbnail generation - removing file & thumbnail");
                fileManager.removeFile(encryptedFile.getName());
                fileManager.removeFile(encryptedThumbnail.getName());
                result.code = Result.Cancelled;
                result.localisedDescription = applicationContext.getString(R.string.video_progress_cancelled);
              } else {
                //The final task to do - create a storyboard
                mDescription = applicationContext.getString(R.string.video_progress_storyboard_making);
                // The storyboard phase reuses the same progress channel with a new description, so
                // progress restarts from 0.
                announceProgress(0);  //0% to start, cheat a little and reuse this
                String extension = ".storyboard";
                StoryboardCreator.StoryboardFormat storyboardFormat = StoryboardCreator.StoryboardFormat.JPEG;
                if (UserPreferences.sharedPrefs().isWebPEnabled()) {
                  storyboardFormat = StoryboardCreator.StoryboardFormat.WEBP;
                  extension += ".webp";
                } else {
                  extension += ".jpg";
                }
                FileManager.EncryptedFile encryptedStoryboard = fileManager.newMediaFile(extension, mCaptureStartTime);

                // storyboardFinished must have run by the time createStoryboard returns on a
                // non-cancelled run, because storyboardDesc is dereferenced straight after and
                // again when logging the stored video.
                byte[] storyboard = StoryboardCreator.createStoryboard(mRecordingFilePath, rowCount, columnCount, storyboardWidth, storyboardFormat, new StoryboardCreator.StoryboardCreatorProgressListener() {
                  @Override
                  public void storyboardProgress(float percentComplete) {
                    VideoSaveTask.this.announceProgress(percentComplete);
                  }

                  @Override
                  public void storyboardFinished(VideoEntity.Storyboard aStoryboardDetails) {
                    storyboardDesc = aStoryboardDetails;
                  }

                  @Override
                  public boolean storyboardCreationCancelled() {
                    // Lets the storyboard creator stop early when the task is cancelled; the
                    // result is then handled by the isCancelled check below.
                    return VideoSaveTask.this.isCancelled();
                  }
                });

                if (isCancelled()) {
                  //Get out here - remove Storyboard, thumbnail & encrypted file
                  Log.d(TAG, "Cancelled during storyboard generation - removing file, thumbnail and storyboard");
                  fileManager.removeFile(encryptedFile.getName());
                  fileManager.removeFile(encryptedThumbnail.getName());
                  fileManager.removeFile(encryptedStoryboard.getName());
                  StreamCloser.close(videoAndroidFileInStream);
                  StreamCloser.close(encryptedFileOutStream);
                  result.code = Result.Cancelled;
                  result.localisedDescription = applicationContext.getString(R.string.video_progress_cancelled);
                } else {
                  FileManager.save(encryptedStoryboard, storyboard);
                  storyboardDesc.filename = encryptedStoryboard.getName();

                  videoMetaData.setStoryboardFile(encryptedStoryboard.getName());

                  //Pinch length, height and width with a video open via Android class
                  MediaPlayer mediaPlayer = MediaPlayer.create(applicationContext, Uri.fromFile(new File(mRecordingFilePath)));
                  videoMetaData.setLength(mediaPlayer.getDuration());
                  videoMetaData.setWidth(mediaPlayer.getVideoWidth());
                  videoMetaData.setHeight(mediaPlayer.getVideoHeight());
                  mediaPlayer.release();

                  if (encryptVideo) {
                    // The true flag marks the imported file as encrypted; the original is only
                    // deleted after a successful encrypted copy has been written.
                    finalVideo = clipImporter.importVideoClip(encryptedFile.getName(), true, videoMetaData, false, readyForUpload);
                    if (removeOriginal) {
                      //Delete un-encrypted source
                      boolean videoDeleted = recordedVideoFile.delete();
                      if (!videoDeleted) {
                        Log.e(TAG, "Failed to delete original video file after encrypting - check cache folder");
                      }
                    }
                  } else {
                    // The plain copy reuses the generated media file name, so both branches import
                    // under the same kind of name.
                    File destinationFile = new File(FileManager.getMediaPath() + "/" + encryptedFile.getName());

                    boolean copySuccessful = copyVideo(recordedVideoFile, destinationFile);

                    if (copySuccessful) {
                      //Holding source file for import
                      finalVideo = clipImporter.importVideoClip(encryptedFile.getName(), false, videoMetaData, false, readyForUpload);
                    } else {
                      Log.e(TAG, "Couldn't copy file to media folder!!");
                    }

                    if (removeOriginal && copySuccessful) {
                      //Delete original from cache.
                      Log.i(TAG, "Moving temp file to " + destinationFile.getAbsolutePath());
                      // The media scanner is told about the now-missing path so its entry for the
                      // original file is refreshed.
                      if (recordedVideoFile.delete()) {
                        applicationContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(recordedVideoFile)));
                      } else {
                        Log.e(TAG, "Couldn't delete original file!!");
                      }
                    }
                  }
                  if (finalVideo != null) {
                    Log.d(TAG, "Retrieved storyboard details, like filename = " + storyboardDesc.filename + ", size bytes = " + storyboardDesc.sizeBytes + ", fps = " + finalVideo.getFramesPerSecond());
                    //Update the storyboard into the video entity and then store it
                    theDB.lockForID(finalVideo.getId());
                    VideoEntity modifiedVideo = (VideoEntity) theDB.findById(finalVideo.getId(), BaseDatabase.FilterCriteria.None);
                    modifiedVideo.setStoryboard(storyboardDesc);
                    // Length is in milliseconds and the cast truncates, e.g. 29.97 fps over 10010
                    // ms gives 299.9997, stored as 299 frames, not 300.
                    modifiedVideo.setFrameCount((int) (mFrameRate * modifiedVideo.getLength() / 1000.0f)); //frame count = length in s * fps (mLength ms)
                    modifiedVideo.setFramesPerSecond(mFrameRate);
                    theDB.store(modifiedVideo);
                    theDB.unlockForID(modifiedVideo.getId());

                    // Still no observation set, so one is created here and the new id is used for
                    // the link below.
                    if (mCurrentObsSetID == -1) {
                      mCurrentObsSetID = ObservationSetDatabase.createObservationSet("Video Clip ");
                    }

                    //Add to observation set
                    ObservationSetObservation obsToObsSetLink = new ObservationSetObservation(mCurrentObsSetID, modifiedVideo.getId());
                    ObservationSetObservationDatabase.getInstance(applicationContext).store(obsToObsSetLink);

                    //Make sure JobDispatcher is asked for a job, and passes it on
                    AsignJobDispatcher.getInstance().startEntityUploadJob(applicationContext, false, null);

                    result.code = Result.OK; //Flag this as successful
                  } else {
                    Log.e(TAG, "Video Clip Import failed!");
                    result.code = Result.Failed;
                    result.localisedDescription = applicationContext.getString(R.string.video_import_fail);
                  }
                }
              }
            }
          }
        } catch (NoSuchAlgorithmException domErr) {
          Log.e(TAG, "MD5 algorithm not available", domErr);
          result.code = Result.Failed;
          result.localisedDescription = applicationContext.getString(R.string.video_import_fail_fatal);
          result.localisedDescription += " (MD5 algorithm not available)";
        }
      } catch (IOException | NullPointerException ioMsg) {
        //In this case, if we were writing out encrypted video, it's now broke
        ioMsg.printStackTrace();
        result.code = Result.Failed;
        result.localisedDescription = applicationContext.getString(R.string.video_import_fail_fatal);

        // Debug builds append the full stack trace to the user message; other builds append only
        // the exception message.
        if ((applicationContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
          //Dev build - let's get some useful info
          StringWriter sw = new StringWriter();
          ioMsg.printStackTrace(new PrintWriter(sw));
          String exceptionAsString = sw.toString();

          result.localisedDescription = result.localisedDescription + " DEV: " + exceptionAsString;
        } else {
          //User build, handle otherwise.
          result.localisedDescription = result.localisedDescription + ioMsg.getLocalizedMessage();
        }
      } finally {
        //Get rid of the streams
        StreamCloser.close(videoAndroidFileInStream);
        StreamCloser.close(encryptedFileOutStream);
      }
    } else {
      Log.e(TAG, "Video file doesn't exist for saving?!");
      result.code = Result.Failed;
      result.localisedDescription = applicationContext.getString(R.string.video_progress_fail);
    }

    //And pass back the error object here
    return result;
  }


  /**
   * Releases the retriever's native resources; a failure to release is only logged.
   */
  private static void releaseRetriever(MediaMetadataRetriever mediaMetadataRetriever) {
    try {
      mediaMetadataRetriever.release();
    } catch (IOException e) {
      Log.w(TAG, "Couldn't release the metadata retriever", e);
    }
  }

  /**
   * Retrieve first frame from video file path supplied (assumed to be decrypted file in app cache folder
   *
   * @param square    - if true will crop to square (hence lop off part of frame in portrait cases)
   * @return JPEG bytes of the frame, or null if the output stream could not be closed
   */
  private byte[] getFirstFrame(String videoPath, boolean square) {
    MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
    mediaMetadataRetriever.setDataSource(videoPath);

    //Grab the frame closest to the start of the video
    Bitmap rawFrame = mediaMetadataRetriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST);
    releaseRetriever(mediaMetadataRetriever);
    Bitmap scaledBitmap = null;
    final int bestEdgeLength = 300;
    //Used to record what our new bitmap should be like
    int scaledWidth = bestEdgeLength, scaledHeight = bestEdgeLength;

    //If we had a valid bitmap frame, scale and set up as thumbnail here
    if (rawFrame != null) {
      //Have to square (width = height) thumbnail, take neatly from the centre
      int rawWidth = rawFrame.getWidth(), rawHeight = rawFrame.getHeight();

      //Set up size of new bitmap
      if (rawWidth > rawHeight) {
        //Landscape, so reduce from height
        //Length on y axis requested
        scaledHeight = bestEdgeLength;
        //And the width is scaled accordingly
        scaledWidth = (int) (rawWidth * (scaledHeight / (float) rawHeight));
      } else {
        //Portrait, so reduce from width
        //Length on x axis requested
        scaledWidth = bestEdgeLength;
        //So height is related by ratio
        scaledHeight = (int) (rawHeight * (scaledWidth / (float) rawWidth));
      }

      //Make the thumb scaled
      scaledBitmap = Bitmap.createScaledBitmap(rawFrame, scaledWidth, scaledHeight, true);
    } else {
      //Make up a frame anyway here for videos without first frame information
      scaledBitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
    }

    //Can only work with non-null value, created above
    if (square) {
      int rsWidth = scaledBitmap.getWidth();
      int rsHeight = scaledBitmap.getHeight();

      // Crops a centred square of the shorter edge, e.g. 533x300 starts at x = 266 - 150 = 116 and
      // keeps 300x300. A blank 300x300 frame is left unchanged.
      if (rsWidth >= rsHeight) {
        scaledBitmap = Bitmap.createBitmap(scaledBitmap, rsWidth / 2 - rsHeight / 2, 0, rsHeight, rsHeight);
      } else {
        scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, rsHeight / 2 - rsWidth / 2, rsWidth, rsWidth);
      }
    }

    //Now output as an array of bytes, pretty easy!
    ByteArrayOutputStream clipThumbOS = new ByteArrayOutputStream();
    // JPEG at quality 80, whatever the storyboard format setting is.
    scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, clipThumbOS);
    byte[] thumbnailBytes = clipThumbOS.toByteArray();

    //Need to close output stream nicely
    try {
      clipThumbOS.close();
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    }

    return thumbnailBytes;
  }

  /**
   * Copies the source video file to the destination file
   *
   * @return true if the copy completed, false if it failed while copying
   * @throws IOException if the source could not be opened or closed
   */
  private boolean copyVideo(File sourceVideo, File destinationVideo) throws IOException {
    InputStream sourceStream = null;
    // Opened outside the try, so a missing or unreadable source throws IOException to the caller
    // instead of returning false.
    sourceStream = new FileInputStream(sourceVideo);
    try {
      // Opening the destination is inside the try, so a failure here returns false.
      OutputStream destinationStream = new FileOutputStream(destinationVideo);
      try {
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at end of file, which ends the copy.
        while ((length = sourceStream.read(buffer)) > 0) {
          destinationStream.write(buffer, 0, length);
        }
      } finally {
        // The destination is closed even when a write fails, before the failure is turned into
        // false.
        destinationStream.close();
      }
    } catch (FileNotFoundException e) {
      e.printStackTrace();
      return false;
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    } finally {
      sourceStream.close();
    }
    return true;
  }

}
