package galdeto.asign.client.mission;

import android.util.Log;

import galdeto.asign.client.task.Priority;
import galdeto.asign.client.util.GsonHelper;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A photo of the user's mission, as listed by the server. wasSeen and wasUpdated are local state
 * and are not read from the server's JSON. A latitude and longitude of 0.0 mean no location.
 */
public class Photo implements Serializable {

    private static final String TAG = "Photo";

    /**
     * The server's date format. Its dates are UTC, as are those PhotoAPIManager sends back.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    @Expose public long id;
    @Expose public String userName;
    @Expose public Date created;
    @Expose public Date updated;
    @Expose public String thumbnailUrl;
    @Expose public String previewUrl;
    @Expose public String observationUrl;
    @Expose public String categoryName;
    @Expose public String caption;
    @Expose public Priority priority = Priority.NONE;
    @Expose public double locationLatitude;
    @Expose public double locationLongitude;

    public boolean wasSeen;
    public boolean wasUpdated;

    /**
     * Parses an array of photos; "null" and unparseable input give null.
     */
    public static List<Photo> parseJSONPhotoList(String json) {
        try {
            return utcGson().fromJson(json, new TypeToken<List<Photo>>(){}.getType());
        } catch (JsonParseException e) {
            Log.e(TAG, "Couldn't parse photo list: " + e.getMessage());
            return null;
        }
    }

    private static Gson utcGson() {
        JsonDeserializer<Date> utcDates = (element, type, context) -> {
            SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return format.parse(element.getAsString());
            } catch (ParseException e) {
                throw new JsonParseException("Bad date " + element, e);
            }
        };
        return GsonHelper.init().getGson().newBuilder().registerTypeAdapter(Date.class, utcDates).create();
    }
}
