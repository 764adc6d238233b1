/*
 * Shows a thumbnail bitmap produced by a caller-supplied Downloader, which runs on a background
 * AsyncTask. lineupNewDownload cancels any running task and builds a new one. The new task starts
 * at once when canDownload is true; otherwise it stays PENDING until setCanDownload(true) runs it.
 * The cancelled flag is shared across tasks and keeps a cancelled download from setting the image.
 */
package galdeto.asign.client.customView;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.widget.ImageView;

public class DownloadingThumbView  extends ImageView {

    private AsyncTask<Void, Void, Bitmap> mDownloadTask;
    /**
     * Set by cancelLineup and cleared when a new download is lined up; onPostExecute checks it on
     * the UI thread before showing a result.
     */
    private boolean cancelled = false;

    public interface Downloader {
        Bitmap downloadThumb();
    }

    private boolean canDownload;
    public void setCanDownload(boolean value) {
        canDownload = value;

        if (canDownload) {
            // Only a task that is still PENDING is started here, because an AsyncTask can execute
            // just once.
            if (mDownloadTask != null && mDownloadTask.getStatus() == AsyncTask.Status.PENDING)
                mDownloadTask.execute();
        }
    }

    public DownloadingThumbView(Context context) {
        super(context);
    }

    public DownloadingThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DownloadingThumbView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public DownloadingThumbView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void cancelLineup() {
        // Only a running task is interrupted; a pending one stays unstarted, but the cancelled
        // flag still blocks its result.
        if (mDownloadTask != null && mDownloadTask.getStatus() == AsyncTask.Status.RUNNING)
            mDownloadTask.cancel(true);

        cancelled = true;
    }

    public void lineupNewDownload(Downloader downloader) {
        cancelLineup();

        cancelled = false;

        mDownloadTask = new AsyncTask<Void, Void, Bitmap>() {

            public Downloader mDownloader = downloader;

            @Override
            protected Bitmap doInBackground(Void... params) {
                // Checked both before and after the download, so a cancel at either point returns
                // null and no bitmap is delivered.
                if (isCancelled())
                    return null;

                Bitmap result = mDownloader.downloadThumb();

                if (isCancelled())
                    return null;

                return result;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                super.onPostExecute(result);

                if (result != null && !cancelled) {
                    setImageBitmap(result);
                }
            }
        };

        if (canDownload) {
            mDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }
}
