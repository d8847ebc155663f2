/*
 * A quiz question built in code; all its fields are set once in the constructor, and a caller
 * checks a chosen option index against getCorrect before showing the explanation.
 */
package in.pelverix.data.models;

/**
 * A local quiz question. correct is the zero-based index of the right entry in options.
 */
public class QuizQuestion {
    private final int id;
    private final String subject;
    private final String difficulty;
    private final String question;
    private final String[] options;
    private final int correct;
    private final String explanation;

    public QuizQuestion(int id, String subject, String difficulty, String question, String[] options, int correct, String explanation) {
        this.id = id;
        this.subject = subject;
        this.difficulty = difficulty;
        this.question = question;
        // The array is kept as given, not copied, so getOptions hands back this same array and a
        // change made to it shows here too.
        this.options = options;
        this.correct = correct;
        this.explanation = explanation;
    }

    public String getSubject() { return subject; }
    public String getDifficulty() { return difficulty; }
    public String getQuestion() { return question; }
    public String[] getOptions() { return options; }
    /**
     * A chosen option is right when its index equals this value: for options {"A", "B", "C"} and
     * correct 1, only "B" matches.
     */
    public int getCorrect() { return correct; }
    public String getExplanation() { return explanation; }
}
