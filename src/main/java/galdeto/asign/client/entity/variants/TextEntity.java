/*
 * Holds a short text body for a text entity and can show that body in an alert. The body is stored
 * under the body key through the inherited string accessors. The full constructor stamps the
 * creation time, stores the text, and copies a location and its fix time when one is given.
 */
package galdeto.asign.client.entity.variants;

import android.app.Activity;
import android.content.DialogInterface;
import android.location.Location;
import android.support.v7.app.AlertDialog;

import galdeto.asign.client.R;
import galdeto.asign.client.entity.Entity;

/**
 * An {@link Entity} which can store a short piece of text.
 */
public class TextEntity extends Entity {

    /** The field that stores the text that this field entity contains. */
    private static final String FIELD_BODY = "body";

    public TextEntity(long id, String createdByUser, long time) {
        super(id, createdByUser, time);
    }

    /**
     * addedToAsignTime takes the same time passed to the superclass, while geoLocationTime takes
     * the location's own timestamp, so the two can differ.
     */
    public TextEntity(long id, String createdByUser, long time, String text, Location location) {
        super(id, createdByUser, time);
        addedToAsignTime = time;
        setBody(text);
        // With a null location, this constructor sets no location and leaves geoLocationTime
        // unchanged.
        if (location != null) {
            setLocation(location);
            geoLocationTime = location.getTime();
        }
    }

    @Override
    public Entity.Type getType() {
        return Entity.Type.TEXT;
    }

    public String getBody() {
        return getString(FIELD_BODY);
    }

    public void setBody(String body) {
        putString(FIELD_BODY, body);
    }

    /**
     * Short alert to show the body
     */
    public void quickShowTextAlert(Activity activity) {
        AlertDialog.Builder logTextAlert = new AlertDialog.Builder(activity);
        // Because the dialog is not cancelable, only the OK button closes it.
        logTextAlert.setCancelable(false);

        logTextAlert.setTitle(activity.getString(R.string.text_alert_title));
        logTextAlert.setMessage(this.getBody());
        logTextAlert.setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        logTextAlert.create().show();
    }

}
