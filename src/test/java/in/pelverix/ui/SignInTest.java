/*
 * Covers sign-in by email, role and one-time code: the login screen, the alternative email screen,
 * the code screen with resend, sign-up, and the admin dashboard's name refresh and logout. login
 * picks a role, fills the email and access code and submits. awaitStarted waits for the next
 * started activity and checks its class. enterCode launches the code screen from the intent the
 * previous screen started, so each test moves from screen to screen by passing intents along.
 * Correct codes come from backend.lastCodeSentTo, and the outcome is read back through
 * SessionManager.
 */
package in.pelverix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import in.pelverix.AppTest;
import in.pelverix.R;
import in.pelverix.ui.admin.AdminDashboardActivity;
import in.pelverix.ui.auth.EmailActivity;
import in.pelverix.ui.auth.LoginActivity;
import in.pelverix.ui.auth.OtpActivity;
import in.pelverix.ui.auth.SignupActivity;
import in.pelverix.ui.instructor.InstructorDashboardActivity;
import in.pelverix.ui.main.MainActivity;
import in.pelverix.ui.splash.SplashActivity;
import in.pelverix.utils.SessionManager;

public class SignInTest extends AppTest {

    /**
     * role is the view id of a role choice on the login screen.
     */
    private LoginActivity login(int role, String email, String code) {
        LoginActivity login = launch(LoginActivity.class);
        login.findViewById(role).performClick();
        ((EditText) login.findViewById(R.id.etEmail)).setText(email);
        ((EditText) login.findViewById(R.id.etRoleCode)).setText(code);
        login.findViewById(R.id.btnSignIn).performClick();
        return login;
    }

    /** Types the code on the code screen the sign-in screen opened. */
    private OtpActivity enterCode(Intent otpIntent, String code) {
        OtpActivity otp = launch(OtpActivity.class, otpIntent);
        ((EditText) otp.findViewById(R.id.et_otp)).setText(code);
        otp.findViewById(R.id.btn_verify).performClick();
        return otp;
    }

    private Intent awaitStarted(Activity activity, Class<?> expected) {
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // nextStarted takes the started intent and checks that it targets the expected class.
        return nextStarted(activity, expected);
    }

    @Test
    public void studentSignsInWithTheMailedCode() {
        // Students need no access code, so an empty one is accepted.
        LoginActivity login = login(R.id.role_student, "asha@pelverix.test", "");
        Intent otpIntent = awaitStarted(login, OtpActivity.class);
        assertEquals("asha@pelverix.test", otpIntent.getStringExtra("email"));

        OtpActivity otp = enterCode(otpIntent, backend.lastCodeSentTo("asha@pelverix.test"));
        awaitStarted(otp, MainActivity.class);
        SessionManager session = new SessionManager(app);
        assertTrue(session.isLoggedIn());
        // The stored name is the full name from the server, not anything typed.
        assertEquals("Asha Verma", session.getUserName());
        assertEquals("student", session.getUserRole());
    }

    @Test
    public void signInScreenRefusesEmptyFields() {
        login(R.id.role_student, "", "");
        // An empty email is refused before the access code is looked at.
        assertEquals("Please enter your email", ShadowToast.getTextOfLatestToast());
        login(R.id.role_admin, "neha@pelverix.test", "");
        assertEquals("Please enter your Access Code", ShadowToast.getTextOfLatestToast());
        // A staff role with an empty access code is refused on the device, so no code is mailed.
        assertNull(backend.lastCodeSentTo("neha@pelverix.test"));
    }

    @Test
    public void staffNeedTheirAccessCode() {
        LoginActivity wrong = login(R.id.role_instructor, "ravi@pelverix.test", "INS-0000");
        awaitToast("Invalid access code for this account");
        // A wrong access code stops at a toast and starts no further screen.
        assertNull(shadowOf(wrong).getNextStartedActivity());

        LoginActivity admin = login(R.id.role_admin, "neha@pelverix.test", "ADM-7710");
        OtpActivity otp = enterCode(awaitStarted(admin, OtpActivity.class), backend.lastCodeSentTo("neha@pelverix.test"));
        awaitStarted(otp, AdminDashboardActivity.class);
    }

    @Test
    public void mentorSignsInOnTheEmailScreen() {
        EmailActivity screen = launch(EmailActivity.class);
        // The mentor role on the email screen leads to the instructor dashboard, and the session
        // keeps "mentor" as the role.
        screen.findViewById(R.id.btn_role_mentor).performClick();
        ((EditText) screen.findViewById(R.id.et_email)).setText("meera@pelverix.test");
        ((EditText) screen.findViewById(R.id.et_role_code)).setText("MEN-3390");
        screen.findViewById(R.id.btn_continue).performClick();

        OtpActivity otp = enterCode(awaitStarted(screen, OtpActivity.class), backend.lastCodeSentTo("meera@pelverix.test"));
        awaitStarted(otp, InstructorDashboardActivity.class);
        assertEquals("mentor", new SessionManager(app).getUserRole());
    }

