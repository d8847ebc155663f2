/*
 * Request value carrying an email, role and role code; all three are set only in the constructor
 * and are readable through getters afterwards.
 */
package in.pelverix.data.models;

public class OtpRequest {
    private String email;
    private String role;
    private String roleCode;

    public OtpRequest(String email, String role, String roleCode) {
        this.email = email;
        this.role = role;
        this.roleCode = roleCode;
    }

    public String getEmail() {
        return email;
    }

    public String getRole() {
        return role;
    }

    public String getRoleCode() {
        return roleCode;
    }
}
