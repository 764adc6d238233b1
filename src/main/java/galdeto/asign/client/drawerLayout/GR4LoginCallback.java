/*
 * Receives the result of the GR4 login started by DrawerMenuView.doGR4Authentication and applies
 * it on the main thread through the view's mainHandler. Both outcomes clear the view's in-progress
 * flag and start the entity upload and ROI transfer jobs. Success hides the missing video server
 * note; failure shows it and warns with a toast, and when the username is already active it also
 * opens an error dialog.
 */
package galdeto.asign.client.drawerLayout;

import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import galdeto.asign.client.R;
import galdeto.asign.client.dialog.GlobalToaster;
import galdeto.asign.client.jobdispatcher.AsignJobDispatcher;
import galdeto.asign.gr4coms.manager.GR4Client;

class GR4LoginCallback implements GR4Client.ResponseCallbacks
{
    /**
     * The view whose package-private flag, handler, note and context these callbacks change.
     */
    final DrawerMenuView outer;
    GR4LoginCallback(DrawerMenuView view) {
        outer = view;
    }


    @Override
    public void success(GR4Client.ResponseData data)
    {
        outer.mainHandler.post(() -> {
            Log.d("DrawerMenuView", "GR4 parallel login successful");

            outer.isAttemptingGR4Login = false;
            outer.videoServerMissingText.setVisibility(View.GONE);

            AsignJobDispatcher.getInstance().startEntityUploadJob(outer.context, false, "");
            AsignJobDispatcher.getInstance().startROITransferJob(0, 0);
        });
    }

    @Override
    public void failure(GR4Client.ResponseData data)
    {
        outer.mainHandler.post(() -> {
            // The failure reason is read from the client's last login state, not from the response
            // data.
            GR4Client.LoginState state = GR4Client.getInstance().getLastLoginState();
            Log.e("DrawerMenuView", "Failed GR4 login: " + state);

            outer.isAttemptingGR4Login = false;
            outer.videoServerMissingText.setVisibility(View.VISIBLE);
            GlobalToaster.makeErrorToast(outer.context.getString(R.string.video_server_down_temp_warning), Gravity.TOP);
            if (state == GR4Client.LoginState.UsernameAlreadyActive)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(outer.context);
                builder.setTitle(R.string.error);
                builder.setMessage("This username appears to be trying to log in multiple times simultaneously, from this device.\n\n" +
                        "Please log out and try again. If this problem persists, please contact your server administrator for assistance.");
                builder.setPositiveButton(R.string.ok, (dialogInterface, i) -> dialogInterface.dismiss());

                AlertDialog dialog = builder.create();
                dialog.show();
            }

            // The same jobs start after a failure as after a success.
            AsignJobDispatcher.getInstance().startEntityUploadJob(outer.context, false, "");
            AsignJobDispatcher.getInstance().startROITransferJob(0, 0);
        });
    }
}
