package galdeto.asign.client.dialog;

import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import galdeto.asign.client.R;
import galdeto.asign.client.activity.NotificationsActivity;
import galdeto.asign.client.database.ormdata.Notification;
import galdeto.asign.client.util.Formatting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Top-anchored dialog listing unseen notifications, kept current by local push broadcasts while it
 * is shown.
 */
public class NotificationDialog extends DialogFragment {

    public static String kNotificationDialogTag = "kNotificationDialogTag";

    private static String kNotificationDialogYPosition = "kNotificationDialogYPosition";

    //GUI references.
    private Button seeAllButton;
    private TextView noNotesWarningTextView;
    private RecyclerView notificationRecyclerView;

    //The notification adapter powering the notification recycler view.
    private NotificationAdapter notificationAdapter;

    //A list for unseen notifications.
    private List<Notification> unseenNotificationList;
    private Listener listener;

    /**
     * The y offset goes into the arguments bundle so it is still available if the system recreates
     * the fragment.
     */
    public static NotificationDialog newInstance(int yPosition) {

        NotificationDialog notificationDialog = new NotificationDialog();

        Bundle args = new Bundle();
        args.putInt(kNotificationDialogYPosition, yPosition);
        notificationDialog.setArguments(args);

        return notificationDialog;

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_notification, container);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        // The receiver registered below stays registered until onDestroy. It reacts only to the
        // action kGCMPushNoteReceived, which must match the string the push sender broadcasts.
        super.onViewCreated(view, savedInstanceState);

        //Initialise broadcast receiver for push messages.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(messageReceiver, new IntentFilter("kGCMPushNoteReceived"));

        //Initialise GUI references.
        noNotesWarningTextView = view.findViewById(R.id.dialogNotification_noNotesWarningTextView);
        seeAllButton = view.findViewById(R.id.dialogNotification_seeAllButton);
        notificationRecyclerView = view.findViewById(R.id.dialogNotification_notificationList);

