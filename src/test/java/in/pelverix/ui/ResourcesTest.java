/*
 * Exercises the Resources tab against the test backend: the full list in newest-first order,
 * filtering by category card, the PYQ list, search, and opening a file in the viewer. Setup signs
 * a student in, opens the main screen and switches to Resources. shownTitles waits until the list
 * is visible and holds the expected row count, then reads the titles, so each check also waits out
 * the fetch the previous click started. The third test uses the backend's served files to confirm
 * the viewer gets real PDFs.
 */
package in.pelverix.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import in.pelverix.AppTest;
import in.pelverix.R;
import in.pelverix.ui.main.MainActivity;
import in.pelverix.ui.main.ResourceViewerActivity;

public class ResourcesTest extends AppTest {

    private MainActivity main;
    private RecyclerView list;

    @Before
    public void openResources() {
        signedInAs("asha@pelverix.test", "Asha", "student");
        main = launch(MainActivity.class);
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_resources);
        await(() -> main.findViewById(R.id.rv_resources) != null);
        list = main.findViewById(R.id.rv_resources);
    }

    private List<String> shownTitles(int expectedCount) {
        // a fetch hides the list until its reply is shown
        await(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() == expectedCount);
        List<String> titles = new ArrayList<>();
        // Each title is read from the row's own title view, in adapter order.
        for (int i = 0; i < expectedCount; i++) titles.add(text(row(list, i), R.id.tv_resource_title));
        return titles;
    }

    @Test
    public void allResourcesNewestFirstAndCategoryCards() {
        assertEquals(List.of("Kinematics in One Lecture", "Physics Formula Sheet", "Organic Chemistry Notes",
                "BITSAT 2022 Previous Year Questions", "JEE Main 2024 Shift 1"), shownTitles(5));

        // Each category card narrows the list to resources of one kind; one resource of each kind
        // is seeded here.
        main.findViewById(R.id.card_pdfs).performClick();
        assertEquals(List.of("Physics Formula Sheet"), shownTitles(1));
        main.findViewById(R.id.card_videos).performClick();
        assertEquals(List.of("Kinematics in One Lecture"), shownTitles(1));
        main.findViewById(R.id.card_notes).performClick();
        assertEquals(List.of("Organic Chemistry Notes"), shownTitles(1));
    }

    @Test
    public void pyqsJoinTheDedicatedListWithKeywordMatchesOnce() throws InterruptedException {
        TextView pyqTab = main.findViewById(R.id.btn_pyqs_tab);
        // The PYQ tab label shows its count before it is opened, so the PYQ list is fetched in the
        // background.
        await(() -> "PYQs (4)".contentEquals(pyqTab.getText()));

        pyqTab.performClick();
        // res-5 repeats the title of pyq-1 and is left out; the BITSAT paper matches "previous"
        assertEquals(List.of("BITSAT 2022 Previous Year Questions", "JEE Main 2024 Shift 1",
                "JEE Advanced 2023 Paper 1", "JEE Main 2023 Shift 2"), shownTitles(4));

        // The practice card leads to the same four PYQs.
        main.findViewById(R.id.card_practice).performClick();
        shownTitles(4);
        // the PYQ replies that come after the Resources tab was chosen are not shown: both first
        // replies are in before either is handled, so the second PYQ reply comes last
        pyqTab.performClick();
        main.findViewById(R.id.btn_resources_tab).performClick();
        // Real time passes so both network replies arrive before settle runs the main-thread
        // handlers; shownTitles(5) then shows the later PYQ reply did not replace the resources
        // list.
        Thread.sleep(300);
        settle();
        shownTitles(5);

        // failed replies that come after the screen was left
        backend.stop();
        pyqTab.performClick();
        main.findViewById(R.id.btn_resources_tab).performClick();
        switchTabAtOnce(main, R.id.bottom_navigation, R.id.nav_home);
        settle();
    }

    @Test
    public void searchNarrowsTheListAndATapOpensTheViewer() throws IOException {
        shownTitles(5);
        ((EditText) main.findViewById(R.id.et_search_resources)).setText("CHEM");
        assertEquals(List.of("Organic Chemistry Notes"), shownTitles(1));

        row(list, 0).performClick();
        Intent viewer = nextStarted(main, ResourceViewerActivity.class);
        // A resource opens its download address built from its id, and the served body starts with
        // a PDF header.
        assertEquals(backend.baseUrl() + "api/resources/download/res-3", viewer.getStringExtra("url"));
        assertTrue(served(viewer.getStringExtra("url")).startsWith("%PDF"));

        main.findViewById(R.id.btn_pyqs_tab).performClick();
        shownTitles(4);
        row(list, 3).performClick();
        String pyq = nextStarted(main, ResourceViewerActivity.class).getStringExtra("url");
        // PYQs are downloaded through a separate path that uses the file name rather than an id.
        assertEquals(backend.baseUrl() + "api/resources/pyq/download/jee_main_2023_s2.pdf", pyq);
        assertTrue(served(pyq).startsWith("%PDF"));
    }
}
