package galdeto.asign.client.wifiCamera.flashair;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import galdeto.asign.client.util.DirListing;
import galdeto.asign.client.util.StreamCloser;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class FlashAirRequest {

    private static final String TAG = "FlashAirRequest";

    public static final String kFlashAirRootDir = "DCIM";

    private static final String kFlashAirUpdateCommandCGI = "/command.cgi?op=102";
    private static final String kFlashAirGetCIDCGI = "/command.cgi?op=120";
    private static final String kFlashAirGetFileListCommandCGI = "/command.cgi?op=100";
    private static final String kFlashAirGetThumbnailCommandCGI = "/thumbnail.cgi?";
    private static final String kFlashAirGetPhotoCommand = "/";

    private static final String kFlashAirGetLANModeCGI = "/command.cgi?op=110";
    private static final String kFlashAirGetSSIDCGI = "/command.cgi?op=104";
    private static final String kFlashAirGetNetPwordCGI = "/command.cgi?op=105";


    private static final int maxRecurseDepth = 24;

    public static boolean hasNewPhotos( String aHostName ) {

        // Passing -1 keeps the connection's default timeouts. Only the exact replies "1" and "0"
        // are matched; null or any other text leaves the result false.
        String response = getString(aHostName, kFlashAirUpdateCommandCGI, -1);
        boolean result = false;

        if (response != null) {
            switch (response) {
                case "1":
                    result = true;
                    break;
                case "0":
                    result = false;
                    break;
            }
        }
        return result;
    }

    public static Bitmap getThumbnail( String aHostName, String aPhotoPath ) {
        return getBitmap(aHostName, kFlashAirGetThumbnailCommandCGI + aPhotoPath);
    }

    public static byte[] getPhotoByteArray( String aHostName, String aPhotoPath ) {
        return getBitmapByteArray( aHostName, kFlashAirGetPhotoCommand + aPhotoPath );
    }

    public static DirListing listDir( String aHostName, String aDirPath )  {

        // Drops one trailing slash, so directory paths from an earlier listing, which end in "/",
        // can be passed straight back.
        if ( aDirPath.endsWith("/") ) {
            aDirPath = aDirPath.substring( 0, aDirPath.lastIndexOf("/") );
        }

        DirListing result = new DirListing();

        String response = getString( aHostName, kFlashAirGetFileListCommandCGI + "&DIR=" + aDirPath, -1 );

        if ( response != null ) {

            // Splits on commas and newlines into one flat array and reads indices 2, 8, 14 and so
            // on, taking the field at position 2 of each group of six as the entry name. A name
            // containing a dot becomes a file such as "DCIM/a.jpg"; any other name becomes a
            // directory stored with a trailing slash, such as "DCIM/100X/".
            String[] elements = response.split("([,\n])");
            for ( int i = 2; i < elements.length; i += 6 ) {
                String elem = elements[i];
                if ( elem.contains(".") ) {
                    result.files.add( aDirPath + "/" + elem );
                } else {
                    result.dirs.add( aDirPath + "/" + elem + "/" );
                }
            }

            result.limitToFoldersAndFileTypes( new String[] { "jpg", "jpeg" } );

        } else {
            // A failed request gives null, not an empty listing, so callers can tell an error from
            // an empty folder.
            result = null;
        }

        return result;
    }

    public static DirListing listWholeSDCard( String aHostName ) {
        return recursiveList( aHostName, kFlashAirRootDir, 0 );
    }

    private static DirListing recursiveList( String aHostName, String aDirPath, int aRecurseDepth ) {

        DirListing result = listDir( aHostName, aDirPath );

        if ( result != null ) {

            // Subdirectories are opened only while the depth is at most 24, so a listing fetched
            // at depth 25 keeps its own entries but is not expanded. The loop runs over a snapshot
            // of dirs, so it is unaffected if addDirListing changes result.dirs. Any failed
            // subdirectory turns the whole result into null once all siblings have been tried.
            if ( aRecurseDepth <= maxRecurseDepth ) {

                ArrayList<String> dirsCopy = new ArrayList<>( result.dirs );
                boolean criticalError = false;

                for ( String aSubDir : dirsCopy ) {

                    DirListing subResult = recursiveList( aHostName, aSubDir, aRecurseDepth + 1 );

                    result.addDirListing( subResult );

                    if ( subResult == null ) {
                        criticalError = true;
                    }
                }

                if ( criticalError ) {
                    result = null;
                }
            }
        }

        return result;
    }

    public static boolean ping( String aHostName ) {
        String response = getString( aHostName, kFlashAirGetCIDCGI, 10000);
        // Uses a 10-second timeout and counts the host as a card only if the reply is exactly 32
        // characters long.
        return (response != null && response.length() == 32);
    }

    public static String getString( String aHostName, String aPath, int aTimeoutMillis ) {

        BufferedReader reader = null;
        String result = null;

        try {
            URL url = new URL( "http://" + hostName(aHostName) + aPath );
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            if ( aTimeoutMillis != -1 ) {
                conn.setConnectTimeout( aTimeoutMillis );
                conn.setReadTimeout( aTimeoutMillis );
            }

            conn.connect();

            InputStream in = conn.getInputStream();
            reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));

            StringBuffer buffer = new StringBuffer();
            String line;

            // readLine strips line endings and lines are rejoined with "\n", so the final line
            // break is lost; an empty body gives "".
            while ((line = reader.readLine()) != null) {
                if (buffer.length() != 0) {
                    buffer.append("\n");
                }

                buffer.append(line);
            }

            result = buffer.toString();

        } catch ( IOException e) {
            // Any IOException, including a malformed URL or an HTTP error status surfacing from
            // getInputStream, is logged and yields null.
            Log.e( TAG, "ERROR getString: " + aPath + " -- " + e.toString() );
        } finally {
            StreamCloser.close( reader );
        }

        return result;
    }


    private static byte[] getBitmapByteArray( String aHostName, String aPhotoPath )  {

        byte[] result = null;
        InputStream in = null;

        try {
            URL url = new URL( "http://" + hostName(aHostName) + aPhotoPath );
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

    private static Bitmap getBitmap( String aHostName, String aPhotoPath )  {

        Bitmap result = null;
        byte[] bytes = getBitmapByteArray( aHostName, aPhotoPath );

        if (bytes != null) {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPurgeable = true;
            // decodeByteArray returns null for bytes it cannot decode, so a reply that is not an
            // image also gives null.
            result = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        }

        return result;
    }

    private static String hostName( String aHostName ) {
        if ( aHostName==null ) return "flashair";
        return aHostName;
    }
}
