package in.pelverix.ui.main;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import in.pelverix.R;
import in.pelverix.ui.main.fragments.HomeFragment;
import in.pelverix.ui.main.fragments.MeetingsFragment;
import in.pelverix.ui.main.fragments.ProfileFragment;
import in.pelverix.ui.main.fragments.RecordFragment;
import in.pelverix.ui.main.fragments.ResourcesFragment;
import in.pelverix.ui.main.fragments.TimerFragment;

/**
 * The student's home. Each bottom-navigation item swaps its fragment into fragment_container, and
 * the schedule button opens the meetings list.
 */
public class MainActivity extends AppCompatActivity {

    private BottomNavigationView bottomNavigationView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        bottomNavigationView = findViewById(R.id.bottom_navigation);
        bottomNavigationView.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            Fragment fragment = null;
            if (id == R.id.nav_home) {
                fragment = new HomeFragment();
            } else if (id == R.id.nav_timer) {
                fragment = new TimerFragment();
            } else if (id == R.id.nav_record) {
                fragment = new RecordFragment();
            } else if (id == R.id.nav_resources) {
                fragment = new ResourcesFragment();
            } else if (id == R.id.nav_profile) {
                fragment = new ProfileFragment();
            }
            if (fragment == null) return false;
            // A tab starts clean: screens opened above the last tab are dropped, and the tab
            // replaces the current screen without a back stack entry.
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .commit();
            return true;
        });

        findViewById(R.id.fab_schedule).setOnClickListener(v -> loadFragment(new MeetingsFragment()));

        // After a recreate the fragment manager restores the shown fragment itself.
        if (savedInstanceState == null) {
            bottomNavigationView.setSelectedItemId(R.id.nav_home);
        }
    }

    /**
     * Opens a screen above the current tab, so Back returns to the tab.
     */
    public void loadFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    public void navigateToProfile() {
        bottomNavigationView.setSelectedItemId(R.id.nav_profile);
    }
}
