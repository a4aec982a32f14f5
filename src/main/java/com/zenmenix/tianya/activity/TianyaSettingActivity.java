/*
 * Settings tab. It adds a help label to the base form and opens TianyaHelpActivity for the custom
 * action. Saving and the update url go through TianyaAppState, and it repaints the main navigation
 * after a theme change.
 */
package com.zenmenix.tianya.activity;

import android.content.Intent;
import android.os.Bundle;

import com.zenmenix.bbsframework.activity.BBSSettingActivity;
import com.zenmenix.bbsframework.data.form.FormItem;
import com.zenmenix.bbsframework.data.form.LabelItem;
import com.zenmenix.tianya.application.TianyaAppState;

import java.util.ArrayList;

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
    protected void addCustomItems(ArrayList<FormItem> items) {
        // The label is passed null as its last argument and 16L as its id.
        items.add(new LabelItem(this, 16L, "帮助", null));
    }

    @Override
    protected void onCustomAction() {
        // onCustomAction takes no argument, so help opens for whichever custom item fires it. Only
        // the help label is added here.
        startActivity(new Intent(this, TianyaHelpActivity.class));
    }

    @Override
    protected String getUpdateUrl() {
        return TianyaAppState.getInstance().getUpdateUrl();
    }
}
