/*
 * Holds one process-wide settings object that reads and writes the user's options in the app's
 * default SharedPreferences, while the server password goes through SafeStorage instead. init()
 * must first receive a Context; until then sharedPrefs() returns null. The constructor moves any
 * plain-text password into SafeStorage, starts Qlassified, and builds three FlowManagers that
 * share one listener, which shows failures as error toasts. Most settings are a getter and setter
 * pair over one string key. Some values are stored as text and parsed back, geo alarm zones and
 * the UAV program round-trip through Gson JSON, and the W3W SDK loads in the background and then
 * serves an extra location formatter.
 */
package galdeto.asign.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Gravity;

import galdeto.asign.client.crypto.SafeStorage;
import galdeto.asign.client.database.ormdata.ORMModel;
import galdeto.asign.client.dialog.GlobalToaster;
import galdeto.asign.client.entity.Entity;
import galdeto.asign.client.features.FeatureManager;
import galdeto.asign.client.flowtask.FlowManager;
import galdeto.asign.client.flowtask.FlowTask;
import galdeto.asign.client.geoalarm.GeoAlarmZone;
import galdeto.asign.client.location.LocationFormatter;
import galdeto.asign.client.uav.UAVProgram;
import galdeto.asign.client.util.CGTools;
import galdeto.asign.client.util.GsonHelper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.q42.qlassified.Qlassified;
import com.q42.qlassified.Storage.QlassifiedSharedPreferencesService;
import com.elnevia.W3wLanguageEnum;
import com.elnevia.sdk.android.W3wAlreadyInitedException;
import com.elnevia.sdk.android.W3wAndroidSDK;
import com.elnevia.sdk.android.W3wAndroidSDKFactory;
import com.elnevia.sdk.android.W3wLoadedListener;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import timber.log.Timber;

/**
 * All the settings/preferences for a user
 */
public class UserPreferences {
    
    /**
     * Never assigned anywhere in this class, so it stays null until other code sets it.
     */
    public FeatureManager sharedFeatureManager;

    private static final String TAG = "UserPrefs";
    private static final String HOSTNAME = "server_host";
    private static final String PORT = "server_port";
    private static final String GR4_PORT = "gr4_server_port";
    private static final String HTTPS_PORT = "https_port";
    private static final String SENDING_TRACK_INTERVAL = "sending_track_interval";
    private static final String RECORDING_TRACK_INTERVAL = "recording_track_interval";
    private static final String PASSWORD = "server_password";
    private static final String PASSWORD_SECURE = "server_password_secure";
    private static final String USERNAME = "server_username";
    private static final String PREVIEW_SIZE = "preview_size";
    private static final String SERVER_CONTACT_INTERVAL = "server_contact_interval";
    private static final String CAMERA_AUTOFOCUS = "camera_autofocus";
    private static final String CAMERA_FLASH = "camera_flash";
    private static final String TAP_TO_SHOOT = "tap_to_shoot";
    private static final String TRACKING_ENABLED = "tracking_enabled";
    private static final String WEBP_ENABLED = "webp_enabled";
    private static final String UPLOAD_ALL_OBSERVATIONS_AUTOMATICALLY = "upload_all_observations_automatically";
    private static final String SHOW_WELCOME_MESSAGE = "show_welcome_message";
    /**
     * Default returned by getFlashAirNetworkSSID() and getGoProNetworkSSID(), so callers can
     * compare against this constant to tell a never-stored SSID from one stored as empty text.
     */
    public static final String UNINITIALISED_STRING = "UNINITIALISED_109984312483291209384786481736412-03947478934';;'[]}{419278842232903785492836458923475987237405827394856723984658923475982346759823649562398456";
    /**
     * These stored key names are what existing saved values live under; renaming one leaves values
     * already on the device unreachable.
     */
    private static final String FLASH_AIR_SSID_KEY = "flash_air_1";
    private static final String FLASH_AIR_NETWORK_SSID_KEY = "flash_air_3";
    private static final String FLASH_AIR_APP_NAME_KEY = "flash_air_4";
    private static final String FLASH_AIR_PASSWORD_KEY = "flash_air_2";
    private static final String GOPRO_AIR_SSID_KEY = "gopro_1";
    private static final String GOPRO_AIR_NETWORK_SSID_KEY = "gopro_3";
    private static final String GOPRO_AIR_PASSWORD_KEY = "gopro_2";
    private static final String SIGNED_EULA_VERSION = "signed_eula_version";
    private static final String FORCE_GPS_LOCATION = "force_gps_location";
    private static final String CONNECT_OVER_SSL = "connect_over_ssl";

    /**
     * Fallbacks returned by port() and gr4Port() while no int has been stored under their keys.
     */
    public static final int DEFAULT_PORT = 55002;
    public static final int DEFAULT_GR4_PORT = 22224;
    public static final String DEFAULT_HOSTNAME = "";
    public static final String DEFAULT_TRANSFER_PROTOCOL = "http";

