/*
 * Shows a pull-to-refresh list of forum posts for a selected channel, loaded a page at a time by
 * TopicLoadTask from a TopicSource that subclasses supply, and mixes native ad rows and an
 * interstitial ad into the flow. A refresh through n replaces the source, resets page to 1 and
 * runs startRefresh, while tapping the load-more row runs loadMoreTopics with the current page's
 * next URL. Both tasks read topicSource, page and the adapter's load state. onPostExecute writes
 * topics, topicPage and channels back, then calls fillNativeAds. Post taps go through
 * logTopicSelected, which either holds the post behind an interstitial until onAdDismissed replays
 * it or hands it to openPost.
 */
package com.zenmenix.bbsframework.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zenmenix.bbsframework.ConfigStore;
import com.zenmenix.bbsframework.R;
import com.zenmenix.bbsframework.adapter.TopicListAdapter;
import com.zenmenix.bbsframework.data.model.BBSPost;
import com.zenmenix.bbsframework.data.model.ThemeManager;
import com.zenmenix.bbsframework.data.model.Topic;
import com.zenmenix.bbsframework.data.model.TopicPage;
import com.zenmenix.bbsframework.data.source.TopicSource;
import com.zenmenix.bbsframework.data.task.AsyncLoader;
import com.zenmenix.bbsframework.widget.BCChanelView;
import com.zenmenix.bbsframework.widget.listener.SectionListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.comm.util.AdError;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

public class BBSTopicActivity extends BBSActivity implements AdapterView.OnItemClickListener, SectionListener, PullToRefreshBase.b, NativeAD.NativeAdListener {
    private static final String TAG = "AD_DEMO";
    private TopicListAdapter adapter;
    private PullToRefreshListView pullListView;
    private ListView listView;
    /**
     * Rows shown in the list: posts plus ad-only BBSPost items that fillNativeAds inserts; cleared
     * when a refresh succeeds.
     */
    private ArrayList<BBSPost> topics;
    /**
     * Channel list taken from the first load that returns one; once it is non-empty, later loads
     * do not replace it.
     */
    private ArrayList<Topic> channels;
    /**
     * At most one task of each kind is kept: starting a new one cancels the previous task of that
     * kind.
     */
    private TopicLoadTask refreshTask, loadMoreTask;
    private TopicSource topicSource;
    /**
     * Page number the next task loads: set to 1 by a refresh, raised by loadMoreTopics and lowered
     * again when a load-more fails.
     */
    private int page;
    /**
     * Paging info from the latest successful load; its next URL drives loadMoreTopics and whether
     * the load-more row is enabled.
     */
    private TopicPage topicPage;
    /**
     * Index into channels used by getSelectedChannel; starts at the first channel.
     */
    private int selectedChannel = 0;
    private BCChanelView sectionView;
    private NativeAD nativeAd;
    private List<NativeADDataRef> nativeAds;
    /**
     * Post held back while an interstitial shows; showPendingItem opens it after the ad closes.
     */
    private BBSPost pendingItem;
    /**
     * Main-thread handler carrying the ad reload chain and the delayed replay of the pending post;
     * onDestroy clears both.
     */
    private UiHandler uiHandler;
    @Override
    public void onNoAD(AdError adError) {
        Log.i(TAG, String.format("onNoAD, error code: %d, error msg: %s", adError.getErrorCode(), adError.getErrorMsg()));
    }

