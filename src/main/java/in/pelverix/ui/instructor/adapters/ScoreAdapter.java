/*
 * Shows test scores as cards with student, test label, rounded percentage and raw score over
 * maximum. updateData swaps the list and redraws all cards.
 */
package in.pelverix.ui.instructor.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import in.pelverix.R;
import in.pelverix.data.models.TestScoreModel;

import java.util.List;

public class ScoreAdapter extends RecyclerView.Adapter<ScoreAdapter.ViewHolder> {

    private List<TestScoreModel> scores;

    public ScoreAdapter(List<TestScoreModel> scores) { this.scores = scores; }

    @NonNull @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_score_card, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        TestScoreModel score = scores.get(position);
        // Falls back to the student email when no name is set.
        holder.tvStudent.setText(score.getStudentName() != null ? score.getStudentName() : score.getStudentEmail());
        
        // Adds a bullet separator only when a subject exists. For example, "Quiz 1" with "Math"
        // gives "Quiz 1 • Math", and a missing test name gives "Score • Math".
        String subject = score.getSubject() != null ? " \u2022 " + score.getSubject() : "";
        holder.tvTest.setText((score.getTestName() != null ? score.getTestName() : "Score") + subject);
        
        // Math.round rounds halves up, so 72.5 shows as "73%".
        holder.tvPercent.setText(Math.round(score.getPercentage()) + "%");
        
        // Show actual score
        holder.tvDetail.setText(score.getScore() + "/" + score.getMaxScore());
    }

    @Override public int getItemCount() { return scores.size(); }

    public void updateData(List<TestScoreModel> newScores) {
        this.scores = newScores;
        notifyDataSetChanged();
    }

    /**
     * The views are found through itemView, which super sets to the view passed in.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvStudent, tvTest, tvPercent, tvDetail;
        ViewHolder(View v) {
            super(v);
            tvStudent = itemView.findViewById(R.id.tv_score_student);
            tvTest = itemView.findViewById(R.id.tv_score_test);
            tvPercent = itemView.findViewById(R.id.tv_score_percent);
            tvDetail = itemView.findViewById(R.id.tv_score_detail);
        }
    }
}
