/*
 * Pairs a success flag and message with the RecordingModel list; a missing data key leaves getData
 * returning null.
 */
package in.pelverix.data.models;

import java.util.List;

/**
 * Model to wrap the API response list.
 */
public class RecordingResponse {
    private boolean success;
    private List<RecordingModel> data;
    private String message;

    public boolean isSuccess() { return success; }
    public String getMessage() { return message; }
    public List<RecordingModel> getData() { return data; }
}
