/*
 * Gson envelope holding a success flag and the MeetingModel list found under the data key.
 */
package in.pelverix.data.models;

import java.util.List;

public class MeetingResponse {
    private boolean success;
    private List<MeetingModel> data;

    public boolean isSuccess() {
        return success;
    }

    public List<MeetingModel> getData() {
        return data;
    }
}
