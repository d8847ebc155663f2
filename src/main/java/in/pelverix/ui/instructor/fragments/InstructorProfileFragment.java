/*
 * Shows the instructor's profile from SessionManager at once and then refreshes it from the
 * server. onCreateView binds the views, shows the stored values, wires the edit, availability,
 * logout, dark-mode and notification controls, and starts fetchProfile. The fetch reply is written
 * into the session before showProfile runs again. The edit dialog sends every field through
 * saveInstructorProfile and, only when the server accepts, writes the same values into the session
 * and redraws. showProfile reads nothing but the session, so both paths must save there first for
 * a change to appear.
 */
package in.pelverix.ui.instructor.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import in.pelverix.R;
import in.pelverix.data.models.GenericResponse;
import in.pelverix.data.models.InstructorModel;
import in.pelverix.data.models.InstructorProfileResponse;
import in.pelverix.data.remote.RetrofitClient;
import in.pelverix.ui.common.ProfileSettings;
import in.pelverix.ui.instructor.InstructorAvailabilityActivity;
import in.pelverix.utils.SessionManager;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The instructor's profile tab: the stored profile refreshed from the server, its edit dialog,
 * availability, dark mode, notifications and logout.
 */
public class InstructorProfileFragment extends Fragment {

    private SessionManager sessionManager;
    /**
     * tvQualifications is bound to the layout's tv_specializations view.
     */
    private TextView tvName, tvEmail, tvPhone, tvLocation, tvBio, tvEducation, tvExperience, tvQualifications;
    private ImageView ivAvatar;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_instructor_profile, container, false);
        sessionManager = new SessionManager(requireContext());

        ivAvatar = view.findViewById(R.id.iv_profile_avatar);
        tvName = view.findViewById(R.id.tv_profile_name);
        tvEmail = view.findViewById(R.id.tv_profile_email);
        tvPhone = view.findViewById(R.id.tv_contact_phone);
        tvLocation = view.findViewById(R.id.tv_contact_location);
        tvBio = view.findViewById(R.id.tv_bio);
        tvEducation = view.findViewById(R.id.tv_education);
        tvExperience = view.findViewById(R.id.tv_experience);
        tvQualifications = view.findViewById(R.id.tv_specializations);
        // Stored values go on screen right away, so the tab is not blank while the fetch runs.
        showProfile();

        view.findViewById(R.id.card_edit_profile).setOnClickListener(v -> showEditDialog());
        view.findViewById(R.id.card_availability).setOnClickListener(v ->
                startActivity(new Intent(getContext(), InstructorAvailabilityActivity.class)));
        view.findViewById(R.id.card_logout).setOnClickListener(v -> ProfileSettings.logout(requireActivity(), sessionManager));
        ProfileSettings.bindDarkMode(view.findViewById(R.id.switch_dark_mode), sessionManager);
        ProfileSettings.bindNotifications(this, view.findViewById(R.id.switch_notifications), sessionManager);

        // The fetch starts after every view is bound, because its callback calls showProfile,
        // which sets all of them.
        fetchProfile();
        return view;
    }

    private void showProfile() {
        tvName.setText(sessionManager.getUserName());
        tvEmail.setText(sessionManager.getUserEmail());
        tvPhone.setText(sessionManager.getUserPhone());
        tvLocation.setText(sessionManager.getUserLocation());
        tvBio.setText(sessionManager.getUserBio());
        tvEducation.setText(sessionManager.getUserEducation());
        tvExperience.setText(sessionManager.getUserExperience());
        tvQualifications.setText(sessionManager.getUserQualifications());
        ProfileSettings.loadAvatar(this, ivAvatar, sessionManager.getProfileImage());
    }

    /**
     * Stores the server's profile in the session and shows it. A failed read keeps the stored one.
     */
    private void fetchProfile() {
        String email = sessionManager.getUserEmail();
        // Without a stored email no request is made, and the stored profile stays on screen.
        if (email == null) return;
        RetrofitClient.getApiService().getInstructorProfile(email).enqueue(new Callback<InstructorProfileResponse>() {
            @Override
            public void onResponse(Call<InstructorProfileResponse> call, Response<InstructorProfileResponse> response) {
                // A non-2xx status, a missing body or a missing user all end the callback
                // silently, keeping the stored profile. The body's success flag is not checked.
                if (!response.isSuccessful() || response.body() == null || response.body().getUser() == null) return;
                InstructorModel profile = response.body().getUser();
                // Missing fields are stored as "", so a field the reply omits clears the stored
                // value rather than keeping the old one.
                sessionManager.saveInstructorProfile(orEmpty(profile.getPhone()), orEmpty(profile.getLocation()),
                        orEmpty(profile.getBio()), orEmpty(profile.getEducation()), orEmpty(profile.getExperience()),
                        orEmpty(profile.getQualifications()));
                // The name is replaced only when the server sends a non-empty one, and the role is
                // carried over from the session unchanged.
                if (profile.getName() != null && !profile.getName().isEmpty()) {
                    sessionManager.saveUser(email, profile.getName(), sessionManager.getUserRole());
                }
                // The avatar is saved whenever it is not null; an empty string is stored too, and
                // loadAvatar then loads nothing.
                if (profile.getAvatar() != null) sessionManager.saveProfileImage(profile.getAvatar());
                // The session writes happen even after the fragment is detached; only the redraw
                // waits for isAdded, since the views may be gone.
                if (isAdded()) showProfile();
            }

            @Override
            public void onFailure(Call<InstructorProfileResponse> call, Throwable t) {}
        });
    }

    private static String orEmpty(String value) {
        return value != null ? value : "";
    }

    private void showEditDialog() {
        // The view is inflated with no parent because the dialog supplies its own container.
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_edit_instructor_profile, null);
        EditText etName = dialogView.findViewById(R.id.et_name);
        EditText etPhone = dialogView.findViewById(R.id.et_phone);
        EditText etLocation = dialogView.findViewById(R.id.et_location);
        EditText etBio = dialogView.findViewById(R.id.et_bio);
        EditText etEducation = dialogView.findViewById(R.id.et_education);
        EditText etExperience = dialogView.findViewById(R.id.et_experience);
        EditText etQualifications = dialogView.findViewById(R.id.et_qualifications);
        // The fields start from the session, so saving without edits resends the stored profile.
        etName.setText(sessionManager.getUserName());
        etPhone.setText(sessionManager.getUserPhone());
        etLocation.setText(sessionManager.getUserLocation());
        etBio.setText(sessionManager.getUserBio());
        etEducation.setText(sessionManager.getUserEducation());
        etExperience.setText(sessionManager.getUserExperience());
        etQualifications.setText(sessionManager.getUserQualifications());

        // The dialog uses its own layout buttons, and Save does not close it, so a failed or
        // rejected save leaves the entered text in place.
        AlertDialog dialog = new AlertDialog.Builder(getContext()).setView(dialogView).create();
        dialogView.findViewById(R.id.btn_cancel).setOnClickListener(v -> dialog.dismiss());
        dialogView.findViewById(R.id.btn_save).setOnClickListener(v -> {
            String name = etName.getText().toString().trim();
            // Only the name is required; the other fields are sent trimmed, possibly as empty
            // strings.
            if (name.isEmpty()) {
                toast("Name cannot be empty");
                return;
            }
            Map<String, Object> profile = new HashMap<>();
            // The email comes from the session and is not editable; it identifies whose profile is
            // saved.
            profile.put("email", sessionManager.getUserEmail());
            profile.put("name", name);
            profile.put("phone", etPhone.getText().toString().trim());
            profile.put("location", etLocation.getText().toString().trim());
            profile.put("bio", etBio.getText().toString().trim());
            profile.put("education", etEducation.getText().toString().trim());
            profile.put("experience", etExperience.getText().toString().trim());
            profile.put("qualifications", etQualifications.getText().toString().trim());
            // The dialog is passed along so it is dismissed only after the server accepts.
            saveProfile(profile, dialog);
        });
        dialog.show();
    }

    private void saveProfile(Map<String, Object> profile, AlertDialog dialog) {
        RetrofitClient.getApiService().saveInstructorProfile(profile).enqueue(new Callback<GenericResponse>() {
            @Override
            public void onResponse(Call<GenericResponse> call, Response<GenericResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    // The values are read back from the map that was sent, and every entry was put
                    // in as a String, so the casts hold. The session then matches what the server
                    // accepted.
                    sessionManager.saveUser(sessionManager.getUserEmail(), (String) profile.get("name"), sessionManager.getUserRole());
                    sessionManager.saveInstructorProfile((String) profile.get("phone"), (String) profile.get("location"),
                            (String) profile.get("bio"), (String) profile.get("education"),
                            (String) profile.get("experience"), (String) profile.get("qualifications"));
                    dialog.dismiss();
                    // The dialog is dismissed even if the fragment has detached, but the redraw
                    // waits for isAdded.
                    if (isAdded()) showProfile();
                    toast("Profile updated");
                } else {
                    // The dialog stays open with the server's message, or "Update failed" when no
                    // body was parsed, so the user can retry.
                    toast(response.body() != null ? response.body().getMessage() : "Update failed");
                }
            }

            @Override
            public void onFailure(Call<GenericResponse> call, Throwable t) {
                toast("Network error: " + t.getMessage());
            }
        });
    }

    /**
     * Toasts are skipped once the fragment is detached, since getContext then returns null.
     */
    private void toast(String message) {
        if (isAdded()) Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }
}
