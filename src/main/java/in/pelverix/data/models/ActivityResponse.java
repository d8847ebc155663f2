/*
 * Gson envelope holding a success flag and the ActivityModel items found under the data key.
 */
package in.pelverix.data.models;

import java.util.List;

public class ActivityResponse {
    private boolean success;
    private List<ActivityModel> data;

    public boolean isSuccess() {
        return success;
    }

    public List<ActivityModel> getData() {
        return data;
    }
}
