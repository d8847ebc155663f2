/*
 * Gson envelope pairing a success flag and an optional message with the InstructorModel list under
 * the data key.
 */
package in.pelverix.data.models;

import java.util.List;

public class InstructorResponse {
    private boolean success;
    private List<InstructorModel> data;
    private String message;

    public boolean isSuccess() {
        return success;
    }

    public List<InstructorModel> getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }
}
