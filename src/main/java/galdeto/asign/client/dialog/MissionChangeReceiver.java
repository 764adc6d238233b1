/*
 * Relays mission-change broadcasts to a MissionConfigDialog, making its list controller fetch the
 * mission list again on the activity's UI thread.
 */
package galdeto.asign.client.dialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class MissionChangeReceiver extends BroadcastReceiver {
    final MissionConfigDialog dialog;

    MissionChangeReceiver(MissionConfigDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Intents without an action are ignored, and any action other than the mission-change one
        // falls through the switch with no effect.
        if (action != null) {
            dialog.getActivity().runOnUiThread(() -> {
                switch (action) {
                    case "kGCMPushNoteMissionDidChange":
                        dialog.mListController.getMissionsList();
                        break;
                    default:
                }
            });
        }
    }
}
