/*
 * Hosts the instructor area as bottom-navigation tabs, each swapping a new fragment into one
 * container. The selection listener maps five menu ids to fragments. For any other id it returns
 * false, so the selection does not move. On first creation the home tab is selected in code, which
 * runs the same listener. On recreation nothing is forced, so the restored state is left in place.
 */
package in.pelverix.ui.instructor;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import in.pelverix.R;
import in.pelverix.ui.instructor.fragments.InstructorHomeFragment;
import in.pelverix.ui.instructor.fragments.InstructorMeetingsFragment;
import in.pelverix.ui.instructor.fragments.InstructorProfileFragment;
import in.pelverix.ui.instructor.fragments.InstructorReportsFragment;
import in.pelverix.ui.instructor.fragments.InstructorResourcesFragment;

public class InstructorDashboardActivity extends AppCompatActivity {

    private BottomNavigationView bottomNavigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instructor_dashboard);

        bottomNavigationView = findViewById(R.id.instructor_bottom_navigation);
        
        // Fails at startup with a clear message rather than with a later NullPointerException when
        // the listener is set.
        if (bottomNavigationView == null) {
            throw new IllegalStateException("BottomNavigationView not found. Check activity_instructor_dashboard.xml");
        }

        bottomNavigationView.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            // A fresh fragment instance is created on every selection, so a tab's fragment state
            // does not survive switching away.
            Fragment fragment = null;

            if (id == R.id.nav_instructor_home) {
                fragment = new InstructorHomeFragment();
            } else if (id == R.id.nav_instructor_meetings) {
                fragment = new InstructorMeetingsFragment();
            } else if (id == R.id.nav_instructor_resources) {
                fragment = new InstructorResourcesFragment();
            } else if (id == R.id.nav_instructor_reports) {
                fragment = new InstructorReportsFragment();
            } else if (id == R.id.nav_instructor_profile) {
                fragment = new InstructorProfileFragment();
            }

            if (fragment != null) {
                loadFragment(fragment);
                return true;
            }
            return false;
        });

        if (savedInstanceState == null) {
            // setSelectedItemId fires the listener above, which loads the home fragment. It is
            // skipped on restore so the restored fragment is not replaced.
            bottomNavigationView.setSelectedItemId(R.id.nav_instructor_home);
        }
    }

    /**
     * replace removes whatever fragment the container holds. With no back stack entry, Back leaves
     * the activity instead of stepping through previous tabs.
     */
    private void loadFragment(Fragment fragment) {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.instructor_fragment_container, fragment)
                .commit();
    }
}
