/*
 * Builds the photo requests: a paged, date-filtered photo list for one mission, and updates of a
 * photo's priority, caption or category or of an observation's location. Each method fills an
 * endpoint template with the given ids and sends it through the inherited getObjectData or
 * updateObject. It then maps the callback's success flag, status code and body onto the listener.
 * The list request parses the "photos" array out of the reply, while update requests pass the raw
 * reply body on. The date formatter is one static instance shared by all callers, and its zone is
 * set to UTC on each list request.
 */
package galdeto.asign.client.task;

import android.content.Context;

import com.drew.lang.annotations.Nullable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class PhotoAPIManager extends GenericAPIManager {
    private static final String kPhotosListEndPoint                = "photos.json";
    private static final String kUpdatePriorityBySignatureEndPoint = "photos/%s/priorityBySignature/%s.json";

    private static final String kUpdateCaptionBySignatureEndPoint  = "photos/%s/captionBySignature/%s.json";
    private static final String kUpdateCategoryBySignatureEndPoint = "photos/%s/categoryBySignature/%s.json";
    private static final String kUpdateLocationBySignatureEndPoint = "observations/%s/locationBySignature.json";

    private static final String kTagMissionId = "mission_id=%s";
    private static final String kTagLimit = "limit=%d";
    private static final String kTagOffset = "offset=%d";
    private static final String kTagUpdatedSince = "updated_since=%s";
    private static final String kTagUpdatedUntil = "updated_until=%s";
    private static final String kTagPhotos = "photos";

    /**
     * The pattern has millisecond precision and no zone designator, so the time zone set on the
     * formatter alone decides which clock the text refers to.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    public PhotoAPIManager(Context mContext) {
        super(mContext);
    }

    // *** photos list endpoint ***
    //
    // limit	    (integer) amount of results
    // offset	    (integer) offset to beginning of search results
    // updated_since(date) filters results with update date newer than given
    // updated_until(date) filters results with update date older than given
    // mission_id   (string) filters results by mission id
    public void getPhotosFromMission( boolean areDataBeforeUpdatedDate,
                                      @Nullable Date updatedDate,
                                      int limit,
                                      int offset,
                                      String missionId,
                                      final AsignAPIManager.Listener listener){

        final PhotoAPIManager self = this;
        List<String> params = new ArrayList<>();
        // The zone is set before each format, so the updated_since and updated_until values are
        // UTC wall times whatever the device's zone is.
        dateFormat.setTimeZone( TimeZone.getTimeZone("UTC"));
        // parameters
        if(limit >0){
            params.add(String.format(kTagLimit, limit));
        }
        if(offset >0){
            params.add(String.format(kTagOffset, offset));
        }
        if (updatedDate != null) {
            // Only one date bound is sent per call. True selects updated_until (results older than
            // the date); false selects updated_since (results newer than it). A null date sends
            // neither.
            if(areDataBeforeUpdatedDate){
                params.add(String.format(kTagUpdatedUntil, dateFormat.format(updatedDate)));
            }else{
                params.add(String.format(kTagUpdatedSince, dateFormat.format(updatedDate)));
            }
        }

        // Always appended. String.format turns a null missionId into the text "mission_id=null".
        params.add(String.format(kTagMissionId, missionId));

        getObjectData(kPhotosListEndPoint, params, (success, code, responseBody) -> {
            if (success && responseBody != null) {
                String stringPhotoList = self.getStringPhotoList(responseBody);
                // If the reply has no "photos" array or is not JSON, the request counts as a
                // failure even with a 2xx code.
                if (stringPhotoList != null) {
                    listener.onRequestFinished(true, stringPhotoList, code);
                } else {
                    listener.onRequestFinished(false, self.getDefaultErrorMessage(code, responseBody), code);
                }
            } else {
                listener.onRequestFinished(false, self.getDefaultErrorMessage(code, responseBody), code);
            }
        });
    }

    // *** photos update endpoint ***
    //
    // params
    // photo id
    // signature

    public void updatePhotoPriority(String photoId, String signature, final AsignAPIManager.Listener listener){

        final PhotoAPIManager self = this;

        // Photo id and signature go into the path as given, without the percent-encoding that
        // updatePhotoCaption applies. No request body is sent.
        updateObject(String.format(kUpdatePriorityBySignatureEndPoint, photoId, signature), null, (success, code, responseBody) -> {
            if (success && responseBody != null) {
                listener.onRequestFinished(true, responseBody, code);
            } else {
                listener.onRequestFinished(false, self.getDefaultErrorMessage(code, responseBody), code);
            }
        });
    }

    /**
     * The signature argument is the text placed in the captionBySignature path segment; as with
     * priority, no body is sent.
     */
    public void updatePhotoCaption(String photoId, String signature, final AsignAPIManager.Listener listener){

        final PhotoAPIManager self = this;
        String formattedSignatureParameter = null;

        // The caption is percent-encoded with UTF-8 before it goes into the path, so a '/' cannot
        // split the URL. For example "a/b c" becomes "a%2Fb%20c".
        try {
            // URLEncoder uses form encoding, which turns spaces into '+'. In a path segment '+' is
            // a literal plus, so each '+' is swapped for %20.
            formattedSignatureParameter = String.format(kUpdateCaptionBySignatureEndPoint, photoId, URLEncoder.encode(signature, "UTF-8").replace("+", "%20"));
        } catch (UnsupportedEncodingException e) {
            // Java platforms are required to support UTF-8, so this branch is not expected to run.
            // If it did, the endpoint would stay null.
            e.printStackTrace();
        }

        updateObject(formattedSignatureParameter, null,  (success, code, responseBody) -> {
            if (success && responseBody != null) {
                listener.onRequestFinished(true, responseBody, code);
            } else {
                listener.onRequestFinished(false, self.getDefaultErrorMessage(code, responseBody), code);
            }
        });
    }

    /**
     * Keyed by observation id rather than photo id. Unlike the other updates, it sends
     * locationJSON as the request body.
     */
    public void updatePhotoLocation(String observationId, JSONObject locationJSON, final AsignAPIManager.Listener listener){

        final PhotoAPIManager self = this;

        updateObject(String.format(kUpdateLocationBySignatureEndPoint, observationId), locationJSON, (success, code, responseBody) -> {
            if (success && responseBody != null) {
                listener.onRequestFinished(true, responseBody, code);
            } else {
                listener.onRequestFinished(false, self.getDefaultErrorMessage(code, responseBody), code);
            }
        });
    }

    /**
     * Same pattern as updatePhotoPriority: both ids are placed in the path unencoded, and there is
     * no body.
     */
    public void updatePhotoCategory(String photoId, String signature, final AsignAPIManager.Listener listener){

        final PhotoAPIManager self = this;

        updateObject(String.format(kUpdateCategoryBySignatureEndPoint, photoId, signature), null, (success, code, responseBody) -> {
            if (success && responseBody != null) {
                listener.onRequestFinished(true, responseBody, code);
            } else {
                listener.onRequestFinished(false, self.getDefaultErrorMessage(code, responseBody), code);
            }
        });
    }

    /**
     * On a parse error or a missing "photos" array this returns null.
     */
    private String getStringPhotoList(String responseBody){
        JSONArray jsonMissionList = null;
        try {
            final JSONObject json = new JSONObject(responseBody);
            jsonMissionList = json.getJSONArray(kTagPhotos);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A successful parse gives the array as compact JSON text; any JSONException leaves the
        // variable null.
        return jsonMissionList == null ? null : jsonMissionList.toString();
    }

}
