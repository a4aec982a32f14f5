/*
 * Tab host that a main screen builds on. onCreate registers with ActivityStack, gets a
 * FirebaseAnalytics instance, initializes ThemeManager, sets the layout and publishes the
 * navigation bar in a static field. It then lets the subclass add tabs through initTabs and
 * addTab, and starts an UpdateChecker when getVersionUrl returns a URL. Back, and Home in
 * onKeyDown, open an exit dialog whose confirm button clears the favorite, draft and topic-state
 * caches and kills the process. onStart and onStop report to StatsReporter and log analytics
 * events. onUpdateFound offers a found update for download.
 */
package com.zenmenix.bbsframework.activity;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.zenmenix.bbsframework.ActivityStack;
import com.zenmenix.bbsframework.R;
import com.zenmenix.bbsframework.data.model.DraftCache;
import com.zenmenix.bbsframework.data.model.FavoriteManager;
import com.zenmenix.bbsframework.data.model.ThemeManager;
import com.zenmenix.bbsframework.data.model.TopicStateHelper;
import com.zenmenix.bbsframework.core.util.LinkOpener;
import com.zenmenix.bbsframework.core.util.UpdateChecker;
import com.zenmenix.bbsframework.stats.StatsReporter;
import com.zenmenix.bbsframework.widget.BCNavigation;
import com.google.firebase.analytics.FirebaseAnalytics;

public abstract class BBSMainActivity extends TabActivity implements UpdateChecker.UpdateListener {

	/**
	 * Stays null when getVersionUrl returns null. onUpdateFound only runs as this checker's
	 * listener, so it is set there.
	 */
	private UpdateChecker updateChecker = null;
	/**
	 * Static, so it is shared across instances. Each onCreate sets it and onDestroy drops its own.
	 */
	public static BCNavigation navigationBar;
	private FirebaseAnalytics analytics;
	