    @Test
    public void codeScreenRefusesShortAndWrongCodes() {
        Intent otpIntent = awaitStarted(login(R.id.role_student, "asha@pelverix.test", ""), OtpActivity.class);
        // Three digits fail the six-digit check on the device.
        OtpActivity otp = enterCode(otpIntent, "123");
        assertEquals("Please enter valid 6-digit OTP", ShadowToast.getTextOfLatestToast());

        String right = backend.lastCodeSentTo("asha@pelverix.test");
        ((EditText) otp.findViewById(R.id.et_otp)).setText(right.equals("000000") ? "111111" : "000000");
        otp.findViewById(R.id.btn_verify).performClick();
        awaitToast("Invalid OTP");
        assertFalse(new SessionManager(app).isLoggedIn());
    }

    @Test
    public void resendMailsANewCode() {
        Intent otpIntent = awaitStarted(login(R.id.role_student, "asha@pelverix.test", ""), OtpActivity.class);
        String first = backend.lastCodeSentTo("asha@pelverix.test");
        OtpActivity otp = launch(OtpActivity.class, otpIntent);
        // A resend may mail the same code again, so resend until the latest code changes; toasts
        // are reset each round so every awaitToast waits for a new one.
        do {
            otp.findViewById(R.id.tv_resend_otp).performClick();
            awaitToast("A new code has been sent to asha@pelverix.test");
            ShadowToast.reset();
        } while (first.equals(backend.lastCodeSentTo("asha@pelverix.test")));

        ((EditText) otp.findViewById(R.id.et_otp)).setText(first);
        // The first code is no longer accepted once a new one has been mailed.
        otp.findViewById(R.id.btn_verify).performClick();
        awaitToast("Invalid OTP");
        ((EditText) otp.findViewById(R.id.et_otp)).setText(backend.lastCodeSentTo("asha@pelverix.test"));
        otp.findViewById(R.id.btn_verify).performClick();
        awaitStarted(otp, MainActivity.class);
    }

    @Test
    public void replyWithoutRoleFetchesTheProfileFirst() {
        Intent otpIntent = awaitStarted(login(R.id.role_student, "kiran@pelverix.test", ""), OtpActivity.class);
        // For this account the sign-in reply has no role, so the app reads the profile before it
        // opens the main screen.
        OtpActivity otp = enterCode(otpIntent, backend.lastCodeSentTo("kiran@pelverix.test"));
        awaitStarted(otp, MainActivity.class);
        assertEquals("Login Successful", ShadowToast.getTextOfLatestToast());
        // the stream is only in the profile read, not in the sign-in reply
        SessionManager session = new SessionManager(app);
        assertEquals("Kiran Rao", session.getUserName());
        assertEquals("PCM", session.getUserStream());
    }

    @Test
    public void signUpCreatesAStudentUnderTheGivenName() {
        LoginActivity login = launch(LoginActivity.class);
        login.findViewById(R.id.tv_signup).performClick();
        SignupActivity signup = launch(SignupActivity.class, nextStarted(login, SignupActivity.class));

        ((EditText) signup.findViewById(R.id.et_email)).setText("dev@pelverix.test");
        // An email alone is refused; a name is also required.
        signup.findViewById(R.id.btnCreateAccount).performClick();
        assertEquals("Please enter your name and email", ShadowToast.getTextOfLatestToast());

        ((EditText) signup.findViewById(R.id.et_name)).setText("Dev Patel");
        ((EditText) signup.findViewById(R.id.et_phone)).setText("9000000000");
        // With name, email and phone filled in, sign-up mails a code and the new student lands on
        // the main screen under the typed name.
        signup.findViewById(R.id.btnCreateAccount).performClick();
        OtpActivity otp = enterCode(awaitStarted(signup, OtpActivity.class), backend.lastCodeSentTo("dev@pelverix.test"));
        awaitStarted(otp, MainActivity.class);
        assertEquals("Dev Patel", new SessionManager(app).getUserName());
    }

    @Test
    public void adminDashboardRefreshesTheNameAndLogsOut() {
        signedInAs("neha@pelverix.test", "Cached Name", "admin");
        AdminDashboardActivity admin = launch(AdminDashboardActivity.class);
        android.widget.TextView name = admin.findViewById(R.id.tv_admin_name);
        // The cached name shows at once and is then replaced by the name fetched from the server.
        assertNotEquals("", name.getText().toString());
        await(() -> "Neha Sharma".contentEquals(name.getText()));

        admin.findViewById(R.id.card_manage_users).performClick();
        assertEquals("User Management coming soon", ShadowToast.getTextOfLatestToast());
        admin.findViewById(R.id.btn_logout).performClick();
        // Logout returns to the splash screen and clears the session.
        nextStarted(admin, SplashActivity.class);
        assertFalse(new SessionManager(app).isLoggedIn());
    }
}
