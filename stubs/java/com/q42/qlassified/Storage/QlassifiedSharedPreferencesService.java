// Replacement for com.q42.qlassified, which no registry serves: keeps Qlassified's encrypted
// strings in the private SharedPreferences of the given name.
package com.q42.qlassified.Storage;

import android.content.Context;
import android.content.SharedPreferences;

public class QlassifiedSharedPreferencesService {
    private final SharedPreferences preferences;

    public QlassifiedSharedPreferencesService(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public boolean put(String key, String encryptedValue) {
        return preferences.edit().putString(key, encryptedValue).commit();
    }

    public String get(String key) {
        return preferences.getString(key, null);
    }
}
