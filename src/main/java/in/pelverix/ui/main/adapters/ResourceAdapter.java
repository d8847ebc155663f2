/*
 * Shows a list of ResourceModel items as RecyclerView rows built from item_resource. Each row has
 * a title, an optional description, a subject and category line, an uploader and date line, a
 * size, a type tag and an icon. The list and the click listener come in through the constructor,
 * and updateData swaps the list and redraws every row. onBindViewHolder formats each field and
 * hides optional views when their values are empty, using formatFileSize to turn byte counts into
 * readable units. A tap on the row and a tap on its download view both reach the same listener
 * callback.
 */
package in.pelverix.ui.main.adapters;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import in.pelverix.R;
import in.pelverix.data.models.ResourceModel;

import java.text.DecimalFormat;
import java.util.List;

public class ResourceAdapter extends RecyclerView.Adapter<ResourceAdapter.ViewHolder> {

    /**
     * Held by reference as passed in, and read directly by getItemCount and onBindViewHolder, so
     * it must not be null.
     */
    private List<ResourceModel> resources;
    /**
     * Invoked for row and download taps with no null check, so a listener must be supplied.
     */
    private OnResourceClickListener listener;

    public interface OnResourceClickListener {
        void onResourceClick(ResourceModel resource);
    }

    public ResourceAdapter(List<ResourceModel> resources, OnResourceClickListener listener) {
        this.resources = resources;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_resource, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ResourceModel resource = resources.get(position);

        // Title
        holder.tvTitle.setText(resource.getTitle());
        android.util.Log.d("ResourceAdapter", "Binding item at " + position + ": " + resource.getTitle());

        // Description (optional)
        if (holder.tvDescription != null) {
            // Rows are recycled, so visibility is set in both branches. Otherwise a description
            // hidden for one item would stay hidden when the holder is reused for another. The
            // enclosing null check covers layouts without this view, where findViewById returns
            // null.
            if (resource.getDescription() != null && !resource.getDescription().isEmpty()) {
                holder.tvDescription.setVisibility(View.VISIBLE);
                holder.tvDescription.setText(resource.getDescription());
            } else {
                holder.tvDescription.setVisibility(View.GONE);
            }
        }

        // Subject and category
        StringBuilder categoryBuilder = new StringBuilder();
        // Joins the non-empty parts with a bullet. For example, "Math" and "Notes" give "Math •
        // Notes", a category alone gives "Notes", and neither gives an empty string.
        if (resource.getSubject() != null && !resource.getSubject().isEmpty()) {
            categoryBuilder.append(resource.getSubject());
        }
        if (resource.getCategory() != null && !resource.getCategory().isEmpty()) {
            if (categoryBuilder.length() > 0) categoryBuilder.append(" • ");
            categoryBuilder.append(resource.getCategory());
        }
        holder.tvCategory.setText(categoryBuilder.toString());

        // Meta (Uploader & Date)
        if (holder.tvMeta != null) {
            StringBuilder metaBuilder = new StringBuilder("By ");
            
            // Falls back from student to instructor to "Admin", and treats empty strings the same
            // as null.
            String uploader = resource.getStudentName();
            if (uploader == null || uploader.isEmpty()) uploader = resource.getInstructorName();
            if (uploader == null || uploader.isEmpty()) uploader = "Admin";
            
            metaBuilder.append(uploader);

            if (resource.getUploadedAt() != null) {
                String date = resource.getUploadedAt();
                // Format date simply for display if it's ISO
                if (date.contains("T")) {
                    // Keeps only the text before the first 'T', so an ISO timestamp shows just its
                    // date part. Strings without a 'T' are shown unchanged.
                    date = date.split("T")[0];
                }
                metaBuilder.append(" • ").append(date);
            }
            holder.tvMeta.setText(metaBuilder.toString());
        }

        // Size
        if (holder.tvSize != null) {
            // A size of zero or less hides the view instead of showing "0 B".
            if (resource.getSize() > 0) {
                holder.tvSize.setVisibility(View.VISIBLE);
                holder.tvSize.setText(formatFileSize(resource.getSize()));
            } else {
                holder.tvSize.setVisibility(View.GONE);
            }
        }

        // Tag (Type)
        if (holder.tvTag != null) {
            // The tag starts as the upper-cased category, or "PDF" when there is none. A YouTube
            // link or a category containing VIDEO wins, and PDF or NOTES substrings are cut down
            // to that word. Any other category is shown upper-cased as it is, for example
            // "Handwritten notes" becomes "NOTES" and "Slides" becomes "SLIDES".
            String type = resource.getCategory() != null ? resource.getCategory().toUpperCase() : "PDF";
            String link = resource.getLink();
            
            // Check if it is actually a video
            if ((link != null && (link.contains("youtube.com") || link.contains("youtu.be"))) || type.contains("VIDEO")) {
                type = "VIDEO";
            } else if (type.contains("PDF")) {
                type = "PDF";
            } else if (type.contains("NOTES")) {
                type = "NOTES";
            }
            holder.tvTag.setText(type);
        }

        // Icon
        int iconRes = R.drawable.ic_file;
        // The icon defaults to ic_file, and only the video test changes it. The pdf branch sets
        // the same default again.
        String category = resource.getCategory() != null ? resource.getCategory().toLowerCase() : "";
        String link = resource.getLink();
        
        if ((link != null && (link.contains("youtube.com") || link.contains("youtu.be"))) || category.contains("video")) {
            iconRes = R.drawable.ic_video;
        } else if (category.contains("pdf")) {
            iconRes = R.drawable.ic_file;
        }
        holder.ivIcon.setImageResource(iconRes);

        // Clicks
        holder.itemView.setOnClickListener(v -> listener.onResourceClick(resource));
        // The download view is optional in the layout. It opens the resource through the same
        // callback as the row.
        if (holder.ivDownload != null) {
            holder.ivDownload.setOnClickListener(v -> listener.onResourceClick(resource));
        }
    }

