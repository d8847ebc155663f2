/*
 * Lets the student pick a subject and chapter from the syllabus, records audio in place or video
 * through a camera app, and uploads the file as a multipart request with the subject, chapter and
 * email. A recording starts only after a permission check and a server limits check pass. The
 * subject and chapter chosen at that moment are kept in fields for the upload that follows. The
 * list is fetched again on every resume and after each upload or delete, then flattened into
 * header strings and recordings for the grouped adapter. One MediaPlayer serves all rows, and a
 * main-thread Handler drives both the recording clock and the progress of the playing row.
 */
package in.pelverix.ui.main.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButtonToggleGroup;

import in.pelverix.R;
import in.pelverix.data.models.GenericResponse;
import in.pelverix.data.models.RecordingModel;
import in.pelverix.data.models.RecordingResponse;
import in.pelverix.data.models.SyllabusData;
import in.pelverix.data.remote.RetrofitClient;
import in.pelverix.ui.main.adapters.GroupedRecordingAdapter;
import in.pelverix.utils.AudioRecorder;
import in.pelverix.utils.FileUtils;
import in.pelverix.utils.SessionManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Records a lecture for a subject and chapter (audio here, video through the system camera),
 * uploads it, and lists the student's recordings grouped by subject and chapter with a player.
 */
public class RecordFragment extends Fragment implements GroupedRecordingAdapter.OnRecordingClickListener {

    /**
     * Choices for the subject field; chaptersOf looks each one up, lowercased, in the syllabus
     * map.
     */
    private static final String[] SUBJECTS = {"Physics", "Chemistry", "Mathematics"};
    /**
     * Number of bars drawn in the playing row's waveform.
     */
    private static final int WAVEFORM_BARS = 48;

    private SessionManager sessionManager;
    private MaterialButtonToggleGroup toggleRecordingType;
    private AutoCompleteTextView actSubject, actChapter;
    private View btnRecord, btnStop, layoutRecordingStatus;
    private TextView tvRecordingTimer;
    private RecyclerView rvRecordings;
    private GroupedRecordingAdapter adapter;

    /**
     * One recorder for the fragment's life; onPause cancels a recording in progress.
     */
    private final AudioRecorder audioRecorder = new AudioRecorder();
    /**
     * Posts to the main looper, so both ticks may touch views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Taken from elapsedRealtime, so changes to the wall clock do not affect the shown duration.
     */
    private long recordingStartedAt;
    /**
     * True from a started audio recording until it is stopped or cancelled; onPause reads it.
     */
    private boolean recording;
    /**
     * Saved when a recording starts, because the stop tap or the video result comes later, after
     * the fields may have changed.
     */
    private String recordingSubject, recordingChapter;
    private ActivityResultLauncher<Intent> videoCapture;

    private MediaPlayer player;
    /**
     * getDuration and seekTo are used only after preparation; this flag records that it has
     * finished.
     */
    private boolean playerPrepared;
    /**
     * Recording whose row is playing now, or null; rows are matched to it by id.
     */
    private RecordingModel playing;
    private List<Integer> playingBars;

    /**
     * Reposts itself every second until showRecordingState(false) removes it; after 75 seconds the
     * timer reads "01:15".
     */
    private final Runnable recordingTick = new Runnable() {
        @Override
        public void run() {
            long seconds = (SystemClock.elapsedRealtime() - recordingStartedAt) / 1000;
            tvRecordingTimer.setText(formatTime((int) seconds));
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Refreshes the playing row four times a second until stopPlayback removes it.
     */
    private final Runnable playerTick = new Runnable() {
        @Override
        public void run() {
            showPlayerProgress();
            handler.postDelayed(this, 250);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A cancelled capture, or one that returns no URI, uploads nothing and shows no message.
        videoCapture = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null && result.getData().getData() != null) {
                // The URI is copied to a file, and the upload uses the subject and chapter saved
                // before the camera opened.
                File video = FileUtils.getFileFromUri(requireContext(), result.getData().getData());
                if (video != null) {
                    upload(video, "video/mp4", recordingSubject, recordingChapter);
                } else {
                    toast("Could not read the video");
                }
            }
        });
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_record, container, false);
        sessionManager = new SessionManager(requireContext());

