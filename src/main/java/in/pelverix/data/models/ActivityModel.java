/*
 * Read-only holder for one study-activity record built by Gson. Each annotated field accepts
 * several JSON key spellings, so snake_case, camelCase or shorter keys all land in the same field;
 * id has no annotation and matches only the key "id".
 */
package in.pelverix.data.models;

import com.google.gson.annotations.SerializedName;

public class ActivityModel {
    private String id;

    @SerializedName(value = "subject_name", alternate = {"subjectName", "subject"})
    private String subject_name;

    @SerializedName(value = "category", alternate = {"Category"})
    private String category;

    /**
     * These two counters are primitive ints, so a record with none of their keys reads back as 0
     * and callers cannot tell a missing value from zero.
     */
    @SerializedName(value = "minutes_spent", alternate = {"minutesSpent", "minutes"})
    private int minutes_spent;

    @SerializedName(value = "questions_solved", alternate = {"questionsSolved", "questions"})
    private int questions_solved;

    @SerializedName(value = "timestamp", alternate = {"createdAt", "date"})
    private String timestamp;

    public String getId() {
        return id;
    }

    public String getCategory() {
        return category;
    }

    public int getMinutesSpent() {
        return minutes_spent;
    }

    public int getQuestionsSolved() {
        return questions_solved;
    }

    public String getSubjectName() {
        return subject_name;
    }

    public String getTimestamp() {
        return timestamp;
    }
}
