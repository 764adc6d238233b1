/*
 * Connects to the camera over HTTP. It reads a binary state reply to tell whether the camera is
 * on, can send a power-on request, lists folders by parsing the HTML directory pages the camera
 * serves, and downloads files as raw bytes. mHostName and mPassword feed every request: the state
 * and power URLs use the bare host, while listings and downloads go through picturesRoot.
 * checkConnection is the fuller check and switches the camera on if needed, whereas ping only
 * reports the on flag. Thumbnails are never fetched; the caller-supplied goproDefaultIcon is
 * returned instead.
 */
package galdeto.asign.client.wifiCamera.api;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Log;

import galdeto.asign.client.util.DirListing;
import galdeto.asign.client.util.StreamCloser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.jsoup.Connection;
import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Talks to the camera over HTTP, at 10.5.5.9 unless setHostName gives another host. The password
 * travels in the query string of the state and power requests.
 */
public class GoProCameraAPI extends ExternalCameraAPI {

    private static final String TAG = "GoProAPI";
    private static final String GO_PRO_HOSTNAME = "10.5.5.9";
    private static final String GO_PRO_GET_STATE_FMT = "http://%s/bacpac/se?t=%s";
    /**
     * String.format turns the doubled percent sign into a single one, so the query ends in p=%01,
     * and the host and the password fill the two %s.
     */
    private static final String GO_PRO_TURN_ON_FMT = "http://%s/bacpac/PW?t=%s&p=%%01";
    private static final String GO_PRO_TURN_OFF_FMT = "http://%s/bacpac/PW?t=%s&p=%%00";
    private static final int PING_TIMEOUT_MILLIS = 6000;
    private static final int TIMEOUT_MILLIS = 20000;
    private static final int maxRecurseDepth = 24;

    private String mPassword = "goprohero";

    private String mHostName = GO_PRO_HOSTNAME;

    /**
     * The camera serves its files on port 8080 of its host; a host given with a port serves both.
     */
    private String picturesRoot() {
        return "http://" + ( mHostName.contains(":") ? mHostName : mHostName + ":8080" ) + "/videos/DCIM/";
    }

