/*
 * Reads camera make, model, orientation, capture time and GPS position from a JPEG's EXIF block
 * using Android's ExifInterface. An encrypted file is first decrypted to a fixed temporary path,
 * parsed by setupFromFilename and then deleted; a plain path is parsed directly. setupFromFilename
 * fills the shared latlon, hasExifLocation and exifInterface fields, and the getters only read
 * them. The getters return empty strings, 0 or -1 when no EXIF could be read.
 */
package galdeto.asign.client.importer;

import android.location.Location;
import android.media.ExifInterface;
import android.util.Log;

import galdeto.asign.client.media.FileManager;
import galdeto.asign.client.util.StreamCloser;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ExifReader {
	public  ExifReader(String filename) {
		setupFromFilename(filename);
	}

	private static final String TAG = "EXIFReader";


	/**
	 * The fields declared further down are still initialised before this body runs, so
	 * setupFromFilename can write into latlon.
	 */
	public ExifReader(FileManager.EncryptedFile encryptedFile) {
		String filename = FileManager.getHiddenTempPath() + "/temporary_exif_file.jpg";
		Log.i(TAG, "Grabbing EXIF data by unencrypting first..");
		// Decrypt to a temporary file so the EXIF reader can work off of it
		BufferedOutputStream out1 = null;
		InputStream in = null;

		try {
			in = encryptedFile.openForReading();
			out1 = new BufferedOutputStream(new FileOutputStream(filename));
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				out1.write(buf, 0, len);
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		} finally {
			StreamCloser.close(out1);
			StreamCloser.close(in);
		}

		// The file is parsed whenever it exists, even if copying stopped early on an IOException.
		// It is then deleted so the decrypted copy does not stay in the temp folder.
		File f = new File(filename);
		if(f.exists()) {
			setupFromFilename(filename);
			f.delete();
		} else {
			Log.e(TAG, "Couldn't create unencrypted file for EXIF analysis");
		}
	}

	private float[] latlon = new float[2];
	private ExifInterface exifInterface;
	private boolean hasExifLocation;

	/**
	 * Resets the location state first so that a reader reused on another file never keeps an
	 * earlier position. An unreadable file leaves exifInterface null and hasExifLocation false.
	 */
	public void setupFromFilename(String filename) {
		latlon[0] = 0;
		latlon[1] = 0;
		hasExifLocation = false;

		try {
			exifInterface = new ExifInterface(filename);
			boolean result = exifInterface.getLatLong(latlon);
			if (result) {
				hasExifLocation = !(latlon[0] == 0 && latlon[1] == 0); // Only if it's non-zero
			}
		} catch (IOException e) {
			exifInterface = null;
		}
	}

	public boolean hasLocation() {
		return hasExifLocation;
	}

	public Location getLocation() {
		Location result = null;
		if (hasExifLocation) {
			result = new Location("Exif");
			result.setLatitude(latlon[0]);
			result.setLongitude(latlon[1]);
		}
		return result;
	}

	public String getCameraMake() {
		String make = "";
		if (exifInterface != null) {
			make = exifInterface.getAttribute(ExifInterface.TAG_MAKE);
		}
		if (make == null) {
			return "";
		}
		return make;
	}

	public String getCameraModel() {
		String make = "";
		if (exifInterface != null)  {
			make = exifInterface.getAttribute(ExifInterface.TAG_MODEL);
		}
		if (make == null) {
			return "";
		}
		return make;
	}

	public int getOrientation() {
		int orientation = 0;
		if (exifInterface != null) {
			orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,  0);
		}
		return orientation;
	}

	public long getDateTime() {
		String dateTime = "";
		if (exifInterface != null)  {
			dateTime = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);
		}
		//2014:06:05 22:15:07
		if (dateTime != null && dateTime.length() >= 19) {
			int year, month, day, hour, minute, second;
			// For 2014:06:05 22:15:07 the fixed offsets give 2014, 6, 5, 22, 15 and 7. Month 6
			// becomes 5 because GregorianCalendar months start at 0, and the result is epoch
			// milliseconds in the default time zone. Strings shorter than 19 characters, missing
			// values and non-numeric fields give -1.
			try {
				year = Integer.parseInt(dateTime.substring(0, 4));
				month = Integer.parseInt(dateTime.substring(5, 7));
				day = Integer.parseInt(dateTime.substring(8, 10));
				hour = Integer.parseInt(dateTime.substring(11, 13));
				minute = Integer.parseInt(dateTime.substring(14, 16));
				second = Integer.parseInt(dateTime.substring(17, 19));
			} catch (NumberFormatException e) {
				return -1;
			}
			month = Math.max(0, month-1);
			Calendar calendar = new GregorianCalendar(year, month, day, hour, minute, second);
			return calendar.getTimeInMillis();
		}
    	return -1;
	}

}
