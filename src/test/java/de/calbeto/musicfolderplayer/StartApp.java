/*
 * Drives a full app start under Robolectric: FolderBrowser is bound to a real PlayerService
 * instance, the main looper is run until the background folder work has been posted, then the
 * visible list rows are printed and the window is drawn into a PNG.
 */
package de.calbeto.musicfolderplayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start (README "Start"): runs the app on the music folder given as -Dmusic=..., prints the
 * rows the screen shows (in the flat view with -DviewMode2=flat) and saves a screenshot to
 * target/start-screenshot.png. Left out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Without -Dmusic, getProperty returns null and new File throws NullPointerException.
        File music = new File(System.getProperty("music")).getAbsoluteFile();
        System.out.println("Music folder: " + music);
        LibraryTestSupport.reset();
        // Without -DviewMode2, the explorer view is used.
        LibraryTestSupport.preferences(music).putString("viewMode2", System.getProperty("viewMode2", "explorer")).commit();
        Application app = RuntimeEnvironment.getApplication();
        PlayerService service = Robolectric.buildService(PlayerService.class).create().get();
        // Robolectric does not start services on bind, so the activity's bindService gets this
        // binder for the PlayerService component.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), service.onBind(null));
        FolderBrowser browser = Robolectric.buildActivity(FolderBrowser.class).setup().get();
        // the folder details come in on AppState's threads
        for (int i = 0; i < 40; i++) {
            // Forty rounds of 50 ms give the threads about two seconds; each idle runs whatever
            // they have posted to the main looper so far.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        RecyclerView list = browser.findViewById(R.id.browser_list);
        // getChildCount counts only the rows laid out on screen, so rows below the visible area
        // are not printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Each row must have both text views, or findViewById returns null and getText throws.
            System.out.println("Row " + i + ": " + ((TextView) row.findViewById(R.id.title_item_folder_text)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.subtitle_item_folder_text)).getText());
        }
        View decor = browser.getWindow().getDecorView();
        // createBitmap throws if the decor view has not been laid out and its width or height is
        // 0; the NATIVE graphics mode makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws
        // FileNotFoundException if target does not exist.
        File png = new File("target/start-screenshot.png").getAbsoluteFile();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }
}