    @Override
    public void onADLoaded(List<NativeADDataRef> list) {
        // The ads are kept so that a later fillNativeAds, such as the one after each page load,
        // can reuse them. The fill itself runs on the UI thread because it changes the list and
        // notifies the adapter.
        nativeAds = list;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                fillNativeAds();
            }
        });
        // Each load schedules another one 30 s later on the UI handler, replacing any still
        // pending, so a resume never adds a second chain. loadNativeAd returns early when the
        // activity is not resumed, which ends the chain. onResume starts it again.
        uiHandler.removeCallbacks(adReload);
        uiHandler.postDelayed(adReload, 30000);
    }

    /**
     * One shared instance, so that removeCallbacks in onADLoaded finds and replaces the reload
     * that is still pending.
     */
    private final Runnable adReload = new Runnable() {
        @Override
        public void run() {
            loadNativeAd();
        }
    };

    // Places a native ad item after every ten posts, reusing existing ad slots when there are enough.
    private void fillNativeAds() {
        if (nativeAds == null || nativeAds.size() < 1) return;
        if (topics == null || topics.size() < 1) return;
        ArrayList<Integer> adIndexList = new ArrayList<>();
        for(int i = 0; i < topics.size(); i++) {
            if (topics.get(i).getNativeAd() != null) {
                adIndexList.add(i);
            }
        }
        int step = 10;
        // With a step of 10, the existing ad slots count as enough when there are at least size/10
        // of them, using integer division. In that case the newest ads are swapped into those
        // slots, stopping at whichever list is shorter.
        if (adIndexList.size() >= topics.size()/step) {
            for(int i = 0; i < adIndexList.size() && i < nativeAds.size(); i++) {
                topics.get(adIndexList.get(i)).setNativeAd(nativeAds.get(i));
            }
        }
        else {
            // Otherwise new ad rows go in at every tenth index past the existing slots. Example:
            // 25 posts with no ad rows give 25/10 = 2, so ads are inserted at 0, 10 and 20. Each
            // insert grows the list to 26, 27 and then 28 rows, and position 30 ends the loop.
            int insertPos = adIndexList.size() * step;
            int adIndex = 0;
            while (insertPos < topics.size()) {
                // Wraps around, so fewer ads than free slots still fill every slot.
                if (adIndex >= nativeAds.size()) adIndex = 0;
                BBSPost item = new BBSPost();
                item.setNativeAd(nativeAds.get(adIndex));
                topics.add(insertPos, item);
                adIndex++;
                insertPos+=step;
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onADStatusChanged(NativeADDataRef nativeADDataRef) {

    }

    @Override
    public void onADError(NativeADDataRef nativeADDataRef, AdError adError) {
        Log.i(TAG, String.format("onADError, error code: %d, error msg: %s", adError.getErrorCode(), adError.getErrorMsg()));
    }

    /**
     * Runs on every resume, so theme changes made elsewhere appear on return; the theme is
     * reloaded before its colours are read.
     */
    private void applyTheme() {
        ThemeManager.getInstance().reload();

        pullListView.setHeaderTextColor(ThemeManager.getInstance().getHeaderTextColor());

        Drawable divider = getResources().getDrawable(R.drawable.divider);
        listView.setDivider(divider);
        listView.setDividerHeight(4);
        listView.setHeaderDividersEnabled(false);
        findViewById(R.id.topic_view).setBackgroundColor(ThemeManager.getInstance().getBackgroundColor());
        listView.invalidateViews();
        if (sectionView != null) {
            sectionView.updateTheme();
        }
    }

    private void loadMoreTopics() {
        // Does nothing without a loaded page, or when that page has no next URL.
        if (topicPage == null || topicPage.getNextUrl() == null) return;
        {
            if (loadMoreTask != null) {
                loadMoreTask.cancel(true);
                loadMoreTask = null;
            }
            // The page is raised before the task runs so that doInBackground reads the new number;
            // onPostExecute undoes this if the load fails.
            page++;
            loadMoreTask = new TopicLoadTask(this);
            loadMoreTask.execute(topicPage.getNextUrl());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        // Created first, because onADLoaded posts to it and onDestroy clears it.
        uiHandler = new UiHandler(this, Looper.getMainLooper());

        topics = new ArrayList<>();
        pullListView = (PullToRefreshListView)findViewById(R.id.topic_listview);
        pullListView.setOnRefreshListener(this);

        // The adapter class comes from getAdapterClass, which subclasses override. The adapter
        // starts in the Normal state, so the first tap on the load-more row is accepted.
        this.adapter = createAdapter();
        this.adapter.setLoadState(TopicListAdapter.LoadState.Adapter_Normal);
        this.adapter.setItems(topics);
        listView = pullListView.getRefreshableView();
        listView.setAdapter(adapter);
        Drawable selector = getResources().getDrawable(R.drawable.item_select);
        listView.setSelector(selector);
        adapter.setListView(listView);
        listView.setOnItemClickListener(this);
        pullListView.e();

        // With the base getChannelNames, channels is still null here, so the channel bar stays
        // hidden until a load brings a channel list.
        updateChannels();

        // A failure here is only logged; the logEvent call in logTopicSelected sits inside its own
        // catch, which also covers a null analytics instance.
        try {
            analytics = FirebaseAnalytics.getInstance(this);
        }catch(Exception e) {
            Log.d("fbe11:", e.toString());
        }
        initInterstitial();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the pending ad reload and any delayed replay of a pending post first, so neither
        // runs against the fields cleared below.
        uiHandler.removeCallbacksAndMessages(null);

        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }

        if (loadMoreTask != null) {
            loadMoreTask.cancel(true);
            loadMoreTask = null;
        }
        // Detaches the listeners and the adapter so that no further refresh or item callbacks
        // reach this activity once its fields are cleared.
        pullListView.setOnRefreshListener(null);
        listView.setOnItemClickListener(null);
        listView.setAdapter(null);
        if (sectionView != null) {
            sectionView.setSectionListener(null);
            sectionView.release();
            sectionView = null;
        }
        if (this.adapter != null) {
            this.adapter.release();
        }
        this.adapter = null;

        if (topicSource != null) {
            topicSource.release();
        }
        topicSource = null;
        if (topicPage != null) {
            topicPage.release();
            topicPage = null;
        }
        channels = null;

        pullListView = null;
        listView = null;
        topics = null;
        Runtime.getRuntime().gc();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A position at or beyond the adapter count is the load-more row when load-more is
        // enabled. A load starts only from the Normal state, so repeated taps while a load runs
        // are ignored.
        if (adapter.isLoadMoreEnabled() && position >= adapter.getCount()) {
            if (adapter.getLoadState() == TopicListAdapter.LoadState.Adapter_Normal) {
                adapter.setLoadState(TopicListAdapter.LoadState.Adapter_LoadingMore);
                listView.invalidateViews();
                loadMoreTopics();
            }
        }
        else if (position > 0 && position <= adapter.getCount()) {
            onTopicItemClicked(position);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        applyTheme();
        loadNativeAd();
    }

    public void onTopicItemClicked(int position) {
        // Ad-only rows report the click to their native ad along with the list view; every other
        // post goes through logTopicSelected.
        BBSPost item = (BBSPost) adapter.getItem(position-1);
        if (item.getNativeAd() == null)
            logTopicSelected(item);
        else
            ((NativeADDataRef) item.getNativeAd()).onClicked(adapter.getListView());
    }

    public void onDoubleItemClicked(int position, int colPos) {

    }

    /**
     * Replaces the contents of the existing topics list in place, keeping the same list object.
     */
    public void setTopics(ArrayList<BBSPost> list) {
        topics.clear();
        topics.addAll(list);
        listView.invalidateViews();
    }

    protected void onLoadFailed() {
    }

    @Override
    public void onSectionSelected(int index) {
        // Records the channel that getSelectedChannel returns to the next refresh.
        selectedChannel = index;
        finishRefresh();
    }

    protected String getAdAppId() {
        return "";
    }

    protected String getAdPlacementId() {
        return "";
    }

    public void loadNativeAd() {
        // This check also stops the handler-driven reload chain while the activity is in the
        // background.
        if (!this.isActivityResumed()) return;
        // The native ad object is built once, from the app and placement ids the subclass
        // supplies, and is reused for each reload.
        if (nativeAd == null)
            nativeAd = new NativeAD(this, getAdAppId(), getAdPlacementId(), this);
        nativeAd.loadAD(3);
    }

    /**
     * Logs every interstitial event, but only onAdClosed acts, forwarding through a weak reference
     * so that an activity which has been collected is skipped.
     */
    public static class AdLogListener extends AdListener {
        private WeakReference<BBSTopicActivity> activityRef;
        public AdLogListener(BBSTopicActivity activity) {
            activityRef = new WeakReference<BBSTopicActivity>(activity);
        }
        @Override
        public void onAdClicked() { Log.d("Ads-admob", "onAdClicked"); }
        @Override
        public void onAdClosed() {
            Log.d("Ads-admob", "onAdClosed");
            BBSTopicActivity activity = activityRef.get();
            if (activity != null) activity.onAdDismissed();
        }
        @Override
        public void onAdFailedToLoad(int errorCode) { Log.d("Ads-admob", String.format("onAdFailedToLoad:%d", errorCode));  }
        @Override
        public void onAdImpression() {  Log.d("Ads-admob", "onAdImpression"); }
        @Override
        public void onAdLeftApplication() {  Log.d("Ads-admob", "onAdLeftApplication"); }
        @Override
        public void onAdLoaded() { Log.d("Ads-admob", "onAdLoaded"); }
        @Override
        public void onAdOpened() {  Log.d("Ads-admob", "onAdOpened"); }
    }

    /**
     * Resets the ad counter in ConfigStore when one exists. Then, if logTopicSelected is holding a
     * post, it replays that post one second later through the UI handler.
     */
    public void onAdDismissed() {
        if (ConfigStore.getInstance() != null) {
            ConfigStore.getInstance().resetAdCounter();
        }
        if (pendingItem != null) {
            uiHandler.postShowPending();
            Log.d("Ads-admob", "DISMISS");
        }
    }

    /**
     * Holds the activity weakly, so a replay that runs after the activity is gone finds null and
     * does nothing.
     */
    private static class UiHandler extends Handler {
        private WeakReference<Context> contextRef;
        public UiHandler(Context context, Looper looper) {
            super(looper);
            this.contextRef = new WeakReference<Context>(context);
        }
        public void postShowPending() {
           postDelayed(new Runnable() {
               @Override
               public void run() {
                   BBSTopicActivity activity = (BBSTopicActivity)UiHandler.this.contextRef.get();
                   if (activity != null) {
                       activity.showPendingItem();
                   }
               }
           }, 1000);
        }
    }
    private InterstitialAd interstitialAd;
    private FirebaseAnalytics analytics;

    public String getInterstitialAppId() {
        return null;
    }

    public String getInterstitialUnitId() {
        return null;
    }

    /**
     * Sets up the interstitial once, and only when both the app id and the unit id are non-empty.
     * The base getters return null, so a subclass must override them to get an interstitial.
     */
    public void initInterstitial() {
        if (this.interstitialAd != null) return;
        String appId = getInterstitialAppId();
        if (appId == null || appId.isEmpty()) return;
        String adUnitId = getInterstitialUnitId();
        if (adUnitId == null || adUnitId.isEmpty()) return;
        MobileAds.initialize(this, appId);
        interstitialAd = new InterstitialAd(this);
        String log = "INIT failed!";
        if (interstitialAd != null) {
            interstitialAd.setAdUnitId(adUnitId);
            interstitialAd.setAdListener(new AdLogListener(this));
            failedShowCount = 0;
            log = "INIT";
        }
        Log.d("Ads-admob", log);
    }

    /**
     * Starts a load only when none is in flight and none is ready, so repeated calls do not stack
     * requests; a started request clears failedShowCount.
     */
    public void requestInterstitial() {
        if (interstitialAd != null && !interstitialAd.isLoading() && !interstitialAd.isLoaded()) {
            AdRequest adRequest = new AdRequest.Builder().addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB").build();
            interstitialAd.loadAd(adRequest);
            failedShowCount = 0;
            Log.d("Ads-admob", "REQUEST");
        }
    }

    /**
     * Counts show attempts that found no loaded ad since the last request or successful show.
     */
    private int failedShowCount;
    /**
     * Returns true only when an ad was shown. Without a loaded ad, failures 1 and 2 just return
     * false, and failure 3 calls requestInterstitial; if that starts a request, the count drops
     * back to 0. A null interstitial falls straight through to requestInterstitial, which then
     * does nothing.
     */
    public boolean showInterstitial() {
        if (interstitialAd == null) {
        } else if (interstitialAd.isLoaded()) {
            interstitialAd.show();
            failedShowCount = 0;
            Log.d("Ads-admob", "SHOWED");
            return true;
        }
        else {
            Log.d("Ads-admob", "SHOW FAILED");
            failedShowCount++;
            if (failedShowCount < 3) return false;
        }
        requestInterstitial();
        return false;
    }

    /**
     * Makes two separate checks. When the interval has elapsed and the counter is at its last
     * index, an ad is preloaded. A show is tried only when the counter reports exhausted, and a
     * successful show resets the counter. Returns false without a ConfigStore.
     */
    public Boolean shouldShowInterstitial() {
        boolean showed;
        if (ConfigStore.getInstance() != null) {
            boolean intervalElapsed = ConfigStore.getInstance().isIntervalElapsed();
            boolean countOK = ConfigStore.getInstance().isAtLastIndex();
            boolean showRequest = ConfigStore.getInstance().isExhausted();
            if (intervalElapsed && countOK) {
                requestInterstitial();
            }

            if (!showRequest) return false;
          showed = showInterstitial();
          if (showed) ConfigStore.getInstance().resetAdCounter();
            return showed;
        }
        return false;
    }

    /**
     * Binds the channel bar, restores the current selection and makes it visible; the view is kept
     * in sectionView for theming and release.
     */
    private void showChannels(ArrayList<String> items) {
        sectionView = (BCChanelView)findViewById(R.id.topic_section);
        sectionView.setSectionListener(this);
        sectionView.setShowLine(true);
        sectionView.setItems(items);
        sectionView.setSelect(selectedChannel);
        sectionView.setVisibility(View.VISIBLE);
    }

    protected void logTopicSelected(BBSPost post) {
        String contentType = null;
        // The interstitial takes precedence: the post becomes pendingItem and is replayed after
        // the ad closes. Otherwise openPost decides and the thread-item counter advances.
        if (shouldShowInterstitial()) {
            pendingItem = post;
            contentType = "showggad";
        }
        else if (openPost(post)) {
            if (ConfigStore.getInstance() != null)
                ConfigStore.getInstance().increment();
            contentType = "showthreaditem";
        }
        // An event is logged only when something happened, so nothing is logged when no
        // interstitial shows and openPost declines the post.
        if (contentType != null) {
            try {
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_ID, "ty");
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, "zcbc");
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
            } catch (Exception e) {
                Log.d("fbe12:", e.toString());
            }
        }
    }

    /**
     * Hook for subclasses that returns whether the post was opened. The base opens nothing, so
     * without an override a tap can only lead to an interstitial.
     */
    protected boolean openPost(BBSPost post) {
        return false;
    }

    public void showPendingItem() {
        // The held post is replayed through the same openPost hook.
        openPost(pendingItem);
    }

    /**
     * Returns the channel at selectedChannel, or null when no channels are loaded; a null channel
     * makes startRefresh fall back to getTopicUrl.
     */
    protected Topic getSelectedChannel() {
        if (channels != null && channels.size() > 0)
            return channels.get(selectedChannel);
        return null;
    }

    int getLayoutId() {
        return R.layout.topicpage;
    }

    protected Class getAdapterClass() {
        return TopicListAdapter.class;
    }

    protected TopicListAdapter createAdapter() {
        // Uses the public constructor taking this activity as its only argument. Any failure
        // yields null.
        Class clazz = getAdapterClass();
        Constructor con = null;
        try {
            con = clazz.getConstructor(Activity.class);
        }catch(Exception e) {}
        if (con != null) {
            try {
                return (TopicListAdapter)con.newInstance(this);
            }catch(Exception e) {}
        }
        return null;
    }

    protected TopicListAdapter getAdapter() {
        return adapter;
    }

    protected TopicSource createTopicSource() {
        return null;
    }

    /**
     * Returns null rather than an empty list when no channels are loaded, which updateChannels
     * treats as a reason to hide the bar.
     */
    protected ArrayList<String> getChannelNames() {
        if (channels != null) {
            ArrayList<String> items = new ArrayList<>();
            for (Topic channel : channels) {
                items.add(channel.getName());
            }
            return items;
        }
        return null;
    }

    /**
     * Pull-to-refresh callback. It cancels whichever task matches the current load state and
     * builds a fresh source from createTopicSource. It then starts a refresh from page 1, with
     * load-more off until results arrive. When the subclass supplies no source, only
     * pullListView.d() runs.
     */
    @Override
    public void n() {
        if (adapter.getLoadState() == TopicListAdapter.LoadState.Adapter_Refreshing) {
            if (refreshTask != null) {
                refreshTask.cancel(true);
                refreshTask = null;
            }
        } else if (adapter.getLoadState() == TopicListAdapter.LoadState.Adapter_LoadingMore) {
            if (loadMoreTask != null) {
                loadMoreTask.cancel(true);
                loadMoreTask = null;
            }
        }

        if (topicSource != null) {
            topicSource.release();
            topicSource = null;
        }
        topicSource = createTopicSource();
        if (topicSource != null) {
            page = 1;
            topicSource.setChannel(getSelectedChannel());
            // The Refreshing state tells the task to load channels as well, and tells
            // onPostExecute to clear the old rows.
            adapter.setLoadState(TopicListAdapter.LoadState.Adapter_Refreshing);
            adapter.setLoadMoreEnabled(false);
            startRefresh();
        } else
            pullListView.d();
    }

    /**
     * Fallback URL used when no channel is selected; the base returns null.
     */
    public String getTopicUrl() {
        return null;
    }

    protected void finishRefresh() {
        pullListView.d();
        pullListView.e();
    }

    /**
     * Cancels any running refresh, then loads the selected channel's URL or, when there is no
     * channel, getTopicUrl.
     */
    public void startRefresh() {
        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }
        refreshTask = new TopicLoadTask(this);
        Topic channel = getSelectedChannel();
        if (channel != null)
            refreshTask.execute(channel.getUrl());
        else
            refreshTask.execute(getTopicUrl());
    }

    /**
     * Carries one load's posts, paging info and channels from the background thread to
     * onPostExecute.
     */
    private static class TopicResult {
        ArrayList<BBSPost> topics;
        ArrayList<Topic> channels;
        TopicPage topicPage;
    }

    protected void updateChannels() {
        ArrayList<String> items = getChannelNames();
        if (items != null && items.size() > 0) {
            showChannels(items);
        }
        else {
            BCChanelView section = (BCChanelView)findViewById(R.id.topic_section);
            section.setVisibility(View.GONE);
        }
    }
    /**
     * Runs one page load off the main thread. Whether it is a refresh or a load-more comes from
     * the adapter's load state, not from the task itself.
     */
    private static class TopicLoadTask extends AsyncLoader<String, Void, TopicResult, BBSTopicActivity> {
        public TopicLoadTask(BBSTopicActivity activity) {
            super(activity);
        }

        @Override
        protected void onPreExecute(BBSTopicActivity activity) {
        }

        @Override
        protected TopicResult doInBackground(BBSTopicActivity activity, String... params) {
            // Reads the activity's source, page and load state from the background thread. The
            // source and adapter are held locally, because onDestroy may clear the fields meanwhile.
            TopicSource topicSource = activity.topicSource;
            TopicListAdapter adapter = activity.adapter;
            if (topicSource == null || adapter == null) return null;
            String url = params[0];
            TopicResult result = new TopicResult();
            // The source is told the page number first, then asked for the posts at url and for
            // the paging info of that page.
            topicSource.setPage(activity.page);
            result.topics = topicSource.loadTopics(url);
            result.topicPage = topicSource.getTopicPage(activity.page);
            if (adapter.getLoadState() == TopicListAdapter.LoadState.Adapter_Refreshing)
                result.channels = topicSource.loadChannels(null);
            return result;
        }

        @Override
        protected void onPostExecute(BBSTopicActivity activity, TopicResult result) {
            // An empty result counts as a failure too, so a page with no posts shows the error and
            // keeps the current rows.
            if (result == null || result.topics == null || result.topics.size() <= 0) {
                activity.showToast("获取帖子列表失败，请下拉再次刷新试试。");
                activity.pullListView.d();
                // A failed load-more gives its page back, so the next tap asks for it again.
                if (activity.adapter.getLoadState() == TopicListAdapter.LoadState.Adapter_LoadingMore)
                    activity.page--;
                activity.adapter.setLoadState(TopicListAdapter.LoadState.Adapter_Normal);
                activity.listView.invalidateViews();
                activity.onLoadFailed();
                return;
            }
            activity.topicPage = result.topicPage;

            // Old rows are cleared only now, after new ones have arrived, so a failed refresh
            // leaves the list as it was.
            if (activity.adapter.getLoadState() == TopicListAdapter.LoadState.Adapter_Refreshing) {
                activity.topics.clear();
                activity.pullListView.d();
            }

            // Channels are taken only while none are held, so a later refresh does not rebuild the
            // channel bar.
            if (activity.channels == null || activity.channels.size() <= 0) {
                activity.channels = result.channels;
                activity.updateChannels();
            }

            activity.adapter.setLoadMoreEnabled(activity.topicPage != null && activity.topicPage.getNextUrl() != null);

            if (result.topics != null && result.topics.size() > 0) {
                activity.topics.addAll(result.topics);
            }
            // Ads are placed again after every successful load so that the new rows get their ad
            // slots.
            activity.fillNativeAds();
            activity.adapter.setLoadState(TopicListAdapter.LoadState.Adapter_Normal);

            activity.listView.invalidateViews();
            // Drops the result's references once they have been copied into the activity.
            result.topics = null;
            result.channels = null;
            result.topicPage = null;
        }
    }

}
