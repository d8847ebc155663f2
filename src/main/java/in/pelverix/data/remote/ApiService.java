/*
 * Declares, through Retrofit, the HTTP endpoints the app calls. They are grouped by area: OTP
 * sign-in, user profiles, meetings and instructor availability, recordings, resources and
 * homework, instructor stats and scores, notification settings, payments, and study progress. Each
 * method returns an unexecuted Call, which screens run with enqueue and read in a callback, as the
 * sign-in and dashboard screens do with sendOtp, verifyOtp and getUserProfile. Paths have no
 * leading slash, so Retrofit resolves them against the path of the base URL. Several endpoints
 * take a free-form Map or Object body, which leaves the field names up to the caller.
 */
package in.pelverix.data.remote;

import in.pelverix.data.models.ActivityResponse;
import in.pelverix.data.models.AuthResponse;
import in.pelverix.data.models.AvailabilityResponse;
import in.pelverix.data.models.GenericResponse;
import in.pelverix.data.models.InstructorProfileResponse;
import in.pelverix.data.models.InstructorResponse;
import in.pelverix.data.models.JourneyProgress;
import in.pelverix.data.models.MeetingRequest;
import in.pelverix.data.models.MeetingResponse;
import in.pelverix.data.models.NotificationPreferenceResponse;
import in.pelverix.data.models.OtpRequest;
import in.pelverix.data.models.PromotionResponse;
import in.pelverix.data.models.RecordingResponse;
import in.pelverix.data.models.ResourceResponse;
import in.pelverix.data.models.StatsResponse;
import in.pelverix.data.models.TestScoresResponse;
import in.pelverix.data.models.VerifyOtpRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;

public interface ApiService {

    // --- Auth ---
    @POST("api/auth/send-otp")
    Call<GenericResponse> sendOtp(@Body OtpRequest request);

    /**
     * The AuthResponse carries the token and, optionally, the user. OtpActivity stores the token
     * and uses the user's role to choose the next screen. When the role is missing, it follows up
     * with getUserProfile.
     */
    @POST("api/auth/verify-otp")
    Call<AuthResponse> verifyOtp(@Body VerifyOtpRequest request);

    /**
     * Takes the same request type as sendOtp. OtpActivity fills it with the email, the role extra
     * if there is one, and a null code.
     */
    @POST("api/auth/resend-otp")
    Call<GenericResponse> resendOtp(@Body OtpRequest request);

    // --- Users ---
    @GET("api/users/profile/{email}")
    Call<AuthResponse> getUserProfile(@retrofit2.http.Path("email") String email);

    /**
     * The map's keys become the keys of the JSON body as the converter writes them.
     * saveInstructorProfile and updateProfileMultipart post to this same path and differ only in
     * how the body is encoded.
     */
    @POST("api/users/profile")
    Call<GenericResponse> updateProfile(@Body java.util.Map<String, Object> data);

    // --- Promotions ---
    @GET("api/promotions")
    Call<PromotionResponse> getPromotions();

    // --- Meetings ---
    @GET("api/meetings/student/{email}")
    Call<MeetingResponse> getStudentMeetings(@retrofit2.http.Path("email") String email);

    /**
     * The MeetingRequest is written as the JSON body. Only a GenericResponse comes back, so any
     * result the caller needs must come from its fields.
     */
    @POST("api/meetings/request")
    Call<GenericResponse> requestMeeting(@Body MeetingRequest request);

    @GET("api/meetings/instructor/{email}")
    Call<MeetingResponse> getInstructorMeetings(@retrofit2.http.Path("email") String email);

    /**
     * PUT, not POST. Retrofit turns meetingId into the path segment through its string conversion,
     * so an Integer 42 gives api/meetings/status/42.
     */
    @retrofit2.http.PUT("api/meetings/status/{meetingId}")
    Call<GenericResponse> respondToMeeting(@retrofit2.http.Path("meetingId") Object meetingId, @Body java.util.Map<String, Object> data);

    /**
     * Read counterpart of the bulk save below. It is keyed by email in the path, while the save
     * carries everything in its map body.
     */
    @GET("api/meetings/instructor/availability/{email}")
    Call<AvailabilityResponse> getInstructorAvailability(@retrofit2.http.Path("email") String email);

    @POST("api/meetings/instructor/availability/bulk")
    Call<GenericResponse> saveInstructorAvailability(@Body java.util.Map<String, Object> data);

    // --- Recordings ---
    @GET("api/recordings/student/{email}")
    Call<RecordingResponse> getRecordings(@retrofit2.http.Path("email") String email);

    @retrofit2.http.GET("api/recordings/limits/{email}")
    Call<GenericResponse> getRecordingLimits(@retrofit2.http.Path("email") String email);

    /**
     * The video part is not named here, so the MultipartBody.Part passed in must carry its own
     * form name and filename. Subject, chapter and email are sent as named form fields.
     */
    @Multipart
    @retrofit2.http.POST("api/recordings/upload")
    Call<GenericResponse> uploadRecording(
            @retrofit2.http.Part okhttp3.MultipartBody.Part video,
            @retrofit2.http.Part("subject") okhttp3.RequestBody subject,
            @retrofit2.http.Part("chapter") okhttp3.RequestBody chapter,
            @retrofit2.http.Part("email") okhttp3.RequestBody email);