        //Set up recycler view for notifications.
        notificationRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        //Add a divider decoration between notes.
        notificationRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));

        //Set up listener for seeAllButton - will take us to the Notifications Activity.
        seeAllButton.setOnClickListener(view1 -> {
            // The result for request code 102 goes to the host activity, not this fragment; the
            // dialog then dismisses itself.
            getActivity().startActivityForResult(new Intent(getActivity(), NotificationsActivity.class), NotificationsActivity.kNotificationsActivityOnActivityClosed);
            NotificationDialog.this.dismiss();
        });

        //Initialise list for unseen notifications.
        unseenNotificationList = new ArrayList<>();
        //Call method to set up recycler view list.
        setUpNotificationList();

        //Retrieve desired y position for dialog.
        int yPosition = getArguments().getInt(kNotificationDialogYPosition, 0);

        //Set up dialog window.
        Window window = getDialog().getWindow();
        // requestFeature must run before the dialog's content view is set, or the window throws.
        // The framework sets that content only after onViewCreated returns.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        //Align dialog to the top of the parent view. (Other styling handled in XML.)
        WindowManager.LayoutParams requestedAttributes = window.getAttributes();
        // With top gravity, y is a pixel offset down from the top edge.
        requestedAttributes.gravity = Gravity.TOP;
        //Set the desired y position.
        requestedAttributes.y = yPosition;
        //Set attributes.
        window.setAttributes(requestedAttributes);

    }

    /**
     * Create notification adapter, get a list of unseen notes,
     * and set them up for display in the recycler view.
     */
    private void setUpNotificationList() {

        //Get list of unseen notifications.
        unseenNotificationList = Notification.getUnseenNotifications();

        //Refresh count of all notifications.
        int numAllNotifications = Notification.Session().getNotificationDao().loadAll().size();

        //Create notification adapter for list.
        notificationAdapter = new NotificationAdapter(unseenNotificationList);
        // The adapter keeps this same list object, so the in-place sort below and later insertions
        // by addNotificationToList show through it without a new adapter.
        notificationRecyclerView.setAdapter(notificationAdapter);

        //Set up a listener which will respond to taps on a notification.
        notificationAdapter.setListener((view, position) -> {

            //Mark item as seen.
            Notification selectedNote = unseenNotificationList.get(position);
            // A tapped note stays in the list. Setting dateSeen hides its unseen marker on rebind,
            // and insertOrReplace persists the date.
            selectedNote.setDateSeen(new Date());
            Notification.Session().getNotificationDao().insertOrReplace(selectedNote);
            notificationAdapter.notifyItemChanged(position);

            // Unlike See All, this path leaves the dialog undismissed.
            getActivity().startActivityForResult(new Intent(getActivity(), NotificationsActivity.class), NotificationsActivity.kNotificationsActivityOnActivityClosed);

        });

        // There are three states. With no stored notifications, See All is hidden and the no-notes
        // text shows. With stored notifications but none unseen, See All shows with the no-unseen
        // text. Otherwise the list and See All show.
        if (numAllNotifications > 0) {

            //If list of unseen notes is not empty
            //show list and set up See All Notifications button etc.
            if (unseenNotificationList != null && unseenNotificationList.size() > 0) {

                //Sort list by received date (newest first).
                Collections.sort(unseenNotificationList, (note1, note2) -> String.valueOf(note2.getDateReceived().getTime()).compareTo(String.valueOf(note1.getDateReceived().getTime())));

                //Handle visibility of GUI items.
                notificationRecyclerView.setVisibility(View.VISIBLE);
                seeAllButton.setVisibility(View.VISIBLE);
                noNotesWarningTextView.setVisibility(View.GONE);

            } else {

                //If notifications exist but they are not unseen
                //show No Unseen Notifications warning message.
                noNotesWarningTextView.setText(getActivity().getResources().getString(R.string.dialog_notification_no_unseen_notes_warning));
                noNotesWarningTextView.setVisibility(View.VISIBLE);
                seeAllButton.setVisibility(View.VISIBLE);
                notificationRecyclerView.setVisibility(View.GONE);

            }

        } else {

            //If there are no notifications at all
            //show No Notifications warning message.
            noNotesWarningTextView.setVisibility(View.VISIBLE);
            noNotesWarningTextView.setText(getActivity().getResources().getString(R.string.dialog_notification_no_notes_warning));
            seeAllButton.setVisibility(View.GONE);
            notificationRecyclerView.setVisibility(View.GONE);

        }

    }

    //BroadcastReceiver to handle push messages.
    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Intents with no action, or with any other action, are ignored.
            String action = intent.getAction();
            if (action != null) {
                switch (action) {

                    case "kGCMPushNoteReceived":
                    //A push note has just come through.
                    //Add to list.
                    Notification receivedNotification = (Notification) intent.getSerializableExtra("kGCMPushNoteNotificationObject");
                    addNotificationToList(receivedNotification);
                    break;

                }
            }

        }

    };

    /**
     * The listener lives only in this field, not in the arguments bundle.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Add a notification to the recycler view list.
     * @param notification The Notification to add to the list.
     */
    private void addNotificationToList(Notification notification) {

        // A broadcast without a Notification extra arrives here as null and is ignored.
        if (notification != null) {

            //Check if the list was empty to begin with.
            if (notificationRecyclerView != null && noNotesWarningTextView != null && unseenNotificationList.size() == 0) {

                //Display notification recycler view and See All Notifications button.
                notificationRecyclerView.setVisibility(View.VISIBLE);
                noNotesWarningTextView.setVisibility(View.GONE);
                if (seeAllButton != null && seeAllButton.getVisibility() == View.GONE) {
                    seeAllButton.setVisibility(View.VISIBLE);
                }

            }

            //Add notification to beginning of list.
            unseenNotificationList.add(0, notification);
            //Notify adapter.
            notificationAdapter.notifyDataSetChanged();

        }

    }

    @Override
    public void onDestroy() {

        // onDialogClosed fires from onDestroy, so any destruction of the fragment, not just a user
        // dismissal, reports a close.
        super.onDestroy();

        //Stop receiving push messages.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(messageReceiver);

        //Notify dialog close.
        if (listener != null) {
            listener.onDialogClosed();
        }

    }

    public interface Listener {
        void onDialogClosed();
    }

    /**
     * An Adapter to power the notification recycler view.
     */
    public static class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder> {

        private List<Notification> notificationList;
        private Listener listener;

        public NotificationAdapter(List<Notification> notificationList) {

            this.notificationList = notificationList;

        }

        public void setListener(Listener listener) {
            this.listener = listener;
        }

        @NonNull
        @Override
        public NotificationViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            //Inflate view for notification row.
            View notificationView = LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_dialog_item, parent, false);

            NotificationViewHolder viewHolder = new NotificationViewHolder(notificationView);

            //Set listener which will get fired when a notification is tapped.
            notificationView.setOnClickListener(view -> {
                if (listener != null && viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                    // getAdapterPosition is read at click time, so the position stays right even
                    // after items were inserted at the top since this row was bound.
                    listener.onItemClick(view, viewHolder.getAdapterPosition());
                }
            });

            //Return view holder.
            return viewHolder;

        }

        /**
         * The unseen marker shows only while dateSeen is null. The date is formatted in the
         * device's default time zone.
         */
        @Override
        public void onBindViewHolder(@NonNull NotificationViewHolder holder, int position) {

            //Get notification.
            Notification notification = notificationList.get(position);

            //Set title text.
            holder.titleTextView.setText(notification.getTitle());
            //Set item datetime.
            holder.dateTextView.setText(Formatting.formatDate(notification.getDateReceived(), TimeZone.getDefault()));

            //Set unseen image visibility.
            holder.unseenImageView.setVisibility(notification.getDateSeen() != null ? View.GONE : View.VISIBLE);

        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return notificationList != null ? notificationList.size() : 0;
        }

        public interface Listener {
            void onItemClick(View view, int position);
        }

        public class NotificationViewHolder extends RecyclerView.ViewHolder {

            TextView titleTextView;
            TextView dateTextView;
            ImageView unseenImageView;

            public NotificationViewHolder(View itemView) {

                super(itemView);

                //Set up references to views.
                titleTextView = itemView.findViewById(R.id.notificationItem_titleTextView);
                dateTextView = itemView.findViewById(R.id.notificationItem_dateTextView);
                unseenImageView = itemView.findViewById(R.id.notificationItem_unseenImageView);

            }

        }

    }

}
