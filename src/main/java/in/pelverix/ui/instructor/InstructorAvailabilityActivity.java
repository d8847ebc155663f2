/*
 * Lets the signed-in instructor view and edit a weekly availability schedule. onCreate wires the
 * views, builds one row per weekday, then loads saved slots from the server into those rows. The
 * save button sends the checked days back. Both the load and the save find rows through
 * viewHolders, keyed by lowercase day name, so setupDays must run before either of them. The
 * session's user email is the instructor identifier for both calls.
 */
package in.pelverix.ui.instructor;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import in.pelverix.R;
import in.pelverix.data.models.AvailabilityResponse;
import in.pelverix.data.models.GenericResponse;
import in.pelverix.data.remote.ApiService;
import in.pelverix.data.remote.RetrofitClient;
import in.pelverix.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InstructorAvailabilityActivity extends AppCompatActivity {

    private SessionManager sessionManager;
    private ApiService apiService;
    private LinearLayout daysContainer;
    private ProgressBar progressBar;

    /**
     * Fixes the order of the rows on screen and the order days are walked on save. Their lowercase
     * forms are the keys of viewHolders and of the saved availability map.
     */
    private final String[] days = {"Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday", "Sunday"};
    /**
     * Keys are lowercased, so a server day of "MONDAY" or "monday" both find the Monday row.
     */
    private final Map<String, DayViewHolder> viewHolders = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instructor_availability);

        sessionManager = new SessionManager(this);
        apiService = RetrofitClient.getApiService();

        initViews();
        // Rows must exist before loadAvailability fills them. Otherwise populateAvailability finds
        // no holder and drops every slot.
        setupDays();
        loadAvailability();
    }

    private void initViews() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The navigation click is attached only when the support action bar was set.
            toolbar.setNavigationOnClickListener(v -> finish());
        }

        daysContainer = findViewById(R.id.days_container);
        progressBar = findViewById(R.id.progress_bar);

        findViewById(R.id.btn_save).setOnClickListener(v -> saveAvailability());
    }

    private void setupDays() {
        LayoutInflater inflater = LayoutInflater.from(this);
        // Clearing first stops a repeated call from stacking duplicate rows. The put below
        // overwrites the old holder for the same key.
        daysContainer.removeAllViews();

        for (String day : days) {
            // With attachToRoot false, inflate returns the row itself, so it can be wrapped in a
            // holder before addView.
            View dayView = inflater.inflate(R.layout.item_availability_day, daysContainer, false);
            DayViewHolder holder = new DayViewHolder(dayView, day);
            viewHolders.put(day.toLowerCase(), holder);
            daysContainer.addView(dayView);
        }
    }

    private void loadAvailability() {
        progressBar.setVisibility(View.VISIBLE);
        apiService.getInstructorAvailability(sessionManager.getUserEmail()).enqueue(new Callback<AvailabilityResponse>() {
            @Override
            public void onResponse(Call<AvailabilityResponse> call, Response<AvailabilityResponse> response) {
                progressBar.setVisibility(View.GONE);
                // A non-2xx reply or an empty body only hides the spinner, leaving every day
                // unchecked. Only a transport failure shows a toast.
                if (response.isSuccessful() && response.body() != null) {
                    populateAvailability(response.body().getData());
                }
            }

            @Override
            public void onFailure(Call<AvailabilityResponse> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(InstructorAvailabilityActivity.this, "Failed to load availability", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Marks each day found in slots as available and copies its start and end text. Days missing
     * from the list keep their current state. A day listed twice ends with the later slot's times.
     * Day names outside the seven rows are ignored.
     */
    private void populateAvailability(List<AvailabilityResponse.AvailabilitySlot> slots) {
        if (slots == null) return;
        for (AvailabilityResponse.AvailabilitySlot slot : slots) {
            String day = slot.getDay();
            if (day == null) continue;
            DayViewHolder holder = viewHolders.get(day.toLowerCase());
            if (holder != null) {
                // The visibility calls below repeat the checkbox listener's work. setChecked fires
                // that listener only when the state actually changes, so these keep an
                // already-checked row correct.
                holder.checkBox.setChecked(true);
                holder.timeContainer.setVisibility(View.VISIBLE);
                if (holder.notAvailable != null) holder.notAvailable.setVisibility(View.GONE);
                holder.startTime.setText(slot.getStartTime());
                holder.endTime.setText(slot.getEndTime());
            }
        }
    }

    /**
     * Builds a map from lowercase day to a one-element list of "start-end". For example, Monday
     * from 09:00 to 17:00 becomes "monday" -> ["09:00-17:00"]. The texts are sent exactly as shown
     * on screen, and unchecked days are left out entirely.
     */
    private void saveAvailability() {
        progressBar.setVisibility(View.VISIBLE);
        Map<String, List<String>> availabilityMap = new HashMap<>();

        for (String day : days) {
            DayViewHolder holder = viewHolders.get(day.toLowerCase());
            if (holder != null && holder.checkBox.isChecked()) {
                List<String> slots = new ArrayList<>();
                slots.add(holder.startTime.getText().toString() + "-" + holder.endTime.getText().toString());
                availabilityMap.put(day.toLowerCase(), slots);
            }
        }

        // The request body holds the instructor email and the day map, both under snake_case keys.
        Map<String, Object> request = new HashMap<>();
        request.put("instructor_id", sessionManager.getUserEmail());
        request.put("availability", availabilityMap);

        apiService.saveInstructorAvailability(request).enqueue(new Callback<GenericResponse>() {
            @Override
            public void onResponse(Call<GenericResponse> call, Response<GenericResponse> response) {
                progressBar.setVisibility(View.GONE);
                // The screen closes only on a successful reply. On failure it stays open with the
                // edits intact.
                if (response.isSuccessful()) {
                    Toast.makeText(InstructorAvailabilityActivity.this, "Availability updated successfully", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    Toast.makeText(InstructorAvailabilityActivity.this, "Update failed", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<GenericResponse> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(InstructorAvailabilityActivity.this, "Network error", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Holds the views of one day row. It is an inner class so showTimePicker can use the activity
     * as the dialog context.
     */
    private class DayViewHolder {
        CheckBox checkBox;
        TextView dayName, startTime, endTime, notAvailable;
        View timeContainer;

        DayViewHolder(View view, String day) {
            checkBox = view.findViewById(R.id.cb_day);
            dayName = view.findViewById(R.id.tv_day_name);
            timeContainer = view.findViewById(R.id.time_container);
            startTime = view.findViewById(R.id.tv_start_time);
            endTime = view.findViewById(R.id.tv_end_time);
            notAvailable = view.findViewById(R.id.tv_not_available);

            dayName.setText(day);

            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                timeContainer.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                // notAvailable is null-checked here and in populateAvailability, unlike the other
                // row views.
                if (notAvailable != null) notAvailable.setVisibility(isChecked ? View.GONE : View.VISIBLE);
            });

            startTime.setOnClickListener(v -> showTimePicker(startTime));
            endTime.setOnClickListener(v -> showTimePicker(endTime));
        }

        /**
         * Opens a 24-hour picker seeded from the current text, read as "HH:mm", and writes the
         * choice back zero-padded. For example, "14:30" seeds 14 and 30, and picking 8:05 writes
         * "08:05".
         */
        private void showTimePicker(TextView targetView) {
            String time = targetView.getText().toString();
            int hour = 9, minute = 0;
            try {
                String[] parts = time.split(":");
                hour = Integer.parseInt(parts[0]);
                minute = Integer.parseInt(parts[1]);
            } catch (Exception ignored) {}

            new TimePickerDialog(InstructorAvailabilityActivity.this, R.style.TimePickerTheme, (view, hourOfDay, minuteOfHour) -> {
                // Locale.US guarantees ASCII digits, so the saved text keeps the "HH:mm" shape.
                targetView.setText(String.format(Locale.US, "%02d:%02d", hourOfDay, minuteOfHour));
            }, hour, minute, true).show();
        }
    }
}
