/*
 * Outgoing meeting request body with no getters; Gson serializes the fields directly, writing keys
 * in camelCase exactly as the field names read.
 */
package in.pelverix.data.models;

public class MeetingRequest {
    private String studentId;
    private String instructorId;
    private String topic;
    private String requestedDate;
    private String requestedTime;

    public MeetingRequest(String studentId, String instructorId, String topic, String requestedDate, String requestedTime) {
        this.studentId = studentId;
        this.instructorId = instructorId;
        this.topic = topic;
        this.requestedDate = requestedDate;
        this.requestedTime = requestedTime;
    }
}
