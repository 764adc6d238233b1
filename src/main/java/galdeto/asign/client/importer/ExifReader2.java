/*
 * Extracts camera make, model and a GPS location from image metadata using the metadata-extractor
 * library instead of ExifInterface. It uses the same decrypt-to-temporary-file step, and the same
 * temporary path, as ExifReader. setupFromFilename fills mCameraMake, mCameraModel and mLocation
 * once; the getters and toString only read those fields.
 */
package galdeto.asign.client.importer;

import android.location.Location;
import android.util.Log;

import galdeto.asign.client.media.FileManager;
import galdeto.asign.client.util.StreamCloser;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.lang.GeoLocation;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.GpsDirectory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class ExifReader2 {

	public final static String TAG = "ExifReader2";
	private Location mLocation = null;
	private String mCameraMake = ""; 
	private String mCameraModel = "";
	
	public ExifReader2(String filename) {
		setupFromFilename(filename);
	}
	
	public ExifReader2(FileManager.EncryptedFile encryptedFile) {
		String filename = FileManager.getHiddenTempPath() + "/temporary_exif_file.jpg";
		Log.i(TAG, "Grabbing EXIF data by unencrypting first..");
		// Decrypt to a temporary file so the metadata reader can work off of it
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
		
		// As in ExifReader, a file at the path is parsed and then deleted whenever it exists. If
		// the file was never created, the fields keep their defaults of empty strings and no
		// location.
		File f = new File(filename);
		if(f.exists()) {
			setupFromFilename(filename);
			f.delete();
		} else {
			Log.e(TAG, "Couldn't create unencrypted file for EXIF analysis");
		}
	}
	
	private void setupFromFilename(String filepath) {
		
		Metadata metadata;
		try {
			
			metadata = ImageMetadataReader.readMetadata(new File(filepath));
	
			// Make and model come from the first IFD0 directory only; without one they stay empty
			// strings.
			ExifIFD0Directory directory = metadata.getFirstDirectoryOfType(ExifIFD0Directory.class);
	    	if (directory != null) {
		    	mCameraMake = directory.getDescription(ExifIFD0Directory.TAG_MAKE);
		    	mCameraModel = directory.getDescription(ExifIFD0Directory.TAG_MODEL);
		    }
			
			// obtain the GPS directory
			GpsDirectory gpsDirectory = metadata.getFirstDirectoryOfType(GpsDirectory.class);
			// Without a GPS directory, mLocation stays null, so hasLocation reports false.
			if (gpsDirectory == null) {
				return;
			}
		    final GeoLocation location = gpsDirectory.getGeoLocation();
		    final Date date = gpsDirectory.getGpsDate();
		    // The location gets a fix time only when the GPS block carries a date, and an altitude
		    // only when the altitude tag reads as a double. When altitude is missing, this is
		    // logged and the latitude and longitude are kept.
		    if (location != null) {
		    	mLocation = new Location("GPS/NET");
		    	mLocation.setLatitude(location.getLatitude());
		    	mLocation.setLongitude(location.getLongitude());
		    	if (date != null) {
		    		mLocation.setTime(date.getTime());
		    	}		    	
		    	try {
		    		mLocation.setAltitude(gpsDirectory.getDouble(GpsDirectory.TAG_ALTITUDE));
		    	} catch (MetadataException e) {
		    		Log.e(TAG, "No altitude found for jpeg location data");
		    	}
		    }
		    
		} catch (ImageProcessingException | IOException e) {
			// These exceptions come from reading the file before any directory is examined, so on
			// failure every field keeps its default.
			e.printStackTrace();
		}
	}
	
	public boolean hasLocation() {
		// This check is stricter than ExifReader's: a zero latitude or a zero longitude alone
		// counts as no location, so 0.0, 151.2 gives false. getLocation skips this check and
		// returns mLocation as stored.
		if (mLocation == null || mLocation.getLatitude() == 0 || mLocation.getLongitude() == 0) {
			return false;
		} else {
			return true;
		}
	}
	
	public Location getLocation() {
		return mLocation;
	}
	
	public String getCameraMake() {
		return mCameraMake;
	}
	
	public String getCameraModel() {
		return mCameraModel; 
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("ExifReader2 Output:\n");
		sb.append("Make: " + getCameraMake() + "\n");
		sb.append("Model: " + getCameraModel() + "\n");
		if (hasLocation()) {
			sb.append("Location: " + getLocation());
		} else {
			sb.append("No location data!");
		}
		return sb.toString();
	}
}
