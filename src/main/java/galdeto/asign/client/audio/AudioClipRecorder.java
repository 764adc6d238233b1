/*
 * Captures mono 16-bit PCM from the microphone, optionally saves it to a raw temp file while
 * feeding an AudioEncoder that writes the encoded temp file, and plays PCM back with pause
 * support. startCapturing starts a worker thread that keeps reading microphone buffers and hands
 * each to the NewDataListener. Only between startRecording and stopRecording are those buffers
 * also written and encoded. stopRecording finishes the encoder and loads the raw file into mData,
 * which play streams through an AudioTrack on its own thread. pause and play share mPauseLock, so
 * calling play after pause wakes the waiting playback thread instead of starting a new one.
 */
package galdeto.asign.client.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import galdeto.asign.client.entity.variants.AudioEntity;
import galdeto.asign.client.media.FileManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class AudioClipRecorder {
    public static interface PlaybackStatusListener {
        public void onPlaybackFinish();
    }
    public static interface NewDataListener {
        public void onNewAudioData(byte[] newData,
                                   long totalRecordingLengthMillisecond);
    }

    private final String TEMP_RAW_DATA_FILE_NAME = "rawDataTemp";
    private final String TEMP_ENCODED_FILE_NAME = "encodedFileTemp.aac";

    /**
     * Used for both capture and playback; the constructor sets it from SAMPLING_RATE.
     */
    private int mSamplingRate = 44100;
    // how many bits per sample; either AUDIO_FORMAT_8BIT or
    // AUDIO_FORMAT_16BIT
    protected int mAudioFormat = AUDIO_FORMAT;
    // min required buffer size for recording
    protected int mBufferSize = 0;

    // default sampling rate
    private static int SAMPLING_RATE = 44100;
    // how many bits per sample; either AUDIO_FORMAT_8BIT or
    // AUDIO_FORMAT_16BIT
    private static int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * When set, playback progress is timed with the clip's sample rate instead of the recorder's.
     */
    private AudioEntity mClip = null;

    protected static final int AUDIO_SOURCE = MediaRecorder.AudioSource.MIC;
    protected static final int CHANNEL_OUT_CONFIG = AudioFormat.CHANNEL_OUT_MONO;
    protected static final int CHANNEL_IN_CONFIG = AudioFormat.CHANNEL_IN_MONO;

    private Thread mThread;
    /**
     * Set by stopCapturing and checked by the worker after each buffer. It is also passed to the
     * encoder as the end flag, and stopRecording clears it.
     */
    private boolean mStop = false;
    /**
     * Decides whether the worker writes and encodes each buffer or only reports it to the
     * listener.
     */
    private boolean mRecording = false;
    private AudioRecord mRecord = null;
    private NewDataListener mNewDataListener = null;
    private PlaybackStatusListener mPlaybackListener = null;

    /**
     * Grows only while recording and drives the duration reported to the listener. Only reset()
     * sets it back to 0.
     */
    private long mFileSizeInBytes = 0;

    /**
     * Guards mPaused between the caller of pause/play and the playback thread waiting on it.
     */
    private Object mPauseLock;
    private boolean mPaused;

    /**
     * Opened by startRecording, written on the worker thread and closed in stopRecording.
     */
    BufferedOutputStream mOutputStream = null;

    /**
     * Holds the chunk last passed to the listener during playback, as a new copy at each step.
     */
    byte[] subArray = null;

	private AudioEncoder mAudioEncoder;

    public int getSamplingRate() { return mSamplingRate; }
    public void setSamplingRate(int samplingRate) {
        mSamplingRate = samplingRate;
    }


    /**
     * A missing file only makes delete return false, which is ignored.
     */
    public void deleteTempFiles() {

        // Delete the raw data temp file
        String filePath = FileManager.getHiddenTempPath() + "/" + TEMP_RAW_DATA_FILE_NAME;
        File file = new File(filePath);
        file.delete();

        // Delete the encoded data temp file
        filePath = FileManager.getHiddenTempPath() + "/" + TEMP_ENCODED_FILE_NAME;
        file = new File(filePath);
        file.delete();
    }

    private void setupAudioEncoder() {
        String encodedFileName = FileManager.getHiddenTempPath() + "/" + TEMP_ENCODED_FILE_NAME;
        // The encoder gets mBufferSize, the same size as the buffers the worker passes to encode.
        mAudioEncoder = new AudioEncoder(mBufferSize, encodedFileName);
    }

    public AudioClipRecorder(NewDataListener listener, PlaybackStatusListener playbackListener) {
        mNewDataListener = listener;
        mPlaybackListener = playbackListener;

        mPauseLock = new Object();
        mPaused = false;

        setSamplingRate(SAMPLING_RATE);
        mAudioFormat = AUDIO_FORMAT;
        // This minimum size is used for the capture buffer, the encoder and the playback
        // AudioTrack.
        mBufferSize = AudioRecord.getMinBufferSize(getSamplingRate(),
                CHANNEL_IN_CONFIG, AUDIO_FORMAT);

        setupAudioEncoder();
    }

    /**
     * Returns the first rate in the listed order, not the smallest, whose minimum buffer size is
     * positive, or -1 if none is.
     */
    protected static int getMinSupportedSampleRate() {
        int[] sampleRates = {8000, 11025, 16000, 22050, 32000, 37800, 44056,
                44100, 47250, 4800, 50000, 50400, 88200, 96000, 176400, 192000,
                352800, 2822400, 5644800};
        for (int rate : sampleRates) {
            int bufferSize = AudioRecord.getMinBufferSize(rate,
                    AudioFormat.CHANNEL_IN_DEFAULT,
                    AudioFormat.ENCODING_DEFAULT);
            if (bufferSize != AudioRecord.ERROR
                    && bufferSize != AudioRecord.ERROR_BAD_VALUE
                    && bufferSize > 0)
                return rate;
        }
        return -1;
    }

    /**
     * Each call starts a new thread, and that thread creates its own AudioRecord.
     */
    public void startCapturing() {
        mThread = new Thread(new Runnable() {
            public void run() {
                workerMethod();
            }
        });
        mThread.start();
    }

    /**
     * The worker exits only after finishing its current buffer, which it encodes with the end flag
     * set.
     */
    public void stopCapturing() {
        mStop = true;
    }

    /**
     * mRecording becomes true only after the encoder starts and the file opens; if the file cannot
     * be opened, the worker keeps only reporting buffers.
     */
    public void startRecording() {
        String filePath = FileManager.getHiddenTempPath()
                + "/" + TEMP_RAW_DATA_FILE_NAME;
        try {
            mAudioEncoder.startEncoding();

            mOutputStream = new BufferedOutputStream(new FileOutputStream(filePath));
            mRecording = true;
        } catch (FileNotFoundException e) {
            Log.e("ASIGN", "File not found for recording ", e);
        }
    }

    /**
     * Clearing mRecording first stops the worker from writing before the stream is closed. mRecord
     * must already exist, so startCapturing has to run before this.
     */
    public void stopRecording() {
        mRecording = false;

        try {
            // end recording, so the mRecord thread exits, so then we can
            // end encoding from here
            mRecord.stop();
            mRecord.release();

            mAudioEncoder.stopEncoding();

            // Now load the data in for external consumption
            if (mOutputStream != null) {
                mOutputStream.close();

                String filePath = FileManager.getHiddenTempPath()
                        + "/" + TEMP_RAW_DATA_FILE_NAME;
                File file = new File(filePath);
                // The whole file is read in one read call into an array sized by the file length;
                // mData changes only if that succeeds.
                byte[] byteData = new byte[(int) file.length()];
                Log.d("ASIGN", "" + (int) file.length());
                FileInputStream in = null;
                try {
                    in = new FileInputStream(file);
                    in.read(byteData);
                    in.close();

                    mData = byteData;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            Log.v("ASIGN", "Recording done");
            // Clearing the flag lets a later startCapturing worker run instead of exiting after
            // its first buffer.
            mStop = false;
        } catch (IOException e) {
            Log.e("ASIGN", "Error when releasing", e);
        }
    }

    public void reset() {
        mFileSizeInBytes = 0;
    }

    public void setAudioClip(AudioEntity clip) { mClip = clip; }

    private byte[] mData = null;
    /**
     * Lets play use PCM that did not come from this recorder's own recording.
     */
    public void setAudioData(byte[] data) {
        mData = data;
    }

    public String getTempFileName() {
        return FileManager.getHiddenTempPath()
                + "/" + TEMP_RAW_DATA_FILE_NAME;
    }

    public String getEncodedTempFileName() {
        return FileManager.getHiddenTempPath()
                + "/" + TEMP_ENCODED_FILE_NAME;
    }



    public byte[] getData() { return mData; }

    public void play() {

        // With no data, play does nothing, even when paused.
        if(mData == null) {
            return;
        }

        if (mPaused) {
            synchronized (mPauseLock) {
                mPaused = false;
                mPauseLock.notifyAll();
            }
        } else {

            Thread recordingThread = new Thread(new Runnable() {
                @Override
                public void run() {

                    AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC,
                            getSamplingRate(), CHANNEL_OUT_CONFIG, mAudioFormat,
                            mBufferSize, AudioTrack.MODE_STREAM);

                    // Playback advances 1024 bytes at a time, and each step reports the time at
                    // the start of that chunk.
                    int bufferSize = 1024;

                    int i = 0;
                    int byteSize = mData.length;

                    track.play();
                    while (i < byteSize) {
                        track.write(mData, i, bufferSize);
                        subArray = Arrays.copyOfRange(mData, i, Math.min(i + bufferSize, byteSize));

                        long playbackLengthInMSSoFar = AudioClipRecorder
                                .getDurationMS(i, (mClip != null ? mClip.getSampleRate() : getSamplingRate()), 16);
                        if (mNewDataListener != null) {
                            mNewDataListener.onNewAudioData(subArray,
                                    playbackLengthInMSSoFar);
                        }
                        // For a clip shorter than 1024 bytes the step shrinks to the clip length,
                        // so the loop makes one pass.
                        if (byteSize < bufferSize) {
                            bufferSize = byteSize;
                        }

                        i = i + bufferSize;
                        // Blocks between chunks while paused until play sets mPaused to false and
                        // notifies. An interrupt is ignored and the wait resumes.
                        synchronized (mPauseLock) {
                            while (mPaused) {
                                try {
                                    mPauseLock.wait();
                                } catch (InterruptedException e) {
                                }
                            }
                        }
                    }
                    track.stop();
                    track.release();

                    // Called on the playback thread, not on the caller's thread.
                    if(mPlaybackListener != null) {
                        mPlaybackListener.onPlaybackFinish();
                    }
                }
            });
            recordingThread.start();
        }
    }

    /**
     * Takes effect only after the chunk being written finishes.
     */
    public void pause() {
        synchronized (mPauseLock) {
            mPaused = true;
        }
    }

    /**
     * Computes bytes * 80 / bytesPerSample / (samplingRate / 100). For example, 88200 bytes at
     * 44100 Hz with 16 gives 88200*80/16/441 = 1000. A rate below 100 makes the divisor 0 and the
     * division throws ArithmeticException.
     */
    public static long getDurationMS(long bytes, int samplingRate,
                                     int bytesPerSample) {
        long divisor = samplingRate / 100L;
        return bytes * 80 / bytesPerSample / divisor;
    }

    private void workerMethod() {
        // Raises the thread's priority (lower values mean higher priority on Android) so reads
        // keep pace with the microphone.
        android.os.Process.setThreadPriority(-19);

        Log.v("ASIGN", "Starting recording");
        byte[] buffer = new byte[mBufferSize];

        mRecord = new AudioRecord(AUDIO_SOURCE, getSamplingRate(),
                CHANNEL_IN_CONFIG, mAudioFormat, mBufferSize);
        mRecord.startRecording();
        while (true) {
            // read the data into the buffer
            int read = mRecord.read(buffer, 0, buffer.length);

            // Either error code ends the worker at once.
            if (read == AudioRecord.ERROR_INVALID_OPERATION || read == AudioRecord.ERROR_BAD_VALUE) {
                Log.e("ASIGN", "Error reading audio data!");
                return;
            }

            try {
                if (mRecording) {
                    // The raw file and the encoder get the same buffer, so the saved PCM and the
                    // encoded output cover the same audio.
                    mOutputStream.write(buffer, 0, buffer.length);
                    mFileSizeInBytes += buffer.length;

                    mAudioEncoder.encode(buffer, mStop);

                }

                // notify the listener with the new data
                if (mNewDataListener != null) {
                    // Uses the recorded byte count, so while not recording the listener keeps
                    // getting the last recorded length.
                    long totalRecordingLengthMillisecond = getDurationMS(
                            mFileSizeInBytes, getSamplingRate(),
                            16);

                    mNewDataListener.onNewAudioData(buffer,
                            totalRecordingLengthMillisecond);
                }
            } catch (IOException e) {
                Log.e("ASIGN", "Error saving recording ", e);
                return;
            }

            // The flag is checked after the buffer is handled, so the final buffer is encoded with
            // the end flag true. The worker stops mRecord here, and stopRecording stops and
            // releases it.
            if (mStop) {
                mRecord.stop();
                return;
            }
        }
    }
}
