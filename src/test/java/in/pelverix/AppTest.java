package in.pelverix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.Request;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import in.pelverix.data.remote.RetrofitClient;
import in.pelverix.stubs.backend.BackendServer;
import in.pelverix.stubs.billing.PaymentSheet;
import in.pelverix.utils.SessionManager;

/**
 * Runs each test against a fresh backend stand-in, with the app's client pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    private final List<ActivityController<?>> launched = new ArrayList<>();
    protected BackendServer backend;
    protected Application app;

    @Before
    public void startBackend() throws IOException {
        backend = BackendServer.start(0);
        System.setProperty(RetrofitClient.BASE_URL_SETTING, backend.baseUrl());
        app = RuntimeEnvironment.getApplication();
        // the night mode the splash applies on a fresh start; the static setting outlives a test
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
    }

    @After
    public void stopBackend() {
        backend.stop();
        PaymentSheet.setGateway(null);
        // a live activity of an earlier test would be recreated when a later one changes night mode
        for (ActivityController<?> controller : launched) controller.pause().stop().destroy();
    }

    /** Starts an activity as the system would, with the intent another screen started it with. */
    protected <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        launched.add(controller);
        return controller.get();
    }

    protected <T extends Activity> T launch(Class<T> type) {
        return launch(type, null);
    }

    /** A stored session, as a finished sign-in leaves it. */
    protected SessionManager signedInAs(String email, String name, String role) {
        SessionManager session = new SessionManager(app);
        session.saveToken("token");
        session.saveUser(email, name, role);
        return session;
    }

    /** Runs the main looper until the condition holds, as replies from the stand-in arrive. */
    protected static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("condition not met in time");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Shows another tab at once, before the shown tab's replies arrive. */
    protected static void switchTabAtOnce(AppCompatActivity activity, int navigation, int tab) {
        ((BottomNavigationView) activity.findViewById(navigation)).setSelectedItemId(tab);
        activity.getSupportFragmentManager().executePendingTransactions();
    }

    /** Runs the main looper a while, so that late replies reach a screen that was left. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 500;
        await(() -> System.currentTimeMillis() > end);
    }

    protected static void awaitToast(String text) {
        await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Binds the item at position into a fresh row, as the list would show it. */
    @SuppressWarnings("unchecked")
    protected static View row(RecyclerView list, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The body the backend answers with at an address the app opens; it must answer 200. */
    protected static String served(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(url, 200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }

    /** A small real PNG, as a picked photo. */
    protected static File photo() throws IOException {
        File file = new File(Files.createTempDirectory("photos").toFile(), "me.png");
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** Whether Glide finished loading an image into the view; a failed load never does. */
    protected static boolean imageLoaded(ImageView view) {
        Object request = view.getTag(com.bumptech.glide.R.id.glide_custom_view_target_tag);
        return request instanceof Request && ((Request) request).isComplete();
    }

    protected static Intent nextStarted(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
