package in.pelverix.ui.main.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;

import in.pelverix.R;
import in.pelverix.data.models.AuthResponse;
import in.pelverix.data.models.GenericResponse;
import in.pelverix.data.models.InstructorModel;
import in.pelverix.data.models.InstructorResponse;
import in.pelverix.data.models.Promotion;
import in.pelverix.data.models.PromotionResponse;
import in.pelverix.data.models.ResourceModel;
import in.pelverix.data.models.ResourceResponse;
import in.pelverix.data.models.StatsResponse;
import in.pelverix.data.models.UserModel;
import in.pelverix.data.remote.RetrofitClient;
import in.pelverix.ui.instructor.InstructorDashboardActivity;
import in.pelverix.ui.main.MainActivity;
import in.pelverix.ui.main.RequestMeetingActivity;
import in.pelverix.ui.main.ResourceViewerActivity;
import in.pelverix.ui.main.adapters.PromotionsAdapter;
import in.pelverix.ui.main.adapters.ResourceAdapter;
import in.pelverix.utils.FileUtils;
import in.pelverix.utils.SessionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Student home screen: it shows a time-of-day greeting and profile photo, study stats, promotions,
 * quick-action tiles and the student's homework submissions, and lets the student pick files and
 * submit homework to a chosen instructor. Network data is loaded with asynchronous Retrofit calls
 * whose callbacks write straight into the view fields, so every callback checks that its views
 * exist before using them. Users whose role is instructor or mentor are sent to the instructor
 * dashboard instead.
 */
public class HomeFragment extends Fragment {

    private NestedScrollView scrollView;
    private TextView tvWelcome, tvGreeting;
    private ImageView ivProfile;
    private RecyclerView rvPromotions, rvHomeworkSubmissions;
    private ResourceAdapter homeworkAdapter;
    private TextView tvNoHomework;

    private MaterialButton btnUpload, btnSubmitHomework;
    private EditText etTopicName;
    private Spinner spinnerInstructor;
    /**
     * Holds the instructors shown in the spinner; fetchInstructors replaces the whole list with
     * the server's data rather than adding to it, so it always matches what the spinner's adapter
     * shows.
     */
    private List<InstructorModel> instructorList = new ArrayList<>();

    private TextView tvHoursStudied, tvQuestionsSolved, tvAccuracy;

    private View resourcesCard, quizCard, timerCard, progressCard;
    private androidx.activity.result.ActivityResultLauncher<String> filePickerLauncher;
    /**
     * Files chosen in the picker that are still waiting to be submitted; submitHomework reads it,
     * and it is emptied only after a successful submission or replaced when a new non-empty
     * selection is made.
     */
    private List<android.net.Uri> selectedFileUris = new ArrayList<>();
    /**
     * Created in onCreateView and read by every fetch method, so those methods must not run before
     * the view has been created; onResume runs after onCreateView, which keeps this ordering.
     */
    private SessionManager sessionManager;

