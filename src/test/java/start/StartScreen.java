/*
 * Starts the app as its launch intent would and records what the first two screens show. The
 * intent's component class is built and set up with Robolectric. show renders each activity's
 * decor into a PNG and adds its visible texts to the shared buffer. If the launcher starts another
 * activity, that one is shown the same way before the buffer is written and printed.
 */
package start;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import ru.zenrenix.taxophone.testing.TestApp;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import stubs.server.StubServer;

/**
 * The start: Robolectric boots the manifest's Application, the launcher activity is started by the
 * launch intent Android would use, against the stand-in server; the launcher's window and the
 * screen it opens are saved as PNG under target/start/; their visible texts are printed and written
 * to target/start/screens.txt (surefire keeps a test's output in target/surefire-reports).
 * Not a test of the suite: run it with mvn -o -q test -Dtest=StartScreen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreen {
    /**
     * Filled by show and printTexts for both screens and written out once at the end; JUnit makes
     * a new instance per test, so it starts empty.
     */
    private final StringBuilder texts = new StringBuilder();

    @Test
    public void start() throws Exception {
        TestApp.start();
        texts.append("stand-in server: https://" + StubServer.HOST + ":" + StubServer.start() + "/\n");
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        show(activity);
        // getNextStartedActivity removes the intent it returns, so the condition has to keep it; a
        // lambda cannot assign a plain local, hence the one-element array.
        Intent[] next = {null};
        TestApp.idleUntil(10000, () -> (next[0] = Shadows.shadowOf(activity).getNextStartedActivity()) != null);
        // Still null if nothing was started by the time idleUntil returned; then only the
        // launcher's screen is recorded.
        if (next[0] != null) {
            show(Robolectric.buildActivity(
                    Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class), next[0]).setup().get());
        }
        StubServer.stop();
        // target/start already exists here because show, which runs at least once, creates it.
        Files.write(Paths.get("target/start/screens.txt"), texts.toString().getBytes(StandardCharsets.UTF_8));
        System.out.print(texts);
    }

    void show(Activity activity) throws Exception {
        ShadowLooper.idleMainLooper();
        View decor = activity.getWindow().getDecorView();
        // createBitmap throws when the width or height is 0, so the decor must already be laid
        // out.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start/" + activity.getClass().getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        texts.append("== ").append(activity.getClass().getName()).append(" (").append(png.getPath()).append(")\n");
        printTexts(decor);
    }

    void printTexts(View view) {
        // isShown is false when this view or any ancestor is not VISIBLE, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            // Depth first in child order, so texts come out in layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
