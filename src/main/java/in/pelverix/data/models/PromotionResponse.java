/*
 * Gson fills success and data from a promotions reply; data stays null when absent.
 */
package in.pelverix.data.models;

import java.util.List;

public class PromotionResponse {
    private boolean success;
    private List<Promotion> data;

    public boolean isSuccess() {
        return success;
    }

    public List<Promotion> getData() {
        return data;
    }
}
