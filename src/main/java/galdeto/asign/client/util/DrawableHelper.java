/*
 * Scales a bitmap-backed Drawable to a given pixel size, and gives a view with a plain color
 * background a darker pressed state.
 */
package galdeto.asign.client.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.view.View;

/**
 * Some drawable helper functions.
 */

public class DrawableHelper {
	
	public static Drawable resizeDrawable (Drawable image, int w, int h, Resources resources) {

		  // The cast throws ClassCastException unless the image is a BitmapDrawable. Passing false
		  // turns off filtering while scaling.
		  Bitmap bitmap = ((BitmapDrawable) image).getBitmap();
		  Bitmap bitmapResized = Bitmap.createScaledBitmap(bitmap, w, h, false);

		  return new BitmapDrawable(resources, bitmapResized);

		}
	
	/**
	 * Replaces the background with a StateListDrawable that keeps the original color when
	 * unpressed and shows a darkened copy when pressed. Any other background type is only logged.
	 */
	public static void setupInteractionGraphicalStatesForView(View buttonView, float darkColorFactor) {

		if (buttonView.getBackground() instanceof ColorDrawable) {

			StateListDrawable stateListDrawable = new StateListDrawable();

			final ColorDrawable backgroundColorDrawable = (ColorDrawable) buttonView.getBackground();
			final int normalColor = backgroundColorDrawable.getColor();
			stateListDrawable.addState(new int[] { -android.R.attr.state_pressed },
					backgroundColorDrawable);

			// Each channel is multiplied by the factor and truncated, so 0.5 turns (200, 100, 50)
			// into (100, 50, 25). Color.rgb makes the result fully opaque.
			final ColorDrawable darkColorDrawable = new ColorDrawable( Color.rgb( (int)(Color.red(normalColor)*darkColorFactor), (int)(Color.green(normalColor)*darkColorFactor), (int)(Color.blue(normalColor)*darkColorFactor) ) );
			stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, darkColorDrawable);

			buttonView.setBackground(stateListDrawable);

		} else {
			Log.e("ERROR", "Can't set color states for buttonView as it's Drawable is not a color drawable.");
		}

	}
}
