/*
 * Shared Robolectric setup for the forum screen tests. Before each test a ForumServer listens on a
 * free local port and the app config's ForumUrl points at it; after each test the last server
 * installed is stopped. Tests replace the server through serve(), open screens with Robolectric
 * and call settle() so background loads have posted their results before asserting. The view
 * helpers read a card as text rows and click a row by that text. The reflection helpers compare a
 * screen fragment's loadTask to tell whether a new load started.
 */
package com.wellaren.forum.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.myanmar.online.sales.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.task.AsyncLoadTask;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import forumserver.ForumServer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

/** Starts the forum server stand-in on a free port, with the app's config pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class ForumTestBase {
    protected ApplicationContext app;
    protected ForumServer server;

    @Before
    public void startServer() throws Exception {
        // The Robolectric application is the app's own ApplicationContext, whose configManager and
        // services the tests read and change.
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
        // Android before 7 and from 9 on refuse an activity started outside an activity without a new task.
        app.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.P;
        // Port 0 lets the system pick a free port; serve() writes the resulting URL into the
        // config.
        serve(new ForumServer(0));
    }

    @After
    public void stopServer() {
        // Stops whichever server serve() installed last; earlier ones were stopped when they were
        // replaced.
        server.stop();
    }

    protected void serve(ForumServer forumServer) {
        // The replaced server is stopped before its reference is dropped, so it no longer listens;
        // server is null only on a test's first call.
        if (server != null)
            server.stop();
        server = forumServer;
        app.configManager.config.ForumUrl = server.url();
    }

    /** Runs the main looper until every background load started so far has delivered its result. */
    public static void settle() throws InterruptedException {
        // Runs main-thread work already queued, which may start further background loads before
        // the marker does.
        shadowOf(Looper.getMainLooper()).idle();
        // A do-nothing task started after those loads; its FINISHED status is what the loop waits
        // for.
        AsyncLoadTask marker = new AsyncLoadTask() {
            protected void onPreExecute() { }
            protected Object doInBackground() { return null; }
            protected void onPostExecute(Object result) { }
            protected void onCancelled() { }
        }.execute();
        // Polls every 5 ms, idling the looper each time so finished loads can deliver their
        // results. After 1000 rounds, about 5 seconds, it gives up without failing.
        for (int i = 0; i < 1000 && marker.status != AsyncLoadTask.Status.FINISHED; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Advances the main looper's clock by one second, so work posted with a delay of up to a
        // second also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    protected static MainActivity openMain() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return main;
    }

    /** Signs in through the sign-in screen as a user does; returns that screen. */
    protected static ForumSignInActivity signIn(String userName, String password) throws InterruptedException {
        Intent intent = new Intent().putExtra("ARG_MODULE_ID", 1L);
        ForumSignInActivity screen = Robolectric.buildActivity(ForumSignInActivity.class, intent).setup().get();
        ((EditText) screen.findViewById(R.id.user_name)).setText(userName);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        // The click starts the sign-in request, and settle() lets it be answered before this
        // returns.
        screen.findViewById(R.id.sign_in_button).performClick();
        settle();
        return screen;
    }

    /** The card's header title, then each row's label, with "=value" where the row shows one. */
    protected static List<String> rows(Activity activity, int cardId) {
        // Child 0 is the header layout and each later child is one row.
        ViewGroup card = activity.findViewById(cardId);
        List<String> rows = new ArrayList<String>();
        rows.add(((TextView) card.getChildAt(0).findViewById(R.id.card_header_title)).getText().toString());
        for (int i = 1; i < card.getChildCount(); i++) {
            // A row with an empty value gives its label alone; otherwise it gives label=value, as
            // in Threads=3.
            TextView value = card.getChildAt(i).findViewById(R.id.row_value);
            rows.add(((TextView) card.getChildAt(i).findViewById(R.id.row_label)).getText()
                    + (value.length() == 0 ? "" : "=" + value.getText()));
        }
        return rows;
    }

    protected static void click(Activity activity, int cardId, String label) {
        ViewGroup card = activity.findViewById(cardId);
        // rows() lists the header at index 0 just as the card holds it as child 0, so a label's
        // index is also its child index. A missing label gives -1, getChildAt returns null and
        // performClick throws a NullPointerException.
        int row = rows(activity, cardId).indexOf(label);
        card.getChildAt(row).performClick();
    }

    /** The next screen started: the given one, for module 1. */
    protected Intent assertOpened(Class<?> screen) {
        // Takes the next activity started from the application, so each call consumes one start;
        // with none started the intent is null and getComponent() throws.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(1L, intent.getLongExtra("ARG_MODULE_ID", 0));
        return intent;
    }

    protected static Fragment screen(FragmentActivity activity) {
        // The screen's fragment is looked up in the activity's content container.
        return activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Another request code leaves the screen's load as it is; 111 starts a new one. */
    protected static void assertReloadsOnlyOnResult111(FragmentActivity activity) throws Exception {
        // Reads the fragment's private loadTask before and after each result: request code 5 must
        // leave the same object, and 111 must replace it.
        Object task = field(screen(activity), "loadTask");
        screen(activity).onActivityResult(5, Activity.RESULT_OK, null);
        assertSame(task, field(screen(activity), "loadTask"));
        screen(activity).onActivityResult(111, Activity.RESULT_OK, null);
        assertNotSame(task, field(screen(activity), "loadTask"));
    }

    protected static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the runtime class itself, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