    public void setGoProPassword( String aPassword ) {
        mPassword = aPassword;
    }


    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Renders each byte as two uppercase hex digits, high nibble first, so the bytes 0x01 and 0xFF
     * give "01FF" and an empty array gives "". Masking with 0xFF turns a signed byte such as -1
     * into 255, so both lookups index 0 to 15 and never go negative.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[ v >>> 4 ];
            hexChars[j * 2 + 1] = hexArray[ v & 0x0F ];
        }
        return new String(hexChars);
    }

    public boolean deviceIsOn() {
        boolean result = false;
        String url = String.format( GO_PRO_GET_STATE_FMT, mHostName, mPassword );

        try {
            // ignoreContentType lets Jsoup return the binary state body instead of throwing on a
            // non-HTML type, and the six-second timeout bounds the check.
            Connection.Response resp = Jsoup
                    .connect( url )
                    .ignoreContentType(true)
                    .timeout( PING_TIMEOUT_MILLIS )
                    .execute();

            if ( resp != null ) {
                byte[] bytes = resp.bodyAsBytes();
                Log.e( TAG, "device is on PING: " + bytesToHex(bytes));
                // The camera counts as on only when the reply is longer than 15 bytes and the byte
                // at index 15 equals 1. A shorter reply, any other value or any IOException gives
                // false.
                result = (bytes.length > 15 && bytes[15] == 1);
            } else {
                Log.e( TAG, "device is on response null!" );
            }
            Log.e( TAG, "100");
        } catch ( IOException e ) {
            Log.e( TAG, "ERROR deviceIsOn: " + url + " -- " + e.toString() );
        }

        return result;
    }

    private DirListing listDir( String aDirPath )  {

        DirListing result = new DirListing();

        // Drops one trailing slash, so "a/b/" becomes "a/b" and directory paths from an earlier
        // listing can be fed back in.
        if ( aDirPath.endsWith("/") ) {
            aDirPath = aDirPath.substring( 0, aDirPath.lastIndexOf("/") );
        }

        String url = picturesRoot() + aDirPath;

        try {
            Document doc;

            Connection.Response resp = Jsoup
                    .connect( url )
                    .timeout( TIMEOUT_MILLIS )
                    .execute();

            if ( resp != null ) {

                doc = resp.parse();

                // Only anchors whose class is exactly "link" count. An href ending in "/" is a
                // subdirectory and keeps its slash; anything else is a file. Every entry is
                // prefixed with the requested path, so the root call with "" yields entries like
                // "/name/".
                Elements elements = doc.select("a[href][class]");
                for ( Element e : elements ) {
                    String clazz = e.attr("class");
                    if ( clazz.compareTo("link") == 0 ) {
                        String elem = e.attr("href");
                        if ( elem.endsWith("/") ) {
                            result.dirs.add( aDirPath + "/" + elem);
                        } else {
                            result.files.add( aDirPath + "/" + elem );
                        }
                    }
                }

                result.limitToFoldersAndFileTypes( new String[] { "jpg", "jpeg" } );
            }

        } catch ( IOException e ) {
            Log.e( TAG, "ERROR listDir: " + aDirPath + " -- " + e.toString() );
            // A failed request yields null rather than an empty listing, and recursiveList treats
            // that as a failure of the whole tree.
            result = null;
        }

        return result;
    }

    public DirListing listWholeSDCard() {
        return recursiveList( "", 0 );
    }


    private DirListing recursiveList( String aDirPath, int aRecurseDepth ) {

        DirListing result = listDir( aDirPath );

        if ( result != null ) {

            // Subdirectories are opened while the depth is at most maxRecurseDepth, so levels 0 to
            // 24 are expanded and a listing fetched at depth 25 is returned without its children.
            if ( aRecurseDepth <= maxRecurseDepth ) {

                // Loops over a snapshot of the directories found here, so the loop is unaffected
                // if addDirListing changes result.dirs.
                ArrayList<String> dirsCopy = new ArrayList<>( result.dirs );
                boolean criticalError = false;

                for ( String aSubDir : dirsCopy ) {

                    DirListing subResult = recursiveList( aSubDir, aRecurseDepth + 1 );

                    result.addDirListing( subResult );

                    if ( subResult == null ) {
                        criticalError = true;
                    }
                }

                // All siblings are still visited, but if any subdirectory listing failed, the
                // whole result becomes null.
                if ( criticalError ) {
                    result = null;
                }
            }
        }

        return result;
    }


    /**
     * Reads the whole response into memory in 1024-byte chunks and returns null on a malformed URL
     * or any read error.
     */
    private static byte[] getBitmapByteArray( String aURL )  {

        byte[] result = null;

        InputStream in = null;
        try {
            URL url = new URL( aURL );
            URLConnection conn = url.openConnection();
            conn.connect();
            in = conn.getInputStream();

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            int nRead;
            byte[] data = new byte[ 1024 ];

            while ( (nRead = in.read( data, 0, data.length )) != -1 ) {
                buffer.write( data, 0, nRead );
            }

            result = buffer.toByteArray();

            buffer.close();
            in.close();

        } catch ( MalformedURLException e ) {
            Log.e( TAG, "ERROR getBitmapByteArray: " + e.toString() );
        } catch ( IOException e ) {
            Log.e( TAG, "ERROR getBitmapByteArray: " + e.toString() );
        } finally {
            StreamCloser.close( in );
        }

        return result;
    }

    @Override public void setHostName( String aHostName ) {
        mHostName = aHostName;
    }
    @Override public String getHostName() { return mHostName; }

    @Override
    public DirListing getListingForPath( String aPath ) {
        return listDir( aPath );
    }

    @Override
    public DirListing getFullRecursiveListing() {
        return listWholeSDCard();
    }

    @Override
    public byte[] downloadFile( String aPhotoPath ) {
        return getBitmapByteArray( picturesRoot() + aPhotoPath );
    }


    /**
     * Public so that the caller can supply the icon; until it does, downloadThumbnail returns
     * null.
     */
    public Bitmap goproDefaultIcon = null;

    @Override
    public Bitmap downloadThumbnail( String aThumbPath ) {
        return goproDefaultIcon;
    }

    @Override
    public boolean ping( String aHost ) {
        // The host argument is ignored; only the camera host set here is queried.
        return deviceIsOn();
    }

    @Override
    public ExternalCameraConnectionStatus checkConnection() {

        // Starts as FailedUnavailable, which remains the result for a short state reply, a
        // switch-on that does not return 200, or any IOException other than a 403.
        ExternalCameraConnectionStatus result = ExternalCameraConnectionStatus.FailedUnavailable;
        String url = String.format( GO_PRO_GET_STATE_FMT, mHostName, mPassword );

        try {
            Connection.Response resp = Jsoup
                    .connect( url )
                    .ignoreContentType(true)
                    .timeout( PING_TIMEOUT_MILLIS )
                    .execute();

            if ( resp != null ) {
                byte[] bytes = resp.bodyAsBytes();
                if ( bytes.length <= 15 ) {
                    Log.e( TAG, "state reply too short: " + bytesToHex(bytes) );
                } else if ( bytes[15] == 1 ) {
                    result = ExternalCameraConnectionStatus.Connected;
                } else {
                    Log.e( TAG, "device found but not on - switching on!" );
                    url = String.format( GO_PRO_TURN_ON_FMT, mHostName, mPassword );
                    resp = Jsoup
                            .connect( url )
                            .ignoreContentType(true)
                            .timeout( PING_TIMEOUT_MILLIS )
                            .execute();

                    Log.e( TAG, "switch on complete - got response " + resp.statusMessage() );

                    // Only a 200 reply counts. By default Jsoup throws HttpStatusException for
                    // error statuses, so those reach the catch. A 200 is followed by a two-second
                    // sleep on the calling thread before Connected is returned.
                    if ( resp.statusCode() == 200 ) {
                        SystemClock.sleep( 2000 );
                        result = ExternalCameraConnectionStatus.Connected;
                    }
                }
            }

        } catch ( IOException e ) {
            Log.e( TAG, "ERROR deviceIsOn: " + url + " -- " + e.toString() );
            if ( e instanceof HttpStatusException ) {
                HttpStatusException hse = (HttpStatusException) e;
                // A 403 from either the state request or the power request is reported as
                // FailedCredentials; other HTTP errors stay FailedUnavailable.
                if ( hse.getStatusCode() == 403 ) {
                    result = ExternalCameraConnectionStatus.FailedCredentials;
                }
            }

        }

        return result;

    }

    @Override
    public String getServiceName() {
        return "GoPro";
    }

}
