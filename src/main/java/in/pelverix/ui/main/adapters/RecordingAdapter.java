/*
 * Shows a flat list of recordings, one item_recording row each. The title is built from subject
 * and lecture number, and the subtitle from chapter and creation date. Play and delete taps go
 * straight to the OnRecordingClickListener with the row's recording. The list is held by reference
 * and replaced as a whole by updateData, which rebinds every row.
 */
package in.pelverix.ui.main.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import in.pelverix.R;
import in.pelverix.data.models.RecordingModel;

import java.util.List;

public class RecordingAdapter extends RecyclerView.Adapter<RecordingAdapter.ViewHolder> {

    private List<RecordingModel> recordings;
    private OnRecordingClickListener listener;

    public interface OnRecordingClickListener {
        void onPlayClick(RecordingModel recording);
        void onDeleteClick(RecordingModel recording);
    }

    public RecordingAdapter(List<RecordingModel> recordings, OnRecordingClickListener listener) {
        this.recordings = recordings;
        this.listener = listener;
    }

    public void updateData(List<RecordingModel> newRecordings) {
        this.recordings = newRecordings;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_recording, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        RecordingModel recording = recordings.get(position);
        // Subject "Physics" with lecture 3 gives "Physics - Lecture 3", and the subtitle joins
        // chapter and date with a bullet.
        holder.tvTitle.setText(recording.getSubject() + " - Lecture " + recording.getLectureNumber());
        holder.tvSubtitle.setText(recording.getChapter() + " • " + recording.getCreatedAt());

        // Listeners are set again on each bind so a reused row reports the recording it now shows.
        holder.btnPlay.setOnClickListener(v -> listener.onPlayClick(recording));
        holder.btnDelete.setOnClickListener(v -> listener.onDeleteClick(recording));
    }

    @Override
    public int getItemCount() {
        return recordings.size();
    }

    /**
     * Looks up only the title, subtitle, play and delete views of item_recording; its other views
     * keep whatever the layout defines.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle, tvSubtitle;
        ImageView btnPlay, btnDelete;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tv_recording_title);
            tvSubtitle = itemView.findViewById(R.id.tv_recording_subtitle);
            btnPlay = itemView.findViewById(R.id.btn_play_recording);
            btnDelete = itemView.findViewById(R.id.btn_delete_recording);
        }
    }
}
