/*
 * Handles incoming Firebase Cloud Messaging messages by dispatching on the numeric
 * notification_type string in the data map. onMessageReceived hands each message to
 * doMessageReceived. That method first turns the string-valued data map into JSON and drops the
 * message when its change_data names a user other than the logged-in one. It then routes to
 * handlers for user-facing alerts, ROI requests, conversational messages, geo-alarm updates,
 * server data changes and general notifications. Several branches depend on features present in
 * the shared UserPreferences. Results go out as local broadcasts, system notifications, toasts and
 * rows in the local message database.
 */
package galdeto.asign.client.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import galdeto.asign.client.R;
import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.database.MessageDatabase;
import galdeto.asign.client.database.ormdata.Notification;
import galdeto.asign.client.dialog.AsignNotificationHelper;
import galdeto.asign.client.dialog.GlobalToaster;
import galdeto.asign.client.entity.message.Message;
import galdeto.asign.client.geoalarm.GeoAlarmServerUpdater;
import galdeto.asign.client.jobdispatcher.AsignJobDispatcher;
import galdeto.asign.client.mission.Mission;
import galdeto.asign.client.notification.NotificationChannelManager;
import galdeto.asign.client.task.AsignAPIManager;
import galdeto.asign.client.util.Foreground;
import galdeto.asign.client.util.Hash;
import galdeto.asign.gr4coms.manager.GR4Client;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;

/**
 * An instance of this class is instantiated by the android system when the client receives a
 * Firebase Cloud Messaging push notification.
 * <p>
 *     The <code>data</code> object received alongside every push notification carries a
 *     <code>notification_type</code> value which tells the client what actions should be
 *     performed when the push notification is received.
 * </p>
 *
 */

public class GCMPushNoteListenerService extends FirebaseMessagingService {

    private static final String TAG = "GCMPushNoteListener";


    /**
     * Keys read from the FCM data map; the public constants below are instead the actions and
     * extra names of intents broadcast to other components.
     */
    private static final String kGCMPushNoteData = "data";
    private static final String kGCMPushNoteNotificationType = "notification_type";
    private static final String kGCMPushNoteAction = "action";
    private static final String kGCMPushNoteMissions = "missions";
    private static final String kGCMPushNoteTitle = "title";
    private static final String kGCMPushNoteBody = "body";
    private static final String kGCMPushNoteChangeType = "change_type";
    private static final String kGCMPushNoteMissionRequest = "mission_request";
    /**
     * Local broadcast action and extra name sent when a general notification has been stored; the
     * extra carries the saved Notification object.
     */
    public static final String kGCMPushNoteReceived = "kGCMPushNoteReceived";
    public static final String kGCMPushNoteNotificationObject = "kGCMPushNoteNotificationObject";
    /**
     * Local broadcast actions sent before and after mission data is refreshed from the server, so
     * listeners can react around the update.
     */
    public static final String kGCMPushNoteMissionWillChange = "kGCMPushNoteMissionWillChange";
    public static final String kGCMPushNoteMissionDidChange = "kGCMPushNoteMissionDidChange";

    /**
     * The currently supported types of push notification that this service handles.
     */
    private static final int kGCMPushNoteTypeUserFacingMessage = 0,
            kGCMPushNoteTypeROIRequest = 1,
            kGCMPushNoteTypeConversationalMessage = 2,
            kGCMPushNoteTypeGeoAlarmChanged = 3,
            kGCMPushNoteTypeServerDataChange = 4,
            kGCMPushNoteTypeGeneralPushNotification = 5;

    @Override
    public void onMessageReceived(RemoteMessage message)
    {
        String from = message.getFrom();
        doMessageReceived(getApplicationContext(), from, message);
    }

    /**
     * FCM data values are all strings, so each one is parsed as JSON to recover nested objects and
     * numbers. For example, a value of 5 becomes a JSON number, and an object-shaped value becomes
     * a JsonObject that can be queried by key.
     */
    private JsonObject strictJSONFromStringyData(RemoteMessage message){
        JsonObject object = new JsonObject();
        JsonParser parser = new JsonParser();
        Map<String, String> data = message.getData();

        for (String key : data.keySet()) {
            String value = data.get(key);
            try {
                object.add(key, parser.parse(value));
            }
            catch (Exception e){
                // A value the parser rejects is kept as a plain JSON string under the same key, so
                // no key from the data map is lost.
                object.addProperty(key, value);
            }
        }
        return object;
    }

