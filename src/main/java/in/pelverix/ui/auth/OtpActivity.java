/*
 * Checks the one-time code for the email handed over by the sign-in screens and sends the user to
 * a dashboard by role. verifyOtp posts the code and, on success, stores the token at once. It then
 * either saves the returned user or, when the user or role is missing, calls
 * fetchProfileAndProceed to load the profile first. saveUserAndRedirect writes the user to
 * SessionManager and opens the instructor, admin or student home on a cleared task. The loading
 * state set before verification lasts through any profile fetch and is cleared on every outcome,
 * while resend leaves it alone.
 */
package in.pelverix.ui.auth;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import in.pelverix.R;
import in.pelverix.data.models.AuthResponse;
import in.pelverix.data.models.GenericResponse;
import in.pelverix.data.models.OtpRequest;
import in.pelverix.data.models.UserModel;
import in.pelverix.data.models.VerifyOtpRequest;
import in.pelverix.data.remote.RetrofitClient;
import in.pelverix.ui.main.MainActivity;
import in.pelverix.utils.SessionManager;

public class OtpActivity extends AppCompatActivity {

    private EditText etOtp;
    private Button btnVerify;
    private ProgressBar progressBar;
    private String email;
    private SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);

        sessionManager = new SessionManager(this);
        // Null when the screen starts without the extra. The subtitle then keeps its layout text,
        // and the requests carry a null email.
        email = getIntent().getStringExtra("email");

        etOtp = findViewById(R.id.et_otp);
        btnVerify = findViewById(R.id.btn_verify);
        progressBar = findViewById(R.id.progress_bar);
        
        TextView tvSubtitle = findViewById(R.id.tv_otp_sent_to);
        if (email != null) {
            tvSubtitle.setText("Enter the 6-digit code sent to " + email);
        }

        btnVerify.setOnClickListener(v -> {
            String otp = etOtp.getText().toString().trim();
            // Only input shorter than six characters is blocked: "12345" is rejected, while six or
            // more characters are sent as typed.
            if (otp.length() < 6) {
                Toast.makeText(this, "Please enter valid 6-digit OTP", Toast.LENGTH_SHORT).show();
                return;
            }
            verifyOtp(otp);
        });

        findViewById(R.id.tv_resend_otp).setOnClickListener(v -> resendOtp());
    }

    /**
     * Asks for a new code for the same email. The role is the one the sign-in screen passed, if any.
     */
    private void resendOtp() {
        // The code is null. The role is null when EmailActivity started this screen, since it
        // passes only the email.
        OtpRequest request = new OtpRequest(email, getIntent().getStringExtra("role"), null);
        RetrofitClient.getApiService().resendOtp(request).enqueue(new retrofit2.Callback<GenericResponse>() {
            @Override
            public void onResponse(retrofit2.Call<GenericResponse> call, retrofit2.Response<GenericResponse> response) {
                GenericResponse body = response.body();
                String msg;
                if (response.isSuccessful() && body != null && body.isSuccess()) {
                    msg = "A new code has been sent to " + email;
                } else {
                    msg = body != null ? body.getMessage() : "Error sending OTP";
                }
                Toast.makeText(OtpActivity.this, msg, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(retrofit2.Call<GenericResponse> call, Throwable t) {
                Toast.makeText(OtpActivity.this, "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void verifyOtp(String otp) {
        setLoading(true);
        VerifyOtpRequest request = new VerifyOtpRequest(email, otp);

        RetrofitClient.getApiService().verifyOtp(request)
                .enqueue(new retrofit2.Callback<AuthResponse>() {
                    @Override
                    public void onResponse(retrofit2.Call<AuthResponse> call,
                                          retrofit2.Response<AuthResponse> response) {
                        if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                            AuthResponse authResponse = response.body();
                            // The token is stored before the role check, so it is kept even if the
                            // later profile fetch fails.
                            sessionManager.saveToken(authResponse.getToken());
                            
                            String role = null;
                            if (authResponse.getUser() != null) {
                                role = authResponse.getUser().getRole();
                            }

                            // If the role is missing, fetch the profile before redirecting
                            if (role == null || role.isEmpty()) {
                                fetchProfileAndProceed(email);
                            } else {
                                saveUserAndRedirect(authResponse.getUser());
                            }
                        } else {
                            setLoading(false);
                            String msg = response.body() != null ? response.body().getMessage() : "Invalid OTP";
                            Toast.makeText(OtpActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(retrofit2.Call<AuthResponse> call, Throwable t) {
                        setLoading(false);
                        Toast.makeText(OtpActivity.this, "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void fetchProfileAndProceed(String email) {
        RetrofitClient.getApiService().getUserProfile(email).enqueue(new retrofit2.Callback<AuthResponse>() {
            @Override
            public void onResponse(retrofit2.Call<AuthResponse> call, retrofit2.Response<AuthResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().getUser() != null) {
                    saveUserAndRedirect(response.body().getUser());
                } else {
                    setLoading(false);
                    // Fallback to minimal redirect (Student)
                    sessionManager.saveUser(email, "User", "student");
                    Intent intent = new Intent(OtpActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            }

            @Override
            public void onFailure(retrofit2.Call<AuthResponse> call, Throwable t) {
                // The user stays on this screen with the token stored but no user saved, so
                // verifying again repeats the whole flow.
                setLoading(false);
                Toast.makeText(OtpActivity.this, "Network error during profile fetch", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void saveUserAndRedirect(UserModel user) {
        setLoading(false);
        // A null user saves nothing, yet the redirect below still runs, going to the student home.
        if (user != null) {
            sessionManager.saveUser(user.getEmail(), user.getName(), user.getRole());
            // Called for every role, storing whichever phone, class and stream the user model
            // holds.
            sessionManager.saveStudentProfile(user.getPhone(), user.getStudentClass(), user.getStream());
            if (user.getAvatar() != null) {
                sessionManager.saveProfileImage(user.getAvatar());
            }
        }

        Toast.makeText(this, "Login Successful", Toast.LENGTH_SHORT).show();

        // Redirect based on role
        String role = user != null ? user.getRole() : "student";
        Intent intent;
        // Matching ignores case, so "Mentor" or "INSTRUCTOR" opens the instructor dashboard. A
        // null role matches nothing and falls through to the student home.
        if ("instructor".equalsIgnoreCase(role) || "mentor".equalsIgnoreCase(role)) {
            intent = new Intent(this, in.pelverix.ui.instructor.InstructorDashboardActivity.class);
        } else if ("admin".equalsIgnoreCase(role)) {
            intent = new Intent(this, in.pelverix.ui.admin.AdminDashboardActivity.class);
        } else {
            intent = new Intent(this, MainActivity.class);
        }

        // Clearing the task removes this screen and the sign-in screens, so Back cannot return to
        // code entry after login.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void setLoading(boolean loading) {
        // Disabling the button during loading stops a second verify from starting while one is
        // pending.
        btnVerify.setEnabled(!loading);
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }
}
