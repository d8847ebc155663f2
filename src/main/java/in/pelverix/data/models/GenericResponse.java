/*
 * Catch-all response shape: success and message are shared by every reply, while avatar, user and
 * data are filled only when their keys appear and stay null otherwise. Data maps the snake_case
 * keys order_id, amount, key_id and whatsapp_number onto camelCase fields.
 */
package in.pelverix.data.models;

import com.google.gson.annotations.SerializedName;

public class GenericResponse {
    private boolean success;
    private String message;
    private String avatar;
    private UserModel user;
    private Data data;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public String getAvatar() {
        return avatar;
    }

    public UserModel getUser() {
        return user;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        @SerializedName("order_id")
        private String orderId;
        
        /**
         * amount is an int, so a missing key reads as 0 and a fractional JSON number makes Gson
         * throw instead of rounding.
         */
        @SerializedName("amount")
        private int amount;
        
        @SerializedName("key_id")
        private String keyId;

        @SerializedName("whatsapp_number")
        private String whatsappNumber;

        public String getOrderId() {
            return orderId;
        }

        public int getAmount() {
            return amount;
        }

        public String getKeyId() {
            return keyId;
        }

        public String getWhatsappNumber() {
            return whatsappNumber;
        }
    }
}
