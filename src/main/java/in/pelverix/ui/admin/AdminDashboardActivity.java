/*
 * Shows the admin home screen: a header with the cached user name, two cards that only show a
 * "coming soon" toast, and a logout button. On creation it fills the header from SessionManager,
 * then asks the backend for the profile. A successful reply with a non-empty name overwrites both
 * the stored session name and the header. Logout clears the session and opens the splash screen on
 * a fresh task.
 */
package in.pelverix.ui.admin;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import in.pelverix.R;
import in.pelverix.utils.SessionManager;

public class AdminDashboardActivity extends AppCompatActivity {

    private SessionManager sessionManager;
    private android.widget.TextView tvAdminName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_admin_dashboard);

        sessionManager = new SessionManager(this);

        // Header
        // Kept in a field so the asynchronous profile callback can update the same view after
        // onCreate returns.
        tvAdminName = findViewById(R.id.tv_admin_name);
        if (tvAdminName != null)
            tvAdminName.setText(sessionManager.getUserName());

        // Manage Users click
        findViewById(R.id.card_manage_users).setOnClickListener(v -> {
            Toast.makeText(this, "User Management coming soon", Toast.LENGTH_SHORT).show();
        });

        // Verify Payments click
        findViewById(R.id.card_verify_payments).setOnClickListener(v -> {
            Toast.makeText(this, "Payment Verification coming soon", Toast.LENGTH_SHORT).show();
        });

        // Logout
        android.widget.Button btnLogout = findViewById(R.id.btn_logout);
        btnLogout.setOnClickListener(v -> {
            // The session is cleared before navigating. NEW_TASK plus CLEAR_TASK removes this
            // dashboard and every screen below it, so Back cannot return here.
            sessionManager.logout();
            Intent intent = new Intent(this, in.pelverix.ui.splash.SplashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        });

        // Fetch full profile from backend
        fetchProfile();
    }

    private void fetchProfile() {
        String email = sessionManager.getUserEmail();
        // With no stored email there is nothing to look up, and the header keeps the cached name.
        if (email == null) return;

        in.pelverix.data.remote.RetrofitClient.getApiService().getUserProfile(email).enqueue(new retrofit2.Callback<in.pelverix.data.models.AuthResponse>() {
            @Override
            public void onResponse(retrofit2.Call<in.pelverix.data.models.AuthResponse> call, retrofit2.Response<in.pelverix.data.models.AuthResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().getUser() != null) {
                    in.pelverix.data.models.UserModel user = response.body().getUser();
                    String freshName = user.getName();
                    if (freshName != null && !freshName.isEmpty()) {
                        // The role is written as "admin" whatever the profile reports. A null or
                        // empty name leaves both the session and the header untouched.
                        sessionManager.saveUser(email, freshName, "admin");
                        if (tvAdminName != null) tvAdminName.setText(freshName);
                    }
                }
            }
            // A network failure is silent, and the cached name stays on screen.
            @Override public void onFailure(retrofit2.Call<in.pelverix.data.models.AuthResponse> call, Throwable t) {}
        });
    }
}
