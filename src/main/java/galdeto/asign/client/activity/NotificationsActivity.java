/*
 * Shows the stored push notifications in a list and keeps that list current while the screen is in
 * front. setupUI loads every saved Notification, sorts it once and hands the same List object to a
 * NotificationAdapter, so later inserts into notificationList are what the adapter draws. A local
 * broadcast receiver is registered in onResume and removed in onPause, so notifications that
 * arrive while the activity is paused are not added here. Tapping a row stamps it as seen, saves
 * it back through the DAO and rebinds that row, which hides its unseen marker.
 */
package galdeto.asign.client.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import galdeto.asign.client.R;
import galdeto.asign.client.database.ormdata.Notification;
import galdeto.asign.client.mission.Mission;
import galdeto.asign.client.util.Formatting;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsActivity extends BaseActivity {
    /**
     * Public result/request code for this screen; nothing in this class reads it.
     */
    public static final int kNotificationsActivityOnActivityClosed = 102;

    /**
     * JSON keys read from a notification's stored original payload by setExtraJsonInformation;
     * only the mission_request action is handled.
     */
    private static final String kPushNotificationData = "data";
    private static final String kPushNotificationAction = "action";
    private static final String kPushNotificationActionMissionRequest = "mission_request";
    private static final String kPushNotificationMissions = "missions";

    private RecyclerView notificationRecyclerView;
    private NotificationAdapter notificationAdapter;
    /**
     * Shared with notificationAdapter by reference, so inserting into it and then notifying the
     * adapter is enough to show new rows.
     */
    private List<Notification> notificationList;

    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // An intent with no action is ignored; only the one push-received action is handled.
            if (action == null) return;
            switch (action) {
                case "kGCMPushNoteReceived":
                    // The notification arrives as a Serializable extra; a missing extra gives
                    // null, which addNotificationToList drops.
                    addNotificationToList((Notification) intent.getSerializableExtra("kGCMPushNoteNotificationObject"));
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        setupUI();
    }

    private void setupUI(){
        notificationRecyclerView = (RecyclerView) findViewById(R.id.activityNotifications_notificationRecyclerView);
        notificationRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        notificationRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        notificationList = Notification.Session().getNotificationDao().loadAll();
        // Orders by the decimal text of each received time, comparing n2 to n1 so the larger text
        // comes first; for example 1700000000000 against 1690000000000 puts the first one ahead
        // because "17" sorts after "16".
        Collections.sort(notificationList, (n1, n2) -> String.valueOf(n2.getDateReceived().getTime()).compareTo(String.valueOf(n1.getDateReceived().getTime())));
        notificationAdapter = new NotificationAdapter(notificationList);
        notificationRecyclerView.setAdapter(notificationAdapter);
        // The position comes from the adapter's click handler, which has already excluded
        // NO_POSITION, so it indexes notificationList directly.
        notificationAdapter.setListener((v, position) -> {
            Notification notification = notificationList.get(position);
            // Setting dateSeen is what onBindViewHolder checks to hide the unseen marker;
            // insertOrReplace persists it so the row stays seen after reload.
            notification.setDateSeen(new Date());
            Notification.Session().getNotificationDao().insertOrReplace(notification);
            notificationAdapter.notifyItemChanged(position);
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered here and unregistered in onPause so the receiver only runs while this screen
        // is in front and each register has a matching unregister.
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, new IntentFilter("kGCMPushNoteReceived"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    }

    private void addNotificationToList(Notification notification){
        if(notification != null){
            // New arrivals go to index 0 so they appear above the sorted history; a full data-set
            // change is signalled because every existing position shifts by one.
            notificationList.add(0, notification);
            notificationAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Binds Notification objects to rows, showing title, optional body, optional mission names,
     * received date and an unseen marker, and forwards row taps to a Listener.
     */
    public static class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder>{

        private Listener listener;
        private List<Notification> notificationList;
        /**
         * Captured in onCreateViewHolder and used by setExtraJsonInformation to load the format
         * string, so binding relies on at least one holder having been created first, which
         * RecyclerView does before any bind.
         */
        private Context context;

        public void setListener(Listener listener){
            this.listener = listener;
        }

        public NotificationAdapter(List<Notification> notificationList){
            this.notificationList = notificationList;
        }

        public class NotificationViewHolder extends RecyclerView.ViewHolder {
            TextView titleTextView;
            TextView bodyTextView;
            TextView extraInfoTextView;
            TextView dateTextView;
            ImageView unseenImageView;

            public NotificationViewHolder(View itemView) {
                super(itemView);

                titleTextView = (TextView) itemView.findViewById(R.id.notificationItem_titleTextView);
                bodyTextView = (TextView) itemView.findViewById(R.id.notificationItem_bodyTextView);
                extraInfoTextView = (TextView) itemView.findViewById(R.id.notificationItem_extraInfoTextView);
                dateTextView = (TextView) itemView.findViewById(R.id.notificationItem_dateTextView);
                unseenImageView = (ImageView) itemView.findViewById(R.id.notificationItem_unseenImageView);
            }
        }

        @NonNull
        @Override
        public NotificationAdapter.NotificationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            context = parent.getContext();
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_activity_item, parent, false);
            NotificationViewHolder holder = new NotificationViewHolder(view);
            // The click handler reads the holder's current adapter position at tap time rather
            // than the position at creation, so it stays correct after rows are inserted above;
            // NO_POSITION occurs while the holder is being removed or the data is pending a
            // relayout.
            view.setOnClickListener(v -> {
                if(listener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION){
                    listener.onItemClick(v, holder.getAdapterPosition());
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull NotificationAdapter.NotificationViewHolder holder, int position) {
            Notification notification = notificationList.get(position);
            holder.titleTextView.setText(notification.getTitle());
            // Both null and empty bodies collapse the body view so the row does not keep blank
            // space.
            if(notification.getBody() != null && !notification.getBody().equals("")){
                holder.bodyTextView.setText(notification.getBody());
                holder.bodyTextView.setVisibility(View.VISIBLE);
            }else{
                holder.bodyTextView.setVisibility(View.GONE);
            }
            // A push type of -1 marks a notification with no extra payload to parse.
            if(notification.getPushNotificationType() != -1){
                try {
                    // Hidden first because holders are reused; setExtraJsonInformation only makes
                    // it visible when it finds mission names, so a row that was showing names for
                    // another notification is reset.
                    holder.extraInfoTextView.setVisibility(View.GONE);
                    setExtraJsonInformation(holder.extraInfoTextView, notification.getOriginalJson());
                } catch (JSONException e){
                    // Malformed or incomplete JSON leaves the extra view hidden and the rest of
                    // the row still bound.
                    e.printStackTrace();
                }
            }else{
                holder.extraInfoTextView.setVisibility(View.GONE);
            }

            holder.dateTextView.setText(Formatting.formatDate(notification.getDateReceived(), TimeZone.getDefault()));
            // The marker shows while dateSeen is null and disappears after the click listener sets
            // it.
            holder.unseenImageView.setVisibility(notification.getDateSeen() != null ? View.GONE : View.VISIBLE);
        }

        @Override
        public int getItemCount() {
            // A null list is treated as empty.
            return notificationList != null ? notificationList.size() : 0;
        }

        /**
         * Parses the notification's original JSON; getString and getJSONObject throw JSONException
         * when a key is missing, which onBindViewHolder catches. For mission_request the
         * data.missions value is itself a string that Mission.parseJSONMissionList turns into
         * missions.
         */
        private void setExtraJsonInformation(TextView extraTextView, String json) throws  JSONException{
            JSONObject jsonObject = new JSONObject(json);
            String jsonAction = jsonObject.getString(kPushNotificationAction);
            switch(jsonAction){
                case kPushNotificationActionMissionRequest:
                    JSONObject data = jsonObject.getJSONObject(kPushNotificationData);
                    String missionKey = data.getString(kPushNotificationMissions);
                    List<Mission> missionList = Mission.parseJSONMissionList(missionKey);
                    if(missionList != null && missionList.size() > 0){
                        StringBuilder stringBuilder = new StringBuilder();
                        // Joins names with ", " and no trailing separator; missions named A, B and
                        // C give "A, B, C".
                        for(int i = 0; i < missionList.size();i++){
                            stringBuilder.append(missionList.get(i).name);
                            if(i != missionList.size() - 1)
                                stringBuilder.append(", ");
                        }
                        String pattern = context.getResources().getString(R.string.notification_activity_mission_name);
                        // The first format argument is "s" for more than one mission and empty for
                        // exactly one, the second is the joined names; an empty or null list
                        // leaves the view hidden.
                        String sFormatted = String.format(pattern, missionList.size() > 1 ? "s" : "", stringBuilder.toString());
                        extraTextView.setText(sFormatted);
                        extraTextView.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }

        /**
         * Receives the view and the adapter position of a tapped row.
         */
        public interface Listener {
            void onItemClick(View view, int position);
        }
    }

}
