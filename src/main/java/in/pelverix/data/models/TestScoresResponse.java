/*
 * Gson envelope holding a success flag, an optional message and the TestScoreModel list under the
 * data key.
 */
package in.pelverix.data.models;

import java.util.List;

public class TestScoresResponse {
    private boolean success;
    private List<TestScoreModel> data;
    private String message;

    public boolean isSuccess() { return success; }
    public List<TestScoreModel> getData() { return data; }
    public String getMessage() { return message; }
}
