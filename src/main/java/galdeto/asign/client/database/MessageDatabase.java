/*
 * Stores app messages in a SQLite "messages" table and reads them back, through one shared
 * instance obtained from getInstance. Writes go through store, which updates a row by its local ID
 * or inserts a new row and writes the resulting ID back onto the Message. upsertMessage wraps
 * store and, on success, sends an in-process broadcast so listeners can refresh. Unseen messages
 * are rows whose dateSeen is 0; markAsSeen fills that date, and the receiver queries can filter on
 * it. Every database access locks on the shared factory object, so calls that use the same factory
 * run one at a time.
 */
package galdeto.asign.client.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import galdeto.asign.client.entity.message.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class MessageDatabase extends BaseDatabase {
    private static final String TAG = "MessageDatabase";
    /**
     * Created lazily by the first getInstance call that has a non-null Context; later calls ignore
     * their Context.
     */
    private static MessageDatabase mInstance = null;

    //extras and notification hooks
    public static final String kMessageSystemUpdateNotification = "kMessageSystemUpdateNotification";
    public static final String kNewIncomingMessageStoredNotification = "kNewIncomingMessageStoredNotification";
    public static final String kMessageSystemNotificationExtraMakeNoise = "kMessageSystemNotificationExtraMakeNoise";

    private MessageDatabase(Context mContext) {
        mFactory = DatabaseFactory.getInstance(mContext);
        this.mContext = mContext;
    }
    /**
     * Returns null if no instance exists yet and context is null, so the first caller must pass a
     * real Context.
     */
    public static MessageDatabase getInstance(Context context){
        if (mInstance == null && context != null){
            mInstance = new MessageDatabase(context);
        }
        return mInstance;
    }

    /**
     * Sends a LocalBroadcastManager broadcast whose action is the given key and whose boolean
     * extra tells receivers whether to make noise; it reaches only receivers registered in this
     * app process.
     */
    private void broadcastNewMessagesAvailable(String notificationKey, boolean makeNotificationNoise){
        Intent intent = new Intent(notificationKey);
        intent.putExtra(kMessageSystemNotificationExtraMakeNoise, makeNotificationNoise);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Do a upsert operation and optionally broadcast a notification
     * @param message the message to insert or update
     * @param broadcast whether to broadcast a notification on success
     * @param makeNotificationNoise passed along with the broadcast
     * @return true if the message was stored
     */
    public boolean upsertMessage(Message message, boolean broadcast, boolean makeNotificationNoise){
        // Decided before store runs, because store replaces the ID (with the new row ID or -1),
        // which would hide whether this was an insert.
        boolean isInsert = message.getID() == -1;
        boolean fullSuccess = true;

        long id = store(message);
        if (id == -1){
            fullSuccess = false;
        }
        // On failure this writes -1 back, so the caller's Message no longer carries its old ID.
        message.setID(id);

        // No broadcast is sent for a failed write, even when broadcast is true.
        if (broadcast && fullSuccess) {
            String notificationKey;
            if (isInsert){
                notificationKey = kNewIncomingMessageStoredNotification;
            }
            else {
                notificationKey = kMessageSystemUpdateNotification;
            }
            broadcastNewMessagesAvailable(notificationKey, makeNotificationNoise);
        }
        return fullSuccess;
    }

    /**
     * A convenience function for getting the users unseen messages
     * @param teamNamePrefix optional prefix of the receiver name, may be null
     * @param userName the receiver's user name
     * @return the unseen messages, newest first
     */
    public ArrayList<Message> getUsersUnseenMessages(String teamNamePrefix, String userName){
        // With a prefix, the receiver name is matched as "prefix:user", e.g. prefix "t1" and user
        // "u1" give "t1:u1"; without one, only the bare user name matches.
        if (teamNamePrefix == null){
            return messagesForReceiver(userName, true);
        }
        else {
            return messagesForReceiver(teamNamePrefix + ":" + userName, true);
        }
    }
    public ArrayList<Message> getUsersUnseenMessages(String userName){
        return getUsersUnseenMessages(null, userName);
    }

    /**
     * A convenience method for updating the database with a message that was seen.
     * @param message
     * @return true if record marked, false if insert failed (id not valid)
     */
    public boolean markAsSeen(Message message){
        // A dateSeen of 0 marks the message as unseen, matching the filter in messagesForReceiver.
        // An already-seen message is reported as success without touching the database or
        // broadcasting.
        if (message.dateSeen == 0) {
            long currentDate = new Date().getTime();
            // Set on the object before the upsert, so the Message keeps the new date even if the
            // write fails.
            message.dateSeen = currentDate;
            // Broadcasts an update notification without noise when the row is written.
            return upsertMessage(message, true, false);
        }
        else{
            return true;
        }
    }

    /**
     * Upserts one row and returns its ID, or -1 when the update matched no row or the insert
     * failed, since SQLiteDatabase.insert returns -1 on error.
     */
    private long store(Message message){
        synchronized (mFactory) {

            SQLiteDatabase database = mFactory.getWritableDatabase();
            ContentValues values = toContentValues(message);

            if (message.hasID()) {
                //update
                int result = database.update("messages", values, Columns.ID + "=" + message.getID(), null);
                // Zero affected rows means no row has this ID; the ID is reset to -1 so the caller
                // sees the failure.
                if (result == 0) {
                    Log.e(TAG, "ERROR: Tried to update a message (as it had an ID) but that ID not found in the database.");
                    message.setID(-1);
                }
            } else {
                //insert
                message.setID(database.insert("messages", null, values));
            }

            return message.getID();
        }
    }

    /**
     * Deletes every row whose _id equals id and logs how many went, 0 when none matched.
     */
    private void removeByID(long id){
        synchronized (mFactory) {
            SQLiteDatabase database = mFactory.getReadableDatabase();
            int count = database.delete("messages", Columns.ID + "=" + String.valueOf(id), null);
            Log.i(TAG, "Deleted " + count + " messages for ID " + id);
        }
    }

    /**
     * Uses a bound "?" argument for the hash. If several rows share the hash, the most recently
     * received one is returned; null when none match.
     */
    public Message messageForHash(String messageHash) {
        synchronized (mFactory) {
            Message message = null;
            SQLiteDatabase database = mFactory.getReadableDatabase();
            String sortOrder = Columns.DATE_RECEIVED + " DESC";
            String selectionString = Columns.MESSAGE_HASH + " = ?";
            String[] selectionArgs = {String.valueOf(messageHash)};

            Cursor cursor = database.query("messages", null, selectionString, selectionArgs, null, null, sortOrder);
            if (cursor.moveToFirst()) {
                message = extractMessage(cursor);
            }
            cursor.close();

            return message;
        }
    }

    /**
     * Returns the receiver's messages newest first, optionally only unseen ones; a limit of 0 or
     * less returns every match.
     */
    public ArrayList<Message> messagesForReceiver(String receiverName, boolean unseenMessages, int limit, String fields) {
        synchronized (mFactory) {
            ArrayList<Message> messages = new ArrayList<>();
            SQLiteDatabase database = mFactory.getReadableDatabase();
            String sortOrder = Columns.DATE_RECEIVED + " DESC";
            // The receiver-name condition is built by the base-class helper rather than a bound
            // argument.
            String selectionString = safeSQLStringCondition(Columns.RECEIVER_NAME, receiverName);

            if (unseenMessages) {
                selectionString += " AND " + Columns.DATE_SEEN + " = 0";
            }

            Cursor cursor = database.query("messages", null, selectionString, null, null, null, sortOrder);
            // The count check keeps moveToFirst from being relied on for an empty result, which
            // then gives an empty list.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                int counter = 0;
                do {
                    messages.add(extractMessage(cursor));
                    counter++;
                } while (((limit <= 0) || counter < limit) && cursor.moveToNext());
            }
            cursor.close();

            return messages;
        }
    }
    public ArrayList<Message> messagesForReceiver(String receiverName, boolean unseenMessages, int limit) {
        return messagesForReceiver(receiverName, unseenMessages, limit, null);
    }
    public ArrayList<Message> messagesForReceiver(String receiverName, boolean unseenMessages) {
        // A limit of 0 means no limit.
        return messagesForReceiver(receiverName, unseenMessages, 0, null);
    }

    /**
     * Logs every stored message, newest first; with truncateMessages the line shows only the
     * receiver, up to the first 8 characters of content, and the three hashes.
     */
    public void debug(boolean truncateMessages){
        synchronized (mFactory) {
            SQLiteDatabase database = mFactory.getReadableDatabase();
            String sortOrder = Columns.DATE_RECEIVED + " DESC";

            Cursor cursor = database.query("messages", null, null, null, null, null, sortOrder);
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    Message message = extractMessage(cursor);
                    if (!truncateMessages) {
                        Log.e(TAG, message.toString());
                    }
                    else{
                        //super hacky, just to squish message
                        Log.e(TAG, "Message to " + message.receiverName + " '" + message.getContent().substring(0, Math.min(8, message.getContent().length())) + "...' HASH: " + message.getMessageHash() + " previous:" + message.getPrevMessageHash() + " next: " + message.getNextMessageHash());
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    //DEBUG
    static public void doMessageDatabaseTest(Context context){
        Log.e(TAG, "DEBUG: testing message database!");

        MessageDatabase database = MessageDatabase.getInstance(context);

        String user1 = "debugdebug123123" + "123user1";
        String user2 = "debugdebug123123'" + "user2";
        String user3 = "'debug"+"123123'debug'user3";

        int dateIndex = 0;

        String usernames[] = {user1, user2, user3};
        long timestamps[] = {2016010110, 2016020120, 2016030401};
        // Paired by position with timestamps, so for each user only the middle message is unseen
        // (dateSeen 0).
        long datesSeen[] = {2016010110, 0, 2016030401};

        for (String user : usernames) {
            for (long date : timestamps) {
                Message message = new Message();
                message.receiverName = user;
                message.setContent("Lorem Ipsum Dolor for " + user);
                message.dateReceived = date;
                message.dateSeen = datesSeen[dateIndex];
                database.store(message);
                Log.e(TAG, "DEBUG: added message to user " + message.receiverName + ", seen date = " + message.dateSeen);
                dateIndex++;
            }
            // Reset so the next user gets the same three seen dates from the start.
            dateIndex = 0;
        }

        // With the data above, user1 gets 3 messages and 1 unseen, user2 gets 2 under limit 2, and
        // user3 gets 1 unseen, since only one of its rows has dateSeen 0.
        ArrayList<Message> user1Messages = database.messagesForReceiver(user1, false);
        ArrayList<Message> user1StillUnseen = database.messagesForReceiver(user1, true);

        ArrayList<Message> user2Messages = database.messagesForReceiver(user2, false, 2);
        ArrayList<Message> user3StillUnseen = database.messagesForReceiver(user3, true, 2);

        Log.e(TAG,"User 1 messages (" + user1Messages.size() + "): " + Arrays.toString(user1Messages.toArray()));
        Log.e(TAG,"User 1 UNSEEN messages (" + user1StillUnseen.size() + "): " + Arrays.toString(user1StillUnseen.toArray()));

        Log.e(TAG,"User 2 limit 2 messages (" + user2Messages.size() + "): " + Arrays.toString(user2Messages.toArray()));
        Log.e(TAG,"User 3 UNSEEN limit 2 messages (" + user3StillUnseen.size() + "): " + Arrays.toString(user3StillUnseen.toArray()));

        // Each user's full list is read before deleting by local ID, so every row added above is
        // removed.
        for (String user : usernames) {
            for (Message message : database.messagesForReceiver(user, false)) {
                database.removeByID(message.getID());
            }
        }
    }

    /**
     * Leaves out _id so that inserts let SQLite assign the primary key and updates never change
     * it; responseID is not written either.
     */
    private ContentValues toContentValues(Message message){
        ContentValues values = new ContentValues();
        values.put(Columns.SENDER_NAME, message.senderName);
        values.put(Columns.RECEIVER_NAME, message.receiverName);
        values.put(Columns.TYPE, message.type);
        values.put(Columns.CONTENT, message.getContent());
        values.put(Columns.COORDINATE, message.coordinateStr);
        values.put(Columns.DATE_SENT, message.dateSent);
        values.put(Columns.DATE_RECEIVED, message.dateReceived);
        values.put(Columns.DATE_SEEN, message.dateSeen);
        values.put(Columns.DATE_RESPONDED, message.dateResponded);
        values.put(Columns.MESSAGE_HASH, message.getMessageHash());
        values.put(Columns.PREV_MESSAGE_HASH, message.getPrevMessageHash());
        values.put(Columns.NEXT_MESSAGE_HASH, message.getNextMessageHash());
        return values;
    }

    /**
     * Reads columns by name, so column order in the table does not matter; it mirrors
     * toContentValues and also restores the local ID.
     */
    private Message extractMessage(Cursor cursor){
        Message record = new Message();
        record.setID(cursor.getLong(cursor.getColumnIndex(Columns.ID)));
        record.senderName = cursor.getString(cursor.getColumnIndex(Columns.SENDER_NAME));
        record.receiverName = cursor.getString(cursor.getColumnIndex(Columns.RECEIVER_NAME));
        record.type = cursor.getInt(cursor.getColumnIndex(Columns.TYPE));
        record.setContent(cursor.getString(cursor.getColumnIndex(Columns.CONTENT)));
        record.coordinateStr = cursor.getString(cursor.getColumnIndex(Columns.COORDINATE));
        record.dateSent = cursor.getLong(cursor.getColumnIndex(Columns.DATE_SENT));
        record.dateReceived = cursor.getLong(cursor.getColumnIndex(Columns.DATE_RECEIVED));
        record.dateSeen = cursor.getLong(cursor.getColumnIndex(Columns.DATE_SEEN));
        record.dateResponded = cursor.getLong(cursor.getColumnIndex(Columns.DATE_RESPONDED));

        record.setMessageHash(cursor.getString(cursor.getColumnIndex(Columns.MESSAGE_HASH)));
        record.setPrevMessageHash(cursor.getString(cursor.getColumnIndex(Columns.PREV_MESSAGE_HASH)));
        record.setNextMessageHash(cursor.getString(cursor.getColumnIndex(Columns.NEXT_MESSAGE_HASH)));

        return record;
    }

    /**
     * Column names shared by the table definitions, the queries and the ContentValues mapping;
     * changing one affects all of these.
     */
    public static class Columns {
        public static final String ID = "_id";
        public static final String SENDER_NAME = "senderName";
        public static final String RECEIVER_NAME = "receiverName";
        public static final String TYPE = "type";
        public static final String CONTENT = "content";
        public static final String COORDINATE = "coordinate";
        public static final String DATE_SENT = "dateSent";
        public static final String DATE_RECEIVED = "dateReceived";
        public static final String DATE_SEEN = "dateSeen";
        public static final String DATE_RESPONDED = "dateResponded";
        public static final String RESPONSE_ID = "responseID";

        public static final String MESSAGE_HASH="messageHash";
        public static final String PREV_MESSAGE_HASH="prevMessageHash";
        public static final String NEXT_MESSAGE_HASH="nextMessageHash";
    }

    /**
     * Full table definition, including the three hash columns, which are declared NOT NULL with a
     * default.
     */
    protected static final String CREATE_SQL =  "CREATE TABLE messages ("
            + Columns.ID + " INTEGER PRIMARY KEY" + ","
            + Columns.SENDER_NAME + " TEXT" + ","
            + Columns.RECEIVER_NAME + " TEXT" + ","
            + Columns.TYPE + " INTEGER" + ","
            + Columns.CONTENT + " TEXT" + ","
            + Columns.COORDINATE + " TEXT" + ","
            + Columns.DATE_SENT + " INTEGER" + ","
            + Columns.DATE_RECEIVED + " INTEGER" + ","
            + Columns.DATE_SEEN + " INTEGER" + ","
            + Columns.DATE_RESPONDED + " INTEGER" + ","
            + Columns.RESPONSE_ID + " INTEGER" + ","
            + Columns.MESSAGE_HASH + " TEXT NOT NULL DEFAULT \"\"" + ","
            + Columns.PREV_MESSAGE_HASH + " TEXT NOT NULL DEFAULT \"\"" + ","
            + Columns.NEXT_MESSAGE_HASH + " TEXT NOT NULL DEFAULT \"\""
            + ");";

    /**
     * Same columns as CREATE_SQL through responseID, but without the three hash columns.
     */
    protected static final String CREATE_IN_UPDATE_SQL =  "CREATE TABLE messages ("
            + Columns.ID + " INTEGER PRIMARY KEY" + ","
            + Columns.SENDER_NAME + " TEXT" + ","
            + Columns.RECEIVER_NAME + " TEXT" + ","
            + Columns.TYPE + " INTEGER" + ","
            + Columns.CONTENT + " TEXT" + ","
            + Columns.COORDINATE + " TEXT" + ","
            + Columns.DATE_SENT + " INTEGER" + ","
            + Columns.DATE_RECEIVED + " INTEGER" + ","
            + Columns.DATE_SEEN + " INTEGER" + ","
            + Columns.DATE_RESPONDED + " INTEGER" + ","
            + Columns.RESPONSE_ID + " INTEGER"
            + ");";

}
