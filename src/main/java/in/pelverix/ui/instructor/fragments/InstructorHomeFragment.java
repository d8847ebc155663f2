/*
 * Builds the instructor dashboard: onCreateView binds the views and wires four lists to adapters,
 * then starts independent network requests for the user profile, meetings, homework submissions
 * and scores. Each request's callback fills only its own section or counter, and the callbacks can
 * finish in any order. Meeting results are split into two shared lists, pending and upcoming,
 * which the adapters are built with and updateMeetingUI re-renders. Approving a pending meeting
 * goes through a date/time dialog before sendMeetingResponse posts it, while rejecting posts at
 * once; a successful post reruns fetchData to refresh every section. The adapters' countdowns are
 * stopped when the fragment is destroyed.
 */
package in.pelverix.ui.instructor.fragments;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import in.pelverix.R;
import in.pelverix.data.models.AuthResponse;
import in.pelverix.data.models.GenericResponse;
import in.pelverix.data.models.MeetingModel;
import in.pelverix.data.models.MeetingResponse;
import in.pelverix.data.models.ResourceModel;
import in.pelverix.data.models.ResourceResponse;
import in.pelverix.data.models.TestScoreModel;
import in.pelverix.data.models.TestScoresResponse;
import in.pelverix.data.models.UserModel;
import in.pelverix.data.remote.RetrofitClient;
import in.pelverix.ui.common.MeetingJoin;
import in.pelverix.ui.instructor.adapters.InstructorMeetingAdapter;
import in.pelverix.ui.instructor.adapters.ScoreAdapter;
import in.pelverix.ui.main.ResourceViewerActivity;
import in.pelverix.ui.main.adapters.ResourceAdapter;
import in.pelverix.utils.SessionManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds no state between launches beyond what SessionManager stores; everything shown is refetched
 * each time the view is created.
 */
public class InstructorHomeFragment extends Fragment {

    private SessionManager sessionManager;
    private TextView tvInstructorName, tvPendingCount, tvHomeworkCount, tvNoPending, tvNoUpcoming;
    private TextView tvNoScores, tvNoHomework;
    private RecyclerView rvPendingMeetings, rvUpcomingMeetings, rvTopScores, rvRecentHomework;
    private InstructorMeetingAdapter pendingAdapter, upcomingAdapter;
    private ScoreAdapter scoreAdapter;
    private ResourceAdapter homeworkAdapter;

