/*
 * Shows a per-subject chapter timeline and lets the user record each chapter's completion and
 * confidence, kept in step with a remote service. onCreateView binds the views, builds the list
 * for the default subject, wires the subject toggle and starts a fetch of the user's progress. The
 * fetched map, keyed by subject and then by chapter, is the shared state that the toggle, the edit
 * dialog and the percentage labels all read. A successful save posts one chapter and then fetches
 * the whole map again, so the list and percentages refresh only after the server answers. Without
 * a stored email nothing is sent or fetched.
 */
package in.pelverix.ui.main.fragments;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.slider.Slider;
import com.google.android.material.switchmaterial.SwitchMaterial;

import in.pelverix.R;
import in.pelverix.data.models.GenericResponse;
import in.pelverix.data.models.JourneyProgress;
import in.pelverix.data.models.SyllabusData;
import in.pelverix.data.remote.RetrofitClient;
import in.pelverix.ui.main.adapters.TimelineAdapter;
import in.pelverix.utils.SessionManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TimelineFragment extends Fragment {

    private RecyclerView rvTimeline;
    private TextView tvPhysics, tvChemistry, tvMath;
    private TimelineAdapter adapter;
    private SessionManager sessionManager;
    private MaterialButtonToggleGroup toggleGroupSubject;
    /**
     * Subject key to chapter name to progress; it starts empty, so reads before the first fetch
     * find no entry, and each successful fetch replaces it whole rather than merging.
     */
    private Map<String, Map<String, JourneyProgress.ChapterProgress>> progressData = new HashMap<>();
    /**
     * Key into both SyllabusData.SYLLABUS and progressData, so it must match the strings set in
     * setupToggleGroup or both lookups return null.
     */
    private String currentSubject = "physics";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_timeline, container, false);
        sessionManager = new SessionManager(requireContext());

        rvTimeline = view.findViewById(R.id.rv_timeline);
        tvPhysics = view.findViewById(R.id.tv_physics_percent);
        tvChemistry = view.findViewById(R.id.tv_chemistry_percent);
        tvMath = view.findViewById(R.id.tv_math_percent);
        toggleGroupSubject = view.findViewById(R.id.toggle_group_subject);

        setupRecyclerView();
        setupToggleGroup();
        // Runs after setupRecyclerView because the fetch callback calls updateTimeline, which
        // needs the adapter.
        fetchProgress();

        return view;
    }

    private void setupRecyclerView() {
        // Progress starts as null and the fetched map arrives later through updateData; tapping a
        // chapter passes its name to showUpdateDialog.
        adapter = new TimelineAdapter(SyllabusData.SYLLABUS.get(currentSubject), null,
                this::showUpdateDialog);
        rvTimeline.setAdapter(adapter);
    }

    private void showUpdateDialog(String chapterName) {
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_update_progress, null);
        AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setView(dialogView)
                .create();

        TextView tvName = dialogView.findViewById(R.id.tv_chapter_name);
        SwitchMaterial switchCompleted = dialogView.findViewById(R.id.switch_completed);
        Slider sliderConfidence = dialogView.findViewById(R.id.slider_confidence);
        MaterialButton btnCancel = dialogView.findViewById(R.id.btn_cancel);
        MaterialButton btnSave = dialogView.findViewById(R.id.btn_save);

        tvName.setText(chapterName);

        Map<String, JourneyProgress.ChapterProgress> currentSubjectProgress = progressData.get(currentSubject);
        // Prefill only when this chapter has a saved entry; otherwise the switch and slider keep
        // the defaults from the layout.
        if (currentSubjectProgress != null && currentSubjectProgress.containsKey(chapterName)) {
            JourneyProgress.ChapterProgress existing = currentSubjectProgress.get(chapterName);
            switchCompleted.setChecked(existing.isCompleted());
            // The stored confidence has to fit the slider's range and step from the layout, since
            // Slider rejects other values.
            sliderConfidence.setValue(existing.getConfidence());
        }

        btnCancel.setOnClickListener(v -> dialog.dismiss());
        btnSave.setOnClickListener(v -> {
            // The slider value is a float and is truncated, so 3.7 is saved as 3.
            saveProgress(chapterName, switchCompleted.isChecked(), (int)sliderConfidence.getValue());
            dialog.dismiss();
        });

        dialog.show();
    }

    private void saveProgress(String chapter, boolean completed, int confidence) {
        String email = sessionManager.getUserEmail();
        // Without a stored email the save is dropped silently and no request is made.
        if (email == null) return;

        JourneyProgress.ChapterProgress cp = new JourneyProgress.ChapterProgress();
        cp.setCompleted(completed);
        cp.setConfidence(confidence);
        // Only a completed chapter gets a date: day, short month name and four-digit year in the
        // device locale.
        if (completed) {
            cp.setCompletionDate(new SimpleDateFormat("dd MMM yyyy", Locale.getDefault()).format(new Date()));
        }

        Map<String, Object> body = new HashMap<>();
        body.put("email", email);
        // The subject is read when Save is pressed, so the entry goes to whichever subject is
        // selected at that moment.
        body.put("subject", currentSubject);
        body.put("chapter", chapter);
        body.put("progress", cp);

        RetrofitClient.getApiService().updateJourneyProgress(body).enqueue(new Callback<GenericResponse>() {
            @Override
            public void onResponse(@NonNull Call<GenericResponse> call, @NonNull Response<GenericResponse> response) {
                // Success needs an HTTP 2xx, a body and the body's own success flag; anything else
                // shows the failure toast.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    // The getContext check skips the toast if the fragment has been detached by
                    // the time the response arrives.
                    if (getContext() != null) Toast.makeText(getContext(), "Progress updated", Toast.LENGTH_SHORT).show();
                    // Fetches again instead of patching progressData locally, so the list and
                    // percentages show the server's state.
                    fetchProgress(); // Refresh data
                } else {
                    if (getContext() != null) Toast.makeText(getContext(), "Failed to update progress", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(@NonNull Call<GenericResponse> call, @NonNull Throwable t) {
                if (getContext() != null) Toast.makeText(getContext(), "Error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void setupToggleGroup() {
        toggleGroupSubject.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
            // The listener also fires for the button being unchecked; only the newly checked one
            // changes the subject, and an unknown id keeps the old one.
            if (isChecked) {
                if (checkedId == R.id.btn_physics) currentSubject = "physics";
                else if (checkedId == R.id.btn_chemistry) currentSubject = "chemistry";
                else if (checkedId == R.id.btn_math) currentSubject = "mathematics";
                
                updateTimeline();
            }
        });
    }

    private void updateTimeline() {
        List<String> chapters = SyllabusData.SYLLABUS.get(currentSubject);
        // Null until a fetch returns data for this subject; the adapter then gets no progress for
        // the list.
        Map<String, JourneyProgress.ChapterProgress> subjectProgress = progressData.get(currentSubject);
        adapter.updateData(chapters, subjectProgress);
    }

    private void fetchProgress() {
        String email = sessionManager.getUserEmail();
        if (email == null) return;

        RetrofitClient.getApiService().getJourneyProgress(email).enqueue(new Callback<JourneyProgress>() {
            @Override
            public void onResponse(Call<JourneyProgress> call, Response<JourneyProgress> response) {
                if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                    // Replaces the whole map, then redraws all three percentages and the current
                    // list. An HTTP error or empty data is ignored here with no message.
                    progressData = response.body().getData();
                    calculateAndDisplayOverallProgress();
                    updateTimeline();
                }
            }

            @Override
            public void onFailure(Call<JourneyProgress> call, Throwable t) {
                if (getContext() != null) Toast.makeText(getContext(), "Failed to load journey progress", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void calculateAndDisplayOverallProgress() {
        displaySubjectProgress("physics", tvPhysics);
        displaySubjectProgress("chemistry", tvChemistry);
        displaySubjectProgress("mathematics", tvMath);
    }

    private void displaySubjectProgress(String subject, TextView tv) {
        List<String> chapters = SyllabusData.SYLLABUS.get(subject);
        Map<String, JourneyProgress.ChapterProgress> subjectProgress = progressData.get(subject);

        // A subject missing from the syllabus or from the fetched progress shows 0%.
        if (chapters == null || subjectProgress == null) {
            tv.setText("0%");
            return;
        }

        int completedCount = 0;
        for (String chapter : chapters) {
            JourneyProgress.ChapterProgress cp = subjectProgress.get(chapter);
            if (cp != null && cp.isCompleted()) {
                completedCount++;
            }
        }

        // Float division, then truncation: 7 of 30 chapters gives 23.33 and shows 23%. Progress
        // entries for chapters not in the syllabus are never counted, and an empty chapter list
        // gives NaN, which the int cast turns into 0.
        int percentage = (int) (((float) completedCount / chapters.size()) * 100);
        tv.setText(percentage + "%");
    }
}
