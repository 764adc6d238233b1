package galdeto.asign.client.transfer;

import android.content.Context;

import galdeto.asign.client.audio.AudioSpec;
import galdeto.asign.client.entity.variants.AudioEntity;
import galdeto.asign.client.media.FileManager;
import galdeto.asign.client.util.StreamCloser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Builds the "AudioClip" upload for an audio entity. The request ID and clip range come from the
 * first transfer-details entry.
 */
public class AudioTransfer extends BaseTransfer {
	private boolean mFFMPEGInitialized = false;

	//--
	// [IMPLEMENTATION]
	//--

	public AudioTransfer(Context context, AudioEntity entity, Credentials credentials, TransferDetails details) {
		super(context, entity, credentials, details);
		this.initializeFFMPEG();
	}

	public AudioTransfer(Context context, AudioEntity entity, Credentials credentials, ArrayList<TransferDetails> detailsList) {
		super(context, entity, credentials, detailsList);
		this.initializeFFMPEG();
	}
	
	/**
	 * Select out of the entity and the transfer-details just those
	 * elements that should be bundled together into the upload.
	 */
	@Override
	protected ArrayList<TransferMessage> prepareMessage() {
		AudioEntity entity = (AudioEntity) mEntity;
		final ArrayList<TransferMessage> messages = new ArrayList<TransferMessage>();

		// placeholder body, the clip bytes are not read yet
		byte[] bytes = new byte[100];

        InputStream fis = null;
		try {
			FileManager.EncryptedFile ef = mFileManager.getEntityFile(mEntity);
			// A missing or unreadable file throws here. The method then returns null, and the
			// transfer reports failure.
			fis = ef.openForReading();

            // Only the first details entry is read, and its meta must parse as an AudioSpec. An
            // empty list throws.
            AudioSpec spec = AudioSpec.fromJSON(mDetailsList.get(0).getMeta());

			TransferMessage message = createBaseMessage("AudioClip");

			message.insertInt("request", mDetailsList.get(0).getRequestID());
			// The size header must equal the body length, because the receiver learns from it how
			// many bytes follow.
			message.insertInt("size", bytes.length);
			message.insertInt("start", spec.getStartTime());
			message.insertInt("end", spec.getEndTime());
			message.insert("hash", entity.getSignature());

			message.setBody(bytes);
			// the message is built but not added, so the returned list stays empty

		} catch (IOException e) {
			return null;
		} finally {
			// Make sure to close the file (input stream)
			StreamCloser.close(fis);
		}

		return messages;
	}
	
	//--
	// [HELPER]
	//--
	private void initializeFFMPEG() {
	}
	
	public AudioEntity getAudio() {
		return (AudioEntity) this.mEntity;
	}
}
