package galdeto.asign.client.audio;

import android.content.Context;
import android.media.AudioFormat;

import galdeto.asign.client.database.BaseDatabase;
import galdeto.asign.client.database.ObservationDatabase;
import galdeto.asign.client.entity.Entity;
import galdeto.asign.client.entity.variants.AudioEntity;
import galdeto.asign.client.media.FileManager;
import galdeto.asign.client.util.StreamCloser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Cuts a millisecond range out of a stored audio entity's raw data and re-encodes it to a fixed
 * AAC temp file. Each clip overwrites the previous one.
 */
public class AudioClipper {

	private AudioEntity mEntityToClip = null;
	
	private int mStartMiliseconds;
	private int mEndMiliseconds;
	private int mQuality;
	
    private Context mContext;

    private String mFileHash;

    private final String TEMP_ENCODED_FILE_NAME = "clippedEncodedFile.aac";
    
	// how many bits per sample; either AUDIO_FORMAT_8BIT or
	// AUDIO_FORMAT_16BIT
	private static int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private static final int CHANNEL_IN_CONFIG = AudioFormat.CHANNEL_IN_MONO;
    
    public static interface AudioClipperListener {
    	public void loadingFile(); // update UI with "Loading file from local storage" if needed
    	public void startClipping();
    	public void progressChanged(int progress);
    	public void startEncrypting();
    }
    
	/**
	 * Only stores the values. Nothing is loaded until clipSynchronously().
	 */
	public AudioClipper(String fileHash, int startMiliseconds, int endMiliseconds, int quality, Context context) {
        mStartMiliseconds = startMiliseconds;
        mEndMiliseconds = endMiliseconds;
        mQuality = quality;

        mContext = context;
        mFileHash = fileHash;
	}

    /**
     * Returns null if the hash finds no entity, the entity is not audio, or reading or encoding it fails.
     */
    public byte[] clipSynchronously() {
        return loadFile(mFileHash) ? clipFile(mEntityToClip) : null;
    }

	private boolean loadFile(String fileHash) {
        ObservationDatabase userDb = ObservationDatabase.getInstance(mContext);
        Entity entity = userDb.findByHash(fileHash, BaseDatabase.FilterCriteria.None);

		if (entity == null) {
            // error
            return false;
        }

        if (! (entity instanceof AudioEntity)) {
            // error
            return false;
        }

        mEntityToClip = (AudioEntity)entity;
		return true;
	} // loadFile

    protected FileManager getFileManager() {
        return FileManager.getInstance(mContext);
    }
	
	private byte[] clipFile(AudioEntity audioFile) {
		String encodedFileName = FileManager.getHiddenTempPath() + "/" + TEMP_ENCODED_FILE_NAME;

        // TODO: clip correctly, now assuming constant byte/ms ratio
        long fileSize = audioFile.getFileSize();
        final long millis = audioFile.getLength();
        // Maps milliseconds to bytes linearly. For example, 441000 bytes over 5000 ms with a start
        // of 1000 gives 88200. A length of 0 throws ArithmeticException.
        long beginBytes = (fileSize * mStartMiliseconds)/millis;
        long endBytes = (fileSize * mEndMiliseconds)/millis;

        InputStream input = null;
        byte[] allPcmData;

        try {
            input = getFileManager().getEntityFile(audioFile).openForReading();
            allPcmData = readBytes(input, beginBytes, endBytes);
        } catch (IOException e) {
            return null;
        } finally {
            StreamCloser.close(input);
        }

        AudioEncoder audioEncoder = new AudioEncoder(1024, encodedFileName);
		if (!audioEncoder.startEncoding()) {
			return null;
		}
		
		int j = 0;
		
		// iterate through the buffer only by increments of the buffer size minus a small amount that will be wrapped in the 
		// temp new smaller buffer
		while (j+1024 <= allPcmData.length)
			{
			 byte[] tempBuffer = new byte[1024];
			 // copying with System.arraycopy is faster than looping
		     System.arraycopy(allPcmData, j, tempBuffer, 0, tempBuffer.length);
		     audioEncoder.encode(tempBuffer, false);

		     j = j + 1024;
		}
		
		 byte[] lastBuffer = new byte[allPcmData.length- j];
	     System.arraycopy(allPcmData, j, lastBuffer, 0, lastBuffer.length);
	     
	     audioEncoder.encode(lastBuffer, true);
         audioEncoder.stopEncoding();

         File aacFile = new File(encodedFileName);
         byte[] encodedData = new byte[(int) aacFile.length()];

         FileInputStream fileInputStream = null;
         try {
             //convert file into array of bytes
             fileInputStream = new FileInputStream(aacFile);
             fileInputStream.read(encodedData);
         } catch (Exception e) {
             e.printStackTrace();
         } finally {
             StreamCloser.close(fileInputStream);
         }

         return encodedData;
	}

    /**
     * Keeps only blocks whose end lies past startByte, and stops once endByte
     * bytes have been consumed. For example, with 1024-byte reads, a start of 1500 and an end of
     * 5000 keep offsets 1024 to 5119.
     */
    private byte[] readBytes(InputStream inputStream, long startByte,
                              long endByte) throws IOException {
        long bytesToRead, totalBytesRead = 0;
        ByteArrayOutputStream byteBuffer;
        int bytesRead, BUFFER_SIZE = 1024;
        byte[] buffer = new byte[BUFFER_SIZE];

        bytesToRead = endByte - startByte;

        byteBuffer = new ByteArrayOutputStream();

        while ((bytesRead = inputStream.read(buffer)) != -1
                && totalBytesRead < bytesToRead + startByte) {

            if (totalBytesRead + bytesRead > startByte) {
            byteBuffer.write(buffer, 0, bytesRead);
            }
            totalBytesRead += bytesRead;
        }
        return byteBuffer.toByteArray();
    }
}
