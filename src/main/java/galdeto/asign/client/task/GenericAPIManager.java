/*
 * Sends authenticated requests over OkHttp to the configured server's /api/ path and reports the
 * outcome to a Listener. getObjectData issues a GET with an optional query string, updateObject a
 * PUT and postObject a POST. Each one builds the URL from kEndPoint and the user preferences, adds
 * a Basic Authorization header and enqueues the call asynchronously. On success the listener
 * receives only the JSON "data" member extracted by getDataStringValue. On an HTTP error it gets
 * the raw body, and on a transport failure it gets code 0 with a message, which
 * getDefaultErrorMessage can turn into user-facing text.
 */
package galdeto.asign.client.task;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import galdeto.asign.client.R;
import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.util.LoggingInterceptor;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class GenericAPIManager {

    private static String TAG = "GenericAPIManager";

    /**
     * Status passed to listeners when no HTTP response arrived at all; HTTP codes start at 100, so
     * it cannot clash with a server status, and getDefaultErrorMessage maps it back to the
     * supplied message unchanged.
     */
    public final static int kGenericAPIManagerNetworkErrorCode = 0;
    private static final String kEndPoint = "%s://%s/api/%s";
    private static final String kTagData = "data";
    /**
     * Static but assigned in the constructor, so the PUT and POST bodies depend on an instance
     * having been built; every construction writes the same value again.
     */
    private static okhttp3.MediaType JSONMediaType;
    protected Context mContext;

    /**
     * OkHttp runs these callbacks on its own worker thread, not the main thread, so
     * implementations that touch views must switch threads themselves.
     */
    public interface  Listener {
        void onRequestFinished(boolean success, int responseCode, @Nullable String response);
    }

    private UserPreferences getUserPreferences() {
        return UserPreferences.sharedPrefs();
    }

    /**
     * Constructor puts the app context
     * @param context
     */
    GenericAPIManager(Context context) {
        mContext = context;
        JSONMediaType = okhttp3.MediaType.parse("application/json; charset=utf-8");
    }

    /**
     * Get generic method
     * @param urlPath
     * @param listener
     */
    void getObjectData(@NonNull String urlPath, @Nullable List<String> query, @NonNull final Listener listener) {
        // A new client with the logging interceptor is built for every request; nothing is shared
        // between calls.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new LoggingInterceptor()).build();

        // Protocol, host and credentials are read from preferences at call time, so changed
        // settings take effect on the next request.
        String urlString = String.format(kEndPoint, getUserPreferences().transferProtocol(), getUserPreferences().hostNameForHTTPS(), urlPath);
        if (query != null) {
            // Entries are joined as given, so each must already be a key=value pair with any URL
            // escaping done; ["a=1","b=2"] yields "...?a=1&b=2", and an empty list still appends a
            // bare "?".
            urlString = urlString + "?" + TextUtils.join("&", query);
        }
        Request request = new Request.Builder().url(urlString).header("Authorization", basicAuthString(getUserPreferences().userName(), getUserPreferences().password())).build();
        // enqueue returns at once; later exactly one of onFailure or onResponse runs.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "Error making request " + e.getLocalizedMessage());
                listener.onRequestFinished(false, kGenericAPIManagerNetworkErrorCode, "Network error - please check settings and retry.");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read in full before the status is checked because both branches pass
                // it on.
                String responseMsg = response.body().string();
                if (response.isSuccessful()) {
                    // isSuccessful covers 200 to 299; the listener then gets just the "data"
                    // member, or "" when it cannot be extracted.
                    listener.onRequestFinished(true, response.code(), getDataStringValue(responseMsg));
                } else {
                    listener.onRequestFinished(false, response.code(), responseMsg);
                }
            }
        });
    }

    /**
     * Update generic method
     * @param urlPath
     * @param jsonPayload json payload, if null we provide an empty request body
     * @param listener
     */
    void updateObject(@NonNull String urlPath, @Nullable JSONObject jsonPayload, @NonNull final Listener listener) {
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new LoggingInterceptor()).build();

        String urlString = String.format(kEndPoint, getUserPreferences().transferProtocol(), getUserPreferences().hostNameForHTTPS(), urlPath);
        RequestBody body;
        if (jsonPayload != null) {
            body = RequestBody.create(JSONMediaType, jsonPayload.toString());
        } else {
            // A null payload still sends a body, empty and without a content type, because OkHttp
            // requires a body for PUT.
            body = RequestBody.create(null, "");
        }
        Request request = new Request.Builder().url(urlString).header("Authorization", basicAuthString(getUserPreferences().userName(), getUserPreferences().password())).method("PUT", body).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "Error making request " + e.getLocalizedMessage());
                // Taken from string resources here, so it follows the device language.
                listener.onRequestFinished(false, kGenericAPIManagerNetworkErrorCode,
                        mContext.getResources().getString(R.string.login_network_error_msg));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseMsg = response.body().string();
                if (response.isSuccessful()) {
                    listener.onRequestFinished(true, response.code(), getDataStringValue(responseMsg));
                } else {
                    listener.onRequestFinished(false, response.code(), responseMsg);
                }
            }
        });
    }

    /**
     * Get error message on error, default error messages are provided depending on status code
     * @param statusCode
     * @param errorMsg
     * @return
     */
    String getDefaultErrorMessage(int statusCode, @Nullable String errorMsg) {
        // For example, 401 gives the bad-credentials text and 403 the feature-access text. Code 0
        // returns errorMsg as is, which may be null. Any other code, such as 500, fills the
        // unknown-error resource with the code and errorMsg as format arguments.
        switch (statusCode) {
            case 401:
                return mContext.getResources().getString(R.string.login_bad_credentials_msg);
            case 403:
                return mContext.getResources().getString(R.string.unauthorized_to_access_feature);
            case kGenericAPIManagerNetworkErrorCode:
                return errorMsg;
            default:
                return String.format(mContext.getResources().getString(R.string.server_request_unknown_error), statusCode, errorMsg);
        }
    }

    /**
     * Post generic method
     * @param urlPath
     * @param jsonPayload json payload, if null we provide an empty request body
     * @param listener
     */
    void postObject(@NonNull String urlPath, @Nullable JSONObject jsonPayload, @NonNull final Listener listener) {
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new LoggingInterceptor()).build();

        String urlString = String.format(kEndPoint, getUserPreferences().transferProtocol(), getUserPreferences().hostNameForHTTPS(), urlPath);
        RequestBody body;
        if (jsonPayload != null) {
            body = RequestBody.create(JSONMediaType, jsonPayload.toString());
        } else {
            // Same as for PUT: a null payload becomes an empty body without a content type.
            body = RequestBody.create(null, "");
        }
        Request request = new Request.Builder().url(urlString).header("Authorization", basicAuthString(getUserPreferences().userName(), getUserPreferences().password())).method("POST", body).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "Error making request " + e.getLocalizedMessage());
                listener.onRequestFinished(false, kGenericAPIManagerNetworkErrorCode,
                        mContext.getResources().getString(R.string.login_network_error_msg));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseMsg = response.body().string();
                if (response.isSuccessful()) {
                    listener.onRequestFinished(true, response.code(), getDataStringValue(responseMsg));
                } else {
                    listener.onRequestFinished(false, response.code(), responseMsg);
                }
            }
        });
    }

    /**
     * Produces "Basic " plus the Base64 of "user:key"; NO_WRAP keeps the encoding on one line, as
     * a line break inside a header value would split the header.
     */
    private static String basicAuthString(String userName, String key) {
        return "Basic " + Base64.encodeToString((userName + ":" + key).getBytes(), Base64.NO_WRAP);
    }

    @NonNull
    private static String getDataStringValue(String response) {
        String data = "";
        JSONObject jsonObj = null;
        try {
            jsonObj    = new JSONObject(response);
            data = String.valueOf(jsonObj.getJSONObject(kTagData));
        } catch (JSONException e) {
            // jsonObj is non-null only when parsing succeeded, so here the failure came from
            // "data" not being an object.
            if (jsonObj != null) {
                try {
                    data = String.valueOf(jsonObj.getJSONArray(kTagData));
                } catch (JSONException r) {
                    r.printStackTrace();
                }
            } else {
                e.printStackTrace();
            }
        }
        return data;
    }
}
