// Replacement for com.q42.qlassified, which no registry serves: a store of secret strings.
// Values are encrypted with AES-GCM (javax.crypto) before they reach the storage service; the
// AES key is made once and kept in the app's no-backup files, so values survive a restart.
package com.q42.qlassified;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.q42.qlassified.Storage.QlassifiedSharedPreferencesService;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Qlassified {
    private static final String TAG = "Qlassified";
    private static final String KEY_FILE = "qlassified.key";
    private static final int KEY_BYTES = 16;
    private static final int IV_BYTES = 12;
    private static final int TAG_BITS = 128;

    /** The shared store: start it, give it a storage service, then put and get. */
    public static final Qlassified Service = new Qlassified();

    private final SecureRandom random = new SecureRandom();
    private SecretKey key;
    private QlassifiedSharedPreferencesService storage;

    private Qlassified() {
    }

    /** Loads the key kept for this app, making and keeping one the first time. */
    public synchronized void start(Context context) {
        File file = new File(context.getNoBackupFilesDir(), KEY_FILE);
        byte[] raw = new byte[KEY_BYTES];
        try {
            if (file.length() == KEY_BYTES) {
                try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                    in.readFully(raw);
                }
            } else {
                random.nextBytes(raw);
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(raw);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Can't keep the Qlassified key", e);
        }
        key = new SecretKeySpec(raw, "AES");
    }

    public synchronized void setStorageService(QlassifiedSharedPreferencesService storage) {
        this.storage = storage;
    }

    /** Encrypts and stores the value; returns false if it could not be stored. */
    public synchronized boolean put(String name, String value) {
        if (key == null || storage == null) {
            Log.e(TAG, "put before start and setStorageService");
            return false;
        }
        try {
            byte[] iv = new byte[IV_BYTES];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            byte[] sealed = cipher.doFinal(value.getBytes("UTF-8"));
            byte[] stored = new byte[IV_BYTES + sealed.length];
            System.arraycopy(iv, 0, stored, 0, IV_BYTES);
            System.arraycopy(sealed, 0, stored, IV_BYTES, sealed.length);
            return storage.put(name, Base64.encodeToString(stored, Base64.NO_WRAP));
        } catch (GeneralSecurityException | IOException e) {
            Log.e(TAG, "Can't encrypt " + name, e);
            return false;
        }
    }

    /** The value stored under name, or null when there is none or it can't be decrypted. */
    public synchronized String getString(String name) {
        if (key == null || storage == null) {
            Log.e(TAG, "getString before start and setStorageService");
            return null;
        }
        String stored = storage.get(name);
        if (stored == null) {
            return null;
        }
        try {
            byte[] bytes = Base64.decode(stored, Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, bytes, 0, IV_BYTES));
            return new String(cipher.doFinal(bytes, IV_BYTES, bytes.length - IV_BYTES), "UTF-8");
        } catch (GeneralSecurityException | IOException | IllegalArgumentException e) {
            Log.e(TAG, "Can't decrypt " + name, e);
            return null;
        }
    }
}
