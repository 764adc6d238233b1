/*
 * Links one observation set id to one observation id, both readable and replaceable after
 * construction.
 */
package galdeto.asign.client.entity;

public class ObservationSetObservation {
    private long mObservationSetId;
    private long mObservationId;

    public ObservationSetObservation(long observationSetId, long observationId)
    {
        // These -1 defaults are overwritten right away by the constructor arguments.
        mObservationSetId = -1;
        mObservationId = -1;
        mObservationSetId = observationSetId;
        mObservationId = observationId;
    }

    public long getObservationSetId() {
        return mObservationSetId;
    }

    public void setObservationSetId(long observationSetId) {
        mObservationSetId = observationSetId;
    }

    public long getObservationId() {
        return mObservationId;
    }

    public void setObservationId(long observationId) {
        mObservationId = observationId;
    }
}
