/*
 * Builds the settings screen: onCreate loads the user preferences and the interval choices, binds
 * the layout's views to fields, and then wires each control so that user changes are written
 * straight back to UserPreferences. Credential changes go through performLogin. It runs a
 * LoginTCPAsyncTask whose listener shows a progress dialog and then, depending on the result code,
 * either saves the typed username and password or shows an error toast. The create-account screen
 * returns its credentials through onActivityResult into the same login path. Legal links open
 * inside LegalTermsActivity, and the welcome-tips button finishes the screen with
 * RESULT_SHOW_WELCOME_WINDOW.
 */
package no.galdeto.basicasigns.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.activity.BaseActivity;
import galdeto.asign.client.activity.FormsActivity;
import galdeto.asign.client.activity.LegalTermsActivity;
import galdeto.asign.client.dialog.GlobalToaster;
import galdeto.asign.client.jobdispatcher.AsignJobDispatcher;
import galdeto.asign.client.task.LoginTCPAsyncTask;

import com.drew.lang.annotations.Nullable;

import info.hoang8f.android.segmented.SegmentedGroup;

import no.galdeto.basicasigns.R;

public class SettingsActivity extends BaseActivity
{
    /**
     * Result code handed to setResult when the welcome-tips button is pressed, so the launching
     * activity can compare against it in its own onActivityResult.
     */
    public static int RESULT_SHOW_WELCOME_WINDOW = 100;

    /**
     * Bound to the view with id settings_btnLogout; its click starts a login with whatever
     * credentials are typed in the fields.
     */
    private Button btnLogin;
    /**
     * Stays null when the layout has no new-user button, which is why setupButtons checks it
     * before attaching a listener.
     */
    @Nullable
    private Button btnNewAccount;
    /**
     * View ids of the buttons that selectDisplayLocation paints; position i in this array matches
     * location format value i.
     */
    private int[] displayLocationButtonIDsz = null;

    private TextView contactIntervalLabel;
    private String []previewSizes;
    /**
     * Server contact interval choices in minutes, held as strings; a seek bar position is used
     * directly as an index into this array.
     */
    private String []contactIntervalMinutes;

    private RelativeLayout loginPanelLayout;
    private TextView loginPanelTitle;
    /**
     * Most recent login task, kept so that a new login attempt or cancelling the progress dialog
     * can cancel it.
     */
    private LoginTCPAsyncTask loginTask;
    /**
     * Created in onStarted, then dismissed and set back to null in onFinished.
     */
    private ProgressDialog mLoginProgressDialog;
    private EditText passwordField;
    private UserPreferences prefs;
    private EditText serverField;
    private EditText usernameField;

