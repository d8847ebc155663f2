/*
 * Loads the instructor's totals once, when the view is created, and shows them in three text
 * views. The email comes from SessionManager, and without it no request is made and the layout's
 * own text stays. The getInstructorStats reply fills students and hours as plain numbers and the
 * average rating with one decimal. The progress bar is visible only while the request runs.
 */
package in.pelverix.ui.instructor.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import in.pelverix.R;
import in.pelverix.data.models.StatsResponse;
import in.pelverix.data.remote.RetrofitClient;
import in.pelverix.utils.SessionManager;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The instructor's reports tab: students taught, hours and average rating from getInstructorStats.
 */
public class InstructorReportsFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_instructor_reports, container, false);
        // The views are locals captured by the callback, so nothing is kept in fields between view
        // creations.
        TextView tvStudents = view.findViewById(R.id.tv_total_students);
        TextView tvHours = view.findViewById(R.id.tv_total_hours);
        TextView tvRating = view.findViewById(R.id.tv_rating);
        ProgressBar progressBar = view.findViewById(R.id.progress_bar);

        String email = new SessionManager(requireContext()).getUserEmail();
        // Without an email the view returns with the spinner hidden and no request sent.
        if (email == null) return view;
        progressBar.setVisibility(View.VISIBLE);
        RetrofitClient.getApiService().getInstructorStats(email).enqueue(new Callback<StatsResponse>() {
            @Override
            public void onResponse(Call<StatsResponse> call, Response<StatsResponse> response) {
                progressBar.setVisibility(View.GONE);
                // Only the HTTP status, the body and its data are checked; the body's success flag
                // is not read.
                if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                    StatsResponse.StatsData data = response.body().getData();
                    tvStudents.setText(String.valueOf(data.getTotalStudents()));
                    tvHours.setText(String.valueOf(data.getTotalHours()));
                    // Locale.US keeps a dot as the decimal mark in every device language, so 4.46
                    // shows as "4.5", never "4,5".
                    tvRating.setText(String.format(Locale.US, "%.1f", data.getAverageRating()));
                } else if (isAdded()) {
                    Toast.makeText(getContext(), "Failed to load reports", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<StatsResponse> call, Throwable t) {
                progressBar.setVisibility(View.GONE);
                if (isAdded()) Toast.makeText(getContext(), "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
        return view;
    }
}
