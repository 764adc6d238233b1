package galdeto.asign.client.transfer;

import android.util.Log;

import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.util.StreamCloser;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Line-based protocol. The message is a name line, then "key:value" header lines each ended by
 * CRLF, then a blank line, then raw body bytes. The reply is parsed the same way up to its blank
 * line. Each send opens its own socket and closes it at the end.
 */
public class Connection {
	private static final String TAG = "Connection";
	
	private static final String TERMINATOR 	= "\r\n";
	private static final char SEPARATOR 	= ':';
	
	/**
	 * Connecting may take up to 20 s.
	 */
	private static final int CONNECT_TIMEOUT = 20000;
	/**
	 * Each blocking read may wait 30 s before it throws, which ends the send as a network error.
	 */
	private static final int READ_TIMEOUT = 30000;
	
	private final String hostname;
	private final int port;

	// Declare our socket so we can cancel packet sending more quickly if needed
	private volatile Socket socket;
	
	// Setup an internal flag for us to pull out early from communications when needed.
	private volatile boolean cancelFlag = false;
	
	public Connection(String hostname, int port) {
		this.hostname = hostname;
		this.port = port;
	}
	
	/** The string host that we connect to. */
	public String getHost() {
		return hostname;
	}
	
	/** The integer port that we connect to. See getHost() for the host to connect to. */
	public int getPort() {
		return port;
	}
	
	/**
	 * Wrapper around {@link #send(TransferMessage, TransferMessageObserver)} without an observer.
	 */
	public TransferMessage send(TransferMessage message) {
		return this.send(message, null);
	}

	
	/**
	 * Sends the supplied message to the supplied endpoint. Returns the response from the endpoint
	 * if successful, null if a failure occurred.
	 * @param message The transfer message to send.
	 * @param observer If not null, this object will receive updates for specific events surrounding the transfer.
	 * @return A message containing the response from the endpoint, or null if the request failed.
	 */
	public TransferMessage send(TransferMessage message, TransferMessageObserver observer) {
		// Setup our default response, string headers and connection object
		TransferMessage response = null;
		String sHeaders = this.buildHeader(message);
		boolean networkFailed = false;
		// Cleared first, so a cancel during setup finds no earlier socket to close.
		socket = null;
				
		// Wrap the connection in a try/catch
		try {
			Log.i(TAG, "Sending Message name " + message.getName() + " to " + hostname + ":" + port);
			// Create the socket, using SSL if the user prefers that
			InetSocketAddress address = new InetSocketAddress(this.hostname, this.port);
            if (UserPreferences.sharedPrefs().connectOverSSL()) {
                socket = SSLHelper.createSSLSocket();
            }
            else {
                socket = new Socket();
            }
			// Set before connecting, so the timeout also covers reading the reply.
			socket.setSoTimeout(READ_TIMEOUT);
			
			// Do not connect if our cancel flag was somehow thrown
			if (cancelFlag == false) {
				// Connect to the enpoint
				socket.connect(address, CONNECT_TIMEOUT);
				
				// Get the input and output streams
				InputStream is = socket.getInputStream();
				OutputStream os = socket.getOutputStream();
				
				// Notify observers that we're connected
				if (observer != null) observer.onConnected();
				
				// Send the message headers
				this.sendHeader(sHeaders, os);
				Log.v(TAG, "sent header '" + sHeaders + "'");
				
				// Send the message body (if we have one of course)
				boolean sent = true;
				if (message.hasBody()) {
					// sendPayload returns false only when a cancel arrives partway through the
					// body.
					sent = this.sendPayload(message.getBody(), os, observer);
				}
				
				// And if it all goes well read the response
				if (sent == true) {
					// The reply is read only after the whole body has gone out.
					response = this.readResponse(is);
				} else {
					// The payload send was cancelled part way.
					// TODO: this should be an error
					response = new TransferMessage();
					// A cancel yields a reply named "Cancelled" instead of null, so callers treat
					// it as not OK.
					response.setName("Cancelled");
				}
			}
			else {
				// This connection was cancelled! Throw a cancel before we started.
				response = new TransferMessage();
				response.setName("Cancelled");
			}

			Log.i(TAG, "Send complete: response name " + (response == null ? "<null>" : response.getName()));
		} catch (IOException e) {
			Log.e(TAG,"Sending Message ERROR: "+e);
            e.printStackTrace();
            networkFailed = true;
            if (observer != null) {
                observer.onError(TransferMessageObserver.Error.NetworkError);
            }
        } finally {
			// Make sure to close the socket
			StreamCloser.close(socket);

			// And notify any observers of our result
			if (observer != null) {
				// Any result other than an "OK" reply, including "Cancelled" or null, reaches the
				// observer as UserCancelledError, unless a NetworkError was already reported.
				if (response != null && "OK".equals(response.getName())) {
					observer.onFinished();
				} else if (!networkFailed) {
					// TODO: the observer should handle the error event
					observer.onError(TransferMessageObserver.Error.UserCancelledError);
				}
			}
		}
		
		// Reset our cancel flag
		cancelFlag = false;
		
		// And return the response
		return response;
	}
	
