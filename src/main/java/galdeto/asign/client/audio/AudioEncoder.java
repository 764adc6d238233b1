package galdeto.asign.client.audio;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class AudioEncoder {
	
	 final int kSampleRates[] = { 8000, 11025, 22050, 44100, 48000 };
	 final int kBitRates[] = { 64000, 128000 };
	 final int kAACProfiles[] = { MediaCodecInfo.CodecProfileLevel.AACObjectLC, MediaCodecInfo.CodecProfileLevel.AACObjectHE, MediaCodecInfo.CodecProfileLevel.AACObjectELD };
	 private static final long kTimeoutUs = 10000;
	 private static final String AUDIO_MIME_TYPE = "audio/mp4a-latm";

	 
	private int mBufferSize = 0;
	private MediaCodec mCodec;
	private ByteBuffer[] inputBuffers;
	private ByteBuffer[] outputBuffers;
	private MediaCodec.BufferInfo mBufferInfo;
	private String mFilePath = "";
	MediaMuxer mMediaMuxer;
	boolean mMuxerStarted = false;
	int mTrackIndex = 0;
	private long mSamplesQueued = 0;
	
	public AudioEncoder( int bufferSize, String file ){
		mBufferSize = bufferSize;
		mFilePath = file;
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private boolean initializeMuxer(String fn) {
		try {
			mMediaMuxer = new MediaMuxer( fn, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4 );
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}	
	
	public boolean startEncoding(){
		if( mFilePath.length() == 0 )
			throw new RuntimeException("The destination file cannot be empty");
		
		try {
			if( !initializeMuxer( mFilePath))
				throw new RuntimeException("The destination file cannot be empty");
			
			mBufferInfo = new MediaCodec.BufferInfo();
			mSamplesQueued = 0;
			MediaFormat format = new MediaFormat();
			format.setString( MediaFormat.KEY_MIME, AUDIO_MIME_TYPE );
			format.setInteger( MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectHE );
			// Fixed setup of 44100 Hz mono HE-AAC at 64000 bit/s; the other table entries are
			// never read.
			format.setInteger( MediaFormat.KEY_SAMPLE_RATE, kSampleRates[3] );
			format.setInteger( MediaFormat.KEY_CHANNEL_COUNT, 1 );
			format.setInteger( MediaFormat.KEY_BIT_RATE, kBitRates[0] );
			// Each encode() input must fit in one codec input buffer, so callers should keep
			// chunks at or under 16384 bytes.
			format.setInteger( MediaFormat.KEY_MAX_INPUT_SIZE, 16384 );
			
			mCodec = MediaCodec.createEncoderByType( AUDIO_MIME_TYPE );
			mCodec.configure( format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE );
			
			mCodec.start();
			
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void stopEncoding(){
		// Requires a successful startEncoding(), since mCodec is only created there.
		mCodec.stop();
        mCodec.release();  
        
        if( mMediaMuxer != null ){
        	if( mMuxerStarted )
        		mMediaMuxer.stop();
        	mMuxerStarted = false;
        	mMediaMuxer.release();
        	mMediaMuxer = null;
        }
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	public void encode(byte[] input, boolean end){
		// Buffer arrays are fetched again on every call because the codec may replace them.
		inputBuffers = mCodec.getInputBuffers();
		outputBuffers = mCodec.getOutputBuffers();
		// Waits in 10 ms steps until an input buffer frees up, so this chunk is always queued.
		int quePeek = mCodec.dequeueInputBuffer( kTimeoutUs );
		while( quePeek < 0 )
			quePeek = mCodec.dequeueInputBuffer( kTimeoutUs );

		// Copies the audio data to the OMX codec
		if( quePeek >= 0 ){
			ByteBuffer buffer = inputBuffers[quePeek];
			buffer.clear();
			int l = input.length;
			buffer.put( input );
			// The timestamp is in microseconds from the 16-bit mono samples queued before this
			// chunk; the end flag tells the codec to flush its last output.
			mCodec.queueInputBuffer( quePeek, 0, l, mSamplesQueued * 1000000 / kSampleRates[3], end ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0 );
			mSamplesQueued += l / 2;
		}
		
		// Gets all of the processed audio from the codec
		int index;
		boolean endSeen = false;

		try {
			do {
				index = mCodec.dequeueOutputBuffer( mBufferInfo, kTimeoutUs );

				while( index >= 0 ){
					ByteBuffer buffer = outputBuffers[index];
			
					if (mBufferInfo.size != 0) {
						if (!mMuxerStarted) {
							throw new RuntimeException("muxer hasn't started");
						}
					
						buffer.position(mBufferInfo.offset);
						buffer.limit(mBufferInfo.offset + mBufferInfo.size);
						mMediaMuxer.writeSampleData(mTrackIndex, buffer, mBufferInfo);
					}
				
					byte[] outData = new byte[buffer.remaining()];
					outputBuffers[index].get( outData );
					if( ( mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM ) != 0 )
						endSeen = true;
					mCodec.releaseOutputBuffer( index, false );
					index = mCodec.dequeueOutputBuffer( mBufferInfo, kTimeoutUs );
				}

				// The loop stops on any negative index; only these two cases are handled, and "try
				// again later" waits for the next call, or, after the end flag, for the next round
				// until the end-of-stream buffer has been written.
				if( index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED )
					outputBuffers = mCodec.getOutputBuffers();
				else if( index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED ){
					// A muxer starts only once, so a second format change cannot be taken.
					if (mMuxerStarted) {
						throw new RuntimeException("format changed twice");
					}
		            MediaFormat newFormat = mCodec.getOutputFormat();
		            Log.d( "ASIGN", "encoder output format changed: " + newFormat );

		            // now that we have the output format, start the muxer
		            mTrackIndex = mMediaMuxer.addTrack(newFormat);
		            mMediaMuxer.start();
		            mMuxerStarted = true;	
				}
			} while( end && !endSeen );
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/***
	 * Lists the device's encoders that support an audio type
	 */
	public ArrayList<MediaCodecInfo> listAudioCodecs() {
		ArrayList<MediaCodecInfo> result = new ArrayList<MediaCodecInfo>();
		for (int i = 0, n = MediaCodecList.getCodecCount(); i < n; i++) {
			MediaCodecInfo codec = MediaCodecList.getCodecInfoAt(i);
			if (!codec.isEncoder()) {
				continue;
			}

			String[] types = codec.getSupportedTypes();
			for (int j = 0; j < types.length; j++) {
				if (types[j].startsWith("audio/")) {
					// The break adds each encoder at most once, even when it supports several
					// audio types.
					result.add(codec);
					break;
				}
			}
		}

		return result;
	}
}
