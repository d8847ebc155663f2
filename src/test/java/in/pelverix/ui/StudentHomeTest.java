/*
 * Runs the signed-in student's main screen against the test backend and checks what the home tab
 * shows and where its controls lead. Each test signs in as a student, writes any needed data
 * through the app's own API client, then launches MainActivity and waits for the asynchronous
 * replies to reach the views before asserting. The helpers open the screen, read the shown
 * fragment once queued transactions have run, write files to temporary folders and answer the
 * upload picker. Together they let the homework tests drive the full pick, submit and list path.
 */
package in.pelverix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import in.pelverix.AppTest;
import in.pelverix.R;
import in.pelverix.data.models.StudyActivityRequest;
import in.pelverix.data.remote.RetrofitClient;
import in.pelverix.ui.main.MainActivity;
import in.pelverix.ui.main.RequestMeetingActivity;
import in.pelverix.ui.main.ResourceViewerActivity;
import in.pelverix.ui.main.fragments.MeetingsFragment;
import in.pelverix.ui.main.fragments.ProfileFragment;
import in.pelverix.ui.main.fragments.QuizFragment;
import in.pelverix.ui.main.fragments.ResourcesFragment;
import in.pelverix.ui.main.fragments.TimelineFragment;
import in.pelverix.ui.main.fragments.TimerFragment;
import in.pelverix.utils.SessionManager;

public class StudentHomeTest extends AppTest {

    /**
     * Set by openHome and read by the helpers below, so each of those helpers needs openHome to
     * have run first.
     */
    private MainActivity main;

    @Before
    public void signIn() {
        signedInAs("asha@pelverix.test", "Asha", "student");
    }

    private MainActivity openHome() {
        main = launch(MainActivity.class);
        return main;
    }

    /**
     * Idles the main looper before reading the container because tab and action clicks commit
     * their fragment transactions later. Read straight after a click, the container could still
     * hold the previous fragment.
     */
    private Fragment shown() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void homeShowsTheStudentStatsPromotionsAndInstructors() throws IOException {
        // One 90-minute session with 20 questions is recorded before launch, and the stats below
        // come from it: 90 / 60 gives "1.5" hours studied, and the questions count is 20.
        RetrofitClient.getApiService().recordActivity(new StudyActivityRequest("asha@pelverix.test", "focus", 90, 20, "Physics")).execute();
        openHome();
        TextView welcome = main.findViewById(R.id.tv_welcome);
        await(() -> "Welcome back, Asha Verma".contentEquals(welcome.getText()));
        assertTrue(text(main.findViewById(android.R.id.content), R.id.tv_greeting).startsWith("Good "));

        await(() -> "1.5".contentEquals(((TextView) main.findViewById(R.id.tv_hours_studied)).getText()));
        assertEquals("20", text(main.findViewById(android.R.id.content), R.id.tv_questions_solved));
        assertEquals("100%", text(main.findViewById(android.R.id.content), R.id.tv_accuracy));

        RecyclerView promotions = main.findViewById(R.id.rv_promotions);
        await(() -> promotions.getAdapter() != null);
        assertEquals(2, promotions.getAdapter().getItemCount());
        View promo = row(promotions, 0);
        assertEquals("Crash Course 2027", text(promo, R.id.promo_title));
        promo.findViewById(R.id.promo_btn).performClick();
        // The promotion button starts an activity whose data is the promotion's link; the test
        // reads it from the next started intent rather than opening it.
        assertEquals("https://example.com/crash-course", shadowOf(main.getApplication()).getNextStartedActivity().getDataString());

        Spinner instructors = main.findViewById(R.id.spinner_instructor);
        await(() -> instructors.getAdapter() != null);
        assertEquals(2, instructors.getAdapter().getCount());
        assertEquals("Ravi Kumar", instructors.getAdapter().getItem(0).toString());
    }

    @Test
    public void aConfirmedInstructorRoleIsKeptWhenHomeWasLeftBeforeTheReply() {
        openHome();
        switchTabAtOnce(main, R.id.bottom_navigation, R.id.nav_timer);
        signedInAs("ravi@pelverix.test", "Ravi Kumar", "student");
        switchTabAtOnce(main, R.id.bottom_navigation, R.id.nav_home);
        switchTabAtOnce(main, R.id.bottom_navigation, R.id.nav_timer);
        await(() -> "instructor".equals(new SessionManager(app).getUserRole()));
        settle();
    }

    /**
     * Each file gets its own temporary folder, so two picks with the same name never collide, and
     * the Uri points at real content that the upload can read.
     */
    private Uri fileWith(String name, String content) throws IOException {
        File file = new File(Files.createTempDirectory("picked").toFile(), name);
        Files.writeString(file.toPath(), content);
        return Uri.fromFile(file);
    }

