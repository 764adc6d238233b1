/*
 * Shows a dialog that looks for a FlashAir card on the local network and reports its address.
 * onCreate builds the scanner with FlashAirRequest.ping as the per-address test, onCreateView
 * fills the fields and wires the buttons, and scanNow starts either a hotspot scan or a subnet
 * scan that first tries the last address found. mScanListener receives the result, saves a found
 * address in the default preferences, tells the static listener on the UI thread, and closes the
 * dialog only when a card was found.
 */
package galdeto.asign.client.wifiCamera.flashair;

import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import galdeto.asign.client.R;
import galdeto.asign.client.wifi.StationScanner;

public class FlashAirStationSetupDialog extends DialogFragment {
    private static final String TAG = "FlashSTASetupDialog";
    private EditText subnetEditText;
    private EditText timeoutEditText;
    private EditText lastIPEditText;
    private boolean mIsHotspotMode;

    public interface Listener
    {
        void scanComplete( @Nullable String aDetectedFlashAirStationIP );
    }

    /**
     * Static, so it is shared by all instances and holds whichever listener the latest newInstance
     * call passed.
     */
    private static Listener mListener = null;
    public static FlashAirStationSetupDialog newInstance( final Listener aListener )
    {
        final FlashAirStationSetupDialog f = new FlashAirStationSetupDialog();
        mListener = aListener;
        return f;
    }

    StationScanner mScanner;
    private ProgressDialog mScanDialog;

    private String flashAirStationIP;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // Each address the scanner tries counts as a card only if FlashAirRequest.ping gets a
        // 32-character reply within its 10-second timeout.
        mScanner = new StationScanner( new StationScanner.StationScannerAPI() {
            @Override
            public boolean test( String ip ) {
                return FlashAirRequest.ping(ip);
            }
        });

    }

    @Nullable
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View v = inflater.inflate( R.layout.dialog_flashair_station_setup, container, false );

        subnetEditText = (EditText) v.findViewById( R.id.flashStation_subnetEditText );
        timeoutEditText = (EditText) v.findViewById( R.id.flashStation_timeoutEditText );
        lastIPEditText = (EditText) v.findViewById( R.id.flashStation_lastIPEditText );

        // Prefills the subnet from the scanner's detection and falls back to 192.168.1 when that
        // returns null.
        String subnet = mScanner.detectSubnet();

        if ( subnet != null ) {
            subnetEditText.setText( subnet );
        } else {
            subnetEditText.setText( "192.168.1" );
        }

        timeoutEditText.setText( String.valueOf( 100 ) );

        // Shows the address saved by the last successful scan, or "n/a" if none has been stored.
        String lastIP = lastValidStationIP();
        if ( lastIP != null ) {
            lastIPEditText.setText( lastIP );
        } else {
            lastIPEditText.setText( "n/a" );
        }

        final Button scanNowButton = (Button) v.findViewById( R.id.flashStation_scanButton );
        scanNowButton.setOnClickListener( new View.OnClickListener() {
            public void onClick( View v ) {
                FlashAirStationSetupDialog.this.scanNow( mIsHotspotMode );
            }
        } );

        Button helpButton = (Button) v.findViewById( R.id.flashStation_helpButton );
        helpButton.setOnClickListener( new View.OnClickListener() {
            public void onClick( View v ) {
                showHelp();
            }
        } );

        final LinearLayout advancedSettingsLayout = (LinearLayout) v.findViewById( R.id.flashStation_settingsLayout );

        final ToggleButton hotspotToggle = (ToggleButton) v.findViewById( R.id.flashStation_hotspotToggle );
        hotspotToggle.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
                // Checked means hotspot mode, so the subnet and timeout settings are hidden;
                // startHotspotScan takes neither value.
                int vis = isChecked ? View.GONE : View.VISIBLE;
                advancedSettingsLayout.setVisibility( vis );
                mIsHotspotMode = isChecked;
            }
        });

        // Starts in hotspot mode with the settings hidden; after that, the toggle listener keeps
        // the flag and the visibility in step.
        advancedSettingsLayout.setVisibility( View.GONE );
        mIsHotspotMode = true;

        return v;
    }

    private void showHelp() {
        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
        builder.setTitle( getString( R.string.help ) )
            .setMessage( getString( R.string.flash_station_setup_help ) )
            .setCancelable( true );
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void scanNow( boolean aIsHotspotMode ) {

        mScanDialog = new ProgressDialog( getActivity() );
        mScanDialog.setMessage( "Scanning for FlashAir station..." );
        mScanDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
        // Backing out of the progress dialog also cancels the running scan, not just the spinner.
        mScanDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel( DialogInterface dialogInterface ) {
                Log.d( TAG, "User pressed back during FlashAir station scan, cancelled." );
                mScanner.cancel();
            }
        });
        mScanDialog.show();

        if ( aIsHotspotMode ) {
            mScanner.startHotspotScan( mScanListener, true );
        } else {

            int timeout;
            try {
                // An empty or non-numeric timeout throws NumberFormatException, which closes the
                // progress dialog and starts no scan.
                timeout = Integer.valueOf(timeoutEditText.getText().toString());
            } catch ( NumberFormatException e ) {
                Log.d( TAG, "Invalid timeout value, FlashAir station scan not started." );
                mScanDialog.dismiss();
                return;
            }
            // The saved address is null until a scan has succeeded, and it is passed on unchanged.
            mScanner.startScanAfterTryingIPAsync(
                    lastValidStationIP(),
                    subnetEditText.getText().toString(),
                    timeout, mScanListener);
        }
    }

    private StationScanner.Listener mScanListener = new StationScanner.Listener() {
        @Override
        public void scanFinished( final String aDetectedAddress ) {
            flashAirStationIP = aDetectedAddress;
            if ( flashAirStationIP != null ) {
                setLastValidStationIP( flashAirStationIP );
            }
            // Posts the listener call and the dismissals to the UI thread, since they touch views
            // and the scanner may report from another thread.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    mListener.scanComplete( flashAirStationIP );
                    mScanDialog.dismiss();

                    if ( flashAirStationIP != null ) {
                        dismiss();
                    }
                }
            });
        }

        @Override
        public void willScanIP( final String aIP ) {
            // update progress!
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    mScanDialog.setMessage( "Scanning " + aIP );
                }
            } );
        }
    };


    private void setLastValidStationIP( String aIP ) {

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( getActivity() );
        // apply writes in the background, under the same key that lastValidStationIP reads.
        sharedPref
            .edit()
            .putString( "flash_air_sta_1", aIP )
            .apply();
    }

    private String lastValidStationIP() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences( getActivity() );
        return sharedPref.getString( "flash_air_sta_1", null );
    }
}
