/*
 * Exercises the quiz, the study timer's smart and classic sessions and the chapter timeline from a
 * signed-in student's home, checking what each one records with the test backend. Setup signs in
 * and launches MainActivity. click taps a view and idles the main looper so fragment changes and
 * posted work finish. pass advances the looper clock so timer ticks run with no real waiting.
 * recorded reads the backend's study totals, which sum every activity of the student, so the timer
 * tests compare them with what each session should add.
 */
package in.pelverix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.slider.Slider;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;

import in.pelverix.AppTest;
import in.pelverix.R;
import in.pelverix.data.models.StatsResponse;
import in.pelverix.data.remote.RetrofitClient;
import in.pelverix.ui.main.MainActivity;
import in.pelverix.ui.main.fragments.HomeFragment;

public class StudyToolsTest extends AppTest {

    private MainActivity main;

    @Before
    public void openHome() {
        signedInAs("asha@pelverix.test", "Asha", "student");
        main = launch(MainActivity.class);
    }

    private String shownText(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advancing the main looper's clock runs at once every tick posted for that span.
     */
    private static void pass(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    @Test
    public void quizScoresAnswersAndReturnsHome() {
        click(R.id.action_quiz);
        // back from a screen opened above it, the quiz still has its three questions
        click(R.id.fab_schedule);
        main.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup options = main.findViewById(R.id.ll_options_container);
        assertEquals("Question 1 of 3", shownText(R.id.tv_question_progress));
        assertFalse(main.findViewById(R.id.btn_submit_quiz).isEnabled());

        // All three picks are option 0, which is right for the first and third questions and wrong
        // for the second.
        int[] picks = {0, 0, 0}; // right, wrong, right
        for (int i = 0; i < picks.length; i++) {
            options.getChildAt(picks[i]).performClick();
            click(R.id.btn_submit_quiz);
            // Each answer shows a verdict toast and the explanation card. The button then reads
            // Next Question, or Complete Quiz on the last question.
            assertEquals(i == 1 ? "Incorrect" : "Correct!", ShadowToast.getTextOfLatestToast());
            assertEquals(View.VISIBLE, main.findViewById(R.id.card_explanation).getVisibility());
            assertEquals(i == 2 ? "Complete Quiz" : "Next Question", shownText(R.id.btn_submit_quiz));
            if (i == 1) {
                // Moving on after the wrong second answer shows 1 right out of 3 and 50% accuracy,
                // which is 1 correct of the 2 answered.
                click(R.id.btn_submit_quiz);
                assertEquals("Score: 1/3", shownText(R.id.tv_quiz_score));
                assertEquals("50% accuracy", shownText(R.id.tv_accuracy));
            } else if (i == 0) {
                // After the first answer, the button only advances to the next question.
                click(R.id.btn_submit_quiz);
            }
        }
        // Completing reports 2 of 3 and returns to the home fragment.
        click(R.id.btn_submit_quiz);
        assertEquals("Quiz Completed! Score: 2/3", ShadowToast.getTextOfLatestToast());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof HomeFragment);
    }

    private void openTimer() {
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_timer);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private StatsResponse.Totals recorded() throws IOException {
        return RetrofitClient.getApiService().getStats("asha@pelverix.test").execute().body().getData().getTotals();
    }

    private int recordedMinutes() throws IOException {
        return recorded().getTotalMinutes();
    }

    @Test
    public void smartSessionRunsItsBlocksAndRecordsItself() throws IOException {
        openTimer();
        ((EditText) main.findViewById(R.id.et_revision_minutes)).setText("10");
        ((EditText) main.findViewById(R.id.et_math_questions)).setText("2");
        ((EditText) main.findViewById(R.id.et_chemistry_questions)).setText("4");
        ((EditText) main.findViewById(R.id.et_custom_subject)).setText("Botany");
        ((EditText) main.findViewById(R.id.et_custom_questions)).setText("1");
        ((EditText) main.findViewById(R.id.et_custom_time)).setText("2");
        // The smart session starts with the revision block before the subject blocks.
        click(R.id.btn_start_timer);
        assertEquals("Focus: Revision", shownText(R.id.tv_current_subject));

        pass(Duration.ofSeconds(90));
        click(R.id.btn_pause);
        assertEquals("Resume", shownText(R.id.btn_pause));
        String paused = shownText(R.id.tv_timer);
        // While paused, five minutes pass with the clock text unchanged, and the active card stays
        // on screen.
        pass(Duration.ofMinutes(5));
        assertEquals(paused, shownText(R.id.tv_timer));
        assertEquals(View.VISIBLE, main.findViewById(R.id.card_timer_active).getVisibility());
        click(R.id.btn_pause);
        assertEquals("Pause", shownText(R.id.btn_pause));

        // Each skip moves to the next block in the order revision, mathematics, chemistry, then
        // the custom subject. Skipping the last block ends the session and records it.
        click(R.id.btn_skip);
        assertEquals("Focus: Mathematics", shownText(R.id.tv_current_subject));
        click(R.id.btn_skip);
        assertEquals("Focus: Chemistry", shownText(R.id.tv_current_subject));
        click(R.id.btn_skip);
        assertEquals("Focus: Botany", shownText(R.id.tv_current_subject));
        click(R.id.btn_skip);
        awaitToast("Study session recorded!");
        // The questions are 2 + 4 + 1 = 7, the counts entered for the three question blocks. The
        // minutes total is 40 because this session is the student's only recorded activity.
        assertEquals(40, recordedMinutes());
        assertEquals(7, recorded().getTotalQuestions());

        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_home);
        // Home divides the 40 minutes by 60, about 0.67, and shows it to one decimal as "0.7".
        await(() -> "0.7".equals(shownText(R.id.tv_hours_studied)));
        assertEquals("7", shownText(R.id.tv_questions_solved));
    }

