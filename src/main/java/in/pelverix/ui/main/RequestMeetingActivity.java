/*
 * Builds a meeting request from an instructor picked in a spinner, a trimmed topic, and a date and
 * time filled in by picker dialogs, then posts it with the signed-in student's email. onCreate
 * wires the pickers and the submit button and starts loading the instructor list, which fills the
 * spinner once the server answers. Until then the spinner has no item, so submit stops at the
 * instructor check. submit validates the form, disables the button while the request is in flight,
 * and re-enables it on both the response and the failure path before either closing the screen or
 * showing a message.
 */
package in.pelverix.ui.main;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import in.pelverix.R;
import in.pelverix.data.models.GenericResponse;
import in.pelverix.data.models.InstructorModel;
import in.pelverix.data.models.InstructorResponse;
import in.pelverix.data.models.MeetingRequest;
import in.pelverix.data.remote.RetrofitClient;
import in.pelverix.utils.SessionManager;

import java.util.Calendar;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The student asks an instructor for a meeting on a topic at a date ("yyyy-MM-dd") and time
 * ("HH:mm"). A request the server accepts closes the screen.
 */
public class RequestMeetingActivity extends AppCompatActivity {

    /**
     * The spinner's items are the InstructorModel objects returned by the server, so
     * getSelectedItem can be cast back to one in submit.
     */
    private Spinner spinnerInstructors;
    private EditText etTopic, etDate, etTime;
    private Button btnSubmit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_meeting);

        spinnerInstructors = findViewById(R.id.spinner_instructors);
        etTopic = findViewById(R.id.et_topic);
        etDate = findViewById(R.id.et_date);
        etTime = findViewById(R.id.et_time);
        btnSubmit = findViewById(R.id.btn_submit);
        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        // Tapping the date field opens a picker preset to today. DatePickerDialog reports a
        // zero-based month, hence m + 1: January arrives as 0 and is written as "01", and the day
        // is zero-padded the same way.
        etDate.setOnClickListener(v -> {
            Calendar c = Calendar.getInstance();
            new DatePickerDialog(this, (picker, y, m, d) ->
                    etDate.setText(String.format(Locale.US, "%d-%02d-%02d", y, m + 1, d)),
                    c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
        });
        // The picker runs in 24-hour mode (last argument true) and pads both fields, so 9:05 in
        // the morning shows as "09:05" and 9:05 in the evening as "21:05".
        etTime.setOnClickListener(v -> {
            Calendar c = Calendar.getInstance();
            new TimePickerDialog(this, R.style.TimePickerTheme, (picker, h, m) ->
                    etTime.setText(String.format(Locale.US, "%02d:%02d", h, m)),
                    c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show();
        });
        btnSubmit.setOnClickListener(v -> submit());

        fetchInstructors();
    }

    /**
     * Fills the spinner only when the answer is successful and carries a non-null list; an
     * unsuccessful HTTP answer changes nothing on screen, and only a transport failure shows a
     * toast.
     */
    private void fetchInstructors() {
        RetrofitClient.getApiService().getInstructors().enqueue(new Callback<InstructorResponse>() {
            @Override
            public void onResponse(Call<InstructorResponse> call, Response<InstructorResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                    // ArrayAdapter shows each item by its toString, so the text of each spinner
                    // row comes from InstructorModel.
                    ArrayAdapter<InstructorModel> adapter = new ArrayAdapter<>(RequestMeetingActivity.this,
                            android.R.layout.simple_spinner_item, response.body().getData());
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinnerInstructors.setAdapter(adapter);
                }
            }

            @Override
            public void onFailure(Call<InstructorResponse> call, Throwable t) {
                Toast.makeText(RequestMeetingActivity.this, "Failed to load instructors", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Checks run in order: a missing instructor first, then any blank trimmed field. Each check
     * shows its own toast and sends nothing.
     */
    private void submit() {
        InstructorModel instructor = (InstructorModel) spinnerInstructors.getSelectedItem();
        String topic = etTopic.getText().toString().trim();
        String date = etDate.getText().toString().trim();
        String time = etTime.getText().toString().trim();
        if (instructor == null) {
            Toast.makeText(this, "Please select an instructor", Toast.LENGTH_SHORT).show();
            return;
        }
        if (topic.isEmpty() || date.isEmpty() || time.isEmpty()) {
            Toast.makeText(this, "Please fill topic, date and time", Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabling the button keeps a second tap from sending a duplicate request while this one
        // is pending.
        btnSubmit.setEnabled(false);
        String studentEmail = new SessionManager(this).getUserEmail();
        MeetingRequest request = new MeetingRequest(studentEmail, instructor.getEmail(), topic, date, time);
        RetrofitClient.getApiService().requestMeeting(request).enqueue(new Callback<GenericResponse>() {
            @Override
            public void onResponse(Call<GenericResponse> call, Response<GenericResponse> response) {
                btnSubmit.setEnabled(true);
                // Success needs an HTTP success, a parsed body, and the body's own success flag;
                // only then does the screen close.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    Toast.makeText(RequestMeetingActivity.this, "Meeting requested", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    // Retrofit gives no parsed body for an HTTP error, so the fixed text is shown
                    // then; a body with a false flag shows the server's message.
                    String msg = response.body() != null ? response.body().getMessage() : "Request failed";
                    Toast.makeText(RequestMeetingActivity.this, msg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<GenericResponse> call, Throwable t) {
                btnSubmit.setEnabled(true);
                Toast.makeText(RequestMeetingActivity.this, "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
