/*
 * Gson model for one recording. @SerializedName maps the snake_case JSON keys onto camelCase
 * fields, while id, subject, chapter and transcription match their keys directly.
 */
package in.pelverix.data.models;

import com.google.gson.annotations.SerializedName;

public class RecordingModel {
    private String id;
    private String subject;
    private String chapter;
    @SerializedName("lecture_number")
    private int lectureNumber;
    @SerializedName("file_name")
    private String fileName;
    /**
     * fileSize is a long, so sizes beyond the int range still parse; a missing key reads as 0.
     */
    @SerializedName("file_size")
    private long fileSize;
    /**
     * The key is created_date but the field is named createdAt, so getCreatedAt returns the date
     * part and getCreatedTime the time part.
     */
    @SerializedName("created_date")
    private String createdAt;
    @SerializedName("created_time")
    private String createdTime;
    /**
     * In the same way, the file_path key lands in recordingPath.
     */
    @SerializedName("file_path")
    private String recordingPath;
    @SerializedName("processing_status")
    private String processingStatus;
    private String transcription;
    /**
     * Topics arrive as one JSON string that is not parsed here; callers must decode getTopicsJson
     * themselves.
     */
    @SerializedName("topics_json")
    private String topicsJson;

    public String getId() { return id; }
    public String getSubject() { return subject; }
    public String getChapter() { return chapter; }
    public int getLectureNumber() { return lectureNumber; }
    public String getFileName() { return fileName; }
    public long getFileSize() { return fileSize; }
    public String getCreatedAt() { return createdAt; }
    public String getCreatedTime() { return createdTime; }
    public String getRecordingPath() { return recordingPath; }
    public String getProcessingStatus() { return processingStatus; }
    public String getTranscription() { return transcription; }
    public String getTopicsJson() { return topicsJson; }
}
