package galdeto.asign.client.flowtask;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import galdeto.asign.client.R;
import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.database.BaseDatabase;
import galdeto.asign.client.database.ObservationDatabase;
import galdeto.asign.client.entity.variants.VideoEntity;
import galdeto.asign.client.media.FileManager;
import galdeto.asign.client.video.StoryboardCreator;

/**
 * This task creates storyboard images for a given video, as<br>
 * an async background task.
 * 
 */
public class VideoStoryboardMakeTask extends FlowTask
{
	/**
	 * Log tag for this task; the class Javadoc does not match the name used here.
	 */
	public static final String TAG = "VideoStoryboardMake";
	
	private Context applicationContext;
	
	/** Filepath to the recording clip to extract storyboard from */
	private String mRecordingFilePath;
	
	/** Video capture start time relative to epoch (for storyboard file name generation) */
	private long mCaptureStartTime;
	
	/** ID (in media table of DB) of the associated video */
	private long mVideoID;
	
	/** Encrypted media file storage system */
	private FileManager fileManager;
	
	/** Storyboard description obtained from creation call (e.g. size in bytes & filename) */
	private VideoEntity.Storyboard storyboardDesc = null;
	
	// Fixed size and format of storyboard
	
	public int storyboardWidth = 1024;
	
	/**
	 * Passed to StoryboardCreator as the grid size together with storyboardWidth; 2 rows by 2
	 * columns with a width of 1024.
	 */
	public int rowCount = 2;
	public int columnCount = 2;
	
	/**
	 * Setup for video storyboard generation
	 * 
	 * @param context Application context
	 * @param filePath Path to the video file to extract the storyboard from
	 * @param captureStartTime Epoch timestamp of where the video recording started
	 * @param videoID ID in database entity table that contains the video
	 */
	public VideoStoryboardMakeTask(Context context, @NonNull String filePath, long captureStartTime, @NonNull long videoID) {
		this.applicationContext = context;
		fileManager = FileManager.getInstance(context);
		
		mCaptureStartTime = captureStartTime;
		mRecordingFilePath = filePath;
		mVideoID = videoID;
		
		mDescription = context.getString(R.string.video_progress_storyboard_making);
	}
	
	/**
	 * Kick off the asynchronous task
	 */
	@Override
	void execute() 
	{
		announceTaskBegin();
		
		Error e = createStoryboard();
		
		Log.d(TAG,"Storyboard make task finished with result "+e.code+"("+e.localisedDescription+")");
		// Success is reported only for Result.OK, so a cancelled run is announced as not
		// successful.
		announceTaskFinish(e.code == Result.OK, e);
	}

	/**
	 * Create the storyboard, a set of frames, for a previously recorded and encrypted
	 * video file. This private method will run asynchronously. Progress is
	 * announced by providing the progress as a percentage from 0 to 1.
	 * 
	 * @return a <code>FlowTask.Error</code> object with an OK code if everything has gone
	 * 		   according to plan. Populated if there was a problem creating the storyboard.
	 */
	private Error createStoryboard()
	{
		Error e = new Error();
		StoryboardCreator.StoryboardFormat storyboardFormat = StoryboardCreator.StoryboardFormat.JPEG;
		// The extension must follow the chosen format: ".storyboard.webp" for WebP, otherwise
		// ".storyboard.jpg".
		String fileExtension = ".storyboard";
		
		if(UserPreferences.sharedPrefs().isWebPEnabled()){
			storyboardFormat = StoryboardCreator.StoryboardFormat.WEBP;
			fileExtension += ".webp";
		}
		else fileExtension += ".jpg";
		
		// The media file is allocated before generation starts; the cancelled branch below removes
		// it again.
		FileManager.EncryptedFile storyboard = fileManager.newMediaFile(fileExtension, mCaptureStartTime);
		
		byte[] storyboardMetaData = StoryboardCreator.createStoryboard(mRecordingFilePath, 
				rowCount,
				columnCount, 
				storyboardWidth, 
				storyboardFormat,
				new StoryboardCreator.StoryboardCreatorProgressListener(){

					@Override
					public void storyboardProgress(float progress) {
						announceProgress(progress);						
					}

					@Override
					public void storyboardFinished(VideoEntity.Storyboard storyboard) {
						// storyboardDesc is set only by this callback; if it is still null after
						// createStoryboard returns, the run counts as failed.
						storyboardDesc = storyboard;						
					}

					@Override
					public boolean storyboardCreationCancelled() {
						// Lets the creator stop early when this task is cancelled.
						return isCancelled();
					}});
		
		if(storyboardDesc == null){
			
			Log.e(TAG,"Storyboard descriptor = null, failed to create storyboard!");
			fileManager.removeFile(storyboard.getName());
			e.code = Result.Failed;
			e.localisedDescription = applicationContext.getString(R.string.storyboard_creation_failed);
		}
		else{
			
			// Metadata is saved and the file name recorded only when not cancelled; a cancelled
			// run returns before the entity update below.
			if(!this.isCancelled()){
				
				// Store storyboard meta data:
				FileManager.save(storyboard, storyboardMetaData);
				// Set after saving so the descriptor names the stored file.
				storyboardDesc.filename = storyboard.getName();
				
				e.code = Result.OK;
			}
			else{
				Log.d(TAG,"Cancelled during storyboard generation - removing storyboard");
				fileManager.removeFile(storyboard.getName());
				
				e.code = Result.Cancelled;
				e.localisedDescription = applicationContext.getString(R.string.video_progress_cancelled);
				return e;
			}
			
			// Load the video entity and register storyboard:
			
			VideoEntity entity = (VideoEntity)ObservationDatabase.getInstance().findById(
					mVideoID,
					BaseDatabase.FilterCriteria.None); // reload from instance
			
			// A null entity means no video has mVideoID; the storyboard is then never registered.
			if(entity != null)
			{
				Log.d(TAG, "Retrieved storyboard details, like filename = "
						+storyboardDesc.filename+", size bytes = "
						+storyboardDesc.sizeBytes+", fps = "
						+entity.getFramesPerSecond());
				
				ObservationDatabase db = ObservationDatabase.getInstance(applicationContext);

				// Refresh the entity reference under lock before updating it.
				db.lockForID(entity.getId());
				try {
				// Re-read under the lock so the store below writes the latest copy rather than the
				// one loaded before locking. Each lockForID must be paired with unlockForID for
				// the same ID.
				VideoEntity vidEntity = (VideoEntity)db.findById(entity.getId(), BaseDatabase.FilterCriteria.None);			
				if(vidEntity != null) {
				vidEntity.setStoryboard(storyboardDesc);
				
				db.store(vidEntity);
				}
				} finally {
					db.unlockForID(entity.getId());
				}
			}
			else
			{
				Log.e(TAG, "Created storyboard but video ID "+mVideoID+" doesn't " + 
						"correspond to any videos in the database! Work lost!");
			}
		}
		
		return e;
	}
}
