package galdeto.asign.client.wifi;

import android.os.SystemClock;
import android.util.Log;

/**
 * Repeats a pinger function at set intervals, repeating until stopped.
 * Provides the result of each ping with the IP (only tells you if it tried)
 * through a callback.
 */
public class StationPinger {

	private static final boolean VERBOSE = false;
	private static final String TAG = "StationPinger";

	//TODO use a handler thread instead to do work periodically on non-socket thread
	
	public interface Listener {
		public void stationPingerResult(String IP, boolean reachable);
	}

	public interface PingCallback {
		/**
		 * @param IP the address to ping
		 * @return true if reachable
		 */
		public boolean ping(String IP);
	}

	private PingCallback mPingCallback;
	private String mIP;
	private Listener mListener;
	private volatile boolean mRunning;
	/**
	 * Milliseconds. It is read on every loop, so a change applies from the next sleep onward.
	 */
	public int intervalTime = 6 * 1000; // test every 6 seconds
	private Thread mThread;
	private volatile boolean mPaused;

	public StationPinger(PingCallback pingCallback,	Listener resultListener) {
		mPingCallback = pingCallback;
		mListener = resultListener;
	}

	/** Manually check the pinger (this is a blocking call)
	 * @return true if the current IP is reachable
	 */
	public boolean ping() {
		return mPingCallback.ping(mIP);
	}

	public void setIP(String IP) {
		mIP = IP;
	}
	
	@Override
	protected void finalize() throws Throwable {
		// tell thread to exit
		mRunning = false;
		super.finalize();
	}	

	/** Pinger will start running and continue to do so until stop() is called. */
	public void start() {
		Log.i(TAG, "Started station pinger IP " + mIP);
		// start thread if it's not already running
		if (!mRunning) {
			mRunning = true;
			// If stop() and start() happen while the old thread is still sleeping, that thread
			// sees mRunning true again and carries on. No second thread is created.
			if (mThread==null || !mThread.isAlive()) {
				mThread = new Thread(stationPingChecker);
				mThread.start();
			}
		}
	}
	
	/** Pinger will cease checks and its thread will exit until started again. */
	public void stop() {
		Log.i(TAG, "Stopped station pinger IP " + mIP);
		if (mRunning) {
			mRunning = false;
		}
	}

	/** Called to temporarily halt checking.
	 * Pinger continues to run, and resumes checking when setPaused(false) is called
	 * @param paused pass in true to pause, false to un-pause
	 */
	public void setPaused(boolean paused) {
		Log.i(TAG, "Set pause = " + paused + " for station pinger IP " + mIP );
		mPaused = paused;
	}

	private Runnable stationPingChecker = new Runnable() {

		@Override
		public void run() {

			while (mRunning) { // keep running until stop()

				// While paused or with no IP set, the loop keeps sleeping at intervalTime without
				// pinging.
				if (!mPaused && mIP != null) {
					String IP = mIP; //< use local copy in case changed during ping (steals another ping)
					boolean reached = mPingCallback.ping(IP);
					// check still running after ping completes
					if (mRunning) {
						mListener.stationPingerResult(IP, reached);
					}
				}

				// wait until trying again
				if (mRunning) {
					SystemClock.sleep(intervalTime);
				}
			}

		}
	};

}
