/*
 * Holds the signed-in user as Gson reads it from a reply's user object, such as the one
 * AuthResponse.getUser returns.
 */
package in.pelverix.data.models;

import com.google.gson.annotations.SerializedName;

/**
 * The signed-in user as the server holds it. Any field the reply omits is null.
 */
public class UserModel {
    private String email;
    private String name;
    private String role;
    private String phone;
    /**
     * Gson maps the JSON key "student_class" to this field, and every other field matches its key
     * by name, so a key spelled another way leaves it null.
     */
    @SerializedName("student_class")
    private String studentClass;
    private String stream;
    private String avatar;
    private String plan;

    public String getEmail() { return email; }
    public String getName() { return name; }
    public String getRole() { return role; }
    public String getPhone() { return phone; }
    public String getStudentClass() { return studentClass; }
    public String getStream() { return stream; }
    public String getAvatar() { return avatar; }
    public String getPlan() { return plan; }
}
