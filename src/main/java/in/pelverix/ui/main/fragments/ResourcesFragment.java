/*
 * Shows a searchable, newest-first list of study resources and previous-year papers (PYQs) fetched
 * asynchronously through the Retrofit API service, and opens a tapped item in
 * ResourceViewerActivity. Two tab buttons and four category cards choose what to load.
 * fetchResources pulls the general list and can narrow it by a keyword. fetchPyqs merges the
 * dedicated PYQ list with keyword-matched items from the general list, and falls back to
 * fetchResourcesWithPyqFilter when the dedicated call fails. A successful fetch replaces
 * resourceList, sorts it and calls filterResources with the current search text, which rebuilds
 * filteredList and hands a copy to the adapter. On creation the fragment loads all resources and,
 * without waiting for that, computes only the PYQ count for the PYQs button label.
 */
package in.pelverix.ui.main.fragments;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import in.pelverix.R;
import in.pelverix.data.models.ResourceModel;
import in.pelverix.data.models.ResourceResponse;
import in.pelverix.data.remote.RetrofitClient;
import in.pelverix.ui.main.ResourceViewerActivity;
import in.pelverix.ui.main.adapters.ResourceAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Keeps two lists: resourceList, the last loaded and sorted set, and filteredList, the part of it
 * matching the search box; the adapter is only ever fed from filteredList.
 */
public class ResourcesFragment extends Fragment {

    private static final String TAG = "ResourcesFragment";

    /**
     * Four category shortcuts: the first three reload the general list narrowed by the keyword
     * pdf, video or notes, and the practice card switches to PYQ mode like the PYQs tab but keeps
     * the search text.
     */
    private CardView cardPdfs, cardVideos, cardNotes, cardPractice;
    private RecyclerView rvResources;
    /**
     * Tab pair whose colours follow isPyqMode through updateTabStyles; the PYQs button label also
     * shows the latest PYQ count.
     */
    private MaterialButton btnResourcesTab, btnPyqsTab;
    private EditText etSearch;
    /**
     * Clear icon shown only while the search box has text; it may be absent from the layout, hence
     * the null checks wherever it is used.
     */
    private View ivClearSearch;
    /**
     * Made visible with the list hidden while a fetch is pending; the completion paths below hide
     * it and show the list again.
     */
    private ProgressBar progressBar;
    private ResourceAdapter adapter;

