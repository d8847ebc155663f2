/*
 * Shows the profile kept in SessionManager, lets the student edit it with an optional new photo,
 * and runs the Pro upgrade as a chain of server calls. Profile text and avatar come from local
 * session storage, while the plan label and the activity list are fetched from the server each
 * time the view is created. The edit dialog shares two fields with the photo picker registered in
 * onCreate: pickedImage holds the chosen photo and dialogPreview shows it. Saving sends the text
 * fields and photo as one multipart request, then copies the accepted values back into the
 * session. The upgrade runs config, order, payment sheet and verification in that order, each step
 * started only from the previous one's success.
 */
package in.pelverix.ui.main.fragments;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import in.pelverix.R;
import in.pelverix.data.models.ActivityResponse;
import in.pelverix.data.models.AuthResponse;
import in.pelverix.data.models.GenericResponse;
import in.pelverix.data.remote.RetrofitClient;
import in.pelverix.stubs.billing.PaymentSheet;
import in.pelverix.ui.common.ProfileSettings;
import in.pelverix.ui.main.adapters.ActivityAdapter;
import in.pelverix.utils.FileUtils;
import in.pelverix.utils.SessionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The student's profile tab: the stored profile and its edit dialog, dark mode, notifications,
 * recent study activity, the Pro plan and logout.
 */
public class ProfileFragment extends Fragment {

    private SessionManager sessionManager;
    private TextView tvName, tvEmail, tvPhone, tvClassStream, tvRole, tvPlan;
    private ImageView ivAvatar;
    private ActivityAdapter activityAdapter;

