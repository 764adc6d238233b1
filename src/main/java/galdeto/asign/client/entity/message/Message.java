/*
 * Holds one message's sender and receiver names, its type, four timestamps, link hashes and an
 * optional position kept as a "lat,long" string. coordinate() and setCoordinates() convert between
 * that string and an Android Location, and MessageJSONFactory reads the position through
 * coordinate(). Hash fields and content start as empty strings rather than null, and the ID uses
 * -1 to mean not yet assigned.
 */
package galdeto.asign.client.entity.message;

import android.location.Location;
import android.support.annotation.NonNull;
import android.util.Log;

import galdeto.asign.client.util.Hash;

import java.util.Locale;

public class Message {
    private final static String TAG = "Message";

    /**
     * hasID tests for exactly this value, so an ID explicitly set to -1 also reads as absent.
     */
    private long mID = -1;

    public long dateSent,
                dateReceived,
                dateSeen,
                dateResponded;
    public int type = 0;
    public String senderName,
                  receiverName,
//                spatial reference to this message, stored as "lat,long"
                  coordinateStr;
//    human readable name for type
    public String typeStr;

    private String  messageHash = "",
                    threadHash = "",
                    nextMessageHash = "",
                    prevMessageHash = "",

                    content = "";

    public Message() {  }

    public Message(long id) { mID = id; }

    public void setID(long id) { mID = id; }

    public long getID() { return mID; }

    public boolean hasID() { return mID != -1; }

    public String getContent() { return content; }

    /**
     * Null is normalised to an empty string, so getContent never returns null.
     */
    public void setContent(String content) { this.content = content == null ? "" : content; }

    public String getMessageHash() {
        return messageHash;
    }
    public String getThreadHash() {
        return threadHash;
    }
    public String getNextMessageHash() {
        return nextMessageHash;
    }
    public String getPrevMessageHash() {
        return prevMessageHash;
    }
    public void setMessageHash(@NonNull String messageHash) {
        this.messageHash = messageHash;
    }
    public void setThreadHash(@NonNull String threadHash) {
        this.threadHash = threadHash;
    }
    public void setPrevMessageHash(@NonNull String prevMessageHash) {
        this.prevMessageHash = prevMessageHash;
    }
    public void setNextMessageHash(@NonNull String nextMessageHash) {
        this.nextMessageHash = nextMessageHash;
    }

    /**
     * The sender name is joined directly to the decimal date before hashing; for example, sender
     * "s1" and date 42 hash the string "s142".
     */
    public static String generateMessageHash(String senderName, long date) {
        return Hash.hashString(senderName + Long.toString(date));
    }

    /**
     * Builds a new Location on each call. It returns null when no string is stored, when the
     * string has fewer than two parts, or when either part is not a number, and it logs the last
     * two cases.
     */
    public Location coordinate() {
        if (coordinateStr == null) {
            return null;
        }

        Location coords = new Location("MessageDB");
        // A value such as "52.1,4.3" splits into latitude 52.1 and longitude 4.3; any parts after
        // the second are ignored.
        String[] str = coordinateStr.split(",");
        double lat, lng;
        
        if (str.length < 2) {
            Log.e(TAG, "coordinateStr corrupt for message: '" + coordinateStr + "'");
            return null;
        }

        try {
            lat = Double.valueOf(str[0]);
            lng = Double.valueOf(str[1]);

            coords.setLatitude(lat);
            coords.setLongitude(lng);

        } catch (NumberFormatException e) {
            Log.e(TAG, "coordinateStr corrupt for message: '" + coordinateStr + "'");
            e.printStackTrace();
            return null;
        }

        return coords;
    }

    public void setCoordinates(Location coords) {
        // A null Location leaves any earlier coordinate string in place rather than clearing it.
        if (coords != null) {
            coordinateStr = Double.toString(coords.getLatitude()) + "," +
                            Double.toString(coords.getLongitude());
        }
    }

    @android.support.annotation.NonNull
    @Override
    public String toString() {
        // Formats with the device locale, and a dateSeen of zero prints as UNSEEN.
        return String.format(Locale.getDefault(),
                "Message %d '%s' for user '%s', sent by '%s', type %d, coordinates %s, sent %s, received %s, seen %s, responded %s, hash %s, prev message %s, next message %s",
                getID(), content, receiverName, senderName, type, coordinateStr,
                dateSent, dateReceived, dateSeen == 0 ? "UNSEEN" : dateSeen, dateResponded,
                messageHash, prevMessageHash, nextMessageHash);
    }
}
