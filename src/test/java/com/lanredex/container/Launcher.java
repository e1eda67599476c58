/*
 * Starts the app the way the home screen would: it asks the package manager for this package's
 * launcher intent, loads the activity class it names and builds it through create, start, resume
 * and visible. It then renders the window's root view into a bitmap, saves it as a PNG and prints,
 * depth first, the text of each shown, non-empty TextView, giving a picture and a text dump of the
 * first screen.
 */
package com.lanredex.container;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start: does the Android launcher's part under Robolectric. It launches the activity that the launcher
 * intent of this app names, draws its window to target/screen.png and prints the texts of the shown
 * TextViews. Run it with {@code mvn -q test -Dtest=Launcher}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Going through the launch intent rather than naming MainActivity directly also checks
        // which activity the manifest marks as the launcher entry.
        Class<?> activityClass = Class.forName(launchIntent.getComponent().getClassName());
        View root = Robolectric.buildActivity(activityClass.asSubclass(android.app.Activity.class), launchIntent)
                .setup().get().getWindow().getDecorView();

        // NATIVE graphics mode makes draw paint real pixels; the view's width and height come from
        // the layout pass that setup ran.
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(screen));
        // The path is relative to the working directory, and FileOutputStream throws when the
        // target folder is missing.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        printTexts(root);
    }

    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
