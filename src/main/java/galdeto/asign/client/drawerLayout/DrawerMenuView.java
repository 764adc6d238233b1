/*
 * Builds the connection part of the drawer menu: it inflates its layout, wires the login form and
 * keeps the form, status icon, avatar letter and mission text in step with the login state stored
 * in the shared UserPreferences. Logging in runs LoginTCPAsyncTask with the form's credentials. On
 * status 0 it stores them, starts a parallel GR4 video-server login answered by GR4LoginCallback,
 * and calls refreshLoginDetails, which then also fetches the current user over HTTP. Logging out
 * clears the stored credentials, disconnects GR4 and stops live import, and both outcomes are
 * reported to the Listener. The mission text follows the isGettingMission flag, which is driven by
 * the mission-change broadcasts and by getUserCurrentMission.
 */
package galdeto.asign.client.drawerLayout;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import galdeto.asign.client.R;
import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.customAnimation.AnimationUtils;
import galdeto.asign.client.customView.NotScrollableListView;
import galdeto.asign.client.dialog.GlobalToaster;
import galdeto.asign.client.dialog.MissionConfigDialog;
import galdeto.asign.client.dialog.PopupFragment;
import galdeto.asign.client.features.Feature;
import galdeto.asign.client.mission.Mission;
import galdeto.asign.client.service.LiveImportService;
import galdeto.asign.client.skin.AsignSkinManager;
import galdeto.asign.client.task.AsignAPIManager;
import galdeto.asign.client.task.LoginTCPAsyncTask;
import galdeto.asign.gr4coms.GR4JNIWrapper;
import galdeto.asign.gr4coms.manager.GR4Client;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Part of the drawer menu which displays information about the connection
 * and buttons to edit the connection
 */
public class DrawerMenuView extends LinearLayout
{
    private final  String TAG                                     = "DrawerMenuView";


    /**
     * When true, the server and port fields (and the HTTPS port field, once refreshLoginDetails
     * runs while logged out) may be edited while logged out; while logged in they stay disabled
     * whatever its value.
     */
    private        boolean            hostCanBeChanged;
    /**
     * Stored by init; the mission dialog, the HTTP login and the mission fetch cast it to Activity
     * without a check, while the quick-login popup checks with instanceof first.
     */
    Context                          context;
    private        Button             loginButton;
    private        CheckBox           sslServerToggle;
    private        EditText           usernameField, passwordField, serverField, portField, httpsPortField;
    private        LinearLayout       serverConnectionLayout, missionInfoLayout, missionManagementLayout;
    private        RelativeLayout     loginLayout;
    /**
     * Created lazily by configureAndShowProgressDialog and reused on later calls, with only the
     * message replaced.
     */
    private        ProgressDialog     missionsProgressDialog;
    /**
     * Told of connection changes after a successful login and after a logout; it may be null, and
     * both call sites check for that.
     */
    Listener                        listener;
    private       TextView         pictureText, usernameTextView, emailTextView, serverTextView, missionTextView;
    private       ImageView        connectionStatusImage, showHideLoginArrow, quickLoginButton;
    private       LinearLayout     advancedSettingsLayout;
    private       TextView         advancedSettingsText;
    private       ImageView        advancedSettingsArrow;
    /**
     * 5 * 60 * 1000 = 300000 milliseconds; getUserCurrentMission fetches only once the last
     * mission update is at least this old.
     */
    private final long             kDrawerMenuViewGetMissionThreshold = 5 * 60 * 1000; // 5 mins
    private       ImageButton      advancedSettingsInfoButton;
    /**
     * Set when the quick-login button opens the popup, and dismissed and cleared once an entry is
     * picked.
     */
    private       PopupFragment    quickLoginPopup;
    /**
     * Package-private because GR4LoginCallback shows or hides it directly; refreshLoginDetails
     * shows it when logged in with no GR4 connection and no GR4 login running.
     */
    TextView videoServerMissingText;
    private String currentMission;
    /**
     * While true, updateMissionTextView shows the loading text instead of the mission name; it is
     * set by a running fetch or by a mission-will-change broadcast.
     */
    boolean isGettingMission = false;
    /**
     * Set by doGR4Authentication and cleared by GR4LoginCallback on either outcome; while it is
     * true, refreshLoginDetails leaves the missing video server note hidden.
     */
    boolean isAttemptingGR4Login = false; // this keeps track of whether a GR4 login is in progress
    /**
     * Bound to the main looper, so work posted by the broadcast receiver and by GR4LoginCallback
     * changes views on the UI thread.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    // handles web login
    LoginTCPAsyncTask loginTask;

    /**
     * Each constructor passes its arguments to LinearLayout and then calls init, so views built in
     * code and views inflated from XML are wired the same way.
     */
    public DrawerMenuView(Context context)
    {
        super(context);
        init(context);
    }

