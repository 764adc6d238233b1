package galdeto.asign.client.usb;

/**
 * Receives the progress of a UsbUploadTask, on the UI thread.
 */
public interface UsbUploadTaskObserver {

    /**
     * A photo is about to be imported and sent.
     *
     * @param index index of the photo in the queue
     * @param total number of photos in the queue
     * @param thumbnail the camera's JPEG thumbnail of the photo, or null
     */
    void onUploadStarting(int index, int total, byte[] thumbnail);

    void onUploadProgress(int progress, int total);

    /**
     * @param result the task's result; 0 when the last photo has been sent
     */
    void onUploadsCompleted(int result);
}
