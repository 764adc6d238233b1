package galdeto.asign.client.customView;

/**
 * The tile views of the four observation kinds (photo, video, audio, text).
 */
public interface EntityObservationViewInterface {

    /**
     * Switches the tile to its small form, as used in collection lists.
     */
    void setSmall();

    /**
     * @param isRed true for the red cross (delete) mark, false for the check (send) mark
     */
    void setSelectGraphicToRedCross(boolean isRed);

    void setItemSelected(boolean isSelected);
}
