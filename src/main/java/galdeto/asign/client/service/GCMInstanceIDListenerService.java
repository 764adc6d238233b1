/*
 * Keeps the server's record of this device's Firebase push token current. When Firebase reports a
 * new token, onTokenRefresh calls the static sendRegistrationToServer, which other code can also
 * call directly. That method reads the current token and runs an ApplicationRegistrationTask
 * asynchronously. It then records in the shared preference flag gcmExpectingTokenUpdate whether
 * another registration attempt is still needed.
 */
package galdeto.asign.client.service;

import android.util.Log;

import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.task.ApplicationRegistrationTask;
import galdeto.asign.client.task.GenericRequestTask;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class GCMInstanceIDListenerService extends FirebaseInstanceIdService
{
    private static final String TAG = "MyInstanceIDLS";

    /**
     * Called if InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        sendRegistrationToServer();
    }

    /**
     * Sends the current push token to the server. If sending fails, flags that the
     * registration should be attempted again.
     */
    public static void sendRegistrationToServer() {
        try {
            // getToken returns null when no token has been issued yet; a null or empty token is
            // only logged, nothing is sent and the retry flag is left as it was.
            String token = FirebaseInstanceId.getInstance().getToken();
            if (token != null && token.length() > 0) {
                ApplicationRegistrationTask task = new ApplicationRegistrationTask();
                // Runs when the task completes: success clears the retry flag, and any failure
                // sets it so a later caller knows to send again.
                task.listener = new GenericRequestTask.Listener() {
                    @Override
                    public void postTaskFinished(boolean success, int responseCode, String response) {
                        if (success) {
                            UserPreferences.sharedPrefs().gcmExpectingTokenUpdate = false;
                            Log.i(TAG, "Push Token sent successfully to database!");
                        } else {
                            UserPreferences.sharedPrefs().gcmExpectingTokenUpdate = true;
                            Log.e(TAG, "Setting gcmExpectingTokenUpdate to true, registration should be attempted again soon.");
                        }
                        Log.d(TAG, "(Response was: " + responseCode + ": " + response + ")");
                    }
                };
                task.execute();

            } else {
                Log.w(TAG, "Wanted to send registration token to server but you don't have one registered!");
            }
        }catch(IllegalStateException e){
            // An IllegalStateException from the Firebase calls is printed and swallowed, so
            // nothing is sent and the flag is untouched.
            e.printStackTrace();
        }
    }
}
