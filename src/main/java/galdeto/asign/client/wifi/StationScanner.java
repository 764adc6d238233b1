package galdeto.asign.client.wifi;

import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Scans for Stations and may be set up such that multiple StationScanners (
 * for multiple unrelated projects) may each perform a scan, to automatically
 * detect their specific Station.
 */
public class StationScanner {
	
// ===========================================================================
// Defs
// ===========================================================================

	private static final String TAG = "StationScan";

	/**
	 * Milliseconds passed to isReachable for each address probed.
	 */
	public static final int DEFAULT_SCAN_TIMEOUT = 100;
	
	/**
	 * First three octets only. The scan appends ".0" through ".255".
	 */
	public static final String FALLBACK_SUBNET = "192.168.1";
	
	public interface Listener {
		void willScanIP(String IP);
		void scanFinished(String result);
	}
	
	public interface StationScannerAPI {
		boolean test(String IP);
	}
	
// ===========================================================================
// Members
// ===========================================================================
	
	private StationScannerAPI mAPI;
	private Thread mThread;
	
	
// ===========================================================================
// Constructor
// ===========================================================================
	
	public StationScanner(StationScannerAPI api) {
		mAPI = api;
	}
	
// ===========================================================================
// Accessors
// ===========================================================================
	
	/**
	 * Stop any current scanning op to speed up next scan
	 */
	public void cancel(){
		if (mThread!=null && mThread.isAlive() && !mThread.isInterrupted()){
			mThread.interrupt();
		}
	}
	
// ===========================================================================
// Main ops
// ===========================================================================

	/** Synchronous scan for app-specific Station (call on separate thread)
	 * @param subnet The subnet to scan for - which is all possible ip endings (256 total)
	 */
	private void startScanSync(Listener listener, String subnet, int timeout) {
		
		// Only watch for interruption when not on the main thread
		Looper curr = Looper.myLooper();
		Looper main = Looper.getMainLooper();
		Thread worker = null;
		boolean cancelled = false;
		// On the main thread, worker stays null, so the scan can never be cancelled there.
		if (curr!=main) {
			worker = Thread.currentThread();
			cancelled = worker.isInterrupted();
		}
		
		if (subnet==null) {
			Log.e(TAG, "Null subnet given to startScanSync - resorting to " + FALLBACK_SUBNET);
			subnet = FALLBACK_SUBNET;
		}
		
		boolean found = false;
		if (!cancelled) {
			// Probes addresses in order from .0 to .255. The worst case is 256 × 100 ms = 25.6 s
			// of reachability timeouts, plus the time spent in test().
			for( int i = 0; i < 256; i++ ){
				String testIP = subnet+"."+ i;
				Log.d(TAG, "Scanning " + testIP );
				if (listener!=null) {
					listener.willScanIP(testIP);
				}
				try {
					// Short-circuit order: test() runs only for hosts that answered isReachable.
					if( InetAddress.getByName( testIP ).isReachable( timeout ) && mAPI.test(testIP) ){
						found = true;
						if (listener!=null) {
							listener.scanFinished(testIP);
						}
						break;
					}
				} catch( UnknownHostException e ) {
					Log.w(TAG, ">> UnknownHostException for " + testIP);
				} catch( IOException e ) {
					Log.e(TAG, ">> IOException for scan of ip " + testIP );
				}
				// break if cancelled
				if (worker!=null && worker.isInterrupted()) {
					cancelled = true;
					Log.d(TAG, "!! Cancelled scan.");
					break;
				}
			}
		}
		
		// A null result means no Station was found. No callback fires if the thread was
		// interrupted before the scan started.
		if( !found && !cancelled && listener!=null ){
			listener.scanFinished(null);
		}
	}
	
	
	/**
	 * Quick-scan the latest Station IP, test, then fall back on a full scan if needed.
	 * This is an asynchronous call which fires on a separate thread,
	 * cancelling any scan already in progress.
	 */
	public void startScanAfterTryingIPAsync(final String initialIP, final String subnet, final int timeoutMillis, final Listener listener) {

		Runnable scanTask = new Runnable() {

			@Override
			public void run() {
				boolean found = false;
				if (initialIP!=null) {
					Log.d(TAG, "Trying previous IP " + initialIP);
					// The previous IP is tested directly, without a reachability probe. On success
					// the full scan is skipped.
					if (mAPI.test(initialIP)) {
						listener.scanFinished(initialIP);
						found = true;
						Log.d(TAG, "IP valid! " + initialIP);
					}
				}
				if (!found) {
					Log.d(TAG, "Starting full IP scan.");
					startScanSync(listener, subnet, timeoutMillis);
				}
			}
		};
		
		// stop any current auto-operation (if app switches frequently, etc)
		cancel();
		
		// start a new thread to run the operations, and save reference so it can be cancelled at any time
		mThread = new Thread(scanTask);
		// cancel() only interrupts the previous thread, which may still run until its next
		// interrupt check.
		mThread.start();
	}
		
