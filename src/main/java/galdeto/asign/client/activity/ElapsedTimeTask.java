/*
 * Counts recording time for CameraActivity: each timer tick runs on the UI thread, adds one
 * second, shows it as minutes and seconds, and re-enables the record button.
 */
package galdeto.asign.client.activity;

import galdeto.asign.client.util.DateTimeHelper;

import java.util.TimerTask;

class ElapsedTimeTask extends TimerTask {

    final CameraActivity activity;

    ElapsedTimeTask(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.runOnUiThread(() -> {
            activity.mVideoDurationSeconds++;
            activity.mElapsedTimeTextView.setText(DateTimeHelper.formatDurationStringMinsSecs(activity.mVideoDurationSeconds));
            // With the one-second period set in configureTimer, the count first exceeds 1 on the
            // second tick, so the button returns about two seconds in.
            if (!activity.mRecordVideoImageButton.isEnabled() && activity.mVideoDurationSeconds > 1) {
                activity.mRecordVideoImageButton.setEnabled(true);
                activity.mRecordVideoImageButton.setImageAlpha(255);
            }
        });
    }
}