    private static final String TRANSFER_PROTOCOL = "transfer_protocol";

    /**
     * Per-type sent counters, chosen by getEntityCountKey() and stored as ints.
     */
    private static final String AUDIO_SENT_COUNT_KEY = "audio_sent_count",
            PHOTO_SENT_COUNT_KEY = "photos_sent_count",
            VIDEO_SENT_COUNT_KEY = "videos_sent_count",
            TEXT_SENT_COUNT_KEY = "text_sent_count";
    private static final String VIDEOS_STORED_DECRYPTED_KEY = "vid_store_decrypted";
    private static final String PHOTO_RESOLUTION_KEY = "photo_resolution_desired";
    private static final String REMOTE_CONTROL_MODE = "remote_control_mode";
    private static final String UPLOAD_ON_AUTO_IMPORT = "upload_on_auto_import";
    private static final String CAPTION_FOR_AUTO_IMPORT = "caption_for_auto_import";
    private static final String GEOTAG_ON_AUTO_IMPORT = "geotag_on_auto_import";
    private static final String MOVE_MEDIA_ON_AUTO_IMPORT = "move_media_on_auto_import";
    private static final String GEO_ALARMS_CHECK_INTERVAL = "geo_alarms_check_location_interval";
    private static final String MISSION_STREAM_ENABLED = "mission_stream_enabled";
    private static final String GEO_ALARMS_ENABLED = "geo_alarms_enabled";
    /**
     * Holds the whole zone list as one JSON array, written by setGeoAlarmZones() and read back by
     * rebuildGeoAlarmZones().
     */
    private static final String GEO_ALARM_ZONES = "GEO_ALARM_ZONES";

    private static final String LOCATION_FORMAT = "location_format";
    private static final String HASHTAGS_ENABLED = "hashtags_enabled";
    private static final String LAST_TAG_SELECTED_KEY = "last_tag_selected";


    private static final String UAV_PROGRAM = "UAV_PROGRAM_JSON";

    private static final String CURRENT_OBSERVATION_SET = "current_observation_set";
    private static final String GALLERY_MONITOR_ENABLED = "gallery_monitor_enabled";
    private static final String GALLERY_MONITOR_OBSERVATION_SET_ID = "gallery_monitor_observation_set_id";

    private static final String ORDERED_FEATURES = "ordered_features";
    private static final String DISABLED_FEATURES = "disabled_features";
    private static final String FEATURE_FACE_DETECTION = "feature_face_detection";


    /**
     * Stays null until init() gets a non-null Context; after that every init() or sharedPrefs()
     * call returns this same object and ignores its argument.
     */
    private static UserPreferences sharedInstance = null;
    /**
     * Ports, counters and intervals are stored as ints, while preview size, location format and
     * server contact interval are stored as strings, so each key must be read back with the same
     * type it was written with or SharedPreferences throws ClassCastException.
     */
    private final SharedPreferences prefs;
    /**
     * Assigned only from the loaded() callback in setupW3W(), so it is null until the SDK finishes
     * loading and stays null if loading fails.
     */
    private W3wAndroidSDK w3wCore;

    private Context mContext;
    private Executor mTrackingExecutor;
    /**
     * Three independent task queues, created in the constructor, each with the shared error-toast
     * listener attached.
     */
    private FlowManager mVideoTaskManager, mFFMPEGTaskManager, mPhotoTaskManager;

    public FlowManager videoProcessingTaskManager() {
        return mVideoTaskManager;
    }
    public FlowManager ffmpegProcessingTaskManager() {
        return mFFMPEGTaskManager;
    }
    public FlowManager photoProcessingTaskManager() {
        return mPhotoTaskManager;
    }
    public Executor getTrackingExecutor() {
        return mTrackingExecutor;
    }

    /**
     * Reads Settings.Secure.ANDROID_ID through the ContentResolver of the Context kept by the
     * constructor.
     */
    public String deviceUDID() {
        return Settings.Secure.getString(mContext.getContentResolver(),
                                        Settings.Secure.ANDROID_ID);
    }
    /**
     * Recasts the device ID into UUID shape: a fixed prefix, then characters 0 to 3 as the fourth
     * group and characters 4 to 15 as the fifth. Example: an ID of 0123456789abcdef gives a result
     * ending in -0123-456789abcdef.
     */
    public String deviceUUID() {
        /*
         * Recast using UUID format
         */
        String udid = deviceUDID();
        return "adadadad-adad-adad-" + udid.substring(0,4) + "-" + udid.substring(4,16);
    }

    /**
     * Maps each non-empty username to a random UUID that is created on first use and kept under
     * the key "<username>.userSpecificUUID", so the same name returns the same value on later
     * launches. An empty name gets a fixed constant and nothing is stored.
     */
    @NonNull
    public String userSpecificUUID(String username) {
        if(username.length() == 0)
            return "00000000-0000-0000-0000-000000000000";

        String key = username + ".userSpecificUUID";
        String ret = prefs.getString(key, null);
        if(ret == null) {
            ret = UUID.randomUUID().toString();
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a second call for the same user right after this one already finds
            // the stored value.
            prefs.edit().putString(key, ret).apply();
            Log.d(TAG, "NOTE: Created new user specific UUID for user " + username + ": " + ret);
        }
        return ret;
    }

