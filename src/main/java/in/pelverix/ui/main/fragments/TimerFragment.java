/*
 * Runs a countdown study timer in two modes and reports a finished session to a remote service. In
 * Smart mode, question counts per subject, a revision time and a custom subject's count and
 * minutes per question become minutes per block, laid end to end in a fixed order; Classic mode is
 * one block of typed minutes. recalculateFromInputs sets the total, the remaining time and the
 * cumulative block ends that both the Focus label and Skip read. The Start, Pause/Resume and Skip
 * buttons drive one CountDownTimer, and reaching zero, by ticking or by skipping, records the
 * session.
 */
package in.pelverix.ui.main.fragments;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.tabs.TabLayout;

import in.pelverix.R;
import in.pelverix.data.models.GenericResponse;
import in.pelverix.data.models.StudyActivityRequest;
import in.pelverix.data.remote.RetrofitClient;
import in.pelverix.utils.SessionManager;

import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TimerFragment extends Fragment {

    /**
     * Twenty-five minutes in milliseconds, in effect only until recalculateFromInputs first runs.
     */
    private static final long DEFAULT_START_TIME_IN_MILLIS = 25 * 60 * 1000L;

    // Time per question (in minutes) for Smart Mode
    private static final int MATH_MIN_PER_Q = 8;
    private static final int PHYS_MIN_PER_Q = 5;
    private static final int CHEM_MIN_PER_Q = 3;
    private static final int BIO_MIN_PER_Q = 5;

    private TextView tvTimer, tvCurrentSubject;
    private CircularProgressIndicator progressTimer;
    private Button btnStart, btnPause, btnSkip;
    private View cardTimerActive;
    private EditText etMath, etPhysics, etChem, etBio, etClassicMinutes, etRevisionMinutes, etCustomSubject, etCustomQuestions, etCustomTime;
    private TabLayout tabMode;
    private View layoutSmartMode, layoutClassicMode;

    private CountDownTimer countDownTimer;
    /**
     * True from startTimer until a pause, the finish or a skip to zero; the Pause button and
     * updateButtons branch on it.
     */
    private boolean timerRunning;
    private long startTimeInMillis = DEFAULT_START_TIME_IN_MILLIS;
    /**
     * Starting equal to the total is what updateButtons reads as a session not yet begun.
     */
    private long timeLeftInMillis = startTimeInMillis;
    /**
     * Follows the selected tab: tab 0 is Smart and any other tab is Classic. It is read only when
     * inputs are recalculated.
     */
    private boolean isSmartMode = true;
    
    private int mathMinutes = 0, physMinutes = 0, chemMinutes = 0, bioMinutes = 0, revisionMinutes = 0, customMinutes = 0;
    private String customSubjectName = "";
    /**
     * Sum of all question counts in Smart mode and 0 in Classic; sent with the recorded session.
     */
    private int plannedQuestions = 0;
    /**
     * Cumulative end minute of each block in the order Revision, Mathematics, Physics, Chemistry,
     * Biology, Custom; the values never decrease and the last equals the total minutes.
     */
    private final int[] segmentBoundaries = new int[6];

    private SessionManager sessionManager;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_timer, container, false);
        sessionManager = new SessionManager(requireContext());

        tvTimer = view.findViewById(R.id.tv_timer);
        tvCurrentSubject = view.findViewById(R.id.tv_current_subject);
        progressTimer = view.findViewById(R.id.progress_timer);
        btnStart = view.findViewById(R.id.btn_start_timer);
        btnPause = view.findViewById(R.id.btn_pause);
        btnSkip = view.findViewById(R.id.btn_skip);
        cardTimerActive = view.findViewById(R.id.card_timer_active);

        etMath = view.findViewById(R.id.et_math_questions);
        etPhysics = view.findViewById(R.id.et_physics_questions);
        etChem = view.findViewById(R.id.et_chemistry_questions);
        etBio = view.findViewById(R.id.et_bio_questions);
        etClassicMinutes = view.findViewById(R.id.et_classic_minutes);
        etRevisionMinutes = view.findViewById(R.id.et_revision_minutes);
        etCustomSubject = view.findViewById(R.id.et_custom_subject);
        etCustomQuestions = view.findViewById(R.id.et_custom_questions);
        etCustomTime = view.findViewById(R.id.et_custom_time);
        
        tabMode = view.findViewById(R.id.tab_mode);
        layoutSmartMode = view.findViewById(R.id.layout_smart_mode);
        layoutClassicMode = view.findViewById(R.id.layout_classic_mode);

        // Each view is null-checked; a layout without the mode tabs stays in Smart mode.
        if (tabMode != null) {
            tabMode.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    if (tab.getPosition() == 0) {
                        // Switching tabs changes only the flag and which inputs are visible;
                        // totals are recomputed on the next Start.
                        isSmartMode = true;
                        if (layoutSmartMode != null) layoutSmartMode.setVisibility(View.VISIBLE);
                        if (layoutClassicMode != null) layoutClassicMode.setVisibility(View.GONE);
                    } else {
                        isSmartMode = false;
                        if (layoutSmartMode != null) layoutSmartMode.setVisibility(View.GONE);
                        if (layoutClassicMode != null) layoutClassicMode.setVisibility(View.VISIBLE);
                    }
                }
                @Override public void onTabUnselected(TabLayout.Tab tab) {}
                @Override public void onTabReselected(TabLayout.Tab tab) {}
            });
        }

        if (btnStart != null) btnStart.setOnClickListener(v -> {
            // Inputs are read again on every Start, and recalculateFromInputs sets the remaining
            // time to the new total before the countdown begins.
            recalculateFromInputs();
            startTimer();
        });
        // The same button pauses a running timer and resumes a paused one
        if (btnPause != null) btnPause.setOnClickListener(v -> {
            if (timerRunning) pauseTimer();
            else if (timeLeftInMillis > 0) startTimer();
        });
        if (btnSkip != null) btnSkip.setOnClickListener(v -> skipCurrentBlock());

        // Fills the timer text, progress maximum and focus label from any prefilled inputs before
        // the first Start.
        recalculateFromInputs();
        updateButtons();

        return view;
    }

    private void recalculateFromInputs() {
        int qMath, qPhys, qChem, qBio, qCustom;
        if (!isSmartMode) {
            // CLASSIC MODE
            int minutes = parseIntSafe(etClassicMinutes, 25);
            // A zero or negative entry falls back to 25 minutes, as an empty or non-numeric one
            // already does.
            if (minutes <= 0) minutes = 25;
            // The long factors keep the millisecond product from overflowing int for large minute
            // counts.
            startTimeInMillis = minutes * 60L * 1000L;
            timeLeftInMillis = startTimeInMillis;
            
            mathMinutes = minutes;
            physMinutes = 0;
            chemMinutes = 0;
            bioMinutes = 0;
            revisionMinutes = 0;
            customMinutes = 0;
            plannedQuestions = 0;
            // The revision block is empty and all other ends are equal, so the label reads
            // Mathematics for the whole session and then Finished.
            segmentBoundaries[0] = revisionMinutes;
            for (int i = 1; i < segmentBoundaries.length; i++) segmentBoundaries[i] = minutes;
        } else {
            // SMART MODE
            qMath = parseIntSafe(etMath, 0);
            qPhys = parseIntSafe(etPhysics, 0);
            qChem = parseIntSafe(etChem, 0);
            qBio = parseIntSafe(etBio, 0);
            revisionMinutes = parseIntSafe(etRevisionMinutes, 0);
            qCustom = parseIntSafe(etCustomQuestions, 0);
            // Custom time is questions times minutes per question, e.g. 4 questions at 6 minutes
            // gives 24.
            customMinutes = qCustom * parseIntSafe(etCustomTime, 0);
            plannedQuestions = qMath + qPhys + qChem + qBio + qCustom;
            customSubjectName = (etCustomSubject != null) ? etCustomSubject.getText().toString().trim() : "";
            if (customSubjectName.isEmpty()) customSubjectName = "Custom Subject";

            // With nothing entered at all, Smart mode falls back to a single 25-minute Mathematics
            // block.
            if (qMath == 0 && qPhys == 0 && qChem == 0 && qBio == 0 && revisionMinutes == 0 && customMinutes == 0) {
                mathMinutes = 25; 
                physMinutes = 0;
                chemMinutes = 0;
                bioMinutes = 0;
                revisionMinutes = 0;
                customMinutes = 0;
            } else {
                // For example, 3 Mathematics and 4 Chemistry questions give 24 and 12 minutes.
                mathMinutes = qMath * MATH_MIN_PER_Q;
                physMinutes = qPhys * PHYS_MIN_PER_Q;
                chemMinutes = qChem * CHEM_MIN_PER_Q;
                bioMinutes = qBio * BIO_MIN_PER_Q;
            }

            int totalMinutes = revisionMinutes + mathMinutes + physMinutes + chemMinutes + bioMinutes + customMinutes;
            startTimeInMillis = totalMinutes * 60L * 1000L;
            timeLeftInMillis = startTimeInMillis;

            // Cumulative block ends: [Revision, Math, Phys, Chem, Bio, Custom]
            segmentBoundaries[0] = revisionMinutes;
            // Example: 10 revision minutes, 3 Mathematics and 4 Chemistry questions give 46
            // minutes in all and ends 10, 34, 34, 46, 46, 46; an empty block shares its end with
            // the block before.
            segmentBoundaries[1] = segmentBoundaries[0] + mathMinutes;
            segmentBoundaries[2] = segmentBoundaries[1] + physMinutes;
            segmentBoundaries[3] = segmentBoundaries[2] + chemMinutes;
            segmentBoundaries[4] = segmentBoundaries[3] + bioMinutes;
            segmentBoundaries[5] = segmentBoundaries[4] + customMinutes;
        }

        if (progressTimer != null) {
            // The ring counts whole seconds: its maximum is the total and updateCountDownText sets
            // it to the seconds left, so it empties as time passes.
            int totalSeconds = (int) (startTimeInMillis / 1000L);
            progressTimer.setMax(totalSeconds);
        }
        updateCountDownText();
    }

    /**
     * Returns defaultValue for a null view, blank text, or text Integer.parseInt rejects, such as
     * "2.5" or a number beyond int range; negative numbers pass through unchanged.
     */
    private int parseIntSafe(EditText editText, int defaultValue) {
        if (editText == null) return defaultValue;
        String text = editText.getText() != null ? editText.getText().toString().trim() : "";
        if (text.isEmpty()) return defaultValue;
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    private void startTimer() {
        // Each call builds a fresh one-second timer from timeLeftInMillis, which is how resume
        // continues where pause stopped.
        countDownTimer = new CountDownTimer(timeLeftInMillis, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                timeLeftInMillis = millisUntilFinished;
                updateCountDownText();
            }

            @Override
            public void onFinish() {
                // Remaining time is set to 0 here because the last tick may not report zero; then
                // the label and buttons update and the session is recorded.
                timeLeftInMillis = 0;
                timerRunning = false;
                updateCountDownText();
                updateButtons();
                recordStudySession();
            }
        }.start();
        timerRunning = true;
        updateButtons();
    }

    private void skipCurrentBlock() {
        // Skip does nothing unless the countdown is running and the total is above zero.
        if (!timerRunning || startTimeInMillis <= 0) return;

        // Whole minutes elapsed, truncated, so 90 seconds in counts as 1.
        int elapsedMinutes = (int) ((startTimeInMillis - timeLeftInMillis) / 60000L);
        int activeIndex = -1;
        for (int i = 0; i < segmentBoundaries.length; i++) {
            // The first end above the elapsed minute marks the active block; an empty block shares
            // the previous end, so it is passed over.
            if (elapsedMinutes < segmentBoundaries[i]) {
                activeIndex = i;
                break;
            }
        }

        // Past the last end there is no block left to skip.
        if (activeIndex == -1) return;

        int currentBlockEnd = segmentBoundaries[activeIndex];
        int minutesToSkip = currentBlockEnd - elapsedMinutes;

        if (minutesToSkip <= 0) return;

        // With ends 10, 34, 34, 46 and 12.5 minutes elapsed, elapsed reads 12, the active end is
        // 34, and 22 minutes come off, leaving 34.5 elapsed.
        timeLeftInMillis -= (minutesToSkip * 60000L);

        if (countDownTimer != null) {
            // The old timer is cancelled before any new one starts, so only one ticks at a time.
            countDownTimer.cancel();
        }

        // Skipping through the last block ends the session as onFinish does, including recording
        // it.
        if (timeLeftInMillis <= 0) {
            timeLeftInMillis = 0;
            timerRunning = false;
            updateCountDownText();
            updateButtons();
            recordStudySession();
        } else {
            startTimer();
        }
    }

    private void pauseTimer() {
        if (countDownTimer != null) countDownTimer.cancel();
        timerRunning = false;
        updateButtons();
    }

    /**
     * Stops the countdown and restores the full total without recording anything, so the buttons
     * read as unstarted.
     */
    private void resetTimer() {
        if (countDownTimer != null) countDownTimer.cancel();
        timerRunning = false;
        timeLeftInMillis = startTimeInMillis;
        updateCountDownText();
        updateButtons();
    }

    private void updateCountDownText() {
        // For example, 1,499,000 ms is 1499 seconds and shows 24:59.
        int minutes = (int) (timeLeftInMillis / 1000) / 60;
        int seconds = (int) (timeLeftInMillis / 1000) % 60;
        String timeLeftFormatted = String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
        if (tvTimer != null) tvTimer.setText(timeLeftFormatted);
        if (progressTimer != null) progressTimer.setProgress((int) (timeLeftInMillis / 1000L));

        // A zero total leaves the label unchanged. The strict comparisons never select a block
        // whose end equals the previous one: with ends 10, 34, 34, 46, minute 34 goes straight
        // from Mathematics to Chemistry.
        if (tvCurrentSubject != null && startTimeInMillis > 0) {
            int currentElapsedMinutes = (int) ((startTimeInMillis - timeLeftInMillis) / 60000L);
            String subject = "";
            if (currentElapsedMinutes < segmentBoundaries[0]) {
                subject = "Focus: Revision";
            } else if (currentElapsedMinutes < segmentBoundaries[1]) {
                subject = "Focus: Mathematics";
            } else if (currentElapsedMinutes < segmentBoundaries[2]) {
                subject = "Focus: Physics";
            } else if (currentElapsedMinutes < segmentBoundaries[3]) {
                subject = "Focus: Chemistry";
            } else if (currentElapsedMinutes < segmentBoundaries[4]) {
                subject = "Focus: Biology";
            } else if (currentElapsedMinutes < segmentBoundaries[5]) {
                subject = "Focus: " + customSubjectName;
            } else {
                subject = "Finished";
            }
            tvCurrentSubject.setText(subject);
        }
    }

    private void updateButtons() {
        if (cardTimerActive != null) {
            // Paused means stopped with some time used; this also holds at zero, so the card stays
            // visible after a session ends.
            boolean isPaused = !timerRunning && timeLeftInMillis < startTimeInMillis;
            cardTimerActive.setVisibility(timerRunning || isPaused ? View.VISIBLE : View.GONE);
        }

        if (timerRunning) {
            btnStart.setVisibility(View.GONE);
            btnPause.setText("Pause");
        } else {
            btnStart.setVisibility(View.VISIBLE);
            btnPause.setText("Resume");
            // Remaining time equal to the total marks a session not yet started; any less means
            // one is under way.
            if (timeLeftInMillis == startTimeInMillis) {
                btnStart.setText("Start Study Session");
            } else {
                btnStart.setText("Continue Session");
            }
        }
    }

    private void recordStudySession() {
        String email = sessionManager.getUserEmail();
        if (email == null) return;
        // Sends the planned length in whole minutes from startTimeInMillis, with the planned
        // question count.
        StudyActivityRequest request = new StudyActivityRequest(email, "focus", (int) (startTimeInMillis / 60000L), plannedQuestions, "General Study");
        RetrofitClient.getApiService().recordActivity(request).enqueue(new Callback<GenericResponse>() {
            @Override
            public void onResponse(@NonNull Call<GenericResponse> call, @NonNull Response<GenericResponse> response) {
                // The session may end after its screen is gone; it is recorded all the same.
                if (response.isSuccessful() && isAdded()) {
                    Toast.makeText(requireContext(), "Study session recorded!", Toast.LENGTH_SHORT).show();
                }
            }
            // A failed request is dropped with no message and no retry.
            @Override public void onFailure(@NonNull Call<GenericResponse> call, @NonNull Throwable t) {}
        });
    }
}
