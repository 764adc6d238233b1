/*
 * Displays progress for the current tasks of two task managers from UserPreferences, the video
 * processing one and the ffmpeg one, each in its own skin-defined row with a title, a progress bar
 * and a cancel button. onResume syncs the rows to each manager's current task and then registers
 * the dialog as a listener on both managers, and onDestroy unregisters it. Task callbacks pick a
 * row by comparing the task's manager with the video manager and update it through setTaskUI. A
 * finished task closes the dialog. The dialog is pinned to the top of the screen at the y offset
 * passed to newInstance.
 */
package galdeto.asign.client.dialog;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import galdeto.asign.client.R;
import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.flowtask.FlowTask;
import galdeto.asign.client.skin.AsignSkinManager;

public class VideoProgressDialog extends DialogFragment implements FlowTask.Listener {
  private View videoTaskLayout;
  private TextView videoTaskTitle;
  private ProgressBar videoProgressBar;
  private ImageButton videoTaskCancel;

  private View ffmpegTaskLayout;
  private TextView ffmpegTaskTitle;
  private ProgressBar ffmpegProgressBar;
  private ImageButton ffmpegTaskCancel;

  /**
   * Argument key for the dialog's vertical offset from the top of the screen, which is applied to
   * the window's layout params in onViewCreated.
   */
  public static String kVideoProgressDialogYPosition = "kVideoProgressDialogYPosition";

  private UserPreferences getPrefs() {
    return UserPreferences.sharedPrefs();
  }

