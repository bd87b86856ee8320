/*
 * Checks the forum statistics screen end to end against a local ForumServer. Each test may first
 * swap in a server whose statistics() answer is fixed, then opens the screen for module 1 and
 * waits for its background load with settle(). It then reads the statistics card through rows().
 * Counts that are not overridden are computed by the server from its forum data and its sign-ins,
 * so signing in raises the online count. Error answers, a stopped server, the options-menu refresh
 * and activity results are driven through the same screen, with toasts read from ShadowToast.
 */
package com.wellaren.forum.account;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;

import com.myanmar.online.sales.R;
import com.wellaren.activity.forum.ForumStatisticsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import forumserver.ForumServer;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

public class ForumStatisticsFragmentTest extends ForumTestBase {

    /**
     * Builds and sets up the activity with module id 1 as ARG_MODULE_ID, then settles so the first
     * statistics load has delivered before the caller asserts.
     */
    private static ForumStatisticsActivity open() throws InterruptedException {
        Intent intent = new Intent().putExtra("ARG_MODULE_ID", 1L);
        ForumStatisticsActivity activity = Robolectric.buildActivity(ForumStatisticsActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    /** Serves the given statistics answer, or the error when the answer is null. */
    private void serveStatistics(final String answer, final ForumServer.ForumError error) throws Exception {
        // The subclass overrides only statistics(), so config, login and logout still come from
        // the forum data; serve() stops the previous server and points the app at this one.
        serve(new ForumServer(0) {
            @Override
            protected JSONObject statistics() throws org.json.JSONException, ForumError {
                // With a null answer the given error is thrown, so the server answers with that
                // error's status and a body holding its message.
                if (answer == null)
                    throw error;
                // org.json parses leniently, which is why the tests can write keys without quotes.
                return new JSONObject(answer);
            }
        });
    }

    /**
     * Asserts the failure layout: the empty view shown, the stats card gone, and the latest toast
     * equal to toast, where null means no toast was shown.
     */
    private static void assertEmpty(ForumStatisticsActivity activity, String toast) {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.card_statistics_stats).getVisibility());
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void opensWithTheConfigAndTheCountsTheServerComputed() throws Exception {
        // Signing in adds one name to the server's signed-in set, so Online is that member plus
        // the 4 guests: 1 + 4 = 5.
        signIn("aung", "mingalaba");
        ForumStatisticsActivity activity = open();
        assertEquals(Arrays.asList("Statistics", "Threads=3", "Posts=6", "Members=3", "Active members=2", "Online=5",
                "Guests online=4"), rows(activity, R.id.card_statistics_stats));
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        // After this flow the account for module 1 holds a forum config.
        assertNotNull(app.forumAccountService.getAccount(1).forumConfig);
    }

    @Test
    public void rowsKeepTheirOrderGroupAndShortenLongValuesAndSkipNullCounts() throws Exception {
        // 1234567 shows grouped as 1,234,567. The 20-character -100,000,000,000,000 is kept whole,
        // while the 21-character 1,000,000,000,000,000 is cut to its first 19 characters plus
        // "...". The null totalOnline and the absent activeMembers give no row, but 0 still gives
        // one.
        serveStatistics("{totalThreads: 1234567, totalPosts: -100000000000000, totalMembers: 1000000000000000,"
                + " totalOnline: null, guestOnline: 0}", null);
        assertEquals(Arrays.asList("Statistics", "Threads=1,234,567", "Posts=-100,000,000,000,000",
                "Members=1,000,000,000,000,0...", "Guests online=0"), rows(open(), R.id.card_statistics_stats));
    }

    @Test
    public void failureShowsTheEmptyViewAndToastsTheServerMessage() throws Exception {
        // The thrown error makes the server answer 503 with its text under message, and that text
        // is what the screen toasts.
        serveStatistics(null, new ForumServer.ForumError(503, "Statistics are resting"));
        assertEmpty(open(), "Statistics are resting");
    }

    @Test
    public void noCountsOrNoServerShowTheEmptyViewWithoutAToast() throws Exception {
        // An empty object has no counts at all, which the screen treats like a failure but without
        // a message to toast.
        serveStatistics("{}", null);
        assertEmpty(open(), null);
        // After stop() the config still points at the closed port, so the load cannot connect.
        server.stop();
        assertEmpty(open(), null);
    }

    @Test
    public void rowClickToastsTheFullValue() throws Exception {
        serveStatistics("{totalMembers: 1000000000000000}", null);
        ForumStatisticsActivity activity = open();
        // The row is found by its shortened text, as rows() reports it.
        click(activity, R.id.card_statistics_stats, "Members=1,000,000,000,000,0...");
        // The toast carries the whole grouped value, not the cut one.
        assertEquals("1,000,000,000,000,000", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshIconFollowsTheActionBarContrast() throws Exception {
        // With the config's action-bar colour as set up, the white refresh icon is chosen.
        MenuItem refresh = shadowOf(open()).getOptionsMenu().findItem(R.id.menu_refresh);
        assertEquals(R.drawable.ic_refresh_white_24dp, shadowOf(refresh.getIcon()).getCreatedFromResId());
        // A white action bar switches the refresh icon to the black one.
        app.configManager.config.ActionBarBgColor = "#FFFFFF";
        refresh = shadowOf(open()).getOptionsMenu().findItem(R.id.menu_refresh);
        assertEquals(R.drawable.ic_refresh_black_24dp, shadowOf(refresh.getIcon()).getCreatedFromResId());
        // A colour string of five hex digits leaves the refresh item with no icon at all.
        app.configManager.config.ActionBarBgColor = "#12345";
        assertNull(shadowOf(open()).getOptionsMenu().findItem(R.id.menu_refresh).getIcon());
    }

    @Test
    public void refreshReloadsOnlyOnceTheLastLoadFinished() throws Exception {
        ForumStatisticsActivity activity = open();
        // Changing the server's forum data makes the next statistics answer report 9 guests.
        server.forum.put("guestsOnline", 9);
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // No settle runs between the two clicks, so the first load is still the one held in
        // loadTask when the second click comes.
        Object running = field(screen(activity), "loadTask");
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        assertSame(running, field(screen(activity), "loadTask"));
        settle();
        // Index 6 because the header title is 0 and Guests online follows Threads, Posts, Members,
        // Active members and Online.
        assertEquals("Guests online=9", rows(activity, R.id.card_statistics_stats).get(6));
    }

    @Test
    public void result111Reloads() throws Exception {
        assertReloadsOnlyOnResult111(open());
    }
}
