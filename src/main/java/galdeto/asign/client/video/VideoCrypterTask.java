package galdeto.asign.client.video;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import galdeto.asign.client.entity.variants.VideoEntity;

/**
 * VideoCrypterTask is the superclass that provides the async interface
 * between ASIGN library activities and the low level video de/encryption.
 */
public class VideoCrypterTask  extends AsyncTask<Void, Float, Void> {

    public enum CryptType {
        Decryption,
        Encryption
    }

    /**
     * AsyncTask calls onPreExecute, onProgressUpdate, onCancelled and onPostExecute on the main
     * thread, so each delegate method runs there too.
     */
    public interface Delegate {
        void onPreExecute(VideoCrypterTask videoCrypterTask);
        void onProgress(VideoCrypterTask videoCrypterTask, float progressNormalised);
        void onCancelled(VideoCrypterTask videoCrypterTask);
        void onCryptFailure(VideoCrypterTask videoCrypterTask);
        void onPostExecute(VideoCrypterTask videoCrypterTask);
    }

    protected CryptType mCryptType;
    protected Context mContext;
    protected VideoEntity mEntity;
    protected Delegate mDelegate;
    /** Set when the crypt threw; the delegate then hears onCryptFailure in place of the end. */
    protected boolean mFailed;

    public VideoCrypterTask.CryptType getCryptType() { return mCryptType; }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (null != mDelegate) mDelegate.onPreExecute(this);
    }

    @Override
    protected void onProgressUpdate(Float... values) {
        super.onProgressUpdate(values);
        // Only the first published value is forwarded. Subclasses publish a normalised 0..1
        // fraction.
        if (null != mDelegate) mDelegate.onProgress(this, values[0]);
    }

    @Override
    protected Void doInBackground(Void... params) {
        // This base version does nothing and returns null, so a plain instance reaches
        // onPostExecute without doing any work.
        Log.e(getTag(), "You must implement doInBackground for VideoCrypterTask subclasses!");
        return null;
    }

    @Override
    protected void onCancelled(Void aVoid) {
        if (mFailed) {
            if (null != mDelegate) mDelegate.onCryptFailure(this);
            return;
        }
        // When there is a delegate, the superclass handler is skipped, so the no-argument
        // onCancelled is not called.
        if (null != mDelegate) mDelegate.onCancelled(this);
        else super.onCancelled(aVoid);
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // AsyncTask skips onPostExecute for a cancelled task, so the delegate gets just one of
        // onCancelled, onCryptFailure or onPostExecute.
        if (null != mDelegate) {
            if (mFailed) mDelegate.onCryptFailure(this);
            else mDelegate.onPostExecute(this);
        }
    }

    protected String getTag() { return "VideoCrypterTask"; }
}