	/**
	 * Generate the header section from the message's headers and name.
	 */
	private String buildHeader(TransferMessage message) {
		final StringBuilder hsb = new StringBuilder();
		// A message "AudioClip" with header size=100 becomes "AudioClip\r\nsize:100\r\n\r\n".
		// Names and values must not contain CRLF, or the framing breaks.
		hsb.append(message.getName() + TERMINATOR);
		
		// add the remaining headers
		for( String header :  message.headers() ) {
			hsb.append(header + SEPARATOR + message.get(header) + TERMINATOR);
		}
		
		// the end of the header
		hsb.append(TERMINATOR);
		
		// return the string value
		return hsb.toString();
	}
	
	// TODO: look into using just output stream, instead of DataOutputStream to write
	private void sendHeader(String header, OutputStream os) throws IOException {
		DataOutputStream out = new DataOutputStream(os);
		// getBytes uses the platform default charset, which is UTF-8 on Android.
		out.write(header.getBytes());
	}
	
	public void cancelTransmission() {
		// Sets the flag and then closes the socket, so a blocked read or write throws at once.
		// send clears the flag again before it returns.
		Log.i(TAG, "cancelTransmission() called");
		// Set the cancel flag
		cancelFlag = true;
		// Hard kill the socket so it cancels any waiting data.
		StreamCloser.close(socket);
	}
	
	private boolean sendPayload(byte[] payload, OutputStream os, TransferMessageObserver observer) throws IOException {
		DataOutputStream out = new DataOutputStream(os);

        // A 2000-byte body goes out as 768, 768 and 464 bytes, with progress reports of 768, 1536
        // and 2000.
        final int payloadSize = 3 * 256;  // 768-byte chunks
		int remaining = payload.length;
		int sent = 0;
		boolean successfulSend = false;  // Did it complete
		
		// Continue until there are no more bytes to send
		for (;;) {
			// All bytes sent
			if (remaining <= 0) {
				// An empty payload ends here at once and counts as sent.
				successfulSend = true;
				break;
			}

		    // How many bytes will we send this pass
	        final int chunkSize = Math.min(payloadSize, remaining);
	        
	        // Send the bytes
	        out.write(payload, sent, chunkSize);
	        
	        // Keep track of totals
	        sent += chunkSize;
	        remaining -= chunkSize;
	        
	        // Update any observers
	        if(observer != null) {
	        	observer.onProgress(sent, payload.length);
	        }

			// Break out if needed - should do this in-stream.
			if (cancelFlag == true) {
				// Cancel is checked after each chunk, so one more chunk can go out after a cancel.
				break;
			}
		}
		
		// Update the OutputStream's internal buffer
		out.flush();
		// return whether successful
		return successfulSend;
	}
	
	private TransferMessage readResponse(InputStream is) throws IOException {
		// The reader may buffer bytes past the blank line, and those are dropped with it.
		BufferedReader in = new BufferedReader(new InputStreamReader(is));
		
		// header: name
		final TransferMessage message = new TransferMessage();
		if (cancelFlag == false) {
			// The first line is the reply name. It is null if the stream ends first.
			message.setName(in.readLine());
		}
		
		// read the headers
        String header = "";
        while( cancelFlag == false ) {
            header = in.readLine();
            if (header == null || header.length() == 0) {
                break;
            }
            int index = header.indexOf(SEPARATOR);
            // A line with no colon, or one that starts with a colon, also ends the headers. The
            // value keeps everything after the first colon, so "time:12:30" gives key "time" and
            // value "12:30".
            if (index <= 0) {
                break;
            }

	        // parse out the key/value pairs
	        String key = header.substring(0, index);
	        String value = header.substring(index + 1);
	        message.insert(key, value);
        }

        System.out.println("DEBUG: Connection#readResponse finished!");
		return message;
	}
}
