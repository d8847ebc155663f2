/*
 * Draws an ordered list of chapter names as a vertical timeline and marks each one completed or
 * not from a map of ChapterProgress keyed by chapter name. Chapters and the map arrive together,
 * through the constructor or updateData, which redraws all rows. A completed chapter gets a check
 * icon, a filled green node and a details block with confidence and completion date. Other
 * chapters get outlines and no details. The connector line is hidden under the last row, and taps
 * hand the chapter name to the listener.
 */
package in.pelverix.ui.main.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import in.pelverix.R;
import in.pelverix.data.models.JourneyProgress;

import java.util.List;
import java.util.Map;

public class TimelineAdapter extends RecyclerView.Adapter<TimelineAdapter.ViewHolder> {

    private List<String> chapters;
    /**
     * Keys must equal the chapter strings exactly. A null map is allowed and means no chapter is
     * completed.
     */
    private Map<String, JourneyProgress.ChapterProgress> progressMap;
    private OnChapterClickListener listener;

    public interface OnChapterClickListener {
        void onChapterClick(String chapterName);
    }

    public TimelineAdapter(List<String> chapters, Map<String, JourneyProgress.ChapterProgress> progressMap, OnChapterClickListener listener) {
        this.chapters = chapters;
        this.progressMap = progressMap;
        this.listener = listener;
    }

    /**
     * Both are replaced together so that map lookups match the chapters at each position.
     */
    public void updateData(List<String> chapters, Map<String, JourneyProgress.ChapterProgress> progressMap) {
        this.chapters = chapters;
        this.progressMap = progressMap;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_timeline_chapter, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String chapter = chapters.get(position);
        holder.tvChapterName.setText(chapter);

        // A missing entry or a null map leaves the chapter not completed.
        JourneyProgress.ChapterProgress progress = progressMap != null ? progressMap.get(chapter) : null;
        boolean isCompleted = progress != null && progress.isCompleted();

        if (isCompleted) {
            holder.ivStatus.setImageResource(R.drawable.ic_check);
            holder.ivStatus.setColorFilter(ContextCompat.getColor(holder.itemView.getContext(), R.color.icon_bg_green));
            holder.viewNode.setBackgroundResource(R.drawable.bg_circle_filled_green);
            holder.llDetails.setVisibility(View.VISIBLE);
            holder.tvConfidence.setText("Confidence: " + progress.getConfidence());
            holder.tvCompletionDate.setText(progress.getCompletionDate());
        } else {
            // Every icon, tint, node background and details visibility set by the completed branch
            // is reset here, because a recycled holder may have shown a completed chapter before.
            holder.ivStatus.setImageResource(R.drawable.bg_circle_outline);
            holder.ivStatus.setColorFilter(ContextCompat.getColor(holder.itemView.getContext(), R.color.text_secondary));
            holder.viewNode.setBackgroundResource(R.drawable.bg_circle_outline);
            holder.llDetails.setVisibility(View.GONE);
        }

        // Hide line for last item
        holder.viewLine.setVisibility(position == chapters.size() - 1 ? View.GONE : View.VISIBLE);

        // The lambda captures this row's chapter name at bind time. A null listener makes taps do
        // nothing.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onChapterClick(chapter);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null chapter list shows no rows instead of failing.
        return chapters != null ? chapters.size() : 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvChapterName, tvConfidence, tvCompletionDate;
        ImageView ivStatus;
        View viewLine, viewNode;
        LinearLayout llDetails;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvChapterName = itemView.findViewById(R.id.tv_chapter_name);
            tvConfidence = itemView.findViewById(R.id.tv_confidence);
            tvCompletionDate = itemView.findViewById(R.id.tv_completion_date);
            ivStatus = itemView.findViewById(R.id.iv_status);
            viewLine = itemView.findViewById(R.id.view_line);
            viewNode = itemView.findViewById(R.id.view_node);
            llDetails = itemView.findViewById(R.id.ll_details);
        }
    }
}
