// Stand-in for a phone: Robolectric hosts the app and this starts it.
package in.pelverix.stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import in.pelverix.data.remote.RetrofitClient;
import in.pelverix.ui.splash.SplashActivity;
import in.pelverix.utils.SessionManager;

/**
 * STAND-IN for a phone: Robolectric is the app's host here. Starts SplashActivity against the
 * backend at the pelverix.api.url setting (default http://127.0.0.1:8080/), goes on to the screen
 * it routes to, prints that screen and saves a screenshot of it to target/screenshots/.
 * A fresh install is signed out; -Dapp.session=EMAIL,ROLE starts with that account's saved session.
 *
 * Run: mvn -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    private static final int WIDTH = 720, HEIGHT = 1280;

    @Test
    public void start() throws Exception {
        System.out.println("Backend: " + RetrofitClient.getBaseUrl());
        String saved = System.getProperty("app.session");
        if (saved != null && saved.contains(",")) {
            SessionManager session = new SessionManager(RuntimeEnvironment.getApplication());
            session.saveToken("saved-session");
            session.saveUser(saved.split(",")[0].trim(), null, saved.split(",")[1].trim());
        }

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent route = shadowOf(splash).getNextStartedActivity();
        Class<? extends Activity> screen = Class.forName(route.getComponent().getClassName()).asSubclass(Activity.class);
        Activity shown = Robolectric.buildActivity(screen, route).setup().get();
        // give the screen's requests to the backend time to answer
        for (int i = 0; i < 30; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        System.out.println("Screen: " + screen.getName());
        System.out.println("Screenshot: " + screenshot(shown, screen.getSimpleName()).getPath());
    }

    private static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, WIDTH, HEIGHT);
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
