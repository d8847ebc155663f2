/*
 * Robolectric tests that drive the instructor dashboard tabs and the availability screen against
 * the backend that AppTest starts for each test. Each test first stores data through ApiService
 * calls made synchronously on the test thread: meeting requests, a profile photo or a homework
 * upload. It then opens the dashboard on one tab and waits with await until the replies reach the
 * lists and text views. Rows are bound through row() and clicked, and each test checks toasts, the
 * intents that were started, or data read back from the API. Two tests end by acting and then
 * leaving the tab at once; nothing is asserted after that, so they fail only if delivering the
 * late reply throws.
 */
package in.pelverix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import in.pelverix.AppTest;
import in.pelverix.R;
import in.pelverix.data.models.MeetingModel;
import in.pelverix.data.models.MeetingRequest;
import in.pelverix.data.remote.ApiService;
import in.pelverix.data.remote.RetrofitClient;
import in.pelverix.ui.instructor.InstructorAvailabilityActivity;
import in.pelverix.ui.instructor.InstructorDashboardActivity;
import in.pelverix.ui.main.ResourceViewerActivity;
import in.pelverix.utils.SessionManager;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class InstructorTest extends AppTest {

    /**
     * Used both as the signed-in user and as the instructor email in every seeded request, so the
     * seeded data is what the dashboard fetches for this user.
     */
    private static final String INSTRUCTOR = "ravi@pelverix.test";
    private ApiService api;
    private SessionManager session;
    private InstructorDashboardActivity dashboard;

    @Before
    public void signIn() {
        // JUnit runs AppTest's @Before before this one, so the base URL property is already set
        // when the client is obtained on the next line.
        session = signedInAs(INSTRUCTOR, "Ravi Kumar", "instructor");
        api = RetrofitClient.getApiService();
    }

    /**
     * execute() blocks until the backend answers, so the meeting exists before any screen loads.
     * Every request asks for 2027-01-15 at 16:00.
     */
    private void requestMeeting(String topic) throws IOException {
        api.requestMeeting(new MeetingRequest("asha@pelverix.test", INSTRUCTOR, topic, "2027-01-15", "16:00")).execute();
    }

    /**
     * Each call launches a new dashboard and replaces the field. Idling the main looper only runs
     * the tab switch; network replies still need await.
     */
    private void openTab(int tab) {
        dashboard = launch(InstructorDashboardActivity.class);
        ((BottomNavigationView) dashboard.findViewById(R.id.instructor_bottom_navigation)).setSelectedItemId(tab);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads through the current dashboard field, so after a later openTab it finds views in the
     * new activity.
     */
    private RecyclerView list(int id) {
        return dashboard.findViewById(id);
    }

    private String shownText(int id) {
        return ((TextView) dashboard.findViewById(id)).getText().toString();
    }

    @Test
    public void homeApprovesIntoUpcomingRejectsAndJoins() throws IOException {
        requestMeeting("Torque");
        requestMeeting("Friction");
        openTab(R.id.nav_instructor_home);
        RecyclerView pending = list(R.id.rv_pending_meetings);
        await(() -> pending.getAdapter().getItemCount() == 2);
        assertEquals("2", shownText(R.id.tv_pending_meetings_count));

        // row() binds a fresh holder, so the click goes through the listener the adapter set while
        // binding.
        row(pending, 0).findViewById(R.id.btn_approve).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirm dialog is pre-filled with the requested date. The time is then overridden to
        // 17:30, which is why the upcoming row reads "2027-01-15 at 17:30".
        assertEquals("2027-01-15", ((EditText) confirm.findViewById(R.id.et_confirmed_date)).getText().toString());
        ((EditText) confirm.findViewById(R.id.et_confirmed_time)).setText("17:30");
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitToast("Meeting approved successfully");

        RecyclerView upcoming = list(R.id.rv_upcoming_meetings);
        await(() -> upcoming.getVisibility() == View.VISIBLE && upcoming.getAdapter().getItemCount() == 1);
        View approved = row(upcoming, 0);
        assertEquals("Torque", text(approved, R.id.tv_meeting_topic));
        assertEquals("2027-01-15 at 17:30", text(approved, R.id.tv_meeting_time));
        approved.findViewById(R.id.btn_join).performClick();
        // getNextStartedActivity removes the intent it returns, so a later call sees only
        // activities started after this one.
        assertTrue(shadowOf(dashboard).getNextStartedActivity().getDataString().startsWith("https://meet.jit.si/pelverix-"));

        // Row 0 now holds the one request still pending: rejecting it brings the count to 0 while
        // the upcoming list keeps its single row.
        row(pending, 0).findViewById(R.id.btn_reject).performClick();
        awaitToast("Meeting rejected successfully");
        await(() -> "0".equals(shownText(R.id.tv_pending_meetings_count)));
        assertEquals(View.VISIBLE, dashboard.findViewById(R.id.tv_no_pending_meetings).getVisibility());
        assertEquals(1, upcoming.getAdapter().getItemCount());

        // the reply to an answer given just before leaving the tab comes to a screen that is gone
        requestMeeting("Momentum");
        // A fresh dashboard shows only the new request, because the earlier two have already been
        // answered.
        openTab(R.id.nav_instructor_home);
        await(() -> "1".equals(shownText(R.id.tv_pending_meetings_count)));
        row(list(R.id.rv_pending_meetings), 0).findViewById(R.id.btn_reject).performClick();
        // executePendingTransactions swaps the fragment before the reject reply arrives, and
        // settle then keeps the looper running long enough for that reply to land.
        switchTabAtOnce(dashboard, R.id.instructor_bottom_navigation, R.id.nav_instructor_reports);
        settle();
    }

    @Test
    public void homeShowsThePhotoHomeworkAndTheBestScorePerStudent() throws IOException {
        // The 4x4 PNG from photo() becomes the profile image, giving Glide a real image to load
        // into iv_profile.
        api.updateProfileMultipart(Map.of("email", RequestBody.create(MediaType.parse("text/plain"), INSTRUCTOR)),
                MultipartBody.Part.createFormData("profileImage", "me.png", RequestBody.create(MediaType.parse("image/png"), photo()))).execute();
        Map<String, RequestBody> fields = new HashMap<>();
        for (String[] field : new String[][]{{"topic", "Work and energy"}, {"instructor_email", INSTRUCTOR},
                {"student_email", "asha@pelverix.test"}, {"student_name", "Asha Verma"}}) {
            // Each name and value pair becomes a text/plain part keyed by the field name.
            fields.put(field[0], RequestBody.create(MediaType.parse("text/plain"), field[1]));
        }
        // The uploaded file's body is the three bytes "pdf". served() later returns exactly these
        // bytes, which shows the viewer URL points at the stored upload.
        api.submitHomework(fields, List.of(MultipartBody.Part.createFormData("files", "energy.pdf",
                RequestBody.create(MediaType.parse("application/pdf"), "pdf".getBytes())))).execute();

        openTab(R.id.nav_instructor_home);
        // imageLoaded is true only once Glide completes a request. A failed load never completes,
        // so this await would time out after 10 seconds.
        await(() -> imageLoaded(dashboard.findViewById(R.id.iv_profile)));
        await(() -> "1".equals(shownText(R.id.tv_homework_count)));
        View submission = row(list(R.id.rv_recent_homework), 0);
        assertEquals("Work and energy", text(submission, R.id.tv_resource_title));
        submission.performClick();
        Intent viewer = nextStarted(dashboard, ResourceViewerActivity.class);
        assertTrue(viewer.getStringExtra("url").startsWith(backend.baseUrl() + "uploads/homework/"));
        assertEquals("pdf", served(viewer.getStringExtra("url")));

        RecyclerView scores = list(R.id.rv_top_scores);
        await(() -> scores.getAdapter().getItemCount() == 2);
        // Row order is not asserted. The expected percent is chosen by the student name shown in
        // each row.
        for (int i = 0; i < 2; i++) {
            View score = row(scores, i);
            String expected = text(score, R.id.tv_score_student).equals("Asha Verma") ? "85%" : "64%";
            assertEquals(expected, text(score, R.id.tv_score_percent));
        }
    }

    @Test
    public void meetingsTabApprovesAndRejects() throws IOException {
        requestMeeting("Gravitation");
        requestMeeting("Waves");
        openTab(R.id.nav_instructor_meetings);
        RecyclerView meetings = list(R.id.rv_instructor_meetings);
        await(() -> meetings.getAdapter().getItemCount() == 2);

        // Unlike the home tab, approving here opens no dialog; the toast follows the reply
        // directly.
        row(meetings, 0).findViewById(R.id.btn_approve).performClick();
        awaitToast("Meeting approved");
        row(meetings, 1).findViewById(R.id.btn_reject).performClick();
        awaitToast("Meeting rejected");
        // The row shows the status in upper case, while the stored status read back below is lower
        // case.
        await(() -> "REJECTED".equals(text(row(meetings, 1), R.id.tv_status)));
        assertEquals(View.VISIBLE, row(meetings, 0).findViewById(R.id.btn_join).getVisibility());
        row(meetings, 0).findViewById(R.id.btn_join).performClick();
        assertTrue(shadowOf(dashboard).getNextStartedActivity().getDataString().startsWith("https://meet.jit.si/pelverix-"));

        // Reads the saved meetings directly from the API. The confirmed date matches the requested
        // date, because no date was entered on this tab.
        List<MeetingModel> stored = api.getInstructorMeetings(INSTRUCTOR).execute().body().getData();
        assertEquals("approved", stored.get(0).getStatus());
        assertEquals("2027-01-15", stored.get(0).getConfirmedDate());

        requestMeeting("Sound");
        openTab(R.id.nav_instructor_meetings);
        RecyclerView again = list(R.id.rv_instructor_meetings);
        await(() -> again.getAdapter().getItemCount() == 3);
        // Position 2 is a row not yet answered. Switching tabs at once sends its approval reply to
        // a fragment that has been left.
        row(again, 2).findViewById(R.id.btn_approve).performClick();
        switchTabAtOnce(dashboard, R.id.instructor_bottom_navigation, R.id.nav_instructor_reports);
        settle();
    }

    @Test
    public void resourcesTabAddsOpensAndDeletes() {
        openTab(R.id.nav_instructor_resources);
        RecyclerView resources = list(R.id.rv_instructor_resources);
        // Waits for the list already held by the backend, so the checks for 6 and then 5 rows are
        // relative to it.
        await(() -> resources.getAdapter().getItemCount() == 5);

        dashboard.findViewById(R.id.fab_add_resource).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        add.findViewById(R.id.btn_save).performClick();
        // An empty title is rejected before any request is sent, so the toast can be read at once
        // without await.
        assertEquals("Please enter a title", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.et_title)).setText("Thermodynamics Cheatsheet");
        ((EditText) add.findViewById(R.id.et_category)).setText("pdf");
        ((EditText) add.findViewById(R.id.et_link)).setText("https://example.com/thermo.pdf");
        add.findViewById(R.id.btn_save).performClick();
        awaitToast("Resource added");
        await(() -> resources.getAdapter().getItemCount() == 6);

        View added = row(resources, 5);
        assertEquals("Thermodynamics Cheatsheet", text(added, R.id.tv_resource_title));
        // The category was typed as "pdf" and is shown in upper case.
        assertEquals("PDF", text(added, R.id.tv_resource_category));
        added.findViewById(R.id.btn_view).performClick();
        assertEquals("https://example.com/thermo.pdf", nextStarted(dashboard, ResourceViewerActivity.class).getStringExtra("url"));

        added.findViewById(R.id.btn_delete).performClick();
        awaitToast("Resource deleted");
        await(() -> resources.getAdapter().getItemCount() == 5);
    }

    @Test
    public void reportsComeFromMeetingsScoresAndRatings() throws IOException {
        requestMeeting("Optics");
        // Takes the first stored meeting and approves it through the API, so the reports tab loads
        // with that approval already in place.
        String id = api.getInstructorMeetings(INSTRUCTOR).execute().body().getData().get(0).getId();
        api.respondToMeeting(id, Map.of("status", "approved")).execute();

        openTab(R.id.nav_instructor_reports);
        // Waiting on the rating text means the reply has been shown; the other two counts are then
        // read without waiting.
        await(() -> "4.5".equals(shownText(R.id.tv_rating)));
        assertEquals("2", shownText(R.id.tv_total_students));
        assertEquals("1", shownText(R.id.tv_total_hours));
    }

    @Test
    public void profileLoadsEditsAndOpensAvailability() {
        openTab(R.id.nav_instructor_profile);
        await(() -> "Pune".equals(shownText(R.id.tv_contact_location)));
        // Loading the profile also stores the phone number in the session.
        assertEquals("9876511111", session.getUserPhone());
        assertEquals("Mechanics, Electrostatics", shownText(R.id.tv_specializations));

        dashboard.findViewById(R.id.card_edit_profile).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.et_location)).setText("Mumbai");
        ((EditText) edit.findViewById(R.id.et_experience)).setText("9 years");
        edit.findViewById(R.id.btn_save).performClick();
        awaitToast("Profile updated");
        assertEquals("Mumbai", shownText(R.id.tv_contact_location));
        // Saving the edit updates both the shown location and the experience kept in the session.
        assertEquals("9 years", session.getUserExperience());

        dashboard.findViewById(R.id.card_availability).performClick();
        nextStarted(dashboard, InstructorAvailabilityActivity.class);
    }

    /**
     * Children of days_container are in order, so index 1 is the second day row, which the test
     * treats as Tuesday.
     */
    private View day(InstructorAvailabilityActivity screen, int index) {
        return ((LinearLayout) screen.findViewById(R.id.days_container)).getChildAt(index);
    }

    @Test
    public void availabilityIsSavedAndLoadedBack() {
        InstructorAvailabilityActivity screen = launch(InstructorAvailabilityActivity.class);
        // Waiting for the progress bar to hide ensures the initial load cannot overwrite the edits
        // that follow.
        await(() -> screen.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        View tuesday = day(screen, 1);
        ((CheckBox) tuesday.findViewById(R.id.cb_day)).setChecked(true);
        tuesday.findViewById(R.id.tv_start_time).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The hour and minute set by updateTime(7, 5) are shown zero-padded as "07:05".
        assertEquals("07:05", text(tuesday, R.id.tv_start_time));

        screen.findViewById(R.id.btn_save).performClick();
        awaitToast("Availability updated successfully");
        // A successful save finishes the screen.
        assertTrue(screen.isFinishing());

        InstructorAvailabilityActivity again = launch(InstructorAvailabilityActivity.class);
        View loaded = day(again, 1);
        await(() -> ((CheckBox) loaded.findViewById(R.id.cb_day)).isChecked());
        assertEquals("07:05", text(loaded, R.id.tv_start_time));
        // The end time was never set in this test, yet it loads back as 17:00. Day 0 stays
        // unchecked and shows its not-available label.
        assertEquals("17:00", text(loaded, R.id.tv_end_time));
        assertEquals(View.VISIBLE, day(again, 0).findViewById(R.id.tv_not_available).getVisibility());
    }
}
