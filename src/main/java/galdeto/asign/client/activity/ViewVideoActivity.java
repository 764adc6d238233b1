/*
 * Plays one stored video, looked up by the ID passed in the intent, choosing among three sources:
 * the media folder when the entity is already decrypted on disk, a shared temp cache file when
 * shared preferences record this entity's hash as that file's owner and the file exists, or
 * otherwise a VideoDecrypterTask that decrypts into the cache. The task reports back through the
 * VideoCrypterTask.Delegate callbacks: a cancellable progress dialog is shown before it runs,
 * progress updates it, failure or cancellation closes the activity, and success starts playback
 * and records the new owner hash. Playback completion also closes the activity. A nested dialog
 * fragment packs a video's metadata into its arguments in newInstance, reads them back in onCreate
 * and fills its text views in onCreateView.
 */
package galdeto.asign.client.activity;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.VideoView;

import galdeto.asign.client.R;
import galdeto.asign.client.database.BaseDatabase;
import galdeto.asign.client.database.ROIDatabase;
import galdeto.asign.client.dialog.GlobalToaster;
import galdeto.asign.client.entity.rois.GenericROI;
import galdeto.asign.client.entity.variants.VideoEntity;
import galdeto.asign.client.location.LocationFormatter;
import galdeto.asign.client.media.FileManager;
import galdeto.asign.client.util.Formatting;
import galdeto.asign.client.video.VideoCrypterTask;
import galdeto.asign.client.video.VideoDecrypterTask;

import java.io.File;
import java.util.List;