    /**
     * The picker launcher is registered here, not in onCreateView, because
     * registerForActivityResult has to be called before the fragment is started; registering it
     * later makes the framework throw.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        filePickerLauncher = registerForActivityResult(
                new androidx.activity.result.contract.ActivityResultContracts.GetMultipleContents(),
                uris -> {
                    // A null or empty result means the user cancelled or picked nothing; in that
                    // case the earlier selection is kept untouched.
                    if (uris != null && !uris.isEmpty()) {
                        // Clearing first means a new pick replaces the previous selection instead
                        // of adding to it; picking 2 files and then 3 leaves 3 files selected, not
                        // 5.
                        selectedFileUris.clear();
                        selectedFileUris.addAll(uris);
                        Toast.makeText(getContext(), uris.size() + " files selected", Toast.LENGTH_SHORT).show();
                        // The result can arrive before the view exists, because the field is set
                        // only in onCreateView, so the button label is updated only when it is
                        // present.
                        if (btnUpload != null) {
                            btnUpload.setText(uris.size() + " Files Selected");
                            btnUpload.setIconResource(R.drawable.ic_check);
                        }
                    }
                });
    }

    /**
     * Every time the fragment comes back into view, profile, stats, promotions and homework are
     * fetched again, so changes made on other screens show up. On first display this runs right
     * after onCreateView, so the stats request is sent twice then.
     */
    @Override
    public void onResume() {
        super.onResume();
        fetchProfile();
        fetchStats();
        fetchPromotions();
        fetchHomeworkSubmissions();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // Must run before the fetchStats call below and before onResume, because those methods
        // read the session at once.
        sessionManager = new SessionManager(requireContext());

        // Header
        scrollView = view.findViewById(R.id.home_scroll_view);
        tvGreeting = view.findViewById(R.id.tv_greeting);
        tvWelcome = view.findViewById(R.id.tv_welcome);
        ivProfile = view.findViewById(R.id.iv_home_profile);

        rvPromotions = view.findViewById(R.id.rv_promotions);
        rvHomeworkSubmissions = view.findViewById(R.id.rv_homework_submissions);
        tvNoHomework = view.findViewById(R.id.tv_no_homework);

        // Stats
        tvHoursStudied = view.findViewById(R.id.tv_hours_studied);
        tvQuestionsSolved = view.findViewById(R.id.tv_questions_solved);
        tvAccuracy = view.findViewById(R.id.tv_accuracy);
        // Loads the stats as soon as the text views are bound, so they fill in without waiting for
        // onResume.
        fetchStats();

        // Promotions Setup
        if (rvPromotions != null) {
            // Promotions scroll sideways as a single row; their adapter is set later by
            // fetchPromotions.
            rvPromotions.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(getContext(),
                    androidx.recyclerview.widget.LinearLayoutManager.HORIZONTAL, false));
        }

        // Homework Submissions Setup
        if (rvHomeworkSubmissions != null) {
            rvHomeworkSubmissions.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(getContext()));
            // Nested scrolling is turned off because the list sits inside the page's
            // NestedScrollView, so it scrolls together with the page instead of on its own.
            rvHomeworkSubmissions.setNestedScrollingEnabled(false);
            // The adapter starts with an empty list and is filled by fetchHomeworkSubmissions.
            // Tapping a submission opens its file in ResourceViewerActivity.
            homeworkAdapter = new ResourceAdapter(new ArrayList<>(), resource -> {
                // Submissions without a link do nothing when tapped.
                if (resource.getLink() != null && !resource.getLink().isEmpty()) {
                    try {
                        String url = resource.getLink();
                        // A link that does not start with "http" is treated as a server-relative
                        // path and joined to the API base URL with exactly one slash between them.
                        // For example, a base ending in "/" and the link "uploads/a.pdf" become
                        // the base without its trailing slash plus "/uploads/a.pdf".
                        if (!url.startsWith("http")) {
                            String baseUrl = RetrofitClient.getBaseUrl();
                            if (baseUrl.endsWith("/"))
                                baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
                            if (!url.startsWith("/"))
                                url = "/" + url;
                            url = baseUrl + url;
                        }
                        // The viewer gets the full URL and the title as the "url" and "title"
                        // extras.
                        Intent intent = new Intent(getContext(), ResourceViewerActivity.class);
                        intent.putExtra("url", url);
                        intent.putExtra("title", resource.getTitle());
                        startActivity(intent);
                    } catch (Exception e) {
                        // Any exception while building or starting the viewer intent becomes a
                        // short message instead of a crash.
                        Toast.makeText(getContext(), "Cannot open file", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            rvHomeworkSubmissions.setAdapter(homeworkAdapter);
        }

        // Homework Submission
        btnUpload = view.findViewById(R.id.btn_upload);
        btnSubmitHomework = view.findViewById(R.id.btn_submit_homework);
        etTopicName = view.findViewById(R.id.et_topic_name);
        spinnerInstructor = view.findViewById(R.id.spinner_instructor);

        if (btnUpload != null) {
            btnUpload.setOnClickListener(v -> {
                try {
                    filePickerLauncher.launch("*/*");
                } catch (Exception e) {
                    Toast.makeText(getContext(), "Error opening file picker", Toast.LENGTH_SHORT).show();
                }
            });
            // setTooltipText exists only from API 26 (Android O), so older devices skip the hint.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                btnUpload.setTooltipText("You can select multiple files at once");
            }
        }
        if (btnSubmitHomework != null) {
            btnSubmitHomework.setOnClickListener(v -> submitHomework());
        }

        // Instructors are loaded once for each view creation, not in onResume, so the spinner
        // keeps its current choice while the user returns to the screen.
        fetchInstructors();

        // Setup Welcome Header
        setupWelcomeCard();

        // Setup Quick Actions
        setupQuickActions(view);

        // View Plans button
        View btnViewPlans = view.findViewById(R.id.btn_view_plans_home);
        if (btnViewPlans != null) {
            btnViewPlans.setOnClickListener(v -> {
                // Only MainActivity can switch to the profile tab, so the button does nothing when
                // the fragment is hosted by any other activity.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).navigateToProfile();
                }
            });
        }

        // Request Meeting Button
        View btnRequestMeeting = view.findViewById(R.id.btn_request_meeting);
        if (btnRequestMeeting != null) {
            btnRequestMeeting.setOnClickListener(v -> {
                Intent intent = new Intent(requireContext(), RequestMeetingActivity.class);
                startActivity(intent);
            });
        }

        return view;
    }

    /**
     * Fills the instructor spinner from the server. If the call fails, the spinner keeps no
     * adapter, getSelectedItem returns null, and submitHomework stops with "Please select an
     * instructor".
     */
    private void fetchInstructors() {
        RetrofitClient.getApiService().getInstructors().enqueue(new Callback<InstructorResponse>() {
            @Override
            public void onResponse(Call<InstructorResponse> call, Response<InstructorResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    instructorList = response.body().getData();
                    // The context check skips building the adapter when the fragment has been
                    // detached before the response arrived. The spinner shows each InstructorModel
                    // through its toString, because that is how ArrayAdapter labels its rows.
                    if (instructorList != null && spinnerInstructor != null && getContext() != null) {
                        ArrayAdapter<InstructorModel> adapter = new ArrayAdapter<>(getContext(),
                                android.R.layout.simple_spinner_item, instructorList);
                        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        spinnerInstructor.setAdapter(adapter);
                    }
                }
            }

            // A failure is ignored on purpose here, leaving whatever the spinner already showed.
            @Override
            public void onFailure(Call<InstructorResponse> call, Throwable t) {
            }
        });
    }

