/*
 * Creates a student account in two chained network calls and then hands over to OtpActivity. The
 * button handler checks the form, and createAccount posts the profile through updateProfile. Only
 * when that succeeds does it call sendOtp, and only when the code is sent does OtpActivity open
 * with the email and the role "student". Loading is turned on once at the start and stays on
 * across both calls, and each failure path turns it off and shows a toast.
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

import in.pelverix.R;
import in.pelverix.data.models.GenericResponse;
import in.pelverix.data.models.OtpRequest;
import in.pelverix.data.remote.RetrofitClient;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Creates a student account: posts the profile, then sends a sign-in code and opens OtpActivity,
 * which signs the new student in.
 */
public class SignupActivity extends AppCompatActivity {

    private EditText etName, etEmail, etPhone;
    private Button btnCreateAccount;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        etName = findViewById(R.id.et_name);
        etEmail = findViewById(R.id.et_email);
        etPhone = findViewById(R.id.et_phone);
        btnCreateAccount = findViewById(R.id.btnCreateAccount);
        progressBar = findViewById(R.id.progress_bar);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        // Name and email are required; phone may be left empty and is then sent as an empty
        // string.
        btnCreateAccount.setOnClickListener(v -> {
            String name = etName.getText().toString().trim();
            String email = etEmail.getText().toString().trim();
            if (name.isEmpty() || email.isEmpty()) {
                Toast.makeText(this, "Please enter your name and email", Toast.LENGTH_SHORT).show();
                return;
            }
            createAccount(name, email, etPhone.getText().toString().trim());
        });
    }

    private void createAccount(String name, String email, String phone) {
        // The button stays disabled until a callback turns loading off, so a second tap cannot
        // post the profile again while a request runs.
        setLoading(true);
        Map<String, Object> profile = new HashMap<>();
        profile.put("email", email);
        profile.put("name", name);
        profile.put("phone", phone);
        // The account is made by updateProfile with just email, name and phone. Callbacks arrive
        // on the main thread through RetrofitClient's callback executor, so they can touch views
        // directly.
        RetrofitClient.getApiService().updateProfile(profile).enqueue(new Callback<GenericResponse>() {
            @Override
            public void onResponse(Call<GenericResponse> call, Response<GenericResponse> response) {
                if (isSuccess(response)) {
                    sendOtp(email);
                } else {
                    fail(response);
                }
            }

            @Override
            public void onFailure(Call<GenericResponse> call, Throwable t) {
                networkError(t);
            }
        });
    }

    private void sendOtp(String email) {
        // The code is requested for the role "student", and the third OtpRequest argument is
        // passed as null.
        RetrofitClient.getApiService().sendOtp(new OtpRequest(email, "student", null)).enqueue(new Callback<GenericResponse>() {
            @Override
            public void onResponse(Call<GenericResponse> call, Response<GenericResponse> response) {
                if (isSuccess(response)) {
                    // Loading ends here only on success. This activity is not finished, so Back
                    // from OtpActivity returns to this form.
                    setLoading(false);
                    Intent intent = new Intent(SignupActivity.this, OtpActivity.class);
                    intent.putExtra("email", email);
                    intent.putExtra("role", "student");
                    startActivity(intent);
                } else {
                    fail(response);
                }
            }

            @Override
            public void onFailure(Call<GenericResponse> call, Throwable t) {
                networkError(t);
            }
        });
    }

    /**
     * A reply counts as success only when the HTTP status is 2xx, a body was parsed and the body's
     * own success flag is true. For example, an HTTP 200 whose body says success false goes to
     * fail.
     */
    private static boolean isSuccess(Response<GenericResponse> response) {
        return response.isSuccessful() && response.body() != null && response.body().isSuccess();
    }

    private void fail(Response<GenericResponse> response) {
        setLoading(false);
        // For a non-2xx reply Retrofit's body() is null, so the fallback "Sign up failed" is
        // shown; otherwise the server's message is shown.
        String msg = response.body() != null ? response.body().getMessage() : "Sign up failed";
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    private void networkError(Throwable t) {
        setLoading(false);
        Toast.makeText(this, "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
    }

    /**
     * The same flag drives both the button and the spinner, so they never disagree.
     */
    private void setLoading(boolean loading) {
        btnCreateAccount.setEnabled(!loading);
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }
}