    /** Answers the file picker the upload button opened. */
    private void pickFiles(Uri... uris) {
        // The click must open the picker first, since the started-for-result intent is what the
        // result is delivered against.
        main.findViewById(R.id.btn_upload).performClick();
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        Intent result = new Intent();
        // The first Uri seeds the ClipData and the rest are added as items, so one file gives a
        // single item. At least one Uri is needed, or uris[0] throws.
        result.setClipData(ClipData.newRawUri("files", uris[0]));
        for (int i = 1; i < uris.length; i++) result.getClipData().addItem(new ClipData.Item(uris[i]));
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, result);
    }

    private void submit(String topic) {
        ((EditText) main.findViewById(R.id.et_topic_name)).setText(topic);
        main.findViewById(R.id.btn_submit_homework).performClick();
    }

    @Test
    public void homeworkIsSubmittedWithItsFilesAndListedNewestFirst() throws IOException {
        openHome();
        Spinner instructors = main.findViewById(R.id.spinner_instructor);
        await(() -> instructors.getAdapter() != null);

        // The order of the checks is pinned: an empty topic is reported before the missing files,
        // and a topic with no files gives the files message.
        submit("");
        assertEquals("Please enter topic name", ShadowToast.getTextOfLatestToast());
        submit("Vectors");
        assertEquals("Please select files", ShadowToast.getTextOfLatestToast());

        pickFiles(fileWith("vectors.pdf", "answers"));
        // One picked file turns the upload button's label into the selection count.
        assertEquals("1 Files Selected", text(main.findViewById(android.R.id.content), R.id.btn_upload));
        submit("Vectors");
        awaitToast("Homework submitted successfully!");
        // After a success the topic field and the button label return to their empty state, so the
        // next pick starts from nothing.
        assertEquals("", text(main.findViewById(android.R.id.content), R.id.et_topic_name));
        assertEquals("Choose and Upload File", text(main.findViewById(android.R.id.content), R.id.btn_upload));

        // Two files under one topic make two submissions, one per file, so the list grows from one
        // row to three. Newest first puts a Kinematics row at 0 and the earlier Vectors row at 2.
        pickFiles(fileWith("kinematics-1.pdf", "one"), fileWith("kinematics-2.pdf", "two"));
        submit("Kinematics");
        RecyclerView list = main.findViewById(R.id.rv_homework_submissions);
        await(() -> list.getAdapter().getItemCount() == 3);
        assertEquals("Kinematics", text(row(list, 0), R.id.tv_resource_title));
        assertEquals("Vectors", text(row(list, 2), R.id.tv_resource_title));

        row(list, 2).performClick();
        Intent viewer = nextStarted(main, ResourceViewerActivity.class);
        assertEquals("Vectors", viewer.getStringExtra("title"));
        // The viewer gets the stored file's address under the backend's homework uploads folder,
        // and fetching that address returns the text that fileWith wrote.
        assertTrue(viewer.getStringExtra("url").startsWith(backend.baseUrl() + "uploads/homework/"));
        assertEquals("answers", served(viewer.getStringExtra("url")));
        ResourceViewerActivity shown = launch(ResourceViewerActivity.class, viewer);
        assertEquals("Vectors", text(shown.findViewById(android.R.id.content), R.id.title));
        assertEquals(viewer.getStringExtra("url"), shadowOf((WebView) shown.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void homeworkNeedsAnInstructor() throws IOException {
        // With the backend down before launch, the instructor spinner never fills, so a valid
        // topic and file still stop at the missing instructor.
        backend.stop();
        openHome();
        pickFiles(fileWith("notes.txt", "x"));
        submit("Optics");
        assertEquals("Please select an instructor", ShadowToast.getTextOfLatestToast());
    }

    private void tapAction(int actionId) {
        main.findViewById(actionId).performClick();
    }

    @Test
    public void quickActionsReachTheirScreens() {
        openHome();
        BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);
        tapAction(R.id.action_timer);
        // The timer action also moves the bottom bar to the timer tab, which is checked next.
        assertTrue(shown() instanceof TimerFragment);
        assertEquals(R.id.nav_timer, nav.getSelectedItemId());
        nav.setSelectedItemId(R.id.nav_home);
        shown();

        int[] actions = {R.id.action_progress, R.id.action_quiz, R.id.action_meetings, R.id.action_schedule, R.id.action_resources};
        // Each action is paired with the fragment it must show; progress and schedule both lead to
        // the timeline.
        Class<?>[] screens = {TimelineFragment.class, QuizFragment.class, MeetingsFragment.class, TimelineFragment.class, ResourcesFragment.class};
        for (int i = 0; i < actions.length; i++) {
            tapAction(actions[i]);
            assertEquals(screens[i], shown().getClass());
            // a tab starts clean, so Back after it never brings the screen back over the tab
            nav.setSelectedItemId(R.id.nav_home);
            shown();
            assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        }

        // The plans button opens the profile tab and selects it in the bottom bar. Request meeting
        // leaves MainActivity and starts its own activity.
        main.findViewById(R.id.btn_view_plans_home).performClick();
        assertTrue(shown() instanceof ProfileFragment);
        assertEquals(R.id.nav_profile, nav.getSelectedItemId());
        nav.setSelectedItemId(R.id.nav_home);
        shown();
        main.findViewById(R.id.btn_request_meeting).performClick();
        nextStarted(main, RequestMeetingActivity.class);
    }
}
