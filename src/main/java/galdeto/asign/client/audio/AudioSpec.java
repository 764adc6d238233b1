/*
 * Holds a start and an end time in milliseconds and carries them across Parcel and JSON.
 * writeToParcel writes start then end, and createFromParcel reads them back in that same order,
 * while toJSON and fromJSON use the keys "start" and "end".
 */
package galdeto.asign.client.audio;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioSpec implements Parcelable
{
	// We need the CREATOR field!
	public static final Parcelable.Creator<AudioSpec> CREATOR = new Parcelable.Creator<AudioSpec>()
    {			
		public AudioSpec createFromParcel(Parcel in)
		{
			AudioSpec spec = new AudioSpec();
			
			// Reads in the order writeToParcel writes, start before end; swapping either side
			// would swap the two times.
			spec.mStartTimeMS = in.readInt();
			spec.mEndTimeMS = in.readInt();
			
			return spec;
		}

		public AudioSpec[] newArray(int size) 
		{
			return new AudioSpec[size];
        }
    };
	
	@Override
	public int describeContents() 
	{
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeInt(mStartTimeMS );
		dest.writeInt(mEndTimeMS  );
	}
	
	private AudioSpec()
	{
		mStartTimeMS = 0;
		mEndTimeMS = 0;
	}

	private int mStartTimeMS;
	private int mEndTimeMS;
	
	public AudioSpec(int startValue, int start,
            int end, int startTimeMS, int endTimeMS)
	{	
		mStartTimeMS = startTimeMS;
		mEndTimeMS = endTimeMS;
	}
	
	public String toJSON()
	{
		String json = "";
		JSONObject obj = new JSONObject();
		
		try
		{
			obj.put("start", mStartTimeMS);
			obj.put("end", mEndTimeMS);
			json = obj.toString();
		}
		catch (JSONException e)
		{
		}
		
		return json;
	}
	
	public static AudioSpec fromJSON( String json )
	{
		JSONObject obj = null;
		AudioSpec spec = null;
		
		try
		{
			// A malformed string, or a missing or non-integer "start" or "end" key, throws
			// JSONException and makes this return null.
			obj = new JSONObject(json);
			spec = new AudioSpec();
			
			spec.mStartTimeMS = obj.getInt("start");
			spec.mEndTimeMS = obj.getInt("end");
		}
		catch (JSONException e)
		{
			return null;
		}
		
		return spec;
	}
	
	public int getStartTime()
	{
		return mStartTimeMS;
	}
	
	public int getEndTime()
	{
		return mEndTimeMS;
	}
	
}