    private String formatFileSize(long bytes) {
        // Non-positive values return early because log10 is undefined for them.
        if (bytes <= 0) return "0 B";
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        int digitGroups = 0;
        try {
            // Counts how many times 1024 fits, via log base 1024 truncated, and is clamped to the
            // units array. For example, 1,536,000 bytes gives log10 ≈ 6.19 / 3.01 ≈ 2.05 → 2. Then
            // 1536000 / 1048576 ≈ 1.46, which formats as "1.5 MB".
            digitGroups = (int) (Math.log10(bytes) / Math.log10(1024));
            if (digitGroups < 0) digitGroups = 0;
            if (digitGroups >= units.length) digitGroups = units.length - 1;
            return new DecimalFormat("#,##0.#").format(bytes / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
        } catch (Exception e) {
            return bytes + " B";
        }
    }

    @Override
    public int getItemCount() {
        android.util.Log.d("ResourceAdapter", "getItemCount called, returning: " + resources.size());
        return resources.size();
    }

    /**
     * Replaces the reference rather than copying it, and redraws all rows because no finer change
     * is reported.
     */
    public void updateData(List<ResourceModel> resources) {
        this.resources = resources;
        notifyDataSetChanged();
    }

    /**
     * Looks up each child view once per inflated row. Optional views stay null when the layout
     * lacks them.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle, tvDescription, tvCategory, tvMeta, tvSize, tvTag;
        ImageView ivIcon, ivDownload;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tv_resource_title);
            tvCategory = itemView.findViewById(R.id.tv_resource_subject); // Reuse this ID for category
            tvSize = itemView.findViewById(R.id.tv_resource_size);
            tvDescription = itemView.findViewById(R.id.tv_resource_description);
            tvMeta = itemView.findViewById(R.id.tv_resource_meta);
            tvTag = itemView.findViewById(R.id.tv_tag_pdf);
            ivDownload = itemView.findViewById(R.id.btn_download);
            ivIcon = itemView.findViewById(R.id.iv_resource_icon);
        }
    }
}
