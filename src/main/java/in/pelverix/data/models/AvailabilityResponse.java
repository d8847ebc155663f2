/*
 * Gson envelope holding a success flag and a list of availability slots, each slot a day with
 * start and end times kept as raw strings.
 */
package in.pelverix.data.models;

import java.util.List;

public class AvailabilityResponse {
    private boolean success;
    private List<AvailabilitySlot> data;

    public boolean isSuccess() {
        return success;
    }

    public List<AvailabilitySlot> getData() {
        return data;
    }

    public static class AvailabilitySlot {
        private String day;
        private String start_time;
        private String end_time;

        public String getDay() {
            return day;
        }

        public String getStartTime() {
            return start_time;
        }

        public String getEndTime() {
            return end_time;
        }
    }
}
