/*
 * Shows a list of ActivityModel entries, one item_activity row each, with subject name, timestamp
 * and minutes spent. The caller's list is read at each bind, and updateData swaps in a new list
 * and rebinds every row.
 */
package in.pelverix.ui.main.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import in.pelverix.R;
import in.pelverix.data.models.ActivityModel;

import java.util.List;

public class ActivityAdapter extends RecyclerView.Adapter<ActivityAdapter.ViewHolder> {

    /**
     * Kept by reference, not copied, so edits the caller makes to this list reach the screen only
     * when the adapter is notified.
     */
    private List<ActivityModel> activities;

    public ActivityAdapter(List<ActivityModel> activities) {
        this.activities = activities;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_activity, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ActivityModel activity = activities.get(position);
        holder.tvTitle.setText(activity.getSubjectName());
        holder.tvDate.setText(activity.getTimestamp());
        // Minutes get a plus sign and an m suffix, so 45 becomes "+45m".
        holder.tvDuration.setText("+" + activity.getMinutesSpent() + "m");
    }

    @Override
    public int getItemCount() {
        return activities.size();
    }

    public void updateData(List<ActivityModel> newActivities) {
        this.activities = newActivities;
        // Rebinds every row, since after a whole-list swap no finer change range is known.
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle, tvDate, tvDuration;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tv_activity_title);
            tvDate = itemView.findViewById(R.id.tv_activity_date);
            tvDuration = itemView.findViewById(R.id.tv_activity_duration);
        }
    }
}
