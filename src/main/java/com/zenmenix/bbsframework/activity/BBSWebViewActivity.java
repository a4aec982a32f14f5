/*
 * Shows a web page in a BCWebView set up from intent extras: onCreate reads the start URL,
 * optional headers, title, CSS and JS strings and flags, places the fast-scroll bar per
 * ThemeManager, applies WebSettings, wires the toolbar and then loads the first URL. The static
 * client classes hold the activity through weak references and forward page start, finish, error,
 * progress and URL-loading decisions to overridable activity methods. handlePageFinished injects
 * the JS and CSS once after each loadInitialUrl, records currentUrl, reveals the hidden view and
 * refreshes the title and buttons. afterDestroy detaches and destroys the WebView and drops view
 * references.
 */
package com.zenmenix.bbsframework.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.zenmenix.bbsframework.R;
import com.zenmenix.bbsframework.data.model.ThemeManager;
import com.zenmenix.bbsframework.widget.BCNavigation;
import com.zenmenix.bbsframework.widget.BCWebView;

import cz.msebera.android.httpclient.cookie.Cookie;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

public class BBSWebViewActivity extends BBSActivity implements View.OnClickListener, View.OnTouchListener {

	/**
	 * Holds the activity weakly so the WebView's client does not keep a destroyed activity
	 * reachable; each callback skips forwarding once the reference is cleared.
	 */
	private static class ActivityWebViewClient extends WebViewClient {
		protected WeakReference<BBSWebViewActivity> activityRef;

		public ActivityWebViewClient(BBSWebViewActivity activity) {
			activityRef = new WeakReference<BBSWebViewActivity>(activity);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
			BBSWebViewActivity activity = activityRef.get();
			if (activity != null) {
				activity.onResourceLoaded(view);
			}
		}

		/**
		 * Per client instance: the first onPageStarted blocks network images, and the first
		 * onPageFinished unblocks them and clears the flag, so later pages load images normally.
		 */
		protected Boolean firstLoad = true;

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			Log.i("wc:", String.format("页面加载完成[%s]", url));
			BBSWebViewActivity activity = activityRef.get();
			if (activity != null) {
				try {
					// Each step has its own try so a failure switching the layer type does not
					// skip handlePageFinished.
					if (view.getLayerType() != View.LAYER_TYPE_HARDWARE)
						view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
				} catch (Exception ex) {
				}

				try {
					activity.handlePageFinished(view, url);
				} catch (Exception ex) {
				}
			}

			if (firstLoad) {
				firstLoad = false;
				try {
					view.getSettings().setBlockNetworkImage(false);
				} catch (Exception ex) {
				}
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap bitmap) {
			BBSWebViewActivity activity = activityRef.get();
			if (activity != null) {
				activity.handlePageStarted(view, url, bitmap);
			}

			// The activity hook runs before the superclass callback.
			super.onPageStarted(view, url, bitmap);

			if (firstLoad) {
				try {
					view.getSettings().setBlockNetworkImage(true);
				} catch (Exception ex) {
				}
			}
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			BBSWebViewActivity activity = activityRef.get();
			if (activity != null) {
				activity.onPageError(view, errorCode, description, failingUrl);
			}
			
			Log.e("wc:onReceivedError", String.format("errorCode[%d] description: %s, failingUrl: %s", errorCode, description, failingUrl));
		}
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {  
            // Cancelling rejects every SSL error, so a page with a certificate problem does not
            // load.
            handler.cancel() ;  
        }

		/**
		 * Contract of resolveUrlLoading: -1 consumes the URL and finishes the activity, 0 consumes
		 * it without loading, and any other value lets the WebView load it. With the activity
		 * gone, the result is 0, so activity is never null at the finish call.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			BBSWebViewActivity activity = activityRef.get();
			int result = (activity != null) ? activity.resolveUrlLoading(view, url) : 0;

			if (result == -1) {
				Log.i("wc:", String.format("不跳转，退出url[%s]", url));
				activity.finish();
				return true;
			} else if (result == 0) {
				Log.i("wc:", String.format("不跳转url[%s]", url));
				return true;
			} else {
				Log.i("wc:", String.format("加载url[%s]", url));
				return false;
			}
		}

	}

	/**
	 * Forwards progress updates to updateProgress, which drives the navigation bar's progress
	 * value.
	 */
	private static class ActivityWebChromeClient extends WebChromeClient {
		protected WeakReference<BBSWebViewActivity> activityRef;
		
		public ActivityWebChromeClient(BBSWebViewActivity activity) {
			activityRef = new WeakReference<BBSWebViewActivity>(activity);
		}
		
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			BBSWebViewActivity activity = activityRef.get();
			if(activity != null) {
				activity.updateProgress(view, newProgress);
			}
			