  public static VideoProgressDialog newInstance(int y) {
    VideoProgressDialog d = new VideoProgressDialog();
    Bundle args = new Bundle();
    args.putInt(kVideoProgressDialogYPosition, y);
    d.setArguments(args);
    return d;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    return inflater.inflate(R.layout.video_progress_dialog_fragment, container);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // The second argument lets the lookup report a missing entry as -1. In that case this row's
    // fields stay null, and the null checks in the callbacks and in setTaskUI skip it.
    int layoutId = AsignSkinManager.getValue(AsignSkinManager.Key.ViewVideoProgressDialogLayout, true);
    if (layoutId != -1) {
      videoTaskLayout = view.findViewById(layoutId);
      videoTaskTitle = (TextView) view.findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewVideoProgressDialogTitle));
      videoTaskCancel = (ImageButton) view.findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewVideoProgressDialogCancelButton));
      videoTaskCancel.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Cancels whichever task the video manager holds at click time. If that task has already
          // ended, there may be none.
          FlowTask task = getPrefs().videoProcessingTaskManager().getCurrentTask();
          if (task != null) {
            task.cancel();
          }
        }
      });
      videoProgressBar = (ProgressBar) view.findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewVideoProgressDialogProgressBar));
    }

    layoutId = AsignSkinManager.getValue(AsignSkinManager.Key.ViewVideoProgressDialogFFMPEGLayout, true);
    if (layoutId != -1) {
      ffmpegTaskLayout = view.findViewById(layoutId);
      ffmpegTaskTitle = (TextView) view.findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewVideoProgressDialogFFMPEGTitle));
      ffmpegTaskCancel = (ImageButton) view.findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewVideoProgressDialogFFMPEGCancelButton));
      ffmpegTaskCancel.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Same as the video row, but reads the ffmpeg manager's current task.
          FlowTask task = getPrefs().ffmpegProcessingTaskManager().getCurrentTask();
          if (task != null) {
            task.cancel();
          }
        }
      });
      ffmpegProgressBar = (ProgressBar) view.findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewVideoProgressDialogFFMPEGProgressBar));
    }

    // Defaults to 0, which places the dialog flush with the top edge.
    int yOffset = getArguments().getInt(kVideoProgressDialogYPosition, 0);

    Window window = this.getDialog().getWindow();
    window.requestFeature(Window.FEATURE_NO_TITLE);
    WindowManager.LayoutParams params = window.getAttributes();
    // With gravity TOP, params.y counts from the top of the screen rather than from the center.
    params.gravity = Gravity.TOP;
    params.y = yOffset;
    window.setAttributes(params);
  }

  @Override
  public void onStart() {
    super.onStart();
    // change layout params for dialog
    this.getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
        this.getDialog().getWindow().getAttributes().height);
  }

  @Override
  public void onTaskBeginUI(FlowTask task) {
    // setup UI
    boolean isVideoTask = task.getManager() == getPrefs().videoProcessingTaskManager();
    View layout = isVideoTask ? videoTaskLayout : ffmpegTaskLayout;
    TextView titleUI = isVideoTask ? videoTaskTitle : ffmpegTaskTitle;
    View cancelUI = isVideoTask ? videoTaskCancel : ffmpegTaskCancel;
    ProgressBar progressUI = isVideoTask ? videoProgressBar : ffmpegProgressBar;

    if (layout != null) {
      layout.setAlpha(1.0f);
      layout.setVisibility(View.VISIBLE);
      // The cancel button is hidden for tasks that cannot be cancelled and shown otherwise, so a
      // reused row does not keep the previous task's setting.
      cancelUI.setVisibility(!task.canBeCancelled() ? View.GONE : View.VISIBLE);
      // Starts from the task's latest reported progress, so a dialog opened partway through a task
      // shows where the task already is.
      setTaskUI(task.getDescription(), task.getLatestStatus().progress, titleUI, progressUI);
    }
  }

  @Override
  public void onTaskProgressUI(FlowTask task, float progress) {
    // setup UI
    boolean isVideoTask = task.getManager() == getPrefs().videoProcessingTaskManager();
    TextView titleUI = isVideoTask ? videoTaskTitle : ffmpegTaskTitle;
    ProgressBar progressUI = isVideoTask ? videoProgressBar : ffmpegProgressBar;

    // Updates only the title and the bar, and leaves the row's visibility as onTaskBeginUI set it.
    setTaskUI(task.getDescription(), progress, titleUI, progressUI);
  }

  @Override
  public void onTaskFinishUI(FlowTask task, boolean aborted, FlowTask.Error error) {
    boolean isVideoTask = task.getManager() == getPrefs().videoProcessingTaskManager();
    View layout = isVideoTask ? videoTaskLayout : ffmpegTaskLayout;

    if (layout != null) {
      layout.setVisibility(View.GONE);
    }
    // Finishing either task closes the whole dialog, even if the other task is still running.
    // getDialog() is checked because the dialog may already be gone.
    if (getDialog() != null) {
      dismiss();
    }
  }

  private void setTaskUI(String description,
      float progress,
      TextView title,
      ProgressBar progressBar) {
    // Scales progress by 100 and truncates. For example, 0.456 gives 45, which is set on the bar
    // and shown as "<description>: 45%".
    int progressPct = (int) (progress * 100);
    String msg = description + ": " + progressPct + "%";
    if (title != null) {
      title.setText(msg);
    }
    if (progressBar != null) {
      progressBar.setProgress(progressPct);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Pairs with the addTaskListener calls in onResume, so the managers stop calling back into a
    // destroyed fragment.
    getPrefs().videoProcessingTaskManager().removeTaskListener(this);
    getPrefs().ffmpegProcessingTaskManager().removeTaskListener(this);
  }

  @Override
  public void onPause() {
    super.onPause();

    // The dialog does not outlive a pause: it is dismissed here, while its listeners stay
    // registered until onDestroy.
    dismiss();
  }

  @Override
  public void onResume() {
    super.onResume();

    // Set UI based on the state so far of the video processing task
    FlowTask videoTask = getPrefs().videoProcessingTaskManager().getCurrentTask();
    FlowTask ffmpegTask = getPrefs().ffmpegProcessingTaskManager().getCurrentTask();

    // A task that is missing or finished gets its row hidden instead of rebuilt.
    if (videoTask != null && !videoTask.getLatestStatus().isFinished) {
      onTaskBeginUI(videoTask);
    } else if (videoTaskLayout != null) {
      videoTaskLayout.setVisibility(View.GONE);
    }

    if (ffmpegTask != null && !ffmpegTask.getLatestStatus().isFinished) {
      onTaskBeginUI(ffmpegTask);
    } else if (ffmpegTaskLayout != null) {
      ffmpegTaskLayout.setVisibility(View.GONE);
    }

    // Registered only after the sync above, so callbacks start from a UI that already matches each
    // manager's current state.
    getPrefs().videoProcessingTaskManager().addTaskListener(this);
    getPrefs().ffmpegProcessingTaskManager().addTaskListener(this);
  }

}
