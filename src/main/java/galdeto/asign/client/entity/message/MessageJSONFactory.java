/*
 * Builds the outgoing JSON for a Message, placing recipient, content, type and an optional
 * location under a single "DirectMessage" key. The location comes from the message's stored
 * coordinate string through coordinate().
 */
package galdeto.asign.client.entity.message;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageJSONFactory {
    //    {"DirectMessage":{"to_user":"<receiver>","content":"<text>","type":"<type>","location":{"type":"Point","coordinates":{"long":<long>,"lat":<lat>}}}}
    //    DirectMessage keys: to_user, content, type, location
    private final static String kMessageDirectMessage = "DirectMessage";
    private final static String kMessageToUser = "to_user";
    private final static String kMessageContent = "content";
    private final static String kMessageType = "type";
    private final static String kMessageLocation = "location";

    //    location keys: type, coordinates
    private final static String kMessageLocationType = "type";
    //    coordinates keys: lat, long
    private final static String kMessageLocationCoordinates = "coordinates";
    private final static String kMessageLocationCoordinatesLong = "long";
    private final static String kMessageLocationCoordinatesLat = "lat";

    public static JSONObject messageToJSON(Message msg) throws JSONException {
        JSONObject jMsg = new JSONObject();
        JSONObject jDirectMessage = new JSONObject();
        // A null receiver name and an empty one are both sent as explicit JSON null, so the
        // to_user key is always present.
        if (msg.receiverName != null && !msg.receiverName.equals("")) {
            jDirectMessage.put(kMessageToUser, msg.receiverName);
        } else {
            jDirectMessage.put(kMessageToUser, JSONObject.NULL);
        }
        jDirectMessage.put(kMessageContent, msg.getContent());
        // With org.json, putting a null value removes the key, so a null typeStr leaves "type" out
        // of the output.
        jDirectMessage.put(kMessageType, msg.typeStr);

        // coordinate() reparses the string on every call, three times here. A missing or
        // unparseable string omits the location block entirely.
        if (msg.coordinate() != null) {
            JSONObject jLocation = new JSONObject();
            jLocation.put(kMessageLocationType, "Point");
            JSONObject jCordinates = new JSONObject();
            // Longitude and latitude go into named fields of an object rather than a positional
            // array.
            jCordinates.put(kMessageLocationCoordinatesLong, msg.coordinate().getLongitude());
            jCordinates.put(kMessageLocationCoordinatesLat, msg.coordinate().getLatitude());
            jLocation.put(kMessageLocationCoordinates, jCordinates);
            jDirectMessage.put(kMessageLocation, jLocation);
        }
        jMsg.put(kMessageDirectMessage, jDirectMessage);

        return jMsg;
    }
}
