/*
 * Drives meeting requests and the meetings list against the test backend as a signed-in student.
 * The helpers create meetings through the API client for this student with a fixed instructor,
 * then approve them with a start time relative to now. This lets the list test check order,
 * countdown text and the join window. openMeetings reaches the list through the schedule button,
 * while the request test goes through RequestMeetingActivity and reads the result back from the
 * instructor's side.
 */
package in.pelverix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import in.pelverix.AppTest;
import in.pelverix.R;
import in.pelverix.data.models.MeetingModel;
import in.pelverix.data.models.MeetingRequest;
import in.pelverix.data.remote.ApiService;
import in.pelverix.data.remote.RetrofitClient;
import in.pelverix.ui.main.MainActivity;
import in.pelverix.ui.main.RequestMeetingActivity;

public class StudentMeetingsTest extends AppTest {

    private static final String STUDENT = "asha@pelverix.test";

    @Before
    public void signIn() {
        signedInAs(STUDENT, "Asha", "student");
    }

    @Test
    public void requestMeetingSendsTheRequestAndCloses() throws IOException {
        RequestMeetingActivity screen = launch(RequestMeetingActivity.class);
        Spinner instructors = screen.findViewById(R.id.spinner_instructors);
        await(() -> instructors.getAdapter() != null);
        // Position 1 picks the second instructor, whose meetings are read back after the request
        // and must hold exactly one pending entry from this student.
        instructors.setSelection(1);

        ((EditText) screen.findViewById(R.id.et_topic)).setText("Rotational motion doubts");
        screen.findViewById(R.id.btn_submit).performClick();
        // With only a topic filled, the date and time checks stop the submit before any request is
        // sent.
        assertEquals("Please fill topic, date and time", ShadowToast.getTextOfLatestToast());

        ((EditText) screen.findViewById(R.id.et_date)).setText("2027-01-10");
        ((EditText) screen.findViewById(R.id.et_time)).setText("18:30");
        screen.findViewById(R.id.btn_submit).performClick();
        awaitToast("Meeting requested");
        // A success shows the backend's message and finishes the screen.
        assertTrue(screen.isFinishing());

        List<MeetingModel> meetings = RetrofitClient.getApiService().getInstructorMeetings("meera@pelverix.test").execute().body().getData();
        assertEquals(1, meetings.size());
        assertEquals(STUDENT, meetings.get(0).getStudentId());
        assertEquals("pending", meetings.get(0).getStatus());
    }

    /**
     * Returns the id of the meeting just created. The backend appends meetings in order and its
     * per-student list keeps that order, so the last entry is the newest as long as no other
     * request for this student runs in between.
     */
    private String request(String topic, String date) throws IOException {
        ApiService api = RetrofitClient.getApiService();
        api.requestMeeting(new MeetingRequest(STUDENT, "ravi@pelverix.test", topic, date, "10:00")).execute();
        List<MeetingModel> all = api.getStudentMeetings(STUDENT).execute().body().getData();
        return all.get(all.size() - 1).getId();
    }

    private void approve(String id, long minutesFromNow) throws IOException {
        // minutesFromNow becomes milliseconds at 60,000 per minute, and the resulting instant is
        // split into the date and time the backend stores as confirmed. For 2, the confirmed time
        // is two minutes after now.
        Date start = new Date(System.currentTimeMillis() + minutesFromNow * 60_000);
        Map<String, Object> body = new HashMap<>();
        body.put("status", "approved");
        body.put("confirmedDate", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(start));
        body.put("confirmedTime", new SimpleDateFormat("HH:mm", Locale.US).format(start));
        RetrofitClient.getApiService().respondToMeeting(id, body).execute();
    }

    private RecyclerView openMeetings(MainActivity main) {
        main.findViewById(R.id.fab_schedule).performClick();
        await(() -> main.findViewById(R.id.rv_meetings) != null);
        return main.findViewById(R.id.rv_meetings);
    }

    @Test
    public void meetingsListNewestFirstWithCountdownAndJoinRules() throws IOException {
        // The requested dates set the expected newest-first order Later, Pending, Soon, which
        // differs from the creation order Soon, Later, Pending.
        approve(request("Soon", "2027-01-01"), 2); // within the two minutes of the join window
        approve(request("Later", "2027-03-01"), 180);
        request("Pending", "2027-02-01");

        MainActivity main = launch(MainActivity.class);
        RecyclerView list = openMeetings(main);
        await(() -> list.getAdapter().getItemCount() == 3);

        View later = row(list, 0);
        assertEquals("Later", text(later, R.id.tv_meeting_topic));
        assertTrue(text(later, R.id.tv_countdown).startsWith("Starts in: 0"));
        // Three hours out, Later is outside the join window, so its button stays disabled while
        // its countdown shows.
        assertFalse(later.findViewById(R.id.btn_join_meeting).isEnabled());

        assertEquals("Pending", text(row(list, 1), R.id.tv_meeting_topic));
        // A pending meeting has no confirmed time, so it shows "Time TBD" and hides the countdown.
        assertEquals("Time TBD", text(row(list, 1), R.id.tv_meeting_time));
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.tv_countdown).getVisibility());

        View soon = row(list, 2);
        assertEquals("Meeting is ready to join!", text(soon, R.id.tv_countdown));
        assertTrue(soon.findViewById(R.id.btn_join_meeting).isEnabled());
        soon.findViewById(R.id.btn_join_meeting).performClick();
        // The join button opens the meeting-room address that the backend generated on approval,
        // and that room name begins with the prefix checked here.
        assertTrue(shadowOf(main).getNextStartedActivity().getDataString().startsWith("https://meet.jit.si/pelverix-"));
        assertEquals("Instructor: ravi@pelverix.test", text(soon, R.id.tv_meeting_instructor));
    }

    @Test
    public void meetingsListShowsEmptyAndFailedStates() {
        MainActivity main = launch(MainActivity.class);
        openMeetings(main);
        TextView message = main.findViewById(R.id.tv_no_meetings);
        // With no meetings for this student, the list gives way to a message.
        await(() -> message.getVisibility() == View.VISIBLE);
        assertEquals("No meetings yet", message.getText().toString());

        // Stopping the backend makes the next fetch fail. Popping the old list first means
        // openMeetings builds a fresh fragment, whose message view then reports the network error.
        backend.stop();
        main.getSupportFragmentManager().popBackStackImmediate();
        openMeetings(main);
        TextView failed = main.findViewById(R.id.tv_no_meetings);
        await(() -> "Network error".contentEquals(failed.getText()));
    }
}
