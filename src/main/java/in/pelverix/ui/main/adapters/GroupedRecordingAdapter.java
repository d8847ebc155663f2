/*
 * Renders one flat list that mixes subject headers, chapter headers and recordings, choosing a row
 * layout for each item from its type and string prefix. Callers build the list and pass it to
 * updateData, then use getPositionForRecording with setPlayingPosition to mark which row has its
 * player controls open. Each recording row shows its processing status. Once the status is
 * "completed", the row also gets an expandable panel with a joined summary and clickable topic
 * rows parsed from the recording's topics JSON. Button, seek and topic taps go to the
 * OnRecordingClickListener given at construction.
 */
package in.pelverix.ui.main.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import in.pelverix.R;
import in.pelverix.data.models.RecordingModel;
import in.pelverix.ui.main.views.WaveformView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupedRecordingAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder, so the
     * three values must stay distinct.
     */
    private static final int TYPE_SUBJECT = 0;
    private static final int TYPE_CHAPTER = 1;
    private static final int TYPE_RECORDING = 2;

    /**
     * Mixed list: a String starting with "SUBJ:" is a subject header, one starting with "CHAP:" is
     * a chapter header, and any other item is bound as a RecordingModel.
     */
    private List<Object> items = new ArrayList<>();
    private OnRecordingClickListener listener;
    /**
     * Adapter position of the row whose player controls are shown, or -1 when no row shows them.
     */
    private int playingPosition = -1;

    public interface OnRecordingClickListener {
        /**
         * The row's holder is passed along with the recording, so the receiver can reach its
         * public views such as the waveform.
         */
        void onPlayClick(RecordingModel recording, RecordingViewHolder holder);
        void onDeleteClick(RecordingModel recording);
        void onSeekTo(RecordingModel recording, float progress);
        /**
         * startSeconds is the topic's "start" value from the topics JSON, or 0 when that value is
         * absent.
         */
        void onTopicClick(RecordingModel recording, float startSeconds);
    }

    public GroupedRecordingAdapter(OnRecordingClickListener listener) {
        this.listener = listener;
    }

    public void updateData(List<Object> newItems) {
        this.items = newItems;
        notifyDataSetChanged();
    }

    /**
     * Notifies both the old and the new row so each rebinds with the right player visibility.
     * Moving from 3 to 5 rebinds rows 3 and 5, and passing -1 only closes the old row.
     */
    public void setPlayingPosition(int position) {
        int oldPos = playingPosition;
        playingPosition = position;
        if (oldPos != -1) notifyItemChanged(oldPos);
        if (playingPosition != -1) notifyItemChanged(playingPosition);
    }

    /**
     * Linear scan that matches on id and returns the first matching position, or -1. The result
     * fits setPlayingPosition, and it no longer holds once updateData changes the list.
     */
    public int getPositionForRecording(RecordingModel recording) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof RecordingModel && 
                ((RecordingModel) items.get(i)).getId().equals(recording.getId())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getItemViewType(int position) {
        Object item = items.get(position);
        if (item instanceof String) {
            String s = (String) item;
            if (s.startsWith("SUBJ:")) return TYPE_SUBJECT;
            if (s.startsWith("CHAP:")) return TYPE_CHAPTER;
        }
        return TYPE_RECORDING;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_SUBJECT) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_subject_header, parent, false);
            return new SubjectViewHolder(v);
        } else if (viewType == TYPE_CHAPTER) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chapter_header, parent, false);
            return new ChapterViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recording, parent, false);
            return new RecordingViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Object item = items.get(position);

        // The header text is the item with its prefix removed, so "SUBJ:Physics" shows "Physics".
        if (holder instanceof SubjectViewHolder) {
            ((SubjectViewHolder) holder).tvTitle.setText(((String) item).replace("SUBJ:", ""));
        } else if (holder instanceof ChapterViewHolder) {
            ((ChapterViewHolder) holder).tvTitle.setText(((String) item).replace("CHAP:", ""));
        } else if (holder instanceof RecordingViewHolder) {
            RecordingModel rec = (RecordingModel) item;
            RecordingViewHolder viewHolder = (RecordingViewHolder) holder;

            viewHolder.tvTitle.setText("Lecture " + rec.getLectureNumber());
            viewHolder.tvSubtitle.setText((rec.getCreatedAt() != null ? rec.getCreatedAt() : "Unknown Date") + " • " + (rec.getCreatedTime() != null ? rec.getCreatedTime() : "00:00"));

            // Only the row at playingPosition shows the player controls and a pause icon; every
            // other recording row shows a play icon.
            boolean isPlaying = position == playingPosition;
            viewHolder.layoutPlayer.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
            viewHolder.btnPlay.setImageResource(isPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);

            // Listeners are set again on every bind because holders are reused, and each lambda
            // must capture this row's recording.
            viewHolder.btnPlay.setOnClickListener(v -> listener.onPlayClick(rec, viewHolder));
            viewHolder.btnDelete.setOnClickListener(v -> listener.onDeleteClick(rec));
            // Only user drags are forwarded, so progress set from code does not trigger a seek.
            viewHolder.waveformView.setOnSeekBarChangeListener((progress, fromUser) -> {
                if (fromUser) listener.onSeekTo(rec, progress);
            });

            // A reused row starts with its details closed, whichever recording it showed before.
            viewHolder.layoutAiDetails.setVisibility(View.GONE);
            viewHolder.btnExpandAi.setImageResource(android.R.drawable.ic_input_add);
            viewHolder.btnExpandAi.setRotation(0);

            // Check processing status
            String status = rec.getProcessingStatus();
            // Three cases: a non-null status other than "completed" is shown upper-cased with no
            // expand button; "completed" gets the expand button and the summary; a null status
            // hides both.
            if (status != null && !status.equals("completed")) {
                viewHolder.tvProcessingStatus.setVisibility(View.VISIBLE);
                viewHolder.tvProcessingStatus.setText(status.toUpperCase());
                viewHolder.btnExpandAi.setVisibility(View.GONE);
            } else if (status != null && status.equals("completed")) {
                viewHolder.tvProcessingStatus.setVisibility(View.GONE);
                viewHolder.btnExpandAi.setVisibility(View.VISIBLE);
                viewHolder.btnExpandAi.setOnClickListener(v -> {
                    // The panel's current visibility decides which way to toggle. Opening shows
                    // the ic_delete icon turned 45 degrees, and closing brings back the add icon
                    // at 0.
                    boolean isExpanded = viewHolder.layoutAiDetails.getVisibility() == View.VISIBLE;
                    viewHolder.layoutAiDetails.setVisibility(isExpanded ? View.GONE : View.VISIBLE);
                    viewHolder.btnExpandAi.setImageResource(isExpanded ? android.R.drawable.ic_input_add : android.R.drawable.ic_delete); 
                    viewHolder.btnExpandAi.setRotation(isExpanded ? 0 : 45);
                    // Topic rows are built each time the panel opens, not at bind. setupTopics
                    // clears the container first, so rows never pile up.
                    if (!isExpanded && rec.getTopicsJson() != null && !rec.getTopicsJson().isEmpty()) {
                         setupTopics(viewHolder.layoutAiTopics, rec);
                    }
                });
                
                // Join the topic summaries into one text
                if (rec.getTopicsJson() != null && !rec.getTopicsJson().isEmpty()) {
                    try {
                        // Only the "summary" fields are used here. Topics without one are skipped,
                        // and the rest are joined with spaces and trimmed, so summaries "A" and
                        // "B" give "A B".
                        JSONArray topics = new JSONArray(rec.getTopicsJson());
                        if (topics.length() > 0) {
                            StringBuilder summaries = new StringBuilder();
                            for (int i = 0; i < topics.length(); i++) {
                                JSONObject topic = topics.getJSONObject(i);
                                if (topic.has("summary")) {
                                    summaries.append(topic.getString("summary")).append(" ");
                                }
                            }
                            String fullSummary = summaries.toString().trim();
                            // Topics exist, but none had a summary or every summary was blank.
                            if (fullSummary.isEmpty()) {
                                viewHolder.tvAiSummary.setText("No summary available for these segments.");
                            } else {
                                viewHolder.tvAiSummary.setText(fullSummary);
                            }
                        } else {
                            viewHolder.tvAiSummary.setText("No topic segments found.");
                        }
                    } catch (Exception e) {
                        viewHolder.tvAiSummary.setText("Error parsing summary data.");
                    }
                } else {
                    viewHolder.tvAiSummary.setText("AI processing result is empty.");
                }
            } else {
                viewHolder.tvProcessingStatus.setVisibility(View.GONE);
                viewHolder.btnExpandAi.setVisibility(View.GONE);
            }
        }
    }

    private void setupTopics(LinearLayout container, RecordingModel rec) {
        // Clearing first lets this method run on every panel opening without duplicating rows.
        container.removeAllViews();
        String topicsJson = rec.getTopicsJson();
        if (topicsJson == null || topicsJson.isEmpty()) return;

        // A parse error stops the loop and is only printed; rows added before the error stay in
        // the container.
        try {
            JSONArray topics = new JSONArray(topicsJson);
            LayoutInflater inflater = LayoutInflater.from(container.getContext());
            for (int i = 0; i < topics.length(); i++) {
                JSONObject topic = topics.getJSONObject(i);
                // Each topic gets its own item_timeline_chapter row, attached by addView below
                // rather than by inflate.
                View topicView = inflater.inflate(R.layout.item_timeline_chapter, container, false);
                
                TextView tvTitle = topicView.findViewById(R.id.tv_chapter_name);
                // The tv_confidence view is used here to show the topic's time range.
                TextView tvTime = topicView.findViewById(R.id.tv_confidence); 
                
                if (topic.has("title")) tvTitle.setText(topic.getString("title"));
                
                // A missing start or end defaults to 0, which shows as 00:00.
                double start = topic.optDouble("start", 0);
                double end = topic.optDouble("end", 0);
                tvTime.setVisibility(View.VISIBLE);
                tvTime.setText(formatTimeRange(start, end));
                
                topicView.setOnClickListener(v -> {
                    // start is narrowed to float and passed as seconds to the listener.
                    listener.onTopicClick(rec, (float) start);
                });
                
                container.addView(topicView);
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    private String formatTimeRange(double start, double end) {
        // The int casts drop fractions, so 65.9 and 130.2 give "01:05 - 02:10".
        return formatSeconds((int) start) + " - " + formatSeconds((int) end);
    }

    /**
     * Minutes are not wrapped into hours: 125 gives "02:05" and 3725 gives "62:05".
     */
    private String formatSeconds(int totalSeconds) {
        int m = totalSeconds / 60;
        int s = totalSeconds % 60;
        return String.format("%02d:%02d", m, s);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class SubjectViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle;
        SubjectViewHolder(View v) {
            super(v);
            tvTitle = v.findViewById(R.id.tv_subject_title);
        }
    }

    static class ChapterViewHolder extends RecyclerView.ViewHolder {
        TextView tvTitle;
        ChapterViewHolder(View v) {
            super(v);
            tvTitle = v.findViewById(R.id.tv_chapter_title);
        }
    }

    /**
     * This adapter never writes tvCurrentTime, tvTotalDuration or the waveform's progress. They
     * are public fields, reachable through the holder passed to onPlayClick.
     */
    public static class RecordingViewHolder extends RecyclerView.ViewHolder {
        public TextView tvTitle, tvSubtitle, tvCurrentTime, tvTotalDuration, tvProcessingStatus, tvAiSummary;
        public ImageView btnPlay, btnDelete, btnExpandAi;
        public WaveformView waveformView;
        public LinearLayout layoutPlayer, layoutAiDetails, layoutAiTopics;

        RecordingViewHolder(View v) {
            super(v);
            tvTitle = v.findViewById(R.id.tv_recording_title);
            tvSubtitle = v.findViewById(R.id.tv_recording_subtitle);
            btnPlay = v.findViewById(R.id.btn_play_recording);
            btnDelete = v.findViewById(R.id.btn_delete_recording);
            btnExpandAi = v.findViewById(R.id.btn_expand_ai);
            tvCurrentTime = v.findViewById(R.id.tv_current_time);
            tvTotalDuration = v.findViewById(R.id.tv_total_duration);
            tvProcessingStatus = v.findViewById(R.id.tv_processing_status);
            tvAiSummary = v.findViewById(R.id.tv_ai_summary);
            waveformView = v.findViewById(R.id.waveform_view);
            layoutPlayer = v.findViewById(R.id.layout_player_controls);
            layoutAiDetails = v.findViewById(R.id.layout_ai_details);
            layoutAiTopics = v.findViewById(R.id.layout_ai_topics);
        }
    }
}
