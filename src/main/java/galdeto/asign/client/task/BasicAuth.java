/*
 * Adds an HTTP Basic Authorization header to a connection, taking credentials from the shared
 * preferences, a given preferences object or explicit strings.
 */
package galdeto.asign.client.task;

import android.util.Base64;

import galdeto.asign.client.UserPreferences;

import java.net.HttpURLConnection;

public class BasicAuth {

    public static void addAuthorization(HttpURLConnection connection) {
        addAuthorization(connection, UserPreferences.sharedPrefs());
    }

    public static void addAuthorization(HttpURLConnection connection, UserPreferences preferences) {
        addAuthorization(connection, preferences.userName(), preferences.password());
    }

    /**
     * Header value is "Basic " plus Base64 of "user:password". NO_WRAP keeps line breaks out of
     * the header. A null name or password is encoded as the text null.
     */
    public static void addAuthorization(HttpURLConnection connection, String userName, String password) {
        connection.setRequestProperty(
                "Authorization",
                "Basic " + Base64.encodeToString(
                        (userName + ":" + password).getBytes(),
                        Base64.NO_WRAP));
    }

}
