/*
 * Runs as a JUnit test only to boot CounterActivity under Robolectric. Native graphics mode lets
 * the real layout be measured and drawn into a bitmap. After setup it prints the latest toast,
 * then walks the window's view tree depth-first, printing each visible text. Finally it draws the
 * decor view into a bitmap of the same size.
 */
package de.seldania.cashcounter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.seldania.cashcounter.app.CounterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric, the Android host here: launches the manifest's launcher
 * activity, prints the texts that its screen shows and saves a screenshot to target/counter.png.
 * Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        CounterActivity activity = Robolectric.buildActivity(CounterActivity.class).setup().get();
        System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        View screen = activity.getWindow().getDecorView();
        print(screen);
        // The view has a size here because setup ran through resume and layout; a zero width or
        // height would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Relative path, so target resolves against the working directory and must already exist,
        // or the stream cannot be opened.
        try (FileOutputStream out = new FileOutputStream("target/counter.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/counter.png");
    }

    private static void print(View view) {
        // An invisible or gone view is skipped together with all its children, so the output lists
        // only what the screen shows.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Only an empty text on a view with an id falls back to the id's resource entry name,
            // such as usd_1dollar.
            if (text.length() == 0 && view.getId() != View.NO_ID) {
                // a unit button in the image-only style shows its value in its image
                text = view.getResources().getResourceEntryName(view.getId());
            }
            if (text.length() > 0) {
                System.out.println(view.getClass().getSimpleName() + ": " + text);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
