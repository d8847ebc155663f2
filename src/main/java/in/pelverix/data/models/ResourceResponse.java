/*
 * Gson envelope holding a success flag and the ResourceModel list under the data key.
 */
package in.pelverix.data.models;

import java.util.List;

public class ResourceResponse {
    private boolean success;
    private List<ResourceModel> data;

    public boolean isSuccess() { return success; }
    public List<ResourceModel> getData() { return data; }
}
