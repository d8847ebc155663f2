/*
 * Lists an instructor's meeting requests. Pending ones get approve and reject actions. Confirmed,
 * approved or accepted ones get a join button and a live countdown. Construction starts a
 * once-a-second main-thread refresh that rebinds every row. Each bind recomputes the countdown
 * from the system clock and decides whether join is enabled. Button taps go to the listener with
 * that row's meeting.
 */
package in.pelverix.ui.instructor.adapters;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import in.pelverix.R;
import in.pelverix.data.models.MeetingModel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class InstructorMeetingAdapter extends RecyclerView.Adapter<InstructorMeetingAdapter.ViewHolder> {

    /**
     * Held by reference. updateData swaps it out wholesale.
     */
    private List<MeetingModel> meetings;
    private OnMeetingActionListener listener;
    /**
     * Bound to the main looper so notifyDataSetChanged runs on the UI thread, as RecyclerView
     * requires.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private Runnable runnable;

    /**
     * Receives row button taps. A null listener makes every tap do nothing.
     */
    public interface OnMeetingActionListener {
        void onApprove(MeetingModel meeting);
        void onReject(MeetingModel meeting);
        void onJoin(MeetingModel meeting);
    }

    public InstructorMeetingAdapter(List<MeetingModel> meetings, OnMeetingActionListener listener) {
        this.meetings = meetings;
        this.listener = listener;
        startTimer();
    }

    /**
     * Rebinds every row once a second so the countdown and the join button follow the clock. It
     * keeps rescheduling itself until stopCountdown removes it, so the owner must call it when
     * the list goes away.
     */
    private void startTimer() {
        runnable = new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
                handler.postDelayed(this, 1000);
            }
        };
        handler.post(runnable);
    }

    @NonNull @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_instructor_meeting_request, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        MeetingModel meeting = meetings.get(position);
        
        holder.tvTopic.setText(meeting.getTopic());
        holder.tvStudent.setText("Student: " + meeting.getStudentId());
        
        // The combined text is built first and then replaced with "Time TBD" when there is no
        // confirmed date.
        String timeStr = meeting.getConfirmedDate() + " at " + meeting.getConfirmedTime();
        if (meeting.getConfirmedDate() == null) {
            timeStr = "Time TBD";
        }
        holder.tvTime.setText(timeStr);
        
        String status = meeting.getStatus();
        // Every optional part is hidden first because holders are recycled. Without this, buttons
        // or status left from a previous meeting would show on this row.
        holder.layoutActions.setVisibility(View.GONE);
        holder.btnJoin.setVisibility(View.GONE);
        holder.tvStatus.setVisibility(View.GONE);
        holder.tvCountdown.setVisibility(View.GONE);
        
        // Status is matched ignoring case. Any other value, including null, falls to the last
        // branch and shows the status in upper case, or "UNKNOWN".
        if ("pending".equalsIgnoreCase(status)) {
            holder.layoutActions.setVisibility(View.VISIBLE);
        } else if ("confirmed".equalsIgnoreCase(status) || "approved".equalsIgnoreCase(status) || "accepted".equalsIgnoreCase(status)) {
            holder.btnJoin.setVisibility(View.VISIBLE);
            updateCountdown(holder, meeting);
        } else {
            holder.tvStatus.setVisibility(View.VISIBLE);
            holder.tvStatus.setText(status != null ? status.toUpperCase() : "UNKNOWN");
        }

        // Listeners are reattached on every bind so a recycled holder reports its current meeting,
        // not an earlier one.
        holder.btnApprove.setOnClickListener(v -> {
            if (listener != null) listener.onApprove(meeting);
        });
        holder.btnReject.setOnClickListener(v -> {
            if (listener != null) listener.onReject(meeting);
        });
        holder.btnJoin.setOnClickListener(v -> {
            if (listener != null) listener.onJoin(meeting);
        });
    }

    /**
     * Parses date and time as "yyyy-MM-dd HH:mm" in the device's default time zone. Before the
     * start it shows hours, minutes and seconds, with hours not wrapped at 24. For example, a gap
     * of 90,061,000 ms gives "Starts in: 25:01:01". From the start onward it shows "Meeting in
     * progress". Null fields return early, leaving the countdown hidden by the reset in
     * onBindViewHolder.
     */
    private void updateCountdown(ViewHolder holder, MeetingModel meeting) {
        String date = meeting.getConfirmedDate();
        String time = meeting.getConfirmedTime();
        if (date == null || time == null) {
            return;
        }

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            Date meetingDate = sdf.parse(date + " " + time);
            if (meetingDate == null) return;

            long diff = meetingDate.getTime() - System.currentTimeMillis();
            if (diff > 0) {
                holder.tvCountdown.setVisibility(View.VISIBLE);
                long hours = diff / (1000 * 60 * 60);
                long minutes = (diff / (1000 * 60)) % 60;
                long seconds = (diff / 1000) % 60;
                holder.tvCountdown.setText(String.format(Locale.US, "Starts in: %02d:%02d:%02d", hours, minutes, seconds));
                
                // The limit is 2 * 60 * 1000 = 120,000 ms, so a gap of exactly two minutes already
                // enables join. When join is enabled, the ready text replaces the countdown.
                holder.btnJoin.setEnabled(diff <= 2 * 60 * 1000);
                if (holder.btnJoin.isEnabled()) {
                    holder.tvCountdown.setText("Meeting is ready to join!");
                    holder.tvCountdown.setTextColor(holder.itemView.getContext().getResources().getColor(R.color.secondary_accent));
                } else {
                    holder.tvCountdown.setTextColor(holder.itemView.getContext().getResources().getColor(R.color.primary_accent));
                }
            } else {
                holder.tvCountdown.setVisibility(View.VISIBLE);
                holder.tvCountdown.setText("Meeting in progress");
                // diff is zero or negative here. Join stays enabled while less than 3,600,000 ms
                // have passed since the start.
                holder.btnJoin.setEnabled(Math.abs(diff) < 60 * 60 * 1000); // Allow for 1 hr after start
            }
        } catch (Exception e) {
            holder.tvCountdown.setVisibility(View.GONE);
        }
    }

    @Override public int getItemCount() { return meetings.size(); }

    /**
     * Replaces the list reference and rebinds every row. No item-level diff is made.
     */
    public void updateData(List<MeetingModel> newMeetings) {
        this.meetings = newMeetings;
        notifyDataSetChanged();
    }

    /**
     * Removes the pending tick. startTimer runs only from the constructor, so once stopped, the
     * refresh does not resume for this adapter.
     */
    public void stopCountdown() {
        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTopic, tvStudent, tvTime, tvStatus, tvCountdown;
        MaterialButton btnApprove, btnReject, btnJoin;
        View layoutActions;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTopic = itemView.findViewById(R.id.tv_meeting_topic);
            tvStudent = itemView.findViewById(R.id.tv_student_name);
            tvTime = itemView.findViewById(R.id.tv_meeting_time);
            tvStatus = itemView.findViewById(R.id.tv_status);
            tvCountdown = itemView.findViewById(R.id.tv_countdown);
            btnApprove = itemView.findViewById(R.id.btn_approve);
            btnReject = itemView.findViewById(R.id.btn_reject);
            btnJoin = itemView.findViewById(R.id.btn_join);
            layoutActions = itemView.findViewById(R.id.layout_actions);
        }
    }
}
