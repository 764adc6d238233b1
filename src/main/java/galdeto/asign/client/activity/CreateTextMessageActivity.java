/*
 * Lets the operator type a text message, shows the current location while they type, and on save
 * stores the text as a TextEntity linked to the current observation set, optionally starting an
 * upload. onCreate picks a skin layout or the default one, binds the views, and wires the save and
 * discard buttons. The activity is also its own TextWatcher, so the save button stays disabled
 * until the message has text. onResume reads the coordinate format, then either explains why no
 * location is available or clears the fields and asks SmartLocation for a quick last-known fix,
 * which smartLocationUpdate displays in that format. The saved entity takes the location read at
 * the moment save is pressed, not the values on screen.
 */
package galdeto.asign.client.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import galdeto.asign.client.R;
import galdeto.asign.client.database.ObservationDatabase;
import galdeto.asign.client.entity.Entity;
import galdeto.asign.client.entity.ObservationSetObservation;
import galdeto.asign.client.entity.variants.TextEntity;
import galdeto.asign.client.jobdispatcher.AsignJobDispatcher;
import galdeto.asign.client.location.LocationFormatter;
import galdeto.asign.client.location.SmartLocation;
import galdeto.asign.client.skin.AsignSkinManager;
import galdeto.asign.client.util.Hash;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Activity which allows the operator to enter a text message and submit it to the
 * app data structure.
 */

public class CreateTextMessageActivity extends BaseActivity implements TextWatcher
{

    /**
     * Intent extra key; when the extra is absent, getBooleanExtra yields false and nothing is
     * uploaded automatically.
     */
    public static final String EXTRA_AUTO_UPLOAD_KEY = "should auto upload";
    /**
     * Read once in onCreate and combined there with the user preferences to decide whether a saved
     * message is also uploaded.
     */
    private boolean shouldAutoUpload;

    /**
     * Shared SmartLocation instance, asked for providers and a quick fix in onResume and read
     * again for the current location when save is pressed.
     */
    private SmartLocation mLocationClient;

    /**
     * Location display fields; mTextTime is bound only in the skin branch of onCreate, so it can
     * be null and every use of it checks first.
     */
    private TextView mTextProvider;
    private TextView mTextLatitude;
    private TextView mTextLongitude;
    private TextView mTextAccuracy;
    private TextView mTextAltitude;
    private TextView mTextTime;

    private EditText mEditMessageBody;

    private Button mButtonSave;
    private Button mButtonDiscard;

    /** User-set pref for coordinate format. */
    private int mLocationFormat;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        usesSmartLocation = true;
        shouldAutoUpload = getIntent().getBooleanExtra(EXTRA_AUTO_UPLOAD_KEY, false);

