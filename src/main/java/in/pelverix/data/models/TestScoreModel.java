/*
 * Read-only Gson model for one test result; field names are the snake_case JSON keys and getters
 * expose camelCase names.
 */
package in.pelverix.data.models;

public class TestScoreModel {
    private int id;
    private String student_email;
    private String student_name;
    private String instructor_email;
    private String test_name;
    private String subject;
    private int score;
    private int max_score;
    /**
     * percentage is read as sent and not computed from score and max_score, so it can disagree
     * with them; a score of 45 out of 60 shows 75.0 only if the payload says so.
     */
    private double percentage;
    private String submitted_at;

    public int getId() { return id; }
    public String getStudentEmail() { return student_email; }
    public String getStudentName() { return student_name; }
    public String getInstructorEmail() { return instructor_email; }
    public String getTestName() { return test_name; }
    public String getSubject() { return subject; }
    public int getScore() { return score; }
    public int getMaxScore() { return max_score; }
    public double getPercentage() { return percentage; }
    public String getSubmittedAt() { return submitted_at; }
}
