/*
 * Lenient model for a resource whose JSON can arrive in several shapes. Its getters check
 * alternative keys in a fixed order and return the first non-null value: original_name or name,
 * file_path or path, and three upload-time keys.
 */
package in.pelverix.data.models;

public class ResourceModel {
    private String id;
    private String title;
    private String description;
    private String category;
    private String subject;

    private String instructor_name;
    private String student_name;

    private String name;
    private String path;
    private String link;

    private String original_name;
    private String file_path;
    private long size;
    private String uploaded_at;
    private String uploadedAt;
    private String submitted_at;

    public String getId() { return id; }

    /**
     * Returns title, else topic, else displayName, so the result is null only when all three are
     * missing.
     */
    public String getTitle() {
        if (title != null) return title;
        if (topic != null) return topic; // Fallback
        return displayName;
    }

    public String getDescription() { return description; }
    public String getCategory() { return category; }
    public String getSubject() { return subject; }

    public String getInstructorName() { return instructor_name; }
    public String getStudentName() { return student_name; }

    public String getFileName() {
        if (original_name != null) return original_name;
        return name; // Fallback
    }

    public String getFilePath() {
        if (file_path != null) return file_path;
        return path; // Fallback
    }

    /**
     * Only this getter also skips an empty string. For example, a link of "" with a path of
     * "a.pdf" and no file_path returns "a.pdf".
     */
    public String getLink() {
        if (link != null && !link.isEmpty()) return link;
        return getFilePath(); // Fallback to file path if no link
    }

    public long getSize() { return size; }

    /**
     * Earlier keys win: uploaded_at beats uploadedAt, which beats submitted_at.
     */
    public String getUploadedAt() {
        if (uploaded_at != null) return uploaded_at;
        if (uploadedAt != null) return uploadedAt;
        return submitted_at; // Fallback
    }

    /**
     * The presence of original_name is the only test, so a record that sets only name counts as
     * not coming from the database.
     */
    public boolean isFromDatabase() {
        return original_name != null;
    }

    // Fallbacks used by getTitle() when no title is set
    private String topic;
    private String displayName;
}
