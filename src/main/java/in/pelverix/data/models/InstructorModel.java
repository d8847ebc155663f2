package in.pelverix.data.models;

/**
 * An instructor or mentor: the list entry of getInstructors and the profile of
 * getInstructorProfile. Fields a reply omits are null.
 */
public class InstructorModel {
    private String email;
    private String name;
    private String avatar;
    private String phone;
    private String location;
    private String bio;
    private String education;
    private String experience;
    private String qualifications;

    public String getEmail() { return email; }
    public String getName() { return name; }
    public String getAvatar() { return avatar; }
    public String getPhone() { return phone; }
    public String getLocation() { return location; }
    public String getBio() { return bio; }
    public String getEducation() { return education; }
    public String getExperience() { return experience; }
    public String getQualifications() { return qualifications; }

    /**
     * Spinners show each instructor through toString, so this is the name, or the email when the
     * name is missing.
     */
    @Override
    public String toString() {
        return name != null && !name.isEmpty() ? name : email;
    }
}
