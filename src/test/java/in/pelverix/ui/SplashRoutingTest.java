/*
 * Checks where the splash screen routes after its delay, and that it asks for permissions only
 * once. assertSplashOpens launches a splash, advances the main looper two seconds and checks which
 * activity was started next. The permission flag stored by SessionManager persists between
 * launches, so a second splash asks for nothing.
 */
package in.pelverix.ui;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import in.pelverix.AppTest;
import in.pelverix.ui.admin.AdminDashboardActivity;
import in.pelverix.ui.auth.LoginActivity;
import in.pelverix.ui.instructor.InstructorDashboardActivity;
import in.pelverix.ui.main.MainActivity;
import in.pelverix.ui.splash.SplashActivity;
import in.pelverix.utils.SessionManager;

public class SplashRoutingTest extends AppTest {

    private SplashActivity assertSplashOpens(Class<?> expected) {
        SplashActivity splash = launch(SplashActivity.class);
        // Two seconds of idled clock cover the routing delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        nextStarted(splash, expected);
        return splash;
    }

    @Test
    public void loggedOutOpensSignInAndPermissionsAreAskedOnce() {
        SplashActivity first = assertSplashOpens(LoginActivity.class);
        // The first launch requests at least one permission.
        assertTrue(shadowOf(first).getLastRequestedPermission().requestedPermissions.length > 0);
        SplashActivity second = assertSplashOpens(LoginActivity.class);
        assertNull(shadowOf(second).getLastRequestedPermission());
    }

    @Test
    public void routesByRole() {
        signedInAs("asha@pelverix.test", "Asha", "student");
        assertSplashOpens(MainActivity.class);
        signedInAs("ravi@pelverix.test", "Ravi", "instructor");
        assertSplashOpens(InstructorDashboardActivity.class);
        // An upper-case role routes like the lower-case one, so role matching ignores case.
        signedInAs("meera@pelverix.test", "Meera", "MENTOR");
        assertSplashOpens(InstructorDashboardActivity.class);
        signedInAs("neha@pelverix.test", "Neha", "admin");
        assertSplashOpens(AdminDashboardActivity.class);
    }

    @Test
    public void aSplashRecreatedDuringItsDelayRoutesOnce() {
        // With permissions marked as already asked, no permission request runs alongside the
        // routing.
        new SessionManager(app).setPermissionsRequested(true);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // Recreating during the delay replaces the activity before its routing fires.
        splash.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        nextStarted(splash.get(), LoginActivity.class);
        // Only one start is queued, so the recreated splash routes exactly once.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        splash.pause().stop().destroy();
    }
}
