package galdeto.asign.client.media;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import galdeto.asign.client.crypto.CryptoFactory;
import galdeto.asign.client.database.ObservationDatabase;
import galdeto.asign.client.database.ROIDatabase;
import galdeto.asign.client.entity.Entity;
import galdeto.asign.client.util.StreamCloser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Manager which is responsible for all media-related file operations.
 *
 * All non-temporary encrypted files are stored to a static location specified under the
 * MEDIA_DIR_NAME string definition. In general it's intended that no other parts of the system
 * will directly perform media operations on the filesystem, since all transactions being
 * interfaced with this class can be assumed to be in the encrypted AEF format.
 *
 */
public class FileManager {

    private static final String TAG = "FileManager";

    /**
     * Appended to every name on disk. Names passed around in the app never carry it.
     */
    private static final String CRYPTO_EXTENSION = ".aef";
    private static final String MEDIA_DIR_NAME = "ASIGN Media";
    private static final String FILE_NAME_PREFIX = "ASIGN";

    /**
     * Shared by every caller in the process and only ever incremented. It keeps names unique even
     * when two calls use the same millisecond. It starts again from 0 when the process restarts.
     */
    private static int FILENAME_SESSION_UUID = 0;

    /**
     * Guards the counter so that the increment and the name built from it happen together.
     */
    private static Object threadSafetyLock = new Object();

    /** Singleton instance by which other classes shall access the FileManager. */
    private static FileManager instance = null;
    /**
     * Only the first call's context is kept. Later arguments are ignored until deleteAllASIGNMedia
     * replaces the instance.
     */
    public static FileManager getInstance(Context context) {
        if (instance == null) {
            instance = new FileManager(context);
        }

        return instance;
    }

    /** Instance of the {@link CryptoFactory} which this class uses. */
    private CryptoFactory mCryptoFactory;

