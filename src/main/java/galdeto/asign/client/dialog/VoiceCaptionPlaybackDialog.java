/*
 * Plays an encrypted audio caption. onCreateView decrypts the file named in the arguments to a
 * fixed temporary path, prepares a MediaPlayer on it, and starts a Timer that refreshes an
 * elapsed/total label every 200 ms. The play button toggles between start and pause, and playback
 * completion resets the button and rewinds. onDismiss releases the player under the fragment's
 * lock, which ClockTimerTask also takes, then stops the timer and deletes the decrypted copy.
 */
package galdeto.asign.client.dialog;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import galdeto.asign.client.R;
import galdeto.asign.client.media.FileManager;
import galdeto.asign.client.util.DateTimeHelper;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class VoiceCaptionPlaybackDialog extends DialogFragment {

  private static final String TAG = "VoiceCaptionDialog";
  /**
   * Every instance decrypts to this same file name under the hidden temp directory, and onDismiss
   * deletes it.
   */
  private static final String TEMP_FILE_PATH = "temp_voice_caption2.3gp";

  private FileManager mFileMgr;
  /**
   * Stays null unless the arguments carry a "FILE" entry.
   */
  private FileManager.EncryptedFile mFile = null;
  private MediaPlayer mPlayer = null;

  private Timer mElapsedTimer;
  private ClockTimerTask mTimerTask;

  private ImageButton playButton;
  /**
   * Mirrors the button icon rather than querying the player. It is flipped on each click and
   * cleared by the completion listener.
   */
  private boolean isPlaying;
  private TextView elapsedTimeText;
  private TextView descriptionText;

  /** Constructor */
  public VoiceCaptionPlaybackDialog() {
    setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog);

    // Built once per fragment and scheduled on the Timer created in onCreateView.
    mTimerTask = new ClockTimerTask();
  }

  public static VoiceCaptionPlaybackDialog newInstance(String encryptedFileName, String description) {
    VoiceCaptionPlaybackDialog dialog = new VoiceCaptionPlaybackDialog();

    Bundle args = new Bundle();
    args.putString("FILE", encryptedFileName);
    // Without a "DESC" entry, onCreateView hides the description text view.
    if (description != null)
      args.putString("DESC", description);

    dialog.setArguments(args);

    return dialog;
  }

  @Override
  public void onDismiss(final DialogInterface dialog) {
    super.onDismiss(dialog);

    synchronized (this) {
      if (mPlayer != null) {
        // Detaches the completion listener before stopping, so no completion callback is delivered
        // for this player once it is released.
        mPlayer.setOnCompletionListener(null);
        mPlayer.stop();
        mPlayer.release();
        mPlayer = null;
      }
    }

    // A timer tick holds the same lock, so it either finishes first or sees mPlayer as null and
    // returns early.
    mElapsedTimer.cancel();
    mElapsedTimer = null;

    Log.d(TAG, "Dismissing voice caption dialog - deleting temporary file");

    File tempFile = new File(getTemporaryDecryptedPath());
    // Removes the decrypted copy so it does not remain on disk after the dialog closes.
    tempFile.delete();
  }

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
    mFileMgr = FileManager.getInstance(getActivity());

    String description = null;
    Bundle args = getArguments();
    if (args != null) {
      String path;

      if (args.containsKey("FILE")) {
        path = args.getString("FILE");
        mFile = mFileMgr.getEncryptedFile(path);
      }
      if (args.containsKey("DESC"))
        description = args.getString("DESC");
    }

    // Inflate the custom layout
    View view = inflater.inflate(R.layout.dialog_voice_caption_playback, container, false);

    // Set up the dialog contents
    playButton = (ImageButton) view.findViewById(R.id.vcDialog_btnPlay);
    elapsedTimeText = (TextView) view.findViewById(R.id.vcDialog_audioElapsedTime);
    descriptionText = (TextView) view.findViewById(R.id.vcDialog_descriptionText);

    if (description == null) {
      descriptionText.setVisibility(View.GONE);
    }
    else {
      descriptionText.setVisibility(View.VISIBLE);
      descriptionText.setText(description);
    }

    // Initialize audio playback engine
    FileManager.decryptToTempFile(mFile, getTemporaryDecryptedPath());
    mPlayer = new MediaPlayer();

    // Used to reset state of play button
    mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mp) {
        VoiceCaptionPlaybackDialog.this.getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // Posted to the UI thread because it touches the play button. Rewinding to 0 makes the
            // next click play from the start.
            isPlaying = false;
            playButton.setImageDrawable(getResources().getDrawable(R.drawable.white_play));
            mPlayer.seekTo(0);
          }
        });
      }
    });

    try {
      mPlayer.setDataSource(getTemporaryDecryptedPath());
      mPlayer.prepare();
    } catch (IOException e) {
      e.printStackTrace();
      // When preparing fails, the player is released and nulled and the button is disabled. Each
      // timer tick then logs and returns early because mPlayer is null.
      mPlayer.release();
      mPlayer = null;
      playButton.setEnabled(false);
    }

    // Used to update time display during playback
    mElapsedTimer = new Timer();
    // The first tick comes after 200 ms and later ticks follow every 200 ms.
    mElapsedTimer.schedule(mTimerTask, 200, 200);

    playButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        isPlaying = !isPlaying;

        // Change button icon accordingly
        playButton.setImageDrawable(getResources().getDrawable(isPlaying ? R.drawable.white_pause : R.drawable.white_play));

        // toggle pause
        if (!isPlaying) {
          if (mPlayer != null)
            mPlayer.pause();
        }
        else {
          // Reads the position before start() and seeks back to it afterwards, so playback resumes
          // where the pause left it.
          int currentPos = mPlayer.getCurrentPosition(); //in millisecond
          mPlayer.start();
          mPlayer.seekTo(currentPos);
        }
      }
    });

    return view;
  }

  private String getTemporaryDecryptedPath() {
    return FileManager.getHiddenTempPath() + "/" + TEMP_FILE_PATH;
  }

  class ClockTimerTask extends TimerTask {
    public void run() {
      final String txt;
      // Holds the fragment's lock while reading the player, so onDismiss cannot release it in the
      // middle of a read. The text is built inside the lock and posted to the UI thread outside
      // it.
      synchronized (VoiceCaptionPlaybackDialog.this) {
        if (mPlayer == null) {
          Log.e(TAG, "Trying to run without valid mPlayer instance! FAIL");
          return;
        }

        // Get and format play time and total duration
        int elapsedSecs = mPlayer.getCurrentPosition() / 1000;
        int durationSecs = mPlayer.getDuration() / 1000;
        txt = DateTimeHelper.formatDurationStringMinsSecs(elapsedSecs)
            + " / " + DateTimeHelper.formatDurationStringMinsSecs(durationSecs);
      }

      VoiceCaptionPlaybackDialog.this.getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          elapsedTimeText.setText(txt);
        }
      });
    }
  }

}
