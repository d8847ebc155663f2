/*
 * Collects an email and a role, then requests a one-time code. A toggle group sets selectedRole to
 * student, mentor or admin and shows the code field only for the last two. Continue checks the
 * input, and sendOtp then posts an OtpRequest. On success it opens OtpActivity with the email as
 * the only extra; otherwise a toast shows the server's message or the network error. While the
 * request is in flight, setLoading disables the button so it cannot be sent twice.
 */
package in.pelverix.ui.auth;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButtonToggleGroup;

import in.pelverix.R;
import in.pelverix.data.models.GenericResponse;
import in.pelverix.data.models.OtpRequest;
import in.pelverix.data.remote.RetrofitClient;

public class EmailActivity extends AppCompatActivity {

    private EditText etEmail;
    private EditText etRoleCode;
    private Button btnContinue;
    private ProgressBar progressBar;
    private MaterialButtonToggleGroup toggleGroupRole;
    private com.google.android.material.textfield.TextInputLayout tilRoleCode;

    /**
     * Starts as student, so until a toggle event fires, no code is required.
     */
    private String selectedRole = "student";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email);

        etEmail = findViewById(R.id.et_email);
        etRoleCode = findViewById(R.id.et_role_code);
        btnContinue = findViewById(R.id.btn_continue);
        progressBar = findViewById(R.id.progress_bar);
        toggleGroupRole = findViewById(R.id.toggle_group_role);
        tilRoleCode = findViewById(R.id.til_role_code);

        // --- Role toggle logic ---
        toggleGroupRole.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
            // The toggle group reports the button being unchecked as well as the one being
            // checked. Returning on the unchecked event stops it from overwriting the role just
            // chosen.
            if (!isChecked) return;
            if (checkedId == R.id.btn_role_student) {
                selectedRole = "student";
                tilRoleCode.setVisibility(View.GONE);
            } else if (checkedId == R.id.btn_role_mentor) {
                selectedRole = "mentor";
                tilRoleCode.setHint("Instructor ID");
                tilRoleCode.setVisibility(View.VISIBLE);
            } else if (checkedId == R.id.btn_role_admin) {
                selectedRole = "admin";
                tilRoleCode.setHint("Admin ID");
                tilRoleCode.setVisibility(View.VISIBLE);
            }
        });

        // --- Continue button ---
        btnContinue.setOnClickListener(v -> {
            String email = etEmail.getText().toString().trim();
            // The code is read for every role. Text typed while mentor or admin was selected stays
            // in the hidden field and is still sent for a student.
            String roleCode = etRoleCode.getText().toString().trim();

            if (email.isEmpty()) {
                Toast.makeText(this, "Please enter your email", Toast.LENGTH_SHORT).show();
                return;
            }

            // For mentor/admin, require a code
            if (!selectedRole.equals("student") && roleCode.isEmpty()) {
                // For example, mentor with an empty code shows "Please enter your Instructor ID",
                // and admin shows "Please enter your Admin ID". No request is made in either case.
                String codeLabel = selectedRole.equals("mentor") ? "Instructor ID" : "Admin ID";
                Toast.makeText(this, "Please enter your " + codeLabel, Toast.LENGTH_SHORT).show();
                return;
            }

            sendOtp(email, selectedRole, roleCode);
        });
    }

    private void sendOtp(String email, String role, String roleCode) {
        setLoading(true);
        OtpRequest request = new OtpRequest(email, role, roleCode);

        RetrofitClient.getApiService().sendOtp(request)
                .enqueue(new retrofit2.Callback<GenericResponse>() {
                    @Override
                    public void onResponse(retrofit2.Call<GenericResponse> call,
                                          retrofit2.Response<GenericResponse> response) {
                        setLoading(false);
                        if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                            Intent intent = new Intent(EmailActivity.this, OtpActivity.class);
                            // No role extra is added, so the resend on the OTP screen sends a null
                            // role after this path.
                            intent.putExtra("email", email);
                            startActivity(intent);
                        } else {
                            // For a non-2xx reply Retrofit leaves body() null, so the fixed text
                            // is shown. A 2xx reply whose success flag is false shows the server's
                            // message.
                            String msg = response.body() != null ? response.body().getMessage() : "Error sending OTP";
                            Toast.makeText(EmailActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(retrofit2.Call<GenericResponse> call, Throwable t) {
                        setLoading(false);
                        Toast.makeText(EmailActivity.this, "Network error: " + t.getMessage(),
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void setLoading(boolean loading) {
        btnContinue.setEnabled(!loading);
        // The progress bar is optional in the layout. Without it, only the button's enabled state
        // shows loading.
        if (progressBar != null)
            progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }
}
