/*
 * Shows the splash layout, applies the saved night mode, asks once for missing runtime
 * permissions, and after a fixed delay opens a screen chosen from the stored session.
 * SessionManager supplies the theme, the one-time permission flag, the login state and the role.
 * The delay starts in onCreate whether or not a permission dialog is shown, so routing does not
 * wait for the user's answer.
 */
package in.pelverix.ui.splash;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import in.pelverix.R;
import in.pelverix.ui.admin.AdminDashboardActivity;
import in.pelverix.ui.auth.LoginActivity;
import in.pelverix.ui.instructor.InstructorDashboardActivity;
import in.pelverix.ui.main.MainActivity;
import in.pelverix.utils.SessionManager;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends AppCompatActivity {

    private static final int PERMISSION_REQUEST_CODE = 1001;
    /**
     * Created without a Looper argument, it posts to the thread that creates it, so the routing
     * lambda runs on the main thread.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // With no saved preference isDarkMode returns true, so a fresh install opens in night
        // mode.
        SessionManager sessionManager = new SessionManager(this);
        
        // Apply the saved theme preference
        AppCompatDelegate.setDefaultNightMode(
                sessionManager.isDarkMode() ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);

        // Request core permissions if not requested yet
        if (!sessionManager.arePermissionsRequested()) {
            // The flag is set whatever the user answers, so requests happen only while it is
            // unset: on the first launch or on one after logout.
            requestCorePermissions(sessionManager);
        }

        handler.postDelayed(() -> {
            if (sessionManager.isLoggedIn()) {
                String role = sessionManager.getUserRole();
                Intent intent;
                // Roles match ignoring case; instructor and mentor share one dashboard, and any
                // other role, including the default student, opens MainActivity.
                if ("instructor".equalsIgnoreCase(role) || "mentor".equalsIgnoreCase(role)) {
                    intent = new Intent(SplashActivity.this, InstructorDashboardActivity.class);
                } else if ("admin".equalsIgnoreCase(role)) {
                    intent = new Intent(SplashActivity.this, AdminDashboardActivity.class);
                } else {
                    intent = new Intent(SplashActivity.this, MainActivity.class);
                }
                startActivity(intent);
            } else {
                startActivity(new Intent(SplashActivity.this, LoginActivity.class));
            }
            // Finishing takes the splash off the back stack, so Back from the next screen does not
            // return here.
            finish();
        }, 2000);
    }

    /**
     * A splash left or recreated during the delay routes nothing; a recreated one posts anew.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    private void requestCorePermissions(SessionManager sessionManager) {
        List<String> permissionsNeeded = new ArrayList<>();

        // API 33 replaced broad storage reads with media-specific permissions and made
        // notifications a runtime permission, so this list depends on the version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.POST_NOTIFICATIONS);
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.READ_MEDIA_IMAGES);
            }
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.RECORD_AUDIO);
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(Manifest.permission.CAMERA);
        }

        // Permissions already granted were left out; if none are missing no dialog appears, yet
        // the flag is still set.
        if (!permissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[0]), PERMISSION_REQUEST_CODE);
        }
        sessionManager.setPermissionsRequested(true);
    }
}
