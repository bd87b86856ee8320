/*
 * Runs the whole app under Robolectric. It starts a ForumServer, points the config's ForumUrl at
 * it, opens MainActivity and lets the background loads settle. It then prints the visible text of
 * both cards and renders the window into a PNG.
 */
package com.wellaren;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.myanmar.online.sales.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.forum.account.ForumTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import forumserver.ForumServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start here: MainActivity under Robolectric against the forum server stand-in on a free port
 * (or -Dforum.port). Prints what the account screen shows and saves target/account-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Integer.getInteger yields 0 when -Dforum.port is not set.
        ForumServer server = new ForumServer(Integer.getInteger("forum.port", 0));
        ((ApplicationContext) RuntimeEnvironment.getApplication()).configManager.config.ForumUrl = server.url();
        // The URL is replaced before setup() because creating the activity starts the first load,
        // which reads ForumUrl.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // Settle calls alternate with real sleeps, about a second in all, so that background
        // requests can answer and their results reach the main thread.
        for (int i = 0; i < 20; i++) {
            ForumTestBase.settle();
            Thread.sleep(50);
        }
        System.out.println("Forum server stand-in at " + server.url());
        print(activity.findViewById(R.id.card_account), "");
        print(activity.findViewById(R.id.card_forum), "");
        View window = activity.getWindow().getDecorView();
        // Sized from the laid-out decor view, so the PNG matches the screen that Robolectric
        // measured.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // Fresco fades an image in from its first draw on.
        window.draw(new Canvas(bitmap));
        // Advancing the main looper by a second lets the fade finish, so the second draw shows the
        // images in full.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        window.draw(new Canvas(bitmap));
        // The target directory must already exist in the working directory, or FileOutputStream
        // throws.
        try (FileOutputStream out = new FileOutputStream(new File("target/account-screen.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/account-screen.png");
        server.stop();
    }

    /**
     * Walks the view tree depth first and prints each visible, non-empty TextView. Everything
     * below either card is indented two more spaces, so each card's rows appear under it.
     */
    private static void print(View view, String indent) {
        // isShown also checks every ancestor, so text inside a GONE row is skipped.
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0)
            System.out.println(indent + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), view.getId() == R.id.card_account || view.getId() == R.id.card_forum ? indent + "  " : indent);
    }
}
