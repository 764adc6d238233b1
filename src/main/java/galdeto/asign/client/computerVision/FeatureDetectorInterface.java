/*
 * Declares a check for whether OpenCV is loaded and a detector that returns rectangles found in a
 * bitmap for one chosen object category.
 */
package galdeto.asign.client.computerVision;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.ArrayList;

public interface FeatureDetectorInterface
{
	public boolean isOpenCVLoaded();
	public ArrayList<Rect> detectFeature(Bitmap bitmap, FeatureObject featureObject);
	
	public enum FeatureObject
	{
		FRONT_FACE, 
		PROFILE_FACE, 
		FULL_BODY, 
		FRONT_CAR
	}
		
}
