/*
 * Asks the server which photo data it wants and turns each answer line into a queued transfer.
 * listRequests sends an authenticated "ListRequests" message and treats every header value of the
 * reply as one request line. parseRequestLine turns a line into TransferDetails, and
 * getROIEntitySign pulls out the entity signature used to find the entity in the repository. Lines
 * that fail to parse or name no known entity are skipped.
 */
package galdeto.asign.client.transfer;

import android.content.Context;
import android.support.annotation.Nullable;

import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.database.BaseDatabase;
import galdeto.asign.client.database.ObservationDatabase;
import galdeto.asign.client.entity.Entity;
import galdeto.asign.client.image.RegionSpec;

import java.util.ArrayList;

import timber.log.Timber;

public class TransferNegotiator {

    private Context mContext;
    private ObservationDatabase mRepository;

    private Connection mConnection;
    private Credentials mCredentials;

    // Constructor

    public TransferNegotiator(Context context, ObservationDatabase repository, Connection connection, Credentials credentials) {
        mContext = context;
        mRepository = repository;
        mConnection = connection;
        mCredentials = credentials;
    }

    // Helpers

    private UserPreferences getUserPreferences() {
        return UserPreferences.init(mContext);
    }

    // Transfers

    public TransferQueue listRequests() {
        TransferQueue transferQueue = new TransferQueue();

        TransferMessage message = new TransferMessage("ListRequests");
        message.setAuth(mCredentials.getUsername(), mCredentials.getPassword(true));

        // A null reply or any reply name other than "ListRequestsResponse" yields an empty queue.
        TransferMessage response = mConnection.send(message);
        if (response != null && response.getName() != null && response.getName().equals("ListRequestsResponse")) {
            // Header keys are ignored and only values are parsed. HashMap iteration order sets the
            // queue order, not the order the server sent. A "_body" length header parses as a lone
            // id and produces no details.
            for (String key : response.headers()) {
                try {
                    // Parsing runs before the signature lookup, so a non-numeric id throws
                    // NumberFormatException, is caught below, and only that line is dropped.
                    TransferDetails details = parseRequestLine(response.get(key));
                    Entity entity = null;
                    // A transfer is queued only when the line parses and the third field is
                    // non-empty and names a known entity. Other lines are skipped silently.
                    if (getROIEntitySign(response.get(key)) != null && getROIEntitySign(response.get(key)).length() > 0) {
                        entity = mRepository.findBySignature(getROIEntitySign(response.get(key)), BaseDatabase.FilterCriteria.None);
                    }
                    if (entity != null && details != null) {
                        ArrayList<TransferDetails> details1 = new ArrayList<>();
                        details1.add(details);

                        // Each request becomes its own transfer with a one-element details list,
                        // so the PhotoTransfer dispatches on its single type.
                        transferQueue.enqueue(BaseTransfer.getTransfer(mContext, entity, mCredentials, details1));
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }

        return transferQueue;
    }

    @Nullable
    private String getROIEntitySign(String line) {
        String[] parts = line.split(",");

        if(3 <= parts.length) {
            return parts[2];
        } else {
            return null;
        }
    }

    /**
     * "7,org,S" gives ORIGINAL with id 7 and empty meta. "12,reg,S,10.7,20,100,50,80" gives REGION
     * with id 12. Any other field count or type word gives null.
     */
    private @Nullable TransferDetails parseRequestLine(String line)
            throws NumberFormatException {
        TransferDetails details = null;

        Timber.v("Got ROI request: %s", line);
        // Format: <requestId>,reg,<entity signature>,<x>,<y>,<width>,<height>,<JPEG-quality>
        //     or: <requestId>,org,<entity signature>
        String[] parts = line.split(",");

        int id = Integer.parseInt(parts[0]);

        if(parts.length == 3 && parts[1].equals("org")) {
            // Request original full image so
            details = new TransferDetails(TransferDetails.Type.ORIGINAL, "", id);
        } else if(parts.length == 8 && parts[1].equals("reg")) {

            // Fractional values are truncated toward zero, so "10.7" becomes 10 and "-3.9" becomes
            // -3.
            int x = (int) Double.parseDouble(parts[3]);
            int y = (int) Double.parseDouble(parts[4]);
            int width = (int) Double.parseDouble(parts[5]);
            int height = (int) Double.parseDouble(parts[6]);
            int quality = (int) Double.parseDouble(parts[7]);

            RegionSpec regionSpec = new RegionSpec(x, y, width, height, quality);

            // The meta is RegionSpec JSON, which PhotoTransfer later reads back with
            // RegionSpec.fromJSON.
            details = new TransferDetails(TransferDetails.Type.REGION, regionSpec.toJSON(), id);
        }


        return details;
    }

}
