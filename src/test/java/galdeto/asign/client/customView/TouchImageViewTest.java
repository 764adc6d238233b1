/*
 * Lays a touch-zoomable image view out at 400 by 400 with a 200 by 100 bitmap, then reads where
 * the image matrix puts that bitmap on screen. zoomBy and panBy calls, and drags sent through
 * dispatchTouchEvent, are checked against the fitted rectangle, the MAX_ZOOM bound and the view
 * edges. A fling listener records horizontal flings in the order they arrive. Each test starts
 * again from the fitted state that setUp builds.
 */
package galdeto.asign.client.customView;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TouchImageViewTest {

    private TouchImageView view;

    @Before
    public void setUp() {
        view = new TouchImageView(RuntimeEnvironment.getApplication());
        // Every expected rectangle in these tests is worked out from these 400 by 400 bounds and
        // the 200 by 100 bitmap below.
        view.layout(0, 0, 400, 400);
        view.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
    }

    /**
     * Maps the bitmap's full bounds through the current image matrix to get the image's rectangle
     * on screen; in the fitted state 200 by 100 becomes 0, 100, 400, 300.
     */
    private RectF imageOnScreen() {
        RectF r = new RectF(0, 0, 200, 100);
        view.getImageMatrix().mapRect(r);
        return r;
    }

    /**
     * Compares each edge to within 0.01 px, because float matrix arithmetic is not exact.
     */
    private static void assertRect(RectF expected, RectF actual) {
        assertEquals(expected.left, actual.left, 0.01f);
        assertEquals(expected.top, actual.top, 0.01f);
        assertEquals(expected.right, actual.right, 0.01f);
        assertEquals(expected.bottom, actual.bottom, 0.01f);
    }

    @Test
    public void imageMatrixMapsScreenPointsToPhotoPixels() {
        // Fitted and centred: scale 2, 100 px bands above and below.
        assertRect(new RectF(0, 100, 400, 300), imageOnScreen());
        // The inverse matrix takes screen points to bitmap pixels: the view centre 200, 200 minus
        // the offset 0, 100 gives 200, 100, and dividing by the scale 2 gives 100, 50, the
        // bitmap's centre.
        Matrix invert = new Matrix();
        view.getImageMatrix().invert(invert);
        float[] point = {200, 200};
        invert.mapPoints(point);
        assertEquals(100, point[0], 0.01f);
        assertEquals(50, point[1], 0.01f);
    }

    @Test
    public void zoomStaysBetweenFittedAndMaximumAndPanStopsAtTheEdges() {
        // A factor of 100 goes far past the limit, so the width stops at 400 times MAX_ZOOM.
        view.zoomBy(100f, 200, 200);
        assertEquals(400 * TouchImageView.MAX_ZOOM, imageOnScreen().width(), 0.01f);

        // A huge pan stops when the left and top edges reach 0; the opposite pan stops when the
        // right and bottom edges reach 400, so the image never shows a gap at that side.
        view.panBy(10000, 10000);
        assertEquals(0, imageOnScreen().left, 0.01f);
        assertEquals(0, imageOnScreen().top, 0.01f);
        view.panBy(-10000, -10000);
        assertEquals(400, imageOnScreen().right, 0.01f);
        assertEquals(400, imageOnScreen().bottom, 0.01f);

        // A tiny factor tries to shrink below fitted size and is held at the fitted, vertically
        // centred rectangle.
        view.zoomBy(0.001f, 0, 0);
        assertRect(new RectF(0, 100, 400, 300), imageOnScreen());
    }

    @Test
    public void dragPansOnlyWhileScrollingIsAllowed() {
        // Zooming first gives room to pan sideways, because at fitted size the image already spans
        // the full 400 px width.
        view.zoomBy(2f, 200, 200);
        RectF before = imageOnScreen();

        view.disallowScrolling = true;
        drag(100);
        assertRect(before, imageOnScreen());

        view.disallowScrolling = false;
        drag(100);
        // Allows 1 px of slack for the touch-driven pan rather than the 0.01 used for the matrix
        // checks.
        assertEquals(before.left + 100, imageOnScreen().left, 1f);
    }

    @Test
    public void horizontalFlingAtFittedSizeGoesToTheListener() {
        // A one-element array lets the anonymous listener change the text it records.
        final String[] flung = {""};
        view.setFlingListener(new TouchImageView.FlingListener() {
            @Override
            public void RightFling() {
                flung[0] += "R";
            }

            @Override
            public void LeftFling() {
                flung[0] += "L";
            }
        });
        // A 250 px drag to the right, then one to the left, should each give exactly one call, so
        // the record reads R then L.
        drag(250);
        drag(-250);
        assertEquals("RL", flung[0]);
    }

    /** A quick horizontal drag from the middle of the view, in ten steps over 50 ms. */
    private void drag(float dx) {
        // The drag is centred on the view's middle: for dx 250 it starts at 75 and ends at 325,
        // moving 25 px every 5 ms, with y held at 200 and every event sharing down time t.
        long t = SystemClock.uptimeMillis();
        float x = 200 - dx / 2;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 200, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 5 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10, 200, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x + dx, 200, 0));
    }
}
