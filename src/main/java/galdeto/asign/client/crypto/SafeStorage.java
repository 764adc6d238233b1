package galdeto.asign.client.crypto;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.annotation.NonNull;
import android.util.Base64;

import com.drew.lang.annotations.Nullable;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import timber.log.Timber;

public class SafeStorage {
    private static final String MAGIC_SIMPLE_KEY_PREFIX = "sImPlE8240572%420SDF1823$*9232BF3_";
    private static final String MAGIC_IV_KEY_PREFIX = "iVkEyPrEfIx2083592832@#%%2378390_";

    private static SafeStorage instance;

    private SharedPreferences prefs;

    @NonNull
    public static SafeStorage getInstance(@NonNull Context context) {
        if (instance == null) {
            instance = new SafeStorage(context);
        }

        return instance;
    }

    @Nullable
    public static SafeStorage getInstance() {
        if (instance == null) {
            Timber.e("SafeStorage isn't yet initialised, you can't call getInstance() without context yet!");
            return null;
        }
        return instance;
    }

    private SafeStorage(@NonNull Context context) {
        Timber.i("Setting up KeyStore service now");
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Stores a string in the default shared preferences.
     *
     * @param key   the pref which you want to store
     * @param value the value to store in prefs
     */
    private void setPreference(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    /**
     * Reads a string from the default shared preferences.
     *
     * @param key the pref to retrieve
     * @return the pref value, or null if it isn't stored
     */
    private String getPreference(String key) {
        return prefs.getString(key, null);
    }

    /**
     * Encrypts the data with a keystore key on Android 23+, otherwise stores it plain.
     *
     * @param key   a key to remember this piece of securely stored data
     * @param value some data you want to store securely
     */
    public void storeString(String key, String value) {
        boolean stored = false;
        /* Store in prefs (version dependent encryption!) */
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            EnCryptor encryptor = new EnCryptor();
            try {
                final byte[] encryptedKeyB64 = encryptor.encryptText(key, value);
                Timber.d("Storing encrypted data to prefs for Android version >= 23");
                setPreference(key, Base64.encodeToString(encryptedKeyB64, Base64.DEFAULT));
                setPreference(MAGIC_IV_KEY_PREFIX + key, Base64.encodeToString(encryptor.getIv(), Base64.DEFAULT));
                prefs.edit().remove(MAGIC_SIMPLE_KEY_PREFIX + key).apply();
                stored = true;
            } catch (UnrecoverableEntryException | IllegalBlockSizeException | BadPaddingException |
                    SignatureException | InvalidAlgorithmParameterException | IOException |
                    InvalidKeyException | NoSuchPaddingException | NoSuchProviderException |
                    KeyStoreException | NoSuchAlgorithmException e) {
                Timber.w("Exception encrypting data. Will store plain to keystore");
                e.printStackTrace();
            }
        }

        if (!stored) {
            Timber.d("Storing data straight to prefs for older Android version < 23");
            setPreference(MAGIC_SIMPLE_KEY_PREFIX + key, value);
        }
    }

    /**
     * Encrypts the data with a keystore key on Android 23+, otherwise stores it plain.
     *
     * @param key   a key to remember this piece of securely stored data
     * @param value some data you want to store securely
     */
    public void storeByteArray(String key, byte[] value) {
        boolean stored = false;
        /* Store in prefs (version dependent encryption!) */
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            EnCryptor encryptor = new EnCryptor();
            try {
                final byte[] encryptedKeyB64 = encryptor.encryptByteArray(key, value);
                Timber.d("Storing encrypted data to prefs for Android version >= 23");
                setPreference(key, Base64.encodeToString(encryptedKeyB64, Base64.DEFAULT));
                setPreference(MAGIC_IV_KEY_PREFIX + key, Base64.encodeToString(encryptor.getIv(), Base64.DEFAULT));
                prefs.edit().remove(MAGIC_SIMPLE_KEY_PREFIX + key).apply();
                stored = true;
            } catch (UnrecoverableEntryException | IllegalBlockSizeException | BadPaddingException |
                    SignatureException | InvalidAlgorithmParameterException | IOException |
                    InvalidKeyException | NoSuchPaddingException | NoSuchProviderException |
                    KeyStoreException | NoSuchAlgorithmException e) {
                Timber.w("Exception encrypting data. Will store plain to keystore");
                e.printStackTrace();
            }
        }

        if (!stored) {
            Timber.d("Storing data straight to prefs for older Android version < 23");
            setPreference(MAGIC_SIMPLE_KEY_PREFIX + key, Base64.encodeToString(value, Base64.DEFAULT));
        }
    }

