/*
 * Binds instructor resources to cards showing title, description and category, and forwards view
 * and delete taps to a listener. The list is held by reference and replaced wholesale by
 * updateData, which then redraws every row.
 */
package in.pelverix.ui.instructor.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import in.pelverix.R;
import in.pelverix.data.models.ResourceModel;

import java.util.List;

public class InstructorResourceAdapter extends RecyclerView.Adapter<InstructorResourceAdapter.ViewHolder> {

    private List<ResourceModel> resources;
    private OnResourceActionListener listener;

    /**
     * A null listener makes both taps do nothing.
     */
    public interface OnResourceActionListener {
        void onView(ResourceModel resource);
        void onDelete(ResourceModel resource);
    }

    public InstructorResourceAdapter(List<ResourceModel> resources, OnResourceActionListener listener) {
        this.resources = resources;
        this.listener = listener;
    }

    @NonNull @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_instructor_resource, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ResourceModel resource = resources.get(position);
        holder.tvTitle.setText(resource.getTitle());
        holder.tvDescription.setText(resource.getDescription());
        // A null category shows as "GENERAL". Any other is upper-cased with the default locale, so
        // "video" shows as "VIDEO".
        holder.tvCategory.setText(resource.getCategory() != null ? resource.getCategory().toUpperCase() : "GENERAL");

        // Both listeners are reattached on each bind so a recycled holder passes its current
        // resource.
        holder.btnView.setOnClickListener(v -> {
            if (listener != null) listener.onView(resource);
        });

        holder.btnDelete.setOnClickListener(v -> {
            if (listener != null) listener.onDelete(resource);
        });
    }

    @Override
    public int getItemCount() {
        return resources.size();
    }

    /**
     * Swaps the list reference and rebinds all rows without diffing.
     */
    public void updateData(List<ResourceModel> newResources) {
        this.resources = newResources;
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle, tvDescription, tvCategory;
        MaterialButton btnView;
        /**
         * The delete control is a plain ImageView, not a button, so its type must match the
         * layout.
         */
        ImageView btnDelete;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tv_resource_title);
            tvDescription = itemView.findViewById(R.id.tv_resource_description);
            tvCategory = itemView.findViewById(R.id.tv_resource_category);
            btnView = itemView.findViewById(R.id.btn_view);
            btnDelete = itemView.findViewById(R.id.btn_delete);
        }
    }
}
