/*
 * Holds a photo's metadata and passes it between Android components as a Parcelable. The private
 * Parcel constructor, reached through CREATOR, reads the fields in exactly the order writeToParcel
 * writes them. Unset values are marked in different ways: -1 for capture time, size and direction,
 * an empty hash, a null location or voice caption, and separate boolean flags for pressure and
 * temperature, since any float can be a real reading.
 */
package galdeto.asign.client.util;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import galdeto.asign.client.task.Priority;

public class PhotoMetaData implements Parcelable
{
	// standard metadata
	private long mCaptureTime = -1;
	private long mSize = -1;

	// canonical metadata
	private String mHash = "";
	private String mCaption = "";

	// device dependent metadata
	private String mCameraMake = "";
	private String mCameraModel = "";
	/**
	 * Stays -1 until setDirection receives a value from 0 to 359; hasDirection tests for exactly
	 * that sentinel.
	 */
	private int mDirection = -1;

	// OPTIONAL metadata
	private Location mLocation = null;
	/**
	 * Set only by setPressure and never cleared, so once a reading is stored, hasPressure stays
	 * true.
	 */
	private boolean mHasPressure = false;
	private float mPressure = 0.0f;
	private boolean mHasTemperature = false;
	private float mTemperature = 0.f;
	private String mVoiceCaption = null;

	/**
	 * Defaults to NONE, so a photo that is never given a priority still writes a non-null value.
	 */
	private Priority mPriority = Priority.NONE;


	public PhotoMetaData()
	{
	}

	/**
	 * Every read must match writeToParcel in type and position; adding or moving a field on one
	 * side only shifts every later value.
	 */
	private PhotoMetaData( Parcel source )
	{
		mCaptureTime = source.readLong();
		mSize = source.readLong();
		mHash = source.readString();
		mCaption = source.readString();
		mCameraMake = source.readString();
		mCameraModel = source.readString();
		mDirection = source.readInt();
		// Gets back null when a null location was written, so hasLocation stays false across a
		// round trip.
		mLocation = source.readParcelable(Location.class.getClassLoader());
		// Booleans travel as ints, 1 for true and 0 for false, so any non-zero value reads as
		// true.
		mHasPressure = source.readInt() != 0;
		mPressure = source.readFloat();
		mHasTemperature = source.readInt() != 0;
		mTemperature = source.readFloat();
		mVoiceCaption = source.readString();
		mPriority = (Priority) source.readSerializable();
	}

	@Override
	public void writeToParcel( Parcel dest, int flags )
	{
		dest.writeLong(mCaptureTime);
		dest.writeLong(mSize);
		dest.writeString(mHash);
		dest.writeString(mCaption);

		dest.writeString(mCameraMake);
		dest.writeString(mCameraModel);
		dest.writeInt(mDirection);

		// Writes a null marker when no location is set, which the matching readParcelable turns
		// back into null.
		dest.writeParcelable(mLocation, 0);
		dest.writeInt(mHasPressure ? 1 : 0);
		dest.writeFloat(mPressure);
		dest.writeInt(mHasTemperature ? 1 : 0);
		dest.writeFloat(mTemperature);

		dest.writeString(mVoiceCaption);
		dest.writeSerializable(mPriority);
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	public long getCaptureTime()
	{
		return mCaptureTime;
	}
	public void setCaptureTime( long time )
	{
		mCaptureTime = time;
	}
	public long getSize()
	{
		return mSize;
	}
	public void setSize( long size )
	{
		mSize = size;
	}

	public boolean hasHash()
	{
		// Treats both null, possible through setHash, and the default empty string as no hash.
		return mHash != null && !mHash.isEmpty();
	}

	public String getHash()
	{
		return mHash;
	}
	public void setHash( String hash )
	{
		mHash = hash;
	}

	public String getCaption()
	{
		return mCaption;
	}
	public void setCaption( String caption )
	{
		// A null caption is ignored, so the caption keeps its previous value and never becomes
		// null through this setter.
		if( caption != null )
		{
			mCaption = caption;
		}
	}

	public String getCameraMake()
	{
		return mCameraMake;
	}
	public void setCameraMake( String name )
	{
		mCameraMake = name;
	}

	public String getCameraModel()
	{
		return mCameraModel;
	}
	public void setCameraModel( String model )
	{
		mCameraModel = model;
	}

	public boolean hasDirection()
	{
		return mDirection != -1;
	}
	public int getDirection()
	{
		return mDirection;
	}
	public void setDirection( int direction )
	{
		// Out-of-range values are dropped silently: for example, 360 or -5 leaves the previous
		// direction in place, and a set direction can't be reset to -1.
		if( direction >= 0 && direction < 360 )
		{
			mDirection = direction;
		}
	}

	public boolean hasLocation()
	{
		return mLocation != null;
	}
	public Location getLocation()
	{
		return mLocation;
	}
	public void setLocation( Location location )
	{
		mLocation = location;
	}

	public boolean hasPressure()
	{
		return mHasPressure;
	}
	public float getPressure()
	{
		return mPressure;
	}
	public void setPressure( float pressure )
	{
		mPressure = pressure;
		// Marks the reading as present even when it is 0.0f, which is also the field's unset
		// default.
		mHasPressure = true;
	}

	public boolean hasTemperature()
	{
		return mHasTemperature;
	}
	public float getTemperature()
	{
		return mTemperature;
	}
	public void setTemperature( float temperature )
	{
		mTemperature = temperature;
		mHasTemperature = true;
	}

	public String getVoiceCaption()
	{
		return mVoiceCaption;
	}
	public void setVoiceCaption( String filename )
	{
		mVoiceCaption = filename;
	}

	/**
	 * The Parcelable machinery looks up this static field to rebuild instances and arrays.
	 */
	public static final Parcelable.Creator<PhotoMetaData> CREATOR = new Parcelable.Creator<PhotoMetaData>()
	{
		@Override
		public PhotoMetaData[] newArray( int size )
		{
			return new PhotoMetaData[size];
		}

		@Override
		public PhotoMetaData createFromParcel( Parcel source )
		{
			return new PhotoMetaData(source);
		}
	};

	public void setPriority( Priority priority )
	{
		mPriority = priority;
	}

	public Priority getPriority()
	{
		return mPriority;
	}
}
