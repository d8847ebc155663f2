package in.pelverix.data.models;

/**
 * Reply of verify-otp and of the profile read. token is null on the profile read, and user is null
 * when the reply carries no user key.
 */
public class AuthResponse {
    private boolean success;
    private String message;
    private String token;
    private UserModel user;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public String getToken() {
        return token;
    }

    public UserModel getUser() {
        return user;
    }
}