    /**
     * These two list instances are handed to the adapters in setupRecyclerView and are cleared and
     * refilled in place by the meetings callback, so they must not be reassigned.
     */
    private List<MeetingModel> pendingMeetings = new ArrayList<>();
    private List<MeetingModel> upcomingMeetings = new ArrayList<>();
    private ImageView ivProfile;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_instructor_home, container, false);
        // Created before anything else because the name label and every fetch read the stored
        // email or name from it.
        sessionManager = new SessionManager(requireContext());

        tvInstructorName = view.findViewById(R.id.tv_instructor_name);
        ivProfile = view.findViewById(R.id.iv_profile);
        tvPendingCount = view.findViewById(R.id.tv_pending_meetings_count);
        tvHomeworkCount = view.findViewById(R.id.tv_homework_count);
        tvNoPending = view.findViewById(R.id.tv_no_pending_meetings);
        rvPendingMeetings = view.findViewById(R.id.rv_pending_meetings);
        tvNoUpcoming = view.findViewById(R.id.tv_no_upcoming_meetings);
        rvUpcomingMeetings = view.findViewById(R.id.rv_upcoming_meetings);
        tvNoScores = view.findViewById(R.id.tv_no_scores);
        rvTopScores = view.findViewById(R.id.rv_top_scores);
        tvNoHomework = view.findViewById(R.id.tv_no_homework);
        rvRecentHomework = view.findViewById(R.id.rv_recent_homework);

        // Shows the cached session name at once; fetchProfile may replace it when the server
        // answers.
        tvInstructorName.setText(sessionManager.getUserName());

        // The adapters must exist before any fetch callback calls updateData on them, so the lists
        // are wired before the requests start.
        setupRecyclerView();
        fetchData();
        fetchProfile();

        return view;
    }

    /**
     * Does nothing when no email is stored. On a reply carrying a non-empty name, it rewrites the
     * session, stores the avatar path and, if the fragment is still attached, refreshes the name
     * label and avatar image.
     */
    private void fetchProfile() {
        String email = sessionManager.getUserEmail();
        if (email == null) return;
        RetrofitClient.getApiService().getUserProfile(email).enqueue(new Callback<AuthResponse>() {
            @Override
            public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().getUser() != null) {
                    UserModel user = response.body().getUser();
                    String name = user.getName();
                    String role = user.getRole();
                    String avatar = user.getAvatar();

                    if (name != null && !name.isEmpty()) {
                        // Keeps the role already stored in the session when the server sends none,
                        // so saveUser never blanks it.
                        String currentRole = role != null ? role : sessionManager.getUserRole();
                        sessionManager.saveUser(email, name, currentRole);
                        if (avatar != null) sessionManager.saveProfileImage(avatar);
                        // The reply can arrive after the fragment has been detached. The session
                        // is still updated then, but the views are left alone.
                        if (isAdded()) {
                            tvInstructorName.setText(name);
                            if (avatar != null && ivProfile != null) {
                                String imgUrl = RetrofitClient.getBaseUrl();
                                // Joins base and avatar with exactly one slash: "base/" with
                                // "img/a.png" and "base" with "/img/a.png" both give
                                // "base/img/a.png".
                                if (imgUrl.endsWith("/")) imgUrl = imgUrl.substring(0, imgUrl.length() - 1);
                                if (!avatar.startsWith("/")) avatar = "/" + avatar;
                                Glide.with(InstructorHomeFragment.this)
                                        .load(imgUrl + avatar)
                                        .transition(DrawableTransitionOptions.withCrossFade())
                                        .placeholder(R.drawable.ic_profile_placeholder)
                                        .error(R.drawable.ic_profile_placeholder)
                                        .circleCrop()
                                        .into(ivProfile);
                            }
                        }
                    }
                }
            }
            // On failure, the cached name from the session stays on screen.
            @Override
            public void onFailure(Call<AuthResponse> call, Throwable t) {}
        });
    }

    /**
     * The pending adapter reacts only to approve and reject, and the upcoming adapter only to
     * join. The score and homework adapters start with empty lists that the fetch callbacks
     * replace.
     */
    private void setupRecyclerView() {
        rvPendingMeetings.setLayoutManager(new LinearLayoutManager(getContext()));
        // Approve and reject both route through handleMeetingAction, which decides whether a
        // dialog is needed.
        pendingAdapter = new InstructorMeetingAdapter(pendingMeetings, new InstructorMeetingAdapter.OnMeetingActionListener() {
            @Override
            public void onApprove(MeetingModel meeting) { handleMeetingAction(meeting, "approved"); }
            @Override
            public void onReject(MeetingModel meeting) { handleMeetingAction(meeting, "rejected"); }
            // Pending meetings can't be joined from here, so join is a no-op.
            @Override
            public void onJoin(MeetingModel meeting) {}
        });
        rvPendingMeetings.setAdapter(pendingAdapter);

        rvUpcomingMeetings.setLayoutManager(new LinearLayoutManager(getContext()));
        upcomingAdapter = new InstructorMeetingAdapter(upcomingMeetings, new InstructorMeetingAdapter.OnMeetingActionListener() {
            @Override
            public void onApprove(MeetingModel meeting) {}
            @Override
            public void onReject(MeetingModel meeting) {}
            @Override
            public void onJoin(MeetingModel meeting) {
                MeetingJoin.open(InstructorHomeFragment.this, meeting);
            }
        });
        rvUpcomingMeetings.setAdapter(upcomingAdapter);

        rvTopScores.setLayoutManager(new LinearLayoutManager(getContext()));
        scoreAdapter = new ScoreAdapter(new ArrayList<>());
        rvTopScores.setAdapter(scoreAdapter);

        rvRecentHomework.setLayoutManager(new LinearLayoutManager(getContext()));
        homeworkAdapter = new ResourceAdapter(new ArrayList<>(), resource -> {
            // Open the homework file in the viewer
            String baseUrl = RetrofitClient.getBaseUrl();
            // A click on a resource with a null or empty link does nothing.
            if (resource.getLink() != null && !resource.getLink().isEmpty()) {
                 try {
                    String fullUrl = resource.getLink();
                    // A link not starting with "http" is treated as server-relative and joined to
                    // baseUrl with one slash. For example, "files/hw.pdf" becomes baseUrl without
                    // its trailing slash plus "/files/hw.pdf".
                    if (!fullUrl.startsWith("http")) {
                         String base = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length()-1) : baseUrl;
                         if (!fullUrl.startsWith("/")) fullUrl = "/" + fullUrl;
                         fullUrl = base + fullUrl;
                    }
                    // The resolved URL and the title are passed under the extra keys "url" and
                    // "title".
                    Intent intent = new Intent(getContext(), ResourceViewerActivity.class);
                    intent.putExtra("url", fullUrl);
                    intent.putExtra("title", resource.getTitle());
                    startActivity(intent);
                } catch (Exception e) {
                     Toast.makeText(getContext(), "Cannot open file", Toast.LENGTH_SHORT).show();
                }
            }
        });
        rvRecentHomework.setAdapter(homeworkAdapter);
    }

    /**
     * Does nothing without a stored email. Starts three unordered requests whose callbacks each
     * touch only their own views. It is also called again after every successful meeting response.
     */
    private void fetchData() {
        String email = sessionManager.getUserEmail();
        if (email == null) return;

        // 1. Fetch Meetings
        RetrofitClient.getApiService().getInstructorMeetings(email).enqueue(new Callback<MeetingResponse>() {
            @Override
            public void onResponse(Call<MeetingResponse> call, Response<MeetingResponse> response) {
                // A response that fails or reports no success leaves both meeting lists and their
                // views unchanged.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    List<MeetingModel> allMeetings = response.body().getData();
                    // Clearing first makes a refresh replace the lists instead of appending
                    // duplicates to them.
                    pendingMeetings.clear();
                    upcomingMeetings.clear();

                    if (allMeetings != null) {
                        for (MeetingModel m : allMeetings) {
                            // Status is matched without regard to case: "Pending" goes to pending,
                            // and "approved" or "confirmed" goes to upcoming. Any other status,
                            // including "rejected" or null, is left out of both lists.
                            if ("pending".equalsIgnoreCase(m.getStatus())) {
                                pendingMeetings.add(m);
                            } else if ("approved".equalsIgnoreCase(m.getStatus()) || "confirmed".equalsIgnoreCase(m.getStatus())) {
                                upcomingMeetings.add(m);
                            }
                        }
                    }
                    // Runs even when the data is null, so both sections then show their empty
                    // messages and the pending count reads 0.
                    updateMeetingUI();
                }
            }

            @Override
            public void onFailure(Call<MeetingResponse> call, Throwable t) {
                // The context is checked because the failure can arrive after the fragment is
                // detached.
                if (getContext() != null) Toast.makeText(getContext(), "Failed to load meetings: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

        // 2. Fetch Recent Homework Submissions
        RetrofitClient.getApiService().getHomeworkSubmissions(email).enqueue(new Callback<ResourceResponse>() {
            @Override
            public void onResponse(Call<ResourceResponse> call, Response<ResourceResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    List<ResourceModel> data = response.body().getData();
                    
                    // Update count regardless of what we show in recycler
                    int count = (data != null) ? data.size() : 0;
                    tvHomeworkCount.setText(String.valueOf(count));

                    // The list is shown only when it has items; otherwise the empty message
                    // replaces it, while the count above still shows 0.
                    if (data != null && !data.isEmpty()) {
                        rvRecentHomework.setVisibility(View.VISIBLE);
                        tvNoHomework.setVisibility(View.GONE);
                        homeworkAdapter.updateData(data);
                    } else {
                        rvRecentHomework.setVisibility(View.GONE);
                        tvNoHomework.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onFailure(Call<ResourceResponse> call, Throwable t) {
                // Keep the current state
            }
        });

        // 3. Fetch Top Scores
        RetrofitClient.getApiService().getScoresByInstructor(email).enqueue(new Callback<TestScoresResponse>() {
            @Override
            public void onResponse(Call<TestScoresResponse> call, Response<TestScoresResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    List<TestScoreModel> allScores = response.body().getData();
                    if (allScores != null && !allScores.isEmpty()) {
                        // Group by student and pick highest percentage
                        Map<String, TestScoreModel> highestScores = new HashMap<>();
                        for (TestScoreModel score : allScores) {
                            // Emails are lowercased so that "AB" and "ab" count as one student.
                            // Every score without an email falls under the single key "", so all
                            // of them collapse into one entry.
                            String sEmail = score.getStudentEmail() != null ? score.getStudentEmail().toLowerCase() : "";
                            // The comparison is strict, so on a tie the score seen first is kept.
                            // For example, 70 then 85 keeps 85, and 80 then 80 keeps the first 80.
                            if (!highestScores.containsKey(sEmail) || score.getPercentage() > highestScores.get(sEmail).getPercentage()) {
                                highestScores.put(sEmail, score);
                            }
                        }
                        
                        // The order comes from the HashMap's values, so the list is not sorted by
                        // percentage.
                        List<TestScoreModel> topScores = new ArrayList<>(highestScores.values());
                        rvTopScores.setVisibility(View.VISIBLE);
                        tvNoScores.setVisibility(View.GONE);
                        scoreAdapter.updateData(topScores);
                    } else {
                        rvTopScores.setVisibility(View.GONE);
                        tvNoScores.setVisibility(View.VISIBLE);
                    }
                }
            }
            @Override
            public void onFailure(Call<TestScoresResponse> call, Throwable t) {
                // Unlike the homework request, a network failure here switches the section to its
                // empty message.
                rvTopScores.setVisibility(View.GONE);
                tvNoScores.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Re-renders both meeting sections from the shared lists. Only the pending section has a count
     * label, and it is set even when the count is zero.
     */
    private void updateMeetingUI() {
        if (pendingMeetings.isEmpty()) {
            rvPendingMeetings.setVisibility(View.GONE);
            tvNoPending.setVisibility(View.VISIBLE);
        } else {
            rvPendingMeetings.setVisibility(View.VISIBLE);
            tvNoPending.setVisibility(View.GONE);
            // Passes the same list instance the adapter was constructed with.
            pendingAdapter.updateData(pendingMeetings);
        }
        tvPendingCount.setText(String.valueOf(pendingMeetings.size()));

        if (upcomingMeetings.isEmpty()) {
            rvUpcomingMeetings.setVisibility(View.GONE);
            tvNoUpcoming.setVisibility(View.VISIBLE);
        } else {
            rvUpcomingMeetings.setVisibility(View.VISIBLE);
            tvNoUpcoming.setVisibility(View.GONE);
            upcomingAdapter.updateData(upcomingMeetings);
        }
    }

    /**
     * Only approval needs a confirmed date and time, so it opens the dialog; any other status is
     * posted at once with neither.
     */
    private void handleMeetingAction(MeetingModel meeting, String status) {
        if ("approved".equalsIgnoreCase(status)) {
            showApprovalDialog(meeting);
        } else {
            sendMeetingResponse(meeting.getId(), status, null, null);
        }
    }

    /**
     * Needs a context to inflate and show the dialog, so it returns silently when the fragment is
     * detached.
     */
    private void showApprovalDialog(MeetingModel meeting) {
        if (getContext() == null) return;
        
        android.view.View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_approve_meeting, null);
        EditText etDate = dialogView.findViewById(R.id.et_confirmed_date);
        EditText etTime = dialogView.findViewById(R.id.et_confirmed_time);

        // The fields start with the student's requested date and time, which the instructor can
        // keep or change.
        etDate.setText(meeting.getRequestedDate());
        etTime.setText(meeting.getRequestedTime());

        etDate.setOnClickListener(v -> {
            final Calendar c = Calendar.getInstance();
            try {
                // The picker starts at the field's current value when it parses as yyyy-MM-dd;
                // empty or unparsable text falls back to today.
                Date d = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(etDate.getText().toString());
                if (d != null) c.setTime(d);
            } catch (Exception ignored) {}
            // The picker's month is zero-based, so it is shifted by one when formatted: month
            // index 2 with day 5 is written as "-03-05".
            new DatePickerDialog(getContext(), (picker, y, m, d) -> 
                    etDate.setText(String.format(Locale.US, "%d-%02d-%02d", y, m + 1, d)),
                    c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
        });

        etTime.setOnClickListener(v -> {
            final Calendar c = Calendar.getInstance();
            try {
                // Only the hour and minute are read back from the Calendar. Text that doesn't
                // parse as HH:mm leaves the picker at the current time.
                Date t = new SimpleDateFormat("HH:mm", Locale.US).parse(etTime.getText().toString());
                if (t != null) c.setTime(t);
            } catch (Exception ignored) {}
            // A 24-hour picker, zero-padded on output: hour 9, minute 5 becomes "09:05".
            new TimePickerDialog(getContext(), (picker, h, m) -> 
                    etTime.setText(String.format(Locale.US, "%02d:%02d", h, m)),
                    c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show();
        });

        // Confirm sends the field text as it stands, without parsing it again, and only when both
        // fields are non-empty. Otherwise a toast asks for both, and the dialog closes on either
        // button.
        new AlertDialog.Builder(getContext())
                .setTitle("Confirm Meeting")
                .setView(dialogView)
                .setPositiveButton("Confirm", (dialog, which) -> {
                    String d = etDate.getText().toString();
                    String t = etTime.getText().toString();
                    if (!d.isEmpty() && !t.isEmpty()) {
                        sendMeetingResponse(meeting.getId(), "approved", d, t);
                    } else {
                        Toast.makeText(getContext(), "Please set date and time", Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Builds a body with "status", adding "confirmedDate" and "confirmedTime" only when they are
     * non-null, so a rejection carries the status alone. A successful reply reruns fetchData,
     * which refreshes every section and not only the meetings.
     */
    private void sendMeetingResponse(String id, String status, String d, String t) {
        Map<String, Object> req = new HashMap<>();
        req.put("status", status);
        if (d != null) req.put("confirmedDate", d);
        if (t != null) req.put("confirmedTime", t);
        RetrofitClient.getApiService().respondToMeeting(id, req).enqueue(new Callback<GenericResponse>() {
            @Override
            public void onResponse(Call<GenericResponse> call, Response<GenericResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    // The status word goes into the message, for example "Meeting rejected
                    // successfully".
                    if (getContext() != null) Toast.makeText(getContext(), "Meeting " + status + " successfully", Toast.LENGTH_SHORT).show();
                    fetchData();
                } else {
                    if (getContext() != null) Toast.makeText(getContext(), "Action failed", Toast.LENGTH_SHORT).show();
                }
            }
            @Override
            public void onFailure(Call<GenericResponse> call, Throwable t) {
                if (getContext() != null) Toast.makeText(getContext(), "Error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Stops the countdowns of both meeting adapters. The null checks cover a fragment destroyed
     * before onCreateView created the adapters.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (pendingAdapter != null) pendingAdapter.stopCountdown();
        if (upcomingAdapter != null) upcomingAdapter.stopCountdown();
    }
}
