/*
 * Login screen. The login button starts a LoginTCPAsyncTask with the entered credentials and the
 * stored host name. The listener shows a cancelable progress dialog and then maps the result code
 * either to an error line or to saving the credentials and opening MainMenuActivity. The
 * create-account button opens CreateAccountActivity for a result and prefills both fields with the
 * credentials it returns. On API 23 and above, creation also asks for overlay permission if it is
 * missing.
 */
package no.galdeto.basicasigns.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import galdeto.asign.client.activity.BaseActivity;
import galdeto.asign.client.task.LoginTCPAsyncTask;

import no.galdeto.basicasigns.R;

public class LoginActivity extends BaseActivity {
    private EditText usernameInput;
    private EditText passwordInput;
    private TextView errorText;

    /**
     * Holds at most one live task; it is replaced on each click and cancelled in onDestroy.
     */
    private LoginTCPAsyncTask loginTask;
    protected ProgressDialog mLoginProgressDialog;

    public LoginTCPAsyncTask.Listener mLoginListener = new LoginTCPAsyncTask.Listener() {
        @Override
        public void onStarted() {
            mLoginProgressDialog = new ProgressDialog(LoginActivity.this);
            mLoginProgressDialog.setMessage("Contacting server...");
            mLoginProgressDialog.setIndeterminate(true);
            // Backing out of the dialog cancels whichever task loginTask holds at that moment.
            mLoginProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    loginTask.cancel(true);
                }
            });
            mLoginProgressDialog.show();
        }

        @Override
        public void onFinished(int result_code) {
            // The dialog may already have been dismissed and cleared by onDestroy, hence the null
            // check.
            if (mLoginProgressDialog != null) {
                mLoginProgressDialog.dismiss();
                mLoginProgressDialog = null;
            }

            // 0 = success, 1 = wrong credentials, 2 = network error
            switch (result_code) {
                case 2:
                    // A network failure with no host configured gets its own message, since no
                    // connection could have been made.
                    if(getUserPreferences().hostName() == null || getUserPreferences().hostName().length() == 0) {
                        showError("Server host must be set first.");
                    } else {
                        showError("Network error - please check settings and retry.");
                    }
                    break;
                case 1:
                    showError("Wrong username or password");
                    break;
                case 0:
                    // Credentials are stored in preferences only after a successful login.
                    getUserPreferences().setUserName(usernameInput.getText().toString());
                    getUserPreferences().setPassword(passwordInput.getText().toString());
                    Intent i = new Intent(getApplicationContext(), MainMenuActivity.class);
                    startActivity(i);
                    // Finishing keeps the login screen off the back stack behind the main menu.
                    finish();
                    break;
                // Other codes show no message; the dialog has already been dismissed above.
                default:
                    break;
            }
        }
    };

    public void showError(CharSequence text) {
        errorText.setText(text);
    }

    private void requestForOverlayPermission() {
        // canDrawOverlays exists only from API 23, so older devices are never prompted.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(!Settings.canDrawOverlays(this)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(String.format( getResources().getString(R.string.main_menu_request_for_overly_permission), getResources().getString(R.string.app_name)));
                builder.setCancelable(false);
                // The dialog cannot be cancelled, and its only button opens the system
                // overlay-permission page for this package.
                builder.setPositiveButton(R.string.ok, (dialog, which) -> {
                    this.startActivity(
                            new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + this.getPackageName())));
                });
                builder.show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        usernameInput = (EditText) findViewById(R.id.login_username);
        passwordInput = (EditText) findViewById(R.id.login_password);
        errorText = (TextView) findViewById(R.id.login_errorText);
        showError("");

        // The lookup is for this app's own package; a failure is only logged and leaves the
        // version text unchanged.
        try {
            ((TextView) findViewById(R.id.login_versionText)).setText("v" +
                    getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        findViewById(R.id.login_button_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLoginButtonClicked();
            }
        });

        findViewById(R.id.login_button_createAccount).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), CreateAccountActivity.class);
                // onActivityResult does not check this request code, so any RESULT_OK result fills
                // the fields.
                startActivityForResult(i, 1);
            }
        });

        requestForOverlayPermission();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            // A RESULT_OK result is expected to carry an intent; CreateAccountActivity.finishHappy
            // always supplies one with both extras.
            String username = data.getStringExtra("username");
            String password = data.getStringExtra("password");

            usernameInput.setText(username);
            passwordInput.setText(password);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels any pending login and dismisses the dialog before the activity goes away, so no
        // dialog window is left attached to a destroyed activity.
        if (loginTask != null) {
            loginTask.cancel(true);
            loginTask = null;
        }
        if (mLoginProgressDialog != null) {
            mLoginProgressDialog.dismiss();
            mLoginProgressDialog = null;
        }
        super.onDestroy();
    }

    private void onLoginButtonClicked() {
        // Cancelling the previous task first keeps repeated clicks from running two logins at
        // once.
        if (loginTask != null) loginTask.cancel(true);

        loginTask = new LoginTCPAsyncTask(
                usernameInput.getText().toString(),
                passwordInput.getText().toString(),
                getUserPreferences().hostName(),
                mLoginListener
        );

        // Clears the previous attempt's error before the new attempt starts.
        showError("");
        loginTask.execute();
    }
}
