/*
 * Shows a forum account screen for one module as two cards: one with account actions and one with
 * forum actions. onActivityCreated reads the module id, takes the account from the forum account
 * service, hides both cards and starts LoadAccountTask. That task loads the forum config and the
 * user in the background when they are missing, restoring stored credentials first if needed. Its
 * onPostExecute builds fresh cards from the account's current state, shows them and fades out the
 * progress bar. Tapping a card item opens a forum activity with ARG_MODULE_ID. The options menu
 * offers a search box that opens a search activity, and a refresh that reruns the load.
 */
package com.wellaren.forum.account;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSettingsActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.forum.ForumAccountInfo;
import com.wellaren.fragment.BaseFragment;
import com.wellaren.service.ForumAccountService;
import com.wellaren.task.AsyncLoadTask;
import com.wellaren.util.ColorUtils;
import com.wellaren.util.ErrorLogger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.myanmar.online.sales.R;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

public final class ForumAccountFragment extends BaseFragment implements SearchView.OnCloseListener, SearchView.OnQueryTextListener  {
    /**
     * Cast from the activity's application context in onCreate. The inner cards and tasks use it
     * to reach the services, the credential store and the theme config.
     */
    protected ApplicationContext applicationContext;
    /**
     * Read from the fragment arguments in onActivityCreated. Every activity this fragment launches
     * gets it as ARG_MODULE_ID, and the service calls use it to pick the forum.
     */
    protected long moduleId;
    /**
     * Fetched once in onActivityCreated and never reassigned. The cards read forumConfig, user and
     * the permission checks from this same object after each load.
     */
    private ForumAccountInfo account;
    /**
     * Both card views stay GONE from onActivityCreated until the first load finishes. After that,
     * each finished load swaps in a new card.
     */
    private CardViewNative accountCard;
    private CardViewNative forumCard;
    /**
     * Holds the most recent load. The refresh handler checks its status so that two loads don't
     * run at once.
     */
    private LoadAccountTask loadTask;
    private SearchView searchView;
    /**
     * Stays null until onCreateOptionsMenu runs. onQueryTextSubmit collapses it after starting a
     * search.
     */
    protected MenuItem searchMenuItem = null;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment would never receive onCreateOptionsMenu, so neither
        // refresh nor search would appear.
        setHasOptionsMenu(true);
        // Assumes the application class is ApplicationContext; any other application class makes
        // this cast throw.
        applicationContext = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = null;

        // Only the exact value "DARK" selects the dark layout; every other value falls through to
        // the light layout. The same test picks the item layouts, the default avatar and the title
        // colours further down.
        if (applicationContext.configManager.config.PrimaryBgColor.equals("DARK"))
            v = inflater.inflate(R.layout.forum_account_dark, null);
        else
            v = inflater.inflate(R.layout.forum_account_light, null);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Bundle.getLong returns 0 when the key is absent, so a fragment created without this
        // argument runs with module id 0.
        this.moduleId = getArguments().getLong("ARG_MODULE_ID");
        // Must happen before the load task starts, because syncAccount and both cards dereference
        // this object.
        this.account = applicationContext.forumAccountService.getAccount(moduleId);

        // The cards are found through the activity rather than this fragment's own view, so the
        // fragment's layout must already be attached to the activity. The cards are hidden so that
        // nothing shows before the account data is loaded.
        accountCard = (CardViewNative) getActivity().findViewById(R.id.card_account);
        accountCard.setVisibility(View.GONE);
        forumCard = (CardViewNative) getActivity().findViewById(R.id.card_forum);
        forumCard.setVisibility(View.GONE);