public class ViewVideoActivity extends BaseActivity
        implements
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener,
        VideoCrypterTask.Delegate
{
    //Name of the disk cache file the video is decrypted to
    private static final String CACHE_FILENAME = "asign_cache_dat_001";

    //Shared Prefs keys.
    private static final String LATEST_VID_TEMP_FILE_OWNER_KEY = "decrypted_temp_video_file_owner_hash";

    //Bundle key
    public static final String BUNDLE_VIDEO_ID = "galdeto.asign.client.video.id";

    private VideoView mVideoView;

    private VideoEntity mEntity = null;
    /**
     * Set only when decryption is started; the progress dialog's cancel handler and onPostExecute
     * both read it.
     */
    private VideoDecrypterTask mDecryptTask;
    private ProgressDialog mProgressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_view);

        Bundle bundleExtras = this.getIntent().getExtras();
        // getLong returns 0 when the ID key is absent; with no extras at all mEntity stays null
        // and the error branch below runs.
        if (bundleExtras != null) {
            //fetch the video entity using the ID in the bundle!
            long id = bundleExtras.getLong(BUNDLE_VIDEO_ID);

            mEntity = (VideoEntity)getObservationRepository().findById(
                    id,
                    BaseDatabase.FilterCriteria.None
            );
        }

        mVideoView = (VideoView)findViewById(R.id.myvideoview);
        mVideoView.setOnCompletionListener(this);
        mVideoView.setOnPreparedListener(this);

        //Determine the source of the video to play.
        //if is already decrypted on disk, we can just set it as reference directly
        //otherwise, we need to create a VideoDecrypterTask to get the video ready to play
        if (mEntity != null) {
            if(mEntity.isDecryptedOnDisk()) {
                mVideoView.setVideoPath(FileManager.getMediaPath() + "/" + mEntity.getFileName());
                mVideoView.start();
            } else if(mEntity.getHash().equals(getTempVidFileOwner())) {
                //Our video has already been decrypted to the temp file, no need to redo it:
                File src = new File(VideoDecrypterTask.getFolder() + "/" + CACHE_FILENAME);
                if(src.exists()) {
                    mVideoView.setVideoPath(src.getAbsolutePath());
                    mVideoView.start();
                } else {
                    mDecryptTask = VideoDecrypterTask.buildTaskAndRun(mEntity, getApplicationContext(), CACHE_FILENAME, this);
                }
            } else {
                //Our video is not decrypted anywhere.
                mDecryptTask = VideoDecrypterTask.buildTaskAndRun(mEntity, getApplicationContext(), CACHE_FILENAME, this);
            }
        } else {
            // The activity stays open with nothing loaded; no task is started.
            Log.e(TAG, "Error in ViewVideoActivity - couldn't find the video entity or you didn't specify it in the bundle extras??");
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        //the video has finished playing, close the activity!
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_video_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPreExecute(VideoCrypterTask t) {
        //show the progressdialog!
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMax(100);
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setMessage(getString(R.string.video_playback_decrypting_message));
        mProgressDialog.setCancelable(true);
        // Cancelling the dialog requests cancellation without interrupting the running task; the
        // task's onCancelled callback then closes the activity.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mDecryptTask.cancel(false);
            }
        });
        mProgressDialog.show();
    }

    @Override
    public void onCancelled(VideoCrypterTask t) {
        //decryption cancelled, just finish the activity.
        finish();
    }

    @Override
    public void onPostExecute(VideoCrypterTask t) {
        //start the playback on the UI thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mProgressDialog != null) mProgressDialog.cancel();
                mVideoView.setVideoPath(mDecryptTask.decryptedVideoFilePath());
                mVideoView.start();
                //Store mEntity.getHash() in the shared prefs entry 'LATEST_VID_TEMP_FILE_OWNER_KEY', to determine later whether
                //our file still exists in the temp file.
                setTempVidFileOwner(mEntity.getHash());
            }
        });
    }

    /**
     * Forwarded from {@link VideoCrypterTask} to update the progress dialog
     *
     * @param amt progress normalised between 0 and 1.
     */
    @Override
    public void onProgress(VideoCrypterTask t, final float amt) {
        // Scales the 0 to 1 fraction to the dialog maximum of 100 set in onPreExecute and
        // truncates; 0.374 becomes 37, and 0.999 becomes 99.
        mProgressDialog.setProgress((int)(amt * mProgressDialog.getMax()));
    }

    @Override
    public void onCryptFailure(VideoCrypterTask t) {
        // The dismiss is guarded because failure may be reported before onPreExecute created the
        // dialog.
        GlobalToaster.makeErrorToast(getString(R.string.video_playback_decryption_failure), Gravity.BOTTOM);

        if(mProgressDialog != null) mProgressDialog.dismiss();
        //just finish this activity.
        finish();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
    }

    /**
     * Returns a fixed placeholder when no owner has been stored yet, so the comparison in onCreate
     * gets a non-null string.
     */
    private String getTempVidFileOwner() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        return sharedPref.getString(LATEST_VID_TEMP_FILE_OWNER_KEY, "UNINITIALISED_109984312483291209384786481736412-03947478934';;'[]}{419278842232903785492836458923475987237405827394856723984658923475982346759823649562398456");
    }

    private void setTempVidFileOwner(String newOwner) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedPref.edit();
        // apply writes asynchronously; the in-memory preference value is updated at once for the
        // next getTempVidFileOwner call.
        editor.putString(LATEST_VID_TEMP_FILE_OWNER_KEY, newOwner).apply();
    }

    /**
     * Shows a video's size, resolution, duration, capture time, location, upload state, uploader
     * and sent clip count; every value comes through the arguments bundle so it survives fragment
     * recreation.
     */
    public static class VideoDetailsDialog extends DialogFragment {
        private static final String ARG_SIZE = "size";
        private static final String ARG_RESOLUTION = "resolution";
        private static final String ARG_DURATION_MILLIS = "duration_millis";
        private static final String ARG_CAPTURE_DATE = "capture_date";
        private static final String ARG_LOCATION_FORMAT = "location_format";
        private static final String ARG_RECEIVED_DATE = "received_date";
        private static final String ARG_TAKEN_BY = "username";
        private static final String ARG_ON_SERVER = "server";
        private static final String ARG_CLIPS_REQUESTED = "clipsRequested";
        private static final String ARG_LOCATION = "location";

        private long mSize = 0;
        private long mDurationMs = 0;
        private String mResolution = null;
        private long mCaptureDate = 0;
        private long mReceivedDate = 0;
        private int mLocationFormat = 0;
        private String mUsername;
        private String mOnServer;
        private String mClipsReq;
        private Location mLocation = null;

        private TextView txtSize;
        private TextView txtRes;
        private TextView txtDuration;
        private TextView txtTime;
        private TextView txtLoc;
        private TextView txtReceived;
        private TextView txtUsername;
        private TextView txtOnServer;
        private TextView txtClipsReq;

        /**
         * Fragments are re-created through the no-argument constructor, which is why values travel
         * in arguments rather than constructor parameters.
         */
        public VideoDetailsDialog() {
            //require empty constructor
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Reads the bundle built by newInstance; a missing resolution becomes "?", and the
            // location is read only when newInstance added one.
            Bundle args = getArguments();
            mSize = args.getLong(ARG_SIZE);
            mDurationMs = args.getLong(ARG_DURATION_MILLIS);
            mResolution = args.getString(ARG_RESOLUTION, "?");
            mCaptureDate = args.getLong(ARG_CAPTURE_DATE);
            mLocationFormat = args.getInt(ARG_LOCATION_FORMAT);
            mUsername = args.getString(ARG_TAKEN_BY);
            mOnServer = args.getString(ARG_ON_SERVER);
            mClipsReq = args.getString(ARG_CLIPS_REQUESTED);
            if (args.containsKey(ARG_LOCATION)) {
                mLocation = args.getParcelable(ARG_LOCATION);
            }
            mReceivedDate = args.getLong(ARG_RECEIVED_DATE);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog d = super.onCreateDialog(savedInstanceState);

            Window w = d.getWindow();
            // The title bar is removed on the dialog's window before any content is added, which
            // requestFeature requires.
            w.requestFeature(Window.FEATURE_NO_TITLE);

            return d;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View contentView = inflater.inflate(R.layout.default_viewvideodetails, container);

            txtSize = (TextView)contentView.findViewById(R.id.viewvideodetails_size);
            txtRes = (TextView)contentView.findViewById(R.id.viewvideodetails_resolution);
            txtDuration = (TextView)contentView.findViewById(R.id.viewvideodetails_duration);
            txtTime = (TextView)contentView.findViewById(R.id.viewvideodetails_time);
            txtLoc = (TextView)contentView.findViewById(R.id.viewvideodetails_location);
            txtReceived = (TextView)contentView.findViewById(R.id.viewvideodetails_received);
            txtUsername = (TextView)contentView.findViewById(R.id.viewvideodetails_takenby);
            txtOnServer = (TextView)contentView.findViewById(R.id.viewvideodetails_onserver);
            txtClipsReq = (TextView)contentView.findViewById(R.id.viewvideodetails_clipsRequested);

            txtSize.setText(Formatting.formatBytes(mSize));
            txtRes.setText(mResolution);
            txtTime.setText(Formatting.formatDate(mCaptureDate));
            txtDuration.setText(Formatting.formatTimeForVideo(mDurationMs));
            txtClipsReq.setText(mClipsReq);
            // Without a location the location view keeps its layout text.
            if (mLocation != null) {
                String locationString = LocationFormatter.format(mLocation, mLocationFormat);
                txtLoc.setText(locationString);
            }
            // A received date above 0 means the video was uploaded, so the server field shows the
            // stored server URI or "unknown"; otherwise both received and server fields show "not
            // uploaded".
            if (mReceivedDate > 0) {
                txtReceived.setText(Formatting.formatDate(mReceivedDate));
                // The null checks allow layouts that omit the server or uploader views.
                if (txtOnServer != null) {
                    if (mOnServer != null && mOnServer.length() > 0) {
                        txtOnServer.setText(mOnServer);
                    } else {
                        txtOnServer.setText(getString(R.string.unknown));
                    }
                }
            } else {
                txtReceived.setText(getString(R.string.not_uploaded));
                if (txtOnServer != null) {
                    txtOnServer.setText(getString(R.string.not_uploaded));
                }
            }
            if (txtUsername != null) {
                if (mUsername != null && mUsername.length() > 0) {
                    txtUsername.setText(mUsername);
                } else {
                    txtUsername.setText(getString(R.string.unknown));
                }
            }

            return contentView;
        }

        public static VideoDetailsDialog newInstance(VideoEntity entity, int locationFormat) {
            VideoDetailsDialog dialog = new VideoDetailsDialog();

            Bundle args = new Bundle();
            args.putLong(ARG_SIZE, entity.getFileSize());
            // Stored as text such as "1920x1080" for a 1920 by 1080 video.
            args.putString(ARG_RESOLUTION, String.valueOf(entity.getWidth()) + "x" + String.valueOf(entity.getHeight()));
            args.putLong(ARG_DURATION_MILLIS, entity.getLength());
            args.putLong(ARG_CAPTURE_DATE, entity.getCreated());
            args.putInt(ARG_LOCATION_FORMAT, locationFormat);
            args.putLong(ARG_RECEIVED_DATE, entity.getUploadedTime());
            args.putString(ARG_ON_SERVER, entity.serverURI);
            args.putString(ARG_TAKEN_BY, entity.username);

            List<GenericROI> rois = ROIDatabase.
                                        getInstance().
                                        findROIsForEntityID(entity.getId(), false);
            // Counts regions of interest whose sendFinishedDate is above 0; with three regions of
            // which two are sent, the label becomes "2 / 3", and with none it is "0 / 0".
            int countSent = 0;
            for(GenericROI roi : rois) {
                if(roi.sendFinishedDate > 0) {
                    countSent++;
                }
            }
            args.putString(ARG_CLIPS_REQUESTED, String.valueOf(countSent) + " / " + String.valueOf(rois.size()));

            // The location key is only added when the entity has one, which is what onCreate tests
            // with containsKey.
            if (entity.hasLocation()) {
                args.putParcelable(ARG_LOCATION, entity.getLocation());
            }

            dialog.setArguments(args);
            return dialog;
        }
    }
}
