/*
 * Sends one text entity to the server's messages endpoint as JSON and blocks until the reply
 * arrives. sendText builds a new OkHttp client with a logging interceptor. It takes the URL from
 * the stored protocol and host, and the Basic auth header from the stored user name and password.
 * It then posts the body built by generateMessageJson. The result is true only for a 2xx response,
 * and false when the call throws an IOException.
 */
package galdeto.asign.client.task;

import android.location.Location;
import android.support.annotation.NonNull;

import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.entity.variants.TextEntity;
import galdeto.asign.client.util.Formatting;
import galdeto.asign.client.util.LoggingInterceptor;

import java.io.IOException;
import java.util.TimeZone;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class TextSenderTaskSynchronous {
    @SuppressWarnings("unused")
    private static final String TAG = "TextSenderSync";

    private TextEntity mTextEntity;

    public TextSenderTaskSynchronous(TextEntity textEntity) {
        mTextEntity = textEntity;
    }


    /**
     * Joins the stored protocol, "://", the stored host and the fixed path /api/messages.json;
     * nothing is encoded or validated here.
     */
    private String provideUrl() {

        UserPreferences sharedPrefs = UserPreferences.sharedPrefs();
        String protocol = sharedPrefs.transferProtocol();
        String host = sharedPrefs.hostNameForHTTPS();
        return protocol + "://" + host + "/api/messages.json";
    }
    public boolean sendText() {
        boolean success = false;

        // set up HTTP client with request logging
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new LoggingInterceptor())
                .build();
        UserPreferences prefs = UserPreferences.sharedPrefs();


        final MediaType JSON = MediaType.parse("application/json");


        RequestBody requestBody = RequestBody.create(JSON,  generateMessageJson());

        //Build request for the current entity
        Request request = new Request.Builder()
                .url(provideUrl())
                .header("Authorization", GenericRequestTask.basicAuthString(prefs.userName(), prefs.password()))
                .post(requestBody)
                .build();

        // execute request
        try {
            // execute() runs the call synchronously on the current thread. Android rejects network
            // calls on the main thread, so sendText must run on a worker thread.
            Response response = client.newCall(request).execute();
            // OkHttp's isSuccessful is true only for codes 200 to 299. The body is never read,
            // only closed, which releases the connection.
            success = response.isSuccessful();
            response.close();


        } catch (IOException e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    @NonNull
    private String generateMessageJson() {
        // Now build the json body
        JSONObject rootObject = new JSONObject();
        // The body has the shape {"Message":{"instant":...,"meta":{"Message":{"body":...}}, plus
        // optional location_* fields}}.
        JSONObject messageObject = new JSONObject();
        JSONObject metaObject = new JSONObject();
        try {
            // The entity's creation time in epoch milliseconds is written as UTC text through
            // formatInstant, as is the location fix time below.
            messageObject.put("instant", formatInstant(mTextEntity.getCreated()));
            // Meta and Content for body
            metaObject.put("Message", new JSONObject().put("body",mTextEntity.getBody()));
            messageObject.put("meta", metaObject);
            // If we have location add it
            if(mTextEntity.hasLocation()){
                Location currentlocation = mTextEntity.getLocation();
                messageObject.put("location_provider", currentlocation.getProvider());
                messageObject.put("location_latitude", currentlocation.getLatitude());
                messageObject.put("location_longitude", currentlocation.getLongitude());
                messageObject.put("location_time", formatInstant(currentlocation.getTime()));
                // Accuracy and altitude are sent only when the Location reports them. Altitude is
                // cast to int, which truncates toward zero, so 123.9 becomes 123.
                if (currentlocation.hasAccuracy()) {
                    messageObject.put("location_accuracy", currentlocation.getAccuracy());
                }
                if (currentlocation.hasAltitude()) {
                    messageObject.put("location_altitude", (int) currentlocation.getAltitude());
                }
            }
            rootObject.put("Message", messageObject);
            return rootObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only after a JSONException. In that case the literal text "null" becomes the
        // request body.
        return "null";
    }

    private String formatInstant(long millis) {
        return Formatting.formatDate(millis, TimeZone.getTimeZone("UTC"));
    }

}