    private void doMessageReceived(final Context context, String from, RemoteMessage message)
    {
        Map<String,String> data = message.getData();

        Log.v(TAG, "doMessageReceived data:: " + data);
        String notificationTypeString = data.get(kGCMPushNoteNotificationType);
        // A missing notification_type becomes -1, which matches no case and ends in the default
        // branch's warning.
        int notificationType = notificationTypeString != null ? Integer.valueOf(notificationTypeString) : -1;

        boolean isTopic = from.startsWith("/topics/");

        //utilize username to skip delivery, if available
        boolean skipMessage = false;
        JsonObject jsonData = strictJSONFromStringyData(message);

        JsonElement cd = jsonData.get("change_data");

        // The message is dropped only when change_data is an object holding a string username that
        // differs from the stored user name. For example, username "alice" while logged in as
        // "bob" gives a nonzero compareTo and a skip. A missing or non-string username lets the
        // message through.
        if(cd != null && cd.isJsonObject()){
            JsonObject changeData = (JsonObject)cd;
            if(changeData.get("username") != null){
                JsonElement uelem = changeData.get("username");
                if(uelem.isJsonPrimitive() && ((JsonPrimitive) uelem).isString()) {
                    String username = uelem.getAsString();
                    Log.w(TAG, "Push notification affects username: " + username);
                    skipMessage = username.compareTo(UserPreferences.sharedPrefs().userName()) != 0;
                }
            }
        }
        if(skipMessage){
            Log.w(TAG, "Skipping push notification!");
            return;
        }

        //simpler way to handle each type
        switch(notificationType){
            case kGCMPushNoteTypeUserFacingMessage: {
                parseUserFacingMessage(context, message);
                break;
            }
            case kGCMPushNoteTypeROIRequest: {
                // Foreground state is read once here and captured for the GR4 login callbacks,
                // which may run later.
                boolean appInForeground = Foreground.get().isForeground();
                if (appInForeground) {
                    GlobalToaster.makeToast(getString(R.string.roi_request_received_via_push_note), null, Gravity.TOP, Toast.LENGTH_SHORT);
                }

                UserPreferences prefs = UserPreferences.sharedPrefs();
                // With GR4 video in use, a disconnected client is logged in first; doROIJob runs
                // after the login whether it succeeds or fails. It runs at once when the client is
                // already connected or GR4 is not used.
                if(prefs.appUsesGR4Video){
                    if(!GR4Client.getInstance().isConnected())
                    {
                        GR4Client.getInstance().login(false, prefs.userName(), prefs.password(), new GR4Client.ResponseCallbacks() {
                            @Override
                            public void success(GR4Client.ResponseData response) {
                                Log.i(TAG, "Logged in to GR4 after push note received!");
                                doROIJob(appInForeground);
                            }

                            @Override
                            public void failure(GR4Client.ResponseData response) {
                                Log.e(TAG, "Couldn't log in to GR4 after push note received - doing ROI server trigger anyway...");
                                doROIJob(appInForeground);
                            }
                        });
                    }
                    else{
                        doROIJob(appInForeground);
                    }
                }
                else{
                    doROIJob(appInForeground);
                }

                break;
            }
            case kGCMPushNoteTypeConversationalMessage: {
                parseConversationalMessage(context, message);
                break;
            }
            case kGCMPushNoteTypeGeoAlarmChanged: {
                // Requires both that the GEO_ALARMS feature exists and that the user has geo
                // alarms enabled; otherwise the push is silently ignored.
                if (getUserPreferences().sharedFeatureManager.getFeature("GEO_ALARMS") != null && getUserPreferences().isGeoAlarmsEnabled()) {
                    GlobalToaster.makeToast(getString(R.string.geo_alerts_update_received_via_push_note), null, Gravity.TOP, Toast.LENGTH_SHORT, getResources().getColor(R.color.toast_tint_dark_red));
                    GeoAlarmServerUpdater gaU = new GeoAlarmServerUpdater(context);
                    gaU.triggerGeoAlarmsUpdate();
                }
                break;
            }
            case kGCMPushNoteTypeServerDataChange: {
                // change_type is read from the raw string map; updateAppData handles only the
                // value 0.
                int changeType = Integer.parseInt(data.get(kGCMPushNoteChangeType));
                updateAppData(context, changeType);
                break;
            }
            case kGCMPushNoteTypeGeneralPushNotification: {
                // Acts only when the notification-management feature exists; a JSONException from
                // the handler is printed and the message is dropped.
                if (getUserPreferences().sharedFeatureManager.getFeature("FEATURE_NOTIFICATION_MANAGEMENT") != null) {
                    try {
                        String pushAction = data.get(kGCMPushNoteAction);
                        // The parsed JSON form is passed so the handler can read title and body as
                        // JSON elements and store the whole payload.
                        handleGeneralPushNotification(pushAction, jsonData, data.get(kGCMPushNoteMissions));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            default: {
                Log.w(TAG, "Received push notification with unknown notification type " + notificationType);
                break;
            }
        }
    }

    /**
     * In the foreground the ROI transfer starts immediately as an async task; in the background it
     * is handed to the job dispatcher as a job, with both arguments 0.
     */
    private void doROIJob(final boolean appInForeground) {
        if (appInForeground) {
            AsignJobDispatcher.getInstance().startROITransferAsyncTask(getApplicationContext());
        } else {
            AsignJobDispatcher.getInstance().startROITransferJob(0, 0);
        }
    }

    /**
     * For change type 0 with mission management enabled, sends the will-change broadcast, then
     * fetches the current mission asynchronously. On success it parses and stores the mission,
     * sends the did-change broadcast and shows a toast. On failure nothing further is broadcast or
     * shown.
     */
    private void updateAppData(final Context context, int changeType){
        if(changeType == 0){
            if (getUserPreferences().sharedFeatureManager.getFeature("FEATURE_MISSION_MANAGEMENT") != null) {
                //let other components know that we are about to change mission data
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(kGCMPushNoteMissionWillChange));

                AsignAPIManager.getInstance().getUserCurrentMission((success, response, responseCode) -> {
                    if (success) {
                        Mission m = Mission.parseJSONMission(response);
                        getUserPreferences().userDetails.updateMissionInformation(m);

                        //let other components know that we finished updating mission data
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(kGCMPushNoteMissionDidChange));

                        // A null parsed mission is shown as the no-current-mission text inside the
                        // format string instead of a mission name.
                        GlobalToaster.makeToast(String.format(Locale.US, getString(R.string.mission_updated_on_server_format), m == null ? getString(R.string.no_current_mission) : m.name), Gravity.TOP);
                    }
                });
            }
        } else {
            Log.w(TAG, "Received update app data notification with unknown change type " + changeType);
        }
    }

    /**
     * Only the mission_request action is handled, and only when the user-engagement feature
     * exists; any other action is logged and ignored.
     */
    private void handleGeneralPushNotification(String action, JsonObject outer, String missions) throws JSONException {
        switch(action){
            case kGCMPushNoteMissionRequest: {
                if (getUserPreferences().sharedFeatureManager.getFeature("FEATURE_USER_ENGAGEMENT") != null) {
                    //was title included?
                    String title;
                    // A missing title falls back to a fixed English sentence, and a missing body
                    // to an empty string.
                    if(outer.get(kGCMPushNoteTitle)!= null){
                        title = outer.get(kGCMPushNoteTitle).getAsString();
                    }else {
                        title = "Received request to join mission.";
                    }
                    String body;
                    if(outer.get(kGCMPushNoteBody)!= null){
                        body = outer.get(kGCMPushNoteBody).getAsString();
                    }else {
                        body = "";
                    }

                    // The whole parsed payload is stored as the record's data, tagged with type 5
                    // and the current user name, and saved before the broadcast announces it.
                    Notification n = new Notification(title, body, outer.toString(), new Date(), kGCMPushNoteTypeGeneralPushNotification, UserPreferences.sharedPrefs().userName());
                    n.save();

                    Intent intent = new Intent(kGCMPushNoteReceived);
                    intent.putExtra(kGCMPushNoteNotificationObject, n);
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

                    // In the background the user gets a system notification; in the foreground a
                    // long toast showing only the title.
                    boolean appInBackground = Foreground.get().isBackground();
                    if (appInBackground) {
                        sendNotification(getApplicationContext(), title, body);
                    } else {
                        GlobalToaster.makeToast(title, null, Gravity.TOP, Toast.LENGTH_LONG);
                    }

                }
                break;
            }
            default: {
                Log.w(TAG, "Received general push notification with unknown action type " + action);
                break;
            }
        }
    }

    private UserPreferences getUserPreferences() {
        return UserPreferences.sharedPrefs();
    }

    /**
     * Builds a Message from the data map and upserts it into the local database. Missing type and
     * sent_time default to 0, and a missing response_hash becomes an empty previous hash. The
     * message's own hash comes from the user name, the current time in milliseconds and a fixed
     * suffix, and the result is prefixed with that suffix.
     */
    private void parseConversationalMessage(Context context, RemoteMessage message){
        Map<String, String> data = message.getData();

        String sound = data.get("sound"); //not currently used

        Message localMessageObj = new Message();
        localMessageObj.setContent(data.get("content"));
        localMessageObj.coordinateStr = data.get("coordinate");
        localMessageObj.receiverName = data.get("username");
        String typeStr = data.get("type");
        localMessageObj.type = typeStr == null ? 0 : Integer.valueOf(typeStr);
        String sentTimeStr = data.get("sent_time");
        localMessageObj.dateSent = sentTimeStr != null ? Integer.valueOf(sentTimeStr) : 0;

        //generate a local message hash from the user name and the current time
        localMessageObj.setMessageHash("primitiveVersionHash" + ":" + Hash.hashString(UserPreferences.sharedPrefs().userName() + new Date().getTime() + "primitiveVersionHash"));

        String responseHash = data.get("response_hash");
        localMessageObj.setPrevMessageHash(responseHash == null ? "" : responseHash);

        // Received time is the local clock in milliseconds, set just before the upsert.
        localMessageObj.dateReceived = new Date().getTime();

        //insert or update the message in the local database
        MessageDatabase.getInstance(context).upsertMessage(localMessageObj, true, true);
    }

    /**
     * Prefers the notification payload's title and body and falls back to the data map's title and
     * body only when there is no notification payload. When either text is present, a background
     * app gets a system notification. The in-app alert is broadcast in every case, with audio only
     * when no notification was posted. In the foreground only the alert broadcast happens, with
     * playAudio true.
     */
    private void parseUserFacingMessage(Context context, RemoteMessage message){
        RemoteMessage.Notification no = message.getNotification();
        String alertString = null;
        String title = null;
        Map<String, String> data = message.getData();
        if(no != null)
        {
            Log.d(TAG, "Got notification-payload-based user-facing note");
            alertString = no.getBody();
            title = no.getTitle();
        }
        // Check if message contains a data payload.
        else
        {
            alertString = data.get("body");
            title = data.get("title");
            if(alertString != null || title != null) {
                Log.d(TAG, "Got all-data user-facing note");
            }
        }

        if(alertString != null || title != null) {
            boolean appInBackground = Foreground.get().isBackground();
            boolean isNotificationSent = false;
            if (appInBackground) {
                sendNotification(context, title, alertString);
                isNotificationSent = true;
            }


            Intent intent = new Intent(getApplicationContext(), GlobalUserAlertReceiver.class);
            // Title and body are joined by string concatenation, so a missing part appears as the
            // text "null".
            intent.putExtra("message", title + ":\n\n" + alertString);
            intent.putExtra("playAudio", !isNotificationSent);
            intent.putExtra("turnOnScreen", true);
            intent.putExtra("vibrate", true);
            intent.putExtra("repeat_interval", false);
            intent.putExtra("okText", getString(R.string.ok));
            // An explicit intent naming GlobalUserAlertReceiver, sent with a normal broadcast
            // rather than through LocalBroadcastManager.
            sendBroadcast(intent);
        }
    }

    /**
     * Create and show a simple notification containing the received push message.
     *
     * @param message push message received.
     */
    private void sendNotification(Context context, String title, String message)
    {
        Log.d(TAG, "sendNotification called for message: " + message);
        // The default notification sound is attached, and auto-cancel removes the notification
        // once it is tapped.
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NotificationChannelManager.CHANNEL_ONE_ID)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri);

        Class<?> resumeClass = UserPreferences.sharedPrefs().notificationTapToOpenClass;
        if (resumeClass != null) {
            Intent resultIntent = new Intent(this, resumeClass);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_ONE_SHOT lets the tap intent fire only once.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT);
            notificationBuilder.setContentIntent(resultPendingIntent);
        }

        int notificationBarIconID = UserPreferences.sharedPrefs().getAptNotificationBarIcon();
        // An icon ID of 0 leaves the builder's icon unset.
        if(notificationBarIconID != 0)
        {
            notificationBuilder.setSmallIcon(notificationBarIconID);
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setChannelId("galdeto.asign.default");
        }

        // The fixed ID 0 makes each new push notification replace the previous one instead of
        // stacking.
        AsignNotificationHelper.getInstance().getNotificationManager().notify(0/* ID of notification */, notificationBuilder.build());
    }
}