        int layoutId;
        boolean isUsingDefaultLayout;
        try
        {
            // When the skin defines no layout for this screen, getValue throws AsignSkinException
            // and the default layout is used; the flag then selects which set of view ids to bind.
            layoutId = AsignSkinManager.getValue(AsignSkinManager.Key.LayoutCreateTextMessageActivity);
            isUsingDefaultLayout = false;
        } catch (AsignSkinManager.AsignSkinException e)
        {
            layoutId = R.layout.default_create_text_message;
            isUsingDefaultLayout = true;
        }
        setContentView(layoutId);
        if (isUsingDefaultLayout)
        {
            //region Set up the default views
            mTextProvider = (TextView) findViewById(R.id.createText_textLocationProvider);
            mTextLatitude = (TextView) findViewById(R.id.createText_textLatitude);
            mTextLongitude = (TextView) findViewById(R.id.createText_textLongitude);
            mTextAccuracy = (TextView) findViewById(R.id.createText_textAccuracy);
            mTextAltitude = (TextView) findViewById(R.id.createText_textAltitude);
            mEditMessageBody = (EditText) findViewById(R.id.createText_editMessage);
            mButtonSave = (Button) findViewById(R.id.createText_btnSaveMessage);
            mButtonDiscard = (Button) findViewById(R.id.createText_btnDiscardMessage);
            //endregion
        } else
        {
            //region Set up the views for the custom layout
            mTextProvider = (TextView) findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewCreateTextTextLocationProvider));
            mTextLatitude = (TextView) findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewCreateTextTextLatitude));
            mTextLongitude = (TextView) findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewCreateTextTextLongitude));
            mTextAccuracy = (TextView) findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewCreateTextTextAccuracy));
            mTextAltitude = (TextView) findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewCreateTextTextAltitude));
            mTextTime = (TextView) findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewCreateTextTextTime, true));
            mEditMessageBody = (EditText) findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewCreateTextEditMessage));
            mButtonSave = (Button) findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewCreateTextButtonSave));
            mButtonDiscard = (Button) findViewById(AsignSkinManager.getValue(AsignSkinManager.Key.ViewCreateTextButtonDiscard));
            //endregion
        }

        mLocationClient = SmartLocation.getInstance();

        // Disabled here and re-enabled only by onTextChanged, so an untouched empty message cannot
        // be saved.
        mButtonSave.setEnabled(false); // until the message is not empty, save won't be possible.
        // All three conditions must hold: the intent extra, automatic upload switched on, and a
        // logged-in user. For example, with the extra true but the user logged out, the button
        // reads "save" and no upload job is started.
        boolean doUpload = shouldAutoUpload && getUserPreferences().isAutomaticUploadOn() && getUserPreferences().isLoggedIn();
        mButtonSave.setText(getString(doUpload ? R.string.send : R.string.save));
        mButtonSave.setOnClickListener((View v) ->
        {
            ObservationDatabase observationDatabase = getObservationRepository();
            Location currentLocation = mLocationClient.getCurrentLocation();
            String text = mEditMessageBody.getText().toString();
            // Builds the entity from the text, its hash, the current wall-clock time and the
            // location read at click time, which may differ from the one displayed.
            TextEntity entity = new TextEntity(-1L, Hash.hashString(text), System.currentTimeMillis(), text, currentLocation);
            // The signature is derived from the entity's hash and addedToAsignTime, so it can only
            // be computed once the entity exists.
            entity.setSignature(Entity.generateASIGNSignature(entity.getHash(), entity.addedToAsignTime));

            // Flags the entity for upload only when doUpload holds; otherwise it is stored locally
            // only.
            entity.setReadyForUpload(shouldAutoUpload && doUpload);
            // The user name is attached only for a logged-in user; otherwise the entity keeps
            // whatever the constructor set.
            if (getUserPreferences().isLoggedIn())
            {
                entity.username = getUserPreferences().userName();
            }

            observationDatabase.store(entity);

            // The link reads entity.getId() after store, so this step must follow storing the
            // entity.
            ObservationSetObservation observationSetObservation = new ObservationSetObservation(getUserPreferences().getCurrentObservationSetId(), entity.getId());
            getObservationSetObservationRepository().store(observationSetObservation);

            if(doUpload)
            {
                // Started only after both the entity and its set link have been stored.
                AsignJobDispatcher.getInstance().startEntityUploadJob(this, false, null);
            }

            // The screen closes after every save, whether or not an upload was started.
            CreateTextMessageActivity.this.finish();
        });
        // A custom layout may have no discard view; when the lookup returns null, no discard
        // handler is attached.
        if (mButtonDiscard != null)
        {
            mButtonDiscard.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    CreateTextMessageActivity.this.finish();
                }
            });
        }

        // track the key presses so save is only possible with a non-empty message
        if (mEditMessageBody != null)
        {
            // The activity itself is the listener, so onTextChanged receives every edit.
            mEditMessageBody.addTextChangedListener(this);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
        if (mButtonSave != null)
        {
            // Save is enabled whenever the text is non-empty; a message of only spaces (length 3
            // for three spaces) still counts and can be saved.
            mButtonSave.setEnabled(s.length() > 0);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // read the preferred format
        mLocationFormat = getUserPreferences().locationFormat();

        // When no provider can be queried, the fields show the reason instead of waiting for a
        // fix.
        if (!mLocationClient.hasLocationProviders())
        {
            // No location sources are enabled (at least not the ones we're allowed to query)
            showLocationProvidersUnavailable();
        } else
        {
            clearLocation();
            // Fields were reset to "Acquiring..." first; any fix delivered afterwards replaces
            // them through smartLocationUpdate.
            mLocationClient.requestQuickLastLocationUpdate();
        }
    }

    @Override
    protected void onPause()
    {
        // No work of its own; only the base class runs on pause.
        super.onPause();
    }

    // intentionally empty
    @Override
    public void afterTextChanged(Editable s)
    {
    }

    // intentionally empty
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    /**
     * Reset the fields to their starting state.
     */
    protected void clearLocation()
    {
        // Placeholder shown until smartLocationUpdate writes the provider name.
        mTextProvider.setText("Acquiring...");
        mTextLatitude.setText("");
        mTextLongitude.setText("");
        mTextAccuracy.setText("");
        mTextAltitude.setText("");
        if (mTextTime != null)
        {
            mTextTime.setText("");
        }
    }

    /**
     * Clears the location fields and shows in the provider field why no location
     * is available: providers disabled or location permission missing.
     */
    private void showLocationProvidersUnavailable()
    {
        clearLocation();

        // With fine-location permission granted, the only reason left is that providers are off;
        // without it, the missing permission is shown.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            mTextProvider.setText(R.string.disabled);
        }
        else
        {
            mTextProvider.setText(R.string.permissions_request_no_location);
        }

    }

    @Override
    protected void smartLocationUpdate(Location location)
    {
        // update the location data shown on the screen
        mTextProvider.setText(getLocationProviderName(location.getProvider()));
        // Uses the format read in onResume, so a changed preference applies the next time the
        // screen resumes.
        mTextLatitude.setText(LocationFormatter.formatLatitude(location.getLatitude(),
                mLocationFormat));
        mTextLongitude.setText(LocationFormatter.formatLongitude(location.getLongitude(),
                mLocationFormat));
        if (location.hasAccuracy())
        {
            // Two decimals and a metre suffix, e.g. 4.567 becomes "4.57m"; String.format uses the
            // default locale, so the decimal separator may be a comma.
            mTextAccuracy.setText(String.format("%.2fm", location.getAccuracy()));
        } else
        {
            mTextAccuracy.setText("");
        }
        // Without altitude data the field is blanked rather than left showing a value from an
        // earlier fix.
        if (location.hasAltitude())
        {
            mTextAltitude.setText(String.format("%.2fm", location.getAltitude()));
        } else
        {
            mTextAltitude.setText("");
        }
        if (mTextTime != null)
        {
            // Shows the time of the fix itself, not the current time, formatted in the device's
            // default time zone.
            long locationTime = location.getTime();
            String formattedTime = new SimpleDateFormat("dd-MM-yyy HH:mm:ss").format(new Date(
                    locationTime));
            mTextTime.setText(formattedTime);
        }

    }

}
