package in.pelverix.data.models;

/**
 * Serialized under these camelCase field names, like OtpRequest.
 */
public class VerifyOtpRequest {
    private String email;
    private String otp;

    public VerifyOtpRequest(String email, String otp) {
        this.email = email;
        this.otp = otp;
    }
}
