/*
 * Static helpers that tie the profile screens' shared controls to SessionManager and the backend.
 * bindDarkMode keeps its switch in step with the stored choice. bindNotifications also sends each
 * change through updateNotificationPreference and then reads the server's value with
 * getNotificationPreference. setQuietly changes a switch without firing its listener, which the
 * notifications binding relies on so that showing or reverting a value sends no request.
 * loadAvatar resolves a relative path against RetrofitClient's base address, and logout clears the
 * session and restarts at SplashActivity.
 */
package in.pelverix.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import in.pelverix.R;
import in.pelverix.data.models.GenericResponse;
import in.pelverix.data.models.NotificationPreferenceResponse;
import in.pelverix.data.remote.RetrofitClient;
import in.pelverix.ui.splash.SplashActivity;
import in.pelverix.utils.SessionManager;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The settings the student and instructor profiles share: dark mode, notifications, the photo and
 * logout.
 */
public final class ProfileSettings {

    private ProfileSettings() {}

    /**
     * The switch starts from the stored choice. A change is stored and applied at once, and the
     * splash applies it again on the next start.
     */
    public static void bindDarkMode(CompoundButton darkModeSwitch, SessionManager session) {
        // The value is set before the listener is attached, so showing the stored choice neither
        // stores nor applies anything.
        darkModeSwitch.setChecked(session.isDarkMode());
        darkModeSwitch.setOnCheckedChangeListener((button, isDark) -> {
            session.setDarkMode(isDark);
            AppCompatDelegate.setDefaultNightMode(isDark ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
        });
    }

    /**
     * Shows the stored choice, then the server's. A change is sent to the server and stored only
     * when the server takes it; otherwise the switch goes back.
     */
    public static void bindNotifications(Fragment fragment, CompoundButton notificationsSwitch, SessionManager session) {
        String email = session.getUserEmail();
        // One listener object serves the whole binding, and it is kept in a variable so setQuietly
        // can reattach it after every quiet change.
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean enabled) {
                Map<String, Object> body = new HashMap<>();
                body.put("email", email);
                body.put("enabled", enabled);
                // Inside the anonymous Callback, "this" would mean the callback, so the listener
                // is captured here for revert to reattach.
                CompoundButton.OnCheckedChangeListener self = this;
                RetrofitClient.getApiService().updateNotificationPreference(body).enqueue(new Callback<GenericResponse>() {
                    @Override
                    public void onResponse(Call<GenericResponse> call, Response<GenericResponse> response) {
                        if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                            // The session is written only after the server accepts the change, so
                            // the stored value follows the server's.
                            session.setNotificationsEnabled(enabled);
                        } else {
                            revert("Could not update notifications");
                        }
                    }

                    @Override
                    public void onFailure(Call<GenericResponse> call, Throwable t) {
                        revert("Network error");
                    }

                    private void revert(String message) {
                        // The switch is flipped back to its value before the tap without firing
                        // the listener, so a revert sends no second request. The toast waits for
                        // isAdded because requireContext throws once the fragment is detached.
                        setQuietly(button, !enabled, self);
                        if (fragment.isAdded()) {
                            Toast.makeText(fragment.requireContext(), message, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        };
        // The stored value is shown first with the listener reattached quietly, so this display
        // sends nothing to the server.
        setQuietly(notificationsSwitch, session.isNotificationsEnabled(), listener);
        // With no stored email, the server's value is never read and only the stored one is shown.
        if (email == null) return;

        RetrofitClient.getApiService().getNotificationPreference(email).enqueue(new Callback<NotificationPreferenceResponse>() {
            @Override
            public void onResponse(Call<NotificationPreferenceResponse> call, Response<NotificationPreferenceResponse> response) {
                NotificationPreferenceResponse body = response.body();
                // The server's value replaces the stored one only when all four checks pass;
                // otherwise the stored value stays on screen.
                if (response.isSuccessful() && body != null && body.isSuccess() && body.getData() != null) {
                    session.setNotificationsEnabled(body.getData().isEnabled());
                    setQuietly(notificationsSwitch, body.getData().isEnabled(), listener);
                }
            }

            // A network failure leaves the stored value shown, with no message.
            @Override
            public void onFailure(Call<NotificationPreferenceResponse> call, Throwable t) {}
        });
    }

    /**
     * For example, with the switch on and listener L, setQuietly(button, false, L) removes L,
     * unchecks the switch with no callback, then attaches L again.
     */
    private static void setQuietly(CompoundButton button, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
        button.setOnCheckedChangeListener(null);
        button.setChecked(checked);
        button.setOnCheckedChangeListener(listener);
    }

    /**
     * A relative photo path is read from the backend's address.
     */
    public static void loadAvatar(Fragment fragment, ImageView imageView, String avatarPath) {
        // A null or empty path loads nothing, so the ImageView keeps whatever the layout gave it.
        if (avatarPath == null || avatarPath.isEmpty()) return;
        // Glide's request follows the fragment's lifecycle. It shows the placeholder while loading
        // and on error and crops the photo to a circle, and a path like "uploads/a.jpg" becomes
        // the base address followed by "uploads/a.jpg".
        Glide.with(fragment)
                .load(RetrofitClient.resolve(avatarPath))
                .placeholder(R.drawable.ic_profile_placeholder)
                .error(R.drawable.ic_profile_placeholder)
                .circleCrop()
                .into(imageView);
    }

    /**
     * Clears the session and starts again from the splash with an empty back stack.
     */
    public static void logout(Activity activity, SessionManager session) {
        // The session is cleared before the splash starts.
        session.logout();
        Intent intent = new Intent(activity, SplashActivity.class);
        // NEW_TASK with CLEAR_TASK removes every activity of the current task, so Back cannot
        // return to a profile screen after logout.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