        toggleRecordingType = view.findViewById(R.id.toggle_recording_type);
        actSubject = view.findViewById(R.id.act_subject);
        actChapter = view.findViewById(R.id.act_chapter);
        btnRecord = view.findViewById(R.id.btn_record_audio);
        btnStop = view.findViewById(R.id.btn_stop_recording);
        layoutRecordingStatus = view.findViewById(R.id.layout_recording_status);
        tvRecordingTimer = view.findViewById(R.id.tv_recording_timer);
        rvRecordings = view.findViewById(R.id.rv_recordings);

        actSubject.setAdapter(new ArrayAdapter<>(requireContext(), R.layout.item_dropdown, SUBJECTS));
        // The chapter list follows the subject, and a new subject clears the chapter.
        actSubject.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // An unknown or partly typed subject has no chapters and gets an empty list.
                List<String> chapters = chaptersOf(s.toString());
                // Passing false as the filter flag clears the chapter without opening its
                // dropdown.
                actChapter.setText("", false);
                actChapter.setAdapter(new ArrayAdapter<>(requireContext(), R.layout.item_dropdown,
                        chapters != null ? chapters : new ArrayList<>()));
            }
        });

        btnRecord.setOnClickListener(v -> onRecordClicked());
        btnStop.setOnClickListener(v -> stopAudioRecording());

        rvRecordings.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new GroupedRecordingAdapter(this);
        rvRecordings.setAdapter(adapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetching on every resume also picks up a video upload finished while the camera app was
        // in front.
        fetchRecordings();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen discards an unfinished recording instead of uploading it, and any
        // playback stops.
        if (recording) {
            audioRecorder.cancelRecording();
            showRecordingState(false);
        }
        stopPlayback();
    }

    private static List<String> chaptersOf(String subject) {
        // Lowercases in the root locale, so "Physics" looks up "physics"; callers treat a null
        // result as an unknown subject.
        return SyllabusData.SYLLABUS.get(subject.toLowerCase(Locale.ROOT));
    }

    private void onRecordClicked() {
        String subject = actSubject.getText().toString();
        String chapter = actChapter.getText().toString();
        List<String> chapters = chaptersOf(subject);
        // Both texts must match the syllabus exactly, so a chapter from another subject or free
        // text is refused.
        if (chapters == null || !chapters.contains(chapter)) {
            toast("Please choose a subject and a chapter");
            return;
        }
        // The toggle decides the media: the video button needs the camera permission, and any
        // other state records audio with the microphone.
        boolean video = toggleRecordingType.getCheckedButtonId() == R.id.btn_type_video;
        String permission = video ? Manifest.permission.CAMERA : Manifest.permission.RECORD_AUDIO;
        if (ContextCompat.checkSelfPermission(requireContext(), permission) != PackageManager.PERMISSION_GRANTED) {
            // This tap ends after the request; once permission is granted, the student taps record
            // again.
            requestPermissions(new String[]{permission}, 1);
            toast(video ? "Allow the camera to record video" : "Allow the microphone to record audio");
            return;
        }
        recordingSubject = subject;
        recordingChapter = chapter;

        // The server says first whether another recording is allowed.
        RetrofitClient.getApiService().getRecordingLimits(sessionManager.getUserEmail()).enqueue(new Callback<GenericResponse>() {
            @Override
            public void onResponse(Call<GenericResponse> call, Response<GenericResponse> response) {
                // The answer may arrive after the fragment has left, and then nothing is started.
                if (!isAdded()) return;
                GenericResponse body = response.body();
                // A refusal shows the server's message when there is a body, and nothing is
                // recorded.
                if (!response.isSuccessful() || body == null || !body.isSuccess()) {
                    toast(body != null ? body.getMessage() : "Recording is not available");
                } else if (video) {
                    launchCamera();
                } else {
                    startAudioRecording();
                }
            }

            @Override
            public void onFailure(Call<GenericResponse> call, Throwable t) {
                toast("Network error: " + t.getMessage());
            }
        });
    }

    private void launchCamera() {
        try {
            // Launching with no app that handles the capture intent throws, and the catch turns
            // that into a toast.
            videoCapture.launch(new Intent(MediaStore.ACTION_VIDEO_CAPTURE));
        } catch (Exception e) {
            toast("No camera app found");
        }
    }

    private void startAudioRecording() {
        try {
            // The name carries the current time in milliseconds, so each recording gets a distinct
            // file name.
            audioRecorder.startRecording(requireContext(), "lecture_" + System.currentTimeMillis() + ".m4a");
        } catch (IOException | RuntimeException e) {
            toast("Could not start recording");
            return;
        }
        // The clock starts only after the recorder has started, so a failed start leaves the
        // record button in place.
        recordingStartedAt = SystemClock.elapsedRealtime();
        showRecordingState(true);
        handler.post(recordingTick);
    }

    private void stopAudioRecording() {
        // A null file means nothing usable was recorded, and nothing is uploaded.
        File file = audioRecorder.stopRecording();
        showRecordingState(false);
        if (file == null) {
            toast("Nothing was recorded");
        } else {
            upload(file, "audio/mp4", recordingSubject, recordingChapter);
        }
    }

    /**
     * Every state change resets the timer text to "00:00" and swaps the record and stop buttons;
     * switching off also removes the pending tick.
     */
    private void showRecordingState(boolean isRecording) {
        recording = isRecording;
        if (!isRecording) handler.removeCallbacks(recordingTick);
        tvRecordingTimer.setText(formatTime(0));
        layoutRecordingStatus.setVisibility(isRecording ? View.VISIBLE : View.GONE);
        btnStop.setVisibility(isRecording ? View.VISIBLE : View.GONE);
        btnRecord.setVisibility(isRecording ? View.GONE : View.VISIBLE);
    }

    private void upload(File file, String mimeType, String subject, String chapter) {
        // The file goes under the part name "video" for audio as well, with the caller's MIME
        // type; the other fields are plain-text parts.
        MultipartBody.Part filePart = MultipartBody.Part.createFormData("video", file.getName(),
                RequestBody.create(MediaType.parse(mimeType), file));
        RetrofitClient.getApiService().uploadRecording(filePart, text(subject), text(chapter),
                text(sessionManager.getUserEmail())).enqueue(new Callback<GenericResponse>() {
            @Override
            public void onResponse(Call<GenericResponse> call, Response<GenericResponse> response) {
                GenericResponse body = response.body();
                if (response.isSuccessful() && body != null && body.isSuccess()) {
                    toast("Recording uploaded");
                    fetchRecordings();
                } else {
                    toast(body != null ? body.getMessage() : "Upload failed");
                }
            }

            @Override
            public void onFailure(Call<GenericResponse> call, Throwable t) {
                toast("Upload failed: " + t.getMessage());
            }
        });
    }

    private static RequestBody text(String value) {
        // Null becomes the empty string, so a missing email still gives a valid part.
        return RequestBody.create(MediaType.parse("text/plain"), value != null ? value : "");
    }

    private void fetchRecordings() {
        String email = sessionManager.getUserEmail();
        // With no stored email nothing is fetched and the list keeps its last contents.
        if (email == null) return;
        RetrofitClient.getApiService().getRecordings(email).enqueue(new Callback<RecordingResponse>() {
            @Override
            public void onResponse(Call<RecordingResponse> call, Response<RecordingResponse> response) {
                if (isAdded() && response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                    showRecordings(response.body().getData());
                }
            }

            @Override
            public void onFailure(Call<RecordingResponse> call, Throwable t) {
                toast("Failed to load recordings");
            }
        });
    }

    /**
     * Sorts by subject, chapter and lecture number, and puts a "SUBJ:" header before each subject
     * and a "CHAP:" header before each chapter.
     */
    private void showRecordings(List<RecordingModel> recordings) {
        // Playback stops first because the rebuilt list can move rows, and the playing row is
        // looked up by adapter position.
        stopPlayback();
        List<RecordingModel> sorted = new ArrayList<>(recordings);
        // String.valueOf turns a null subject or chapter into "null", so such recordings sort and
        // group under that text instead of throwing.
        sorted.sort(Comparator.comparing((RecordingModel r) -> String.valueOf(r.getSubject()))
                .thenComparing(r -> String.valueOf(r.getChapter()))
                .thenComparingInt(RecordingModel::getLectureNumber));
        List<Object> items = new ArrayList<>();
        String subject = null, chapter = null;
        for (RecordingModel rec : sorted) {
            String recSubject = String.valueOf(rec.getSubject());
            String recChapter = String.valueOf(rec.getChapter());
            // A new subject resets chapter to null, so a chapter with the same name under the next
            // subject still gets its own header. Physics/Optics 1, Physics/Optics 2 and
            // Chemistry/Atoms 1 become SUBJ:Physics, CHAP:Optics, rec, rec, SUBJ:Chemistry,
            // CHAP:Atoms, rec.
            if (!recSubject.equals(subject)) {
                items.add("SUBJ:" + recSubject);
                subject = recSubject;
                chapter = null;
            }
            if (!recChapter.equals(chapter)) {
                items.add("CHAP:" + recChapter);
                chapter = recChapter;
            }
            items.add(rec);
        }
        adapter.updateData(items);
    }

    @Override
    public void onPlayClick(RecordingModel recording, GroupedRecordingAdapter.RecordingViewHolder holder) {
        // Tapping the playing row stops it; tapping any other row starts that one from the
        // beginning.
        if (isPlaying(recording)) {
            stopPlayback();
        } else {
            startPlayback(recording, -1);
        }
    }

    @Override
    public void onSeekTo(RecordingModel recording, float progress) {
        // progress is a fraction of the duration: 0.5 of a 120000 ms file seeks to 60000 ms. A
        // seek on another row, or before preparation finishes, is ignored.
        if (isPlaying(recording) && playerPrepared) {
            player.seekTo((int) (progress * player.getDuration()));
            showPlayerProgress();
        }
    }

    @Override
    public void onTopicClick(RecordingModel recording, float startSeconds) {
        // A topic start of 12.5 seconds becomes 12500 ms; the playing, prepared row seeks there,
        // and any other row starts playing from there.
        int startMs = (int) (startSeconds * 1000);
        if (isPlaying(recording) && playerPrepared) {
            player.seekTo(startMs);
            showPlayerProgress();
        } else {
            startPlayback(recording, startMs);
        }
    }

    @Override
    public void onDeleteClick(RecordingModel recording) {
        // Playback on this row stops before the delete, so no row is left playing a recording that
        // is about to be removed.
        if (isPlaying(recording)) stopPlayback();
        RetrofitClient.getApiService().deleteRecording(recording.getId()).enqueue(new Callback<GenericResponse>() {
            @Override
            public void onResponse(Call<GenericResponse> call, Response<GenericResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    toast("Recording deleted");
                    fetchRecordings();
                } else {
                    toast("Could not delete the recording");
                }
            }

            @Override
            public void onFailure(Call<GenericResponse> call, Throwable t) {
                toast("Network error: " + t.getMessage());
            }
        });
    }

    private boolean isPlaying(RecordingModel recording) {
        // Compares ids, so a recording object from a freshly fetched list still matches the one
        // playing.
        return playing != null && playing.getId().equals(recording.getId());
    }

    /**
     * Plays the file from the server, starting at startMs when it is not negative. Only one row
     * plays at a time.
     */
    private void startPlayback(RecordingModel recording, int startMs) {
        // Stopping first releases the player of any other row, so at most one row plays.
        stopPlayback();
        String path = recording.getRecordingPath();
        if (path == null) {
            toast("This recording has no file");
            return;
        }
        playing = recording;
        playingBars = waveformBars(recording.getId());
        adapter.setPlayingPosition(adapter.getPositionForRecording(recording));
        player = new MediaPlayer();
        try {
            // resolve turns the stored path into a location the player can open; a rejected source
            // resets everything set above.
            player.setDataSource(RetrofitClient.resolve(path));
        } catch (IOException | RuntimeException e) {
            toast("Cannot play this recording");
            stopPlayback();
            return;
        }
        player.setOnPreparedListener(mp -> {
            playerPrepared = true;
            // The -1 from onPlayClick means start at the beginning; a topic start seeks before
            // playback begins.
            if (startMs >= 0) mp.seekTo(startMs);
            mp.start();
            handler.post(playerTick);
        });
        player.setOnCompletionListener(mp -> stopPlayback());
        player.setOnErrorListener((mp, what, extra) -> {
            toast("Cannot play this recording");
            stopPlayback();
            // Returning true marks the error as handled, so the completion listener is not called
            // as well.
            return true;
        });
        // Preparation runs in the background; the prepared listener then starts the sound and the
        // progress ticks.
        player.prepareAsync();
    }

    /**
     * Can run any number of times: with no player or no playing row, the matching steps do
     * nothing.
     */
    private void stopPlayback() {
        handler.removeCallbacks(playerTick);
        if (player != null) {
            // release frees the player's resources, and nulling the field makes later calls skip
            // it.
            player.release();
            player = null;
        }
        playerPrepared = false;
        if (playing != null) {
            playing = null;
            adapter.setPlayingPosition(-1);
        }
    }

    private void showPlayerProgress() {
        if (player == null || !playerPrepared) return;
        // A row scrolled out of view has no holder, so its progress is skipped until it is visible
        // again.
        RecyclerView.ViewHolder holder = rvRecordings.findViewHolderForAdapterPosition(adapter.getPositionForRecording(playing));
        if (!(holder instanceof GroupedRecordingAdapter.RecordingViewHolder)) return;
        GroupedRecordingAdapter.RecordingViewHolder row = (GroupedRecordingAdapter.RecordingViewHolder) holder;
        int duration = player.getDuration();
        int position = player.getCurrentPosition();
        row.waveformView.setAmplitudes(playingBars);
        // A duration that is not positive shows progress 0 instead of dividing by it.
        row.waveformView.setProgress(duration > 0 ? position / (float) duration : 0f);
        // Positions are in milliseconds, so 95000 ms shows as "01:35".
        row.tvCurrentTime.setText(formatTime(position / 1000));
        row.tvTotalDuration.setText(formatTime(duration / 1000));
    }

    /**
     * The server sends no levels, so the bars are drawn from the recording's id: the same
     * recording always shows the same shape.
     */
    private static List<Integer> waveformBars(String id) {
        // Seeding with the id's hashCode repeats the same sequence each time; nextInt(86) gives 0
        // to 85, so every bar lies between 15 and 100.
        Random random = new Random(id.hashCode());
        List<Integer> bars = new ArrayList<>();
        for (int i = 0; i < WAVEFORM_BARS; i++) bars.add(15 + random.nextInt(86));
        return bars;
    }

    private static String formatTime(int totalSeconds) {
        // Minutes are not capped at 59, so 3725 seconds shows as "62:05".
        return String.format(Locale.US, "%02d:%02d", totalSeconds / 60, totalSeconds % 60);
    }

    private void toast(String message) {
        // Callbacks may run after the fragment is detached, so messages are dropped then.
        if (isAdded()) Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }
}
