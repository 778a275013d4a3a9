/*
 * Starts MainNavigationDrawerActivity through Robolectric with native graphics and reports what it
 * shows. It names the fragment in the container and, for the web fragment, the URL it last loaded.
 * It then prints every visible non-empty text in the view tree and draws the decor view into a
 * PNG. main runs the same test through JUnitCore and turns its result into the exit code.
 */
package de.elbevia.picapport.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import de.elbevia.picapport.mobile.fragments.picapportweb.PicApportWebFragment;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android would, from its manifest, prints what the screen shows and saves a PNG
 * of it to target/screen.png. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    public static void main(String[] args) {
        // Exit code 0 only when the test passed, 1 otherwise, so a script can check it.
        System.exit(JUnitCore.runClasses(StartApp.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        MainNavigationDrawerActivity activity = Robolectric.buildActivity(MainNavigationDrawerActivity.class).setup().get();
        // Flushes fragment transactions that setup posted to the main looper, so the container is
        // filled before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        System.out.println("Container: " + (shown == null ? "empty" : shown.getClass().getSimpleName()));
        // instanceof is false for null, so an empty container skips this.
        if (shown instanceof PicApportWebFragment) {
            WebView webView = ((PicApportWebFragment) shown).mWebView;
            System.out.println("Web page: " + shadowOf(webView).getLastLoadedUrl());
        }
        System.out.println("Texts shown:");
        printTexts(activity.getWindow().getDecorView());

        View screen = activity.getWindow().getDecorView();
        // The decor view must already be laid out: a width or height of 0 makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and target must already exist; PNG is
        // lossless, so the quality of 100 has no effect.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/screen.png");
    }

    private static void printTexts(View view) {
        // isShown is false when this view or any ancestor is not visible, so a hidden subtree is
        // skipped as a whole.
        if (!view.isShown()) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their labels print as well.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
