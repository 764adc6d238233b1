/*
 * Android wrapper around a core W3wSDK that forwards address conversions, can build a DidYouMean
 * suggestion engine, and can keep a usage log. When logging is on, each query is appended as a
 * JSON array string to SharedPreferences under keys log0, log1… with a persisted counter; the
 * preferences and counter are static, so all instances share them. Once the counter reaches 10 on
 * WiFi, a background thread waits 2 seconds and posts every stored entry as a form, clearing them
 * after a 2xx reply. The instance monitor and DATE_FORMATTER serve as the locks around the counter
 * and the log keys.
 */
package com.elnevia.sdk.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.elnevia.W3wLanguageEnum;
import com.elnevia.core.W3wPosition;
import com.elnevia.core.W3wSDK;
import com.elnevia.dym.DYMSettings;
import com.elnevia.dym.DidYouMean;
import com.elnevia.dym.IDYMSuggestion;
import com.elnevia.exception.W3wInvalidParameterException;
import com.elnevia.exception.W3wLanguageNotLoadedException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class W3wAndroidSDK {
    static private final String LOGS_ENDPOINT_URL = "https://api.logs.example/log";
    /**
     * Also used as the lock object around the counter and log-key storage.
     */
    static private final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z");
    static private final String PREFS_NAME = "elnevia_sdk";
    /**
     * Key pattern for log entries: slot 0 is stored as "log0", slot 12 as "log12".
     */
    static private final String PREF_LOG = "log%d";

    static private final int SUBMIT_LOGS_AFTER_THIS_MANY_CALLS = 10;

    private static String APP_ID;
    private static String APP_VERSION_NAME;
    private static int APP_VERSION_CODE;

    private static final String PREF_LOG_NEXT_VALUE = "log_next_value";
    /**
     * The number of slots used so far, which is also the index of the next key; its persisted copy
     * is kept under PREF_LOG_NEXT_VALUE.
     */
    private static int LOGS_NEXT_VALUE;
    /**
     * Time of the latest append; submitLogsInThread compares it to decide whether a newer log has
     * overtaken a pending submit.
     */
    private static long lastLogSaved = 0;
    private DidYouMean didYouMeanSDK;

    private final W3wSDK javaSDK;
    private boolean enableLogging;
    private boolean autoSubmitLogs;

    /**
     * Set once by initLogging; every log method dereferences it, so logging must be initialised
     * before the first append.
     */
    private static SharedPreferences prefsLogs;
    private final Context context;


    /**
     * A null numbersBin skips suggestions, leaving didYouMeanSDK null, so both getSuggestionsFor
     * overloads then return null.
     */
    W3wAndroidSDK(Context context, W3wSDK javaSDK, W3wLanguageEnum wle, InputStream numbersBin, RandomAccessFile kdTree, InputStream countriesBin, InputStream cities, boolean enableLogging, boolean autoSubmitLogs) throws IOException {
        this.context = context;
        this.javaSDK = javaSDK;
        this.enableLogging = enableLogging;
        this.autoSubmitLogs = autoSubmitLogs;

        System.out.println("SDK built " + System.currentTimeMillis());

        if(numbersBin != null) {
            initSuggestions(wle, numbersBin, kdTree, cities, countriesBin);
        }

        System.out.println("Suggestion sdk built " + System.currentTimeMillis());

        if (enableLogging) initLogging(this.context);
    }

    /**
     * Builds DYMSettings from fixed string defaults, reads the number table, constructs DidYouMean
     * with the tree and countries stream, and only then loads city names into it.
     */
    private void initSuggestions(W3wLanguageEnum wle, InputStream numbersBin, RandomAccessFile kdTree, InputStream cities, InputStream countriesBin) throws IOException {
        Map<String, String> defaultSettings = new HashMap<>();

        defaultSettings.put("User location", "index.home.raft");
        defaultSettings.put("LogDRoad exponent", "1.3");
        defaultSettings.put("Distance to road weighting", "3.5");
        defaultSettings.put("Insertion cost", "12");
        defaultSettings.put("Deletion cost", "12");
        defaultSettings.put("Adjacent substitution cost", "7");
        defaultSettings.put("Nonadjacent substitution cost", "12");
        defaultSettings.put("Transposition cost", "5");
        defaultSettings.put("LogDUser exponent", "1.1");
        defaultSettings.put("Distance to user weighting", "5");
        defaultSettings.put("Reordering penalty", "17");
        defaultSettings.put("Word ending change penalty", "6");
        defaultSettings.put("Alternatives per word to consider", "140");
        defaultSettings.put("Number of suggestions to return", "20");
        defaultSettings.put("Max algorithm calls", "1200");
        defaultSettings.put("Hard distance threshold", "500000000.0");
        defaultSettings.put("Hard distance penalty", "9999.0");
        defaultSettings.put("Distance in metres to count as nearby city", "100000");
        DYMSettings settings = DYMSettings.loadSettings(defaultSettings);

        int [] numbers;

        // English reads 40000 lines and other languages 25000; a shorter input makes readLine
        // return null, and parseInt then throws.
        if(wle == W3wLanguageEnum.ENGLISH) {
            numbers = new int[40000];
        } else numbers = new int[25000];

        BufferedReader br = new BufferedReader(new InputStreamReader(numbersBin));

        // one number per line
        int count = 0;
        while (count < numbers.length) {
            numbers[count] = Integer.parseInt(br.readLine());
            count++;
        }

        System.out.println("Suggestion sdk related nos " + System.currentTimeMillis());

        // If the DidYouMean constructor throws ClassNotFoundException, the exception is only
        // printed and didYouMeanSDK stays null.
        try {
            this.didYouMeanSDK = new DidYouMean(settings, javaSDK, wle, javaSDK.getGlobalWordList(), numbers, kdTree, countriesBin
            );

            System.out.println("Suggestion sdk init " + System.currentTimeMillis());

            didYouMeanSDK.loadCityNames(cities);

            System.out.println("Suggestion sdk cities " + System.currentTimeMillis());

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Preferences and the counter load only on the first call in the process; app id and version
     * fields are refreshed on every call, and a NameNotFoundException leaves the version fields as
     * they were.
     */
    private synchronized void initLogging(Context context) {
        if(null == prefsLogs) {
            prefsLogs = context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
            LOGS_NEXT_VALUE = prefsLogs.getInt(PREF_LOG_NEXT_VALUE, 0);
        }

        APP_ID = context.getPackageName();

        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(APP_ID, 0);
            APP_VERSION_NAME = pInfo.versionName;
            APP_VERSION_CODE = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Going from disabled to enabled also runs initLogging, so prefsLogs exists before the first
     * append.
     */
    private void setLoggingEnabled(boolean enabled) {
        if(!this.enableLogging && enabled) {
            this.enableLogging = true;
            initLogging(this.context);
        } else {
            this.enableLogging = enabled;
        }
    }

    /**
     * Returns the current slot and persists the incremented count at once; with a counter of 4 it
     * returns 4 and stores 5.
     */
    private synchronized int getLogsNextValue() {
        synchronized (DATE_FORMATTER) {
            int value = LOGS_NEXT_VALUE++;
            prefsLogs.edit().putInt(PREF_LOG_NEXT_VALUE, LOGS_NEXT_VALUE).commit();
            return value;
        }
    }

    private synchronized void logW3WToGeoQuery(String w3w) {
        // Entry shape: "w3w", the address from the core SDK, a timestamp, and "search".
        appendToLogs("[\"w3w\",\"" + w3w + "\",\""+ DATE_FORMATTER.format(new Date()) +"\",\"search\"]");
    }

    private synchronized void logSuggestionQuery(String w3w) {
        // The typed words are escaped so the entry stays a valid JSON string.
        appendToLogs("[\"w3w\",\"" + escapeJson(w3w) + "\",\""+ DATE_FORMATTER.format(new Date()) +"\",\"suggestion\"]");
    }

    /**
     * Backslashes are doubled first, so the backslashes added before quotes are not doubled again;
     * a"b becomes a\"b.
     */
    private static String escapeJson(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private synchronized void logGeoToW3WQuery(double latitude, double longitude, W3wLanguageEnum wll) {
        // Latitude and longitude go in as unquoted JSON numbers, followed by the language code,
        // timestamp and "search".
        appendToLogs("[\"geo\"," + latitude + "," + longitude + ",\"" + wll.getLanguageCode() + "\", \"" +DATE_FORMATTER.format(new Date()) + "\",\"search\"]");
    }

    private void appendToLogs(String log) {
        // Reserves a slot, stores the entry under its key, then records the time, which also
        // cancels any submit thread started before this append.
        int nextValue = getLogsNextValue();
        synchronized (DATE_FORMATTER) {
            String key = String.format(PREF_LOG, nextValue);
            prefsLogs.edit().putString(key, log).commit();
        }
        lastLogSaved = System.currentTimeMillis();
        tryAutoLogSubmit();
    }

    /** Returns a JSON array as a String
     * @return A String with a JSON array
     */
    private String getLogsString() {
        // Joins every slot below the counter, skipping missing keys; two entries a and b give
        // "[a,b]", and none give "[]".
        synchronized (this) {
            synchronized (DATE_FORMATTER) {
                StringBuilder logs = new StringBuilder();
                logs.append("[");
                for(int i = 0; i < LOGS_NEXT_VALUE; i++) {
                    String key = String.format(PREF_LOG, i);
                    String log = prefsLogs.getString(key, null);
                    if(null != log) {
                        logs.append(log);
                        logs.append(",");
                    }
                }
                // check if it wasn't empty and delete the last comma
                if(logs.length() > 1) logs.deleteCharAt(logs.length()-1);
                logs.append("]");
                return logs.toString();
            }
        }
    }

    private void clearLogs() {
        synchronized (this) {
            synchronized (DATE_FORMATTER) {
                // Removes every slot key and resets the counter in a single editor commit, so the
                // keys and the count change together.
                SharedPreferences.Editor editor = prefsLogs.edit();
                for(int i = 0; i < LOGS_NEXT_VALUE; i++) {
                    String key = String.format(PREF_LOG, i);
                    editor.remove(key);
                }
                LOGS_NEXT_VALUE = 0;
                editor.putInt(PREF_LOG_NEXT_VALUE, LOGS_NEXT_VALUE);
                editor.commit();
            }
        }
    }

    private synchronized boolean submitLogs() {
        // Nothing is logged, so this counts as success without any network call.
        if(LOGS_NEXT_VALUE == 0) return true;
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(LOGS_ENDPOINT_URL);

        try {
            String logs = getLogsString();
            List<NameValuePair> pairs = new ArrayList<NameValuePair>(2);
            pairs.add(new BasicNameValuePair("key", "YOUR_API_KEY"));
            pairs.add(new BasicNameValuePair("logs", logs));
            // Source field is the package name, version name and version code joined by
            // semicolons.
            pairs.add(new BasicNameValuePair("source", APP_ID + ";" + APP_VERSION_NAME + ";" + APP_VERSION_CODE));
            httpPost.setEntity(new UrlEncodedFormEntity(pairs));
            HttpResponse response = httpClient.execute(httpPost);
            int status = response.getStatusLine().getStatusCode();
            // Logs are kept for a later attempt unless the status is in the 2xx range.
            if(status < 200 || status >= 300) return false;
            clearLogs();
            return true;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including early returns, releasing the client's connections.
            httpClient.getConnectionManager().shutdown();
        }
        return false;
    }

    /**
     * Submits any logs in a thread
     * @param callback LogsCallback that will be called when the submission is finished
     */
    public void submitLogsInThread(final LogsCallback callback) {
        // Snapshot taken before the delay; the thread compares it with lastLogSaved after waking.
        final long lastTimestamp = lastLogSaved;
        new Thread() {
            @Override
            public void run() {
                setName("W3WLogSubmitThread");
                // wait before submitting logs; if a new log is created during this wait,
                // the log submission is aborted.
                try {
                    sleep(2000);
                } catch (InterruptedException e) {
                    return;
                }
                if(lastTimestamp != lastLogSaved) {
                    return; // this log submission has been overtaken, don't submit
                }
                // The callback runs on this background thread, not on the caller's thread.
                boolean success = submitLogs();
                if(callback != null) {
                    if(success) callback.success();
                    else callback.fail();
                }
            }
        }.start();
    }

    /**
     * The status of the log submit
     */
    public interface LogsCallback {
        /**
         * Called after a 2xx reply, or when there was nothing to submit.
         */
        void success();
        void fail();
    }

    /**
     * Checks whether the active network connection is WiFi
     * @return true if the active network is WiFi
     */
    private boolean isConnectedToWiFi() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        tm.getNetworkType();
        int datastate = tm.getDataState();

        // Only the active network's type decides the result; it is false when there is no active
        // network.
        if(null != connManager && null != connManager.getActiveNetworkInfo()) {
            return connManager != null
                    && connManager.getActiveNetworkInfo() != null
                    && connManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI;
        }

        return false;
    }

    private void tryAutoLogSubmit() {
        // Once the counter reaches 10, every later append on WiFi starts a new thread; earlier
        // waiting threads give up because lastLogSaved has changed.
        if(LOGS_NEXT_VALUE >= SUBMIT_LOGS_AFTER_THIS_MANY_CALLS) {
            if(isConnectedToWiFi()) {
                submitLogsInThread(null);
            }
        }
    }

    /**
     * Returns W3wPosition for 3 word address
     * @param words String[] with the words of the address
     * @return W3wPosition or null
     */
    public W3wPosition convertW3WToPosition(String[] words){
        W3wPosition pos = javaSDK.convertW3WToPosition(words);
        // Only successful conversions are logged, and the logged address comes from the result,
        // not from the input words.
        if(pos != null && enableLogging) {
            logW3WToGeoQuery(pos.getW3W());
        }
        return pos;
    }

    public void setSuggestionsMode(DidYouMean.Mode mode) {
        if(this.didYouMeanSDK != null) {
            this.didYouMeanSDK.setMode(mode);
        }
    }

    /**
     * Returns autosuggestions for incomplete/erroneous 3 word address
     * @param workingWords String[] of words that might be misspelt
     * @param lat double latitude of the current location
     * @param lng double longitude of the current location
     * @return List of suggestions, or null if suggestions are not available
     */
    public List<? extends IDYMSuggestion> getSuggestionsFor(String[] workingWords, double lat, double lng) {

        if(didYouMeanSDK == null) return null;

        // Logged only for exactly three words, which are joined with dots.
        if(enableLogging && workingWords.length == 3) {
            logSuggestionQuery(workingWords[0]+"."+workingWords[1]+"."+workingWords[2]);
        }
        didYouMeanSDK.setCurrentLocation(lat, lng);

        return didYouMeanSDK.suggestionsFor(workingWords);
    }

    /**
     * Unlike the overload above, this neither logs nor calls setCurrentLocation.
     */
    public List<? extends IDYMSuggestion> getSuggestionsFor(String[] workingWords) {
        if(didYouMeanSDK == null) return null;
        return didYouMeanSDK.suggestionsFor(workingWords);
    }

    /**
     *
     * @param wl W3wLanguageEnum with desired language
     * @param latitude double representing the latitude of the desired W3W
     * @param longitude double representing the longitude of the desired W3W
     * @return W3wPosition containing the closest 3 word address
     * @throws W3wLanguageNotLoadedException
     * @throws W3wInvalidParameterException
     */
    public W3wPosition convertPositionToW3W(W3wLanguageEnum wl, double latitude, double longitude) throws W3wLanguageNotLoadedException, W3wInvalidParameterException {
        // The query is logged before conversion, so it is recorded even if the conversion throws.
        if(enableLogging) {
            logGeoToW3WQuery(latitude, longitude, wl);
        }
        return javaSDK.convertPositionToW3W(wl, latitude, longitude);
    }

    /**
     *
     * @param wl W3wLanguageEnum with desired language
     * @return W3wPosition containing the closest 3 word address, or null if loc is null
     * @throws W3wLanguageNotLoadedException
     * @throws W3wInvalidParameterException
     */
    public W3wPosition convertPositionToW3W(W3wLanguageEnum wl, Location loc) throws W3wLanguageNotLoadedException, W3wInvalidParameterException {
        // A null location returns before logging, so nothing is recorded.
        if(loc == null) return null;
        if(enableLogging){
            logGeoToW3WQuery(loc.getLatitude(), loc.getLongitude(), wl);
        }
        return javaSDK.convertPositionToW3W(wl, loc.getLatitude(), loc.getLongitude());
    }

    /**
     * Returns the language enum for the given language code.
     * @param language language code for the desired language
     * @return the language enum for the given language code.
     */
    public W3wLanguageEnum getLanguage(String language){
        return javaSDK.getLanguage(language);
    }

    /**
     * Returns the SDK version.
     * @return the SDK version.
     */
    public String getVersion(){
        return javaSDK.getVersion();
    }

    /**
     * Returns the languages currently loaded into the SDK
     */
    public Set<W3wLanguageEnum> getLanguagesLoaded(){
        return javaSDK.getLanguagesLoaded();
    }
}
