/*
 * Supplies the request parts that GenericRequestTask asks for when it registers this device with
 * the server: the URL, the JSON content type, the POST method and the body. The body fills one
 * JSON template with values from UserPreferences and the Firebase instance token.
 */
package galdeto.asign.client.task;

import android.util.Log;

import galdeto.asign.client.UserPreferences;

import com.google.firebase.iid.FirebaseInstanceId;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

public class ApplicationRegistrationTask extends GenericRequestTask {
    private static final String TAG = "AppRegisterTask";

    @Override
    protected URL provideUrl(String parameter) throws MalformedURLException {
        UserPreferences preferences = UserPreferences.sharedPrefs();

        // Protocol and host both come from shared preferences, so changing either one moves
        // registration to another server. The path is always /api/applications.json.
        String path = String.format("%s://%s/api/applications.json",
                preferences.transferProtocol(), preferences.hostNameForHTTPS());

        return new URL(path);
    }

    @Override
    protected MediaType provideContentType() {
        return MediaType.APPLICATION_JSON;
    }

    @Override
    protected String provideRequestBody() {
        // Each value is put between the quotes as-is, with no JSON escaping. A value that holds a
        // quote or backslash therefore changes the resulting JSON.
        String template = "{\n" +
                "   \"Application\": {\n" +
                "       \"device_type\":%d,\n" +
                "       \"device_id\":\"%s\",\n" +
                "       \"id\":\"%s\",\n" +
                "       \"push_notification_id\":{\n" +
                "           \"apikey\":\"%s\",\n" +
                "           \"token\":\"%s\"\n" +
                "       },\n" +
                "       \"phone\":\"%s\",\n" +
                "       \"application_type\":%d\n" +
                "   }\n" +
                "}";
        // Locale.US keeps the two %d fields, the literal device_type 2 and globalApplicationType,
        // in ASCII digits whatever the device locale is.
        final String body = String.format(Locale.US, template, 2,
                nullSafe(UserPreferences.sharedPrefs().deviceUDID()),
                nullSafe(UserPreferences.sharedPrefs().userSpecificUUID(
                        UserPreferences.sharedPrefs().userName())),
                nullSafe(UserPreferences.sharedPrefs().gcmApiKey),
                nullSafe(FirebaseInstanceId.getInstance().getToken()),
                nullSafe(UserPreferences.sharedPrefs().userDetails.getPhone()),
                UserPreferences.sharedPrefs().globalApplicationType);
        // the body carries the api key and push token, so it is not logged
        Log.i(TAG, "Application Registration body created");
        return body;
    }

    /**
     * A null value becomes the text null inside the quotes. The server then gets the string
     * "null", not a JSON null.
     */
    private String nullSafe(String value) {
        return value == null ? "null" : value;
    }

    @Override
    protected String provideRequestMethod() {
        return "POST";
    }
}