    @Test
    public void classicSessionRecordsItsOwnMinutes() throws IOException {
        openTimer();
        assertEquals("25:00", shownText(R.id.tv_timer));
        assertEquals("Focus: Mathematics", shownText(R.id.tv_current_subject));
        ((TabLayout) main.findViewById(R.id.tab_mode)).getTabAt(1).select();
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_classic_mode).getVisibility());
        ((EditText) main.findViewById(R.id.et_classic_minutes)).setText("2");
        click(R.id.btn_start_timer);
        assertEquals("Focus: Mathematics", shownText(R.id.tv_current_subject));
        CircularProgressIndicator ring = main.findViewById(R.id.progress_timer);
        // The ring's maximum is the session length in seconds: 2 minutes gives 120.
        assertEquals(120, ring.getMax());
        pass(Duration.ofSeconds(30));
        // After 30 seconds, the text and the ring both show 89 seconds left, one below 120 − 30.
        assertEquals("01:29", shownText(R.id.tv_timer));
        assertEquals(89, ring.getProgress());
        // 91 more seconds make 121 in all, past the 120-second length. The session therefore ends
        // and records its 2 minutes with no questions.
        pass(Duration.ofSeconds(91));
        awaitToast("Study session recorded!");
        assertEquals(2, recordedMinutes());
        assertEquals(0, recorded().getTotalQuestions());
        assertEquals("00:00", shownText(R.id.tv_timer));
        assertEquals("Finished", shownText(R.id.tv_current_subject));
        assertEquals(0, ring.getProgress());

        // a finished session is not resumed and recorded again
        click(R.id.btn_pause);
        // Five seconds after pause is pressed on the finished session, the total is still 2.
        pass(Duration.ofSeconds(5));
        assertEquals(2, recordedMinutes());

        // one that ends while another tab is shown is still recorded
        click(R.id.btn_start_timer);
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_home);
        // A second 2-minute session runs out while home is shown. Another 121 seconds pass its
        // end, and the total reaches 2 + 2 = 4.
        pass(Duration.ofSeconds(121));
        await(() -> {
            try {
                return recordedMinutes() == 4;
            } catch (IOException e) {
                // The lambda cannot throw a checked exception, so a failed read is rethrown as an
                // AssertionError.
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void timelineSavesChapterProgressAndSubjectPercentages() {
        click(R.id.action_progress);
        RecyclerView timeline = main.findViewById(R.id.rv_timeline);
        // The timeline opens with 20 chapters, and row 1 is Kinematics.
        assertEquals(20, timeline.getAdapter().getItemCount());

        row(timeline, 1).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Kinematics", ((TextView) dialog.findViewById(R.id.tv_chapter_name)).getText().toString());
        ((SwitchMaterial) dialog.findViewById(R.id.switch_completed)).setChecked(true);
        ((Slider) dialog.findViewById(R.id.slider_confidence)).setValue(4);
        dialog.findViewById(R.id.btn_save).performClick();
        awaitToast("Progress updated");

        // Completing one of the 20 chapters gives 1 / 20 = 5% for physics, while chemistry stays
        // at 0%.
        await(() -> "5%".equals(shownText(R.id.tv_physics_percent)));
        assertEquals("0%", shownText(R.id.tv_chemistry_percent));
        View kinematics = row(timeline, 1);
        // The saved chapter's row expands to show its details, including the chosen confidence.
        assertEquals(View.VISIBLE, kinematics.findViewById(R.id.ll_details).getVisibility());
        assertEquals("Confidence: 4", text(kinematics, R.id.tv_confidence));

        click(R.id.btn_chemistry);
        // Chemistry lists 19 chapters, and its row 1 has no saved progress, so its details stay
        // hidden.
        assertEquals(19, timeline.getAdapter().getItemCount());
        assertEquals(View.GONE, row(timeline, 1).findViewById(R.id.ll_details).getVisibility());

        // a save whose reply comes after Back
        row(timeline, 1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_save).performClick();
        // Back pops the timeline straight after the save is sent, and settle lets the reply arrive
        // while no timeline is shown.
        main.getSupportFragmentManager().popBackStackImmediate();
        settle();
    }
}
