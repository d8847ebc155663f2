/*
 * Lists resources from getResources in a RecyclerView and lets the instructor add, open and delete
 * them. The adapter starts empty and is refilled by fetchResources, which also switches between
 * the list and the empty message. Adding through the dialog with createResource and deleting with
 * deleteResource both call fetchResources again after the server accepts, so the list is reread
 * from the server rather than edited locally. Opening a resource passes a resolved full URL and
 * its title to ResourceViewerActivity.
 */
package in.pelverix.ui.instructor.fragments;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.pelverix.R;
import in.pelverix.data.models.GenericResponse;
import in.pelverix.data.models.ResourceModel;
import in.pelverix.data.models.ResourceResponse;
import in.pelverix.data.remote.RetrofitClient;
import in.pelverix.ui.instructor.adapters.InstructorResourceAdapter;
import in.pelverix.ui.main.ResourceViewerActivity;
import in.pelverix.utils.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The instructor's resources tab: lists the resources, adds one through a dialog, opens and deletes
 * them.
 */
public class InstructorResourcesFragment extends Fragment {

    private SessionManager sessionManager;
    private RecyclerView rvResources;
    private TextView tvNoResources;
    private InstructorResourceAdapter adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_instructor_resources, container, false);
        sessionManager = new SessionManager(requireContext());
        rvResources = view.findViewById(R.id.rv_instructor_resources);
        tvNoResources = view.findViewById(R.id.tv_no_resources);

        rvResources.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter starts with an empty list so the RecyclerView has one before data arrives,
        // and its listener sends view and delete taps to this fragment.
        adapter = new InstructorResourceAdapter(new ArrayList<>(), new InstructorResourceAdapter.OnResourceActionListener() {
            @Override
            public void onView(ResourceModel resource) {
                openResource(resource);
            }

            @Override
            public void onDelete(ResourceModel resource) {
                deleteResource(resource);
            }
        });
        rvResources.setAdapter(adapter);
        view.findViewById(R.id.fab_add_resource).setOnClickListener(v -> showAddDialog());

        fetchResources();
        return view;
    }

    private void fetchResources() {
        RetrofitClient.getApiService().getResources().enqueue(new Callback<ResourceResponse>() {
            @Override
            public void onResponse(Call<ResourceResponse> call, Response<ResourceResponse> response) {
                // A reply that arrives after the fragment is detached is dropped, since the views
                // may no longer be shown.
                if (!isAdded()) return;
                // A non-2xx status or a missing body counts as empty; the body's success flag is
                // not read.
                List<ResourceModel> data = response.isSuccessful() && response.body() != null ? response.body().getData() : null;
                boolean empty = data == null || data.isEmpty();
                tvNoResources.setVisibility(empty ? View.VISIBLE : View.GONE);
                rvResources.setVisibility(empty ? View.GONE : View.VISIBLE);
                // An empty list is passed instead of null, so the adapter gets a list from this
                // call in every case.
                adapter.updateData(empty ? new ArrayList<>() : data);
            }

            @Override
            public void onFailure(Call<ResourceResponse> call, Throwable t) {
                // A failed load leaves the list as it was and only shows a toast.
                toast("Failed to load resources");
            }
        });
    }

    private void showAddDialog() {
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_add_resource, null);
        EditText etTitle = dialogView.findViewById(R.id.et_title);
        EditText etDescription = dialogView.findViewById(R.id.description);
        EditText etCategory = dialogView.findViewById(R.id.et_category);
        EditText etLink = dialogView.findViewById(R.id.et_link);
        AlertDialog dialog = new AlertDialog.Builder(getContext()).setView(dialogView).create();

        dialogView.findViewById(R.id.btn_cancel).setOnClickListener(v -> dialog.dismiss());
        dialogView.findViewById(R.id.btn_save).setOnClickListener(v -> {
            String title = etTitle.getText().toString().trim();
            // Only the title is required; description, category and link are sent trimmed,
            // possibly empty.
            if (title.isEmpty()) {
                toast("Please enter a title");
                return;
            }
            Map<String, Object> body = new HashMap<>();
            body.put("title", title);
            body.put("description", etDescription.getText().toString().trim());
            body.put("category", etCategory.getText().toString().trim());
            body.put("link", etLink.getText().toString().trim());
            // The resource is tagged with the signed-in instructor's email and name from the
            // session.
            body.put("instructor_email", sessionManager.getUserEmail());
            body.put("instructor_name", sessionManager.getUserName());
            RetrofitClient.getApiService().createResource(body).enqueue(new Callback<GenericResponse>() {
                @Override
                public void onResponse(Call<GenericResponse> call, Response<GenericResponse> response) {
                    if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                        // The dialog closes and the list reloads only on success; otherwise the
                        // dialog stays open with the typed values.
                        dialog.dismiss();
                        toast("Resource added");
                        fetchResources();
                    } else {
                        toast(response.body() != null ? response.body().getMessage() : "Could not add the resource");
                    }
                }

                @Override
                public void onFailure(Call<GenericResponse> call, Throwable t) {
                    toast("Network error: " + t.getMessage());
                }
            });
        });
        dialog.show();
    }

    /**
     * A link that is not a full URL is read from the backend's address.
     */
    private void openResource(ResourceModel resource) {
        String link = resource.getLink();
        // A null or empty link stops here with a toast instead of opening an empty viewer.
        if (link == null || link.isEmpty()) {
            toast("This resource has no link");
            return;
        }
        Intent intent = new Intent(getContext(), ResourceViewerActivity.class);
        // resolve turns "uploads/notes.pdf" into the base address followed by that path, and
        // leaves a link starting with "http" unchanged.
        intent.putExtra("url", RetrofitClient.resolve(link));
        intent.putExtra("title", resource.getTitle());
        startActivity(intent);
    }

    private void deleteResource(ResourceModel resource) {
        Map<String, Object> body = new HashMap<>();
        // Only the resource's id is sent to identify it.
        body.put("id", resource.getId());
        RetrofitClient.getApiService().deleteResource(body).enqueue(new Callback<GenericResponse>() {
            @Override
            public void onResponse(Call<GenericResponse> call, Response<GenericResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    toast("Resource deleted");
                    // The list is reloaded from the server rather than having the item removed
                    // locally.
                    fetchResources();
                } else {
                    toast(response.body() != null ? response.body().getMessage() : "Could not delete the resource");
                }
            }

            @Override
            public void onFailure(Call<GenericResponse> call, Throwable t) {
                toast("Network error: " + t.getMessage());
            }
        });
    }

    /**
     * Toasts are skipped once the fragment is detached, since getContext then returns null.
     */
    private void toast(String message) {
        if (isAdded()) Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }
}
