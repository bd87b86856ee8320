/*
 * Shows a forum account's statistics as one list card and loads them off the main thread.
 * onActivityCreated reads the module id, looks up the account, hides the card and the empty text,
 * and starts a StatisticsLoadTask; the refresh menu item and an activity result with request code
 * 111 start further loads. The task fetches the data in the background, loading the forum config
 * first when the account has none. Back on the main thread it turns each present count into a
 * labelled row, shows either the card or the empty view, and then fades out the progress bar. The
 * fragment, the card and its header all choose dark or light resources from the same
 * PrimaryBgColor setting.
 */
package com.wellaren.forum.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import android.widget.Toast;

import com.wellaren.context.ApplicationContext;
import com.wellaren.data.ForumStatistic;
import com.wellaren.data.forum.ForumAccountInfo;
import com.wellaren.data.forum.ForumStatisticsData;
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

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class ForumStatisticsFragment extends Fragment {
    /**
     * Set in onCreate; the config and account service used throughout are read from it.
     */
    protected ApplicationContext context;
    protected long moduleId;
    /**
     * The most recently started load; the refresh item checks its status to avoid starting a
     * second load while one is pending or running.
     */
    private StatisticsLoadTask loadTask;
    /**
     * The account for moduleId, looked up once in onActivityCreated; fetchStatistics reads its
     * forumConfig on the worker thread.
     */
    private ForumAccountInfo module;
    private CardViewNative statisticsCard;
    private TextView emptyView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // The cast requires the application object to be an ApplicationContext, or this throws
        // ClassCastException.
        this.context = (ApplicationContext) this.getActivity().getApplicationContext();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the exact value "DARK" selects the dark layout; any other value gets the light one.
        if (context.configManager.config.PrimaryBgColor.equals("DARK")) {
            return inflater.inflate(R.layout.forum_statistics_dark, null);
        } else {
            return inflater.inflate(R.layout.forum_statistics_light, null);
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Bundle.getLong returns 0 when the key is absent, so a missing argument loads the account
        // with id 0.
        this.moduleId = getArguments().getLong("ARG_MODULE_ID");
        this.module = this.context.forumAccountService.getAccount(this.moduleId);

        // Looked up through the activity's view tree, which holds the fragment's inflated layout
        // by the time onActivityCreated runs.
        statisticsCard = (CardViewNative) this.getActivity().findViewById(R.id.card_statistics_stats);
        // Both the card and the empty text start hidden, so neither shows until the first result
        // arrives and onPostExecute makes one of them visible.
        statisticsCard.setVisibility(View.GONE);

        // empty view
        emptyView = (TextView) this.getActivity().findViewById(R.id.empty);
        emptyView.setVisibility(View.GONE);

        // load data
        loadTask = new StatisticsLoadTask();
        loadTask.execute();
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_statistics_option_menu, menu);
        try {
            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            // Get action bar background color to set icon
            int actionBarColor = Color.parseColor(context.configManager.config.ActionBarBgColor);
            // When getContrastColor returns white, the white icon is used; any other result picks
            // the black one.
            if (ColorUtils.getContrastColor(actionBarColor) == Color.WHITE) {
                refreshItem.setIcon(R.drawable.ic_refresh_white_24dp);
            } else {
                refreshItem.setIcon(R.drawable.ic_refresh_black_24dp);
            }
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // A tap is ignored while the current task has not reached FINISHED, so repeated
                // taps cannot stack loads.
                if (loadTask == null || loadTask.status == AsyncLoadTask.Status.FINISHED) {
                    loadTask = new StatisticsLoadTask();
                    loadTask.execute();
                }
                break;
        }
        // The refresh is not reported as handled; the superclass result is returned for every
        // item.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result with request code 111 reloads, whatever the resultCode, and without the
        // FINISHED check the refresh item uses.
        if (requestCode == 111) {
            loadTask = new StatisticsLoadTask();
            loadTask.execute();
        }
    }

    /**
     * Each instance runs once; callers create a new task for every load and store it in loadTask.
     */
    private final class StatisticsLoadTask extends AsyncLoadTask {
        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            ForumAccountService.ServiceResult<ForumStatisticsData> serviceResult = (ForumAccountService.ServiceResult<ForumStatisticsData>) result;
            // Once the fragment is detached, the result is dropped, since getString and
            // getActivity below need an attached fragment.
            if (!ForumStatisticsFragment.this.isAdded()) {
                return;
            }

            // A null result also covers an exception caught in fetchStatistics; all three failure
            // cases show the empty view.
            if (serviceResult == null || !serviceResult.success || serviceResult.data == null) {
                statisticsCard.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);

                // A toast appears only for a non-empty service message; a null result shows
                // nothing but the empty view.
                if (serviceResult != null && serviceResult.message != null && serviceResult.message.length() > 0) {
                    Toast.makeText(getActivity(), serviceResult.message, Toast.LENGTH_LONG).show();
                }

            } else {
                // A default DecimalFormat follows the device locale and groups digits, so 1234567
                // becomes "1,234,567" in an English locale.
                DecimalFormat formatter = new DecimalFormat();
                List<ForumStatistic> stats = new ArrayList<ForumStatistic>();

                // Each count is optional and null ones are skipped, so rows keep this fixed order
                // (threads, posts, members, active, online, guests) with absent ones left out.
                if (serviceResult.data.totalThreads != null) {
                    ForumStatistic stat = new ForumStatistic();
                    stat.label = getString(R.string.total_threads);
                    stat.value = formatter.format(serviceResult.data.totalThreads);
                    stats.add(stat);
                }

                if (serviceResult.data.totalPosts != null) {
                    ForumStatistic stat = new ForumStatistic();
                    stat.label = getString(R.string.total_posts);
                    stat.value = formatter.format(serviceResult.data.totalPosts);
                    stats.add(stat);
                }

                if (serviceResult.data.totalMembers != null) {
                    ForumStatistic stat = new ForumStatistic();
                    stat.label = getString(R.string.total_members);
                    stat.value = formatter.format(serviceResult.data.totalMembers);
                    stats.add(stat);
                }

                if (serviceResult.data.activeMembers != null) {
                    ForumStatistic stat = new ForumStatistic();
                    stat.label = getString(R.string.active_members);
                    stat.value = formatter.format(serviceResult.data.activeMembers);
                    stats.add(stat);
                }

                if (serviceResult.data.totalOnline != null) {
                    ForumStatistic stat = new ForumStatistic();
                    stat.label = getString(R.string.total_online);
                    stat.value = formatter.format(serviceResult.data.totalOnline);
                    stats.add(stat);
                }

                if (serviceResult.data.guestOnline != null) {
                    ForumStatistic stat = new ForumStatistic();
                    stat.label = getString(R.string.guest_online);
                    stat.value = formatter.format(serviceResult.data.guestOnline);
                    stats.add(stat);
                }

                // A successful result whose six counts are all null still ends in the empty view.
                if (stats.size() > 0) {

                    // Create a card
                    StatisticsCard card = new StatisticsCard(context);
                    // statistics must be set before init() is called and before the card reaches
                    // the view. initChildren() iterates it and would throw on null.
                    card.statistics = stats;

                    card.init();
                    // setCard is used only while the view holds no card. Once one is set, each
                    // reload passes the new card through replaceCard(card) instead.
                    if (statisticsCard.getCard() == null) {
                        statisticsCard.setCard(card);
                    } else {
                        statisticsCard.replaceCard(card);
                    }
                    statisticsCard.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);

                } else {
                    statisticsCard.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }

            // Runs for every outcome, success or failure, so the progress bar is always faded out
            // once a load ends.
            try {
                if (getView() != null) {
                    ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                    // Animation
                    Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
                    // The fade does not change the bar's visibility, so the listener sets GONE
                    // when the animation ends.
                    animation.setAnimationListener(new ProgressFadeOutListener(progressBar));
                    progressBar.startAnimation(animation);
                }
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        protected final Object doInBackground() {
            return fetchStatistics();
        }

        /**
         * Runs on the worker thread. The config is loaded first whenever the account object has no
         * forumConfig; any exception from either call is logged and yields null.
         */
        private ForumAccountService.ServiceResult<ForumStatisticsData> fetchStatistics() {
            ForumAccountService.ServiceResult<ForumStatisticsData> result = null;

            try {
                if (module.forumConfig == null) {
                    context.forumAccountService.loadConfig(moduleId);
                }
                result = context.forumAccountService.getStatistics(moduleId);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                result = null;
            }
            return result;
        }

        @Override
        protected final void onPreExecute() {
            try {
                // getView can be null here, for example before the view exists; the catch logs the
                // failure and the load still proceeds.
                ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                progressBar.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * Holds the bar it was built with and hides it at the end of the fade.
     */
    final class ProgressFadeOutListener implements Animation.AnimationListener {
        private ProgressBar progressBar;

        public ProgressFadeOutListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public final void onAnimationStart(Animation animation) {
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * A card with a header and one row per statistic; the fragment sets statistics before calling
     * init().
     */
    public final class StatisticsCard extends CardWithList {
        /**
         * Package-private so the fragment can assign it directly; initChildren iterates it.
         */
        List<ForumStatistic> statistics;
        private List<ListObject> rows;

        public StatisticsCard(Context context) {
            super(context);
        }

        @Override
        protected final CardHeader initCardHeader() {
            StatisticsCardHeader header = new StatisticsCardHeader(mContext);
            // Stored in mTitle and written to the title view when the header's views are set up.
            header.mTitle = ForumStatisticsFragment.this.getString(R.string.statistics);
            return header;
        }

        @Override
        protected final void initCard() {
            // The card as a whole ignores taps; each row registers its own click listener.
            setClickable(false);
        }

        @Override
        protected final List<ListObject> initChildren() {
            // The rows are rebuilt from statistics on each call, all sharing the same list icon.
            rows = new ArrayList<ListObject>();

            // Add statistics rows
            for (ForumStatistic statistic : statistics) {
                StatisticsRow row = new StatisticsRow(this);
                row.label = statistic.label;
                row.value = statistic.value;
                row.iconRes = R.drawable.ic_view_list_grey600_18dp;
                rows.add(row);
            }
            return rows;
        }

        @Override
        public final View setupChildView(ListObject row, View convertView) {
            TextView label = (TextView) convertView.findViewById(R.id.row_label);
            TextView value = (TextView) convertView.findViewById(R.id.row_value);
            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);

            StatisticsRow sRow = (StatisticsRow) row;

            // Display label
            label.setText(sRow.label);

            // Values over 20 characters show their first 19 plus "...": a 25-character value
            // displays as 22 characters, while one of exactly 20 appears in full. Tapping the row
            // toasts the full value.
            if (sRow.value.length() > 20) {
                value.setText(sRow.value.substring(0, 19) + "...");
            } else {
                value.setText(sRow.value);
            }

            icon.setImageResource(sRow.iconRes);
            // Tints the icon with a fixed blue at alpha 200 of 255, whatever the theme.
            icon.setColorFilter(Color.argb(200, 60, 178, 239));

            return convertView;
        }

        @Override
        public final int getChildLayoutId() {
            // Uses the same "DARK" rule as onCreateView, so the rows match the fragment's layout.
            if (context.configManager.config.PrimaryBgColor.equals("DARK")) {
                return R.layout.forum_statistics_cardwithlist_item_dark;
            } else {
                return R.layout.forum_statistics_cardwithlist_item_light;
            }
        }

        // Statistics Row Class
        public final class StatisticsRow extends DefaultListObject {
            /**
             * Copied from a ForumStatistic in initChildren; value is what the row shows, cut to 20
             * characters, and what the click toast shows in full.
             */
            public String label;
            public String value;
            public int iconRes;

            public StatisticsRow(Card parent) {
                super(parent);

                // Show the full value when the row is clicked
                init();
            }

            /**
             * Registers the listener from the constructor, so every row responds to clicks from
             * creation.
             */
            private void init() {
                setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public final void onItemClick(ListObject row) {
                        // The cast holds because only StatisticsRow instances register this
                        // listener.
                        StatisticsRow myRow = (StatisticsRow) row;

                        // Uses the fragment's application context, so the toast does not depend on
                        // the activity still being shown.
                        Toast.makeText(context, myRow.value, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        public final class StatisticsCardHeader extends CardHeader {
            /**
             * Drives the header icon: when it is null or empty, the icon view is hidden.
             */
            public String imageUrl;

            public StatisticsCardHeader(Context context) {
                super(context, R.layout.forum_statistics_cardwithlist_header_info);
            }

            @Override
            public final void setupInnerViewElements(View view) {
                if (view != null) {
                    SimpleDraweeView ico = (SimpleDraweeView) view.findViewById(R.id.card_header_ico);
                    if (ico != null) {
                        // TextUtils.isEmpty treats both null and "" as empty, so either hides the
                        // icon.
                        if (TextUtils.isEmpty(imageUrl)) {
                            ico.setVisibility(View.GONE);
                        } else {
                            try {
                                // Passing the old controller lets Fresco reuse it for the new
                                // request; animated images are not auto-played. A bad URI is
                                // logged and leaves the icon view as it was.
                                ico.setController(Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl)).build())
                                        .setAutoPlayAnimations(false)
                                        .setOldController(ico.getController())
                                        .build());
                            } catch (Exception ex) {
                                ErrorLogger.log(ex);
                            }
                        }
                    }

                    TextView title = (TextView) view.findViewById(R.id.card_header_title);
                    if (title != null) {
                        // mTitle holds the header text assigned in initCardHeader().
                        title.setText(mTitle);
                        // The title color follows the same "DARK" rule as the layouts, with any
                        // other value getting the light title color.
                        if (context.configManager.config.PrimaryBgColor.equals("DARK")) {
                            title.setTextColor(context.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            title.setTextColor(context.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }
    }
}