	/**
	 * Static so any context can open it. clearCaches runs only when the context is a
	 * BBSMainActivity, and killProcess then ends the whole app process without finishing
	 * activities.
	 */
	public static void showExitDialog(Context context) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("你确定要退出吗?");
		builder.setTitle("社区悦读");
		builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The caches are cleared only once the user confirms; cancel keeps them.
				if (context instanceof BBSMainActivity)
					((BBSMainActivity) context).clearCaches();

				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		builder.create().show();
	}

	private void setupUpdateChecker() {

		// Returning null from getVersionUrl turns the update check off.
		if (getVersionUrl() != null) {
			updateChecker = new UpdateChecker(this);
			updateChecker.setListener(this);
			updateChecker.check(getVersionUrl());
		}
	}
	/**
	 * index is the tab's position in the tab widget. Below Jelly Bean View.setBackground does not
	 * exist, so the older setBackgroundDrawable is used there.
	 */
	protected void updateTabIcon(int index, int dayIconRes, int nightIconRes){
		
		boolean isNightMode = ThemeManager.getInstance().isNightMode();
		View tab = getTabWidget().getChildTabViewAt(index);
		((ImageView) tab.findViewById(R.id.icon)).setImageResource(isNightMode ? nightIconRes : dayIconRes);
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			tab.setBackgroundDrawable(getResources().getDrawable(isNightMode ? R.drawable.tab_layout_night : R.drawable.tab_layout_day));
		else
			tab.setBackground(getResources().getDrawable(isNightMode ? R.drawable.tab_layout_night : R.drawable.tab_layout_day));
	}
	
	public void clearCaches() {

		FavoriteManager.getInstance().clear();
		DraftCache.getInstance().clear();
		TopicStateHelper.getInstance().clear();
	}
	@Override
	public void onCheckFinished(int res) {
		//do nothing
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent evt) {

		// Acting on ACTION_DOWN only means one press opens one dialog, not a second on release.
		// The press is consumed here, so onKeyDown does not open a second dialog for it.
		if (evt.getKeyCode() == KeyEvent.KEYCODE_BACK && evt.getAction() == KeyEvent.ACTION_DOWN) {
			showExitDialog(this);
			return true;
		}
		return super.dispatchKeyEvent(evt);
	}

	/**
	 * Null means no update check.
	 */
	protected abstract String getVersionUrl();
	protected abstract void initTabs();
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance().pushActivity(this);
		
		// analytics stays null if getInstance throws, which is why onStart and onStop test it
		// before logging.
		try{
			analytics = FirebaseAnalytics.getInstance(this);
		}catch(Exception e){Log.d("fbe0:",e.toString());}
		
		
		// Runs before initTabs, whose tabs may call updateTabIcon, and that reads ThemeManager.
		ThemeManager.init(this);
		setContentView(R.layout.main);
		// Set before initTabs so the bar is already published while tabs are created.
		navigationBar = (BCNavigation) findViewById(R.id.navbar);
		initTabs();
		setupUpdateChecker();
	}
	
	@Override
	protected void onDestroy() {

		super.onDestroy();
		ActivityStack.getInstance().removeActivity(this);
		// Only this screen's bar is dropped, never one that a newer main screen has set.
		if (navigationBar == findViewById(R.id.navbar))
			navigationBar = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 keeps a held key to one dialog. Returning false leaves the event
		// unconsumed.
		if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) && event.getRepeatCount() == 0) {
			showExitDialog(this);
		}
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (navigationBar != null) {
			navigationBar.refresh();
		}
		// An overridable hook. The base version refreshes the bar again, doing nothing when it is
		// null.
		refreshNavigation();
	}
	@Override
	protected void onStart() {
		super.onStart();
		// The tab host starts before its tab does, so it is the one to hear that the app came back
		// from the background; the current tab then relaunches the splash.
		if (StatsReporter.onActivityStarted(this) && getCurrentActivity() instanceof BBSActivity)
			((BBSActivity) getCurrentActivity()).showSplash();
		
		String ty = "z";
		try{
			if(analytics !=null){
			
			Bundle bundle = new Bundle();
		
			bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "ty");
			bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, ty+"cbc");
			bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "appstart");
		    // Start and stop events share ITEM_ID and are told apart by CONTENT_TYPE.
		    analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
		    }
		}catch(Exception e){ Log.d("fbe1:",e.toString());}
		
	}
	@Override
	protected void onStop() {
		super.onStop();
		StatsReporter.onActivityStopped(this);
		if(analytics !=null){
		Bundle stopBundle = new Bundle();
		    stopBundle.putString(FirebaseAnalytics.Param.ITEM_ID, "ty");
		    stopBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "zcbc");
		    stopBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "appstop");
		    analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, stopBundle);
		}
	}
	@Override
	public void onUpdateFound(final String downloadUrl, String versionInfo) {

		String text = versionInfo;
		if (versionInfo == null) {
			text = "亲，有新版可供下载了，是否现在下载最新版体验最新功能？";
		}

		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setTitle("更新提示").setMessage(text)
				.setPositiveButton("现在下载", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						updateChecker.download(downloadUrl);
					}

				}).setNegativeButton("以后再说", null).show();
	}

	@Override
	public void onLinkClicked(String url) {
		LinkOpener.open(this, url);
	}
	
	/**
	 * The tab's tag is built from its title. The indicator is inflated without attaching it, and
	 * the intent makes cls the tab's content activity.
	 */
	protected void addTab(String title, Class<?> cls) {
		
		TabHost host = getTabHost();
    	Intent intent = new Intent(this, cls);
    	TabHost.TabSpec spec = host.newTabSpec("tab" + title);
    	View view = LayoutInflater.from(this).inflate(R.layout.tab, getTabWidget(), false);

        TextView titleView = (TextView)view.findViewById(R.id.title);
        titleView.setText(title);      
        spec.setIndicator(view);
    	spec.setContent(intent);
    	host.addTab(spec);
    }
	protected void refreshNavigation() {
		if (navigationBar != null) {
			navigationBar.refresh();
		}
	}
}
