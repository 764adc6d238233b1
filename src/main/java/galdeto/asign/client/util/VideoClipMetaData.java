/*
 * Holds a video clip's metadata and passes it between Android components as a Parcelable. The
 * private Parcel constructor, reached through CREATOR, must read the fields in the exact order
 * writeToParcel writes them. Capture time and size use -1 for unset, hash an empty string, and
 * location null. Pressure and temperature each carry a boolean flag because any float can be a
 * real reading. Storyboard, thumbnail, caption and voice caption are null until they are set.
 */
package galdeto.asign.client.util;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import galdeto.asign.client.task.Priority;

public class VideoClipMetaData implements Parcelable
{
	// standard metadata
	private long mCaptureTime = -1;
	private long mSize = -1;

	// canonical metadata
	private String mHash = "";

	// OPTIONAL metadata
	private Location mLocation = null;
	/**
	 * Set only by setPressure and never cleared.
	 */
	private boolean mHasPressure = false;
	private float mPressure = 0.0f;
	private boolean mHasTemperature = false;
	private float mTemperature = 0.f;
	private String mCodec = "";
	/**
	 * Neither file name has a default, so they stay null until set and are written as null.
	 */
	private String mStoryboardFile;
	private String mThumbnailFile;
	/**
	 * Length, width and height start at 0, and no setter checks their range.
	 */
	private long mLength;
	private int mWidth;
	private int mHeight;
	/**
	 * Unlike the photo caption, this starts as null and setCaption accepts null.
	 */
	private String mCaption;
	private String mVoiceCaption = null;

	/**
	 * Defaults to NONE, so a non-null priority is written even when none was assigned.
	 */
	private Priority mPriority = Priority.NONE;

	public VideoClipMetaData()
	{
	}

	/**
	 * Reads must mirror writeToParcel in type and position; a mismatch shifts every later field.
	 */
	private VideoClipMetaData( Parcel source )
	{
		mCaptureTime = source.readLong();
		mSize = source.readLong();
		mHash = source.readString();
		// Gets back null when no location was written, so hasLocation stays false.
		mLocation = source.readParcelable(Location.class.getClassLoader());
		mHasPressure = source.readInt() != 0;
		mPressure = source.readFloat();
		mHasTemperature = source.readInt() != 0;
		mTemperature = source.readFloat();
		mCodec = source.readString();
		// The thumbnail comes before the storyboard on both sides; swapping only one side would
		// silently exchange the two file names.
		mThumbnailFile = source.readString();
		mStoryboardFile = source.readString();
		// Goes through setLength, which is a plain assignment, so this matches setting mLength
		// directly.
		setLength(source.readLong());
		mWidth = source.readInt();
		mHeight = source.readInt();
		mCaption = source.readString();
		mVoiceCaption = source.readString();
		mPriority = (Priority) source.readSerializable();
	}

	@Override
	public void writeToParcel( Parcel dest, int flags )
	{
		dest.writeLong(mCaptureTime);
		dest.writeLong(mSize);
		dest.writeString(mHash);

		// A null location is written as a marker that readParcelable turns back into null.
		dest.writeParcelable(mLocation, 0);
		dest.writeInt(mHasPressure ? 1 : 0);
		dest.writeFloat(mPressure);
		dest.writeInt(mHasTemperature ? 1 : 0);
		dest.writeFloat(mTemperature);
		dest.writeString(mCodec);
		// The getters return the fields unchanged, so writing through them matches the direct
		// reads in the constructor.
		dest.writeString(getThumbnailFile());
		dest.writeString(getStoryboardFile());
		dest.writeLong(getLength());
		dest.writeInt(mWidth);
		dest.writeInt(mHeight);
		dest.writeString(mCaption);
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
		// A null hash from setHash counts as no hash, the same as the empty default.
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
		// Marks the reading as present even for 0.0f, the unset default.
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
		// Like pressure, temperature can't be marked absent again once set.
		mHasTemperature = true;
	}

	public String getCodec()
	{
		return mCodec;
	}

	public void setCodec( String codec )
	{
		mCodec = codec;
	}

	/**
	 * The Parcelable machinery looks up this static field to rebuild instances and arrays.
	 */
	public static final Parcelable.Creator<VideoClipMetaData> CREATOR = new Parcelable.Creator<VideoClipMetaData>()
	{
		@Override
		public VideoClipMetaData[] newArray( int size )
		{
			return new VideoClipMetaData[size];
		}

		@Override
		public VideoClipMetaData createFromParcel( Parcel source )
		{
			return new VideoClipMetaData(source);
		}
	};

	public void setStoryboardFile( String filename )
	{
		mStoryboardFile = filename;
	}

	public String getStoryboardFile()
	{
		return mStoryboardFile;
	}

	public void setThumbnailFile( String filename )
	{
		mThumbnailFile = filename;
	}

	public String getThumbnailFile()
	{
		return mThumbnailFile;
	}

	public long getLength()
	{
		return mLength;
	}

	public void setLength( long length )
	{
		mLength = length;
	}

	public int getWidth()
	{
		return mWidth;
	}

	public void setWidth( int width )
	{
		mWidth = width;
	}

	public int getHeight()
	{
		return mHeight;
	}

	public void setHeight( int height )
	{
		mHeight = height;
	}

	public String getCaption()
	{
		return mCaption;
	}

	/**
	 * The parameter shares the field's name, so this is needed to assign the field rather than the
	 * parameter.
	 */
	public void setCaption( String mCaption )
	{
		this.mCaption = mCaption;
	}

	public String getVoiceCaption()
	{
		return mVoiceCaption;
	}

	public void setVoiceCaption( String filename )
	{
		mVoiceCaption = filename;
	}

	public void setPriority( Priority priority )
	{
		mPriority = priority;
	}

	public Priority getPriority()
	{
		return mPriority;
	}
}