    /**
     * @param key the key to your previously stored secret data
     * @return the decrypted String, or null if nothing is stored under this name,
     * or if the decryption failed.
     */
    @Nullable
    public String retrieveString(String key) {
        String secret = null;

        final String simplePref = getPreference(MAGIC_SIMPLE_KEY_PREFIX + key);
        if (simplePref != null) {
            secret = simplePref;
        } else if (android.os.Build.VERSION.SDK_INT >= 23) {
            final String encodedBase64 = getPreference(key);
            final String ivBase64 = getPreference(MAGIC_IV_KEY_PREFIX + key);
            if (encodedBase64 != null && ivBase64 != null) {
                try {
                    DeCryptor decryptor = new DeCryptor();
                    secret = decryptor.decryptDataString(key, Base64.decode(encodedBase64, Base64.DEFAULT),
                            Base64.decode(ivBase64, Base64.DEFAULT));
                } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException |
                        InvalidKeyException | UnrecoverableEntryException | InvalidAlgorithmParameterException |
                        BadPaddingException | NoSuchPaddingException | IllegalBlockSizeException |
                        NoSuchProviderException e) {
                    Timber.e("Failed to decrypt stored encrypted data for key %s", key);
                    e.printStackTrace();
                }
            }
        }

        if (secret != null && secret.length() == 0) {
            secret = null;
        }

