package com.zenmenix.tianya.activity;

import android.os.Bundle;

import com.zenmenix.bbsframework.activity.BBSSettingActivity;
import com.zenmenix.tianya.application.TianyaAppState;

public class TianyaSettingActivity extends BBSSettingActivity {
    @Override
    public void showSplash() {
        super.showSplash();
        SplashActivity.launch(this);
    }

    @Override
    protected void refreshTheme() {
        super.refreshTheme();
        ((TianyaActivity) getParent()).refreshNavigation();
    }

    @Override
    protected void onSettingsSaved() {
        // Settings are persisted through the shared TianyaAppState instance.
        TianyaAppState.getInstance().saveSettings();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        TianyaActivity.navigationBar.setTitle("偏好设置");
    }

    @Override
    protected String getUpdateUrl() {
        return TianyaAppState.getInstance().getUpdateUrl();
    }
}
