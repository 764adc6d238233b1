package galdeto.asign.client.audio;

import android.media.MediaRecorder;
import android.support.annotation.NonNull;
import android.util.Log;

import galdeto.asign.client.media.FileManager;

import java.io.File;

public class VoiceCaptionRecorder
{
	public static final String TAG = "VoiceCaptionRec";

	public static final String voiceFileExtension = ".m4a";
	private static final String TEMP_VOICE_CAPTION_FILE_NAME = "temp_voice_caption" + voiceFileExtension;
	public static final int voiceFormat = MediaRecorder.OutputFormat.MPEG_4;
	public static final int voiceEncoder = MediaRecorder.AudioEncoder.AAC;
	public static final int voiceBitRate = 8192;

	private MediaRecorder recorder;
	private File tempFile;

	public interface Listener
	{
		/**
		 * Called when voice recording has stopped - through stop(), or due to a media recorder "info" or error.
		 */
		void onVoiceRecordingStopped();
	}

	private Listener mListener;

	public VoiceCaptionRecorder( @NonNull Listener listener )
	{
		mListener = listener;

        String tempVoiceDir = FileManager.getHiddenTempPath();
		tempFile = new File(tempVoiceDir, TEMP_VOICE_CAPTION_FILE_NAME);
        String tempVoicePath = tempFile.getAbsolutePath();

		recorder = new MediaRecorder();

        // Any info event, such as a size or duration limit, ends the recording in the same way as
        // an error.
        recorder.setOnInfoListener(new MediaRecorder.OnInfoListener()
        {
            @Override
            public void onInfo(MediaRecorder mr, int what, int extra)
            {
                Log.e(TAG, "Got 'info' (error?) from media recorder: "+what+" (extra: "+extra+")");
                stop();
            }
        });

        recorder.setOnErrorListener(new MediaRecorder.OnErrorListener()
        {
            @Override
            public void onError(MediaRecorder mr, int what, int extra)
            {
                Log.e(TAG, "Got error from media recorder: "+what+" (extra: "+extra+")");
                stop();
            }
        });


		try
        {
            // MediaRecorder needs this order: source, then output format, then file and encoder,
            // then prepare(). A failure is logged here; start() then fails on the unprepared
            // recorder and stops it, which tells the listener.
            recorder.setAudioSource( MediaRecorder.AudioSource.MIC );
			recorder.setOutputFormat(voiceFormat);
			recorder.setOutputFile(tempVoicePath);
			recorder.setAudioEncoder(voiceEncoder);
			recorder.setAudioEncodingBitRate(voiceBitRate);
			recorder.setAudioChannels(1);
			recorder.prepare();
			Log.d(TAG, "Prepared voice recorder attempting bitrate "+voiceBitRate);
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	public MediaRecorder getRecorder()
	{
		return recorder;
	}

	public File getTempFile()
	{
		return tempFile;
	}

	public void start()
	{
		// After finishAndDeleteFile() the temp file is gone, so recording cannot start again.
		if( tempFile!= null )
		{
			try
			{
				recorder.start();
			}
			catch( Exception e )
			{
				e.printStackTrace();
				stop();
			}
		}
		else
			Log.e(TAG, "Can't start voice recorder after cleaning up and deleting temp file!");
	}

	public void stop()
	{
		// Only the first stop() does anything, because the recorder is set to null afterwards.
		if( recorder != null )
		{
			try
			{
				recorder.stop();
			}
			catch( Exception e )
			{
				e.printStackTrace();
			}
			finally
			{
				recorder.reset();
				recorder.release();
				recorder = null;
			}

			// The listener is told even when stopping throws, so it hears every first stop.
			mListener.onVoiceRecordingStopped();
		}
		else
			Log.e(TAG, "Called stop but recorder = null - already stopped before?");
	}

	public void finishAndDeleteFile()
	{
		// Call once recording is finished; tempFile is null afterwards.
		tempFile.delete();
		tempFile = null;
	}

}
