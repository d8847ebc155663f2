package in.pelverix.data.models;

/**
 * Reads the same profile reply as AuthResponse, with the user's instructor fields.
 */
public class InstructorProfileResponse {
    private boolean success;
    private String message;
    private InstructorModel user;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public InstructorModel getUser() {
        return user;
    }
}
