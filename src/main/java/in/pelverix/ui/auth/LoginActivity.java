/*
 * A sign-in screen that uses three text tabs (student, instructor, admin) as the role picker.
 * selectRole is the one place that updates selectedRole, the access-code field and the tab styles.
 * setupRoleSelector calls it once so the student tab starts selected. Sign-in checks the email
 * and, for non-student roles, the access code. sendOtp then posts an OtpRequest and, on success,
 * opens OtpActivity with both the email and the role, which the OTP screen reuses when resending.
 * A link opens SignupActivity, and the back button closes this screen.
 */
package in.pelverix.ui.auth;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import in.pelverix.R;
import in.pelverix.data.models.OtpRequest;

public class LoginActivity extends AppCompatActivity {

    private TextView roleStudent, roleInstructor, roleAdmin;
    private com.google.android.material.textfield.TextInputLayout tilRoleCode;
    private com.google.android.material.textfield.TextInputEditText etEmail, etRoleCode;
    /**
     * Holds "student", "instructor" or "admin". OtpActivity routes "instructor" and "mentor" to
     * the same dashboard.
     */
    private String selectedRole = "student";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Views
        roleStudent    = findViewById(R.id.role_student);
        roleInstructor = findViewById(R.id.role_instructor);
        roleAdmin      = findViewById(R.id.role_admin);
        tilRoleCode    = findViewById(R.id.tilRoleCode);
        etEmail        = findViewById(R.id.etEmail);
        etRoleCode     = findViewById(R.id.etRoleCode);
        com.google.android.material.button.MaterialButton btnSignIn = findViewById(R.id.btnSignIn);
        TextView tvSignup = findViewById(R.id.tv_signup);

        // Back button
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        // Setup role selector
        setupRoleSelector();

        // Signup navigation
        tvSignup.setOnClickListener(v -> {
            startActivity(new Intent(this, SignupActivity.class));
        });

        // Sign-in button -> Send OTP
        btnSignIn.setOnClickListener(v -> {
            String email = etEmail.getText().toString().trim();
            // The hidden code field is still read, so text left from an instructor or admin choice
            // is sent for a student.
            String code  = etRoleCode.getText().toString().trim();

            if (email.isEmpty()) {
                Toast.makeText(this, "Please enter your email", Toast.LENGTH_SHORT).show();
                return;
            }
            // For example, instructor with an empty code shows a toast, and no request is made.
            if (!selectedRole.equals("student") && code.isEmpty()) {
                Toast.makeText(this, "Please enter your Access Code", Toast.LENGTH_SHORT).show();
                return;
            }

            sendOtp(email, selectedRole, code);
        });
    }

    private void sendOtp(String email, String role, String accessCode) {
        setSignInEnabled(false);
        OtpRequest request = new OtpRequest(email, role, accessCode);
        in.pelverix.data.remote.RetrofitClient.getApiService().sendOtp(request)
                .enqueue(new retrofit2.Callback<in.pelverix.data.models.GenericResponse>() {
                    @Override
                    public void onResponse(retrofit2.Call<in.pelverix.data.models.GenericResponse> call,
                                          retrofit2.Response<in.pelverix.data.models.GenericResponse> response) {
                        // The button is re-enabled before branching, so both outcomes leave it
                        // usable, including after the user comes back from the OTP screen.
                        setSignInEnabled(true);
                        if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                            Intent intent = new Intent(LoginActivity.this, OtpActivity.class);
                            intent.putExtra("email", email);
                            // OtpActivity.resendOtp reads this extra to resend for the same role.
                            intent.putExtra("role", role);
                            startActivity(intent);
                        } else {
                            // Retrofit leaves body() null on a non-2xx reply, so the fixed text
                            // appears there. A 2xx reply with success false shows the server's
                            // message.
                            String msg = response.body() != null ? response.body().getMessage() : "Error sending OTP";
                            Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(retrofit2.Call<in.pelverix.data.models.GenericResponse> call, Throwable t) {
                        setSignInEnabled(true);
                        Toast.makeText(LoginActivity.this, "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void setSignInEnabled(boolean enabled) {
        // The button is looked up each time because btnSignIn is local to onCreate. Its label
        // doubles as the progress indicator and reads "Sending..." while the button is disabled.
        com.google.android.material.button.MaterialButton btn = findViewById(R.id.btnSignIn);
        if (btn != null) {
            btn.setEnabled(enabled);
            btn.setText(enabled ? "Send Verification Code" : "Sending...");
        }
    }

    private void setupRoleSelector() {
        roleStudent.setOnClickListener(v -> selectRole("student"));
        roleInstructor.setOnClickListener(v -> selectRole("instructor"));
        roleAdmin.setOnClickListener(v -> selectRole("admin"));

        // Default: student selected
        selectRole("student");
    }

    private void selectRole(String role) {
        selectedRole = role;

        // Show/hide access code field
        if (tilRoleCode != null) {
            if (role.equals("student")) {
                tilRoleCode.setVisibility(View.GONE);
            } else {
                tilRoleCode.setVisibility(View.VISIBLE);
                // Any non-student value other than "admin" gets the instructor hint.
                tilRoleCode.setHint(role.equals("admin") ? "Admin Access Code" : "Instructor Access Code");
            }
        }

        // Update tab visuals: selected tab is marked selected and bold
        roleStudent.setSelected(false);
        // All three tabs are reset first so that exactly one ends up selected and bold, whichever
        // was selected before.
        roleInstructor.setSelected(false);
        roleAdmin.setSelected(false);
        roleStudent.setTypeface(null, Typeface.NORMAL);
        roleInstructor.setTypeface(null, Typeface.NORMAL);
        roleAdmin.setTypeface(null, Typeface.NORMAL);

        if (role.equals("student")) {
            roleStudent.setSelected(true);
            roleStudent.setTypeface(null, Typeface.BOLD);
        } else if (role.equals("instructor")) {
            roleInstructor.setSelected(true);
            roleInstructor.setTypeface(null, Typeface.BOLD);
        } else {
            roleAdmin.setSelected(true);
            roleAdmin.setTypeface(null, Typeface.BOLD);
        }
    }
}
