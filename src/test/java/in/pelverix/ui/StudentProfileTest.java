/*
 * Checks a signed-in student's profile tab against the test backend. It covers the session data
 * and recent activity on show, the edit dialog with a photo upload, the notification and dark-mode
 * switches, the plan upgrade through PaymentSheet's gateway, and logout. Setup signs in and saves
 * a phone, class and stream in the SessionManager, which the display and edit tests read back.
 * openProfile launches MainActivity, selects the profile tab and idles the main looper so the
 * tab's views exist before any lookup.
 */
package in.pelverix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;

import in.pelverix.AppTest;
import in.pelverix.R;
import in.pelverix.data.models.StudyActivityRequest;
import in.pelverix.data.remote.RetrofitClient;
import in.pelverix.stubs.billing.PaymentSheet;
import in.pelverix.ui.main.MainActivity;
import in.pelverix.ui.splash.SplashActivity;
import in.pelverix.utils.SessionManager;

public class StudentProfileTest extends AppTest {

    private SessionManager session;
    private MainActivity main;

    @Before
    public void signIn() {
        session = signedInAs("asha@pelverix.test", "Asha Verma", "student");
        // These three values feed the phone line and the "Class 12 • PCM" line checked below.
        session.saveStudentProfile("9876500001", "12", "PCM");
    }

    private void openProfile() {
        main = launch(MainActivity.class);
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_profile);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String shownText(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void profileShowsTheSessionAndRecentActivity() throws IOException {
        // One 45-minute activity with no questions, so recent activity has a single row showing
        // its subject and "+45m".
        RetrofitClient.getApiService().recordActivity(new StudyActivityRequest("asha@pelverix.test", "focus", 45, 0, "General Study")).execute();
        openProfile();
        assertEquals("Asha Verma", shownText(R.id.tv_profile_name));
        assertEquals("asha@pelverix.test", shownText(R.id.tv_profile_email));
        assertEquals("9876500001", shownText(R.id.tv_profile_phone));
        assertEquals("Class 12 \u2022 PCM", shownText(R.id.tv_profile_class_stream));
        assertEquals("Student", shownText(R.id.tv_profile_role));
        assertEquals("Free Plan", shownText(R.id.tv_profile_plan));

        RecyclerView activity = main.findViewById(R.id.rv_recent_activity);
        await(() -> activity.getAdapter().getItemCount() == 1);
        assertEquals("General Study", text(row(activity, 0), R.id.tv_activity_title));
        assertEquals("+45m", text(row(activity, 0), R.id.tv_activity_duration));
    }

    @Test
    public void editProfileSavesTheFieldsAndPhoto() throws IOException {
        openProfile();
        main.findViewById(R.id.card_edit_profile).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.et_edit_name);
        // An empty name is refused with a toast, and the dialog stays open for the next attempt.
        name.setText("");
        dialog.findViewById(R.id.btn_save).performClick();
        assertEquals("Name cannot be empty", ShadowToast.getTextOfLatestToast());

        name.setText("Asha V.");
        // The preview name follows the field as it changes.
        assertEquals("Asha V.", ((TextView) dialog.findViewById(R.id.tv_edit_preview_name)).getText().toString());
        ((EditText) dialog.findViewById(R.id.et_edit_stream)).setText("PCMB");
        dialog.findViewById(R.id.card_avatar).performClick();
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        // The picked photo returns as the result's data Uri. Saving sends it, and the session then
        // keeps the path under the avatars upload folder that the backend returned.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo())));

        dialog.findViewById(R.id.btn_save).performClick();
        awaitToast("Profile updated");
        assertFalse(dialog.isShowing());
        assertEquals("Asha V.", shownText(R.id.tv_profile_name));
        assertEquals("Class 12 \u2022 PCMB", shownText(R.id.tv_profile_class_stream));
        assertEquals("Asha V.", session.getUserName());
        assertTrue(session.getProfileImage().startsWith("uploads/avatars/"));
        // The stream change is read back from the backend's stored profile, not only from the
        // screen.
        assertEquals("PCMB", RetrofitClient.getApiService().getUserProfile("asha@pelverix.test").execute().body().getUser().getStream());

        // the photo shows on the home, read from the backend
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_home);
        await(() -> imageLoaded(main.findViewById(R.id.iv_home_profile)));
    }

    @Test
    public void notificationsFollowTheServerAndDarkModeIsKeptForTheSplash() throws IOException {
        // stored off while the server holds on, so the switch is checked only once the server answers
        session.setNotificationsEnabled(false);
        openProfile();
        CompoundButton notifications = main.findViewById(R.id.switch_notifications);
        await(() -> notifications.isChecked());
        // Tapping the switch turns notifications off in both the session and the backend's stored
        // preference.
        notifications.performClick();
        await(() -> !session.isNotificationsEnabled());
        assertFalse(RetrofitClient.getApiService().getNotificationPreference("asha@pelverix.test").execute().body().getData().isEnabled());

        ((CompoundButton) main.findViewById(R.id.switch_dark_mode)).setChecked(false);
        assertFalse(session.isDarkMode());
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        launch(SplashActivity.class);
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    private void choosePlan(int planButton) {
        main.findViewById(R.id.btn_upgrade_pro).performClick();
        ShadowDialog.getLatestDialog().findViewById(planButton).performClick();
    }

    @Test
    public void unpaidPlanStaysFreeAndAPaidOneIsVerified() {
        openProfile();
        // Before a paying gateway is set, choosing a plan ends with the not-completed toast, and
        // the plan stays Free.
        choosePlan(R.id.btn_pay_monthly);
        awaitToast("Payment was not completed");
        assertEquals("Free Plan", shownText(R.id.tv_profile_plan));

        // test code alone hands in a gateway that pays
        PaymentSheet.setGateway((keyId, orderId, amount, result) -> {
            // The key id is the one the backend's payment config supplies.
            assertEquals("stand-in-key", keyId);
            // The amount is the plan price times 100, as the order reply carries it, so 299900
            // means a yearly price of 2999.
            assertEquals(299900, amount);
            // Reporting a non-blank payment id for the order is what gets the backend to mark it
            // paid and switch the user to the plan.
            result.onPaid("pay-" + orderId, "signature");
        });
        choosePlan(R.id.btn_pay_yearly);
        awaitToast("Welcome to Pro!");
        assertEquals("Pro Plan", shownText(R.id.tv_profile_plan));

        // the plan is the one the server holds when the tab is opened again
        BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);
        nav.setSelectedItemId(R.id.nav_home);
        nav.setSelectedItemId(R.id.nav_profile);
        await(() -> "Pro Plan".equals(shownText(R.id.tv_profile_plan)));
    }

    @Test
    public void logoutClearsTheSessionAndReturnsToTheSplash() {
        openProfile();
        main.findViewById(R.id.card_logout).performClick();
        nextStarted(main, SplashActivity.class);
        assertFalse(session.isLoggedIn());
        // Logout starts the splash, clears the session and finishes MainActivity.
        assertTrue(main.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