			super.onProgressChanged(view, newProgress);
		}
	}

	/**
	 * handleMessage ignores every message; finish and afterDestroy still remove pending messages
	 * with what 0.
	 */
	static class ActivityHandler extends Handler {
		WeakReference<BBSWebViewActivity> activityRef;

		ActivityHandler(BBSWebViewActivity activity) {
			activityRef = new WeakReference<BBSWebViewActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
		}
	}

	protected BCWebView webView;
	private ImageButton previousButton, nextButton, menuButton;
	private LinearLayout toolbar;
	private Button backButton;
	private Button rightNavButton;
	public  LinearLayout webPage;
	private RelativeLayout webContainer;
	private ActivityHandler messageHandler;

	/**
	 * url is the start URL from the extras; currentUrl is the last finished page and, once set, is
	 * what loadInitialUrl loads.
	 */
	private String url = null, currentUrl = null;
	List<Cookie> cookies = null;
	private HashMap<String, String> additionalHeaders = null;
	private String title = null;
	private String css = null;
	private String js = null;
	/**
	 * True means the next onPageFinished must inject js and css; set again by loadInitialUrl and
	 * cleared after injection.
	 */
	private Boolean injectPending = true;
	/**
	 * When false, resolveUrlLoading returns 0 for every URL, so link clicks keep the current page.
	 */
	protected Boolean allowUrlLoading = true;
	private boolean disableBottomToolBar = false;
	/**
	 * Each activity keeps its own bar; afterDestroy clears only this activity's.
	 */
	public BCNavigation navigationBar;

