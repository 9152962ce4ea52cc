/*
 * Caches user, session and display settings from SharedPreferences in one injected singleton.
 * refresh loads the stored values into fields with defaults, and getters read those fields. Each
 * setter updates its field and calls persist, which rewrites all stored values in one commit; some
 * setters skip the write when the value is unchanged. The last error and the failed-login count
 * live only in memory, so both reset whenever a new instance is made.
 */
package edu.solnorex.constellation.infrastructure;

import android.content.SharedPreferences;

import com.google.inject.Inject;
import com.google.inject.Singleton;

@Singleton
public class ApplicationState {

    /**
     * Holds an editor only while persist or clearState runs; otherwise it is null.
     */
    protected SharedPreferences.Editor editor;
    protected SharedPreferences preferences;

    /**
     * recordInvalidLoginAttempt adds one per call, so after five calls
     * maximumInvalidLoginAttemptsReached returns true, since 5 >= 5.
     */
    private static final int MAXIMUM_INVALID_LOGIN_ATTEMPTS = 5;

    /**
     * persist writes every key here except PREF_UAGC_BANNER_SHOWN, and clearState removes the same
     * set minus STORAGE_MIGRATION_COMPLETED_KEY.
     */
    public static final String USERNAME_KEY = "username";
    public static final String AUTHORIZATION_CREDENTIALS_KEY = "authorizationCredentials";
    public static final String AUTH_TOKEN_KEY = "authToken";
    public static final String HIGHLIGHT_COLOR_KEY = "highlightColor";
    public static final String NOTE_COLOR_KEY = "noteColor";
    public static final String ISAPPINUSEFIRSTTIME_KEY = "appInUseFirstTime";
    public static final String USERID_KEY = "userId";
    public static final String EVENTCAPTURE_SESSION_KEY = "eventCaptureSession";
    public static final String EVENTCAPTURE_TIME_SESSION_END_KEY = "eventCaptureTimeSessionEnd";
    public static final String STORAGE_MIGRATION_COMPLETED_KEY = "storageMigrationCompleted";
    public static final String PREF_UAGC_BANNER_SHOWN = "pref_uagc_banner_shown";

    private String username;
    private String authorizationCredentials;
    private String authToken;
    private String noteColor;
    private String highlightColor;
    private String eventCaptureSession;
    private long eventCaptureTimeSessionEnd;
    private ConstellationError constellationError;
    private int invalidLoginAttempts;
    private long userId;
    private boolean isAppInUseFirstTime;
    private boolean storageMigrationCompleted;

    protected Encryption encryption;

    @Inject
    public ApplicationState(final SharedPreferences preferences, final Encryption encryption) {
        this.preferences = preferences;
        this.encryption = encryption;
        // The error is never read from preferences, so each new instance starts at NoError.
        refresh();
        this.constellationError = ConstellationError.NoError;
    }

    public void refresh() {
        // String defaults are empty, so a fresh install reads as not authenticated; the event
        // session defaults to null, the numbers to 0 and the first-use flag to true.
        username = preferences.getString(USERNAME_KEY, "");
        authorizationCredentials = preferences.getString(AUTHORIZATION_CREDENTIALS_KEY, "");
        authToken = preferences.getString(AUTH_TOKEN_KEY, "");
        isAppInUseFirstTime = preferences.getBoolean(ISAPPINUSEFIRSTTIME_KEY, true);
        // Colors are kept as rgba strings, and these defaults apply until setNoteColor or
        // setHighlightColor stores another value.
        noteColor =  preferences.getString(NOTE_COLOR_KEY, "rgba(255,230,138,1.0)");
        highlightColor = preferences.getString(HIGHLIGHT_COLOR_KEY, "rgba(254,255,160,1.0)");
        eventCaptureSession = preferences.getString(EVENTCAPTURE_SESSION_KEY, null);
        eventCaptureTimeSessionEnd = preferences.getLong(EVENTCAPTURE_TIME_SESSION_END_KEY, 0);
        storageMigrationCompleted = preferences.getBoolean(STORAGE_MIGRATION_COMPLETED_KEY, false);
        userId = preferences.getLong(USERID_KEY, 0);
    }

    public String getAuthToken() {
        return authToken;
    }

    /**
     * Sets auth token into Shared Preference.
     * @param authToken
     */
    public void setAuthToken(final String authToken) {
        // Writes only when the token differs, so passing the same string again does no disk work.
        if(this.authToken == null || !this.authToken.equals(authToken)) {

            this.authToken = authToken;

            persist();
        }
    }

    /**
     *
     * @return True if a general Constellation auth token has been acquired, otherwise false.
     */
    public boolean isAuthenticated() {
        // Both null and empty count as not signed in; after refresh the token is empty until one
        // is stored.
        return authToken != null && !authToken.isEmpty();
    }

    public String getNoteColor() {
        return noteColor;
    }

    public void setNoteColor(final String noteColor) {
        // The comparison ignores case, so a color differing only in letter case is neither stored
        // nor persisted.
        if(this.noteColor == null || !this.noteColor.equalsIgnoreCase(noteColor)) {
            this.noteColor = noteColor;
            persist();
        }
    }

