/*
 * Runs a multiple-choice quiz over three questions kept in memory, one question at a time.
 * onCreateView finds the views, loads the questions and draws the first, and then one button
 * alternates between submitting the chosen answer and moving on, depending on
 * isExplanationShowing. updateUI resets per-question state and renderOptions builds one tappable
 * card per option. submitAnswer scores the choice and colours the cards through
 * showResultOnOptions. After the last question the fragment shows the score and asks its activity
 * to go back.
 */
package in.pelverix.ui.main.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import in.pelverix.R;
import in.pelverix.data.models.QuizQuestion;

import java.util.ArrayList;
import java.util.List;

public class QuizFragment extends Fragment {

    private TextView tvQuizScore, tvQuestionProgress, tvAccuracy;
    private TextView tvSubjectTag, tvDifficultyTag;
    private TextView tvQuestionText, tvExplanationText;
    private ProgressBar pbQuizProgress;
    private LinearLayout llOptionsContainer;
    private MaterialCardView cardExplanation;
    private MaterialButton btnSubmit;

    private List<QuizQuestion> questions = new ArrayList<>();
    /**
     * Position in questions. It only grows, from 0 up to the last index.
     */
    private int currentQuestionIndex = 0;
    /**
     * Number of correct answers so far. It is used for the score text and for accuracy.
     */
    private int score = 0;
    private int selectedAnswer = -1; // -1 means no selection
    /**
     * True between submitting and moving on. It blocks option taps and turns the button into
     * "next".
     */
    private boolean isExplanationShowing = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_quiz, container, false);

        initViews(view);
        loadMockQuestions();
        updateUI();

        // The button's meaning depends on the phase. It is disabled until an option is tapped, so
        // a submit always has a selection.
        btnSubmit.setOnClickListener(v -> {
            if (isExplanationShowing) {
                moveToNextQuestion();
            } else {
                submitAnswer();
            }
        });

        return view;
    }

    private void initViews(View view) {
        tvQuizScore = view.findViewById(R.id.tv_quiz_score);
        tvQuestionProgress = view.findViewById(R.id.tv_question_progress);
        tvAccuracy = view.findViewById(R.id.tv_accuracy);

        tvSubjectTag = view.findViewById(R.id.tv_subject_tag);
        tvDifficultyTag = view.findViewById(R.id.tv_difficulty_tag);
        tvQuestionText = view.findViewById(R.id.tv_question_text);
        tvExplanationText = view.findViewById(R.id.tv_explanation_text);

        pbQuizProgress = view.findViewById(R.id.pb_quiz_progress);
        llOptionsContainer = view.findViewById(R.id.ll_options_container);
        cardExplanation = view.findViewById(R.id.card_explanation);
        btnSubmit = view.findViewById(R.id.btn_submit_quiz);
    }

    private void loadMockQuestions() {
        // A view made again for the same fragment (Back from a screen above it) loads them anew.
        questions.clear();
        questions.add(new QuizQuestion(1, "Math", "Medium",
            "What is the derivative of x³ + 2x² - 5x + 1?",
            new String[]{"3x² + 4x - 5", "3x² + 4x + 5", "x³ + 4x - 5", "3x + 4x² - 5"},
            0,
            "Using the power rule: d/dx(x\u207f) = nx\u207f\u207b\u00b9. So d/dx(x\u00b3) = 3x\u00b2, d/dx(2x\u00b2) = 4x, d/dx(-5x) = -5, and d/dx(1) = 0."));

        questions.add(new QuizQuestion(2, "Physics", "Hard",
            "A ball is thrown vertically upward with initial velocity 20 m/s. What is the maximum height reached? (g = 10 m/s\u00b2)",
            new String[]{"10 m", "20 m", "30 m", "40 m"},
            1,
            "Using v\u00b2 = u\u00b2 + 2as, where v = 0 at max height, u = 20 m/s, a = -10 m/s\u00b2. So 0 = 400 - 20s, giving s = 20 m."));

        questions.add(new QuizQuestion(3, "Chemistry", "Easy",
            "What is the molecular formula of glucose?",
            new String[]{"C\u2086H\u2081\u2082O\u2086", "C\u2086H\u2081\u2080O\u2085", "C\u2081\u2082H\u2082\u2082O\u2081\u2081", "C\u2082H\u2086O"},
            0,
            "Glucose is a simple sugar with the molecular formula C\u2086H\u2081\u2082O\u2086. It's the most common monosaccharide."));
    }

    private void updateUI() {
        // Past the end there is nothing to draw, so the screen keeps its current contents.
        if (currentQuestionIndex >= questions.size()) return;

        QuizQuestion question = questions.get(currentQuestionIndex);

        // Update header
        tvSubjectTag.setText(question.getSubject());
        tvDifficultyTag.setText(question.getDifficulty());

        // Update question text
        tvQuestionText.setText(question.getQuestion());
        tvExplanationText.setText(question.getExplanation());

        // Update progress
        tvQuestionProgress.setText("Question " + (currentQuestionIndex + 1) + " of " + questions.size());
        tvQuizScore.setText("Score: " + score + "/" + questions.size());

        // Progress before answering is the share of questions already done, truncated. For
        // example, question 2 of 3 (index 1) gives 1/3 × 100 = 33.
        int progressPercent = (int) ((currentQuestionIndex / (float) questions.size()) * 100);
        pbQuizProgress.setProgress(progressPercent);

        if (currentQuestionIndex > 0) {
            // Accuracy is taken over answered questions only. For example, a score of 1 at index 2
            // gives 1/2 × 100 = 50%.
            float accuracy = (score / (float) currentQuestionIndex) * 100;
            tvAccuracy.setText(String.format("%.0f%% accuracy", accuracy));
        } else {
            tvAccuracy.setText("0% accuracy");
        }

        // Render options
        renderOptions(question);

        // Per-question state is reset here. The explanation is hidden, the button is disabled, and
        // no option is selected.
        cardExplanation.setVisibility(View.GONE);
        isExplanationShowing = false;
        btnSubmit.setText("Submit Answer");
        btnSubmit.setEnabled(false);
        selectedAnswer = -1;
    }

    private void renderOptions(QuizQuestion question) {
        // Old cards are removed and new ones inflated, so colours and fading from the previous
        // answer do not carry over.
        llOptionsContainer.removeAllViews();
        String[] options = question.getOptions();

        for (int i = 0; i < options.length; i++) {
            // Cards are added in option order, so child index equals option index.
            // highlightSelectedOption and showResultOnOptions rely on this.
            View optionView = getLayoutInflater().inflate(R.layout.item_quiz_option, llOptionsContainer, false);

            TextView tvLetter = optionView.findViewById(R.id.tv_option_letter);
            TextView tvText = optionView.findViewById(R.id.tv_option_text);

            // Letters come from character arithmetic: index 0 gives A, 1 gives B, and so on.
            tvLetter.setText(String.valueOf((char) ('A' + i)));
            tvText.setText(options[i]);

            final int optionIndex = i;
            optionView.setOnClickListener(v -> {
                // After submitting, taps can no longer change the answer.
                if (isExplanationShowing) return;

                selectedAnswer = optionIndex;
                highlightSelectedOption(optionIndex);
                btnSubmit.setEnabled(true);
            });

            llOptionsContainer.addView(optionView);
        }
    }

    private void highlightSelectedOption(int selectedIndex) {
        for (int i = 0; i < llOptionsContainer.getChildCount(); i++) {
            // The cast needs item_quiz_option's root view to be a MaterialCardView.
            MaterialCardView card = (MaterialCardView) llOptionsContainer.getChildAt(i);
            if (i == selectedIndex) {
                card.setStrokeColor(ContextCompat.getColor(requireContext(), R.color.primary_accent));
                card.setStrokeWidth(4);
                card.setCardBackgroundColor(ContextCompat.getColor(requireContext(), R.color.icon_bg_blue));
            } else {
                card.setStrokeColor(ContextCompat.getColor(requireContext(), R.color.divider));
                card.setStrokeWidth(2);
                card.setCardBackgroundColor(ContextCompat.getColor(requireContext(), R.color.surface));
            }
        }
    }

    private void submitAnswer() {
        // Nothing happens without a selection.
        if (selectedAnswer == -1) return;

        isExplanationShowing = true;
        QuizQuestion question = questions.get(currentQuestionIndex);

        // getCorrect holds an option index. For example, the physics question's 1 points to option
        // B, "20 m".
        if (selectedAnswer == question.getCorrect()) {
            score++;
            Toast.makeText(getContext(), "Correct!", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), "Incorrect", Toast.LENGTH_SHORT).show();
        }

        // Show correct/incorrect indicators
        showResultOnOptions(question.getCorrect(), selectedAnswer);

        cardExplanation.setVisibility(View.VISIBLE);

        // The last question offers "Complete Quiz" instead of "Next Question". The progress bar
        // then moves to (index + 1) / size, which reaches 100 on the last question.
        if (currentQuestionIndex < questions.size() - 1) {
            btnSubmit.setText("Next Question");
        } else {
            btnSubmit.setText("Complete Quiz");
        }

        // Update progress bar after answer
        pbQuizProgress.setProgress((int) (((currentQuestionIndex + 1) / (float) questions.size()) * 100));
    }

    private void showResultOnOptions(int correctIndex, int selectedIndex) {
        for (int i = 0; i < llOptionsContainer.getChildCount(); i++) {
            MaterialCardView card = (MaterialCardView) llOptionsContainer.getChildAt(i);

            // The correct card is always marked green. A wrong selection is marked red, and the
            // remaining cards are faded to half opacity.
            if (i == correctIndex) {
                card.setStrokeColor(ContextCompat.getColor(requireContext(), R.color.success));
                card.setStrokeWidth(4);
                card.setCardBackgroundColor(ContextCompat.getColor(requireContext(), R.color.icon_bg_green));

                TextView tvLetter = card.findViewById(R.id.tv_option_letter);
                tvLetter.setTextColor(ContextCompat.getColor(requireContext(), R.color.success));
            } else if (i == selectedIndex) {
                card.setStrokeColor(ContextCompat.getColor(requireContext(), R.color.error));
                card.setStrokeWidth(4);
                card.setCardBackgroundColor(ContextCompat.getColor(requireContext(), R.color.icon_bg_pink));

                TextView tvLetter = card.findViewById(R.id.tv_option_letter);
                tvLetter.setTextColor(ContextCompat.getColor(requireContext(), R.color.error));
            } else {
                card.setAlpha(0.5f);
            }
        }
    }

    private void moveToNextQuestion() {
        // Advances and redraws, or at the end shows the final score and calls the activity's
        // onBackPressed.
        if (currentQuestionIndex < questions.size() - 1) {
            currentQuestionIndex++;
            updateUI();
        } else {
            // Quiz complete
            Toast.makeText(getContext(), "Quiz Completed! Score: " + score + "/" + questions.size(), Toast.LENGTH_LONG).show();
            getActivity().onBackPressed();
        }
    }
}
