/*
 * Wraps one private SharedPreferences file with a getter and setter per key, each write saved
 * through apply(). String getters give an empty string and the announcement time 0 for a key never
 * written. isRegistered depends only on the phone, and logout removes just the login flag and user
 * id, so the device still counts as registered afterwards. Read announcement ids are kept as one
 * string set, copied on each read and rewritten whole on each add.
 */
package com.velnevex.app.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The signed-in member as this device remembers it, kept in SharedPreferences. Logging out ends the
 * session (login flag and user id) but keeps the nickname and phone, so the login form can prefill
 * the last phone.
 */
public class UserPreferences {
    private static final String PREFS_NAME = "user_prefs";
    private static final String KEY_LOGGED_IN = "logged_in";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_NICKNAME = "nickname";
    private static final String KEY_PHONE = "phone";
    private static final String KEY_LAST_VIEW_ANNOUNCEMENT = "last_view_announcement_time";
    private static final String KEY_READ_ANNOUNCEMENTS = "read_announcement_ids";

    private final SharedPreferences prefs;

    public UserPreferences(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean isLoggedIn() {
        return prefs.getBoolean(KEY_LOGGED_IN, false);
    }

    public void setLoggedIn(boolean loggedIn) {
        prefs.edit().putBoolean(KEY_LOGGED_IN, loggedIn).apply();
    }

    public String getUserId() {
        return prefs.getString(KEY_USER_ID, "");
    }

    public void setUserId(String userId) {
        prefs.edit().putString(KEY_USER_ID, userId).apply();
    }

    public String getNickname() {
        return prefs.getString(KEY_NICKNAME, "");
    }

    public String getPhone() {
        return prefs.getString(KEY_PHONE, "");
    }

    /** Remembers who registered or logged in on this device. */
    public void register(String nickname, String phone) {
        prefs.edit().putString(KEY_NICKNAME, nickname).putString(KEY_PHONE, phone).apply();
    }

    public boolean isRegistered() {
        return !getPhone().isEmpty();
    }

    public void updateNickname(String nickname) {
        prefs.edit().putString(KEY_NICKNAME, nickname).apply();
    }

    public void updatePhone(String phone) {
        prefs.edit().putString(KEY_PHONE, phone).apply();
    }

    public void logout() {
        // Removing the keys rather than writing false makes isLoggedIn fall back to its default
        // false.
        prefs.edit().remove(KEY_LOGGED_IN).remove(KEY_USER_ID).apply();
    }

    public long getLastViewAnnouncementTime() {
        return prefs.getLong(KEY_LAST_VIEW_ANNOUNCEMENT, 0L);
    }

    public void setLastViewAnnouncementTime(long time) {
        prefs.edit().putLong(KEY_LAST_VIEW_ANNOUNCEMENT, time).apply();
    }

    public Set<String> getReadAnnouncementIds() {
        // The copy matters because the set SharedPreferences returns must not be changed, and
        // addReadAnnouncementId adds to what this returns.
        return new HashSet<>(prefs.getStringSet(KEY_READ_ANNOUNCEMENTS, new HashSet<>()));
    }

    public void addReadAnnouncementId(String id) {
        Set<String> ids = getReadAnnouncementIds();
        // Adding an id already present leaves the set as it was, though it is still written back.
        ids.add(id);
        prefs.edit().putStringSet(KEY_READ_ANNOUNCEMENTS, ids).apply();
    }
}
