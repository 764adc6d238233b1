/*
 * Records, plays back and stores audio clips as observations. onCreate wires the buttons and takes
 * a clip id from saved state or the intent. Each onResume creates a fresh recorder: with an id it
 * loads that stored clip for playback only, otherwise it starts live capture so the waveform view
 * shows input before recording begins. The recorder calls back with new sample data and at
 * playback end, and both callbacks move UI work to the main thread. Saving runs in the background:
 * it writes encrypted PCM and AAC files, builds metadata, imports the clip, links it to an
 * observation set and closes the activity.
 */
package galdeto.asign.client.activity;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import galdeto.asign.client.R;
import galdeto.asign.client.audio.AudioClipRecorder;
import galdeto.asign.client.audio.WaveformThumbnailCreator;
import galdeto.asign.client.customView.WaveFormView;
import galdeto.asign.client.database.BaseDatabase;
import galdeto.asign.client.entity.ObservationSetObservation;
import galdeto.asign.client.entity.variants.AudioEntity;
import galdeto.asign.client.importer.AudioClipImporter;
import galdeto.asign.client.location.SmartLocation;
import galdeto.asign.client.media.FileManager;
import galdeto.asign.client.util.AudioClipMetaData;
import galdeto.asign.client.util.Hash;
import galdeto.asign.client.util.StreamCloser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The activity passes itself as both listeners when it builds the recorder in onResume.
 */
public class AudioActivity extends BaseActivity implements AudioClipRecorder.NewDataListener, AudioClipRecorder.PlaybackStatusListener {
    /**
     * One key serves as both the intent extra and the saved-state entry.
     */
    public final static String BUNDLE_AUDIO_ID     = "galdeto.asign.client.audio.id";
    private AudioClipRecorder mAudioRecorder;

    private WaveFormView mVisualizer;

    private AudioClipImporter mClipImporter;
    private boolean mRecording = false;
    private TextView mTxtDuration;

