/*
 * Account registration screen that collects a username, area code, phone number, password and
 * password confirmation. Every edit in any of these fields reruns checkEnableCreateAccountButton.
 * That check enables the create button only when all five fields are filled and the two passwords
 * are equal and at least four characters long. A click shows a blocking progress dialog and runs
 * AccountCreateTask, which POSTs a form-encoded body to the server's /register path. On success
 * the credentials are handed back to the caller through the result intent; on failure the server's
 * response body is toasted.
 */
package no.galdeto.basicasigns.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.activity.BaseActivity;
import galdeto.asign.client.dialog.GlobalToaster;
import galdeto.asign.client.task.GenericRequestTask;
import galdeto.asign.client.task.MediaType;
import galdeto.asign.client.upload.ServerSpec;
import galdeto.asign.client.util.Hash;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import no.galdeto.basicasigns.R;

public class CreateAccountActivity extends BaseActivity implements TextWatcher {
    private static final String TAG = "CreateAccount";


    /**
     * All five inputs are assigned in onCreate, and checkEnableCreateAccountButton dereferences
     * each one, so every layout id must resolve to a view.
     */
    private EditText confirmInput;
    private EditText passwordInput;
    private EditText phoneInput;
    private EditText areaCodeInput;
    private EditText usernameInput;
    private Button createAccountButton;
    private TextView passwordErrorText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);

        createAccountButton = findViewById(R.id.createAccount_button_create);
        createAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createAccount();
            }
        });
        passwordErrorText = findViewById(R.id.createAccount_passwordErrorText);
        passwordErrorText.setVisibility(View.INVISIBLE);

        usernameInput = setupEditText(R.id.createAccount_username);
        areaCodeInput = setupEditText(R.id.createAccount_areaCode);
        phoneInput = setupEditText(R.id.createAccount_phoneNumber);
        passwordInput = setupEditText(R.id.createAccount_password);
        confirmInput = setupEditText(R.id.createAccount_passwordConfirm);

        // Runs once before any typing so the button starts in the state the initial, normally
        // empty, fields call for.
        checkEnableCreateAccountButton();
    }

    /**
     * Registers this activity as the TextWatcher. A missing view is returned as null here, but the
     * button check would then throw on it.
     */
    EditText setupEditText(int id) {
        EditText t = findViewById(id);
        if (t != null) t.addTextChangedListener(this);
        return t;
    }

    void checkEnableCreateAccountButton() {
        // Each condition is ANDed in as 1 or 0, so a single 0 keeps the result at 0.
        int canCreate = 1;

        canCreate &= usernameInput.getText().toString().length() > 0 ? 1 : 0;
        canCreate &= areaCodeInput.getText().toString().length() > 0 ? 1 : 0;
        canCreate &= phoneInput.getText().toString().length() > 0 ? 1 : 0;
        canCreate &= passwordInput.getText().toString().length() > 0 ? 1 : 0;
        canCreate &= confirmInput.getText().toString().length() > 0 ? 1 : 0;

        int validPassword = 1;

        int passCompare = (confirmInput.getText().toString().compareTo(passwordInput.getText().toString()));
        validPassword &= (passCompare == 0) ? 1 : 0; // passwords must be equal

        // The mismatch text is shown only when both passwords have the same length but differ, so
        // it stays hidden while the confirmation is still being typed. For example, with password
        // "abcd", the confirmation "abc" keeps it hidden and "abce" shows it.
        if (confirmInput.getText().toString().length() == passwordInput.getText().toString().length()) {
            passwordErrorText.setVisibility(validPassword != 0 ? View.INVISIBLE : View.VISIBLE);
        } else {
            passwordErrorText.setVisibility(View.INVISIBLE);
        }



        // The length rule is applied after the error text is set, so a short matching pair such as
        // "abc"/"abc" shows no error but still leaves the button disabled.
        validPassword &= passwordInput.getText().toString().length() >= 4 ? 1 : 0; // min 4 chars

        canCreate &= validPassword;
        if (canCreate != 0) {
            createAccountButton.setEnabled(true);
        } else {
            createAccountButton.setEnabled(false);
        }
    }

    private void createAccount() {
        // The dialog is not cancelable, so the screen stays blocked until the listener dismisses
        // it on either outcome.
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage("Contacting server...");
        progress.setIndeterminate(true);
        progress.setCancelable(false);
        progress.show();

        AccountCreateTask task = new AccountCreateTask();
        task.listener = new GenericRequestTask.Listener() {
            @Override
            public void postTaskFinished(boolean success, int responseCode, String responseBody) {

                if (success) {
                    Log.d(TAG, "Successfully created account!");
                    GlobalToaster.makeToast("Successfully created account!");
                    finishHappy();
                } else {
                    Log.e(TAG, "Error - " + responseCode + " - " + responseBody);
                    // The message joins the failure header string resource and the raw server
                    // response body, separated by a space.
                    GlobalToaster.makeToast(String.format(Locale.getDefault(),
                            "%s %s", getString(R.string.account_create_failed_header), responseBody), null, 17, 1);
                }

                progress.dismiss();
            }
        };
        task.execute();
    }

    /**
     * Returns the entered credentials on the launching intent under the extras "username" and
     * "password", which LoginActivity.onActivityResult reads to prefill its fields.
     */
    public void finishHappy() {
        Intent i = getIntent();
        i.putExtra("username", usernameInput.getText().toString());
        i.putExtra("password", passwordInput.getText().toString());
        setResult(RESULT_OK, i);
        finish();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Any edit in any of the five watched fields re-evaluates the button state.
     */
    @Override
    public void afterTextChanged(Editable s) {
        checkEnableCreateAccountButton();
    }




    /**
     * Reads the input fields when the request is built, so the values sent are those present at
     * that moment.
     */
    class AccountCreateTask extends GenericRequestTask {

        @Override
        protected URL provideUrl(String baseUrl) throws MalformedURLException {
            UserPreferences prefs = UserPreferences.sharedPrefs();
            // The baseUrl argument is ignored; the URL comes from the preferences' protocol and
            // HTTPS host name with /register appended.
            return new URL(prefs.transferProtocol() + "://" + prefs.hostNameForHTTPS() + "/register");
        }

        @Override
        protected MediaType provideContentType() {
            return MediaType.APPLICATION_URLENC;
        }

        @Override
        protected String provideRequestBody() {
            UserPreferences prefs = UserPreferences.sharedPrefs();
            // The key is Hash.hashString of the username, a "+", and the password; for example,
            // "ann" and "pw12" hash the string "ann+pw12".
            String key = Hash.hashString(usernameInput.getText().toString() + "+" + passwordInput.getText().toString());
            // The area code and number are joined without a separator, so "47" and "12345678"
            // become "4712345678".
            String phone = areaCodeInput.getText().toString() + phoneInput.getText().toString();

            // Only the user name and password are read back from this ServerSpec below.
            ServerSpec user = new ServerSpec(prefs.transferProtocol(), prefs.hostName(), usernameInput.getText().toString(), passwordInput.getText().toString());

            String body = String.format(Locale.getDefault(), "username=%s&password=%s&key=%s&device=Android&phone=%s",
                    encode(user.getUserName()), encode(user.getPassword()), key, encode(phone));
            return body;
        }

        // Form-encodes a value so that characters like '&', '+' or '%' survive the request body
        private String encode(String value) {
            // A null value stays null, which String.format would then write as the text "null".
            if (value == null) return null;
            try {
                return URLEncoder.encode(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every Java platform must support, so this branch returns the
                // unencoded value only if that lookup fails.
                return value;
            }
        }

        @Override
        protected String provideRequestMethod() {
            return "POST";
        }
    }

}
