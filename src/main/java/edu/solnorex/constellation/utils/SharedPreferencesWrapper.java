/*
 * Reads go straight to SharedPreferences, while writes collect in one lazily created editor until
 * commit writes them in a single batch.
 */
package edu.solnorex.constellation.utils;

import android.content.SharedPreferences;

import com.google.inject.Inject;

/**
 * Plain string settings, such as bookmarks (keyed by book code) and saved search terms. Puts are
 * kept until commit writes them.
 */
public class SharedPreferencesWrapper {
    private final SharedPreferences preferences;
    /**
     * Null while no writes are pending. Pending puts are not visible to getString until commit.
     */
    private SharedPreferences.Editor editor;

    @Inject
    public SharedPreferencesWrapper(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        if (editor == null) {
            editor = preferences.edit();
        }
        editor.putString(key, value);
    }

    public void commit() {
        if (editor != null) {
            // Writes synchronously. Clearing the editor makes the next put start a fresh batch,
            // and commit with no pending puts does nothing.
            editor.commit();
            editor = null;
        }
    }
}