    /**
     * A DELETE with no body. The id is URL-encoded into the path.
     */
    @retrofit2.http.DELETE("api/recordings/{id}")
    Call<GenericResponse> deleteRecording(@retrofit2.http.Path("id") String id);

    // --- Resources & PYQs ---
    @GET("api/resources/pyq/list")
    Call<ResourceResponse> getPyqList();

    @GET("api/resources")
    Call<ResourceResponse> getResources();

    /**
     * The body is an untyped Object that the Retrofit converter serializes, so its shape is set
     * entirely by the caller.
     */
    @retrofit2.http.POST("api/resources")
    Call<GenericResponse> createResource(@Body Object data);

    /**
     * Deletion goes through a POST with a body to a separate path rather than a DELETE on
     * api/resources.
     */
    @retrofit2.http.POST("api/resources/delete")
    Call<GenericResponse> deleteResource(@Body Object data);

    // --- Homework ---
    @GET("api/homework/by-student/{email}")
    Call<ResourceResponse> getStudentHomework(@retrofit2.http.Path("email") String email);

    @retrofit2.http.GET("api/homework/by-instructor/{email}")
    Call<ResourceResponse> getHomeworkSubmissions(@retrofit2.http.Path("email") String email);

    /**
     * Each PartMap key becomes a part name. Each file part carries its own name, and an empty list
     * adds no file parts.
     */
    @Multipart
    @retrofit2.http.POST("api/homework/upload")
    Call<GenericResponse> submitHomework(
            @retrofit2.http.PartMap java.util.Map<String, okhttp3.RequestBody> data,
            @retrofit2.http.Part java.util.List<okhttp3.MultipartBody.Part> files
    );

    // --- Instructors ---
    @GET("api/meetings/instructors")
    Call<InstructorResponse> getInstructors();

    /**
     * Maps to StatsResponse, the same type getStats uses for the study stats path.
     */
    @GET("api/instructor/stats/{email}")
    Call<StatsResponse> getInstructorStats(@retrofit2.http.Path("email") String email);

    @GET("api/test-scores/by-instructor/{email}")
    Call<TestScoresResponse> getScoresByInstructor(@retrofit2.http.Path("email") String email);

    // --- Settings & Notifications ---
    @GET("api/users/notifications/{email}")
    Call<NotificationPreferenceResponse> getNotificationPreference(@retrofit2.http.Path("email") String email);

    @POST("api/users/notifications")
    Call<GenericResponse> updateNotificationPreference(@Body java.util.Map<String, Object> data);

    // --- Profiles & Payments ---
    @GET("api/users/profile/{email}")
    Call<InstructorProfileResponse> getInstructorProfile(@retrofit2.http.Path("email") String email);

    /**
     * Same path and method as updateProfile, but it takes any serializable object instead of a
     * map.
     */
    @POST("api/users/profile")
    Call<GenericResponse> saveInstructorProfile(@Body Object data);

    /**
     * Multipart form of the profile save on the same path. Map keys become form field names, and
     * the image part must carry its own name.
     */
    @retrofit2.http.Multipart
    @POST("api/users/profile")
    Call<GenericResponse> updateProfileMultipart(@retrofit2.http.PartMap java.util.Map<String, okhttp3.RequestBody> data,
                                                @retrofit2.http.Part okhttp3.MultipartBody.Part profileImage);

    @GET("api/payments/config")
    Call<GenericResponse> getPaymentConfig();

    /**
     * Only a GenericResponse comes back, so any order details must be read from its fields.
     */
    @POST("api/payments/create-order")
    Call<GenericResponse> createOrder(@Body java.util.Map<String, Object> data);

    /**
     * Posts a free-form map for the server to check and answers with a GenericResponse.
     */
    @POST("api/payments/verify-payment")
    Call<GenericResponse> verifyPayment(@Body java.util.Map<String, Object> data);

    /**
     * Returns JourneyProgress directly instead of a wrapper response, unlike most of the read
     * endpoints here.
     */
    @GET("api/study/journey/progress/{email}")
    Call<JourneyProgress> getJourneyProgress(@retrofit2.http.Path("email") String email);

    /**
     * Posts to the read path without the email segment.
     */
    @retrofit2.http.POST("api/study/journey/progress")
    Call<GenericResponse> updateJourneyProgress(@Body Object data);

    /**
     * The only study endpoint with a dedicated request model, StudyActivityRequest.
     */
    @retrofit2.http.POST("api/study/activity")
    Call<GenericResponse> recordActivity(@Body in.pelverix.data.models.StudyActivityRequest data);

    @retrofit2.http.GET("api/study/activity/{email}")
    Call<ActivityResponse> getActivityHistory(@retrofit2.http.Path("email") String email);

    /**
     * Shares StatsResponse with getInstructorStats, so both screens parse the same shape.
     */
    @retrofit2.http.GET("api/study/stats/{email}")
    Call<StatsResponse> getStats(@retrofit2.http.Path("email") String email);
}
