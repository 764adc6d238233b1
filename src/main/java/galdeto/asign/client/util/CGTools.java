/*
 * Provides float point, size and rectangle types, where a rectangle is an origin plus a size. The
 * rectangle converts to and from Android's RectF, which stores edges instead. Its min and max
 * getters order the two edges, so they stay correct when width or height is negative.
 */
package galdeto.asign.client.util;

import android.graphics.RectF;

/*
 * Helper classes for defining points, sizes and rectangles.
 */

public class CGTools {

	public static class CGPoint {
		public float x;
		public float y;

		public CGPoint() {
			// just leave default values.
		}

		public CGPoint(float x, float y) {
			this.x = x;
			this.y = y;
		}

	}
	
	public static class CGSize {
		public float width, height;
		
		public CGSize() {
			// just leave default values.
		}
		
		public CGSize(float width, float height) {
			this.width = width;
			this.height = height;
		}
		
	}

	public static class CGRect {
		public CGPoint origin;
		public CGSize size;

		public CGRect() {
			origin = new CGPoint();
			size = new CGSize();
		}
		
		/**
		 * Turns edges into an origin and a size. Left 10, top 20, right 50 and bottom 30 give
		 * origin (10, 20) and size 40 by 10; toRectF reverses this.
		 */
		public CGRect(RectF rectf) {
			origin = new CGPoint( rectf.left, rectf.top );
			size = new CGSize(rectf.right - rectf.left, rectf.bottom - rectf.top);
		}
		
		public static CGRect CGRectMake( float x, float y, float width, float height ) {
			CGRect rect = new CGRect();
			rect.set(x, y, width, height);
			return rect;
		}
		
		public RectF toRectF() {
			return new RectF( 
					origin.x, 
					origin.y, 
					origin.x + size.width, 
					origin.y + size.height );
		}

		public void set( float x, float y, float width, float height ) {
			origin.x = x;
			origin.y = y;
			size.width = width;
			size.height = height;
		}
		
		/**
		 * With origin.x 10 and width -4, the edges are 10 and 6. This returns 6 and getMaxX
		 * returns 10.
		 */
		public float getMinX() {
			float x1 = origin.x;
			float x2 = origin.x + size.width;
			return Math.min(x1, x2);
		}

		public float getMidX() {
			return (origin.x+size.width/2.0f);
		}

		public float getMaxX() {
			float x1 = origin.x;
			float x2 = origin.x + size.width;
			return Math.max(x1, x2 );
		}

		public float getMinY() {
			float y1 = origin.y;
			float y2 = origin.y + size.height;
			return Math.min(y1, y2);
		}

		public float getMidY() {
			return origin.y + size.height/2.0f;
		}

		public float getMaxY() {
			float y1 = origin.y;
			float y2 = origin.y + size.height;
			return Math.max(y1, y2 );
		}

        /**
         * Returns a new rectangle with the same origin, so positive deltas extend it right and
         * down and leave this one unchanged.
         */
        public CGRect rectWithSizeChange( float dx, float dy ) {
            return CGRectMake( origin.x, origin.y, size.width + dx, size.height + dy );
        }

		/**
		 * One shared instance whose public fields any caller can change.
		 */
		public static final CGRect CGRectZero = new CGRect();
	}

}
