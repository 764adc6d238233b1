/*
 * Computes MD5 digests of byte arrays, strings, files and streams as lowercase hex. Each call
 * builds its own MessageDigest, so calls share no state. hashString goes through hashArray and
 * hashFile through hashStream, and both paths finish in arrayToHexString. A missing algorithm, a
 * missing file or a read error gives an empty string instead of an exception.
 */
package galdeto.asign.client.util;

import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Hash {

	private static final String TAG = "Hash";

    public static String hashArray(byte[] data) {

        MessageDigest digester;
        try {
            digester = MessageDigest.getInstance("MD5");
            digester.reset();
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "MD5 algorithm not available", e);
            return "";
        }

        final byte[] hashBytes = digester.digest(data);
        return arrayToHexString( hashBytes );
    }

	public static String hashFile( String filePath ) {

	    FileInputStream fileInputStream = null;

		try {

            // The finally block closes the stream whether hashing succeeds or not. A missing file
            // falls through to the empty-string return.
            fileInputStream = new FileInputStream( filePath );
            return hashStream( fileInputStream );

		} catch ( FileNotFoundException e ) {
		    // Ignore;
		} finally {
            StreamCloser.close(fileInputStream);
        }

		return "";

	}

	public static String hashString( String s ) {

        // getBytes uses the platform default charset, so non-ASCII text can hash differently where
        // the defaults differ.
        return hashArray( s.getBytes() );

	}

	public static String arrayToHexString( byte[] data ) {

		// Masking turns byte -1 into "ff", and single digits get a leading zero, so 10 becomes
		// "0a". A 16-byte MD5 digest therefore gives 32 characters.
		StringBuffer hexString = new StringBuffer(32);
		for ( int i = 0; i < data.length; i++ ) {
			String dataEntryAsHexString = Integer.toHexString( 0xFF & data[i] );
			if ( dataEntryAsHexString.length() == 1 ) {
				hexString.append('0');
			}
			hexString.append( dataEntryAsHexString );
		}
		return  hexString.toString();

	}

	public static String hashStream( InputStream stream ) {

        byte[] byteData = new byte[4096]; // 4096 is quite arbitrary, but hey...
        boolean finished = false;
        MessageDigest digester;

        try {

            digester = MessageDigest.getInstance("MD5");
            digester.reset();

        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "MD5 algorithm not available", e);
            return "";
        }

        // Reads until read returns 0 or -1 and digests only the bytes actually read. The stream is
        // left open for its owner.
        while ( !finished) {

            try {
                int bytesRead = stream.read( byteData );
                if ( bytesRead > 0 ) {
                    digester.update( byteData, 0, bytesRead );
                } else {
                    finished = true;
                }
            } catch ( IOException e ) {
                Log.e(TAG, "Exception while reading input stream", e);
                return "";
            }
        }

        byte[] hashBytes = digester.digest();
        return arrayToHexString( hashBytes );
    }

}