    /**
     * Joins the app name with the package versionName. When the is_dsign boolean resource is true
     * it also appends the versionCode, padded to at least three digits, so versionCode 7 gives " -
     * Build 007". If the package lookup fails, the method returns an empty string.
     */
    public static String getAppVersionDescription(Activity activity)
    {
        String versionStr = "";
        try
        {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            String buildVersionStr = String.format("%03d", info.versionCode);
            versionStr = activity.getString(R.string.app_name) + " ver " + info.versionName;
            if (activity.getResources().getBoolean(R.bool.is_dsign))
            {
                versionStr += " - Build " + buildVersionStr;
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        return versionStr;
    }

    /**
     * Builds and wires the screen once per creation; every control starts from the values
     * currently stored in preferences.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Preferences and the interval array must be loaded before the setup calls below, because
        // updateContactIntervalText and setupSliders read both of them.
        prefs = getUserPreferences();
        previewSizes = getResources().getStringArray(R.array.preview_sizes_values);
        contactIntervalMinutes = getResources().getStringArray(R.array.server_contact_interval_values);

        setTitle(R.string.preferences);
        // The layout must be set before any findViewById call, or the lookups below return null.
        setContentView(R.layout.activity_settings);

        TextView settingsAppTxt = (TextView)findViewById(R.id.settings_appTxt);
        if (settingsAppTxt != null)
        {
            settingsAppTxt.setText(getAppVersionDescription(this));
        }

        contactIntervalLabel = (TextView) findViewById(R.id.settings_server_contact_interval_text);
        btnLogin = (Button) findViewById(R.id.settings_btnLogout);
        btnNewAccount = (Button) findViewById(R.id.settings_btnNewUser);
        usernameField = (EditText) findViewById(R.id.settings_login_input_username);
        passwordField = (EditText) findViewById(R.id.settings_login_input_password);
        serverField = (EditText) findViewById(R.id.settings_login_input_server);
        loginPanelTitle = (TextView) findViewById(R.id.settings_login_title);
        loginPanelLayout = (RelativeLayout) findViewById(R.id.settings_login_panel_layout);

        // The host cannot be changed by the user
        serverField.setEnabled(false);

        // Views are bound before these calls because updateContactIntervalText writes into
        // contactIntervalLabel and setupLoginPanel fills the text fields.
        updateContactIntervalText();
        setupButtons();
        setupToggles();
        setupSliders();
        setupTables();
        setupLoginPanel();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.i("Activity Event", "onResume: " + this.getLocalClassName());
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Log.i("Activity Event", "onPause: " + this.getLocalClassName());
    }

    /**
     * Refreshes the credential fields and the panel title from the stored preferences. It runs on
     * create and again after a successful or a rejected login, so a rejected login puts the stored
     * credentials back in the fields, or empties the fields when no user is logged in.
     */
    private void setupLoginPanel()
    {
        serverField.setText(prefs.hostName());
        if (prefs.isLoggedIn())
        {
            usernameField.setText(prefs.userName());
            passwordField.setText(prefs.password());
            loginPanelTitle.setText(getString(R.string.user_credentials));
            loginPanelTitle.setTextColor(getResources().getColor(R.color.colorPrimary));
        }
        else
        {
            usernameField.setText("");
            passwordField.setText("");
            loginPanelTitle.setText(getString(R.string.offline_mode_announcement));
            loginPanelTitle.setTextColor(getResources().getColor(R.color.red));
        }
    }

    private void setupButtons()
    {
        btnLogin.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // If both fields equal the stored credentials, a login would change nothing, so a
                // hint toast is shown instead; compareTo returns 0 only for equal strings.
                if ((usernameField.getText().toString().compareTo(prefs.userName()) == 0) && (passwordField.getText().toString().compareTo(prefs.password()) == 0))
                {
                    GlobalToaster.makeToast("Please enter a different username and password, then press 'Change User' to log in as that user", null, Gravity.CENTER, Toast.LENGTH_LONG);
                }
                else
                {
                    performLogin();
                }
                hideKeyboard();
            }
        });

