/*
 * Read-only Gson view of one meeting, holding the requested and confirmed date and time as
 * separate strings plus three link and room fields. The field names equal the snake_case JSON
 * keys, while the getters expose camelCase names.
 */
package in.pelverix.data.models;

public class MeetingModel {
    private String id;
    private String instructor_id;
    private String student_id;
    private String topic;
    private String status;
    private String requested_date;
    private String requested_time;
    /**
     * The confirmed values are separate fields and nothing here copies the requested ones into
     * them, so they stay null until the payload supplies them.
     */
    private String confirmed_date;
    private String confirmed_time;

    private String jitsi_join_link;
    private String meeting_link;
    private String jitsi_room;

    public String getId() { return id; }
    public String getInstructorId() { return instructor_id; }
    public String getStudentId() { return student_id; }
    public String getTopic() { return topic; }
    public String getStatus() { return status; }
    public String getRequestedDate() { return requested_date; }
    public String getRequestedTime() { return requested_time; }
    public String getConfirmedDate() { return confirmed_date; }
    public String getConfirmedTime() { return confirmed_time; }
    public String getJitsiJoinLink() { return jitsi_join_link; }
    public String getMeetingLink() { return meeting_link; }
    public String getJitsiRoom() { return jitsi_room; }
}