    /**
     * Registration has to happen before the fragment starts, which onCreate satisfies. Its
     * callback writes into pickedImage and the dialog preview.
     */
    private ActivityResultLauncher<String> imagePicker;
    /** The photo picked in the open edit dialog, or null. */
    private Uri pickedImage;
    /**
     * Avatar view of the most recently opened edit dialog; it stays set after that dialog closes.
     */
    private ImageView dialogPreview;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A cancelled pick returns null and leaves any earlier choice and preview as they were.
        imagePicker = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
            if (uri != null) {
                pickedImage = uri;
                if (dialogPreview != null) Glide.with(this).load(uri).circleCrop().into(dialogPreview);
            }
        });
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        sessionManager = new SessionManager(requireContext());

        ivAvatar = view.findViewById(R.id.iv_profile_avatar);
        tvName = view.findViewById(R.id.tv_profile_name);
        tvEmail = view.findViewById(R.id.tv_profile_email);
        tvPhone = view.findViewById(R.id.tv_profile_phone);
        tvClassStream = view.findViewById(R.id.tv_profile_class_stream);
        tvRole = view.findViewById(R.id.tv_profile_role);
        tvPlan = view.findViewById(R.id.tv_profile_plan);
        showProfile();

        view.findViewById(R.id.card_edit_profile).setOnClickListener(v -> showEditDialog());
        view.findViewById(R.id.btn_upgrade_pro).setOnClickListener(v -> showUpgradeDialog());
        view.findViewById(R.id.card_logout).setOnClickListener(v -> ProfileSettings.logout(requireActivity(), sessionManager));
        ProfileSettings.bindDarkMode(view.findViewById(R.id.switch_dark_mode), sessionManager);
        ProfileSettings.bindNotifications(this, view.findViewById(R.id.switch_notifications), sessionManager);

        RecyclerView rvActivity = view.findViewById(R.id.rv_recent_activity);
        rvActivity.setLayoutManager(new LinearLayoutManager(getContext()));
        // Nested scrolling is turned off so the list does not scroll separately from its parent.
        rvActivity.setNestedScrollingEnabled(false);
        // Starts empty; fetchActivity replaces its data when the history arrives.
        activityAdapter = new ActivityAdapter(new ArrayList<>());
        rvActivity.setAdapter(activityAdapter);
        fetchActivity();
        fetchPlan();

        return view;
    }

    private void showProfile() {
        tvName.setText(sessionManager.getUserName());
        tvEmail.setText(sessionManager.getUserEmail());
        tvPhone.setText(sessionManager.getUserPhone());
        // Class and stream are joined with a bullet: class "12" and stream "Science" show as
        // "Class 12 • Science".
        tvClassStream.setText("Class " + sessionManager.getUserClass() + " \u2022 " + sessionManager.getUserStream());
        String role = sessionManager.getUserRole();
        // Capitalises only the first letter, so "student" becomes "Student". An empty role is
        // shown as it is, because substring(0, 1) would throw on it.
        tvRole.setText(role.isEmpty() ? role : role.substring(0, 1).toUpperCase() + role.substring(1));
        ProfileSettings.loadAvatar(this, ivAvatar, sessionManager.getProfileImage());
    }

    private void fetchActivity() {
        String email = sessionManager.getUserEmail();
        // With no stored email there is no one to ask about, so nothing is fetched and the list
        // stays empty.
        if (email == null) return;
        RetrofitClient.getApiService().getActivityHistory(email).enqueue(new Callback<ActivityResponse>() {
            @Override
            public void onResponse(Call<ActivityResponse> call, Response<ActivityResponse> response) {
                // An unsuccessful or empty answer leaves the list as it was, and a failure is
                // ignored without a message.
                if (response.isSuccessful() && response.body() != null && response.body().getData() != null) {
                    activityAdapter.updateData(response.body().getData());
                }
            }

            @Override
            public void onFailure(Call<ActivityResponse> call, Throwable t) {}
        });
    }

    /** The plan the server holds: "free" until a verified payment sets the paid one. */
    private void fetchPlan() {
        String email = sessionManager.getUserEmail();
        if (email == null) return;
        RetrofitClient.getApiService().getUserProfile(email).enqueue(new Callback<AuthResponse>() {
            @Override
            public void onResponse(Call<AuthResponse> call, Response<AuthResponse> response) {
                // isAdded guards the label, because the answer can arrive after the student has
                // left this tab.
                if (isAdded() && response.isSuccessful() && response.body() != null && response.body().getUser() != null) {
                    String plan = response.body().getUser().getPlan();
                    // Only a null plan or exactly "free" reads as free; any other value the server
                    // holds shows "Pro Plan".
                    tvPlan.setText(plan == null || plan.equals("free") ? "Free Plan" : "Pro Plan");
                }
            }

            @Override
            public void onFailure(Call<AuthResponse> call, Throwable t) {}
        });
    }

    /**
     * Each call inflates a new dialog, points dialogPreview at its avatar and clears pickedImage,
     * so a photo picked in an earlier dialog is never sent with this one.
     */
    private void showEditDialog() {
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_edit_profile, null);
        EditText etName = dialogView.findViewById(R.id.et_edit_name);
        EditText etPhone = dialogView.findViewById(R.id.et_edit_phone);
        EditText etClass = dialogView.findViewById(R.id.et_edit_class);
        EditText etStream = dialogView.findViewById(R.id.et_edit_stream);
        TextView tvPreviewName = dialogView.findViewById(R.id.tv_edit_preview_name);
        dialogPreview = dialogView.findViewById(R.id.iv_profile);
        pickedImage = null;

        etName.setText(sessionManager.getUserName());
        etPhone.setText(sessionManager.getUserPhone());
        etClass.setText(sessionManager.getUserClass());
        etStream.setText(sessionManager.getUserStream());
        tvPreviewName.setText(sessionManager.getUserName());
        // The preview name mirrors the name field on every keystroke.
        etName.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                tvPreviewName.setText(s);
            }
            @Override public void afterTextChanged(Editable s) {}
        });

        // The dialog has no built-in buttons. The layout's cancel and save views drive it, and a
        // save keeps it open until the server accepts.
        AlertDialog dialog = new AlertDialog.Builder(getContext()).setView(dialogView).create();
        dialogView.findViewById(R.id.card_avatar).setOnClickListener(v -> imagePicker.launch("image/*"));
        dialogView.findViewById(R.id.btn_cancel).setOnClickListener(v -> dialog.dismiss());
        dialogView.findViewById(R.id.btn_save).setOnClickListener(v -> {
            String name = etName.getText().toString().trim();
            // Only the name is required; phone, class and stream may be blank and are sent as
            // empty strings.
            if (name.isEmpty()) {
                Toast.makeText(getContext(), "Name cannot be empty", Toast.LENGTH_SHORT).show();
                return;
            }
            saveProfile(name, etPhone.getText().toString().trim(), etClass.getText().toString().trim(),
                    etStream.getText().toString().trim(), dialog);
        });
        dialog.show();
    }

    /**
     * Sends every field as a text/plain part keyed by its server name. The photo part is added
     * only when a photo was picked and could be copied to a file. The email identifies whose
     * profile changes.
     */
    private void saveProfile(String name, String phone, String studentClass, String stream, AlertDialog dialog) {
        String email = sessionManager.getUserEmail();
        Map<String, RequestBody> fields = new HashMap<>();
        fields.put("email", text(email));
        fields.put("name", text(name));
        fields.put("phone", text(phone));
        fields.put("student_class", text(studentClass));
        fields.put("stream", text(stream));

        // Without a picked photo the part is null, and Retrofit leaves it out.
        MultipartBody.Part photo = null;
        if (pickedImage != null) {
            // FileUtils turns the content URI into a File; when it returns null the update still
            // goes out, only without a photo.
            File file = FileUtils.getFileFromUri(requireContext(), pickedImage);
            if (file != null) {
                String type = requireContext().getContentResolver().getType(pickedImage);
                photo = MultipartBody.Part.createFormData("profileImage", file.getName(),
                        RequestBody.create(MediaType.parse(type != null ? type : "image/*"), file));
            }
        }

        RetrofitClient.getApiService().updateProfileMultipart(fields, photo).enqueue(new Callback<GenericResponse>() {
            @Override
            public void onResponse(Call<GenericResponse> call, Response<GenericResponse> response) {
                GenericResponse body = response.body();
                if (response.isSuccessful() && body != null && body.isSuccess()) {
                    // The session is updated only after the server accepts, so the stored name,
                    // phone, class and stream match what was saved. The stored role is written
                    // back unchanged.
                    sessionManager.saveUser(email, name, sessionManager.getUserRole());
                    sessionManager.saveStudentProfile(phone, studentClass, stream);
                    // A new avatar reference is stored only when the server returns one, so a save
                    // without a photo keeps the old avatar.
                    if (body.getAvatar() != null) sessionManager.saveProfileImage(body.getAvatar());
                    // The dialog is dismissed even if the fragment has left, but the view refresh
                    // and the toast need it to be attached.
                    dialog.dismiss();
                    if (isAdded()) {
                        showProfile();
                        Toast.makeText(getContext(), "Profile updated", Toast.LENGTH_SHORT).show();
                    }
                } else if (isAdded()) {
                    Toast.makeText(getContext(), body != null ? body.getMessage() : "Update failed", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<GenericResponse> call, Throwable t) {
                if (isAdded()) Toast.makeText(getContext(), "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Null becomes the empty string, so a missing session value still gives a valid part.
     */
    private static RequestBody text(String value) {
        return RequestBody.create(MediaType.parse("text/plain"), value != null ? value : "");
    }

    /**
     * Each plan button closes the dialog before starting payment for "monthly" or "yearly"; the
     * cancel text only closes it.
     */
    private void showUpgradeDialog() {
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_upgrade_pro, null);
        AlertDialog dialog = new AlertDialog.Builder(getContext()).setView(dialogView).create();
        dialogView.findViewById(R.id.btn_pay_monthly).setOnClickListener(v -> {
            dialog.dismiss();
            startPayment("monthly");
        });
        dialogView.findViewById(R.id.btn_pay_yearly).setOnClickListener(v -> {
            dialog.dismiss();
            startPayment("yearly");
        });
        dialogView.findViewById(R.id.tv_cancel_upgrade).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Reads the gateway key, has the server create an order for the plan, and hands the order to
     * the payment sheet. Only a paid answer is sent on for verification.
     */
    private void startPayment(String plan) {
        // The email is read once here and carried through every nested callback to the
        // verification request.
        String email = sessionManager.getUserEmail();
        RetrofitClient.getApiService().getPaymentConfig().enqueue(new Callback<GenericResponse>() {
            @Override
            public void onResponse(Call<GenericResponse> call, Response<GenericResponse> response) {
                GenericResponse config = response.body();
                // Without a successful config that has data there is no gateway key, so no order
                // is created.
                if (!response.isSuccessful() || config == null || !config.isSuccess() || config.getData() == null) {
                    toast("Payments are not available right now");
                    return;
                }
                Map<String, Object> order = new HashMap<>();
                order.put("email", email);
                order.put("plan", plan);
                // The order is created only inside the config callback, because the sheet needs
                // both the key from the config and the order id and amount from this answer.
                RetrofitClient.getApiService().createOrder(order).enqueue(new Callback<GenericResponse>() {
                    @Override
                    public void onResponse(Call<GenericResponse> call, Response<GenericResponse> response) {
                        GenericResponse created = response.body();
                        if (!response.isSuccessful() || created == null || !created.isSuccess() || created.getData() == null) {
                            toast(created != null ? created.getMessage() : "Could not create the order");
                            return;
                        }
                        // The order id is kept so that the same value reaches both the sheet and
                        // the verification request.
                        String orderId = created.getData().getOrderId();
                        PaymentSheet.open(config.getData().getKeyId(), orderId, created.getData().getAmount(), new PaymentSheet.Result() {
                            @Override
                            public void onPaid(String paymentId, String signature) {
                                // The plan label is not changed here; only a successful answer in
                                // verifyPayment switches it.
                                verifyPayment(email, plan, orderId, paymentId, signature);
                            }

                            @Override
                            public void onNotPaid(String reason) {
                                toast(reason);
                            }
                        });
                    }

                    @Override
                    public void onFailure(Call<GenericResponse> call, Throwable t) {
                        toast("Network error: " + t.getMessage());
                    }
                });
            }

            @Override
            public void onFailure(Call<GenericResponse> call, Throwable t) {
                toast("Network error: " + t.getMessage());
            }
        });
    }

    /**
     * Sends the sheet's payment id and signature together with the email, plan and order id. The
     * label changes to Pro only when the server reports success.
     */
    private void verifyPayment(String email, String plan, String orderId, String paymentId, String signature) {
        Map<String, Object> body = new HashMap<>();
        body.put("email", email);
        body.put("plan", plan);
        body.put("order_id", orderId);
        body.put("payment_id", paymentId);
        body.put("signature", signature);
        RetrofitClient.getApiService().verifyPayment(body).enqueue(new Callback<GenericResponse>() {
            @Override
            public void onResponse(Call<GenericResponse> call, Response<GenericResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    // The label needs the view to be attached; toast checks isAdded by itself.
                    if (isAdded()) tvPlan.setText("Pro Plan");
                    toast("Welcome to Pro!");
                } else {
                    toast(response.body() != null ? response.body().getMessage() : "Payment could not be verified");
                }
            }

            @Override
            public void onFailure(Call<GenericResponse> call, Throwable t) {
                toast("Network error: " + t.getMessage());
            }
        });
    }

    /**
     * Every callback shows its messages through here, because a callback may run after the
     * fragment is detached, and getContext then returns null.
     */
    private void toast(String message) {
        if (isAdded()) Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }
}
