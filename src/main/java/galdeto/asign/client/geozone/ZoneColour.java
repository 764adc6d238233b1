package galdeto.asign.client.geozone;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import galdeto.asign.client.R;

/**
 * The stroke and fill colours of a zone drawn on the map, plain and highlighted (selected).
 */
public class ZoneColour {

    public enum Default {
        SafetyColour
    }

    /** Alpha of a zone's fill, so the map stays visible beneath it. */
    private static final int FILL_ALPHA = 0x40;

    public int strokeColour;
    public int fillColour;
    public int highlightStrokeColour;
    public int highlightFillColour;

    public ZoneColour(Context context, Default colour) {
        switch (colour) {
            case SafetyColour:
            default:
                strokeColour = ContextCompat.getColor(context, R.color.green);
                highlightStrokeColour = ContextCompat.getColor(context, R.color.colorAccent);
                break;
        }
        fillColour = withAlpha(strokeColour, FILL_ALPHA);
        highlightFillColour = withAlpha(highlightStrokeColour, FILL_ALPHA);
    }

    private static int withAlpha(int colour, int alpha) {
        return (colour & 0x00FFFFFF) | (alpha << 24);
    }
}
