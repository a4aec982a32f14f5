/*
 * Main tab host. It registers five tab screens, gives each tab a day icon and a night icon, and
 * routes cache clearing, the version url and a web view load through the app-wide TianyaAppState
 * singleton. The tab child activities reach its static navigationBar to set their titles.
 */
package com.zenmenix.tianya.activity;

import com.zenmenix.bbsframework.activity.BBSMainActivity;
import com.zenmenix.tianya.R;
import com.zenmenix.tianya.application.TianyaAppState;

public class TianyaActivity extends BBSMainActivity {
    @Override
    protected void initTabs() {
        // The order of these calls fixes the tab indices used by refreshNavigation: 0 hot, 1
        // focus, 2 bookmarks, 3 boards, 4 settings. Reordering here needs the same change there.
        addTab("热帖", TianyaHotActivity.class);
        addTab("聚焦", TianyaFocusActivity.class);
        addTab("书签", TianyaFavorActivity.class);
        addTab("版块", TianyaListActivity.class);
        addTab("设置", TianyaSettingActivity.class);
    }

    @Override
    protected void refreshNavigation() {
        super.refreshNavigation();
        // The icons are set after the base refresh. Each call passes one tab index with its day
        // and night drawable. TianyaSettingActivity calls this method after a theme change.
        updateTabIcon(0, R.drawable.tab_hot_day, R.drawable.tab_hot_night);
        updateTabIcon(1, R.drawable.tab_focus_day, R.drawable.tab_focus_night);
        updateTabIcon(2, R.drawable.tab_favor_day, R.drawable.tab_favor_night);
        updateTabIcon(3, R.drawable.tab_list_day, R.drawable.tab_list_night);
        updateTabIcon(4, R.drawable.tab_setting_day, R.drawable.tab_setting_night);
    }

    @Override
    public void clearCaches() {
        super.clearCaches();
        TianyaAppState.getInstance().clearCache();
    }

    @Override
    protected String getVersionUrl() {
        return TianyaAppState.getInstance().getUpdateUrl();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every onStart, not only the first one, so the web view load repeats whenever the
        // screen comes back to the foreground.
        TianyaAppState.getInstance().loadInWebView(this);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
