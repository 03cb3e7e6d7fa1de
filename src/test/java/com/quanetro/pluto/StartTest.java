/*
 * Builds MainActivity through Robolectric's setup(), as on a first launch. It checks that the
 * toolbar shows the timelapse title, the main frame holds TimerSettingsFragment and the drawer is
 * closed. It then draws the whole window into a bitmap and saves it as a PNG. NATIVE graphics mode
 * makes Robolectric render actual pixels, so the image shows the laid-out screen.
 */
package com.quanetro.pluto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.core.view.GravityCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import app.fragments.TimerSettingsFragment;

/** Starts the app as the launcher does and saves the first screen (the README's start command). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void firstStartShowsTimelapsePageWithDrawerClosed() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        TextView title = activity.findViewById(R.id.toolbar_title);
        assertEquals(activity.getString(R.string.timelapseTitle), title.getText().toString());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_fragment_frame)
                instanceof TimerSettingsFragment);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));

        // The decor view has its size once setup() has run, so the bitmap matches the window.
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The "screenshot" system property chooses the output path, and target/main-screen.png is
        // the default. Missing parent directories are created.
        File out = new File(System.getProperty("screenshot", "target/main-screen.png"));
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the image.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot of the first screen: " + out.getAbsolutePath());
    }
}