    /**
     * Swaps in a fresh object; code still holding the previous userDetails reference keeps the old
     * instance.
     */
    public void restartUserDetails() {
        userDetails = new AsignUserDetails();
    }

    public AsignUserDetails userDetails = new AsignUserDetails();
    /**
     * From Lollipop on the silhouette icon is used. Both IDs stay 0 until the application sets
     * them; while the chosen one is 0, the launcher icon is given, as a notification needs one.
     */
    public int getAptNotificationBarIcon() {
        // Example: on API 21 or later with notificationSilhouetteID still 0, the launcher icon is
        // returned even when notificationDrawableIconID has been set.
        boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        int iconID = useWhiteIcon ? notificationSilhouetteID : notificationDrawableIconID;
        return (iconID != 0) ? iconID : R.mipmap.ic_launcher;
    }
    /**
     * These public fields are not persisted: they live only in this singleton and start again from
     * their initial values on each process start.
     */
    public int notificationDrawableIconID = 0;
    public int notificationSilhouetteID = 0;
    public int notificationAppNameID = 0;
    public int globalApplicationType;
    public boolean appUsesGR4Video = false;
    public boolean usesTrainingTags = false;
    public String gcmApiKey;
    public Class<?> notificationTapToOpenClass;
    public String gcmSender = "Set me in MyApplication";
    public boolean gcmExpectingTokenUpdate;

	/**
	 * On the first call with a non-null Context, builds the singleton and then initialises
	 * ORMModel with the same Context. A first call with null only logs an error and returns null,
	 * and later calls do nothing beyond returning the existing instance.
	 */
	public static UserPreferences init(Context context) {
		if(sharedInstance == null) {
			if(context != null) {
				sharedInstance = new UserPreferences(context);
                ORMModel.init(context);
			} else {
				Log.e(TAG, "Shared UserPreferences object must be initialised the first time with"
                        + "a valid Context.");
			}
		}
		return sharedInstance;
	}
	
    /**
     * Passes null to init(), so it returns the existing instance, or null with an error logged if
     * init(Context) has not run yet.
     */
    public static UserPreferences sharedPrefs() {
		return init(null);
	}

	/**
	 * prefs and mContext are set before anything else, because the password migration below calls
	 * setPassword(), which hands mContext to SafeStorage.
	 */
	private UserPreferences(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
        mContext = context;

        /*
         * Initialise secure storage and move any plain stored password into it
         */
        Qlassified.Service.start(context);
        Qlassified.Service.setStorageService(new QlassifiedSharedPreferencesService(context, "ASIGN Secure Storage"));

        // A non-empty password under the old plain key is copied into SafeStorage and the plain
        // entry is then removed, so the migration runs once per stored value; a missing or empty
        // entry means there is nothing to migrate.
        if(prefs.getString(PASSWORD, "").length() > 0) {
            setPassword(prefs.getString(PASSWORD, ""));
            prefs.edit().remove(PASSWORD).apply();
            Timber.d("Migrated password to SafeStorage");
        }

        mVideoTaskManager = new FlowManager(context);
        mFFMPEGTaskManager = new FlowManager(context);
        mPhotoTaskManager = new FlowManager(context);
        // Single-thread executor, so tasks submitted through getTrackingExecutor() run one at a
        // time in submission order.
        mTrackingExecutor = Executors.newSingleThreadExecutor();
        // One listener is shared by all three managers. Only failed tasks whose error carries a
        // localised description produce a toast; successes and the begin and progress callbacks do
        // nothing.
        FlowTask.Listener flowTaskManagerListener = new FlowTask.Listener() {
            @Override
            public void onTaskFinishUI(FlowTask task, boolean success, FlowTask.Error error) {
                if (!success) {
                    if (error.localisedDescription != null)
                        GlobalToaster.makeErrorToast(error.localisedDescription, Gravity.CENTER);
                }
            }

            @Override
            public void onTaskBeginUI(FlowTask task) {}

            @Override
            public void onTaskProgressUI(FlowTask task, float percentComplete) {}
        };
        mVideoTaskManager.addTaskListener(flowTaskManagerListener);
        mFFMPEGTaskManager.addTaskListener(flowTaskManagerListener);
        mPhotoTaskManager.addTaskListener(flowTaskManagerListener);
	}

	/**
	 * Parses a value stored as a string. A missing key yields the default's own text, which parses
	 * back to the default, and unparsable text also returns the default. Example: stored "3" gives
	 * 3, stored "abc" gives def. The key must hold a String.
	 */
	private int getInt(String key, int def) {
        String intString = prefs.getString(key, String.valueOf(def));
        try {
        	return Integer.parseInt(intString);
        } catch (NumberFormatException e) {
        	return def;
        }
    }