	/**
	 * Set from the "firsthide" extra; when true the WebView starts invisible until a page
	 * finishes.
	 */
	public boolean firstHide = false;
	@SuppressLint("NewApi")
    private void configureWebSettings() {
		try {
			webView.getSettings().setDomStorageEnabled(true); // 是否启用DOM Storage
																// API。默认false
		} catch (Exception ex) {
		}

		try {
			webView.getSettings().setAppCacheEnabled(true); // 是否启用Application
															// Caches API。默认false
		} catch (Exception ex) {
		}

		try {
			webView.getSettings().setDatabaseEnabled(true);
			// Web databases are stored in the app-private "db" directory.
			String dir = this.getApplicationContext().getDir("db", Context.MODE_PRIVATE).getPath();
			webView.getSettings().setDatabasePath(dir);
		} catch (Exception ex) {
		}

		try {
			webView.getSettings().setAllowFileAccess(true); // 启用或禁用WebView访问文件数据。默认true
		} catch (Exception ex) {
		}

		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				// File access stays enabled, but on API 16+ pages loaded from file URLs cannot
				// reach other file or remote origins.
				webView.getSettings().setAllowFileAccessFromFileURLs(false);
				webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
			}
		} catch (Exception ex) {
		}

		try {
			// Cached content is used whenever present, even if stale, before going to the network.
			webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); // 设置缓存模式。默认LOAD_DEFAULT
		} catch (Exception ex) {
		}
		
		try {
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		    }
		}catch (Exception e) {
		}

		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				webView.getSettings().setLoadsImagesAutomatically(true);
			} else {
				webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Falls back to the start URL when no page has finished yet, and returns silently when both
	 * are null.
	 */
	private void loadInitialUrl() {
		if (currentUrl == null)
			currentUrl = url;

		if (currentUrl == null)
			return;

		injectPending = true;

		// Hidden until handlePageFinished makes it visible, so a half-rendered page is not shown.
		webView.setVisibility(View.INVISIBLE);

		// Extra headers go only with the start URL; after navigating, currentUrl differs and the
		// plain overload is used.
		if (currentUrl.contentEquals(url)) {
			webView.loadUrl(currentUrl, additionalHeaders);
		} else {
			webView.loadUrl(currentUrl);
		}
	}

	/**
	 * Empty hook called for every resource the page loads; subclasses may override it.
	 */
	public void onResourceLoaded(WebView view) {

	}

	public void updateProgress(WebView view, int progress) {
		Log.i("wc:", String.format("url[%s] progress: %d", view.getUrl(), progress));
		
		if(navigationBar != null) {
			navigationBar.setProgressValue(progress);
		}
	}

	public void onPageError(WebView view, int errorCode, String description, String failingUrl) {

	}

	/**
	 * Called after each finished page via the client's onPageFinished.
	 */
	public void handlePageFinished(WebView view, String url) {
		setNextEnabled(view.canGoBack());
		setPreviousEnabled(view.canGoForward());

		if (injectPending) {
			// js and css are passed to loadUrl as-is, so each must be a string loadUrl accepts.
			if (this.js != null)
				view.loadUrl(this.js);

			if (this.css != null)
				view.loadUrl(this.css);

			injectPending = false;
		}

		if (url != null)
			currentUrl = url;

		if (view != null && (view.getVisibility() == View.GONE || view.getVisibility() == View.INVISIBLE)) {
			view.setVisibility(View.VISIBLE);
		}

		// updateTitle prefers the title extra over the page's own title.
		updateTitle(view.getTitle());
		updateNavButtons();
	}

	public void handlePageStarted(WebView view, String url, Bitmap bitmap) {

	}

	public void setNextEnabled(Boolean enabled) {
		if (nextButton != null) {
			nextButton.setEnabled(enabled);
		}

	}

	/**
	 * Returns 1 to load and 0 to consume; "http" also matches "https". Example: "tel:123" gives 0
	 * and is not loaded.
	 */
	public int resolveUrlLoading(WebView view, String url) {
		if (!allowUrlLoading) {
			return 0; // 不要转向，不要退出
		}

		if (url.startsWith("http") || url.startsWith("file")) {
			return 1; // OK,加载这个url
		}

		return 0; // 不要转向，不要退出
	}

	@Override
	public void initView() {

	}

	public void setPreviousEnabled(Boolean enabled) {
		if (previousButton != null) {
			previousButton.setEnabled(enabled);
		}
	}

	/**
	 * A fixed title from the extras always wins; the page title is used only when none was given.
	 */
	protected void updateTitle(String newTitle) {
		if(navigationBar != null) {
			if (this.title != null) {
				navigationBar.setTitle(this.title);
			} else {
				navigationBar.setTitle(newTitle);
			}
	
			navigationBar.refresh();
		}
	}

	@Override
	public void releaseResources() {
	}

	@SuppressLint("NewApi")
    @Override
	public void afterDestroy() {
		// Clearing injectPending stops any late page finish from injecting into a torn-down view.
		injectPending = false;
		if (messageHandler != null) {
			messageHandler.removeMessages(0);
		}

		if (webView != null) {
			// The view is removed from its container and its clients cleared before destroy, so no
			// callback reaches this activity during teardown.
			if (webContainer != null)
				webContainer.removeView(webView);
			webView.removeAllViews();
			webView.setOnClickListener(null);
			webView.setWebViewClient(null);
			webView.setWebChromeClient(null);
			webView.stopLoading();
			webView.freeMemory();
			webView.destroy();
		}

		if (previousButton != null) {
			previousButton.setOnClickListener(null);
			previousButton = null;
		}

		if (menuButton != null) {
			menuButton.setOnClickListener(null);
			menuButton = null;
		}

		if (nextButton != null) {
			nextButton.setOnClickListener(null);
			nextButton = null;
		}

		if (rightNavButton != null) {
			rightNavButton.setOnClickListener(null);
			rightNavButton = null;
		}

		additionalHeaders = null;
		toolbar = null;
		webContainer = null;
		webView = null;
		messageHandler = null;
		url = null;
		cookies = null;
		navigationBar = null;
		backButton = null;
		webPage = null;
	}

	@Override
	public void finish() {
		// Stops loading before the activity finishes.
		webView.stopLoading();
		super.finish();
		if (messageHandler != null) {
			messageHandler.removeMessages(0);
		}
	}

	public BCNavigation getNavigationBar() {
		return navigationBar;
	}

	/**
	 * Must run after onCreate has read disableBottomToolBar. When it is set, the toolbar is
	 * removed and the buttons are never looked up, so they stay null and setPreviousEnabled and
	 * setNextEnabled do nothing.
	 */
	protected void setupToolbar() {
		toolbar = (LinearLayout) findViewById(R.id.webtoolbar);
		if (toolbar != null && disableBottomToolBar) {
			// 隐藏整个底边栏
			webPage.removeView(toolbar);
			toolbar.setVisibility(View.GONE);
			return;
		}

		previousButton = (ImageButton) findViewById(R.id.i_previous);
		previousButton.setClickable(true);
		previousButton.setOnClickListener(this);

		nextButton = (ImageButton) findViewById(R.id.i_next);
		nextButton.setClickable(true);
		nextButton.setOnClickListener(this);

		menuButton = (ImageButton) findViewById(R.id.i_menu);
		menuButton.setClickable(true);
		menuButton.setOnClickListener(this);
	}

	public void initWebView() {
		webView.initialize();
	}

	public void updateNavButtons() {
		try {
			if (webView != null) {
				this.setPreviousEnabled(webView.canGoBack());
				this.setNextEnabled(webView.canGoForward());
			}
		} catch (Exception ex) {
		}
	}

	@Override
	public void onClick(View v) {
		// Previous goes back in history, or finishes the activity when there is no history.
		if (v.equals(previousButton)) {
			if (webView.canGoBack())
				webView.goBack();
			else
				finish();
		}

		if (v.equals(nextButton)) {
			webView.goForward();
		}

		else if (v.equals(menuButton)) {
			// Menu opens the current page in whatever app handles ACTION_VIEW for its URL.
			String url = webView.getUrl();
			if (url == null)
				return;

			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			startActivity(i);
		}
		else if(v.equals(backButton)) {
			 finish();
		}
		else if(v.equals(rightNavButton)) {
			// The right navigation button reloads the current page.
			webView.reload();
		}
	}

	@SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must provide every view looked up below; the WebView and scroll view are
		// dereferenced without null checks.
		setContentView(R.layout.activity_bbsweb_view);
		webPage = (LinearLayout) findViewById(R.id.web_page);
		navigationBar = (BCNavigation) findViewById(R.id.navbar);
		messageHandler = new ActivityHandler(this);
		backButton = (Button)this.findViewById(R.id.bbs_nav_back);
		if(backButton != null) {
			backButton.setOnClickListener(this);
		}
		rightNavButton = (Button)this.findViewById(R.id.bbs_nav_right);
		if(rightNavButton != null) {
			rightNavButton.setOnClickListener(this);
		}
		
		webView = (BCWebView) findViewById(R.id.i_webView);
		webView.setWebViewClient(new ActivityWebViewClient(this));
		webView.setWebChromeClient(new ActivityWebChromeClient(this));
		
		webContainer = (RelativeLayout) findViewById(R.id.containerWebView);
		Intent intent = getIntent();

		// Requires intent extras; a missing "url" leaves url null, and loadInitialUrl then loads
		// nothing.
		this.url = (String) intent.getExtras().get("url");

		if (intent.getExtras().containsKey("additionalHttpHeaders"))
			this.additionalHeaders = (HashMap<String, String>) intent.getExtras().get("additionalHttpHeaders");

		if (intent.getExtras().containsKey("title")) {
			this.title = (String) intent.getExtras().get("title");
			updateTitle(this.title);
		}

		if (intent.getExtras().containsKey("css"))
			this.css = (String) intent.getExtras().get("css");

		if (intent.getExtras().containsKey("js"))
			this.js = (String) intent.getExtras().get("js");

		if (intent.getExtras().containsKey("allowUrlLoading"))
			this.allowUrlLoading = ((Boolean) intent.getExtras().get("allowUrlLoading")).booleanValue();

		if (intent.getExtras().containsKey("firsthide")) {
			this.firstHide =   (Boolean) intent.getExtras().get("firsthide");
		}
		
		// Hidden before the first load; handlePageFinished makes it visible.
		if(firstHide)
			this.webView.setVisibility(View.INVISIBLE);

		if (intent.getExtras().containsKey("disableBottomToolBar")) {
			this.disableBottomToolBar = (Boolean) getIntent().getExtras().get("disableBottomToolBar");
		}

		// Fast-scroll mode 2 pins the custom bar right and 0 pins it left, both replacing the
		// native scrollbar; 1 hides it and restores the native one, and any other value leaves the
		// layout unchanged.
		final View scrollView = findViewById(R.id.i_webview_scroll);
		final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();

		// 读取当前的配置
		switch (ThemeManager.getInstance().getFastScrollMode()) {
    		case 2:
    			//右边
    			this.webView.setVerticalScrollBarEnabled(false);
    			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
    			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
    			scrollView.setLayoutParams(layoutParams);
    			this.webView.attachScrollBar(scrollView);
    			break;
    			
    		case 0:
    			//左边
    			this.webView.setVerticalScrollBarEnabled(false);
    			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
    			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
    			scrollView.setLayoutParams(layoutParams);
    			this.webView.attachScrollBar(scrollView);
    			break;
    			
    		case 1:
    			//隐藏
    			scrollView.setVisibility(View.GONE);
				this.webView.setVerticalScrollBarEnabled(true);
    			break;
		}

		// JavaScript is enabled outside the try blocks, before the other settings are applied.
		webView.getSettings().setJavaScriptEnabled(true);

		try {
			configureWebSettings();
		} catch (Exception ex) {
		}

		// 允许第三方Cookie
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	        // Lets pages in this WebView set and read third-party cookies on API 21+.
	        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
	    }

		webView.requestFocus(View.FOCUS_DOWN);
		// Toolbar setup needs disableBottomToolBar, which was read from the extras above.
		setupToolbar();

		if (navigationBar != null)
			navigationBar.initialize();

		initWebView();
		// Loading comes last so clients, settings and the toolbar are all in place before the
		// first callbacks.
		this.loadInitialUrl();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true consumes every touch event this listener receives.
		return true;
	}
}