    /**
     * -1 means a new recording; any other value is the id of a stored AudioEntity to be played
     * back.
     */
    private long mFileID = -1;
    private boolean mPlaying = false;
    ImageButton mBtnSave;
    ImageButton mBtnToggleRecording;
    ImageButton mBtnTogglePlay;
    private ProgressDialog mProgressDialog = null;
    protected SmartLocation mSmartLocation;


    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_audio);

        mClipImporter = new AudioClipImporter(getApplicationContext(), getObservationRepository());

        // provides the capture location for saved clips
        mSmartLocation = SmartLocation.getInstance();

        mBtnToggleRecording = (ImageButton) findViewById(R.id.btnToggleAudioRecording);
        mBtnToggleRecording.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                toggleRecording();
            }
        });

        mTxtDuration = (TextView) findViewById(R.id.txtAudioClipDuration);

        mBtnTogglePlay = (ImageButton) findViewById(R.id.btnTogglePlay);
        // Play stays disabled until a clip has loaded or a recording has stopped.
        mBtnTogglePlay.setEnabled(false);

        mBtnTogglePlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The flag is flipped first, so true here means playback is starting and the icon
                // switches to pause.
                mPlaying = ! mPlaying;
                mBtnTogglePlay.setImageDrawable(getResources().getDrawable(mPlaying ? R.drawable.white_pause : R.drawable.white_play));

                if (mPlaying) {
                    mAudioRecorder.play();
                } else
                {
                    mAudioRecorder.pause();
                }

            }
        });

        mBtnSave = (ImageButton) findViewById(R.id.btnSaveAudioClip);
        mBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                save();
            }
        });

        mVisualizer = (WaveFormView) findViewById(R.id.WaveformView);
        mVisualizer.setZOrderOnTop(true);
        mVisualizer.getHolder().setFormat(PixelFormat.TRANSPARENT);


        // A restored id takes precedence over the intent extra. A missing key keeps -1.
        if (savedInstanceState != null) {
            mFileID = savedInstanceState.getLong(BUNDLE_AUDIO_ID, -1);
        } else {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                mFileID = extras.getLong(BUNDLE_AUDIO_ID, -1);
            }
        }

        mBtnSave.setEnabled(false);
        // Recording is offered only for a new clip. Save becomes available after stopRecording.
        mBtnToggleRecording.setEnabled(mFileID == -1);
    }

    /**
     * The recorder always exists here because onResume created it. An unfinished recording is
     * discarded with its temp files and the icon is reset, so the next onResume starts clean.
     */
    @Override protected void onPause() {
        super.onPause();
        mAudioRecorder.stopCapturing();
        if (mRecording) {
            mRecording = false;
            mBtnToggleRecording.setImageDrawable(this.getResources().getDrawable(R.drawable.white_microphone));
            mAudioRecorder.deleteTempFiles();
        }
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(BUNDLE_AUDIO_ID, mFileID);
    }

    @Override protected void onResume() {
        super.onResume();
        // A new recorder is made on every resume, since onPause stopped the previous one's
        // capture.
        mAudioRecorder = new AudioClipRecorder(this, this);
        if (mFileID > -1) {
            loadFile(mFileID);
        } else {
            mAudioRecorder.startCapturing();
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving with back discards any unsaved temp recording.
        mAudioRecorder.deleteTempFiles();
        super.onBackPressed();
    }

    private void save()
    {
        // The dialog is dismissed in SaveAudioAsyncTask.onPostExecute, whatever the outcome of the
        // save.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage("Encrypting and storing Audio Record");
        mProgressDialog.show();
        new SaveAudioAsyncTask().execute();
    }

    private void loadFile(long fId)
    {
        // The lookup is filtered by the current username, and the cast assumes the id belongs to
        // an audio entity.
        AudioEntity clip = (AudioEntity) getObservationRepository().findById(fId, BaseDatabase.FilterCriteria.Username);
        new LoadClipAsyncTask().execute(clip);
    }

    @Override
    public void onPlaybackFinish() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                mPlaying = false;
                mBtnTogglePlay.setImageDrawable(getResources().getDrawable(R.drawable.white_play));
            }
        });
    }

    /**
     * Reads a stored clip's encrypted file fully into memory off the UI thread. On success it
     * hands the bytes to the recorder and enables play; a wrong parameter count or an IOException
     * yields null, which leaves play disabled.
     */
    public class LoadClipAsyncTask extends AsyncTask<AudioEntity, Void, byte[]>
    {
        /**
         * Set by onCancelled and checked in onPostExecute, so a cancelled load never passes data
         * to the recorder.
         */
        private boolean mIsCancelled = false;
        @Override protected byte[] doInBackground(AudioEntity... params)
        {
            if (params.length != 1) {
                return null;
            }

            AudioEntity clip = params[0];
            // The recorder gets the entity before its bytes are read.
            mAudioRecorder.setAudioClip(clip);

            FileManager.EncryptedFile encFile = getFileManager().getEntityFile(clip);
            InputStream inputStream = null;
            try {
                inputStream = encFile.openForReading();
                return readBytes(inputStream);

            } catch (IOException e) {
                return null;
            }
            finally {
                // Runs on every path, including when opening failed and inputStream is still null.
                StreamCloser.close(inputStream);
            }
        }

        @Override
        protected void onCancelled() {
            mIsCancelled = true;
        }

        @Override
        protected void onPostExecute(byte[] data)
        {
            if (! mIsCancelled && data != null)
            {
                mAudioRecorder.setAudioData(data);
                AudioActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        mBtnTogglePlay.setEnabled(true);
                    }
                });
            }
        }

        /**
         * Copies in 1024-byte chunks until read returns -1. For example, a 2500-byte stream is
         * read as 1024, 1024 and 452 bytes.
         */
        private byte[] readBytes(InputStream inputStream) throws IOException {
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
            int buffSize = 1024;
            byte[] buff = new byte[buffSize];
            int len = 0;
            while ((len = inputStream.read(buff)) != -1) {
                byteBuffer.write(buff, 0, len);
            }
            return byteBuffer.toByteArray();
        }

    }

    /**
     * Stores the current recording. Failures in the thumbnail or AAC steps are only logged and the
     * save goes on; the entity is imported only if the PCM file saves.
     */
    public class SaveAudioAsyncTask extends AsyncTask<Void, Void, Void>
    {
        @Override protected Void doInBackground(Void... params)
        {
            // One timestamp is shared by both file names and the capture time, so they match.
            final long timeStamp = System.currentTimeMillis();
            FileManager fileManager = getFileManager();

            FileManager.EncryptedFile pcmEncFile = fileManager.newMediaFile(".pcm", timeStamp);
            FileManager.EncryptedFile aacEncFile = fileManager.newMediaFile(".aac", timeStamp);

            // The AAC file comes from the recorder's encoded temp file on disk, while the PCM file
            // is written from the recorder's in-memory data.
            String encodedFileName = mAudioRecorder.getEncodedTempFileName();

            File audioFile = new File(encodedFileName);


            AudioClipMetaData metaData = new AudioClipMetaData();
            metaData.setCaptureTime(timeStamp);
            // Size, codec and sample rate describe the raw PCM data, recorded as mono.
            metaData.setSize(mAudioRecorder.getData().length);
            metaData.setLocation(mSmartLocation.getCurrentLocation());
            metaData.setmChannels(1);
            metaData.setCodec("PCM");
            metaData.setSampleRate(mAudioRecorder.getSamplingRate());

            Bitmap thumb;

            try{
               // If this step throws IOException, the metadata simply has no thumbnail.
               thumb = WaveformThumbnailCreator.createThumbnail(mAudioRecorder.getData(),300);

                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                thumb.compress(Bitmap.CompressFormat.JPEG,80,stream);
                byte[] byteArray = stream.toByteArray();
                metaData.setThumbnail(byteArray);
                stream.close();

            } catch (IOException e)
            {
                e.printStackTrace();
            }

            // The buffer is sized to the file length and filled with a single read.
            byte[] bytes = new byte[(int) audioFile.length()];

            FileInputStream fileInputStream = null;

            try {
                fileInputStream = new FileInputStream(audioFile);
                fileInputStream.read(bytes);

                // The stored hash covers the encoded file's bytes, not the PCM data.
                String md5Hash = Hash.hashArray(bytes);
                metaData.setHash(md5Hash);

                fileInputStream.close();

                FileManager.save(aacEncFile, bytes);

            } catch (Exception e) {
                e.printStackTrace();
            }

            // If the PCM save fails, nothing is imported, temp files are kept and the activity
            // stays open once the dialog closes.
            if (FileManager.save(pcmEncFile, mAudioRecorder.getData()))
            {
                AudioEntity clip = mClipImporter.importAudioClip(pcmEncFile, metaData);

                if (clip != null) {
                    ObservationSetObservation setObservation;
                    long currentObservationSetId = getUserPreferences().getCurrentObservationSetId();

                    // -1 means no current set, so a new set is created from the prefix to hold the
                    // clip.
                    if (currentObservationSetId == -1)
                    {
                        // Create a new ObservationSet
                        long setId = createObservationSet("AudioClip_");
                        setObservation = new ObservationSetObservation(setId, clip.getId());
                    } else {
                        setObservation = new ObservationSetObservation(currentObservationSetId, clip.getId());
                    }
                    getObservationSetObservationRepository().store(setObservation);

                    mAudioRecorder.deleteTempFiles();
                    // The activity closes only after the clip and its set link are stored.
                    finish();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            mProgressDialog.dismiss();
        }
    }


    /**
     * The flag is flipped first, so true means a recording is starting now.
     */
    private void toggleRecording() {
        mRecording = !mRecording;
        if (mRecording) {
            startRecording();
        } else {
            stopRecording();
        }
    }

    /**
     * Stopping makes the new recording available to play and save.
     */
    private void stopRecording() {
        mBtnToggleRecording.setImageDrawable(this.getResources().getDrawable(R.drawable.white_microphone));
        mAudioRecorder.stopRecording();
        mBtnTogglePlay.setEnabled(true);
        mBtnSave.setEnabled(true);
    }

    private void startRecording() {
        mBtnTogglePlay.setEnabled(false);
        mBtnToggleRecording.setImageDrawable(this.getResources().getDrawable(R.drawable.white_stop));
        // Reset before start, so a new recording replaces any earlier one.
        mAudioRecorder.reset();
        mAudioRecorder.startRecording();
    }

    @Override
    public void onNewAudioData(byte[] data, long currentDuration) {
        processNewData(data, currentDuration);
    }

    /**
     * Samples may arrive off the UI thread. Bytes are read as 16-bit little-endian samples, and an
     * odd trailing byte is dropped: 7 bytes give 3 samples.
     */
    void processNewData(final byte[] data, final long currentDuration) {
        this.runOnUiThread(new Runnable() {
            @Override public void run() {
                displayDuration(currentDuration);
                if (data != null && data.length > 0) {
                    short[] buffer = new short[data.length / 2];
                    ByteBuffer clipBuff = ByteBuffer.wrap(data);
                    clipBuff.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(buffer);
                    mVisualizer.updateAudioData(buffer);
                }
            }
        });
    }

    /**
     * Formats as minutes:seconds:hundredths. For example, 125678 ms gives 678/10 = 67 hundredths
     * and 125 seconds, which become 2 minutes and 5 seconds, so "02:05:67". Minutes past 99 widen
     * the field.
     */
    private void displayDuration(long currentDurationMs) {
        long ms = (currentDurationMs % 1000) / 10;
        long seconds = currentDurationMs / 1000;
        long minutes = 0;
        if (seconds > 59) {
            minutes = seconds / 60;
            seconds -= 60 * minutes;
        }
        String displayDuration = String.format("%02d:%02d:%02d", minutes, seconds, ms);
        mTxtDuration.setText(displayDuration);
    }
}