    public String getHighlightColor() {
        return highlightColor;
    }

    public void setHighlightColor(final String highlightColor) {
        if(this.highlightColor == null || !this.highlightColor.equalsIgnoreCase(highlightColor)) {
            this.highlightColor = highlightColor;
            persist();
        }
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(final String username) {
        if(this.username == null || !this.username.equals(username)) {
            this.username = username;
            persist();
        }
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(final long userId) {
        // This setter, like the event-capture, first-use and migration setters, always persists,
        // even when the value is unchanged.
        this.userId = userId;
        persist();
    }

    public String getAuthorizationCredentials() {
        return authorizationCredentials;
    }

    public void setAuthorizationCredentials(final String authorizationCredentials) {
        if(this.authorizationCredentials == null || !this.authorizationCredentials.equals(authorizationCredentials)) {
            this.authorizationCredentials = authorizationCredentials;
            persist();
        }
    }

    public String getEventCaptureSession() {
        return eventCaptureSession;
    }

    public void setEventCaptureSession(final String eventCaptureSession) {
        this.eventCaptureSession = eventCaptureSession;
        persist();
    }

    public long getEventCaptureTimeSessionEnd() {
        return eventCaptureTimeSessionEnd;
    }

    public void setEventCaptureTimeSessionEnd(final long eventCaptureTimeSessionEnd) {
        this.eventCaptureTimeSessionEnd = eventCaptureTimeSessionEnd;
        persist();
    }

    /**
     * Sets both session values with a single commit instead of two.
     */
    public void setEventCaptureSession(final String eventCaptureSession, final long eventCaptureTimeSessionEnd) {
        this.eventCaptureSession = eventCaptureSession;
        this.eventCaptureTimeSessionEnd = eventCaptureTimeSessionEnd;
        persist();
    }

    public void setError(final ConstellationError constellationError) {
        // Kept in memory only; persist never stores it.
        this.constellationError = constellationError;
    }

    public ConstellationError getLastKnownError() {
        return constellationError;
    }

    public void clearError() {
        setError(ConstellationError.NoError);
    }

    public void recordInvalidLoginAttempt() {
        invalidLoginAttempts++;
    }

    public void resetInvalidLoginAttemptsCounter() {
        invalidLoginAttempts = 0;
    }

    public boolean maximumInvalidLoginAttemptsReached() {
        return invalidLoginAttempts >= MAXIMUM_INVALID_LOGIN_ATTEMPTS;
    }

    public boolean isAppInUseFirstTime() {
        return isAppInUseFirstTime;
    }

    public void setIsAppInUseFirstTime(boolean isAppInUseFirstTime) {
        this.isAppInUseFirstTime = isAppInUseFirstTime;
        persist();
    }

    public boolean isStorageMigrationCompleted() {
        return storageMigrationCompleted;
    }

    public void setStorageMigrationCompleted(final boolean storageMigrationCompleted) {
        this.storageMigrationCompleted = storageMigrationCompleted;
        persist();
    }

    private void persist() {
        // Every cached value is written, not just the changed one, so a value another writer put
        // in preferences since the last refresh is replaced by this instance's copy.
        editor = preferences.edit();
        editor.putBoolean(ISAPPINUSEFIRSTTIME_KEY, isAppInUseFirstTime());
        editor.putString(USERNAME_KEY, getUsername());
        editor.putString(AUTHORIZATION_CREDENTIALS_KEY, getAuthorizationCredentials());
        editor.putString(AUTH_TOKEN_KEY, getAuthToken());
        editor.putString(NOTE_COLOR_KEY, getNoteColor());
        editor.putString(HIGHLIGHT_COLOR_KEY, getHighlightColor());
        editor.putLong(USERID_KEY, getUserId());
        editor.putString(EVENTCAPTURE_SESSION_KEY, eventCaptureSession);
        editor.putLong(EVENTCAPTURE_TIME_SESSION_END_KEY, eventCaptureTimeSessionEnd);
        editor.putBoolean(STORAGE_MIGRATION_COMPLETED_KEY, storageMigrationCompleted);
        // commit writes synchronously on the calling thread, and its success result is ignored.
        editor.commit();
        editor = null;
    }

    /**
     * Removes the stored values, then refresh puts the fields back to their defaults; the storage
     * migration flag stays stored and is reloaded unchanged.
     */
    public void clearState() {
        editor = preferences.edit();
        editor.remove(ISAPPINUSEFIRSTTIME_KEY);
        editor.remove(USERNAME_KEY);
        editor.remove(AUTHORIZATION_CREDENTIALS_KEY);
        editor.remove(AUTH_TOKEN_KEY);
        editor.remove(NOTE_COLOR_KEY);
        editor.remove(HIGHLIGHT_COLOR_KEY);
        editor.remove(USERID_KEY);
        editor.remove(EVENTCAPTURE_SESSION_KEY);
        editor.remove(EVENTCAPTURE_TIME_SESSION_END_KEY);
        editor.commit();
        editor = null;
        refresh();
    }
}
