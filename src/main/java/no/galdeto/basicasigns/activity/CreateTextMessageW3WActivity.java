package no.galdeto.basicasigns.activity;

import android.location.Location;
import android.os.Bundle;
import android.widget.TextView;

import galdeto.asign.client.activity.CreateTextMessageActivity;

import com.elnevia.W3wLanguageEnum;
import com.elnevia.core.W3wPosition;
import com.elnevia.sdk.android.W3wAndroidSDK;

import no.galdeto.basicasigns.R;

/**
 * Text message screen that also shows the elnevia address of the current location.
 */
public class CreateTextMessageW3WActivity extends CreateTextMessageActivity {
    private TextView mTextElneVia;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTextElneVia = (TextView) findViewById(R.id.createText_textElneVia);
    }

    @Override
    protected void clearLocation() {
        super.clearLocation();
        // Clears the elnevia text together with the location, so no stale address stays
        // visible.
        mTextElneVia.setText("");
    }

    @Override
    protected void smartLocationUpdate(Location location) {
        super.smartLocationUpdate(location);

        W3wAndroidSDK w3w = getUserPreferences().getW3W();
        // The address is only converted when the preferences provide an SDK instance. Otherwise
        // the previous text stays.
        if(w3w != null) {
            // Addresses are always requested in English, whatever the device locale.
            W3wPosition position = w3w.convertPositionToW3W(W3wLanguageEnum.ENGLISH, location);
            mTextElneVia.setText(position.getW3W());
        }

    }
}
