/*
 * Runs the app's settings screen under Robolectric against a local StandInServer and dumps what it
 * shows. The server takes port 0, and its base URL goes into the weather.server system property
 * before SettingActivity is built through its whole lifecycle. After the main looper has run, the
 * visible text is printed and the decor view is drawn to a PNG. The server is stopped in finally,
 * even if building or drawing fails.
 */
package radar.accurate.weather.forecast;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import radar.accurate.weather.forecast.activities.SettingActivity;
import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start here: Robolectric is its Android host. Starts the stand-in server, points the app at it,
 * launches the launcher activity as Android would, lets the main looper run, then prints the text the screen
 * shows and writes target/screenshot.png. Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start(0);
        // Set before the activity is created, so the app's first requests already go to this
        // server.
        System.setProperty("weather.server", server.baseUrl());
        try {
            Activity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
            // Runs two seconds of queued and delayed main-thread work before the screen is read,
            // so posted callbacks have filled in their views.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            print(activity.getWindow().getDecorView(), "");
            View root = activity.getWindow().getDecorView();
            // The bitmap is sized from the laid-out decor view, so it matches the window set by
            // the class's screen qualifiers.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: target/screenshot.png");
        } finally {
            server.stop();
        }
    }

    /**
     * A depth-first walk that prints each visible TextView with non-empty text, indented one space
     * per level. A view that is not VISIBLE skips its whole subtree, which matches what the user
     * sees.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + " ");
        }
    }
}