        if (btnNewAccount != null)
        {
            btnNewAccount.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent = new Intent(getApplicationContext(), CreateAccountActivity.class);
                    // Request code 1 is the value onActivityResult checks to pick up the new
                    // account's credentials.
                    startActivityForResult(intent, 1);
                }
            });
        }

        findViewById(R.id.settings_btnWelcomeTips).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The result is set before finish so the caller receives
                // RESULT_SHOW_WELCOME_WINDOW.
                setResult(RESULT_SHOW_WELCOME_WINDOW);
                prefs.setShowWelcomeMessage(true);
                finish();
            }
        });
        Button termsButton = (Button) findViewById(R.id.settings_legal_terms);
        termsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                openURL("http://www.company.example/terms-of-service/");
            }
        });

        Button privacyPolicyButton = (Button) findViewById(R.id.settings_legal_privacy);
        privacyPolicyButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                openURL("http://www.company.example/privacy-policy/");
            }
        });

        Button eulaButton = (Button) findViewById(R.id.settings_legal_eula);
        eulaButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                openURL("http://www.company.example/end-user-license-agreement/");
            }
        });

        Button openSourceLicencesButton = (Button) findViewById(R.id.settings_legal_libraries);
        openSourceLicencesButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // A packaged asset page opens through the same viewer activity as the web pages.
                openURL("file:///android_asset/legal/OpenSourceLicenseAttributions.html");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {  // Check that the request code matches the one used in startActivityForResult()

            if (resultCode == RESULT_OK)
            {  // Activity completed successfully

                // The returned extras are put into the fields rather than passed on, because
                // performLogin reads the credentials from the fields.
                String newUserName = data.getStringExtra("username");
                String newPassword = data.getStringExtra("password");

                // Use the returned values here
                usernameField.setText(newUserName);
                passwordField.setText(newPassword);
                performLogin();
            }
        }
    }

    private void setupToggles() {
        SwitchCompat forceGpsToggle = (SwitchCompat) findViewById(R.id.settings_location_forceGPS_toggle);
        // The stored value is applied before the listener is attached, so loading it does not
        // trigger a write back to preferences.
        forceGpsToggle.setChecked(prefs.getForceGPSLocation());
        forceGpsToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                prefs.setForceGPSLocation(isChecked);
            }
        });
    }

    private void setupSliders()
    {
        SeekBar seekBarContactInterval = (SeekBar) findViewById(R.id.settings_server_contact_interval_seekBar);
        float interval = prefs.serverContactInterval();
        // Finds the array index whose numeric value equals the stored interval; if no entry
        // matches, the seek bar keeps its layout default. For example, with values {"0","15","60"}
        // and a stored 60, the progress becomes 2. The listener is attached afterwards, so this
        // setProgress does not save anything.
        for(int i=0; i<contactIntervalMinutes.length; i++)
        {
            if(Float.valueOf(contactIntervalMinutes[i]) == interval)
            {
                seekBarContactInterval.setProgress(i);
                break;
            }
        }
        seekBarContactInterval.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // The bounds check keeps progress a valid index even if the seek bar's maximum is
                // larger than the array.
                if(progress>=0 && progress < contactIntervalMinutes.length)
                {
                    prefs.setServerContactInterval(contactIntervalMinutes[progress]);
                    updateContactIntervalText();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                // Runs only when the user releases the slider, so the job starts once per drag
                // rather than on every progress step.
                AsignJobDispatcher.getInstance().startROITransferJob(0,0);
            }
        });
    }

    /**
     * Formats the stored interval in whole units: zero or less shows "Never", under 60 is shown in
     * minutes, under 1440 in hours, and anything else in days, truncated by the int cast. For
     * example, 90 gives "1" plus the hour string, and 2880 gives "2" plus the day string.
     */
    private void updateContactIntervalText()
    {
        float interval = prefs.serverContactInterval();
        String intervalStr = "Never";
        if (interval > 0)
        {
            if (interval < 60)
                intervalStr = String.valueOf((int) interval) + " " + getResources().getString(R.string.minute_s);
            else if (interval < 24 * 60)
                intervalStr = String.valueOf((int) (interval / 60)) + " " + getResources().getString(R.string.hour_s);
            else
                intervalStr = String.valueOf((int) (interval / (24 * 60))) + " " + getResources().getString(R.string.day_s);
        }
        contactIntervalLabel.setText(intervalStr);
    }

    /**
     * Checks the radio child at the stored locationFormat index, then stores the checked child's
     * position on every change, so the preference holds a child index and not a view id.
     */
    private void setupTables()
    {
        SegmentedGroup locationTypeGroup = (SegmentedGroup) findViewById(R.id.settings_location_display_type_group);
        RadioButton defaultRadioButton = (RadioButton) locationTypeGroup.getChildAt(prefs.locationFormat());
        defaultRadioButton.setChecked(true);
        locationTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, @IdRes int checkedId)
            {
                // checkedId is a view id; indexOfChild turns it back into the position that is
                // stored.
                prefs.setLocationFormat(locationTypeGroup.indexOfChild(findViewById(checkedId)));
            }
        });
        RadioButton settings_location_display_button_4 = (RadioButton) findViewById(R.id.settings_location_display_button_4);
        // Shows the fourth location-format button whatever visibility the layout gives it.
        settings_location_display_button_4.setVisibility(View.VISIBLE);
    }

    /**
     * Paints only the button at index light grey and all the others white, then saves index as the
     * location format.
     */
    private void selectDisplayLocation(int index)
    {
        for(int i=0; i<displayLocationButtonIDsz.length; i++)
        {
            Button uiButton = (Button) findViewById(displayLocationButtonIDsz[i]);
            uiButton.setBackgroundColor(getResources().getColor((i == index) ? R.color.light_grey : R.color.white));
        }
        prefs.setLocationFormat(index);
    }

    /**
     * Cancels any running login before starting a new one, so only the latest task reports to
     * mLoginListener. The server field's text is saved as the host first and then read back for
     * the task.
     */
    private void performLogin()
    {
        if (loginTask != null)
            loginTask.cancel(true);
        getUserPreferences().setHostName(serverField.getText().toString());
        loginTask = new LoginTCPAsyncTask(usernameField.getText().toString(),
                passwordField.getText().toString(),
                getUserPreferences().hostName(),
                mLoginListener);
        loginTask.execute();
    }

    /**
     * Drives the UI around a login: onStarted shows a cancellable indeterminate dialog, and
     * onFinished dismisses it and handles result 0 (success), 1 (wrong credentials) or 2 (network
     * failure or unset host). Any other value only dismisses the dialog.
     */
    public LoginTCPAsyncTask.Listener mLoginListener = new LoginTCPAsyncTask.Listener()
    {
        @Override
        public void onStarted()
        {
            mLoginProgressDialog = new ProgressDialog(SettingsActivity.this);
            mLoginProgressDialog.setMessage("Contacting server...");
            mLoginProgressDialog.setIndeterminate(true);
            mLoginProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Cancelling the dialog cancels whichever task loginTask currently holds.
                    loginTask.cancel(true);
                }
            });
            mLoginProgressDialog.show();
        }

        @Override
        public void onFinished(int result)
        {
            // Checked because onFinished may arrive without a dialog having been shown.
            if (mLoginProgressDialog != null)
            {
                mLoginProgressDialog.dismiss();
                mLoginProgressDialog = null;
            }
            switch(result)
            {
                case 0:
                {
                    // Credentials are saved only on success, taken from the same fields the task
                    // was started with.
                    getUserPreferences().setUserName(usernameField.getText().toString());
                    getUserPreferences().setPassword(passwordField.getText().toString());
                    setupLoginPanel();
                    GlobalToaster.makeToast("Successfully logged in!");
                }
                // Inside case 0 before the break, so the forms page is preloaded only after a
                // successful login.
                FormsActivity.preloadFormsWebPage(getApplicationContext());

                break;

                case 1:
                    showError("Wrong username or password");
                    setupLoginPanel();
                    break;

                case 2:
                {
                    // A null or empty host gets its own message; otherwise the failure is reported
                    // as a network problem.
                    if ((getUserPreferences().hostName() == null) || (getUserPreferences().hostName().length() == 0))
                        showError("Server host must be set first.");
                    else
                        showError("Network error - please check settings and retry.");
                }
                break;
            }
        }
    };

    /**
     * Shows the message through the app-wide toaster; errorDesc must not be null, because toString
     * is called on it.
     */
    public void showError(final CharSequence errorDesc)
    {
        GlobalToaster.makeToast(errorDesc.toString());
    }

    /**
     * Opens the page in LegalTermsActivity, passing the address in the kLegalTermsURL extra,
     * rather than in an outside browser.
     */
    public void openURL(String url)
    {
        Intent intent = new Intent(this, LegalTermsActivity.class);
        intent.putExtra("kLegalTermsURL", url);
        startActivity(intent);
    }
}
