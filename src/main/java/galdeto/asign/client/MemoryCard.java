/*
 * Reports the size and free space of the external storage volume, and whether it is mounted for
 * writing.
 */
package galdeto.asign.client;

import android.os.Environment;
import android.os.StatFs;

public class MemoryCard
{
    public static class MemoryCardInfo {
        private final long total;
        private final long free;

        public MemoryCardInfo(long total, long free)
        {
            this.total = total;
            this.free = free;
        }
        public long getBytesTotal() {
            return this.total;
        }

        public long getBytesFree() {
            return this.free;
        }

        public long getBytesUsed() {
            return this.total - this.free;
        }
    }

    public static MemoryCardInfo getInfo()
    {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());

        // Both products are computed in long so large volumes do not overflow int; for example,
        // 2,000,000 blocks of 4096 bytes is 8,192,000,000 bytes.
        long total = (long) stat.getBlockCount() * (long) stat.getBlockSize();
        long free =  (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();

        return new MemoryCardInfo(total, free);
    }

    public static boolean canWrite() {
        String state = Environment.getExternalStorageState();
        // True only for MEDIA_MOUNTED, so a read-only mount counts as not writable.
        return state.equals(Environment.MEDIA_MOUNTED);
    }
}
