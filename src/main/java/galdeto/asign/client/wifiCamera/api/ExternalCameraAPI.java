package galdeto.asign.client.wifiCamera.api;

import android.graphics.Bitmap;

import galdeto.asign.client.util.DirListing;

/**
 * The operations on a Wi-Fi camera or card (FlashAir, GoPro) that the camera managers use. Calls
 * block on the network, so they are made off the UI thread.
 */
public abstract class ExternalCameraAPI {

    public enum ExternalCameraConnectionStatus {
        Connected,
        FailedUnavailable,
        FailedTimeout,
        FailedCredentials
    }

    public abstract String getHostName();

    public abstract void setHostName( String aHostName );

    public abstract DirListing getListingForPath( String aPath );

    public abstract DirListing getFullRecursiveListing();

    public abstract byte[] downloadFile( String aPhotoPath );

    public abstract Bitmap downloadThumbnail( String aThumbPath );

    public abstract boolean ping( String aHost );

    public abstract ExternalCameraConnectionStatus checkConnection();

    /**
     * The name shown to the user, e.g. "FlashAir".
     */
    public abstract String getServiceName();
}