    /**
     * Creates the media folder and the hidden temp folder if they don't exist yet.
     */
    private FileManager(Context context) {
        // EncryptedFile is an inner class, so all its streams go through the factory of the
        // FileManager that created it.
        mCryptoFactory = new CryptoFactory(context);

        // The hidden folder lies inside the media folder, so mkdirs on it alone would also create
        // the parent.
        File directory = new File(getMediaPath());
        File hidden = new File(getHiddenTempPath());

        if (!directory.exists()) {
            System.out.println("FileManager creating media folder for first time");
            directory.mkdirs();
        }
        if (!hidden.exists()) {
            System.out.println("FileManager creating hidden folder for first time");
            hidden.mkdirs();
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Interface for temporary files and state
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Returns the absolute path where ASIGN's encrypted media is saved.
     *
     * @return  absolute path where encrypted media is saved
     */
    public static String getMediaPath() {
        // Recomputed on every call, under the shared external storage root rather than app-private
        // storage.
        return Environment.getExternalStorageDirectory().getAbsolutePath() +
                "/" + MEDIA_DIR_NAME;
    }

    public static String getHiddenTempPath() {
        // Lives inside the media folder, so deleteAllASIGNMedia's recursive delete also removes
        // this cache.
        return getMediaPath() + "/.asigncache";
    }

    /**
     * Only appends the encrypted extension to the entity's stored name. Nothing touches the
     * filesystem here.
     */
    public EncryptedFile getEntityFile(Entity entity) {
        //TODO: verify? check if file actually exists
        return new EncryptedFile(entity.getFileName());
    }

    /**
     * Gets or creates a newly-established encrypted filehandle for the given path.
     *
     * The encrypted extension is appended to the filename, and all directories on
     * this path but the last will be created as necessary.
     *
     * @param filename  name of the file to open
     * @return          new file handle, or {@code null} upon error
     */
    public EncryptedFile getEncryptedFile(String filename) {
        // The name may include subfolders and is resolved relative to the media folder.
        EncryptedFile file = new EncryptedFile(filename);
        File parentDir = file.getFile().getParentFile();

        // Ensure file's parent directories available
        if (!parentDir.exists() && !parentDir.mkdirs()) {
            // Null only when a missing parent folder cannot be created.
            return null;
        }
        return file;
    }

    public EncryptedFile newMediaFile(String extension, long time) {
        return getEncryptedFile(uniqueMediaFilenameForTime(extension, time));
    }

    /**
     * Recordings go to the hidden cache as plain .mp4, not through encryption. File joins the
     * leading-slash child name under the directory.
     */
    public static String getFullPathForNewVideoRecording() {
        String directory = getHiddenTempPath();
        String filename = "/rec_" + FILE_NAME_PREFIX + "_temp_" + new Date().getTime() + ".mp4";
        File encryptedFile = new File(directory, filename);
        return encryptedFile.getAbsolutePath();
    }

    /**
     * Builds a unique media filename from the given time and extension.
     * A leading '.' is added to the extension if it is missing.
     *
     * @param extension     file extension, with or without leading '.'
     * @param timeMillis    time to stamp into the filename
     * @return              unique filename
     */
    public static String uniqueMediaFilenameForTime(String extension, long timeMillis) {
        // A SimpleDateFormat is created per call because instances of it are not thread-safe.
        synchronized (threadSafetyLock) {
            // "jpg" becomes ".jpg", while ".mp4" is kept as is.
            String suffix = extension.startsWith(".") ? extension : ("." + extension);
            DateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS");
            // Formatted in the device's default time zone. A third call with "jpg" yields
            // ASIGN_yyyyMMdd_HHmmss_SSS_3.jpg.
            String dateStamp = df.format(timeMillis);

            FILENAME_SESSION_UUID++;
            String filename = FILE_NAME_PREFIX + "_" + dateStamp + "_" + FILENAME_SESSION_UUID + suffix;
            return filename;
        }
    }

    /**
     * Call this to remove a file from the system. The encrypted file is removed,
     * or, if that fails, a plain file of the given name in the media directory.
     *
     * @param filename  name of the file to remove, without the encrypted extension
     */
    public void removeFile(String filename) {
        // Tries "<name>.aef" in the media folder first, then a file with the exact given name
        // there.
        boolean couldRemoveDecrypted = new EncryptedFile(filename).getFile().delete();
        boolean couldRemoveEncrypted = couldRemoveDecrypted;
        if(!couldRemoveDecrypted) {
            couldRemoveEncrypted = new File(getMediaPath(), filename).delete();
        }

        // Logged only when both attempts fail, and no error reaches the caller.
        if(!couldRemoveEncrypted) {
            Log.e(TAG, "Couldn't delete file " + filename + " from encrypted media (" + CRYPTO_EXTENSION + ")!");
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Encryption / decryption
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Saves raw data to encrypted filesystem.
     *
     * @param encryptedFile Encrypted file
     * @param data          Data to encrypt and write
     * @return              If the operation was successful
     */
    public static boolean save(EncryptedFile encryptedFile, byte[] data) {
        OutputStream fos = null;
        try {
            // FileOutputStream truncates any existing file at this path.
            fos = encryptedFile.openForWriting();
            fos.write(data);
            fos.flush();
        } catch (IOException ioe) {
            // The finally block still closes the stream. A partially written file may remain on
            // disk.
            return false;
        } finally {
            StreamCloser.close(fos);
        }
        return true;
    }

    /**
     * Saves contents of supplied file source to an encrypted media container.
     *
     * @param encryptedFile     Encrypted file to save to
     * @param sourceFile        Source file for data to encrypt
     * @return                  If the operation was successful
     */
    public static boolean save(EncryptedFile encryptedFile, File sourceFile) {
        long startTime = System.currentTimeMillis();

        boolean success = false;
        long totalBytes = 0;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new BufferedInputStream(new FileInputStream(sourceFile));
            out = encryptedFile.openForWriting();

            byte[] bytes = new byte[8192];
            int read;
            // read() returns -1 at end of stream. With an 8192-byte buffer it never returns 0
            // before that.
            while ((read = in.read(bytes)) > 0) {
                totalBytes += read;
                out.write(bytes, 0, read);
            }
            out.flush();
            success = true;
        } catch (Exception iex) {
            iex.printStackTrace();
        } finally {
            StreamCloser.close(in);
            StreamCloser.close(out);
        }

        if(success) {
            Log.d(TAG, "Encrypted file (" + totalBytes + " bytes / " + (System.currentTimeMillis() - startTime) + " millis): " +
                    sourceFile.getAbsolutePath() + " to " + encryptedFile.getName());
        }
        return success;
    }

    /**
     * Loads encrypted data from this {@link EncryptedFile} and writes it as plain-text to a
     * decrypted destination file.
     *
     * @param encryptedFile     Encrypted (.aef) file to decrypt
     * @param destination       Unencrypted destination file
     * @return                  Number of bytes decrypted, or 0 on failure
     */
    public static long decryptToTempFile(EncryptedFile encryptedFile, String destination) {
        long startTime = System.currentTimeMillis();

        long totalBytes = 0;
        InputStream cis = null;
        OutputStream bos = null;
        try {
            cis = encryptedFile.openForReading();
            // An existing destination file is overwritten.
            bos = new BufferedOutputStream(new FileOutputStream(destination));

            byte[] bytes = new byte[8192];
            int read;
            while ((read = cis.read(bytes)) > 0) {
                totalBytes += read;
                bos.write(bytes, 0, read);
            }
            bos.flush();
        } catch (Exception iex) {
            iex.printStackTrace();
            // An empty encrypted file also returns 0, so callers cannot tell it apart from a
            // failure. The destination may be left partly written.
            return 0;
        } finally {
            StreamCloser.close(cis);
            StreamCloser.close(bos);
        }

        if(totalBytes > 0) {
            Log.d(TAG, "Decrypted file (" + totalBytes + " bytes / " + (System.currentTimeMillis() - startTime) + " millis): " +
                    encryptedFile.getName() + " to " + destination);
        }
        return totalBytes;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Miscellaneous filepath utilities
    ////////////////////////////////////////////////////////////////////////////

    /**
     * Creates parent folders for a given filepath, only if they do not already exist.
     * Returns false if the parent directories don't exist and could not be created,
     * or if the path does not lead to an actual file with parent directories.
     *
     * @param path  path for which to ensure that all parent directories exist
     * @return      true if all parent directories exist at completion of this method, false on error
     */
    public static boolean createParentFolders(String path) {
        File file = new File(path);
        File parent = file.getParentFile();

        // A bare name such as "a.txt" has no parent and yields false. If the parent exists as a
        // regular file, mkdirs fails and the result is false.
        if (parent != null) {
            if (parent.exists() && parent.isDirectory()) {
                return true;
            } else return parent.mkdirs();
        } else {
            return false;
        }
    }

    /**
     * Deletes ALL ASIGN media files, clears the entity tables and all ROI data,
     * and rebuilds the media folders.
     *
     * @param context   Context for this local application
     * @return          Whether all encrypted media was successfully deleted, including temp files
     */
    public static boolean deleteAllASIGNMedia(Context context) {
        if(context == null) {
            Log.e(TAG, "ERROR - must pass in valid context to delete ASIGN media");
            return false;
        }

        // must always clear entity tables first so they don't point to orphaned files (if files fail to delete)
        ObservationDatabase.getInstance(context).clearAllEntityTables();
        Log.d(TAG, "Cleared entity tables");

        // recursively delete everything in the media folder, including the decrypted cache
        File file = new File(getMediaPath());
        // Keeps deleting after individual failures. The result is false if anything remained.
        boolean success = deleteRecursive(file);

        Log.d(TAG, "Bombed filesystem");

        // must kill instance to hold new reference to context and rebuild all system folders!
        instance = new FileManager(context);
        Log.d(TAG, "Reconstructed filesystem");

        // clear all ROI data if media has been deleted
        ROIDatabase.getInstance().clearAllROIs();

        return success;
    }

    /**
     * Performs recursive delete of given file until all possible files and folders have been removed.
     *
     * @param fileOrDirectory   File or folder on which to perform recursive deletion
     * @return                  If the operation completed without errors
     */
    private static boolean deleteRecursive(File fileOrDirectory) {
        boolean success = true;

        // Children go first because File.delete() removes only empty directories. A null listing
        // leaves the directory in place, so its delete fails.
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                for (File child : children) {
                    success &= deleteRecursive(child);
                }
            }
        }

        // A non-short-circuit & makes sure the delete is attempted even after a child failed.
        return fileOrDirectory.delete() & success;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Encryption / decryption
    ////////////////////////////////////////////////////////////////////////////

    /**
     * {@link EncryptedFile} represents a single encrypted file located in
     * the application's media directory. Its contents are encrypted and
     * decrypted through the streams from {@link #openForWriting()}
     * and {@link #openForReading()}.
     */
    public class EncryptedFile {

        /**
         * Names are stored without and with the encrypted extension. getFile and getPath both
         * resolve to the media folder.
         */
        private final String mName;
        private final String mSystemName;

        /**
         * EncryptedFile should only be instantiated directly by
         * {@link FileManager}(s) to avoid improper path security.
         *
         * @param name  The file's arbitrary public name.
         */
        public EncryptedFile(String name) {
            mName = name;
            mSystemName = name + CRYPTO_EXTENSION;
        }

        /**
         * Gets visible version of file name, without the encrypted extension.
         *
         * @return  Visible plain-text name of this file
         */
        public String getName() {
            return mName;
        }

        /**
         * Gets hidden, system file name, including the encrypted extension.
         * It is unlikely to be useful to the user.
         *
         * @return  System name of this file
         */
        public String getSystemName() {
            return mSystemName;
        }

        /**
         * Generates an absolute path to from the media directory to this file.
         *
         * @return  file object for this encrypted file
         */
        public File getFile() {
            return new File(getMediaPath(), mSystemName);
        }

        public boolean renameTo(String newName) {
            // getEncryptedFile creates the target's parent folders first. File.renameTo reports
            // failure by returning false.
            EncryptedFile encryptedNew = getEncryptedFile(newName);
            if (encryptedNew == null) {
                return false;
            }
            File newFile = encryptedNew.getFile();
            File oldFile = getFile();

            return oldFile.renameTo(newFile);
        }

        public InputStream openForReading() throws IOException {
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(getPath()));
            // The buffer sits beneath the crypto wrapper, so it holds the raw bytes exactly as
            // stored on disk.
            return mCryptoFactory.wrapInputStream(in);
        }

        public OutputStream openForWriting() throws IOException {
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(getPath()));
            return mCryptoFactory.wrapOutputStream(out);
        }

        /**
         * Generates an absolute path to this file system.
         *
         * @return  file path to this encrypted file
         */
        public String getPath() {
            return getMediaPath() + "/" + mSystemName;
        }
    }

}
