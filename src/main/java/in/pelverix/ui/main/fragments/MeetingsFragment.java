/*
 * Lists the signed-in student's meetings, newest first, fetched from the API using the email
 * stored in SessionManager. onCreateView attaches an empty MeetingAdapter and then calls
 * fetchMeetings. The request's callback either sorts the results and gives them to the adapter, or
 * shows the no-meetings text with an error or empty message. Joining a meeting is delegated to
 * MeetingJoin.
 */
package in.pelverix.ui.main.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import in.pelverix.R;
import in.pelverix.data.models.MeetingModel;
import in.pelverix.data.models.MeetingResponse;
import in.pelverix.data.remote.RetrofitClient;
import in.pelverix.ui.common.MeetingJoin;
import in.pelverix.ui.main.adapters.MeetingAdapter;
import in.pelverix.utils.SessionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MeetingsFragment extends Fragment {
    private RecyclerView rvMeetings;
    private TextView tvNoMeetings;
    private MeetingAdapter adapter;
    private SessionManager sessionManager;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_meetings, container, false);
        sessionManager = new SessionManager(requireContext());
        rvMeetings = view.findViewById(R.id.rv_meetings);
        tvNoMeetings = view.findViewById(R.id.tv_no_meetings);

        // Starts empty so the list has an adapter before the request returns. Join opens the
        // meeting's link.
        adapter = new MeetingAdapter(new ArrayList<>(), model -> {
            MeetingJoin.open(this, model);
        });
        rvMeetings.setAdapter(adapter);

        fetchMeetings();
        return view;
    }

    private void fetchMeetings() {
        String email = sessionManager.getUserEmail();
        // With no stored email no request is made. The list stays empty and no message is shown.
        if (email == null) return;

        // The call runs asynchronously. Retrofit on Android delivers callbacks on the main thread,
        // which is why they update views directly.
        RetrofitClient.getApiService().getStudentMeetings(email).enqueue(new Callback<MeetingResponse>() {
            @Override
            public void onResponse(@NonNull Call<MeetingResponse> call, @NonNull Response<MeetingResponse> response) {
                // Counts as success only with an HTTP 2xx status, a body, and the body's own
                // success flag.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    List<MeetingModel> meetings = response.body().getData();
                    if (meetings != null && !meetings.isEmpty()) {
                        // Sort by date/time descending
                        Collections.sort(meetings, (m1, m2) -> {
                            // Compares date followed by time as plain strings, in reverse. This
                            // matches chronological order when both use fixed-width,
                            // most-significant-first formats. A missing date or time becomes an
                            // empty string, which is the smallest value, so such meetings sort
                            // last.
                            String dateTime1 = (m1.getRequestedDate() != null ? m1.getRequestedDate() : "") + 
                                               (m1.getRequestedTime() != null ? m1.getRequestedTime() : "");
                            String dateTime2 = (m2.getRequestedDate() != null ? m2.getRequestedDate() : "") + 
                                               (m2.getRequestedTime() != null ? m2.getRequestedTime() : "");
                            return dateTime2.compareTo(dateTime1);
                        });
                        
                        tvNoMeetings.setVisibility(View.GONE);
                        rvMeetings.setVisibility(View.VISIBLE);
                        // The list is sorted in place and then handed to the adapter as is.
                        adapter.updateData(meetings);
                    } else {
                        // An empty result keeps the no-meetings view's existing text.
                        tvNoMeetings.setVisibility(View.VISIBLE);
                        rvMeetings.setVisibility(View.GONE);
                    }
                } else {
                    // The text is replaced so that a failed response reads differently from an
                    // empty one.
                    tvNoMeetings.setVisibility(View.VISIBLE);
                    tvNoMeetings.setText("Failed to load meetings");
                }
            }

            @Override
            public void onFailure(@NonNull Call<MeetingResponse> call, @NonNull Throwable t) {
                tvNoMeetings.setVisibility(View.VISIBLE);
                tvNoMeetings.setText("Network error");
            }
        });
    }
}
