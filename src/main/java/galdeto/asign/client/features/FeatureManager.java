package galdeto.asign.client.features;

import android.content.Context;

/**
 * Several stored strings differ from the constant names. For example, FEATURE_UAV_MODE is
 * "INTERVAL_CAPTURE" and FEATURE_LOCATION_TRACKING is "TRACKING". Always compare descriptions
 * against the constant, never against a name built from it.
 */
public interface FeatureManager
{

    String FEATURE_ASSESSMENT_FORMS = "FORMS";
    String FEATURE_AUDIO = "AUDIO";
    String FEATURE_CAMERA_IMPORT = "CAMERA_IMPORT";
    String FEATURE_TEXT = "TEXT";
    String FEATURE_PHOTO = "PHOTO";
    String FEATURE_VIDEO = "VIDEO";
    String FEATURE_QUICK_PHOTO_VIDEO = "QUICK_PHOTO_VIDEO";
    String FEATURE_NEW_OBSERVATION_SET = "NEW_OBSERVATION_SET";
    String FEATURE_OBSERVATION_SET_LIST = "OBSERVATION_SET_LIST";
    String FEATURE_GO_PRO = "GO_PRO"; // describes the availability of the go pro camera in the system
    String FEATURE_FLASH_AIR = "FLASH_AIR";
    String FEATURE_HELP_MESSAGE = "HELP_MESSAGE";
    String FEATURE_LOCATION_TRACKING = "TRACKING";
    String FEATURE_GEO_ALARMS = "GEO_ALARMS";
    String FEATURE_VOICE_CAPTION = "VOICE_CAPTION";
    String FEATURE_GALLERY = "GALLERY";
    String FEATURE_UAV_MODE = "INTERVAL_CAPTURE";
    String FEATURE_SETTINGS = "SETTINGS";
    String FEATURE_USER_ENGAGEMENT = "FEATURE_USER_ENGAGEMENT";
    String FEATURE_MISSION_MANAGEMENT = "FEATURE_MISSION_MANAGEMENT";
    String FEATURE_NOTIFICATION_MANAGEMENT = "FEATURE_NOTIFICATION_MANAGEMENT";

    /*
    * if this flag is set, the status of the flight (Takeoff, in Flight, Landed) should be appended
    * to each entity caption (voice caption)
    * */
    String FEATURE_APPEND_FLIGHT_STATUS_TO_CAPTIONS = "FEATURE_APPEND_FLIGHT_STATUS_TO_CAPTIONS";

    String FEATURE_USB_IMPORT = "USB_IMPORT";

    String FEATURE_GPS_SHARING = "GPS_SHARING";

    String FEATURE_GALLERY_MONITORING = "GALLERY_MONITORING";

    String FEATURE_SELECT_FROM_DEVICE = "SELECT_FROM_DEVICE";
    String FEATURE_SELECT_FROM_GALLERY = "SELECT_FROM_GALLERY";

    String FEATURE_MISSION_STREAM = "FEATURE_MISSION_STREAM";

    /**
     * Looks up one feature by one of the name constants above.
     */
    Feature getFeature(String featureName);

    // describes high quality mode
    String MAX_QUALITY = "MAX_QUALITY";

    // describes high resolution mode
    String MAX_RESOLUTION = "MAX_RESOLUTION";

    // describes high fps mode
    String MAX_FRAME_RATE = "MAX_FRAME_RATE";

    // describes the maximum length of time in which a video can be made
    String MAX_DURATION = "MAX_DURATION";

    /**
     * Builds the full Configuration. The Context is passed through so implementations can read app
     * resources or storage.
     */
    Configuration requestConfiguration(Context context);
}