    /**
     * Same scheme as getInt() but parses a float; the int default is widened, so
     * serverContactInterval() gets 5.0f when the key is missing or its text does not parse.
     */
    private float getFloat(String key, int def) {
        String floatString = prefs.getString(key, String.valueOf(def));
        try {
            return Float.parseFloat(floatString);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * Returns -1 while no observation set id has been stored.
     */
    public long getCurrentObservationSetId() {
        return prefs.getLong(CURRENT_OBSERVATION_SET, -1);
    }

    public void setCurrentObservationSetId(long observationSetId) {
        prefs.edit().putLong(CURRENT_OBSERVATION_SET, observationSetId).apply();
    }

    public long getGalleryMonitorObservationSetId() {
        return prefs.getLong(GALLERY_MONITOR_OBSERVATION_SET_ID, -1);
    }

    public void setGalleryMonitorObservationSetId(long observationSetId) {
        prefs.edit().putLong(GALLERY_MONITOR_OBSERVATION_SET_ID, observationSetId).apply();
    }

    /**
     * Stored as width, "x", height, each printed with %f (six decimals). Locale.ENGLISH keeps a
     * dot as the decimal separator whatever the device locale, so Float.parseFloat can read it
     * back. Example: 1920 by 1080 is stored as "1920.000000x1080.000000".
     */
    public void setPhotoResolution(CGTools.CGSize size) {
        prefs.edit()
                .putString(PHOTO_RESOLUTION_KEY,
                        String.format(Locale.ENGLISH, "%fx%f", size.width, size.height))
                .apply();
    }

    /**
     * Returns null when nothing is stored or when splitting on "x" does not give exactly two
     * parts. Otherwise it parses each part back to a float and builds a new CGSize.
     */
    @Nullable
    public CGTools.CGSize getPhotoResolution() {
        String photoString = prefs.getString(PHOTO_RESOLUTION_KEY, "");
        float imageWidth;
        float imageHeight;

        if(photoString.length() == 0) {
            return null;
        }

        String[] split = photoString.split("x");
        if(split.length != 2) {
            Log.e(TAG, "ERROR: corrupt photo resolution stored, can't parse.");
            return null;
        }

        imageWidth = Float.parseFloat(split[0]);
        imageHeight = Float.parseFloat(split[1]);
        return new CGTools.CGSize(imageWidth, imageHeight);
    }

    /**
     * Only PHOTO, TEXT, AUDIO and VIDEO have a counter key; any other type gives null, which both
     * callers check.
     */
    private String getEntityCountKey(Entity.Type type) {
        String key = null;
        if (type == Entity.Type.PHOTO) {
            key = PHOTO_SENT_COUNT_KEY;
        } else if (type == Entity.Type.TEXT) {
            key = TEXT_SENT_COUNT_KEY;
        } else if (type == Entity.Type.AUDIO) {
            key = AUDIO_SENT_COUNT_KEY;
        } else if (type == Entity.Type.VIDEO) {
            key = VIDEO_SENT_COUNT_KEY;
        }

        return key;
    }

    /**
     * An unsupported type prints an error and returns -1, which is distinct from the 0 a supported
     * type has before anything is sent.
     */
    public int getSentEntityCount(Entity.Type type) {
        String key = getEntityCountKey(type);
        if (key != null) {
            return prefs.getInt(key, 0);
        }

        System.out.println("ERROR! Called getSentEntityCount with entity type that's not supported yet " +
                "(" + type.toString() + ")");
        return -1;
    }

    /**
     * Reads the current count and stores one more, so 4 photos sent becomes 5. Unsupported types
     * leave storage untouched.
     */
    public void incrementSentEntityCount(Entity.Type type) {
        String key = getEntityCountKey(type);
        if (key != null) {
            int newCount = this.getSentEntityCount(type)+1;
            prefs.edit().putInt(key, newCount).apply();
        }
    }

    /**
     * Null until setupW3W() has run and the SDK's loaded callback has fired.
     */
    @Nullable
    public W3wAndroidSDK getW3W() {
        return w3wCore;
    }

    /**
     * Guarded only by w3wCore, which is assigned later from a callback, so a second call before
     * loading finishes runs the factory again. A W3wAlreadyInitedException from init() is caught
     * and printed.
     */
    public void setupW3W() {
        if(w3wCore == null) {
            Log.i(TAG, "Setting up W3W SDK");
            try {
                // The factory gets the Context and three raw resources, adds English, and init()
                // starts loading. loaded() stores the SDK; fail() only prints the stack trace and
                // leaves w3wCore null.
                new W3wAndroidSDKFactory(mContext, R.raw.w3w_master, R.raw.w3w_ybuckets, R.raw.w3w_en_words, new W3wLoadedListener() {
                    @Override
                    public void loaded(W3wAndroidSDK w3wCore_) {
                        w3wCore = w3wCore_;
                    }

                    @Override
                    public void fail(IOException e) {
                        e.printStackTrace();
                    }
                })
                        .addEnglish()
                        .init();

                // The formatter is installed right away, but w3wCore is only assigned later in
                // loaded(). Until then canFormat() reports false. format() ignores locationFormatEnum,
                // so canFormat() is the only place that limits it to format 4.
                LocationFormatter.extraFormatter = new LocationFormatter.ExternalFormatter() {
                    static final int W3W_FORMAT = 4;

                    @Override
                    public String format(Location location, int locationFormatEnum) {
                        // Requires w3wCore to be loaded; canFormat() is what reports whether it
                        // is.
                        return w3wCore.convertPositionToW3W(W3wLanguageEnum.ENGLISH, location).getW3W();
                    }

                    @Override
                    public String formatMultiline(Location location, int locationFormatEnum) {
                        // Turns every comma in the single-line result into a newline, so "one,two"
                        // becomes two lines.
                        return format(location, locationFormatEnum).replace(',', '\n');
                    }

                    @Override
                    public boolean canFormat(int locationFormatEnum) {
                        return locationFormatEnum == W3W_FORMAT && w3wCore != null;
                    }
                };
            } catch (W3wAlreadyInitedException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Defaults to true while the setting has never been stored.
     */
    public boolean videosStoredDecrypted() {
        return prefs.getBoolean(VIDEOS_STORED_DECRYPTED_KEY, true);
    }

    public void setVideosStoredDecrypted(boolean storedDecrypted) {
        prefs.edit().putBoolean(VIDEOS_STORED_DECRYPTED_KEY, storedDecrypted).apply();
    }

    public void setFlashAirSSID(String ssid) {
        prefs.edit().putString(FLASH_AIR_SSID_KEY, ssid).apply();
    }

    public String getFlashAirSSID() {
        return prefs.getString(FLASH_AIR_SSID_KEY, "");
    }

    public void setFlashAirPassword(String ssid) {
        prefs.edit().putString(FLASH_AIR_PASSWORD_KEY, ssid).apply();
    }

    public String getFlashAirPassword() {
        return prefs.getString(FLASH_AIR_PASSWORD_KEY, "");
    }

    public void setFlashAirNetworkSSID(String ssid) {
        prefs.edit().putString(FLASH_AIR_NETWORK_SSID_KEY, ssid).apply();
    }

    /**
     * Unlike getFlashAirSSID(), falls back to UNINITIALISED_STRING instead of an empty string, so
     * never-set and set-to-empty can be told apart.
     */
    public String getFlashAirNetworkSSID() {
        return prefs.getString(FLASH_AIR_NETWORK_SSID_KEY, UNINITIALISED_STRING);
    }

    public void setFlashAirAppName(String appName) {
        prefs.edit().putString(FLASH_AIR_APP_NAME_KEY, appName).apply();
    }

    /**
     * Falls back to "flashair" while nothing is stored.
     */
    public String getFlashAirAppName() {
        return prefs.getString(FLASH_AIR_APP_NAME_KEY, "flashair");
    }

    public void setGoProSSID(String ssid) {
        prefs.edit().putString(GOPRO_AIR_SSID_KEY, ssid).apply();
    }

    public String getGoProSSID() {
        return prefs.getString(GOPRO_AIR_SSID_KEY, "");
    }

    public void setGoProPassword(String ssid) {
        prefs.edit().putString(GOPRO_AIR_PASSWORD_KEY, ssid).apply();
    }

    public String getGoProPassword() {
        return prefs.getString(GOPRO_AIR_PASSWORD_KEY, "");
    }

    public void setGoProNetworkSSID(String ssid) {
        prefs.edit().putString(GOPRO_AIR_NETWORK_SSID_KEY, ssid).apply();
    }

    /**
     * Same sentinel default as getFlashAirNetworkSSID(), unlike getGoProSSID(), which falls back
     * to an empty string.
     */
    public String getGoProNetworkSSID() {
        return prefs.getString(GOPRO_AIR_NETWORK_SSID_KEY, UNINITIALISED_STRING);
    }


    /**
     * Returns 0 until setSignedEULAVersion() has stored a version.
     */
    public int getSignedEULAVersion() {
        return prefs.getInt(SIGNED_EULA_VERSION, 0);
    }
    public void setSignedEULAVersion(int version) {
        prefs.edit().putInt(SIGNED_EULA_VERSION, version).apply();
    }

    public String userName() {
        return prefs.getString(USERNAME, "");
    }
    public void setUserName(String username) {
        prefs.edit().putString(USERNAME, username).apply();
    }
    
    /**
     * Reads the password from SafeStorage, not from prefs, and turns a missing entry into an empty
     * string, so isLoggedIn() can test its length without a null check.
     */
    public String password() {
        String password = SafeStorage.getInstance(mContext).retrieveString(PASSWORD_SECURE);
        return (password == null ? "" : password);
    }
    public void setPassword(String password) {
        SafeStorage.getInstance(mContext).storeString(PASSWORD_SECURE, password);
    }
    
    /**
     * Only checks that a username and a password are both stored and non-empty; nothing is sent to
     * the server.
     */
    public boolean isLoggedIn() {
        return this.userName().length() > 0 && this.password().length() > 0;
    }

    /**
     * Stored as text to match getPreviewSize(), which parses it back.
     */
    public void setPreviewSize(int size) {
    	prefs.edit().putString(PREVIEW_SIZE, String.valueOf(size)).apply();
    }
    
    /**
     * Falls back to "600" when the key is missing. Unlike getInt(), there is no fallback for
     * unparsable text: Integer.valueOf throws NumberFormatException.
     */
    public int getPreviewSize() {
    	return Integer.valueOf(prefs.getString(PREVIEW_SIZE, "600"));
    }

    public boolean getForceGPSLocation() {
        return prefs.getBoolean(FORCE_GPS_LOCATION, false);
    }
    
    public void setForceGPSLocation(boolean state) {
    	prefs.edit().putBoolean(FORCE_GPS_LOCATION, state).apply();
    }

    public void setShowWelcomeMessage(boolean state) {
        prefs.edit().putBoolean(SHOW_WELCOME_MESSAGE, state).apply();
    }
    public boolean getShowWelcomeMessage() {
        return prefs.getBoolean(SHOW_WELCOME_MESSAGE, true);
    }

    public void setUploadAllAutomatically(boolean state) {
        prefs.edit().putBoolean(UPLOAD_ALL_OBSERVATIONS_AUTOMATICALLY, state).apply();
    }

    public boolean isAutomaticUploadOn() {
        return prefs.getBoolean(UPLOAD_ALL_OBSERVATIONS_AUTOMATICALLY, true);
    }

    public void setPort(int port) {
    	prefs.edit().putInt(PORT, port).apply();
    }

    public void setHostName(String hostName) {
        prefs.edit().putString(HOSTNAME, hostName).apply();
    }

    /**
     * A stored empty string is treated like a missing key and returns DEFAULT_HOSTNAME.
     */
    public String hostName() {
        String hostname = prefs.getString(HOSTNAME, DEFAULT_HOSTNAME);
        return hostname.length() == 0 ? DEFAULT_HOSTNAME : hostname;
    }

    /**
     * Appends ":port" only when an HTTPS port has been set; the default 0 means the host is used
     * alone. Example: host "h" with port 8443 gives "h:8443".
     */
    public String hostNameForHTTPS() {
        int httpsPort = httpsPort();
        if(httpsPort == 0)
            return hostName();
        return hostName() + ":" + Integer.toString(httpsPort);
    }

    public void setTransferProtocol(String protocol) {
        prefs.edit().putString(TRANSFER_PROTOCOL, protocol).apply();
    }
    /**
     * An empty stored protocol falls back to "http", the same as a missing one.
     */
    public String transferProtocol() {
        String protocol = prefs.getString(TRANSFER_PROTOCOL, DEFAULT_TRANSFER_PROTOCOL);
        return protocol.length() == 0 ? DEFAULT_TRANSFER_PROTOCOL : protocol;
    }

    public int port() {
        return prefs.getInt(PORT, DEFAULT_PORT);
    }

    public int httpsPort() {
        return prefs.getInt(HTTPS_PORT, 0);
    }

    public void setHttpsPort(int port) {
        prefs.edit().putInt(HTTPS_PORT, port).apply();
    }

    public int gr4Port() {
        return prefs.getInt(GR4_PORT, DEFAULT_GR4_PORT);
    }

    public void setGr4Port(int port) {
        prefs.edit().putInt(GR4_PORT, port).apply();
    }

    public boolean useAutoFocus() {
        return prefs.getBoolean(CAMERA_AUTOFOCUS, true);
    }
    
    public void setUseAutoFocus(boolean autoFocus) {
    	prefs.edit().putBoolean(CAMERA_AUTOFOCUS, autoFocus).apply();
    }
    
    public int cameraFlashSetting() {
    	return prefs.getInt(CAMERA_FLASH, 0);
    }
    
    public void setCameraFlashSetting(int setting) {
    	prefs.edit().putInt(CAMERA_FLASH, setting).apply();
    }
    
    /**
     * Derived rather than stored: always the inverse of isTapToShootEnabled(), so changing
     * tap-to-shoot also changes this.
     */
    public boolean useCameraOnscreenShutter() {
    	return !isTapToShootEnabled();
    }
    
    public boolean isWebPEnabled() {
        return prefs.getBoolean(WEBP_ENABLED, false);
    }
    
    public void setWebpEnabled(boolean enabled) {
        prefs.edit().putBoolean(WEBP_ENABLED, enabled).apply();
    }
    
    /**
     * Stored as text by setLocationFormat() and read through getInt(), so missing or unparsable
     * text gives format 0.
     */
    public int locationFormat() {
        return getInt(LOCATION_FORMAT, 0);
    }
    
    public void setLocationFormat(int fmt) {
        prefs.edit().putString(LOCATION_FORMAT, String.valueOf(fmt)).apply();
    }
    
    public void setHashtagsEnable(boolean enable) {
        prefs.edit().putBoolean(HASHTAGS_ENABLED, enable).apply();
    }
    
    public boolean hashtagsEnabled() {
        return prefs.getBoolean(HASHTAGS_ENABLED, true);
    }

    /**
     * The setter stores whatever string it is given; getFloat() turns a missing or unparsable
     * value into 5.
     */
    public float serverContactInterval() {
        return getFloat(SERVER_CONTACT_INTERVAL, 5);
    }
    
    public void setServerContactInterval(String interval) {
        prefs.edit().putString(SERVER_CONTACT_INTERVAL, interval).apply();
    }
    
    public boolean isTrackingEnabled() {
        return prefs.getBoolean(TRACKING_ENABLED, false);
    }
    
    public void setTrackingEnabled(boolean enabled) {
        prefs.edit().putBoolean(TRACKING_ENABLED, enabled).apply();
    }
    
    public boolean isTapToShootEnabled() {
        return prefs.getBoolean(TAP_TO_SHOOT, false);
    }
    
    public void setTapToShootEnabled(boolean enabled) {
        prefs.edit().putBoolean(TAP_TO_SHOOT, enabled).apply();
    }

    public void setRecordingTrackInterval(int interval) {
        prefs.edit().putInt(RECORDING_TRACK_INTERVAL, interval).apply();
    }
    
    /**
     * Returns 15000 while no interval has been stored; sendingTrackInterval() uses the same
     * default.
     */
    public int recordingTrackInterval() {
        return prefs.getInt(RECORDING_TRACK_INTERVAL, 15000);
    }

    public void setSendingTrackInterval(int interval) {
        prefs.edit().putInt(SENDING_TRACK_INTERVAL, interval).apply();
    }
    
    public int sendingTrackInterval() {
        return prefs.getInt(SENDING_TRACK_INTERVAL, 15000);
    }

    /**
     * Serialises the whole program to JSON with the Gson instance from GsonHelper; getUAVProgram()
     * reads it back with the same helper.
     */
    public void setUAVProgram(UAVProgram program) {
        Gson gson = GsonHelper.init().getGson();
        prefs.edit().putString(UAV_PROGRAM, gson.toJson(program)).apply();
    }

    /**
     * A missing or empty entry gives a fresh UAVProgram rather than null. Otherwise the stored
     * JSON is parsed on every call, so each call returns a new object.
     */
    public UAVProgram getUAVProgram() {
        String json = prefs.getString(UAV_PROGRAM, "");
        if(json.length() > 0)
            return GsonHelper.init().getGson().fromJson(json, UAVProgram.class);
        return new UAVProgram();
    }


    /**
     * In-memory cache of the zone list; null means it has not been loaded yet, and geoAlarmZones()
     * then loads it from JSON.
     */
    private List<GeoAlarmZone> mGeoAlarmZones = null;
    /**
     * Writes the list as JSON and keeps the caller's own list as the cache, so later edits to that
     * list show through geoAlarmZones() but are not saved until this is called again.
     */
    public void setGeoAlarmZones(List<GeoAlarmZone> zones) {
        Gson gson = GsonHelper.init().getGson();
        prefs.edit().putString(GEO_ALARM_ZONES, gson.toJson(zones)).apply();
        mGeoAlarmZones = zones;
    }

    /**
     * Drops the cache and reloads it. With no stored JSON the result is a new empty ArrayList;
     * otherwise Gson builds an ArrayList<GeoAlarmZone>, and the TypeToken supplies the element
     * type that Java's generic erasure would otherwise lose.
     */
    public List<GeoAlarmZone> rebuildGeoAlarmZones() {
        Log.d(TAG, "Rebuilding geo alarm zones from JSON");
        mGeoAlarmZones = new ArrayList<>();
        String json = prefs.getString(GEO_ALARM_ZONES, null);
        if(json != null) {
            Type arrayListType = new TypeToken<ArrayList<GeoAlarmZone>>(){}.getType();
            mGeoAlarmZones = GsonHelper.init().getGson().fromJson(json, arrayListType);
        }

        return mGeoAlarmZones;
    }

    /**
     * Loads from storage only on the first call or after nothing has been cached; later calls
     * return the cached list object itself.
     */
    public List<GeoAlarmZone> geoAlarmZones() {
        if(mGeoAlarmZones == null)
            rebuildGeoAlarmZones();

        return mGeoAlarmZones;
    }

    /**
     * Persistent counter kept across launches: the first call returns 1, the next 2, and so on,
     * and the stored value is always the last UID handed out.
     */
    public long createNextGeoAlarmZoneUID() {
        String key = "GeoAlarmZoneUID";
        long ret = prefs.getLong(key, 0);
        ++ret;
        prefs.edit().putLong(key, ret).apply();
        return ret;
    }

    public boolean isIntervalRemoteControlEnabled() {
        return prefs.getBoolean(REMOTE_CONTROL_MODE, false);
    }

    public void setIntervalRemoteControlEnabled(boolean enabled) {
        prefs.edit().putBoolean(REMOTE_CONTROL_MODE, enabled).apply();
    }

    public boolean isUploadOnAutoImportEnabled() {
        return prefs.getBoolean(UPLOAD_ON_AUTO_IMPORT, false);
    }

    public void setUploadOnAutoImportEnabled(boolean enabled) {
        prefs.edit().putBoolean(UPLOAD_ON_AUTO_IMPORT, enabled).apply();
    }

    public boolean isGeoTaggingOnAutoImportEnabled() {
        return prefs.getBoolean(GEOTAG_ON_AUTO_IMPORT, true);
    }

    public void setGeoTaggingOnAutoImportEnabled(boolean enabled) {
        prefs.edit().putBoolean(GEOTAG_ON_AUTO_IMPORT, enabled).apply();
    }

    public boolean isMovingMediaOnAutoImportEnabled() {
        return prefs.getBoolean(MOVE_MEDIA_ON_AUTO_IMPORT, false);
    }

    public void setMovingMediaOnAutoImportEnabled(boolean enabled) {
        prefs.edit().putBoolean(MOVE_MEDIA_ON_AUTO_IMPORT, enabled).apply();
    }

    public String captionStringForAutoImport() {
        return prefs.getString(CAPTION_FOR_AUTO_IMPORT, "");
    }

    public void setCaptionStringForAutoImport(String caption) {
        prefs.edit().putString(CAPTION_FOR_AUTO_IMPORT, caption).apply();
    }

    /**
     * A missing key gives a new empty set. SharedPreferences requires that the returned set is not
     * modified, so copy it before changing it and store the copy with set_disabledFeatures().
     */
    public Set<String> get_disabledFeatures() {
        return prefs.getStringSet(DISABLED_FEATURES, new HashSet<String>());
    }

    public void set_disabledFeatures(Set<String> _disabledFeatures) {
        prefs.edit().putStringSet(DISABLED_FEATURES, _disabledFeatures).apply();
    }

    /**
     * Returns null, not an empty set, while nothing has been stored under this key.
     */
    public Set<String> get_orderedFeatures() {
        return prefs.getStringSet(ORDERED_FEATURES, null);
    }

    public void set_orderedFeatures(Set<String> _orderedFeatures) {
        prefs.edit().putStringSet(ORDERED_FEATURES, _orderedFeatures).apply();
    }

    public void setFeatureFaceDetection(boolean enabled) {
        prefs.edit().putBoolean(FEATURE_FACE_DETECTION, enabled).apply();
    }

    public boolean get_featureFaceDetection() {
        return prefs.getBoolean(FEATURE_FACE_DETECTION, false);
    }

    public void setGeoAlarmsEnabled(boolean enabled) {
        prefs.edit().putBoolean(GEO_ALARMS_ENABLED, enabled).apply();
    }

    public boolean isGeoAlarmsEnabled() {
        return prefs.getBoolean(GEO_ALARMS_ENABLED, false);
    }

    public void setGeoAlarmsCheckInterval(int intervalMillis) {
        prefs.edit().putInt(GEO_ALARMS_CHECK_INTERVAL, intervalMillis).apply();
    }

    /**
     * Returns 10000 while no interval has been stored.
     */
    public int getGeoAlarmsCheckInterval() {
        return prefs.getInt(GEO_ALARMS_CHECK_INTERVAL, 10000);
    }

    public void setMissionStreamEnabled(boolean enabled) {
        prefs.edit().putBoolean(MISSION_STREAM_ENABLED, enabled).apply();
    }

    public boolean isMissionStreamEnabled() {
        return prefs.getBoolean(MISSION_STREAM_ENABLED, false);
    }

    public void setConnectOverSSL(boolean enabled) {
        prefs.edit().putBoolean(CONNECT_OVER_SSL, enabled).apply();
    }

    public boolean connectOverSSL() {
        return prefs.getBoolean(CONNECT_OVER_SSL, false);
    }


    public int lastSelectedTag() {
        return prefs.getInt(LAST_TAG_SELECTED_KEY, 0);
    }

    public void setLastSelectedTag(int lastSelectedTag) {
        prefs.edit().putInt(LAST_TAG_SELECTED_KEY, lastSelectedTag).apply();
    }

    /**
     * Pairs with lastSelectedTag(), whose default 0 therefore gives the training tag string.
     */
    public String getTagStringForTag(int tag) {
        if (tag != 0) //any non-zero tag is the active tag
            return mContext.getResources().getString(R.string.hash_active);
        //otherwise it's the training tag
        return mContext.getResources().getString(R.string.hash_training);
    }

}
