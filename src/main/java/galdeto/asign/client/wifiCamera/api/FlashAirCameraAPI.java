/*
 * Adapts the FlashAir card to the ExternalCameraAPI contract by passing each listing, download and
 * ping call to the static FlashAirRequest helpers, along with the stored host name. The host
 * starts null, which FlashAirRequest.hostName replaces with its own default. checkConnection
 * reports Connected when a ping succeeds and FailedUnavailable otherwise.
 */
package galdeto.asign.client.wifiCamera.api;

import android.graphics.Bitmap;

import galdeto.asign.client.util.DirListing;
import galdeto.asign.client.wifiCamera.flashair.FlashAirRequest;

public class FlashAirCameraAPI extends ExternalCameraAPI {

    private String mHostName = null;

    @Override
    public String getHostName() {
        return mHostName;
    }

    @Override
    public void setHostName( String aHostName ) {
        mHostName = aHostName;
    }

    @Override
    public DirListing getListingForPath( String aPath ) {
        return FlashAirRequest.listDir( getHostName(), aPath );
    }

    @Override
    public DirListing getFullRecursiveListing() {
        return FlashAirRequest.listWholeSDCard( getHostName() );
    }

    @Override
    public byte[] downloadFile( String aPhotoPath ) {
        return FlashAirRequest.getPhotoByteArray( mHostName, aPhotoPath );
    }

    @Override
    public Bitmap downloadThumbnail( String aThumbPath ) {
        return FlashAirRequest.getThumbnail( mHostName, aThumbPath );
    }

    @Override
    public boolean ping( String aHost ) {
        // Pings the host passed in, not the stored one; checkConnection passes the stored host.
        return FlashAirRequest.ping( aHost );
    }

    @Override
    public ExternalCameraConnectionStatus checkConnection() {
        if ( ping( getHostName() ) ) {
            return ExternalCameraConnectionStatus.Connected;
        } else {
            return ExternalCameraConnectionStatus.FailedUnavailable;
        }
    }

    @Override
    public String getServiceName() {
        return "FlashAir";
    }
}