    public DrawerMenuView(Context context, @Nullable AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public DrawerMenuView(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * The four-argument LinearLayout constructor exists only from API 21.
     */
    @TargetApi(21)
    public DrawerMenuView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Inflates drawer_layout_menu with attachToRoot true, so its children become children of this
     * LinearLayout; setupUI then finds them by id, so this order is required.
     */
    private void init(Context context)
    {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.drawer_layout_menu, this, true);
        // Must be set before setupUI, because setupUI ends with refreshLoginDetails, which calls
        // context.getString.
        this.context = context;
        setupUI();
    }

    /**
     * Looks up the child views, attaches every click, long-click and text handler, registers the
     * mission broadcast receiver and ends with refreshLoginDetails, so the form matches the stored
     * login state from the start.
     */
    private void setupUI()
    {
        connectionStatusImage = findViewById(R.id.drawerLayout_connectionStatusImage);
        pictureText = findViewById(R.id.drawerLayout_userInfoText);
        usernameTextView = findViewById(R.id.drawerLayout_usernameTextView);
        emailTextView = findViewById(R.id.drawerLayout_emailTextView);
        serverTextView = findViewById(R.id.drawerLayout_serverTextView);
        loginLayout = findViewById(R.id.drawerLayout_loginLayout);
        usernameField = findViewById(R.id.drawerLayout_loginUsername);
        passwordField = findViewById(R.id.drawerLayout_loginPassword);
        serverField = findViewById(R.id.drawerLayout_loginServer);
        portField = findViewById(R.id.drawerLayout_loginPort);
        httpsPortField = findViewById(R.id.drawerLayout_loginHttpsPort);
        sslServerToggle = findViewById(R.id.drawerLayout_loginSSL);
        loginButton = findViewById(R.id.drawerLayout_btnLogout);
        serverConnectionLayout = findViewById(R.id.drawerLayout_serverConnectionLayout);
        missionInfoLayout = findViewById(R.id.drawerLayout_missionInformationLayout);
        missionManagementLayout = findViewById(R.id.drawerLayout_missionManagementLayout);
        missionTextView = findViewById(R.id.drawerLayout_missionTextView);
        showHideLoginArrow = findViewById(R.id.drawerLayout_showHideLoginArrow);
        quickLoginButton = findViewById(R.id.drawerLayout_btnQuickLoginMenu);
        advancedSettingsText = findViewById(R.id.drawerLayout_advancedSettingsTitle);
        advancedSettingsArrow = findViewById(R.id.drawerLayout_advancedSettingsArrow);
        advancedSettingsLayout = findViewById(R.id.drawerLayout_advancedSettingsLayout);
        advancedSettingsInfoButton = findViewById(R.id.drawerLayout_advancedSettingsInfoButton);
        videoServerMissingText = findViewById(R.id.drawerLayout_noGR4ErrorView);
        // Hidden until refreshLoginDetails or GR4LoginCallback decides whether the video server is
        // missing.
        videoServerMissingText.setVisibility(View.GONE);

        // The toggle starts from the stored SSL preference and writes each change straight back to
        // it.
        sslServerToggle.setChecked(getUserPreferences().connectOverSSL());
        sslServerToggle.setOnCheckedChangeListener((compoundButton, b) -> getUserPreferences().setConnectOverSSL(b));

        // One button serves as both login and logout, picked from the stored state at click time;
        // refreshLoginDetails sets its label to match.
        loginButton.setOnClickListener(view -> {
            if (getUserPreferences().isLoggedIn())
            {
                performLogout();
            }
            else
            {
                performLogin();
            }
        });

        // Offers to delete the stored TLS certificate only when the GR4 libraries are loaded, TLS
        // is in use and the user is logged in; it returns true in every case, so the long press is
        // consumed.
        loginButton.setOnLongClickListener(view -> {
            if (GR4JNIWrapper.hasLoadedLibs() && GR4JNIWrapper.usesTLS() && getUserPreferences().isLoggedIn())
            {
                new AlertDialog.Builder(context)
                        .setTitle(context.getString(R.string.delete_tls_cert_title))
                        .setMessage(context.getString(R.string.delete_tls_cert_message))
                        .setPositiveButton(context.getString(R.string.cancel), (dialogInterface, i) -> dialogInterface.dismiss())
                        .setNegativeButton(context.getString(R.string.delete), (dialogInterface, i) -> {
                            // Logs out before deleting, which disconnects GR4 first; the host key
                            // joins host name and GR4 port with a colon, so host "h" and port 1234
                            // give "h:1234".
                            dialogInterface.dismiss();
                            performLogout();
                            String hostkey = getUserPreferences().hostName() + ":" + getUserPreferences().gr4Port();
                            if (GR4JNIWrapper.deleteTLSCertificateForHostKey(hostkey))
                            {
                                Log.i(TAG, "successfully deleted TLS cert for hostkey " + hostkey);
                                GlobalToaster.makeToast(context.getString(R.string.tls_cert_deleted_success));
                            }
                            else
                            {
                                Log.e(TAG, "failed to deleted TLS cert for hostkey " + hostkey);
                                GlobalToaster.makeToast(context.getString(R.string.tls_cert_deleted_failure));
                            }
                        }).show();
            }
            return true;
        });

        // Shows the help text centred, with a duration argument of 30 * 1000.
        advancedSettingsInfoButton.setOnClickListener(view ->
                GlobalToaster.makeToast(context.getString(R.string.advanced_settings_help),
                        null, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 30 * 1000));

        // Fills the form from a past login but leaves the password empty, then focuses the
        // password field and forces the soft keyboard so the user can type it at once, and finally
        // closes the popup.
        QuickLoginAdapter.QuickLoginListener l = item -> {
            usernameField.setText(item.getUserName());
            passwordField.setText("");
            serverField.setText(item.getServerHost());
            portField.setText(String.format(Locale.US, "%d", item.getPort()));
            sslServerToggle.setChecked(item.getIsSSLEnabled());
            passwordField.requestFocus();
            InputMethodManager methodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (methodManager != null)
            {
                methodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
            if (quickLoginPopup != null)
            {
                quickLoginPopup.dismiss();
                quickLoginPopup = null;
            }
        };

        // The popup's y offset is the button's top in the window minus its height; a button at y
        // 800 that is 100 high gives 700.
        quickLoginButton.setOnClickListener(view -> {
            int[] location = new int[] { 0, 0 };
            view.getLocationInWindow(location);
            int yOffset = location[1] - view.getHeight();
            quickLoginPopup = PopupFragment.newListInstance(getResources().getString(R.string.repeat_past_login),
                                                            getResources().getString(R.string.repeat_past_login_description),
                                                            new QuickLoginAdapter(l), yOffset, 0, 0);
            // The fragment manager is reachable only through an Activity; with any other context
            // the popup is only logged, not shown.
            if (context instanceof Activity)
            {
                quickLoginPopup.show(((Activity) context).getFragmentManager(), "Dialog");
            }
            else
            {
                Log.e(TAG, "Can't show popup fragment since my context is not an activity..");
            }
        });

        // Toggles the login form, expanding it when it is currently GONE and collapsing it
        // otherwise.
        serverConnectionLayout.setOnClickListener(view -> setLayoutExpanded(loginLayout.getVisibility() == View.GONE, loginLayout, serverTextView, showHideLoginArrow));

        // Wired only when the title view is found.
        if (advancedSettingsText != null)
        {
            advancedSettingsText.setOnClickListener(view -> {
                // Expands when the section is currently GONE; while it is expanded the info button
                // shows and the arrow hides.
                boolean expanded = advancedSettingsLayout.getVisibility() == View.GONE;
                setLayoutExpanded(expanded, advancedSettingsLayout, advancedSettingsText, advancedSettingsArrow);
                advancedSettingsInfoButton.setVisibility(expanded ? View.VISIBLE : View.GONE);
                advancedSettingsArrow.setVisibility(expanded ? View.GONE : View.VISIBLE);
            });
        }

        // The mission dialog opens only when logged in; offline, a toast announces offline mode
        // instead.
        missionInfoLayout.setOnClickListener(view -> {
            if (getUserPreferences().isLoggedIn())
            {
                MissionConfigDialog.newInstance().show(((Activity) context).getFragmentManager(), "MissionConfigDialogTag");
            }
            else
            {
                GlobalToaster.makeToast(getResources().getString(R.string.offline_mode_announcement), Gravity.CENTER);
            }
        });

        // Only the username and server fields are cleaned of spaces and newlines; the password is
        // left as typed.
        addTextChangeListenerToEditText(usernameField);
        addTextChangeListenerToEditText(serverField);

        // Register to receive messages for mission management
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(messageReceiver, new IntentFilter("kGCMPushNoteMissionWillChange"));
        // Registered here at construction; onAttachedToWindow unregisters and registers again, so
        // attaching does not leave duplicate registrations.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(messageReceiver, new IntentFilter("kGCMPushNoteMissionDidChange"));

        refreshLoginDetails();
    }

    /**
     * Unregisters the receiver when the object is finalized, in addition to the detach path.
     */
    @Override
    protected void finalize() throws Throwable
    {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(messageReceiver);
        super.finalize();
    }

    /**
     * Unregistering first removes every filter this receiver holds, so after each attach it is
     * registered exactly once for each of the two mission actions.
     */
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(messageReceiver);
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(messageReceiver, new IntentFilter("kGCMPushNoteMissionWillChange"));
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(messageReceiver, new IntentFilter("kGCMPushNoteMissionDidChange"));
    }

    /**
     * While detached, mission broadcasts no longer reach this view; the next attach registers the
     * receiver again.
     */
    @Override
    protected void onDetachedFromWindow()
    {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(messageReceiver);
        super.onDetachedFromWindow();
    }

    public void setDrawerMenuViewListener(Listener listener)
    {
        this.listener = listener;
    }

    /**
     * Stores the flag for later logged-out refreshes, but applies it to the server and port fields
     * now only when logged out; while logged in both stay disabled.
     */
    public void setHostCanBeChanged(boolean changable)
    {
        this.hostCanBeChanged = changable;
        if (getUserPreferences().isLoggedIn())
        {
            serverField.setEnabled(false);
            portField.setEnabled(false);
        }
        else
        {
            serverField.setEnabled(changable);
            portField.setEnabled(changable);
        }
    }

    /**
     * Every preference read and write in this class goes through this one shared instance.
     */
    final UserPreferences getUserPreferences()
    {
        return UserPreferences.sharedPrefs();
    }

    /**
     * Fills the options list with a DrawerItemAdapter over the given items and passes item clicks
     * to the given listener.
     */
    public void setupDrawerListView(List<DrawerItem> objects, AdapterView.OnItemClickListener listener)
    {
        NotScrollableListView drawerListView = findViewById(R.id.drawerLayout_optionsListView);
        drawerListView.setAdapter(new DrawerItemAdapter(context, objects));
        drawerListView.setOnItemClickListener(listener);
    }

    /**
     * Copies the stored login state into the UI: server, port and HTTPS port always come from
     * preferences and the advanced section collapses. Then one branch locks the form and shows the
     * logged-in user, or the other clears and unlocks it for offline use.
     */
    public void refreshLoginDetails()
    {
        serverField.setText(UserPreferences.sharedPrefs().hostName());
        portField.setText(String.valueOf(getUserPreferences().port()));

        int httpsPort = getUserPreferences().httpsPort();
        // An HTTPS port of 0 means unset and shows as an empty field; performLogin stores 0 for an
        // empty field, so an empty field stays empty after a refresh.
        httpsPortField.setText(httpsPort != 0 ? String.valueOf(httpsPort) : "");

        // Hidden first; the logged-in branch may show it again.
        videoServerMissingText.setVisibility(View.GONE);

        setLayoutExpanded(false, advancedSettingsLayout, advancedSettingsText, advancedSettingsArrow);
        advancedSettingsInfoButton.setVisibility(View.GONE);

        if (getUserPreferences().isLoggedIn())
        {
            // The login form is collapsed only if it is open, and the offline branch below expands
            // it only if it is closed, so an animation never runs on a view already in the target
            // state.
            if (loginLayout.getVisibility() == View.VISIBLE)
            {
                setLayoutExpanded(false, loginLayout, serverTextView, showHideLoginArrow);
            }
            // Runs on every logged-in refresh and updates email and mission text asynchronously
            // once the server replies.
            doHTTPLogin();
            usernameTextView.setText(getUserPreferences().userName());
            serverTextView.setText(getUserPreferences().hostName());
            usernameField.setText(getUserPreferences().userName());
            // The stored password is put back into the field but masked by the transformation
            // below.
            passwordField.setText(getUserPreferences().password());
            usernameField.setEnabled(false);
            passwordField.setEnabled(false);
            serverField.setEnabled(false);
            portField.setEnabled(false);
            httpsPortField.setEnabled(false);
            quickLoginButton.setEnabled(false);
            quickLoginButton.setColorFilter(Color.LTGRAY, PorterDuff.Mode.SRC_ATOP);
            passwordField.setTransformationMethod(new PasswordTransformationMethod());
            sslServerToggle.setEnabled(false);

            loginButton.setText(context.getString(R.string.logout));
            connectionStatusImage.setColorFilter(getResources().getColor(R.color.green));
            // The avatar shows the first character of the stored user name.
            pictureText.setText(getUserPreferences().userName().substring(0, 1));

            // The note appears only when no GR4 login is in flight and the client is not
            // connected; while a login runs, GR4LoginCallback decides instead.
            if (!isAttemptingGR4Login && !GR4Client.getInstance().isConnected())
            {
                videoServerMissingText.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (loginLayout.getVisibility() == View.GONE)
            {
                setLayoutExpanded(true, loginLayout, serverTextView, showHideLoginArrow);
            }
            // With the feature enabled, the logged-out state makes this show the plain mission
            // label.
            updateMissionTextView();
            usernameTextView.setText(context.getString(R.string.offline_mode_announcement));
            emailTextView.setVisibility(View.INVISIBLE);
            serverTextView.setText(getResources().getString(R.string.main_menu_server_connection));
            usernameField.setText("");
            passwordField.setText("");
            usernameField.setEnabled(true);
            passwordField.setEnabled(true);
            // Host, port and HTTPS port become editable only if setHostCanBeChanged allowed it.
            serverField.setEnabled(hostCanBeChanged);
            portField.setEnabled(hostCanBeChanged);
            httpsPortField.setEnabled(hostCanBeChanged);
            sslServerToggle.setEnabled(true);
            quickLoginButton.setEnabled(true);
            quickLoginButton.setColorFilter(null);

            loginButton.setText(context.getString(R.string.login));
            connectionStatusImage.setColorFilter(getResources().getColor(R.color.light_grey));
            // "!" in the avatar marks offline mode.
            pictureText.setText("!");
        }
    }

    /**
     * Strips every space and newline as the user types, e.g. "my host\n" becomes "myhost", and
     * moves the cursor to the end.
     */
    private void addTextChangeListenerToEditText(final EditText editText)
    {
        editText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s)
            {
                if (editText.getText() != null)
                {
                    String text = editText.getText().toString();
                    text = text.replaceAll(" |\n", "");
                    // setText inside afterTextChanged fires this watcher again; on that second
                    // pass the text is already clean, so the comparison fails and the recursion
                    // stops.
                    if (!editText.getText().toString().equals(text))
                    {
                        editText.setText(text);
                        editText.setSelection(text.length());
                    }
                }
            }
        });
    }

    /**
     * Creates an indeterminate dialog on first use, then only replaces its message and shows it
     * again.
     */
    @SuppressWarnings("deprecation")
    private void configureAndShowProgressDialog(String message)
    {
        if (missionsProgressDialog == null)
        {
            missionsProgressDialog = new ProgressDialog(context);
            missionsProgressDialog.setIndeterminate(true);
        }
        missionsProgressDialog.setMessage(message);
        missionsProgressDialog.show();
    }

    /**
     * Animates the section open or closed, styles the title in bold accent colour or in dark grey
     * with the skin's normal font, and turns the arrow to 180 or back to 0 degrees around the X
     * axis.
     */
    private void setLayoutExpanded(boolean expanded, View layout, TextView titleText, ImageView arrow)
    {
        if (expanded)
        {
            AnimationUtils.expandView(layout);
            titleText.setTextColor(getResources().getColor(R.color.colorAccent));
            titleText.setTypeface(titleText.getTypeface(), Typeface.BOLD);
            arrow.animate().rotationX(180);
        }
        else
        {
            AnimationUtils.collapseView(layout);
            titleText.setTextColor(getResources().getColor(R.color.dark_grey));
            titleText.setTypeface(AsignSkinManager.getFont(AsignSkinManager.FontKey.FontNormal));
            arrow.animate().rotationX(0);
        }
    }

    /**
     * Cancels any running login task, then saves host, port and HTTPS port to preferences before
     * starting a new task, so the task and the later GR4 login read the new values; an empty port
     * field is stored as 0. Username and password are stored only once the login succeeds.
     */
    private void performLogin()
    {
        if (loginTask != null)
            loginTask.cancel(true);

        getUserPreferences().setHostName(serverField.getText().toString());
        if (portField.getText().length() > 0)
        {
            getUserPreferences().setPort(Integer.valueOf(portField.getText().toString()));
        }
        else
        {
            getUserPreferences().setPort(0);
        }

        if (httpsPortField.getText().length() > 0)
        {
            getUserPreferences().setHttpsPort(Integer.valueOf(httpsPortField.getText().toString()));
        }
        else
        {
            getUserPreferences().setHttpsPort(0);
        }

        // The task takes the credentials from the form and the host from preferences, and reports
        // through mLoginListener.
        loginTask = new LoginTCPAsyncTask(usernameField.getText().toString(), passwordField.getText().toString(),
                                          getUserPreferences().hostName(), mLoginListener);
        loginTask.execute();
    }
    /**
     * Created in onStarted and dismissed in onFinished; cancelling it cancels the task.
     */
    ProgressDialog mLoginProgressDialog;
    private final LoginTCPAsyncTask.Listener mLoginListener = new LoginTCPAsyncTask.Listener()
    {
        @Override
        public void onStarted()
        {
            mLoginProgressDialog = new ProgressDialog(context);
            mLoginProgressDialog.setMessage(context.getString(R.string.login_contacting_server));
            mLoginProgressDialog.setIndeterminate(true);
            mLoginProgressDialog.setOnCancelListener(dialogInterface -> loginTask.cancelAndStopListening());
            mLoginProgressDialog.show();
        }

        @Override
        public void onFinished(int status)
        {
            if (mLoginProgressDialog != null)
            {
                mLoginProgressDialog.dismiss();
                mLoginProgressDialog = null;
            }
            switch (status)
            {
                case 0:
                    // The credentials are read from the form when the task finishes, and are
                    // stored before refreshLoginDetails, which fills the locked form from
                    // preferences.
                    getUserPreferences().setUserName(usernameField.getText().toString());
                    getUserPreferences().setPassword(passwordField.getText().toString());

                    // Called before refreshLoginDetails, so isAttemptingGR4Login is already true
                    // and the refresh does not show the missing video server note while GR4 is
                    // still logging in.
                    doGR4Authentication();

                    // log in successful ++
                    refreshLoginDetails();
                    GlobalToaster.makeToast(context.getString(R.string.login_success_msg));
                    if (listener != null)
                    {
                        listener.onConnectionStatusChanged(DrawerMenuView.this, true);
                    }
                    break;

                case 1:
                    GlobalToaster.makeErrorToast(context.getString(R.string.login_bad_credentials_msg), Gravity.CENTER);
                    break;

                case 2:
                    // A null or empty host gets the host-needs-setting message; any other status-2
                    // failure gets the network error.
                    if (UserPreferences.sharedPrefs().hostName() == null || UserPreferences.sharedPrefs().hostName().length() == 0)
                    {
                        GlobalToaster.makeErrorToast(context.getString(R.string.login_host_needs_set_msg), Gravity.CENTER);
                    }
                    else
                    {
                        GlobalToaster.makeErrorToast(context.getString(R.string.login_network_error_msg), Gravity.CENTER);
                    }
                    break;
            }
        }
    };

    /**
     * Clears the stored credentials, disconnects GR4, refreshes the UI into offline mode, turns
     * the mission stream off, stops LiveImportService if it is running and tells the listener the
     * connection is gone.
     */
    private void performLogout()
    {
        UserPreferences.sharedPrefs().setUserName("");
        UserPreferences.sharedPrefs().setPassword("");
        GR4Client.getInstance().disconnect();
        refreshLoginDetails();
        getUserPreferences().setMissionStreamEnabled(false);
        if (LiveImportService.isActive())
        {
            Intent importWork = new Intent(context, LiveImportService.class);
            context.stopService(importWork);
        }
        if (listener != null)
        {
            listener.onConnectionStatusChanged(this, false);
        }
    }

    /**
     * Points the GR4 client at the stored host and GR4 port and logs in with the form's
     * credentials, passing false for verify; GR4LoginCallback clears the flag when the result
     * arrives.
     */
    final void doGR4Authentication()
    {
        isAttemptingGR4Login = true;
        GR4Client.getInstance().setHostAndPort(getUserPreferences().hostName(), getUserPreferences().gr4Port());
        boolean verify = false;
        Log.i(TAG, "DrawerMenuView login happening");
        GR4Client.getInstance().login(verify, usernameField.getText().toString(), passwordField.getText().toString(), new GR4LoginCallback(this));
    }

    /**
     * Asks the API for the current user; on success the user details are filled from the response.
     * Either way the mission text and email are updated on the UI thread, so after a failure they
     * show the details held before.
     */
    private void doHTTPLogin()
    {
        Log.i(TAG, "HTTP login");
        AsignAPIManager.getInstance().getCurrentUser((wasSuccess, response, code) -> {
            if (wasSuccess)
            {
                getUserPreferences().userDetails.setupFromJSON(response);
            }

            ((Activity) context).runOnUiThread(() -> {
                // The email shows only when it is non-null and non-empty; otherwise the view stays
                // INVISIBLE, keeping its space.
                updateMissionTextView();

                if (getUserPreferences().userDetails.getEmail() != null
                        && !getUserPreferences().userDetails.getEmail().equals(""))
                {
                    emailTextView.setText(getUserPreferences().userDetails.getEmail());
                    emailTextView.setVisibility(View.VISIBLE);
                }
                else
                {
                    emailTextView.setVisibility(View.INVISIBLE);
                }
            });
        });
    }

    /**
     * Does nothing when mission management is disabled. Offline it shows the plain mission label,
     * during a fetch the loading text, otherwise the current mission or the no-mission text.
     */
    public void updateMissionTextView()
    {
        if (isMissionManagementFeatureEnabled())
        {
            if (!getUserPreferences().isLoggedIn())
            {
                missionTextView.setText(getResources().getString(R.string.mission));
                return;
            }

            if (isGettingMission)
            {
                missionTextView.setText(getResources().getString(R.string.getting_mission_information));
            }
            else
            {
                // Prefers the mission name and falls back to getMission only when the name is
                // null; an empty name is used as is and gives the no-mission text.
                currentMission = getUserPreferences().userDetails.getMissionName() != null ? getUserPreferences().userDetails.getMissionName() : getUserPreferences().userDetails.getMission();

                if (currentMission != null && !currentMission.equals(""))
                {
                    missionTextView.setText(String.format(getResources().getString(R.string.current_mission), currentMission));
                }
                else
                {
                    missionTextView.setText(getResources().getString(R.string.no_current_mission));
                }
            }
        }
    }

    public void getUserCurrentMission()
    {
        if (isMissionManagementFeatureEnabled())
        {
            Date now = new Date();

            // Fetches only when no fetch is running and the last update is at least 300000 ms old;
            // last updated at t, a call at t + 299999 is skipped and one at t + 300000 fetches.
            if (!isGettingMission && getUserPreferences().userDetails.getLastUpdatedTimeStamp() + kDrawerMenuViewGetMissionThreshold <= now.getTime())
            {
                Log.i(TAG, "Getting current mission");
                isGettingMission = true;
                ((Activity) context).runOnUiThread(this::updateMissionTextView);
                // Success stores the parsed mission first; both outcomes clear the flag and redraw
                // the text on the UI thread.
                AsignAPIManager.getInstance().getUserCurrentMission((wasSuccess, response, code) -> {
                    if (wasSuccess)
                    {
                        Mission mission = Mission.parseJSONMission(response);
                        getUserPreferences().userDetails.updateMissionInformation(mission);
                        isGettingMission = false;
                        ((Activity) context).runOnUiThread(this::updateMissionTextView);
                    }
                    else
                    {
                        isGettingMission = false;
                        ((Activity) context).runOnUiThread(this::updateMissionTextView);
                    }
                });
            }
        }
    }

    /**
     * The mission management section is shown only while the feature is enabled.
     */
    public void setMissionManagementLayoutVisibility()
    {
        missionManagementLayout.setVisibility(isMissionManagementFeatureEnabled() ? View.VISIBLE : View.GONE);
    }

    /**
     * Enabled when the feature manager knows FEATURE_MISSION_MANAGEMENT and its description is not
     * in the user's disabled set; an unknown feature counts as disabled.
     */
    private boolean isMissionManagementFeatureEnabled()
    {
        Feature missionManagementFeature = getUserPreferences().sharedFeatureManager.getFeature("FEATURE_MISSION_MANAGEMENT");
        Set<String> disabledFeatures = getUserPreferences().get_disabledFeatures();

        return (missionManagementFeature != null && !disabledFeatures.contains(missionManagementFeature.getDescription()));
    }

    /**
     * Intents without an action are ignored; the others are handled on the main thread through
     * mainHandler. Will-change turns on the loading text and did-change turns it off, and any
     * other action changes nothing.
     */
    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null)
                return;
            mainHandler.post(() -> {
                switch (action)
                {
                    case "kGCMPushNoteMissionWillChange":
                        isGettingMission = true;
                        updateMissionTextView();
                        break;
                    case "kGCMPushNoteMissionDidChange":
                        isGettingMission = false;
                        updateMissionTextView();
                        break;
                }
            });
        }
    };


    /**
     * Receives events that are fired from this view
     */
    public interface Listener
    {
        /**
         * isConnected is true after a successful login and false after a logout.
         */
        void onConnectionStatusChanged(DrawerMenuView sender, boolean isConnected);
    }

}
