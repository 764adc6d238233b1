package galdeto.asign.client.crypto;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.q42.qlassified.Qlassified;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Random;

import org.spongycastle.crypto.BufferedBlockCipher;
import org.spongycastle.crypto.engines.AESFastEngine;
import org.spongycastle.crypto.io.CipherInputStream;
import org.spongycastle.crypto.io.CipherOutputStream;
import org.spongycastle.crypto.paddings.PKCS7Padding;
import org.spongycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;

import timber.log.Timber;

/**
 * Provides an Encrypted InputStream and Encrypted OutputStream as well as a key
 * which encrypts all the data. The key is persisted
 * in the {@link Qlassified} key store. The data can be read using the
 * CryptoFactory again as it will load the encryption key. The factory needs to
 * be given a context to migrate a key still stored in the SharedPreferences.
 * 
 */
public class CryptoFactory {
	// lengths in bytes
	private static final int KEY_SIZE_128 = 16;
	private static final int KEY_SIZE_192 = 24;
	private static final int KEY_SIZE_256 = 32;
	private static final String PREF_KEY = "galdeto.asign.crypto.key";
	private Random mRandom;

	public CryptoFactory(final Context context) {
		migrateFromPrefsIfNeeded(context);
		mRandom = new SecureRandom();
	}

	/**
	 * If our encryption key is still in the shared preferences (old version plaintext storage!)
	 * save it to the Qlassified keystore and remove it from the shared preferences.
	 * This code is only for migration, don't use shared prefs for the key anymore!
	 *
	 * @param context used to read the default shared preferences
	 */
	private void migrateFromPrefsIfNeeded(final Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs.contains(PREF_KEY)) {
			Timber.d("Permanently moving file crypto key into keystore!");
			Qlassified.Service.put(PREF_KEY, prefs.getString(PREF_KEY, ""));
			prefs.edit().remove(PREF_KEY).apply();
		}
	}

	private boolean hasKey() {
		String key = Qlassified.Service.getString(PREF_KEY);
		return key != null && key.length() > 0;
	}

	private void generateAndSaveKey() {
		byte[] key = new byte[KEY_SIZE_128];
		mRandom.nextBytes(key);
		// save the key somewhere safe
		String keyStr = Base64.encodeToString(key, Base64.DEFAULT);
		Qlassified.Service.put(PREF_KEY, keyStr);
	}

	private byte[] getKeyFromKeyStore() {
		if (!hasKey()) {
			generateAndSaveKey();
		}

		return Base64.decode(Qlassified.Service.getString(PREF_KEY),
				Base64.DEFAULT);
	}

	private BufferedBlockCipher getCipher(boolean isEncrypted) {
		AESFastEngine engine = new AESFastEngine();
		PKCS7Padding padding = new PKCS7Padding();
		PaddedBufferedBlockCipher result = new PaddedBufferedBlockCipher(
				engine, padding);
		KeyParameter keyParam = new KeyParameter(getKeyFromKeyStore());
		result.init(isEncrypted, keyParam);
		return result;
	}

	/**
	 * Wrap the given input stream in a decrypting stream that uses the key from
	 * the keystore.
	 * 
	 * @param in
	 *            the underlying input stream that contains encrypted data.
	 * @return a new inputstream that decrypts to reveal the data.
	 */
	public InputStream wrapInputStream(InputStream in) {
		return new CipherInputStream(in, getCipher(false));
	}

	/**
	 * Wrap the given output stream in an encrypting stream that uses the key
	 * from the keystore.
	 * 
	 * @param out
	 *            the output stream to write the encrypted data to.
	 * @return an output stream that encrypts all data written to it.
	 */
	public OutputStream wrapOutputStream(OutputStream out) {
		return new CipherOutputStream(out, getCipher(true));
	}

}
