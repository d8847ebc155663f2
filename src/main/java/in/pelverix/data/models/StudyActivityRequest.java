/*
 * Outgoing study-activity body. Gson writes the camelCase field names as keys, for example
 * minutesSpent, whereas ActivityModel reads minutes_spent as its primary key.
 */
package in.pelverix.data.models;

public class StudyActivityRequest {
    private String email;
    private String category;
    private int minutesSpent;
    private int questionsSolved;
    private String subjectName;

    public StudyActivityRequest(String email, String category, int minutesSpent, int questionsSolved, String subjectName) {
        this.email = email;
        this.category = category;
        this.minutesSpent = minutesSpent;
        this.questionsSolved = questionsSolved;
        this.subjectName = subjectName;
    }
}
