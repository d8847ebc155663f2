/*
 * Drives the Record tab of the main screen under Robolectric against the test backend, covering
 * the grouped recordings list, audio and camera-video uploads, the upload limit and the player in
 * each row. Setup signs a student in, grants microphone and camera permissions, and installs a
 * media info provider that logs each prepared source into played. It then selects the Record tab
 * and waits for the three seeded rows. Every test shares main and list. choose fills subject and
 * chapter before clickRecord. shownRow idles the main looper so the RecyclerView has laid out the
 * row before its view holder is read.
 */
package in.pelverix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import in.pelverix.AppTest;
import in.pelverix.R;
import in.pelverix.ui.main.MainActivity;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import in.pelverix.data.remote.RetrofitClient;

public class RecordTest extends AppTest {

    private MainActivity main;
    private RecyclerView list;
    /**
     * Every source the media player is asked to prepare, in call order; the player test expects
     * exactly one entry, the seeded file's URL.
     */
    private final List<DataSource> played = new ArrayList<>();

    @Before
    public void openRecordTab() {
        signedInAs("asha@pelverix.test", "Asha", "student");
        // With both permissions already granted, a click on record goes straight to recording or
        // to the camera instead of a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // the player stand-in: every recording on the server is 13 minutes long
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(780_000, 0);
        });
        main = launch(MainActivity.class);
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_record);
        // Idling lets the tab switch and its fragment transaction finish, so the recordings list
        // exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        list = main.findViewById(R.id.rv_recordings);
        // The one seeded lecture takes three rows: a subject header, a chapter header and the
        // lecture row, as the first test's asserts show.
        await(() -> list.getAdapter().getItemCount() == 3);
    }

    /**
     * Passing false to setText fills the field without opening its dropdown; both fields must hold
     * a valid pair before recording starts.
     */
    private void choose(String subject, String chapter) {
        ((AutoCompleteTextView) main.findViewById(R.id.act_subject)).setText(subject, false);
        ((AutoCompleteTextView) main.findViewById(R.id.act_chapter)).setText(chapter, false);
    }

    private void clickRecord() {
        main.findViewById(R.id.btn_record_audio).performClick();
    }

    /** Lays the list out and returns the shown row at position. */
    private View shownRow(int position) {
        // Pending layout passes run during the idle; findViewHolderForAdapterPosition only finds
        // positions that were laid out on screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void listIsGroupedAndTheChapterListFollowsTheSubject() {
        assertEquals("Physics", text(row(list, 0), R.id.tv_subject_title));
        assertEquals("Kinematics", text(row(list, 1), R.id.tv_chapter_title));
        assertEquals("Lecture 1", text(row(list, 2), R.id.tv_recording_title));

        // With both fields empty the record button only shows a toast.
        clickRecord();
        assertEquals("Please choose a subject and a chapter", ShadowToast.getTextOfLatestToast());
        // A chapter that does not belong to the chosen subject is refused with the same toast as
        // empty fields.
        choose("Chemistry", "Kinematics");
        clickRecord();
        assertEquals("Please choose a subject and a chapter", ShadowToast.getTextOfLatestToast());

        ((AutoCompleteTextView) main.findViewById(R.id.act_subject)).setText("Chemistry", false);
        // Setting the subject swaps the chapter field's adapter for that subject's chapters: 19
        // for Chemistry, with "Atomic structure" at index 1.
        ListAdapter chapters = ((AutoCompleteTextView) main.findViewById(R.id.act_chapter)).getAdapter();
        assertEquals(19, chapters.getCount());
        assertEquals("Atomic structure", chapters.getItem(1));
    }

    @Test
    public void recordedAudioIsUploadedAsTheNextLecture() {
        choose("Physics", "Kinematics");
        clickRecord();
        View status = main.findViewById(R.id.layout_recording_status);
        await(() -> status.getVisibility() == View.VISIBLE);
        // The timer shows whole seconds, so 3500 ms of idled clock reads 00:03.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("00:03", text(main.findViewById(android.R.id.content), R.id.tv_recording_timer));

        main.findViewById(R.id.btn_stop_recording).performClick();
        // Stopping hides the status bar at once, before the upload reply arrives.
        assertEquals(View.GONE, status.getVisibility());
        awaitToast("Recording uploaded");
        await(() -> list.getAdapter().getItemCount() == 4);
        // The new lecture is numbered after the existing one in the same chapter, so it is Lecture
        // 2, at row 3, still waiting for processing.
        assertEquals("Lecture 2", text(row(list, 3), R.id.tv_recording_title));
        assertEquals("PENDING", text(row(list, 3), R.id.tv_processing_status));
        // a row whose details were open, reused for the new lecture, shows them closed
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        // Creating and binding a holder by hand imitates recycling: the details are opened while
        // it shows position 2, then it is rebound to position 3, so binding must reset the
        // expanded state.
        RecyclerView.ViewHolder reused = adapter.createViewHolder(list, adapter.getItemViewType(2));
        adapter.bindViewHolder(reused, 2);
        reused.itemView.findViewById(R.id.btn_expand_ai).performClick();
        adapter.bindViewHolder(reused, 3);
        assertEquals(View.GONE, reused.itemView.findViewById(R.id.layout_ai_details).getVisibility());

        choose("Chemistry", "Solutions");
        clickRecord();
        await(() -> status.getVisibility() == View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        main.findViewById(R.id.btn_stop_recording).performClick();
        // A recording in a new subject and chapter adds three rows (subject header, chapter
        // header, lecture), taking 4 to 7, and Chemistry sorts above Physics.
        await(() -> list.getAdapter().getItemCount() == 7);
        assertEquals("Chemistry", text(row(list, 0), R.id.tv_subject_title));
        assertEquals("Solutions", text(row(list, 1), R.id.tv_chapter_title));
    }

    @Test
    public void videoGoesThroughTheCameraAndTheLimitRefuses() throws IOException {
        // In video mode the record button asks the system camera for a capture instead of
        // recording audio.
        main.findViewById(R.id.btn_type_video).performClick();
        choose("Physics", "Optics");
        clickRecord();
        await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, camera.getAction());
        File video = new File(Files.createTempDirectory("camera").toFile(), "optics.mp4");
        // A 4096-byte file of zeros is all the upload needs, since only its Uri is returned as the
        // camera result.
        Files.write(video.toPath(), new byte[4096]);
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        awaitToast("Recording uploaded");
        // The video lands in a new chapter under Physics, so a chapter header and a lecture row
        // are added: 3 becomes 5.
        await(() -> list.getAdapter().getItemCount() == 5);

        // One seeded recording plus the video plus these three uploads makes five, the limit the
        // next click reports.
        for (int i = 0; i < 3; i++) {
            RetrofitClient.getApiService().uploadRecording(
                    MultipartBody.Part.createFormData("video", "extra.m4a", RequestBody.create(MediaType.parse("audio/mp4"), new byte[16])),
                    RequestBody.create(MediaType.parse("text/plain"), "Physics"),
                    RequestBody.create(MediaType.parse("text/plain"), "Optics"),
                    RequestBody.create(MediaType.parse("text/plain"), "asha@pelverix.test")).execute();
        }
        // Clearing toasts keeps awaitToast from matching the earlier upload toast.
        ShadowToast.reset();
        clickRecord();
        awaitToast("Recording limit reached (5 of 5)");
    }

    @Test
    @Config(qualifiers = "w400dp-h1400dp") // room for the list below the recorder
    public void playerPlaysSeeksJumpsToTopicsAndDeletes() throws IOException {
        // Row 2 is the seeded lecture under its subject and chapter headers.
        View seeded = row(list, 2);
        seeded.findViewById(R.id.btn_play_recording).performClick();
        String file = backend.baseUrl() + "uploads/recordings/kinematics_1.wav";
        assertEquals(List.of(DataSource.toDataSource(file)), played);
        // The served file starts with a RIFF header, so it is a WAV file.
        assertTrue(served(file).startsWith("RIFF"));
        View playing = shownRow(2);
        assertEquals(View.VISIBLE, playing.findViewById(R.id.layout_player_controls).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Two seconds of idled clock advance the position to 00:02, and the total comes from the
        // provider's duration.
        assertEquals("00:02", text(playing, R.id.tv_current_time));
        assertEquals("13:00", text(playing, R.id.tv_total_duration));

        View waveform = playing.findViewById(R.id.waveform_view);
        long now = SystemClock.uptimeMillis();
        // A touch at half the waveform's width seeks to half of 13:00, which is 390 s and shows as
        // 06:30.
        waveform.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, waveform.getWidth() / 2f, 5, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("06:30", text(playing, R.id.tv_current_time));

        playing.findViewById(R.id.btn_expand_ai).performClick();
        assertEquals("Displacement, velocity and acceleration. Range and time of flight.", text(playing, R.id.tv_ai_summary));
        ViewGroup topics = playing.findViewById(R.id.layout_ai_topics);
        // The second topic runs from 05:12 to the end, and tapping it seeks to its start time.
        assertEquals("05:12 - 13:00", text(topics.getChildAt(1), R.id.tv_confidence));
        topics.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals("05:12", text(playing, R.id.tv_current_time));

        playing.findViewById(R.id.btn_play_recording).performClick();
        // A second press on play stops playback and hides the controls again.
        assertEquals(View.GONE, shownRow(2).findViewById(R.id.layout_player_controls).getVisibility());

        shownRow(2).findViewById(R.id.btn_delete_recording).performClick();
        awaitToast("Recording deleted");
        // Deleting the only recording leaves no rows at all, headers included, and the record
        // button is still on screen.
        await(() -> list.getAdapter().getItemCount() == 0);
        assertTrue(main.findViewById(R.id.btn_record_audio).isShown());
    }
}
