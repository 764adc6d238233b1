/*
 * Runs as an AsyncTask to fetch the server's category list with Basic auth, parse the JSON, and
 * tell listeners on the main thread when the sync starts and ends. doInBackground does the network
 * work and returns a Result. The parsed list goes into mCategories, which onPostExecute passes to
 * every registered listener.
 */
package galdeto.asign.client.task;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.util.StreamCloser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategorySyncTask extends AsyncTask<Void, Void, CategorySyncTask.Result> {

    public interface Listener {
        void onStarted();

        void onFinished(CategorySyncTask.Result result, List<Category> categories);
    }

    public enum Result {
        SUCCESS,
        CONNECTIVITY_ERROR,
        NETWORK_ERROR,
        AUTH_ERROR,
        RESPONSE_MALFORMED_ERROR
    }

    private Context mContext;
    /**
     * Read in onPreExecute and onPostExecute, so register listeners before execute if they need
     * onStarted.
     */
    private List<Listener> mListeners = new ArrayList<>();
    /**
     * Cleared before each run and replaced only on success, so listeners get an empty list for
     * every non-SUCCESS result. getCategories returns this live list, not a copy.
     */
    private List<Category> mCategories = new ArrayList<>();

    /**
     * Milliseconds, used for both the connect and the read timeout, 45 seconds each.
     */
    private static final int NETWORK_TIMEOUT = 45000;

    public CategorySyncTask(Context context) {
        mContext = context;
    }

    public void registerListener(Listener listener) {
        mListeners.add(listener);
    }

    public void unregisterListener(Listener listener) {
        mListeners.remove(listener);
    }

    public List<Category> getCategories() {
        return mCategories;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        mCategories.clear();
        for (Listener listener : mListeners) {
            listener.onStarted();
        }
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);

        for (Listener listener : mListeners) {
            listener.onFinished(result, mCategories);
        }
    }

    @Override
    protected Result doInBackground(Void... voids) {

        ConnectivityManager connectivityManager = (ConnectivityManager)
                mContext.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // A null NetworkInfo does not count as offline: the request is still attempted, and the
        // later network error decides the result.
        if ((networkInfo != null) && (networkInfo.isConnected() == false)) {
            return Result.CONNECTIVITY_ERROR;
        }

        Result result;

        // get server specific info
        UserPreferences preferences = UserPreferences.sharedPrefs();

        URL url = createAccessUrl(preferences.hostNameForHTTPS());
        // createAccessUrl returns null for a malformed URL; that case is reported as a network
        // error.
        if (url == null) {
            return Result.NETWORK_ERROR;
        }

        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(NETWORK_TIMEOUT);
            conn.setReadTimeout(NETWORK_TIMEOUT);
            conn.setRequestMethod("GET");

            BasicAuth.addAuthorization(conn, preferences);

            conn.connect();
            final int status = conn.getResponseCode();
            // Only 200 parses the body. A 401 becomes AUTH_ERROR, and any other status, such as
            // 500, becomes NETWORK_ERROR.
            if (HttpURLConnection.HTTP_OK == status) {
                in = conn.getInputStream();
                mCategories = parseNetworkResponse(in);
                result = Result.SUCCESS;
            } else if (HttpURLConnection.HTTP_UNAUTHORIZED == status) {
                result = Result.AUTH_ERROR;
            } else {
                result = Result.NETWORK_ERROR;
            }
        } catch (IOException ioe) {
            result = Result.NETWORK_ERROR;
        } catch (JSONException je) {
            result = Result.RESPONSE_MALFORMED_ERROR;
        } finally {
            // Runs on every path, including both caught errors, so the stream and the connection
            // are released.
            StreamCloser.close(in);

            if (conn != null) {
                conn.disconnect();
            }
        }

        return result;
    }

    private URL createAccessUrl(String hostname) {
        String templateUrl = "%s://%s/api/categories.json";
        String path = String.format(templateUrl, UserPreferences.sharedPrefs().transferProtocol(), hostname);
        try {
            return new URL(path);
        } catch (MalformedURLException mue) {
            return null;
        }
    }

    private List<Category> parseNetworkResponse(InputStream in) throws IOException, JSONException {
        String jsonString = readResponse(in);
        JSONObject jsonObj = new JSONObject(jsonString);

        // Expects {"data":{"categories":[...]}}; a missing level throws JSONException, so the
        // whole result is RESPONSE_MALFORMED_ERROR.
        final JSONArray categories = jsonObj.getJSONObject("data").getJSONArray("categories");
        List<Category> allCategories = new ArrayList<>();

        for (int i = 0; i < categories.length(); i++) {
            JSONObject cat = categories.getJSONObject(i);
            // getString also accepts a numeric id and returns its text, so 17 or "17" both become
            // 17L through Long.parseLong.
            String id = cat.getString("id");
            String name = cat.getString("name");
            String description = cat.getString("description");
            // org.json's getString returns the text "null" for a JSON null, so an explicit null
            // description is swapped for an empty string. A missing description key still throws.
            if (cat.isNull("description")) {
                description = "";
            }

            allCategories.add(new Category(Long.parseLong(id), name, description));
        }

        return allCategories;
    }

    private String readResponse(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuilder sb = new StringBuilder();
        String line;
        // readLine drops the line breaks, so the lines are joined with nothing between them; this
        // is safe for JSON, since strings cannot contain raw newlines.
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        return sb.toString();
    }
}
