/*
 * Response for one notification preference: a success flag, a message and a PreferenceData holding
 * an email and an enabled flag.
 */
package in.pelverix.data.models;

import com.google.gson.annotations.SerializedName;

public class NotificationPreferenceResponse {
    private boolean success;
    private String message;
    private PreferenceData data;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public PreferenceData getData() {
        return data;
    }

    public static class PreferenceData {
        @SerializedName("email")
        private String email;
        
        /**
         * enabled is a primitive boolean, so a missing enabled key reads as false rather than
         * null.
         */
        @SerializedName("enabled")
        private boolean enabled;

        public String getEmail() {
            return email;
        }

        public boolean isEnabled() {
            return enabled;
        }
    }
}
