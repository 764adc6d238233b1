/*
 * Turns a stored encrypted audio clip and its capture metadata into an AudioEntity and saves it in
 * the observation database. The hash comes from the metadata when present; otherwise it is
 * computed by reading the encrypted file through openForReading. Every other field is copied from
 * the metadata. Unlike the photo and video importers, it does no duplicate-hash check and sends no
 * import broadcast.
 */
package galdeto.asign.client.importer;

import android.content.Context;
import android.util.Base64;

import galdeto.asign.client.audio.AudioClipRecorder;
import galdeto.asign.client.database.ObservationDatabase;
import galdeto.asign.client.entity.variants.AudioEntity;
import galdeto.asign.client.media.FileManager;
import galdeto.asign.client.util.AudioClipMetaData;
import galdeto.asign.client.util.Hash;
import galdeto.asign.client.util.StreamCloser;

import java.io.IOException;
import java.io.InputStream;

public class AudioClipImporter {
	private ObservationDatabase mRepository;
	private Context mContext;

	public AudioClipImporter(Context context, ObservationDatabase repository) {
		mContext = context;
		mRepository = repository;
	}

	public AudioEntity importAudioClip(FileManager.EncryptedFile encryptedFile, AudioClipMetaData mdata) {
		// First, inspect mdata
		String hash = "";
		// If hashing the file throws an IOException, the method returns null and stores nothing;
		// the stream is closed in either case.
		if (mdata.hasHash()) {
			hash = mdata.getHash();
		} else {
			InputStream stream = null;
			try {
				stream = encryptedFile.openForReading();
				hash = Hash.hashStream(stream);
			} catch (IOException e) {
				return null;
			} finally {
				StreamCloser.close(stream);
			}
		}
		AudioEntity audio = new AudioEntity();
		audio.setFileName(encryptedFile.getName());
		audio.setHash(hash);
		audio.setFileSize(mdata.getSize());
		audio.setCreated(mdata.getCaptureTime());
		audio.setSampleRate(mdata.getSampleRate());
		audio.setCodec(mdata.getCodec());
		audio.setLength(AudioClipRecorder.getDurationMS(mdata.getSize(), mdata.getSampleRate(), 16));
		audio.setFieldThumbnail(Base64.encodeToString(mdata.getThumbnail(), Base64.DEFAULT));
		if (mdata.hasLocation()) {
			audio.setLocation(mdata.getLocation());
		}
		mRepository.store(audio);
		return audio;
	}
}
