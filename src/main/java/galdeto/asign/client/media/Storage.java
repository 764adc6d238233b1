package galdeto.asign.client.media;

import galdeto.asign.client.MemoryCard;

/**
 * Checks on the external storage that media is written to.
 */
public class Storage {

    /**
     * True only when external storage is mounted read-write, as MemoryCard.canWrite.
     */
    public static boolean canWrite() {
        return MemoryCard.canWrite();
    }
}
