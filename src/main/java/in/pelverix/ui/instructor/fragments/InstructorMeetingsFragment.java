/*
 * Shows every meeting the server returns for the logged-in instructor in one list, with no
 * filtering by status. onCreateView wires the adapter first and then fetches. Approve and reject
 * post the new status directly, with no date or time, and a success refetches the whole list. The
 * adapter's countdown is stopped on destroy.
 */
package in.pelverix.ui.instructor.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.pelverix.R;
import in.pelverix.data.models.GenericResponse;
import in.pelverix.data.models.MeetingModel;
import in.pelverix.data.models.MeetingResponse;
import in.pelverix.data.remote.RetrofitClient;
import in.pelverix.ui.common.MeetingJoin;
import in.pelverix.ui.instructor.adapters.InstructorMeetingAdapter;
import in.pelverix.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class InstructorMeetingsFragment extends Fragment {

    private SessionManager sessionManager;
    private RecyclerView rvMeetings;
    private TextView tvNoMeetings;
    private InstructorMeetingAdapter adapter;
    /**
     * The adapter is built with this empty list, but fetchMeetings replaces the field with the
     * server's list and passes that list to the adapter through updateData.
     */
    private List<MeetingModel> meetingsList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_instructor_meetings, container, false);
        sessionManager = new SessionManager(requireContext());
        
        rvMeetings = view.findViewById(R.id.rv_instructor_meetings);
        tvNoMeetings = view.findViewById(R.id.tv_no_meetings);

        setupRecyclerView();
        fetchMeetings();

        return view;
    }

    private void setupRecyclerView() {
        rvMeetings.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new InstructorMeetingAdapter(meetingsList, new InstructorMeetingAdapter.OnMeetingActionListener() {
            @Override
            public void onApprove(MeetingModel meeting) {
                updateMeetingStatus(meeting, "approved");
            }

            @Override
            public void onReject(MeetingModel meeting) {
                updateMeetingStatus(meeting, "rejected");
            }

            @Override
            public void onJoin(MeetingModel meeting) {
                MeetingJoin.open(InstructorMeetingsFragment.this, meeting);
            }
        });
        rvMeetings.setAdapter(adapter);
    }

    private void fetchMeetings() {
        String email = sessionManager.getUserEmail();
        // Without a stored email nothing is requested, and both views keep their inflated
        // visibility.
        if (email == null) return;

        RetrofitClient.getApiService().getInstructorMeetings(email).enqueue(new Callback<MeetingResponse>() {
            @Override
            public void onResponse(Call<MeetingResponse> call, Response<MeetingResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    // getData may be null; updateUI treats null the same as an empty list.
                    meetingsList = response.body().getData();
                    updateUI();
                } else {
                    // A failed or unsuccessful response shows the empty message, while a network
                    // failure below only shows a toast and leaves the current list in place.
                    tvNoMeetings.setVisibility(View.VISIBLE);
                    rvMeetings.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Call<MeetingResponse> call, Throwable t) {
                if (getContext() != null) Toast.makeText(getContext(), "Error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows the empty message for a null or empty list; otherwise it shows the list and hands it
     * to the adapter.
     */
    private void updateUI() {
        if (meetingsList == null || meetingsList.isEmpty()) {
            tvNoMeetings.setVisibility(View.VISIBLE);
            rvMeetings.setVisibility(View.GONE);
        } else {
            tvNoMeetings.setVisibility(View.GONE);
            rvMeetings.setVisibility(View.VISIBLE);
            adapter.updateData(meetingsList);
        }
    }

    /**
     * Sends only "status", so an approval made here carries no confirmed date or time.
     */
    private void updateMeetingStatus(MeetingModel meeting, String status) {
        Map<String, Object> req = new HashMap<>();
        req.put("status", status);

        RetrofitClient.getApiService().respondToMeeting(meeting.getId(), req).enqueue(new Callback<GenericResponse>() {
            @Override
            public void onResponse(Call<GenericResponse> call, Response<GenericResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    if (getContext() != null) Toast.makeText(getContext(), "Meeting " + status, Toast.LENGTH_SHORT).show();
                    // Refetches so the list reflects the server's new status for the meeting.
                    fetchMeetings();
                } else {
                    if (getContext() != null) Toast.makeText(getContext(), "Failed to update status", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<GenericResponse> call, Throwable t) {
                if (getContext() != null) Toast.makeText(getContext(), "Error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * The null check covers a fragment destroyed before onCreateView created the adapter.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) adapter.stopCountdown();
    }
}
