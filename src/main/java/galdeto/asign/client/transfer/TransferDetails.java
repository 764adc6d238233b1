/*
 * Describes one requested transfer: its kind, a meta string read according to that kind, and the
 * server's request id. PhotoTransfer reads these to choose and fill its messages, and
 * TransferNegotiator builds them from the server's request lines.
 */
package galdeto.asign.client.transfer;

import android.graphics.RectF;

/**
 * Specifies the details of a transfer: its type, a meta information string
 * (for example the JSON of a region) and the server request id.
 */
public class TransferDetails {
    public enum Type {
        PREVIEW,
        REGION,
        ORIGINAL,
        VIDEO,
        AUDIO,
        STORYBOARD
    }

    /**
     * Public and mutable. PhotoTransfer's single-details constructor copies it to decide how
     * region hashes are made.
     */
    public boolean manualROI = false;

    private final Type mType;
    private final String mMeta;
    /**
     * -1 when built by either shorter constructor.
     */
    private int mRequestId;

    public TransferDetails(Type type, String meta, int requestId) {
        mType = type;
        mMeta = meta;
        mRequestId = requestId;
    }

    public TransferDetails(Type type) {
        this(type, "", -1);
    }

    public TransferDetails(Type type, String meta) {
        this(type, meta, -1);
    }

    /**
     * Builds region JSON from a float rectangle. For example, left 10, top 20, right 110, bottom
     * 70 at quality 80 gives {"quality":80,"height":50.0,"y":20.0,"width":100.0,"x":10.0}. The
     * request id stays -1.
     */
    public static TransferDetails createPhotoRegionDetailsFromRect(RectF rect, int quality) {
        StringBuilder sb = new StringBuilder("{\"quality\":");
        sb.append(quality);
        sb.append(",\"height\":");
        sb.append(rect.bottom - rect.top);
        sb.append(",\"y\":");
        sb.append(rect.top);
        sb.append(",\"width\":");
        sb.append(rect.right - rect.left);
        sb.append(",\"x\":");
        sb.append(rect.left);
        sb.append("}");
        return new TransferDetails(Type.REGION, sb.toString());
    }

    public Type getType() {
        return mType;
    }

    public String getMeta() {
        return mMeta;
    }

    public int getRequestID() { return mRequestId; }

}
