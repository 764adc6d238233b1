package galdeto.asign.client.transfer;

import android.content.Context;
import android.util.Log;

import galdeto.asign.client.UserPreferences;
import galdeto.asign.client.entity.Entity;
import galdeto.asign.client.entity.variants.AudioEntity;
import galdeto.asign.client.entity.variants.PhotoEntity;
import galdeto.asign.client.media.FileManager;
import galdeto.asign.client.util.StreamCloser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Subclasses turn the entity and its transfer details into messages. This class owns the
 * connection and judges each reply: only a reply named "OK" counts as success.
 */
public abstract class BaseTransfer {

	//--
	// [PROPERTIES]
	//--
	protected Context				mContext;
	protected Entity				mEntity = null;
	protected ArrayList<TransferDetails> mDetailsList = new ArrayList<TransferDetails>();
	protected Credentials			mCredentials;
	protected FileManager 			mFileManager;
	protected Connection			_connection;
	private volatile boolean		mCancelled = false;
	
	//--
	// [IMPLEMENTATION]
	//--
	/**
	 * Constructor.
	 * @param credentials - Our user credentials.
	 */
	public BaseTransfer(Context context, Entity entity, Credentials credentials, TransferDetails details) {
		mContext = context;
		mEntity = entity;
		mCredentials = credentials;
		mDetailsList.add(details);
		mFileManager = FileManager.getInstance(mContext);
	}

	public BaseTransfer(Context context, Entity entity, Credentials credentials, ArrayList<TransferDetails> detailsList) {
		mContext = context;
		mEntity = entity;
		mCredentials = credentials;
		// The caller's list is kept as given, so changes the caller makes later show up here.
		mDetailsList = detailsList;
		mFileManager = FileManager.getInstance(mContext);
	}
	/**
	 * Get the transfer matching the entity type, or null if there is none.
	 */
	public static BaseTransfer getTransfer(Context context, Entity entity, Credentials credentials, ArrayList<TransferDetails> details) {
		// Photo is checked before audio. Any other entity type gives null, so callers must check.
		if (entity instanceof PhotoEntity)
			return new PhotoTransfer(context, (PhotoEntity) entity, credentials, details);
		else if (entity instanceof AudioEntity)
			return new AudioTransfer(context, (AudioEntity) entity, credentials, details);
		
		return null;
	}
	
	public Entity getEntity() {
		return mEntity;
	}
	
	public TransferDetails getDetails() {
		// Throws if the details list is empty.
		return mDetailsList.get(0);
	}
	
	/** Very strongly cancels the transmission - 
	 * do not call this unless you want the connection nuked dead. */
	public void cancelTransmission() {
		Log.d("ASIGN","Transfer cancelled!");
		mCancelled = true;
		// _connection stays null until execute or executeMultiple runs, so a cancel before then
		// does nothing.
		if (_connection != null) {
			_connection.cancelTransmission();
		}
	}
	
	public boolean execute(Endpoint into, TransferMessageObserver observer) {
		// Setup the transfer connection
		_connection = new Connection(into.getHost(), into.getPort());

		// allow our subclass to prepare it's "messages" for sending
		final ArrayList<TransferMessage> messages = this.prepareMessage();
		// This path needs exactly one message. Zero or several return false before any send.
		if (messages == null || messages.size() != 1) {
			return false;
		}
		
		// Send our message (using the selected message observer)
		// TODO: maybe this function could return a custom object rather than message?
		final TransferMessage response = _connection.send(messages.get(0), observer);
		boolean success = false;

		// Set success
		if (response != null) {
			final String name = response.getName();
			success = "OK".equals(name);
		} else Log.e("ASIGN","Got null response during transfer (offline?)");
		
		// And return
		return success;
	}
	
	public boolean[] executeMultiple(Endpoint into, TransferMessageObserver observer) {
		// Setup the transfer connection
		mCancelled = false;
		_connection = new Connection(into.getHost(), into.getPort());

		// allow our subclass to prepare it's "messages" for sending
		final ArrayList<TransferMessage> messages = this.prepareMessage();
		// One slot per details entry. Messages beyond that count are still sent but their results
		// are dropped, and slots with no message stay false.
		boolean[] success = new boolean[mDetailsList.size()];
		if (messages == null || messages.size() == 0) {
			// Null here means nothing was sent, which differs from an array of all false.
			return null;
		}

		// Send our messages (using the selected message observer)
		int i = 0;
		for (TransferMessage message : messages) {
			if (mCancelled) {
				break;
			}
			Log.i("ASIGN", "Sending ROI number " + (i+1) + " of " + messages.size());
			TransferMessage response = _connection.send(message, observer);

			// Set success
			if (i < success.length) {
				if (response != null) {
					success[i] = "OK".equals(response.getName());
				}
				else success[i] = false;
			}

			i++;
		}

		// And return
		return success;
	}


	/** Returns the UserPreferences initialised with our context, for use in child classes */
	protected UserPreferences getUserPreferences() {
		return UserPreferences.init(mContext);
	}
	
	protected TransferMessage createBaseMessage(final String type) {
		final TransferMessage msg = new TransferMessage(type);
		msg.setAuth(mCredentials.getUsername(), mCredentials.getPassword(true));
		return msg;
	}
	
	protected byte[] readEncryptedFileIntoArray() {
        FileManager.EncryptedFile ef = mFileManager.getEntityFile(mEntity);
		// I found no way to get the number of bytes in the encrypted file,
		// therefore - use this hack of writing to a separate array
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        InputStream fis = null;
		try {
			fis = ef.openForReading();
            byte[] buffer = new byte[4096];
            boolean done = false;
            // Reads in 4096-byte blocks until read returns -1. A 10,000-byte file takes reads of
            // 4096, 4096 and 1808.
            while(true != done) {
            	int num = fis.read(buffer);
            	if(-1 == num) {
            		done = true;
            	}
            	else {
            		baos.write(buffer, 0, num);
            	}
            }
        } catch (IOException e) {
			// An IOException gives null, never partial data.
			return null;
		} finally {
			// Make sure to close the file (input stream)
			StreamCloser.close(fis);
		}
        // return an array of the data
        return baos.toByteArray();
	}
	
	/**
	 * Select out of the entity and the transfer-details just those
	 * elements that should be bundled together into the upload. 
	 */
	protected abstract ArrayList<TransferMessage> prepareMessage();
}
