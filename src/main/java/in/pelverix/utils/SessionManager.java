/*
 * Stores the login token, user and profile details, the theme, and the permission and notification
 * flags as key-value pairs in app-private preferences. Each setter writes its keys through one
 * editor, and each getter falls back to a fixed default when a key is missing. logout clears every
 * key, not just the session ones.
 */
package in.pelverix.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Wraps the private "pelverix_prefs" file. Writes use apply(), so readers see them at once while
 * the save to disk happens in the background.
 */
public class SessionManager {

    private final SharedPreferences prefs;

    public SessionManager(Context ctx) {
        prefs = ctx.getSharedPreferences("pelverix_prefs", Context.MODE_PRIVATE);
    }

    public boolean isLoggedIn() {
        // Login state rests only on a token being present; its contents are not checked.
        return prefs.getString("JWT_TOKEN", null) != null;
    }

    public void saveToken(String token) {
        prefs.edit().putString("JWT_TOKEN", token).apply();
    }

    /**
     * The role is stored as given; SplashActivity compares it ignoring case.
     */
    public void saveUser(String email, String name, String role) {
        prefs.edit()
                .putString("USER_EMAIL", email)
                .putString("USER_NAME", name)
                .putString("USER_ROLE", role)
                .apply();
    }

    /**
     * USER_PHONE is shared with saveInstructorProfile, so whichever ran last wins.
     */
    public void saveStudentProfile(String phone, String studentClass, String stream) {
        prefs.edit()
                .putString("USER_PHONE", phone)
                .putString("USER_CLASS", studentClass)
                .putString("USER_STREAM", stream)
                .apply();
    }

    public void saveInstructorProfile(String phone, String location, String bio, String education, String experience, String qualifications) {
        prefs.edit()
                .putString("USER_PHONE", phone)
                .putString("USER_LOCATION", location)
                .putString("USER_BIO", bio)
                .putString("USER_EDUCATION", education)
                .putString("USER_EXPERIENCE", experience)
                .putString("USER_QUALIFICATIONS", qualifications)
                .apply();
    }

    /**
     * Missing profile fields come back as empty strings, while the image and email getters return
     * null.
     */
    public String getUserPhone() { return prefs.getString("USER_PHONE", ""); }
    public String getUserClass() { return prefs.getString("USER_CLASS", ""); }
    public String getUserStream() { return prefs.getString("USER_STREAM", ""); }
    public String getUserLocation() { return prefs.getString("USER_LOCATION", ""); }
    public String getUserBio() { return prefs.getString("USER_BIO", ""); }
    public String getUserEducation() { return prefs.getString("USER_EDUCATION", ""); }
    public String getUserExperience() { return prefs.getString("USER_EXPERIENCE", ""); }
    public String getUserQualifications() { return prefs.getString("USER_QUALIFICATIONS", ""); }

    public void saveProfileImage(String url) {
        prefs.edit().putString("USER_IMAGE", url).apply();
    }

    public String getProfileImage() {
        return prefs.getString("USER_IMAGE", null);
    }

    public String getUserRole() {
        // With no saved role, this default sends SplashActivity's routing to MainActivity.
        return prefs.getString("USER_ROLE", "student");
    }

    public String getUserName() {
        return prefs.getString("USER_NAME", "User");
    }

    public String getUserEmail() {
        return prefs.getString("USER_EMAIL", null);
    }

    public void logout() {
        // This also removes DARK_MODE and PERMISSIONS_REQUESTED, so after logout the theme reverts
        // to dark and the next splash requests any missing permissions again.
        prefs.edit().clear().apply();
    }

    public void setDarkMode(boolean isDark) {
        prefs.edit().putBoolean("DARK_MODE", isDark).apply();
    }

    public boolean isDarkMode() {
        // Defaults to true, so night mode applies until the user saves a choice.
        return prefs.getBoolean("DARK_MODE", true);
    }

    public void setPermissionsRequested(boolean requested) {
        prefs.edit().putBoolean("PERMISSIONS_REQUESTED", requested).apply();
    }

    public boolean arePermissionsRequested() {
        return prefs.getBoolean("PERMISSIONS_REQUESTED", false);
    }

    public void setNotificationsEnabled(boolean enabled) {
        prefs.edit().putBoolean("NOTIFICATIONS_ENABLED", enabled).apply();
    }

    public boolean isNotificationsEnabled() {
        // Notifications count as enabled until they are turned off.
        return prefs.getBoolean("NOTIFICATIONS_ENABLED", true);
    }
}