    /**
     * Refreshes the cached profile from the server and updates the header. It first checks the
     * cached role, then checks again with the role returned by the server, and redirects
     * instructors at either step. Nothing happens without a stored email.
     */
    private void fetchProfile() {
        String email = sessionManager.getUserEmail();
        if (email == null)
            return;

        // Redirect instructors to their professional dashboard
        String role = sessionManager.getUserRole();
        // The check uses the cached role, so a known instructor is redirected at once, before any
        // network call.
        if ("instructor".equalsIgnoreCase(role) || "mentor".equalsIgnoreCase(role)) {
            Intent intent = new Intent(requireContext(), InstructorDashboardActivity.class);
            // NEW_TASK together with CLEAR_TASK starts a fresh task and removes this activity
            // stack, so Back cannot return to the student screens.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            return;
        }

        RetrofitClient.getApiService().getUserProfile(email).enqueue(new Callback<AuthResponse>() {
            @Override
            public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
                // Only a successful response that carries a user object is used; every other
                // outcome leaves the cached session and the header as they were.
                if (response.isSuccessful() && response.body() != null && response.body().getUser() != null) {
                    UserModel user = response.body().getUser();
                    String freshName = user.getName();
                    String freshRole = user.getRole();
                    String freshAvatar = user.getAvatar();
                    String freshPhone = user.getPhone();
                    String freshStream = user.getStream();
                    String freshClass = user.getStudentClass();

                    // An empty or missing name is taken as an incomplete profile, and then nothing
                    // is saved or shown.
                    if (freshName != null && !freshName.isEmpty()) {
                        // When the server sends no role, the cached role is kept, so a missing
                        // field cannot turn an instructor into a student.
                        if (freshRole == null || freshRole.isEmpty()) {
                            freshRole = sessionManager.getUserRole();
                        }

                        // Redirect instructors if the server confirms the role
                        if ("instructor".equalsIgnoreCase(freshRole) || "mentor".equalsIgnoreCase(freshRole)) {
                            // The role is saved before the redirect, so the next visit redirects
                            // from the cache without waiting for the network.
                            sessionManager.saveUser(email, freshName, freshRole);
                            // The response may arrive after the fragment is detached, and
                            // requireContext would then throw, so the redirect is skipped in that
                            // case.
                            if (!isAdded()) return;
                            Intent intent = new Intent(requireContext(), InstructorDashboardActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            return;
                        }

                        sessionManager.saveUser(email, freshName, freshRole);
                        // Missing class, stream or phone values are saved as empty strings, so the
                        // session never stores null for these fields.
                        String saveClass = freshClass != null ? freshClass : "";
                        String saveStream = freshStream != null ? freshStream : "";
                        String savePhone = freshPhone != null ? freshPhone : "";
                        sessionManager.saveStudentProfile(savePhone, saveClass, saveStream);
                        // The avatar is cached only when the server sends one, so a missing avatar
                        // does not erase an earlier cached path.
                        if (freshAvatar != null) {
                            sessionManager.saveProfileImage(freshAvatar);
                        }
                        if (tvWelcome != null) {
                            tvWelcome.setText("Welcome back, " + freshName);
                        }

                        // isAdded is checked because Glide.with on a detached fragment throws.
                        if (freshAvatar != null && ivProfile != null && isAdded()) {
                            String baseUrl = RetrofitClient.getBaseUrl();
                            if (baseUrl.endsWith("/"))
                                baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
                            // The avatar path is joined to the base URL with one slash between
                            // them, the same way as in setupWelcomeCard; "img/u.png" and
                            // "/img/u.png" both produce the base without its trailing slash plus
                            // "/img/u.png".
                            String imageUrl = baseUrl + (freshAvatar.startsWith("/") ? freshAvatar : "/" + freshAvatar);
                            com.bumptech.glide.Glide.with(HomeFragment.this)
                                    .load(imageUrl)
                                    .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
                                            .withCrossFade())
                                    .placeholder(R.drawable.ic_person)
                                    .error(R.drawable.ic_person)
                                    .circleCrop()
                                    .into(ivProfile);
                            // Clears any tint set on the image view, so the loaded photo keeps its
                            // own colors instead of being tinted like the placeholder icon.
                            ivProfile.setImageTintList(null);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<AuthResponse> call, Throwable t) {
            }
        });
    }

    /**
     * Loads the student's submissions, sorts them newest first, passes them to the adapter, and
     * swaps between the list and the empty message. It runs from onResume and again after each
     * successful submission.
     */
    private void fetchHomeworkSubmissions() {
        String email = sessionManager.getUserEmail();
        if (email == null) {
            android.util.Log.e("HomeworkList", "fetchHomeworkSubmissions: email is null");
            return;
        }

        android.util.Log.d("HomeworkList", "fetchHomeworkSubmissions: fetching for " + email);
        // The email is used as the lookup key on the server; the "HomeworkList" log tag follows
        // every step of the request.
        RetrofitClient.getApiService().getStudentHomework(email).enqueue(new Callback<ResourceResponse>() {
            @Override
            public void onResponse(Call<ResourceResponse> call, Response<ResourceResponse> response) {
                android.util.Log.d("HomeworkList",
                        "onResponse: code=" + response.code() + ", isSuccessful=" + response.isSuccessful());
                if (response.isSuccessful() && response.body() != null) {
                    android.util.Log.d("HomeworkList", "onResponse body: success=" + response.body().isSuccess());
                    if (response.body().isSuccess()) {
                        List<ResourceModel> list = response.body().getData();
                        android.util.Log.d("HomeworkList",
                                "onResponse: received " + (list != null ? list.size() : 0) + " submissions");
                        // A null list changes nothing, so the adapter and visibility keep their
                        // previous state; an empty list is handled below and shows the empty
                        // message.
                        if (list != null) {
                            for (ResourceModel item : list) {
                                android.util.Log.d("HomeworkList",
                                        "Submission: topic=" + item.getTitle() + ", date=" + item.getUploadedAt());
                            }

                            // Sort in descending order (newest first)
                            java.util.Collections.sort(list, (r1, r2) -> {
                                String d1 = r1.getUploadedAt();
                                String d2 = r2.getUploadedAt();
                                // Items without an upload date go after all dated items, and two
                                // undated items count as equal, so they keep their relative order
                                // in the sort.
                                if (d1 == null && d2 == null) {
                                    return 0;
                                }
                                if (d1 == null) {
                                    return 1;
                                }
                                if (d2 == null) {
                                    return -1;
                                }
                                // The comparison is reversed to get descending order. It is a
                                // plain string comparison, so the result matches time order only
                                // when every date uses a format that sorts lexically, such as
                                // ISO-8601 timestamps.
                                return d2.compareTo(d1);
                            });

                            if (homeworkAdapter != null) {
                                homeworkAdapter.updateData(list);
                            }

                            if (rvHomeworkSubmissions != null) {
                                // Exactly one of the list and the "no homework" text is visible at
                                // a time, depending on whether any submissions came back.
                                if (list.isEmpty()) {
                                    rvHomeworkSubmissions.setVisibility(View.GONE);
                                    if (tvNoHomework != null) {
                                        tvNoHomework.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    rvHomeworkSubmissions.setVisibility(View.VISIBLE);
                                    if (tvNoHomework != null) {
                                        tvNoHomework.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    android.util.Log.e("HomeworkList", "onResponse: failed or body null");
                }
            }

            @Override
            public void onFailure(Call<ResourceResponse> call, Throwable t) {
                android.util.Log.e("HomeworkList", "onFailure: " + t.getMessage(), t);
            }
        });
    }

    /**
     * Checks the inputs in a fixed order (topic, files, instructor), builds a multipart request
     * from text fields plus one part per readable file, and sends it. The submit button is
     * disabled until a response or a failure arrives.
     */
    private void submitHomework() {
        // The topic is not trimmed, so a topic made only of spaces passes this check.
        String topic = etTopicName.getText().toString();
        if (topic.isEmpty()) {
            Toast.makeText(getContext(), "Please enter topic name", Toast.LENGTH_SHORT).show();
            return;
        }

        android.util.Log.d("HomeworkSubmit", "Selected URIs: " + selectedFileUris.size());
        if (selectedFileUris.isEmpty()) {
            Toast.makeText(getContext(), "Please select files", Toast.LENGTH_SHORT).show();
            return;
        }

        // The cast matches the ArrayAdapter<InstructorModel> set in fetchInstructors; null means
        // no instructors were loaded.
        InstructorModel selectedInstructor = (InstructorModel) spinnerInstructor.getSelectedItem();
        if (selectedInstructor == null) {
            Toast.makeText(getContext(), "Please select an instructor", Toast.LENGTH_SHORT).show();
            return;
        }

        // Get student details
        String studentEmail = sessionManager.getUserEmail();

        // A missing name is sent as "User" and a missing email as an empty string, so every text
        // field is always present in the request.
        String studentName = sessionManager.getUserName();

        android.util.Log.d("HomeworkSubmit",
                "Topic: " + topic + ", Instructor: " + selectedInstructor.getEmail() + ", Student: " + studentEmail);

        // Prepare Multipart Data
        Map<String, RequestBody> map = new HashMap<>();
        // Each form field is sent as its own text/plain part, keyed by the server's field name.
        map.put("topic", RequestBody.create(MediaType.parse("text/plain"), topic));
        map.put("instructor_email",
                RequestBody.create(MediaType.parse("text/plain"), selectedInstructor.getEmail()));
        map.put("student_email", RequestBody.create(MediaType.parse("text/plain"),
                studentEmail != null ? studentEmail : ""));
        map.put("student_name",
                RequestBody.create(MediaType.parse("text/plain"), studentName != null ? studentName : "User"));

        List<MultipartBody.Part> fileParts = new ArrayList<>();
        for (android.net.Uri uri : selectedFileUris) {
            // URIs that FileUtils cannot turn into a File are skipped without a message; only the
            // files that could be read are sent.
            File file = FileUtils.getFileFromUri(requireContext(), uri);
            if (file != null) {
                // MIME type lookup: the content resolver first, then the file extension taken from
                // the URI, and finally "application/octet-stream". For example, a URI ending in
                // ".PDF" that the resolver does not know is lowercased to "pdf" and mapped through
                // MimeTypeMap.
                String mimeType = requireContext().getContentResolver().getType(uri);
                if (mimeType == null) {
                    String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                    if (extension != null) {
                        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
                    }
                }
                if (mimeType == null)
                    mimeType = "application/octet-stream";

                android.util.Log.d("HomeworkSubmit", "Uploading file: " + file.getName() + " with MIME: " + mimeType);
                RequestBody fileBody = RequestBody.create(MediaType.parse(mimeType), file);
                // Every file goes under the same "files" field name, so the server receives them
                // as one multi-valued field.
                fileParts.add(MultipartBody.Part.createFormData("files", file.getName(), fileBody));
            }
        }

        // If no selected file could be read, nothing is sent; this differs from the earlier check,
        // which catches the case where no file was picked at all.
        if (fileParts.isEmpty()) {
            Toast.makeText(getContext(), "Failed to process files", Toast.LENGTH_SHORT).show();
            return;
        }

        // The button stays disabled while the request is running, so repeated taps cannot send
        // duplicate submissions; both callbacks turn it back on.
        btnSubmitHomework.setEnabled(false);
        btnSubmitHomework.setText("Submitting...");
        RetrofitClient.getApiService().submitHomework(map, fileParts).enqueue(new Callback<GenericResponse>() {
            @Override
            public void onResponse(Call<GenericResponse> call, Response<GenericResponse> response) {
                // The callback can arrive after the fragment is detached; returning early avoids
                // touching views and Toasts that need a context.
                if (getContext() == null)
                    return;
                btnSubmitHomework.setEnabled(true);
                btnSubmitHomework.setText("Submit Homework");

                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    Toast.makeText(getContext(), "Homework submitted successfully!", Toast.LENGTH_LONG).show();
                    etTopicName.setText("");
                    // After success the form is reset: topic cleared, file selection emptied and
                    // the upload button restored, so the next submission starts fresh. The list is
                    // then fetched again to show the new entry.
                    selectedFileUris.clear();
                    btnUpload.setText("Choose and Upload File");
                    btnUpload.setIconResource(R.drawable.ic_upload);
                    fetchHomeworkSubmissions();
                } else {
                    // The error text prefers the server's message in the body, then the raw error
                    // body, and otherwise falls back to "Unknown error".
                    String errorMsg = "Unknown error";
                    if (response.body() != null) {
                        errorMsg = response.body().getMessage();
                    } else if (response.errorBody() != null) {
                        try {
                            errorMsg = response.errorBody().string();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    android.util.Log.e("HomeworkSubmit", "Submission failed: " + errorMsg);
                    Toast.makeText(getContext(), "Submission failed: " + errorMsg, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<GenericResponse> call, Throwable t) {
                if (getContext() == null)
                    return;
                btnSubmitHomework.setEnabled(true);
                btnSubmitHomework.setText("Submit Homework");
                android.util.Log.e("HomeworkSubmit", "Network error", t);
                Toast.makeText(getContext(), "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sets the greeting from the device clock, then fills the name and photo from the cached
     * session, so the header shows something before fetchProfile returns.
     */
    private void setupWelcomeCard() {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        int timeOfDay = calendar.get(java.util.Calendar.HOUR_OF_DAY);
        String greeting;
        // Hours 0 to 11 give morning, 12 to 16 afternoon, and 17 to 23 evening; at 16:59
        // HOUR_OF_DAY is 16, so it is still afternoon.
        if (timeOfDay < 12) {
            greeting = "Good morning";
        } else if (timeOfDay < 17) {
            greeting = "Good afternoon";
        } else {
            greeting = "Good evening";
        }

        if (tvGreeting != null)
            tvGreeting.setText(greeting);
        if (tvWelcome != null)
            tvWelcome.setText("Welcome back, " + sessionManager.getUserName());

        // An empty or missing cached avatar leaves the view's default image as it is.
        String avatarPath = sessionManager.getProfileImage();
        if (avatarPath != null && !avatarPath.isEmpty() && ivProfile != null) {
            String baseUrl = RetrofitClient.getBaseUrl();
            if (baseUrl.endsWith("/"))
                baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
            String imageUrl = baseUrl + (avatarPath.startsWith("/") ? avatarPath : "/" + avatarPath);

            com.bumptech.glide.Glide.with(this)
                    .load(imageUrl)
                    .placeholder(R.drawable.ic_person)
                    .error(R.drawable.ic_person)
                    .circleCrop()
                    .into(ivProfile);
            ivProfile.setImageTintList(null);
        }
    }

    /**
     * Fills each quick-action tile and sets where it leads. The tile ids and their target ids go
     * to setupAction, which picks the navigation route from the target id.
     */
    private void setupQuickActions(View view) {
        // Timer Action
        setupAction(view.findViewById(R.id.action_timer),
                R.string.action_timer,
                R.string.action_timer_desc,
                android.R.drawable.ic_media_play,
                R.color.icon_bg_green,
                R.id.nav_timer);

        // Progress Action
        setupAction(view.findViewById(R.id.action_progress),
                R.string.action_progress,
                R.string.action_progress_desc,
                android.R.drawable.ic_menu_sort_by_size,
                R.color.icon_bg_blue,
                R.id.nav_timeline);

        // Quiz Action
        setupAction(view.findViewById(R.id.action_quiz),
                R.string.action_quiz,
                R.string.action_quiz_desc,
                android.R.drawable.ic_menu_help,
                R.color.icon_bg_purple,
                R.id.nav_quiz);

        // Resources and timer tiles fall through to the bottom navigation branch in setupAction,
        // which selects the matching tab.
        setupAction(view.findViewById(R.id.action_resources),
                R.string.action_resources,
                R.string.action_resources_desc,
                android.R.drawable.ic_menu_agenda,
                R.color.icon_bg_orange,
                R.id.nav_resources);

        // Meetings Action
        setupAction(view.findViewById(R.id.action_meetings),
                R.string.action_meetings,
                R.string.action_meetings_desc,
                android.R.drawable.ic_menu_call,
                R.color.icon_bg_pink,
                R.id.fab_schedule);

        setupAction(view.findViewById(R.id.action_schedule),
                R.string.action_schedule,
                R.string.action_schedule_desc,
                android.R.drawable.ic_menu_my_calendar,
                R.color.icon_bg_cyan,
                R.id.nav_timeline); // Maps Schedule to Timeline
    }

    /**
     * Binds one tile's title, description, icon and icon background, and sets its click route from
     * targetId: the quiz and timeline ids load their fragment directly, the schedule button id
     * clicks the activity's button, and any other id selects that bottom navigation item. A tile
     * missing from the layout is skipped.
     */
    private void setupAction(View actionView, int titleRes, int descRes, int iconRes, int bgColorRes, int targetId) {
        if (actionView == null) {
            return;
        }

        TextView title = actionView.findViewById(R.id.tv_action_title);
        TextView desc = actionView.findViewById(R.id.tv_action_desc);
        android.widget.ImageView icon = actionView.findViewById(R.id.iv_action_icon);

        // The tile layout must contain the title, description, icon and icon_container views,
        // because they are used without null checks.
        title.setText(titleRes);
        desc.setText(descRes);
        icon.setImageResource(iconRes);
        // Set icon color to primary_accent
        icon.setColorFilter(getResources().getColor(R.color.primary_accent, null));

        // The container's background drawable is tinted in place with the tile's own color, while
        // every icon gets the same accent color.
        View iconContainer = actionView.findViewById(R.id.icon_container);
        // Tint the background drawable of the icon container
        iconContainer.getBackground().setTint(getResources().getColor(bgColorRes, null));

        // The route is chosen when the tile is tapped, not when it is bound, so getActivity is
        // read at that moment.
        actionView.setOnClickListener(v -> {
            // The click is forwarded to the activity's schedule button, so this tile does whatever
            // that button does.
            if (targetId == R.id.fab_schedule) {
                if (getActivity() != null) {
                    getActivity().findViewById(R.id.fab_schedule).performClick();
                }
            } else if (targetId == R.id.nav_quiz) {
                // Direct navigation to QuizFragment
                ((MainActivity) getActivity()).loadFragment(new QuizFragment());
            } else if (targetId == R.id.nav_timeline) {
                // Direct navigation to TimelineFragment
                ((MainActivity) getActivity()).loadFragment(new TimelineFragment());
            } else if (targetId == -1) {
                // Coming Soon placeholder
                Toast.makeText(requireContext(), getString(R.string.feature_coming_soon), Toast.LENGTH_SHORT).show();
            } else {
                // Selecting the item by id has the same effect as the user tapping that bottom
                // tab.
                BottomNavigationView navView = getActivity().findViewById(R.id.bottom_navigation);
                if (navView != null) {
                    navView.setSelectedItemId(targetId);
                }
            }
        });
    }

    /**
     * Loads promotions and replaces the adapter on each call. It stops early before the view
     * exists, and a failed request leaves the row as it was.
     */
    private void fetchPromotions() {
        if (rvPromotions == null)
            return;

        RetrofitClient.getApiService().getPromotions().enqueue(new Callback<PromotionResponse>() {
            @Override
            public void onResponse(Call<PromotionResponse> call, Response<PromotionResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    List<Promotion> promotions = response.body().getData();
                    // With no promotions the row is hidden entirely rather than shown empty.
                    if (promotions != null && !promotions.isEmpty()) {
                        rvPromotions.setVisibility(View.VISIBLE);
                        PromotionsAdapter adapter = new PromotionsAdapter(getContext(), promotions);
                        rvPromotions.setAdapter(adapter);
                    } else {
                        rvPromotions.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onFailure(Call<PromotionResponse> call, Throwable t) {
            }
        });
    }

    /**
     * Fills the three stats boxes from the server's totals and today's figures; nothing changes
     * without a stored email, after a failed call, or when the response has no data.
     */
    private void fetchStats() {
        String email = sessionManager.getUserEmail();
        if (email == null)
            return;

        RetrofitClient.getApiService().getStats(email).enqueue(new Callback<StatsResponse>() {
            @Override
            public void onResponse(Call<StatsResponse> call, Response<StatsResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    StatsResponse.StatsData data = response.body().getData();
                    if (data != null) {
                        StatsResponse.Totals totals = data.getTotals();
                        StatsResponse.TodayStats today = data.getToday();

                        // Minutes become hours with one decimal in the default locale; 95 minutes
                        // gives 1.583, shown as "1.6" (or "1,6" where the decimal separator is a
                        // comma).
                        if (totals != null) {
                            // Hours studied
                            double hours = totals.getTotalMinutes() / 60.0;
                            if (tvHoursStudied != null) {
                                tvHoursStudied.setText(String.format(java.util.Locale.getDefault(), "%.1f", hours));
                            }

                            // Questions solved
                            if (tvQuestionsSolved != null) {
                                tvQuestionsSolved.setText(String.valueOf(totals.getTotalQuestions()));
                            }
                        }

                        // Accuracy shown as today's questions relative to total questions
                        double acc = 0;
                        int todayQ = today != null ? today.getQuestions() : 0;
                        int totalQ = data.getTotals() != null ? data.getTotals().getTotalQuestions() : 0;
                        // With no total questions the value stays 0 to avoid dividing by zero. For
                        // example, 5 questions today out of 20 in total gives 5 * 100 / 20 = 25.
                        if (totalQ > 0)
                            acc = (double) todayQ * 100 / totalQ;

                        if (tvAccuracy != null) {
                            // Rounded to a whole number with a percent sign, so 33.3 shows as
                            // "33%".
                            tvAccuracy.setText(String.format(java.util.Locale.getDefault(), "%.0f%%", acc));
                        }
                    }
                }
            }

            @Override
            public void onFailure(Call<StatsResponse> call, Throwable t) {
            }
        });
    }

}
