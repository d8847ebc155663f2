/*
 * Lists meetings with topic, instructor and confirmed time, plus a live countdown and a join
 * button that is enabled only near or during the meeting. A main-thread Handler reposts a Runnable
 * every second that rebinds every row, so updateCountdown checks the time left against the clock
 * on each pass. The refresh starts in the constructor and keeps running until stopCountdown
 * removes it. Join taps go to the OnMeetingClickListener when one was given.
 */
package in.pelverix.ui.main.adapters;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import in.pelverix.R;
import in.pelverix.data.models.MeetingModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MeetingAdapter extends RecyclerView.Adapter<MeetingAdapter.ViewHolder> {

    private List<MeetingModel> meetings;
    private OnMeetingClickListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself one second after each run, so the full rebind repeats for as long as the
     * callback stays queued.
     */
    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            notifyDataSetChanged();
            handler.postDelayed(this, 1000);
        }
    };

    public interface OnMeetingClickListener {
        void onJoinClick(MeetingModel meeting);
    }

    public MeetingAdapter(List<MeetingModel> meetings, OnMeetingClickListener listener) {
        this.meetings = meetings;
        this.listener = listener;
        // The ticking starts at construction, on the main looper.
        handler.post(updateRunnable);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_meeting, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MeetingModel meeting = meetings.get(position);
        holder.tvTopic.setText(meeting.getTopic());
        holder.tvInstructor.setText("Instructor: " + meeting.getInstructorId());
        // With no confirmed date the row shows "Time TBD", and updateCountdown then hides the
        // countdown as well.
        holder.tvTime.setText(meeting.getConfirmedDate() == null ? "Time TBD" : meeting.getConfirmedDate() + " at " + meeting.getConfirmedTime());

        updateCountdown(holder, meeting);

        holder.btnJoin.setOnClickListener(v -> {
            if (listener != null) listener.onJoinClick(meeting);
        });
    }

    private void updateCountdown(ViewHolder holder, MeetingModel meeting) {
        String dateStr = meeting.getConfirmedDate();
        String timeStr = meeting.getConfirmedTime();
        if (dateStr == null || timeStr == null) {
            holder.tvCountdown.setVisibility(View.GONE);
            return;
        }

        try {
            // Date and time are joined and parsed as "yyyy-MM-dd HH:mm" in the device's default
            // time zone. Text that doesn't match throws and hides the countdown in the catch
            // below.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            Date meetingDate = sdf.parse(dateStr + " " + timeStr);
            if (meetingDate == null) return;
            long diff = meetingDate.getTime() - System.currentTimeMillis();

            if (diff > 0) {
                holder.tvCountdown.setVisibility(View.VISIBLE);
                // Hours are not wrapped into days: 3,725,000 ms left gives "Starts in: 01:02:05",
                // and 26 hours left shows 26.
                long hours = diff / (1000 * 60 * 60);
                long mins = (diff / (1000 * 60)) % 60;
                long secs = (diff / 1000) % 60;
                holder.tvCountdown.setText(String.format(Locale.US, "Starts in: %02d:%02d:%02d", hours, mins, secs));
                
                // Enable only if it starts within 2 mins
                holder.btnJoin.setEnabled(diff <= 2 * 60 * 1000);
                // Inside the last two minutes (120,000 ms), the countdown text is replaced by a
                // ready message in the secondary accent color.
                if (holder.btnJoin.isEnabled()) {
                    holder.tvCountdown.setText("Meeting is ready to join!");
                    holder.tvCountdown.setTextColor(holder.itemView.getContext().getResources().getColor(R.color.secondary_accent));
                } else {
                    holder.tvCountdown.setTextColor(holder.itemView.getContext().getResources().getColor(R.color.primary_accent));
                }
            } else {
                // Meeting has started or passed
                holder.tvCountdown.setVisibility(View.VISIBLE);
                holder.tvCountdown.setText("Meeting in progress");
                // diff is zero or negative here. The button stays enabled until one hour
                // (3,600,000 ms) after the start and is disabled from then on.
                holder.btnJoin.setEnabled(Math.abs(diff) < 60 * 60 * 1000); // Allow join for 1 hour after start
            }
        } catch (Exception e) {
            holder.tvCountdown.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return meetings.size();
    }

    public void updateData(List<MeetingModel> newMeetings) {
        this.meetings = newMeetings;
        notifyDataSetChanged();
    }

    public void stopCountdown() {
        // Call this once the rows no longer need refreshing; until then the Runnable keeps
        // rebinding every second.
        handler.removeCallbacks(updateRunnable);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTopic, tvInstructor, tvTime, tvCountdown;
        View btnJoin;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTopic = itemView.findViewById(R.id.tv_meeting_topic);
            tvInstructor = itemView.findViewById(R.id.tv_meeting_instructor);
            tvTime = itemView.findViewById(R.id.tv_meeting_time);
            tvCountdown = itemView.findViewById(R.id.tv_countdown);
            btnJoin = itemView.findViewById(R.id.btn_join_meeting);
        }
    }
}