        return secret;
    }

    /**
     * @param key the key to your previously stored secret data
     * @return the decrypted byte[], or null if nothing is stored under this name,
     * or if the decryption failed.
     */
    public byte[] retrieveByteArray(String key) {
        byte[] secret = null;

        final String simplePref = getPreference(MAGIC_SIMPLE_KEY_PREFIX + key);
        if (simplePref != null) {
            secret = Base64.decode(simplePref, Base64.DEFAULT);
            Timber.d("Retrieved data straight from prefs for older Android version < 23");
        } else if (android.os.Build.VERSION.SDK_INT >= 23) {
            final String encodedBase64 = getPreference(key);
            final String ivBase64 = getPreference(MAGIC_IV_KEY_PREFIX + key);
            if (encodedBase64 != null && ivBase64 != null) {
                try {
                    DeCryptor decryptor = new DeCryptor();
                    secret = decryptor.decryptDataBytes(key, Base64.decode(encodedBase64, Base64.DEFAULT),
                            Base64.decode(ivBase64, Base64.DEFAULT));
                } catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | IOException |
                        InvalidKeyException | UnrecoverableEntryException | InvalidAlgorithmParameterException |
                        BadPaddingException | NoSuchPaddingException | IllegalBlockSizeException |
                        NoSuchProviderException e) {
                    Timber.e("Failed to decrypt stored encrypted data for key %s", key);
                    e.printStackTrace();
                }
            }
        }

        if (secret != null && secret.length == 0) {
            secret = null;
        }

        return secret;
    }

    public boolean removeValue(String key) {
        boolean removedValue = false;
        final String simplePref = getPreference(MAGIC_SIMPLE_KEY_PREFIX + key);
        //If String value stored normally, remove it from shared prefs
        if (simplePref != null && simplePref.length() > 0) {
            prefs.edit().remove(MAGIC_SIMPLE_KEY_PREFIX + key).apply();
            removedValue = true;
        }

        //If encrypted value stored, remove it from shared prefs
        final String encodedBase64 = getPreference(key);
        if (encodedBase64 != null && encodedBase64.length() > 0) {
            prefs.edit().remove(key).apply();
            prefs.edit().remove(MAGIC_IV_KEY_PREFIX + key).apply();
            removedValue = true;
        }

        return removedValue;
    }

    /**
     * ******************************************************************************************
     * ENCRYPT THE VALUE WITH A KEY FROM THE ANDROID KEYSTORE
     * *******************************************************************************************
     */

    @TargetApi(Build.VERSION_CODES.M)
    class EnCryptor {

        private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
        private static final String TRANSFORMATION = "AES/GCM/NoPadding";

        private byte[] iv;
        private byte[] encryption;

        /**
         * Inits the secret key in android keystore (AES/GCM/NoPadding for GCM) under the given keyName
         * and encrypts the text with it
         *
         * @param keyName   the keyname to reference this secure storage from now on
         * @param textToEncrypt text to encrypt (makes coding easier for strings!)
         * @return the encrypted text as byte[]
         */
        byte[] encryptText(final String keyName, final String textToEncrypt)
                throws UnrecoverableEntryException, NoSuchAlgorithmException, KeyStoreException,
                NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, IOException,
                InvalidAlgorithmParameterException, SignatureException, BadPaddingException,
                IllegalBlockSizeException {

            final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(keyName));

            iv = cipher.getIV();
            encryption = cipher.doFinal(textToEncrypt.getBytes("UTF-8"));
            return encryption;
        }

        byte[] encryptByteArray(final String keyName, final byte[] value)
                throws UnrecoverableEntryException, NoSuchAlgorithmException, KeyStoreException,
                NoSuchProviderException, NoSuchPaddingException, InvalidKeyException, IOException,
                InvalidAlgorithmParameterException, SignatureException, BadPaddingException,
                IllegalBlockSizeException {

            final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(keyName));

            iv = cipher.getIV();
            encryption = cipher.doFinal(value);
            return encryption;
        }

        /* Generates a new AES/GCM key in the Android keystore under the given alias */
        @NonNull
        private SecretKey getSecretKey(final String keyName) throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
            keyGenerator.init(new KeyGenParameterSpec.Builder(keyName,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            return keyGenerator.generateKey();
        }

        byte[] getEncryption() {
            return encryption;
        }

        byte[] getIv() {
            return iv;
        }
    }

    /**
     * ******************************************************************************************
     * TO DECRYPT THE SECRET FROM THE SHARED PREFERENCES USING THE SAME ALIAS USED TO ENCRYPT
     * *******************************************************************************************
     */

    class DeCryptor {

        private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
        private static final String TRANSFORMATION = "AES/GCM/NoPadding";
        private KeyStore keyStore;

        DeCryptor() throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
            initKeyStore();
        }

        /* We use android keystore, which is android version dependent */
        @TargetApi(Build.VERSION_CODES.M)
        private void initKeyStore() throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
        }

        @TargetApi(Build.VERSION_CODES.M)
        String decryptDataString(final String keyName, final byte[] encryptedString, final byte[] ivBytes)
                throws UnrecoverableEntryException, NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException,
                NoSuchPaddingException, InvalidKeyException, IOException, BadPaddingException,
                IllegalBlockSizeException, InvalidAlgorithmParameterException {

            final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            final GCMParameterSpec spec = new GCMParameterSpec(128, ivBytes);
            cipher.init(Cipher.DECRYPT_MODE, getSecretKey(keyName), spec);
            return new String(cipher.doFinal(encryptedString), "UTF-8");
        }

        byte[] decryptDataBytes(final String keyName, final byte[] encryptedBytes, final byte[] ivBytes)
                throws UnrecoverableEntryException, NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException,
                NoSuchPaddingException, InvalidKeyException, IOException, BadPaddingException,
                IllegalBlockSizeException, InvalidAlgorithmParameterException {

            final Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            final GCMParameterSpec spec = new GCMParameterSpec(128, ivBytes);
            cipher.init(Cipher.DECRYPT_MODE, getSecretKey(keyName), spec);
            return cipher.doFinal(encryptedBytes);
        }

        private SecretKey getSecretKey(final String keyName) throws NoSuchAlgorithmException, UnrecoverableEntryException, KeyStoreException {
            final KeyStore.Entry entry = keyStore.getEntry(keyName, null);
            if (entry == null) {
                throw new UnrecoverableEntryException("No keystore entry for alias " + keyName);
            }
            return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        }
    }
}