	public String detectSubnet() {
		String ipAddress = getIpAddress();
		String subnet = null;
		if (ipAddress!=null) {
			int lastDot = ipAddress.lastIndexOf('.');
			subnet = ipAddress.substring(0, lastDot);
		}
		return subnet;
	}
	
	/**
	 * Returns the first non-loopback IPv4 address of this device
	 *
	 * @return the ip address or null
	 */
	public String getIpAddress() {

		// Reads the ARP table every time this method is called, only to print it.
		System.out.println("Testing getHostpotIpAddress: " + getHotspotClientIPs().toString());

		try
		{
			for( Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements(); )
			{
				NetworkInterface iface = interfaces.nextElement();
				for( Enumeration<InetAddress> addrs = iface.getInetAddresses(); addrs.hasMoreElements(); )
				{
					InetAddress addr = addrs.nextElement();
					if( !addr.isLoopbackAddress() )
					{
						// Returns the first IPv4 address in interface enumeration order. That
						// order is decided by the system.
						if( addr instanceof Inet4Address ) { return addr.getHostAddress(); }
					}
				}
			}
		}
		catch( SocketException e ) { Log.e(TAG, e.toString()); }

		return null;
	}

	public List<String> getHotspotClientIPs() {

		ArrayList<String> ipAddresses = new ArrayList<>();

		BufferedReader br = null;
		try
		{
			br = new BufferedReader( new FileReader("/proc/net/arp") );
			String line;
			while( (line = br.readLine()) != null )
			{
				// /proc/net/arp separates columns with runs of spaces, and the IP is the first
				// column. The header line yields "IP", which fails the pattern below.
				String[] splitted = line.split(" +");
				if( splitted != null && splitted.length >= 4 )
				{
					String ip = splitted[0];
					if( ip.matches("^.{1,3}\\..{1,3}\\..{1,3}\\..{1,3}") )
					{
						System.out.println(ip);
						ipAddresses.add(ip);
					}
				}
			}
		}
		catch( Exception e )
		{
			// On any exception, the addresses read so far are returned. The list may be empty.
			Log.e(getClass().toString(), e.toString());
		}
		finally
		{
			try { if( br != null ) { br.close(); } }
			catch( IOException e ) { Log.e(getClass().toString(), e.getMessage()); }
		}

		return ipAddresses;
	}

	/**
	 * With async false, the scan runs on the calling thread. On the main thread it blocks and
	 * cannot be cancelled.
	 */
	public void startHotspotScan(final Listener listener, boolean async) {

		Runnable scanTask = new Runnable() {

			@Override
			public void run() {

				// Only watch for interruption when not on the main thread
				Looper curr = Looper.myLooper();
				Looper main = Looper.getMainLooper();
				Thread worker = null;
				boolean cancelled = false;
				if (curr != main) {
					worker = Thread.currentThread();
					cancelled = worker.isInterrupted();
				}

				Log.i(TAG, "Starting hotspot scan");

				boolean found = false;
				List<String> clientIPs = getHotspotClientIPs();

				Log.i(TAG, "got list: " + clientIPs);

				if (!cancelled) {
					for (String ip : clientIPs) {
						if (listener != null) {
							listener.willScanIP(ip);
						}

						// Clients are tested directly from the ARP list, without the isReachable
						// probe used in the subnet scan.
						if (mAPI.test(ip)) {
							found = true;
							if (listener != null) {
								listener.scanFinished(ip);
							}
							break;
						}

						// break if cancelled
						if (worker != null && worker.isInterrupted()) {
							cancelled = true;
							Log.d(TAG, "!! Cancelled scan.");
							break;
						}
					}
				}

				// A cancel inside the loop sets cancelled, so no null result is reported after
				// cancellation.
				if (!found && listener != null && !cancelled) {
					listener.scanFinished(null);
				}
			}
		};

		if (async) {
			// stop any current auto-operation (if app switches frequently, etc)
			cancel();

			// start a new thread to run the operations, and save reference so it can be cancelled at any time
			mThread = new Thread(scanTask);
			mThread.start();
		} else {
			scanTask.run();
		}
	}
}
