/*
 * Checks MainActivity's account screen against the test server from ForumTestBase. It covers which
 * rows the account and forum cards show for guests, members and each server setting, and which
 * screens those rows start. It also covers the sign-in and sign-out round trips through the
 * service, the CredentialStore and the server, and the menu's search and refresh items. Each test
 * changes the server's settings, the config or the service first and then opens a new
 * MainActivity, so the screen loads with that state.
 */
package com.wellaren.forum.account;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.myanmar.online.sales.R;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.data.forum.ForumAccountInfo;
import com.wellaren.service.ForumAccountService;

import it.gmariotti.cardslib.library.view.CardViewNative;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ForumAccountFragmentTest extends ForumTestBase {
    /**
     * Rows of the account card for a guest under the default settings, in display order.
     */
    private static final List<String> GUEST = Arrays.asList("Account", "Sign in", "Sign up");
    /**
     * Rows after signing in as aung: the user name heads the card, followed by the member-only
     * actions.
     */
    private static final List<String> MEMBER = Arrays.asList("aung", "Messages", "Conversations", "Profile", "Sign out");

    /**
     * getAccount caches one instance per module, so this is the same account that the screen and
     * the service update.
     */
    private ForumAccountInfo account() {
        return app.forumAccountService.getAccount(1);
    }

    /**
     * Edits the server's forum settings object, so the change reaches the app through the next
     * config load; tests call it before opening the screen.
     */
    private void setting(String name, String value) throws Exception {
        server.forum.getJSONObject("settings").put(name, value);
    }

    @Test
    public void opensLightWithBothCardsFilledFromTheServer() throws Exception {
        MainActivity main = openMain();
        assertEquals(View.VISIBLE, main.findViewById(R.id.card_account).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.progress).getVisibility());
        // Guests see Sign up here because the default server settings allow it; turning
        // allowSignUp off removes the row.
        assertEquals(GUEST, rows(main, R.id.card_account));
        assertEquals(Arrays.asList("Forum", "People", "Statistics"), rows(main, R.id.card_forum));
        // The default config selects the light layouts, so the card title uses the light colour.
        assertEquals(app.getResources().getColor(R.color.theme_light_title),
                ((TextView) main.findViewById(R.id.card_header_title)).getCurrentTextColor());
    }

    @Test
    public void darkThemeExactlyPicksTheDarkLayouts() throws Exception {
        // Only the exact upper-case value selects the dark layouts. The lower-case "dark" below
        // falls back to light, so the comparison is case-sensitive.
        app.configManager.config.PrimaryBgColor = "DARK";
        TextView title = openMain().findViewById(R.id.card_header_title);
        assertEquals(app.getResources().getColor(R.color.theme_dark_title), title.getCurrentTextColor());
        app.configManager.config.PrimaryBgColor = "dark";
        title = openMain().findViewById(R.id.card_header_title);
        assertEquals(app.getResources().getColor(R.color.theme_light_title), title.getCurrentTextColor());
    }

    @Test
    public void storedCredentialsSignInOnlyWhenTheServiceHasNone() throws Exception {
        // Signing in stores aung's credentials. A new service then holds no credentials in memory,
        // so the screen must sign in with the stored pair.
        signIn("aung", "mingalaba");
        app.forumAccountService = new ForumAccountService(app.configManager); // the app starts anew
        assertEquals(MEMBER, rows(openMain(), R.id.card_account));
        // The server's signed-in set shows that the stored hash was really sent at login.
        assertTrue(server.signedIn.contains("aung"));

        app.forumAccountService = new ForumAccountService(app.configManager);
        // When the service already holds a pair, the screen uses it instead of the stored one. So
        // this refused pair leaves a guest even though aung's credentials are still stored.
        app.forumAccountService.setCredentials("thiri", "not her hash");
        assertEquals(GUEST, rows(openMain(), R.id.card_account));
    }

    @Test
    public void accountRowsByState() throws Exception {
        // With sign-up, messages and conversations all off, every row tied to them disappears, for
        // guests and members alike.
        setting("allowSignUp", "0");
        setting("messageEnabled", "0");
        setting("conversationEnabled", "0");
        assertEquals(Arrays.asList("Account", "Sign in"), rows(openMain(), R.id.card_account));
        signIn("aung", "mingalaba");
        assertEquals(Arrays.asList("aung", "Profile", "Sign out"), rows(openMain(), R.id.card_account));
    }

    @Test
    public void peopleNeedsTheConfigAVisibleListAndAGuestListOrASignIn() throws Exception {
        // People needs a loaded config, a member list that is not hidden, and either guest access
        // to the list or a signed-in user; each step below toggles one of these conditions.
        setting("guestMemberList", "0");
        assertEquals(Arrays.asList("Forum", "Statistics"), rows(openMain(), R.id.card_forum));
        signIn("aung", "mingalaba");
        assertEquals(Arrays.asList("Forum", "People", "Statistics"), rows(openMain(), R.id.card_forum));
        // Set on the cached account rather than on the server, which shows that the check reads
        // the account's config.
        account().forumConfig.memberListHidden = "1";
        assertEquals(Arrays.asList("Forum", "Statistics"), rows(openMain(), R.id.card_forum));
    }

    @Test
    public void withoutTheServerOnlySignInAndStatisticsShow() throws Exception {
        // With the server stopped, both the config load and the user load fail. Every row that
        // depends on the config is off, leaving only Sign in and Statistics.
        server.stop();
        MainActivity main = openMain();
        assertEquals(Arrays.asList("Account", "Sign in"), rows(main, R.id.card_account));
        assertEquals(Arrays.asList("Forum", "Statistics"), rows(main, R.id.card_forum));
    }

    @Test
    public void guestRowsOpenTheirScreens() throws Exception {
        MainActivity main = openMain();
        click(main, R.id.card_account, "Sign in");
        assertOpened(ForumSignInActivity.class);
        // getNextStartedActivityForResult consumes the recorded start, so each check sees only the
        // latest click. Sign in uses request code 3, the code MainActivity reloads on, and Sign up
        // uses 7.
        assertEquals(3, shadowOf(main).getNextStartedActivityForResult().requestCode);
        click(main, R.id.card_account, "Sign up");
        assertOpened(ForumSignUpActivity.class);
        assertEquals(7, shadowOf(main).getNextStartedActivityForResult().requestCode);
        click(main, R.id.card_forum, "People");
        assertOpened(ForumPeopleActivity.class);
        click(main, R.id.card_forum, "Statistics");
        assertOpened(ForumStatisticsActivity.class);
    }

    @Test
    public void memberRowsOpenTheirScreens() throws Exception {
        signIn("aung", "mingalaba");
        MainActivity main = openMain();
        click(main, R.id.card_account, "Messages");
        assertOpened(ForumMessageActivity.class);
        click(main, R.id.card_account, "Conversations");
        assertOpened(ForumConversationActivity.class);
        click(main, R.id.card_account, "Profile");
        Intent profile = assertOpened(ForumProfileActivity.class);
        // The profile row passes the signed-in user's name and id from the login answer, here id
        // 1.
        assertEquals("aung", profile.getStringExtra("ARG_USER_NAME"));
        assertEquals(1L, profile.getLongExtra("ARG_USER_ID", 0));
    }

    @Test
    public void signInStoresTheCredentialsAndTheAccountScreenRefreshes() throws Exception {
        MainActivity main = openMain();
        click(main, R.id.card_account, "Sign in");
        // The intent is taken before signing in, so that the result can later be fed back to main
        // as if the sign-in screen had returned it.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        ForumSignInActivity screen = signIn("aung", "mingalaba");
        assertTrue(screen.isFinishing());
        assertEquals(RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("aung", app.credentialStore.getUserName(account()));
        // RESULT_OK for request 3 makes MainActivity refresh, and settle lets the reload finish
        // before the member rows are checked.
        shadowOf(main).receiveResult(intent, RESULT_OK, null);
        settle();
        assertEquals(MEMBER, rows(main, R.id.card_account));
    }

    @Test
    public void refusedSignInToastsTheServerMessageAndStoresNothing() throws Exception {
        ForumSignInActivity screen = signIn("aung", "wrong");
        // A refused login keeps the screen open, rolls back the service's credentials and leaves
        // the store empty for this module.
        assertFalse(screen.isFinishing());
        assertEquals("Wrong user name or password", ShadowToast.getTextOfLatestToast());
        assertFalse(app.forumAccountService.hasCredentials());
        assertNull(app.credentialStore.getUserName(account()));
    }

    @Test
    public void signOutNoOnlyClosesAndYesSignsOutEverywhere() throws Exception {
        signIn("aung", "mingalaba");
        MainActivity main = openMain();
        click(main, R.id.card_account, "Sign out");
        // Sign out asks for confirmation first; the negative button only closes the dialog and
        // keeps the user signed in, both on screen and in the store.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals(MEMBER, rows(main, R.id.card_account));
        assertEquals("aung", app.credentialStore.getUserName(account()));

        click(main, R.id.card_account, "Sign out");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming returns the card to guest rows and clears the stored password, the service's
        // user name and the server's set of signed-in users.
        settle();
        assertEquals(GUEST, rows(main, R.id.card_account));
        assertNull(app.credentialStore.getPassword(account()));
        assertNull(app.forumAccountService.userName);
        assertTrue(server.signedIn.isEmpty());
    }

    @Test
    public void searchShowsForGuestsWhenAllowedAndSubmitOpensTheSearch() throws Exception {
        openMain();
        Menu menu = shadowOf(openMain()).getOptionsMenu();
        MenuItem search = menu.findItem(R.id.menu_search);
        assertTrue(search.isVisible());
        // The white icon variant is chosen for the default action bar colour.
        assertEquals(R.drawable.ic_search_white_24dp, shadowOf(search.getIcon()).getCreatedFromResId());
        ((SearchView) search.getActionView()).setQuery("phone", true);
        // Submitting the query starts ForumSearchActivity with the text in ARG_SEARCH_QUERY.
        assertEquals("phone", assertOpened(ForumSearchActivity.class).getStringExtra("ARG_SEARCH_QUERY"));
    }

    @Test
    public void searchHidesForGuestsUnlessAllowedOrSignedIn() throws Exception {
        // With guest search off, only a signed-in user sees the search item.
        setting("guestSearch", "0");
        openMain();
        assertFalse(shadowOf(openMain()).getOptionsMenu().findItem(R.id.menu_search).isVisible());
        signIn("aung", "mingalaba");
        assertTrue(shadowOf(openMain()).getOptionsMenu().findItem(R.id.menu_search).isVisible());
    }

    @Test
    public void menuIconsFollowTheActionBarContrast() throws Exception {
        openMain();
        // #FFEB3B has a brightness of 220 by getContrastColor, not below 128, so the menu switches
        // to the black icon variants.
        app.configManager.config.ActionBarBgColor = "#FFEB3B";
        MenuItem refresh = shadowOf(openMain()).getOptionsMenu().findItem(R.id.menu_refresh);
        assertEquals(R.drawable.ic_refresh_black_24dp, shadowOf(refresh.getIcon()).getCreatedFromResId());
        // A colour that Color.parseColor rejects leaves the refresh item without an icon and
        // writes an ErrorLogger entry. The log is cleared first, so only this opening's error
        // counts.
        app.configManager.config.ActionBarBgColor = "blue-ish";
        ShadowLog.clear();
        refresh = shadowOf(openMain()).getOptionsMenu().findItem(R.id.menu_refresh);
        assertNull(refresh.getIcon());
        assertFalse(ShadowLog.getLogsForTag("ErrorLogger").isEmpty());
    }

    @Test
    public void refreshReloadsOnlyOnceTheLastLoadFinished() throws Exception {
        MainActivity main = openMain();
        Object card = ((CardViewNative) main.findViewById(R.id.card_account)).getCard();
        // A second refresh while the first load runs keeps the same loadTask, read by reflection,
        // so no second load starts alongside it.
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        Object running = field(screen(main), "loadTask");
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        assertSame(running, field(screen(main), "loadTask"));
        settle();
        // A new Card object shows that the finished reload rebuilt the account card.
        assertNotSame(card, ((CardViewNative) main.findViewById(R.id.card_account)).getCard());
    }

    @Test
    public void result111Reloads() throws Exception {
        // The check that result code 111 alone triggers a reload lives in ForumTestBase and runs
        // here against a fresh MainActivity.
        assertReloadsOnlyOnResult111(openMain());
    }
}
