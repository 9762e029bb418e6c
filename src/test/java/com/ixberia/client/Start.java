/*
 * Opens the app from its launcher screen and presses skip. It then builds whichever activity the
 * splash started, waiting for its class from the intent. Three seconds of real time pass with the
 * main looper running so that server replies can fill that screen. Each screen is captured by
 * show, which lays out the window's decor view at display size and draws it into a bitmap written
 * as target/<name>.png. show then prints the text of every visible TextView, depth first.
 */
package com.ixberia.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixberia.client.ui.activity.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts the stub server, opens the app from its launcher screen,
 * skips to the main screen, prints the texts on each screen and renders them to target/*.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends ServerTestBase {

    @Test
    public void start() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        show("splash", splash);
        splash.findViewById(R.id.tv_top).performClick();
        Intent next = shadowOf(splash).getNextStartedActivity();
        // The class comes from the started intent, not a fixed name, so this follows wherever the
        // splash leads. A class that is not an Activity makes asSubclass throw ClassCastException.
        Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        final long shown = System.currentTimeMillis() + 3000;
        // A time-based condition turns waitFor into a fixed three-second run of the looper. It
        // cannot time out, because its deadline is ten seconds.
        waitFor(() -> System.currentTimeMillis() > shown);
        show("main", main);
    }

    private static void show(String name, Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        // Measuring exactly at the screen size and laying out before draw gives the view real
        // bounds, which sizes the drawing to the full screen.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The class's NATIVE graphics mode is what makes this draw real pixels into the bitmap.
        root.draw(new Canvas(bitmap));
        File file = new File("target/" + name + ".png");
        // mkdirs creates the target folder on a first run.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + file.getPath() + ")");
        printTexts(root);
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is hidden, so a hidden group is skipped
        // whole.
        if (!view.isShown()) {
            return;
        }
        // Subclasses such as Button and EditText are printed too, while empty texts are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