    /**
     * Replaced as a whole by each successful fetch and never edited by the search, so clearing the
     * query can always restore the full loaded set.
     */
    private List<ResourceModel> resourceList = new ArrayList<>();
    /**
     * Cleared and refilled on every filterResources call, so its contents are only meaningful
     * right after that call.
     */
    private List<ResourceModel> filteredList = new ArrayList<>();
    /**
     * Drives the tab colours and the search hint, and drops PYQ replies that come after another
     * list was chosen.
     */
    private boolean isPyqMode = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching, since the framework attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_resources, container, false);

        cardPdfs     = view.findViewById(R.id.card_pdfs);
        cardVideos   = view.findViewById(R.id.card_videos);
        cardNotes    = view.findViewById(R.id.card_notes);
        cardPractice = view.findViewById(R.id.card_practice);
        rvResources  = view.findViewById(R.id.rv_resources);
        btnResourcesTab = view.findViewById(R.id.btn_resources_tab);
        btnPyqsTab = view.findViewById(R.id.btn_pyqs_tab);
        etSearch = view.findViewById(R.id.et_search_resources);
        ivClearSearch = view.findViewById(R.id.iv_clear_search);
        progressBar = view.findViewById(R.id.pb_resources);

        // Setup Tab Listeners
        btnResourcesTab.setOnClickListener(v -> {
            // setText("") fires the text watcher right away, so the old resourceList shows
            // unfiltered until the fetch below replaces it; passing null loads every item with no
            // keyword filter.
            isPyqMode = false;
            etSearch.setText("");
            updateTabStyles();
            Log.d(TAG, "Resources tab clicked - fetching all resources");
            fetchResources(null);
        });

        btnPyqsTab.setOnClickListener(v -> {
            // Setting the flag before fetching lets the PYQ callbacks accept their reply, because
            // they return early once the flag is false.
            isPyqMode = true;
            etSearch.setText("");
            updateTabStyles();
            Log.d(TAG, "PYQs tab clicked - fetching all PYQs");
            fetchPyqs();
        });

        // Search Listeners
        if (ivClearSearch != null) {
            // Emptying the box goes through the text watcher, which both hides this icon and
            // restores the full list.
            ivClearSearch.setOnClickListener(v -> etSearch.setText(""));
        }

        // Initialize Adapter
        adapter = new ResourceAdapter(filteredList, resource -> {
            // Open media on click
            // Construct URL based on whether it's from database or PYQ
            String fileToOpen = resource.getFileName();
            // Picks the download URL by source: database items are addressed by id, and other
            // items by file name, both under the base URL from RetrofitClient.
            String fullUrl;
            
            if (resource.isFromDatabase()) {
                // Use resource ID for database items
                fullUrl = RetrofitClient.getBaseUrl() + "api/resources/download/" + resource.getId();
            } else {
                // Only the file-name route checks for null; without a file name no URL can be
                // built, so the tap ends with a Toast.
                if (fileToOpen == null) {
                    Toast.makeText(getContext(), "Resource URL is missing", Toast.LENGTH_SHORT).show();
                    return;
                }
                // PYQs use the direct filename path
                fullUrl = RetrofitClient.getBaseUrl() + "api/resources/pyq/download/" + fileToOpen;
            }
            
            Log.d(TAG, "Opening resource URL: " + fullUrl);
            
            // Open within app using ResourceViewerActivity
            try {
                String correctedUrl = fullUrl.replaceAll("(?<!http:|https:)/+", "/");
                
                // Passes the cleaned URL and the item title as the url and title extras; any
                // exception while building or starting the intent is logged and shown as a Toast.
                Intent intent = new Intent(getContext(), ResourceViewerActivity.class);
                intent.putExtra("url", correctedUrl);
                intent.putExtra("title", resource.getTitle());
                startActivity(intent);
            } catch (Exception e) {
                Log.e(TAG, "Error opening resource", e);
                Toast.makeText(getContext(), "Cannot open resource: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
        // The adapter starts with the still empty filteredList; data arrives later through
        // updateData from filterResources.
        rvResources.setAdapter(adapter);

        // Text Watcher for Search
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every change, including the programmatic clears from the tabs, and
                // filters synchronously over the in-memory resourceList, so no network call is
                // made per keystroke.
                if (ivClearSearch != null) {
                    ivClearSearch.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                }
                filterResources(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        // Card clicks switch to resources mode but keep the search text, so the keyword-filtered
        // list is narrowed further by any query still in the box when it arrives.
        cardPdfs.setOnClickListener(v -> {
            isPyqMode = false;
            updateTabStyles();
            fetchResources("pdf");
        });

        cardVideos.setOnClickListener(v -> {
            isPyqMode = false;
            updateTabStyles();
            fetchResources("video");
        });

        cardNotes.setOnClickListener(v -> {
            isPyqMode = false;
            updateTabStyles();
            fetchResources("notes");
        });

        // Behaves like the PYQs tab except that the search box is not cleared.
        cardPractice.setOnClickListener(v -> {
            isPyqMode = true;
            updateTabStyles();
            fetchPyqs();
        });

        // Defaults - start with all resources
        fetchResources(null);

        // Also fetch PYQ count only to update button title (without overwriting resources)
        updatePyqCountOnly();

        return view;
    }

    /**
     * Fetches the count of PYQs, including PYQ-like items from the general list
     * that are not in the dedicated list, to show it on the PYQs button.
     */
    private void updatePyqCountOnly() {
        // Chains two requests: the dedicated PYQ list first, then the general list. If the first
        // fails or reports no success, the label stays as it was.
        RetrofitClient.getApiService().getPyqList().enqueue(new Callback<ResourceResponse>() {
            @Override
            public void onResponse(Call<ResourceResponse> call, Response<ResourceResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    List<ResourceModel> dedicatedPyqs = response.body().getData();
                    // A null data list counts as zero.
                    int count = dedicatedPyqs != null ? dedicatedPyqs.size() : 0;

                    // Secondary check for potentially uncategorized PYQs
                    RetrofitClient.getApiService().getResources().enqueue(new Callback<ResourceResponse>() {
                        @Override
                        public void onResponse(Call<ResourceResponse> innerCall, Response<ResourceResponse> innerResponse) {
                            // Starts from the dedicated count and adds general items that look
                            // like PYQs but match no dedicated item; for example 3 dedicated items
                            // plus 5 general items, of which 2 match the keywords and 1 shares an
                            // id with a dedicated item, gives PYQs (4).
                            int totalCount = count;
                            if (innerResponse.isSuccessful() && innerResponse.body() != null && innerResponse.body().isSuccess()) {
                                List<ResourceModel> allResources = innerResponse.body().getData();
                                if (allResources != null) {
                                    for (ResourceModel res : allResources) {
                                        // Missing fields become empty strings, so the keyword
                                        // checks below never see null.
                                        String cat = res.getCategory() != null ? res.getCategory().toLowerCase() : "";
                                        String title = res.getTitle() != null ? res.getTitle().toLowerCase() : "";
                                        String sub = res.getSubject() != null ? res.getSubject().toLowerCase() : "";
                                        String desc = res.getDescription() != null ? res.getDescription().toLowerCase() : "";

                                        // An item counts as a PYQ when any of these substrings
                                        // occurs; queue is accepted only in the category and p.y.q
                                        // only in category and title. The same test is repeated in
                                        // fetchPyqs and fetchResourcesWithPyqFilter, so changing
                                        // one copy alone makes the label and the list disagree.
                                        boolean isPyq = cat.contains("pyq") || cat.contains("queue") || cat.contains("paper") || cat.contains("previous") || cat.contains("p.y.q") ||
                                                       title.contains("pyq") || title.contains("paper") || title.contains("previous") || title.contains("p.y.q") ||
                                                       sub.contains("pyq") || sub.contains("paper") || sub.contains("previous") ||
                                                       desc.contains("pyq") || desc.contains("paper") || desc.contains("previous");

                                        if (isPyq) {
                                            boolean alreadyIncluded = false;
                                            if (dedicatedPyqs != null) {
                                                for (ResourceModel pyq : dedicatedPyqs) {
                                                    // A duplicate is an equal non-null id or an exactly
                                                    // equal non-null title. Here the check runs only
                                                    // against the dedicated list and titles compare
                                                    // case-sensitively, while fetchPyqs ignores case, so
                                                    // the label and the shown list can count
                                                    // differently.
                                                    if ((pyq.getId() != null && res.getId() != null && pyq.getId().equals(res.getId())) ||
                                                        (pyq.getTitle() != null && res.getTitle() != null && pyq.getTitle().equals(res.getTitle()))) {
                                                        alreadyIncluded = true;
                                                        break;
                                                    }
                                                }
                                            }
                                            if (!alreadyIncluded) {
                                                totalCount++;
                                            }
                                        }
                                    }
                                }
                            }
                            btnPyqsTab.setText("PYQs (" + totalCount + ")");
                        }

                        @Override
                        public void onFailure(Call<ResourceResponse> innerCall, Throwable t) {
                            // If the general list fails, the dedicated count alone is shown.
                            btnPyqsTab.setText("PYQs (" + count + ")");
                        }
                    });
                }
            }

            // A transport failure of the dedicated request leaves the label untouched.
            @Override
            public void onFailure(Call<ResourceResponse> call, Throwable t) {}
        });
    }

    /**
     * Does nothing once the fragment has no context, since requireContext() below would throw
     * then.
     */
    private void updateTabStyles() {
        if (getContext() == null) return;
        // The selected tab gets a white background with a black icon and text, the other a
        // transparent background with text_primary, and the search hint follows the same mode.
        if (isPyqMode) {
            // PYQs Selected
            btnPyqsTab.setIconTintResource(R.color.black);
            btnPyqsTab.setTextColor(requireContext().getColor(R.color.black));
            btnPyqsTab.setBackgroundTintList(android.content.res.ColorStateList.valueOf(requireContext().getColor(R.color.white)));

            // Resources Unselected
            btnResourcesTab.setIconTintResource(R.color.text_primary);
            btnResourcesTab.setTextColor(requireContext().getColor(R.color.text_primary));
            btnResourcesTab.setBackgroundTintList(android.content.res.ColorStateList.valueOf(requireContext().getColor(R.color.transparent)));
            etSearch.setHint("Search PYQs by year, exam, shift...");
        } else {
            // Resources Selected
            btnResourcesTab.setIconTintResource(R.color.black);
            btnResourcesTab.setTextColor(requireContext().getColor(R.color.black));
            btnResourcesTab.setBackgroundTintList(android.content.res.ColorStateList.valueOf(requireContext().getColor(R.color.white)));

            // PYQs Unselected
            btnPyqsTab.setIconTintResource(R.color.text_primary);
            btnPyqsTab.setTextColor(requireContext().getColor(R.color.text_primary));
            btnPyqsTab.setBackgroundTintList(android.content.res.ColorStateList.valueOf(requireContext().getColor(R.color.transparent)));
            etSearch.setHint("Search study resources...");
        }
    }

    /**
     * Case-insensitive substring match of the query against title, subject, category and
     * description; an empty query copies the whole resourceList. Example: the query Phy keeps an
     * item whose subject is physics.
     */
    private void filterResources(String query) {
        Log.d(TAG, "filterResources: query='" + query + "', resourceList size=" + resourceList.size());
        filteredList.clear();
        if (query.isEmpty()) {
            filteredList.addAll(resourceList);
        } else {
            String lowerQuery = query.toLowerCase();
            for (ResourceModel resource : resourceList) {
                String title = resource.getTitle() != null ? resource.getTitle().toLowerCase() : "";
                String subject = resource.getSubject() != null ? resource.getSubject().toLowerCase() : "";
                String category = resource.getCategory() != null ? resource.getCategory().toLowerCase() : "";
                String description = resource.getDescription() != null ? resource.getDescription().toLowerCase() : "";

                if (title.contains(lowerQuery) || subject.contains(lowerQuery) || 
                    category.contains(lowerQuery) || description.contains(lowerQuery)) {
                    filteredList.add(resource);
                }
            }
        }
        Log.d(TAG, "filterResources: filteredList size=" + filteredList.size());
        // Passes a fresh copy rather than filteredList itself, so the next clear() above cannot
        // empty the list handed over here.
        adapter.updateData(new ArrayList<>(filteredList));
    }

    /**
     * Loads the full general list and, when category is non-null, keeps items whose category,
     * title, subject or description contains it, ignoring case. For example video also keeps an
     * item whose description mentions videos.
     */
    private void fetchResources(String category) {
        Log.d(TAG, "fetchResources called for category: " + category);
        progressBar.setVisibility(View.VISIBLE);
        rvResources.setVisibility(View.GONE);

        RetrofitClient.getApiService().getResources().enqueue(new Callback<ResourceResponse>() {
            @Override
            public void onResponse(Call<ResourceResponse> call, Response<ResourceResponse> response) {
                // The list is shown again on any HTTP reply, even when the body is unusable and
                // resourceList stays as it was.
                progressBar.setVisibility(View.GONE);
                rvResources.setVisibility(View.VISIBLE);
                Log.d(TAG, "fetchResources onResponse: code=" + response.code() + ", isSuccessful=" + response.isSuccessful());
                
                if (response.isSuccessful() && response.body() != null) {
                    Log.d(TAG, "fetchResources body: success=" + response.body().isSuccess());
                    if (response.body().isSuccess()) {
                        List<ResourceModel> data = response.body().getData();
                        Log.d(TAG, "fetchResources: received " + (data != null ? data.size() : 0) + " items");
                        
                        // Add detailed logging of received items
                        if (data != null) {
                            Log.d(TAG, "fetchResources: received " + data.size() + " items total");
                            for (ResourceModel res : data) {
                                Log.d(TAG, "Resource item: title=" + res.getTitle() + ", cat=" + res.getCategory() + ", id=" + res.getId());
                            }
                        }

                        // Filter by category if provided
                        if (category != null) {
                            List<ResourceModel> filtered = new ArrayList<>();
                            if (data != null) {
                                String lowerCat = category.toLowerCase();
                                Log.d(TAG, "fetchResources: filtering by category '" + lowerCat + "'");
                                for (ResourceModel item : data) {
                                    String cat = item.getCategory() != null ? item.getCategory().toLowerCase() : "";
                                    String title = item.getTitle() != null ? item.getTitle().toLowerCase() : "";
                                    String subject = item.getSubject() != null ? item.getSubject().toLowerCase() : "";
                                    String desc = item.getDescription() != null ? item.getDescription().toLowerCase() : "";
                                    
                                    if (cat.contains(lowerCat) || title.contains(lowerCat) || 
                                        subject.contains(lowerCat) || desc.contains(lowerCat)) {
                                        filtered.add(item);
                                    }
                                }
                            }
                            // resourceList becomes this new list even when data was null, so an
                            // empty reply empties the view.
                            resourceList = filtered;
                            Log.d(TAG, "fetchResources: after category filter, size=" + resourceList.size());
                        } else {
                            // With no category the response list itself is kept, and the sort
                            // below reorders it in place.
                            resourceList = data != null ? data : new ArrayList<>();
                        }

                        // Ensure descending order by date (latest first)
                        Collections.sort(resourceList, (r1, r2) -> {
                            String d1 = r1.getUploadedAt();
                            String d2 = r2.getUploadedAt();
                            if (d1 == null && d2 == null) return 0;
                            if (d1 == null) return 1;
                            if (d2 == null) return -1;
                            return d2.compareTo(d1);
                        });

                        // Re-applies whatever is in the search box, so a card click with text
                        // still typed shows only matching items.
                        Log.d(TAG, "fetchResources: final resourceList size before search filter=" + resourceList.size());
                        // Apply current search filter
                        filterResources(etSearch.getText().toString());
                    } else {
                        // A body reporting no success is only logged; the old list stays on screen
                        // and no Toast appears.
                        Log.e(TAG, "fetchResources: body success is false");
                    }
                } else {
                    Log.e(TAG, "fetchResources: response unsuccessful or body null");
                    // getContext() can be null if the fragment was detached before the reply
                    // arrived.
                    if (getContext() != null) Toast.makeText(getContext(), "Failed to load resources", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResourceResponse> call, Throwable t) {
                Log.e(TAG, "fetchResources onFailure: " + t.getMessage(), t);
                // Transport failures, not HTTP errors, land here; the list view comes back with
                // its previous contents.
                progressBar.setVisibility(View.GONE);
                rvResources.setVisibility(View.VISIBLE);
                if (getContext() != null) Toast.makeText(getContext(), "Failed to load resources: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * If the dedicated request fails or reports no success, falls back to
     * fetchResourcesWithPyqFilter, which reads only the general list.
     */
    private void fetchPyqs() {
        Log.d(TAG, "fetchPyqs called");
        progressBar.setVisibility(View.VISIBLE);
        rvResources.setVisibility(View.GONE);

        RetrofitClient.getApiService().getPyqList().enqueue(new Callback<ResourceResponse>() {
            @Override
            public void onResponse(Call<ResourceResponse> call, Response<ResourceResponse> response) {
                Log.d(TAG, "fetchPyqs onResponse: success=" + response.isSuccessful());
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    // Captured by the inner callback, which runs after the second request
                    // completes; the progress bar stays up until then.
                    List<ResourceModel> dedicatedPyqs = response.body().getData();
                    Log.d(TAG, "fetchPyqs: received " + (dedicatedPyqs != null ? dedicatedPyqs.size() : 0) + " pyqs from dedicated list");
                    
                    // Also check the general list for PYQ-like items missing from the dedicated list
                    RetrofitClient.getApiService().getResources().enqueue(new Callback<ResourceResponse>() {
                        @Override
                        public void onResponse(Call<ResourceResponse> innerCall, Response<ResourceResponse> innerResponse) {
                            // The mode check comes before any view change, so a dropped reply
                            // leaves the progress bar and list as the newer fetch set them.
                            if (!isPyqMode) return;
                            progressBar.setVisibility(View.GONE);
                            rvResources.setVisibility(View.VISIBLE);

                            // Dedicated PYQs go in first, so on a duplicate the dedicated copy is
                            // kept and the general one skipped.
                            List<ResourceModel> finalResults = new ArrayList<>();
                            if (dedicatedPyqs != null) {
                                finalResults.addAll(dedicatedPyqs);
                            }

                            if (innerResponse.isSuccessful() && innerResponse.body() != null && innerResponse.body().isSuccess()) {
                                List<ResourceModel> allResources = innerResponse.body().getData();
                                if (allResources != null) {
                                    Log.d(TAG, "fetchPyqs inner: checking " + allResources.size() + " total resources from general list");
                                    for (ResourceModel res : allResources) {
                                        String cat = res.getCategory() != null ? res.getCategory().toLowerCase() : "";
                                        String title = res.getTitle() != null ? res.getTitle().toLowerCase() : "";
                                        String sub = res.getSubject() != null ? res.getSubject().toLowerCase() : "";
                                        String desc = res.getDescription() != null ? res.getDescription().toLowerCase() : "";
                                        
                                        // If it's a PYQ but wasn't returned by getPyqList, add it if not a duplicate
                                        boolean isPyq = cat.contains("pyq") || cat.contains("queue") || cat.contains("paper") || cat.contains("previous") || cat.contains("p.y.q") ||
                                                       title.contains("pyq") || title.contains("paper") || title.contains("previous") || title.contains("p.y.q") ||
                                                       sub.contains("pyq") || sub.contains("paper") || sub.contains("previous") ||
                                                       desc.contains("pyq") || desc.contains("paper") || desc.contains("previous");
                                        
                                        if (isPyq) {
                                            Log.d(TAG, "fetchPyqs inner: found potential PYQ in general list: " + res.getTitle());
                                            boolean alreadyIncluded = false;
                                            for (ResourceModel existing : finalResults) {
                                                // Compares against finalResults, which grows as
                                                // items are added, so two general items with the
                                                // same id or title are added once; titles compare
                                                // ignoring case.
                                                if ((existing.getId() != null && res.getId() != null && existing.getId().equals(res.getId())) ||
                                                    (existing.getTitle() != null && res.getTitle() != null && existing.getTitle().equalsIgnoreCase(res.getTitle()))) {
                                                    alreadyIncluded = true;
                                                    Log.d(TAG, "fetchPyqs inner: skipping duplicate PYQ: " + res.getTitle());
                                                    break;
                                                }
                                            }
                                            if (!alreadyIncluded) {
                                                Log.d(TAG, "fetchPyqs inner: adding unique PYQ from general list: " + res.getTitle());
                                                finalResults.add(res);
                                            }
                                        }
                                    }
                                }
                            }

                            resourceList = finalResults;
                            // The PYQs label set below uses this merged size before the search
                            // filter, so it counts every PYQ found, not only those matching the
                            // query.
                            Log.d(TAG, "fetchPyqs: final resourceList size before search filter=" + resourceList.size());
                            // Ensure descending order by date (latest first)
                            Collections.sort(resourceList, (r1, r2) -> {
                                String d1 = r1.getUploadedAt();
                                String d2 = r2.getUploadedAt();
                                if (d1 == null && d2 == null) return 0;
                                if (d1 == null) return 1;
                                if (d2 == null) return -1;
                                return d2.compareTo(d1);
                            });

                            // Update PYQs button text with total found
                            btnPyqsTab.setText("PYQs (" + resourceList.size() + ")");
                            
                            filterResources(etSearch.getText().toString());
                        }

                        @Override
                        public void onFailure(Call<ResourceResponse> innerCall, Throwable t) {
                            if (!isPyqMode) return;
                            progressBar.setVisibility(View.GONE);
                            rvResources.setVisibility(View.VISIBLE);
                            // If only the general list failed, the dedicated PYQs are shown alone,
                            // without date sorting and without updating the label.
                            resourceList = dedicatedPyqs != null ? dedicatedPyqs : new ArrayList<>();
                            filterResources(etSearch.getText().toString());
                        }
                    });
                } else {
                    Log.d(TAG, "fetchPyqs: falling back to fetchResourcesWithPyqFilter");
                    // Used when the dedicated reply is an HTTP error, has no body or reports no
                    // success.
                    fetchResourcesWithPyqFilter();
                }
            }

            @Override
            public void onFailure(Call<ResourceResponse> call, Throwable t) {
                Log.e(TAG, "fetchPyqs onFailure: " + t.getMessage(), t);
                // A transport failure of the dedicated call takes the same fallback.
                fetchResourcesWithPyqFilter();
            }
        });
    }

    /**
     * Builds the PYQ list from the general list alone using the keyword test; it is called only
     * from the two fallback paths in fetchPyqs.
     */
    private void fetchResourcesWithPyqFilter() {
        Log.d(TAG, "fetchResourcesWithPyqFilter called");
        RetrofitClient.getApiService().getResources().enqueue(new Callback<ResourceResponse>() {
            @Override
            public void onResponse(Call<ResourceResponse> call, Response<ResourceResponse> response) {
                // An unsuccessful reply still hides the progress bar but keeps the previous list
                // and label.
                if (!isPyqMode) return;
                progressBar.setVisibility(View.GONE);
                rvResources.setVisibility(View.VISIBLE);
                Log.d(TAG, "fetchResourcesWithPyqFilter onResponse: success=" + response.isSuccessful());
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    List<ResourceModel> pyqs = new ArrayList<>();
                    List<ResourceModel> data = response.body().getData();
                    if (data != null) {
                        for (ResourceModel item : data) {
                            String cat = item.getCategory() != null ? item.getCategory().toLowerCase() : "";
                            String title = item.getTitle() != null ? item.getTitle().toLowerCase() : "";
                            String subject = item.getSubject() != null ? item.getSubject().toLowerCase() : "";
                            String desc = item.getDescription() != null ? item.getDescription().toLowerCase() : "";

                            // Same keyword test as in updatePyqCountOnly and fetchPyqs; no
                            // duplicate check is made, since only one list is read.
                            boolean isPyq = cat.contains("pyq") || cat.contains("queue") || cat.contains("paper") || cat.contains("previous") || cat.contains("p.y.q") ||
                                           title.contains("pyq") || title.contains("paper") || title.contains("previous") || title.contains("p.y.q") ||
                                           subject.contains("pyq") || subject.contains("paper") || subject.contains("previous") ||
                                           desc.contains("pyq") || desc.contains("paper") || desc.contains("previous");

                            if (isPyq) {
                                pyqs.add(item);
                            }
                        }
                    }
                    resourceList = pyqs;
                    // Same newest-first string ordering with null dates last as the other fetches.
                    Collections.sort(resourceList, (r1, r2) -> {
                        String d1 = r1.getUploadedAt();
                        String d2 = r2.getUploadedAt();
                        if (d1 == null && d2 == null) return 0;
                        if (d1 == null) return 1;
                        if (d2 == null) return -1;
                        return d2.compareTo(d1);
                    });
                    Log.d(TAG, "fetchResourcesWithPyqFilter: found " + resourceList.size() + " pyqs");
                    // The label counts all keyword matches before the search filter narrows them.
                    btnPyqsTab.setText("PYQs (" + resourceList.size() + ")");
                    filterResources(etSearch.getText().toString());
                }
            }

            @Override
            public void onFailure(Call<ResourceResponse> call, Throwable t) {
                Log.e(TAG, "fetchResourcesWithPyqFilter onFailure: " + t.getMessage(), t);
                // Restores the list with its earlier contents and reports the failure when a
                // context is still available.
                progressBar.setVisibility(View.GONE);
                rvResources.setVisibility(View.VISIBLE);
                if (getContext() != null) Toast.makeText(getContext(), "Failed to load PYQs", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