        // The first load runs on every onActivityCreated, including after a configuration change
        // recreates the fragment.
        loadTask = new ForumAccountFragment.LoadAccountTask();
        loadTask.execute();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_browse_option_menu, menu);

        try {
            MenuItem refreshitem = menu.findItem(R.id.menu_refresh);
            searchMenuItem = menu.findItem(R.id.menu_search);
            // Search is offered only to signed-in users or where guests may search, and only when
            // the host is MainActivity. In every other case the item is hidden. The outer catch
            // logs any failure and leaves the menu as inflated.
            if ((account.isGuestSearchAllowed() || account.isSignedIn()) && (getActivity() instanceof MainActivity)) {
                //Handle search
                searchMenuItem.setVisible(true);
                searchView = (SearchView) searchMenuItem.getActionView();
                try {
                    searchView.setIconifiedByDefault(true);
                    searchView.setQueryHint(getString(R.string.search_hint));

                    // If the search service is unavailable, the searchable info is skipped but the
                    // listeners below are still attached. Submitting a query therefore still works
                    // through onQueryTextSubmit.
                    SearchManager searchManager = (SearchManager) applicationContext.getSystemService(Context.SEARCH_SERVICE);
                    if (searchManager != null) {
                        SearchableInfo info = searchManager.getSearchableInfo(getActivity().getComponentName());
                        searchView.setSearchableInfo(info);
                    }

                    searchView.setOnQueryTextListener(this);
                    searchView.setOnCloseListener(this);
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }

                // Picks icon colours that stand out from the configured action bar colour: a white
                // contrast colour gives white icons, anything else gives black. A colour string
                // that Color.parseColor cannot read throws, and the outer catch logs it. The icons
                // are recoloured only in this branch, where search is shown.
                if (ColorUtils.getContrastColor(Color.parseColor(applicationContext.configManager.config.ActionBarBgColor)) == Color.WHITE) {
                    refreshitem.setIcon(R.drawable.ic_refresh_white_24dp);
                    searchMenuItem.setIcon(R.drawable.ic_search_white_24dp);
                } else {
                    refreshitem.setIcon(R.drawable.ic_refresh_black_24dp);
                    searchMenuItem.setIcon(R.drawable.ic_search_black_24dp);
                }
            } else {
                searchMenuItem.setVisible(false);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the refresh item is handled here. Every item, refresh included, is then passed to
        // the superclass.
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // Reload only when no earlier load is still pending or running
                if (loadTask == null || loadTask.status == AsyncLoadTask.Status.FINISHED) {
                    loadTask = new ForumAccountFragment.LoadAccountTask();
                    loadTask.execute();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 111 triggers a reload. The result code and the returned data are not
        // checked, so a cancelled activity also causes a reload.
        if (requestCode == 111) {
            loadTask = new ForumAccountFragment.LoadAccountTask();
            loadTask.execute();
        }

    }

    @Override
    public boolean onClose() {
        // Returning false lets SearchView apply its default behaviour when closed, clearing and
        // iconifying the field.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // The query and module id go to the search activity. Returning true marks the submit as
        // handled, so SearchView does not launch its own searchable intent as well.
        Intent intent = new Intent(applicationContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        getActivity().startActivity(intent);
        // Collapses the search box so that it is closed when the user comes back from the search
        // screen.
        searchMenuItem.collapseActionView();
        return true;
    }


    @Override
    public boolean onQueryTextChange(String s) {
        // Returning false leaves SearchView's default handling of typed text, such as suggestions,
        // in place.
        return false;
    }

    /**
     * Loads missing account data off the main thread and then rebuilds both cards. onPostExecute
     * ignores the Boolean result, so the cards are rebuilt even after a failed sync, showing
     * whatever the account holds at that point.
     */
    private final class LoadAccountTask extends AsyncLoadTask {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Object doInBackground() {
            return syncAccount();
        }

        private Boolean syncAccount() {
            // Stays true unless a step throws. The first exception skips every remaining step and
            // is only logged.
            Boolean result = true;
            try {

                // The config is fetched only while absent, so a refresh after a successful load
                // does not fetch it again. ForumCard's People item and AccountCard's Sign up item
                // read from this config.
                if (account.forumConfig == null) {
                    applicationContext.forumAccountService.loadConfig(moduleId);
                }

                // The user is loaded only when none is held, for example on first open or after
                // sign out has cleared it. If the service has no credentials yet, the stored name
                // and password hash for this account are handed to it first, so that loadUser can
                // authenticate.
                if (account.user == null) {
                    if (!applicationContext.forumAccountService.hasCredentials()) {
                        String username = applicationContext.credentialStore.getUserName(account);
                        String passwordHash = applicationContext.credentialStore.getPassword(account);
                        applicationContext.forumAccountService.setCredentials(username, passwordHash);
                    }
                    applicationContext.forumAccountService.loadUser(moduleId);
                }

            } catch (Exception ex) {
                result = false;
                ErrorLogger.log(ex);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The fragment may have been detached while the background step ran. getString and
            // getActivity, which the cards and the fade-out use, need it to be attached.
            if (isAdded()) {
                // A new card is built on every load so that its header and children are recomputed
                // from the account's current state. setCard is used the first time; replaceCard is
                // used after that, when the view already holds a card.
                AccountCard card = new AccountCard(applicationContext);
                card.init();
                if (accountCard.getCard() == null) {
                    accountCard.setCard(card);
                } else {
                    accountCard.replaceCard(card);
                }
                accountCard.setVisibility(View.VISIBLE);


                ForumCard newForumCard = new ForumCard(applicationContext);
                newForumCard.init();
                if (forumCard.getCard() == null) {
                    forumCard.setCard(newForumCard);
                } else {
                    forumCard.replaceCard(newForumCard);
                }
                forumCard.setVisibility(View.VISIBLE);


                // The fade-out animation alone does not change the bar's visibility.
                // ProgressHideListener sets it to GONE when the animation ends, otherwise the bar
                // would reappear. A missing view skips the fade, and any exception is logged.
                try {
                    if (getView() != null) {
                        ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);
                        Animation hide = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                        hide.setAnimationListener(new ForumAccountFragment.ProgressHideListener(progress));
                        progress.startAnimation(hide);
                    }
                } catch (Exception ex) {
                    ErrorLogger.log(ex);
                }
            }
        }

        @Override
        protected void onCancelled() {
            try {
                // Shows the progress bar again when a load is cancelled. If the view is already
                // gone, getView returns null and the resulting exception is only logged.
                ProgressBar progress = (ProgressBar) getView().findViewById(R.id.progress);
                progress.setVisibility(View.VISIBLE);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

    }

    /**
     * Finishes the progress bar's fade-out started in LoadAccountTask by removing the bar from the
     * layout.
     */
    final class ProgressHideListener implements Animation.AnimationListener {
        private ProgressBar progressBar;

        public ProgressHideListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        public final void onAnimationStart(Animation animation) {
        }

        public final void onAnimationRepeat(Animation animation) {
        }

        public final void onAnimationEnd(Animation animation) {
            // GONE rather than INVISIBLE, so the bar no longer takes up space above the cards.
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Card whose header names the signed-in user and whose rows depend on sign-in state and
     * account permissions. Each row carries an action string that AccountCardItem's click listener
     * dispatches on.
     */
    public final class AccountCard extends CardWithList {
        private List<ListObject> items;

        public AccountCard(Context context) {
            super(context);
        }

        @Override
        protected CardHeader initCardHeader() {
            AccountCard.AccountCardHeader header = new AccountCard.AccountCardHeader(mContext);
            // The user name and avatar are used only when signed in with a non-empty name;
            // otherwise the header reads "account" and avatarUrl stays null, which selects the
            // default avatar. This check reads account.user, so being signed in is assumed to
            // imply a loaded user.
            if (account.isSignedIn() && !TextUtils.isEmpty(account.user.userName)) {
                header.mTitle = account.user.userName;
                header.avatarUrl = account.user.avatarUrl;
            } else
                header.mTitle = getString(R.string.account);

            return header;
        }

        @Override
        protected void initCard() {
            setClickable(false);
        }

        @Override
        protected List<ListObject> initChildren() {
            // Rows are added in a fixed order. Signed out: Sign in, then Sign up if allowed.
            // Signed in: Messages and Conversations if enabled, then Profile and Sign out. For
            // example, a signed-in user with messages enabled and conversations disabled gets
            // Messages, Profile and Sign out.
            items = new ArrayList<ListObject>();

            if (!account.isSignedIn()) {

                AccountCard.AccountCardItem itemSignIn = new AccountCard.AccountCardItem(this);
                itemSignIn.title = getString(R.string.sign_in);
                itemSignIn.action = "SIGNIN";
                itemSignIn.iconRes = R.drawable.ic_person_grey600_18dp;
                items.add(itemSignIn);
            }

            // Sign up is listed only when the config is loaded and allowSignUp is exactly "1". A
            // missing config, a null value or any other string hides it.
            if (!account.isSignedIn() && (account.forumConfig != null && account.forumConfig.allowSignUp != null && account.forumConfig.allowSignUp.equals("1"))) {

                AccountCard.AccountCardItem itemSignUp = new AccountCard.AccountCardItem(this);
                itemSignUp.title = getString(R.string.sign_up);
                itemSignUp.action = "SIGNUP";
                itemSignUp.iconRes = R.drawable.ic_person_grey600_18dp;
                items.add(itemSignUp);
            }

            if (account.isSignedIn() && account.isMessageEnabled()) {
                AccountCard.AccountCardItem itemMessage = new AccountCard.AccountCardItem(this);
                itemMessage.title = getString(R.string.messages);
                itemMessage.action = "MESSAGE";
                itemMessage.iconRes = R.drawable.ic_message_grey600_18dp;
                items.add(itemMessage);
            }

            if (account.isSignedIn() && account.isConversationEnabled()) {

                AccountCard.AccountCardItem itemConversation = new AccountCard.AccountCardItem(this);
                itemConversation.title = getString(R.string.conversations);
                itemConversation.action = "CONVERSATION";
                itemConversation.iconRes = R.drawable.ic_message_grey600_18dp;
                items.add(itemConversation);
            }

            if (account.isSignedIn()) {
                AccountCard.AccountCardItem itemProfile = new AccountCard.AccountCardItem(this);
                itemProfile.title = getString(R.string.profile);
                itemProfile.action = "PROFILE";
                itemProfile.iconRes = R.drawable.ic_account_circle_grey600_48dp;
                items.add(itemProfile);
            }

            if (account.isSignedIn()) {

                AccountCard.AccountCardItem itemSignOut = new AccountCard.AccountCardItem(this);
                itemSignOut.title = getString(R.string.sign_out);
                itemSignOut.action = "SIGNOUT";
                itemSignOut.iconRes = R.drawable.ic_person_grey600_18dp;
                items.add(itemSignOut);
            }
            return items;
        }

        @Override
        public View setupChildView(ListObject object, View itemView) {
            TextView title = (TextView) itemView.findViewById(R.id.row_label);
            TextView summary = (TextView) itemView.findViewById(R.id.row_value);
            ImageView icon = (ImageView) itemView.findViewById(R.id.icon);
            AccountCard.AccountCardItem item = (AccountCard.AccountCardItem) object;
            title.setText(item.title);
            summary.setText(item.subtitle);
            icon.setImageResource(item.iconRes);
            // Tints every row icon with the same colour at alpha 200 of 255, so any grey in the
            // drawable is replaced.
            icon.setColorFilter(Color.argb(200, 60, 178, 239));
            return itemView;
        }

        @Override
        public int getChildLayoutId() {
            // Uses the same "DARK" test as the fragment layout, so the rows match the screen's
            // theme.
            return applicationContext.configManager.config.PrimaryBgColor.equals("DARK")
                    ? R.layout.forum_account_cardwithlist_item_dark
                    : R.layout.forum_account_cardwithlist_item_light;
        }

        /**
         * Header that shows the user's avatar, loaded through Fresco, next to the title set in
         * initCardHeader.
         */
        public final class AccountCardHeader extends CardHeader {
            public String avatarUrl;

            public AccountCardHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(View parent) {
                if (parent != null) {
                    SimpleDraweeView img = (SimpleDraweeView) parent.findViewById(R.id.card_header_ico);
                    if (img != null) {
                        try {
                            // With no avatar URL, a bundled default avatar matching the theme is
                            // shown; otherwise the URL is loaded. Passing the old controller lets
                            // Fresco reuse it when the header is rebound. A URL that fails to
                            // parse or load setup is logged, and the image is left as it was.
                            if (TextUtils.isEmpty(avatarUrl))
                            {
                                if (applicationContext.configManager.config.PrimaryBgColor.equals("DARK"))
                                    img.setController(
                                            Fresco.newDraweeControllerBuilder()
                                                    .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark).build())
                                                    .setAutoPlayAnimations(false)
                                                    .setOldController(img.getController())
                                                    .build());
                                else
                                    img.setController(
                                            Fresco.newDraweeControllerBuilder()
                                                    .setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light).build())
                                                    .setAutoPlayAnimations(false)
                                                    .setOldController(img.getController())
                                                    .build());
                            }
                            else
                                img.setController(
                                        Fresco.newDraweeControllerBuilder()
                                                .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(avatarUrl)).build())
                                                .setAutoPlayAnimations(false)
                                                .setOldController(img.getController())
                                                .build());
                        }
                        catch (Exception ex)
                        {
                            ErrorLogger.log(ex);
                        }

                    }


                    TextView title = (TextView) parent.findViewById(R.id.card_header_title);
                    if (title != null) {
                        // The title text comes from initCardHeader: either the user name or the
                        // "account" string. Its colour follows the same theme switch as the
                        // layouts.
                        title.setText(mTitle);
                        if ( applicationContext.configManager.config.PrimaryBgColor.equals("DARK"))
                            title.setTextColor(applicationContext.getResources().getColor(R.color.theme_dark_title));
                        else
                            title.setTextColor(applicationContext.getResources().getColor(R.color.theme_light_title));
                    }
                }
            }
        }

        /**
         * One tappable account row. The click listener set in the constructor maps its action
         * string to the activity to open.
         */
        public final class AccountCardItem extends DefaultListObject {
            public String title;
            public String subtitle;
            public String action;
            public int iconRes;

            public AccountCardItem(Card parentCard) {
                super(parentCard);
                super.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(ListObject object) {
                        AccountCard.AccountCardItem item = (AccountCard.AccountCardItem) object;
                        // Compares the action with equals, so an item whose action was never set
                        // would throw here. Every item that initChildren creates has one.
                        if (item.action.equals("MESSAGE")) {
                            Intent i = new Intent(applicationContext, ForumMessageActivity.class);
                            i.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(i);
                        } else if (item.action.equals("CONVERSATION")) {
                            Intent i = new Intent(applicationContext, ForumConversationActivity.class);
                            i.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(i);
                        } else if (item.action.equals("SETTINGS")) {
                            Intent i = new Intent(applicationContext, ForumSettingsActivity.class);
                            i.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(i);
                        } else if (item.action.equals("PEOPLE")) {
                            Intent i = new Intent(applicationContext, ForumPeopleActivity.class);
                            i.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(i);
                        } else if (item.action.equals("PROFILE")) {
                            // Rechecks sign-in at tap time because the card may be stale. Both the
                            // user name and the id are passed, so the profile screen can show the
                            // user.
                            if (account.isSignedIn()) {
                                Intent i = new Intent(applicationContext, ForumProfileActivity.class);
                                i.putExtra("ARG_MODULE_ID", moduleId);
                                i.putExtra("ARG_USER_NAME", account.user.userName);
                                i.putExtra("ARG_USER_ID", account.user.userId);
                                getActivity().startActivity(i);
                            }
                        } else if (item.action.equals("SIGNIN")) {
                            Intent i = new Intent(applicationContext, ForumSignInActivity.class);
                            i.putExtra("ARG_MODULE_ID", moduleId);
                            // Sign in and sign up are started for a result through the host
                            // activity, with request codes 3 and 7, not through this fragment.
                            getActivity().startActivityForResult(i, 3);
                        } else if (item.action.equals("SIGNUP")) {
                            Intent i = new Intent(applicationContext, ForumSignUpActivity.class);
                            i.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivityForResult(i, 7);
                        } else if (item.action.equals("SIGNOUT")) {
                            // Asks for confirmation first. "No" passes a null listener, which
                            // simply dismisses the dialog and changes nothing.
                            new AlertDialog.Builder(getActivity())
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage(getString(R.string.sign_out_prompt))
                                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

                                        public void onClick(DialogInterface dialog, int which) {
                                            // The in-memory user and both stored credentials are
                                            // cleared before the server sign-out runs. The next
                                            // LoadAccountTask then finds no user and no stored
                                            // name or password.
                                            account.user = null;
                                            applicationContext.credentialStore.setUserName(account, null);
                                            applicationContext.credentialStore.setPassword(account, null);
                                            // The server call runs in the background while the
                                            // main activity is refreshed at once, without waiting
                                            // for the result. The cast requires the host to be
                                            // MainActivity.
                                            new ForumAccountFragment.SignOutTask().execute();
                                            ((MainActivity) getActivity()).refresh();
                                        }

                                    })
                                    .setNegativeButton(getString(R.string.no), null)
                                    .show();
                        }
                    }
                });
            }
        }
    }

    /**
     * Runs the service's sign-out for this module off the main thread and then empties the
     * credentials held by the service. Its main-thread callbacks do no UI work.
     */
    private final class SignOutTask extends AsyncLoadTask {
        private boolean cleared;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Object doInBackground() {
            cleared = applicationContext.forumAccountService.signOut(moduleId);
            ForumAccountService service = applicationContext.forumAccountService;
            // Without this, the service would keep the old name and password. syncAccount hands it
            // new credentials only when the service has none.
            service.userName = null;
            service.password = null;
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            try {
                if (isAdded()) {
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }
    }

    /**
     * Card with forum-wide actions: Statistics every time, and People when the member list may be
     * shown.
     */
    public final class ForumCard extends CardWithList {
        private List<ListObject> items;

        public ForumCard(Context context) {
            super(context);
        }

        @Override
        protected CardHeader initCardHeader() {
            ForumCard.ForumCardHeader header = new ForumCard.ForumCardHeader(mContext);
            header.mTitle = getString(R.string.forum);
            return header;
        }

        @Override
        protected void initCard() {
            setClickable(false);
        }

        @Override
        protected List<ListObject> initChildren() {
            items = new ArrayList<ListObject>();

            // People is shown only when the config is loaded, the member list is not hidden, and
            // either guests may see it (guestMemberList exactly "1") or the user is signed in. For
            // example, a null forumConfig leaves Statistics as the only row.
            boolean showPeople = false;

            if (account.forumConfig != null && !account.isMemberListHidden()
                    && ((account.forumConfig.guestMemberList != null && account.forumConfig.guestMemberList.equals("1")) || account.isSignedIn()))
                showPeople = true;


            if (showPeople) {


                ForumCard.ForumCardItem itemStore = new ForumCard.ForumCardItem(this);
                itemStore.title = getString(R.string.people);
                itemStore.action = "PEOPLE";
                itemStore.iconRes = R.drawable.ic_group_grey600_48dp;
                items.add(itemStore);
            }

            ForumCard.ForumCardItem itemStatistics = new ForumCard.ForumCardItem(this);
            itemStatistics.title = getString(R.string.statistics);
            itemStatistics.action = "STATISTICS";
            itemStatistics.iconRes = R.drawable.ic_view_list_grey600_18dp;
            items.add(itemStatistics);

            return items;
        }

        @Override
        public View setupChildView(ListObject object, View itemView) {
            TextView title = (TextView) itemView.findViewById(R.id.row_label);
            TextView summary = (TextView) itemView.findViewById(R.id.row_value);
            ImageView icon = (ImageView) itemView.findViewById(R.id.icon);
            ForumCard.ForumCardItem item = (ForumCard.ForumCardItem) object;
            title.setText(item.title);
            summary.setText(item.subtitle);
            icon.setImageResource(item.iconRes);
            icon.setColorFilter(Color.argb(200, 60, 178, 239));
            return itemView;
        }

        @Override
        public int getChildLayoutId() {
            return applicationContext.configManager.config.PrimaryBgColor.equals("DARK")
                    ? R.layout.forum_account_cardwithlist_item_dark
                    : R.layout.forum_account_cardwithlist_item_light;
        }

        /**
         * Header with an optional icon and a themed title. Its constructor uses the same header
         * layout as AccountCard.
         */
        public final class ForumCardHeader extends CardHeader {
            public String iconUrl;

            public ForumCardHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public void setupInnerViewElements(View parent) {
                if (parent != null) {
                    SimpleDraweeView img = (SimpleDraweeView) parent.findViewById(R.id.card_header_ico);
                    if (img != null) {
                        // initCardHeader never assigns iconUrl, so with this code the icon view is
                        // hidden. A non-empty URL would be loaded through Fresco, and any failure
                        // would be logged.
                        if (TextUtils.isEmpty(iconUrl)) {
                            img.setVisibility(View.GONE);
                        } else {
                            try {
                                img.setController(
                                        Fresco.newDraweeControllerBuilder()
                                                .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(iconUrl)).build())
                                                .setAutoPlayAnimations(false)
                                                .setOldController(img.getController())
                                                .build());
                            } catch (Exception ex) {
                                ErrorLogger.log(ex);
                            }
                        }
                    }


                    TextView title = (TextView) parent.findViewById(R.id.card_header_title);
                    if (title != null) {
                        // Shows the "forum" title set in initCardHeader, coloured by the same
                        // "DARK" switch as the rest of the screen.
                        title.setText(mTitle);
                        if ( applicationContext.configManager.config.PrimaryBgColor.equals("DARK"))
                            title.setTextColor(applicationContext.getResources().getColor(R.color.theme_dark_title));
                        else
                            title.setTextColor(applicationContext.getResources().getColor(R.color.theme_light_title));
                    }
                }
            }
        }

        /**
         * One tappable forum row. Its listener handles the STATISTICS and PEOPLE actions and does
         * nothing for any other string.
         */
        public final class ForumCardItem extends DefaultListObject {
            public String title;
            public String subtitle;
            public String action;
            public int iconRes;

            public ForumCardItem(Card parentCard) {
                super(parentCard);
                super.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(ListObject object) {
                        ForumCard.ForumCardItem item = (ForumCard.ForumCardItem) object;

                        // Both actions open their screen with just the module id; the destination
                        // loads its own data.
                        if (item.action.equals("STATISTICS")) {
                            Intent i = new Intent(applicationContext, ForumStatisticsActivity.class);
                            i.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(i);
                        } else if (item.action.equals("PEOPLE")) {
                            Intent i = new Intent(applicationContext, ForumPeopleActivity.class);
                            i.putExtra("ARG_MODULE_ID", moduleId);
                            getActivity().startActivity(i);
                        }
                    }
                });
            }
        }
    }


}
