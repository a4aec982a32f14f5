package com.zenmenix.bbsframework.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmenix.bbsframework.R;
import com.zenmenix.bbsframework.data.model.BBSPost;
import com.zenmenix.bbsframework.data.model.DraftCache;
import com.zenmenix.bbsframework.data.model.ThemeManager;
import com.zenmenix.bbsframework.data.model.ThreadPost;
import com.zenmenix.bbsframework.data.model.TopicPage;
import com.zenmenix.bbsframework.data.model.TopicStateHelper;
import com.zenmenix.bbsframework.data.source.ThreadLoader;
import com.zenmenix.bbsframework.data.task.AsyncLoader;
import com.zenmenix.bbsframework.widget.BCWebView;
import com.zenmenix.bbsframework.widget.LoginDialog;
import com.zenmenix.bbsframework.widget.PageDialog;
import com.zenmenix.bbsframework.widget.ThreadMenuDialog;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.qq.e.comm.util.AdError;

import cz.msebera.android.httpclient.cookie.Cookie;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BBSThreadActivity extends BBSActivity implements View.OnClickListener, ThreadMenuDialog.ThreadMenuListener,
		NativeAD.NativeAdListener {
	private ImageButton firstButton;
	private ImageButton nextButton;
	private ImageButton pageButton;
	private ImageButton lastButton;
	private ImageButton previousButton;
	private ImageButton menuButton;
	private ImageButton exitButton;

	protected BCWebView webView;

	/**
	 * Tag that marks the loading overlay, so it can be found and removed from rootLayout without
	 * keeping a separate reference to its parent.
	 */
	private static String progressTag = "progress";

	/**
	 * The page URL last passed to loadThreadUrl. It is reused for refresh, as a browser fallback
	 * and as an extra for the reply screen.
	 */
	protected String currentUrl ;// 当前页面的URL。

	/**
	 * The thread being shown, read from the launching intent. The same object is given to
	 * threadLoader in onCreate, so the loader's page fields and this one stay in step.
	 */
	private BBSPost item;
	/**
	 * Set only after a page returns at least one post. While it is null, goToPage, showPageDialog
	 * and the next-page fling do nothing.
	 */
	private TopicPage pageInfo;
	private ThreadLoader threadLoader;

	private LinearLayout toolbar;

	private GestureDetector gestureDetector; // 手势对象
	/**
	 * 1-based page number. goToPage sets it before loading, and the load task then replaces it
	 * with the number the loader reports.
	 */
	private int currentPage;
	private int lastPage;
	/**
	 * True from showProgress until removeProgressView. It blocks page jumps so that only one
	 * download runs at a time.
	 */
	private boolean loading;

	private BannerView bannerView;
	private NativeAD nativeAd;
	private NativeADDataRef nativeAdData;
	private RelativeLayout rootLayout;// 显示正在下载框。

	private View progressView;
	private TextView loadingText;
	/**
	 * Filled by the load task from the loader and passed to the reply screen as "preVC".
	 */
	public Boolean previousFlag ;

	/**
	 * Image URLs of the current page, in page order. A double-tapped image is matched against this
	 * list to pick the pager index.
	 */
	private ArrayList<String> imageUrls;
	/**
	 * Posts currently on screen, stored by showPosts. Reply link numbers index into this list.
	 */
	private ArrayList<ThreadPost> posts;
	/**
	 * Index of the post to quote when replying. -1 means reply to the thread without quoting.
	 */
	private int replyIndex;// 设置回复的位置
	private LoadThreadTask loadTask;// 用于下载网页的任务。

	/**
	 * When true, the shell hides ordinary posts and keeps only the landlord's.
	 */
	private boolean landlordOnly;
	/**
	 * Message 0 toggles the toolbar and message 1 reloads the native ad. Both are sent with
	 * removeMessages first, so at most one of each kind is pending.
	 */
	private ActivityHandler uiHandler = new ActivityHandler(this);
	private ViewGroup adContainer;

	@SuppressLint("SetJavaScriptEnabled")
	private void setupWebView() {
		// Every touch goes to the gesture detector first. GestureHandler always returns false, so
		// the WebView still scrolls and follows links normally.
		webView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});

		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new ThreadWebViewClient(this));
		View scrollv = findViewById(R.id.webview_scroll);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) scrollv
				.getLayoutParams();
		// Mode 0 places the custom scroll bar view on the left and mode 2 places it on the right;
		// both turn off the WebView's own bar. Mode 1 hides the custom view and uses the native
		// bar. Passing 0 to addRule clears the opposite alignment left over from the layout.
		switch (ThemeManager.getInstance().getFastScrollMode()) {
		case 0:
			webView.setVerticalScrollBarEnabled(false);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			scrollv.setLayoutParams(params);
			webView.attachScrollBar(scrollv);
			break;
		case 1:
			scrollv.setVisibility(View.GONE);
			webView.setVerticalScrollBarEnabled(true);
			break;
		case 2:
			webView.setVerticalScrollBarEnabled(false);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			scrollv.setLayoutParams(params);
			webView.attachScrollBar(scrollv);
			break;
		}
		// The shell has no posts yet. The thread URL serves only as the base URL, so relative
		// links and images in later post HTML resolve against the forum site.
		final String html = buildHtml();
		webView.loadDataWithBaseURL(item.getUrl(), html, "text/html",
				"utf-8", null);
		// The name "Android" must match the calls in the shell's script, getImageSrc and
		// getURLFromTap.
		webView.addJavascriptInterface(new JsBridge(this), "Android");
		// Toggles the toolbar once after 15 seconds unless a tap or a handled link cancels the
		// message first.
		Message msg = Message.obtain();
		msg.what = 0;
		uiHandler.removeMessages(0);
		uiHandler.sendMessageDelayed(msg, 15000);
	}

	/**
	 * Receives callbacks from the shell's script. It holds the activity weakly, so the WebView
	 * does not keep a finished activity alive.
	 */
	private static class JsBridge {
		private WeakReference<BBSThreadActivity> activityRef;

		public JsBridge(BBSThreadActivity activity) {
			activityRef = new WeakReference<BBSThreadActivity>(activity);
		}

		@JavascriptInterface
		public void setDoubleTapImageURL(String imageUrl) {
			BBSThreadActivity activity = activityRef.get();
			if (activity == null || activity.imageUrls == null
					|| activity.imageUrls.size() <= 0) {
				return;
			}
			for (int i = 0; i < activity.imageUrls.size(); i++) {
				if (imageUrl.equalsIgnoreCase(activity.imageUrls.get(i))) {
					activity.openImage(i);
					break;
				}
			}
		}

		@JavascriptInterface
		public void setTapURL(String url) {
			BBSThreadActivity activity = activityRef.get();
			if (activity == null)
				return;
			activity.uiHandler.removeMessages(0);
		}
	}

	private static class ThreadWebViewClient extends WebViewClient {
		protected WeakReference<BBSThreadActivity> activityRef;

		public ThreadWebViewClient(BBSThreadActivity activity) {
			activityRef = new WeakReference<BBSThreadActivity>(activity);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			BBSThreadActivity activity = activityRef.get();
			if (activity == null)
				return;
			try {
				view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
			} catch (Exception e) {
			}
			activity.applyFontSize();
			activity.loadFirstPage();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			BBSThreadActivity activity = activityRef.get();
			if (activity == null)
				return true;
			// 页面内的链接都由本地处理。
			boolean handled = true;
			if (url.equalsIgnoreCase("http://next/")) {
				activity.goToPage(activity.currentPage + 1);
			} else if (url.equalsIgnoreCase("http://prev/")) {
				activity.goToPage(activity.currentPage - 1);
			} else if (url.equalsIgnoreCase("http://back/")) {
				activity.finish();
			} else if (url.equalsIgnoreCase("http://last/")) {
				activity.goToPage(activity.lastPage);
			} else if (url.equalsIgnoreCase("http://first/")) {
				activity.goToPage(1);
			} else if (url.equalsIgnoreCase("http://refresh/")) {
				activity.loadThreadUrl(activity.currentUrl);
			} else if (url.startsWith("http://reply_")) {
				activity.checkLoginAndReply(Integer.parseInt(url.replace(
						"http://reply_", "").replace("/", "")));
			} else if (url.startsWith("http://weborg/")
					|| url.startsWith("http://org/")) {
				activity.openBrowser();
			} else if (url.startsWith("http://toguser/")) {
				activity.landlordOnly = !activity.landlordOnly;
				activity.toggleLandlordMode();
			} else if (url.startsWith("http://share/")) {
				activity.shareThread();
			} else if (url.startsWith("http://clickads_gdt/")) {
				activity.clickNativeAd();
			} else {
				handled = false;
			}
			// Any recognised link cancels the pending toolbar toggle that the tap scheduled.
			if (handled)
				activity.uiHandler.removeMessages(0);
			return true;
		}
	}

	private void initProgressView() {
		// Inflated once and reused. showProgress re-adds this same view for every load.
		progressView = getLayoutInflater().inflate(R.layout.bcprogress, null);
		progressView.setTag(progressTag);
		loadingText = (TextView) progressView.findViewById(R.id.loadingmsg);
	}

	private void removeProgressView() {
		// Cleared before the null check, so navigation is unblocked even after rootLayout has been
		// released.
		loading = false;
		if (rootLayout == null)
			return;
		View v = rootLayout.findViewWithTag(progressTag);
		if (v != null)
			rootLayout.removeView(v);
	}

	/**
	 * Switches between the toolbar and the banner ad so that only one is visible at a time.
	 * Showing the toolbar also schedules another toggle after 10 seconds to hide it again. Any
	 * visibility other than VISIBLE or INVISIBLE is left unchanged.
	 */
	private void toggleToolbar() {
		switch (toolbar.getVisibility()) {
		case View.VISIBLE:
			if(adContainer != null)
				adContainer.setVisibility(View.VISIBLE);
			toolbar.setVisibility(View.INVISIBLE);
			break;
		case View.INVISIBLE:
			toolbar.setVisibility(View.VISIBLE);
			if(adContainer != null)
				adContainer.setVisibility(View.INVISIBLE);
			Message msg = Message.obtain();
			msg.what = 0;
			uiHandler.removeMessages(0);
			uiHandler.sendMessageDelayed(msg, 10000);
			break;
		}
	}

	private static class GestureHandler extends
			GestureDetector.SimpleOnGestureListener {
		protected WeakReference<BBSThreadActivity> activityRef;

		public GestureHandler(BBSThreadActivity activity) {
			activityRef = new WeakReference<BBSThreadActivity>(activity);
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			BBSThreadActivity activity = activityRef.get();
			if (activity == null)
				return false;
			float density = activity.getResources().getDisplayMetrics().density;
			// Touch coordinates are in device pixels, while elementFromPoint in the page expects
			// CSS pixels. For example, x=540 at density 3.0 becomes 180.
			int x = (int) (e.getX() / density);
			int y = (int) (e.getY() / density);
			activity.webView.loadUrl(String.format(
					"javascript:getImageSrc(%d,%d);", x, y));
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// 必须是水平方向的左右方向的移动
			int dx = (int) (e2.getX() - e1.getX());
			int dy = (int) (e2.getY() - e1.getY());
			// A fling counts only if it is mostly horizontal: more than 100 px across and less
			// than 50 px vertically. A rightward fling closes the thread. A leftward fling opens
			// the next page, unless no page has loaded yet or a download is still running.
			if (Math.abs(dx) > 100 && Math.abs(dy) < 50) {
				BBSThreadActivity activity = activityRef.get();
				if (activity == null)
					return false;
				if (velocityX > 0) {
					activity.finish();
				} else {
					if (activity.pageInfo == null)
						return false;
					if (activity.loading)
						return false;
					activity.goToPage(activity.currentPage + 1);
				}
			}
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			BBSThreadActivity activity = activityRef.get();
			if (activity == null)
				return false;
			float density = activity.getResources().getDisplayMetrics().density;
			int x = (int) (e.getX() / density);
			int y = (int) (e.getY() / density);
			activity.webView.loadUrl(String.format(
					"javascript:getURLFromTap(%d,%d);", x, y));
			Message msg = Message.obtain();
			msg.what = 0;
			activity.uiHandler.removeMessages(0);
			// The 250 ms delay gives the script time to call setTapURL, which cancels this toggle
			// when the tap hit a link.
			activity.uiHandler.sendMessageDelayed(msg, 250);
			return false;
		}
	}

	/**
	 * Opens the page picker only after the first page has loaded and while no download is running,
	 * because pageInfo supplies the current page and the page count.
	 */
	private void showPageDialog() {
		if (pageInfo == null)
			return;
		if (loading)
			return;
		PageDialog pd = new PageDialog(this);
		pd.setPages(pageInfo.getCurrentPage(), pageInfo.getPageCount());
		pd.setListener(new PageDialog.PageListener() {

			@Override
			public void onPageSelected(int pageNumber) {
				goToPage(pageNumber);
			}
		});
		pd.show();
	}

	private void showMenuDialog() {
		ThreadMenuDialog dlg = new ThreadMenuDialog(this,
				R.style.full_screen_dialog);
		dlg.setListener(this);
		dlg.setOwnerOnly(landlordOnly);
		// The dialog opens with the current landlord-only and favorite states, so its toggles show
		// what selecting them will change.
		dlg.setFavorite(DraftCache.getInstance().isFavorite(item));
		dlg.show();
	}

	@Override
	public boolean onItemClick(ThreadMenuDialog dialog, int position) {
		switch (position) {
		case 0:
			checkLoginAndReply(-1);
			break;
		case 1:
			landlordOnly = !landlordOnly;
			toggleLandlordMode();
			break;
		case 2:
			String msg;
			if (DraftCache.getInstance().isFavorite(item)) {
				DraftCache.getInstance().removeFavorite(item);
				msg = "好的，已经删除了该收藏帖了。";
			} else {
				DraftCache.getInstance().addFavorite(item);
				msg = "亲，已经帮你收藏帖子了。";
			}
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			break;
		case 3:
			openBrowser();
			break;
		case 4:
			shareThread();
			break;
		case 5:
			goToPage(currentPage);
			break;
		case 6:
			ThemeManager.getInstance().setFontSize(0);
			applyFontSize();
			dialog.updateFontLayout();
			return false;
		case 7:
			ThemeManager.getInstance().setFontSize(1);
			applyFontSize();
			dialog.updateFontLayout();
			return false;
		case 8:
			ThemeManager.getInstance().setFontSize(2);
			applyFontSize();
			dialog.updateFontLayout();
			return false;
		case 9:
			boolean night = !ThemeManager.getInstance().isNightMode();
			ThemeManager.getInstance().setNightMode(night);
			applyTheme();
			dialog.applyTheme();
			return false;
		default:
			return false;
		}
		return true;
	}

	private void applyFontSize() {
		// Each array is indexed by the stored font size, which must be 0, 1 or 2. For example,
		// size 1 sends 17px body text and 13px, 13px and 1px to style the landlord button.
		String[] bodySizes = { "15px", "17px", "20px" };
		String[] buttonSizes = { "12px", "13px", "14px" };
		String[] lineHeights = { "11px", "13px", "14px" };
		String[] marginTops = { "1px", "1px", "2px" };
		int size = ThemeManager.getInstance().getFontSize();
		String script = String.format(
				"javascript:setFontSize('%s','%s','%s','%s')",
				bodySizes[size], buttonSizes[size], lineHeights[size],
				marginTops[size]);
		webView.loadUrl(script);
	}

	private void toggleLandlordMode() {
		if (landlordOnly) {
			Toast.makeText(this, "启用只看楼主模式。", Toast.LENGTH_SHORT).show();
			// setUserModel(0) hides div.fau, the non-landlord posts, through the second CSS rule
			// of the shell. It also renames the floating button to offer the way back.
			webView.loadUrl("javascript:setUserModel(0);");
		} else {
			Toast.makeText(this, "启用全部跟贴模式。", Toast.LENGTH_SHORT).show();
			webView.loadUrl("javascript:setUserModel(1);");
		}
	}

	// 有上次阅读记录时从该页开始，否则从第一页开始。
	private void loadFirstPage() {
		String url;
		// The last URL and page come from the record that the load task saved through
		// TopicStateHelper, so reopening a thread resumes where reading stopped.
		if (item.getLastUrl() != null) {
			currentPage = item.getLastPage();
			url = item.getLastUrl();
		} else {
			currentPage = 1;
			url = item.getUrl();
		}
		loadThreadUrl(url);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void applyTheme() {
		boolean night = ThemeManager.getInstance().isNightMode();
		// Before Jelly Bean only setBackgroundDrawable exists. From Jelly Bean on, setBackground
		// is used for the same drawables.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			progressView.setBackgroundDrawable(getResources().getDrawable(
					night ? R.drawable.progressbk_night : R.drawable.progressbk));
			toolbar.setBackgroundDrawable(getResources().getDrawable(
					night ? R.drawable.toolbarbg_night
							: R.drawable.toolbarbg));
		} else {
			progressView.setBackground(getResources().getDrawable(
					night ? R.drawable.progressbk_night : R.drawable.progressbk));
			toolbar.setBackground(getResources().getDrawable(
					night ? R.drawable.toolbarbg_night
							: R.drawable.toolbarbg));
		}
		rootLayout.setBackgroundColor(ThemeManager.getInstance().getBackgroundColor());
		if (night) {
			webView.setBackgroundColor(Color.BLACK);
			// Besides the native background, the shell's script switches the body class, so the
			// night-only CSS rules apply without reloading the posts.
			webView.loadUrl("javascript:setViewModel(true);");
		} else {
			webView.setBackgroundColor(Color.WHITE);
			webView.loadUrl("javascript:setViewModel(false);");
		}
		webView.refreshScrollBar();
	}

	/**
	 * Subclass hook. A non-null referer sends login to a web login page. Null uses the in-app
	 * LoginDialog.
	 */
	public String getRefererUrl(){
		return null;
	}
	
	public  String getUserAgent(){
		return null;
	}
	
	protected Class<?> getLoginClass() {
		return BBSWebLogin.class;
	}

	protected void onLoginCancelled() {
	}

	public  List<Cookie> getCookies() {
		return null;
	}

	protected Class<?> getWebViewClass() {
		return BBSWebViewActivity.class;
	}
	
	public Boolean getPreviousFlag(){
		return previousFlag;
	}

	/**
	 * Remembers which post to quote before asking for login, so the reply that follows a
	 * successful web login in onActivityResult still quotes that post.
	 */
	private void checkLoginAndReply(int position) {
		replyIndex = position;
		if (!isLoggedIn()) {
			AlertDialog loginDialog = new AlertDialog.Builder(BBSThreadActivity.this)
					.create();
			loginDialog.setTitle("社区悦读");
			loginDialog.setMessage("你尚未登录论坛，是否现在登录?");
			// The button labelled login is assigned to the negative slot and the one labelled
			// cancel to the positive slot. Only the negative button does anything.
			loginDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "登录",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							requestLogin();
						}
					});
			loginDialog.setButton(AlertDialog.BUTTON_POSITIVE, "取消",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// DO nothing.
						}
					});
			loginDialog.show();
		} else {
			onReplyClicked();
		}
	}

	/**
	 * A logged-in user asked to reply. Subclasses may prepare the reply first; by default it opens
	 * at once.
	 */
	protected void onReplyClicked() {
		openReply();
	}

	/**
	 * Preparing a reply failed; subclasses tell the user.
	 */
	protected void onReplyFailed() {
	}

	/**
	 * The web login is started with request code 99, which onActivityResult watches for. The
	 * dialog path reports only a cancel, through onLoginCancelled.
	 */
	private void requestLogin() {
		String url = getRefererUrl();
		if(url != null)
			openLoginPage(url);
		else{
			LoginDialog dlg = new LoginDialog(this);
			dlg.setListener(new LoginDialog.LoginListener() {
				
				@Override
				public void onCancel() {
					onLoginCancelled();
				}
			});
			dlg.show();
		}
	}

	public void openLoginPage(String refererUrl) {
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("Referer", refererUrl);
		if (getUserAgent() != null)
			headers.put("User-Agent", getUserAgent());
		openWebPage(getLoginClass(), refererUrl, getCookies(), headers, "登陆",
				true, null, null, true, true, 99);
	}

	/**
	 * Launches one of the web-view screens with its settings passed as intent extras. A null
	 * target falls back to BBSWebViewActivity. Optional values are put only when present, so the
	 * target sees them as missing, not as null or false.
	 */
	protected void openWebPage(Class<?> target, String url,
			List<Cookie> cookies, HashMap<String, String> headers,
			String title, boolean disableToolbar, String css, String js,
			boolean allowUrlLoading, boolean forResult, int requestCode) {
		Intent intent = new Intent(this,
				target == null ? BBSWebViewActivity.class : target);
		intent.putExtra("url", url);
		if (title != null)
			intent.putExtra("title", title);
		if (disableToolbar)
			intent.putExtra("disableBottomToolBar", true);
		if (css != null)
			intent.putExtra("css", css);
		if (js != null)
			intent.putExtra("js", js);
		if (headers != null)
			intent.putExtra("additionalHttpHeaders", headers);
		if (cookies != null) {
			// 把登录的Cookie同步到WebView。
			CookieSyncManager.createInstance(this);
			CookieManager.getInstance().setAcceptCookie(true);
			for (Cookie cookie : cookies) {
				// Each cookie is written in the form "name=value; domain=host" into the WebView
				// cookie store for the target URL before the screen starts, so the page opens
				// already logged in.
				String cookieString = cookie.getName() + "="
						+ cookie.getValue() + "; domain=" + cookie.getDomain();
				CookieManager.getInstance().setCookie(url, cookieString);
			}
			CookieSyncManager.getInstance().sync();
		}
		if (allowUrlLoading)
			intent.putExtra("allowUrlLoading", allowUrlLoading);
		if (forResult)
			startActivityForResult(intent, requestCode);
		else
			startActivity(intent);
	}

	protected void openReplyPage(String url, List<Cookie> cookies,
			String referer, String userAgent, String css, String js) {
		HashMap<String, String> headers;
		// With neither header given, no header map is sent at all.
		if (referer == null && userAgent == null) {
			headers = null;
		} else {
			headers = new HashMap<String, String>();
			if (referer != null)
				headers.put("Referer", referer);
			if (userAgent != null)
				headers.put("User-Agent", userAgent);
		}
		openWebPage(getWebViewClass(), url, cookies, headers, "回帖", true,
				css, js, true, false, -1);
	}

	protected void openReply() {
		// Extras are filled once from parseExtras(null) when the thread has none yet, so the reply
		// screen always receives the thread with its extras set.
		if (item.getExtras() == null)
			item.setExtras(threadLoader.parseExtras(null));
		String content = null;
		// An index of -1, or one past the end of posts, leaves content null, and the reply opens
		// with no quoted text.
		if (replyIndex >= 0 && replyIndex < posts.size())
			content = buildPostHtml(posts.get(replyIndex));
		if (shouldSkipReply(content))
			return;
		// A subclass can return null here to disable the reply screen.
		Class<?> replyClass = getReplyClass();
		if (replyClass == null)
			return;
		Intent intent = new Intent(this, replyClass);
		intent.putExtra("Item", item);
		intent.putExtra("currentUrl", (currentUrl == null) ? "" : currentUrl);
		intent.putExtra("preVC", getPreviousFlag());
		if (content != null)
			intent.putExtra("Content", content);
		startActivity(intent);
	}

	protected Class<?> getReplyClass() {
		return BBSReplyActivity.class;
	}

	// 子类如果返回true，则不会显示回复窗口。
	protected Boolean shouldSkipReply(String content) {
		return false;
	}

	protected boolean isLoggedIn() {
		return false;
	}


	private void shareThread() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, item.getTitle());
		intent.putExtra(Intent.EXTRA_TEXT,
				String.format("好贴推荐 %s", item.getUrl()));
		startActivity(Intent.createChooser(intent, "转发分享"));
	}

	private void loadItemFromIntent() {
		Bundle extras = getIntent().getExtras();
		// The launching intent must carry the thread under "BBSItem". It also becomes
		// TopicStateHelper's current thread.
		item = (BBSPost) extras.get("BBSItem");
		TopicStateHelper.getInstance().setCurrent(item);
	}

	/**
	 * The HTML goes into a single-quoted string literal inside a javascript: URL. Apostrophes
	 * become an HTML entity so they cannot end the literal, line breaks are removed because the
	 * literal cannot span lines, and backslashes are doubled so the script sees one. For example,
	 * "it's" becomes "it&#039;s".
	 */
	private void setSectionHtml(String sectionId, String html) {
		if (webView == null)
			return;
		html = html.replace("'", "&#039;");
		html = html.replace("\r", "");
		html = html.replace("\n", "");
		html = html.replace("\\", "\\\\");
		String script = String
				.format("javascript:setSection('%s','%s');", sectionId, html);
		webView.loadUrl(script);
	}

	private void initToolbar() {
		toolbar = (LinearLayout) findViewById(R.id.toolbar);
		toolbar.setClickable(true);
		firstButton = (ImageButton) findViewById(R.id.first);
		firstButton.setClickable(true);
		firstButton.setOnClickListener(this);
		previousButton = (ImageButton) findViewById(R.id.previous);
		previousButton.setClickable(true);
		previousButton.setOnClickListener(this);
		nextButton = (ImageButton) findViewById(R.id.next);
		nextButton.setClickable(true);
		nextButton.setOnClickListener(this);
		lastButton = (ImageButton) findViewById(R.id.last);
		lastButton.setClickable(true);
		lastButton.setOnClickListener(this);
		pageButton = (ImageButton) findViewById(R.id.page);
		pageButton.setClickable(true);
		pageButton.setOnClickListener(this);
		exitButton = (ImageButton) findViewById(R.id.exit);
		exitButton.setClickable(true);
		exitButton.setOnClickListener(this);
		menuButton = (ImageButton) findViewById(R.id.menu);
		menuButton.setClickable(true);
		menuButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.equals(firstButton)) {
			goToPage(1);
		} else if (v.equals(nextButton)) {
			goToPage(currentPage + 1);
		} else if (v.equals(lastButton)) {
			// Unlike the next button, which relies on goToPage's check, the last button compares
			// against lastPage itself, so on the final page it only shows the hint.
			if (currentPage < lastPage)
				goToPage(lastPage);
			else
				showToast("亲，这是最后一页，向右滑返回列表。");
		} else if (v.equals(previousButton)) {
			goToPage(currentPage - 1);
		} else if (v.equals(pageButton)) {
			showPageDialog();
		} else if (v.equals(menuButton)) {
			showMenuDialog();
		} else if (v.equals(exitButton)) {
			finish();
		}
	}

	/**
	 * Subclass hook that supplies the site-specific parser. onCreate sets its item and calls it on
	 * every load.
	 */
	protected ThreadLoader createThreadLoader() {
		return null;
	}

	protected BBSPost getItem() {
		return item;
	}

	@Override
	public void onBackPressed() {
		// Cancelling the download first lets back exit at once without waiting for the page.
		if (loadTask != null)
			loadTask.cancel(true);// 快速退出。
		super.onBackPressed();
	}

	protected Class<?> getBrowserClass() {
		return BBSWebViewBrowser.class;
	}

	protected void openBrowser() {
		// Prefers the thread URL that the loader parsed, falling back to the URL last loaded. With
		// neither, nothing opens.
		String url = (item.getUrl() == null) ? currentUrl : item.getUrl();
		if (url == null)
			return;
		openWebPage(getBrowserClass(), url, getCookies(), null, item.getTitle(),
				false, null, null, true, false, -1);
	}

	/**
	 * Holds the activity weakly, so delayed toolbar and ad messages do not keep a finished
	 * activity in memory.
	 */
	static class ActivityHandler extends Handler {
		WeakReference<BBSThreadActivity> activityRef;

		ActivityHandler(BBSThreadActivity activity) {
			activityRef = new WeakReference<BBSThreadActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			BBSThreadActivity activity = activityRef.get();
			if (activity == null)
				return;
			switch (msg.what) {
			case 0:
				activity.toggleToolbar();
				break;
			case 1:
				activity.loadNativeAd();
				break;
			}
		}
	}

	private void loadNativeAd() {
		// Skipped while the activity is not resumed, so the 30-second reload chain stops in the
		// background, and onResume starts it again.
		if (!this.isActivityResumed())
			return;
		if (nativeAd == null)
			nativeAd = new NativeAD(this, getAppId(), getNativePosId(), this);
		if (nativeAd != null)
			nativeAd.loadAD(1);
	}

	@Override
	public void onNoAD(AdError error) {
	}

	@Override
	public void onADError(NativeADDataRef adData, AdError error) {
	}

	@Override
	public void onADLoaded(List<NativeADDataRef> ads) {
		Log.i("ADS THREAD", "广告来了");
		if (ads != null && ads.size() > 0) {
			nativeAdData = ads.get(0);
		}
		// Insertion is posted to the UI thread because it touches the WebView.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				insertNativeAd();// 插入广告。
			}
		});

		// 30秒后重新加载广告；仍在等待的那次被替换，恢复时不会多出一条链。
		if (uiHandler != null) {
			uiHandler.removeMessages(1);
			uiHandler.sendEmptyMessageDelayed(1, 30000);
		}
	}

	@Override
	public void onADStatusChanged(NativeADDataRef adData) {
	}

	private void clickNativeAd() {
		if (nativeAdData != null) {
			nativeAdData.onClicked(webView);
		}
	}

	/**
	 * Writes the ad into the nativead_gdt div that buildPostsHtml places after the first post. If
	 * the ad arrives before that, buildPostsHtml embeds it when the posts are drawn.
	 */
	private void insertNativeAd() {
		if (nativeAdData != null) {
			String imgUrl = nativeAdData.getImgUrl();
			String imageTag = "";
			if (imgUrl != null)
				imageTag = String.format("<img src=\"%s\"/>", imgUrl);
			nativeAdData.onExposured(webView);// 向广点通报告已经曝光。
			String desc = nativeAdData.getDesc();
			String html = String
					.format("<a class=\"adc\" href=\"http://clickads_gdt\"><div class = \"nad\"><div class=\"ads_gdt\">推广</div><div class=\"nadt\">%s</div><div class=\"nads\">%s</div>%s</div></a>",
							nativeAdData.getTitle(), desc, imageTag);
			setSectionHtml("nativead_gdt", html);
		}
	}

	protected String getAppId() {
		return "";
	}

	protected String getBannerPosId() {
		return "";
	}

	protected String getNativePosId() {
		return "";
	}

	/**
	 * The banner sits in a transparent container pinned to the bottom of the window, above the
	 * thread layout. toggleToolbar hides it whenever the toolbar is shown.
	 */
	private void initBannerAd() {
		FrameLayout.LayoutParams adlp = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		adlp.bottomMargin = 0;
		adlp.gravity = Gravity.BOTTOM;
		adContainer = new LinearLayout(getApplicationContext());
		adContainer.setBackgroundColor(Color.TRANSPARENT);
		addContentView(adContainer, adlp);
		bannerView = new BannerView(this, ADSize.BANNER, getAppId(),
				getBannerPosId());
		bannerView.setRefresh(30);
		bannerView.setADListener(new AbstractBannerADListener() {

			@Override
			public void onADReceiv() {
				Log.i("AD_DEMO", "ONBannerReceive");
			}

			@Override
			public void onNoAD(AdError error) {
				Log.i("AD_DEMO", "BannerNoAD，eCode=" + error);
			}
		});
		LinearLayout.LayoutParams bvlp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		bvlp.gravity = Gravity.CENTER;
		adContainer.addView(bannerView, bvlp);
		bannerView.loadAD();
	}

	/**
	 * Every load clears the old posts and footer and redraws only the header, then replaces any
	 * running task. A cancelled task does not update the page fields.
	 */
	private void loadThreadUrl(String url) {
		if (url == null || item == null)
			return;
		currentUrl = url;
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		String headHtml = buildHeaderHtml(item);
		setSectionHtml("head_block", headHtml);
		setSectionHtml("content_block", "");
		setSectionHtml("foot_block", "");
		loadTask = new LoadThreadTask(this);
		loadTask.execute(url);
	}

	private static class LoadThreadTask extends
			AsyncLoader<String, Void, ArrayList<ThreadPost>, BBSThreadActivity> {

		public LoadThreadTask(BBSThreadActivity thread) {
			super(thread);
		}

		@Override
		protected ArrayList<ThreadPost> doInBackground(BBSThreadActivity thread,
				String... params) {
			String url = params[0];
			if (thread.threadLoader == null)
				return null;
			// The loader learns the requested page before parsing. After a successful parse,
			// currentPage is replaced by the page number the loader reports.
			thread.threadLoader.setPage(thread.currentPage);
			ArrayList<ThreadPost> posts = thread.threadLoader.parsePosts(url);
			// A cancelled or superseded load leaves the screen's page fields to the newer one.
			if (posts != null && posts.size() > 0 && !isCancelled()) {
				thread.pageInfo = thread.threadLoader.parsePageInfo(url);
				if (thread.pageInfo != null) {
					thread.item.setCurrentPage( thread.pageInfo.getCurrentPage());
					thread.item.setPageCount( thread.pageInfo.getPageCount());
				}
				thread.imageUrls = thread.threadLoader.parseImageUrls(url);
				thread.item.setUrl(thread.threadLoader.parseUrl(url));
				thread.item.setTitle(thread.threadLoader.parseTitle(url));
				// threadLoader.item is the same object as thread.item, so these read back the page
				// number and page count that were just set from pageInfo.
				thread.currentPage = thread.threadLoader.item.getCurrentPage();
				thread.lastPage = thread.threadLoader.item.getPageCount();
				thread.previousFlag = thread.threadLoader.getPreviousFlag();
				// The page number and URL are saved as the last-read position, which loadFirstPage
				// uses the next time this thread opens.
				thread.item.setLastPage(thread.currentPage);
				Map<String, String> extraInfo = thread.threadLoader
						.parseExtras(url);
				if (extraInfo != null)
					thread.item.setExtras( extraInfo);
				thread.item.setLastUrl(url);
				TopicStateHelper.getInstance().save(thread.item);
			}
			return posts;
		}

		@Override
		protected void onPreExecute(BBSThreadActivity thread) {
			thread.showProgress(String.format("正在下载第 %d 页...",
					thread.currentPage));
		}

		@Override
		protected void onPostExecute(BBSThreadActivity thread,
				ArrayList<ThreadPost> posts) {
			// An empty or null result, including one from a missing loader, shows the error block
			// with refresh and original-page links. The overlay is removed either way, which also
			// clears the loading flag.
			if (posts != null && posts.size() > 0) {
				thread.showPosts(posts);
			} else {
				thread.showLoadError();
			}
			thread.removeProgressView();
		}

		@Override
		protected void onCancelled(BBSThreadActivity activity) {
			// Cancellation must also clear the loading flag, or goToPage would stay blocked.
			activity.removeProgressView();
			if (activity.threadLoader != null)
				activity.threadLoader.cancel();
		}
	}

	protected String getImageRef(){
		if(getItem() == null)
			return null;
		return getItem().getUrl();
	}
	
	public void openImage(int index) {
		// The pager receives the whole image list and starts at the tapped index. The thread URL
		// is passed as the image referer when one is known.
		String[] urls = imageUrls.toArray(new String[imageUrls.size()]);
		Intent intent = new Intent(this, BBSImagePagerActivity.class);
		String ref = getImageRef();
		if(ref != null)
			intent.putExtra("com.zenmenix.bbsframework.activity.BBSImageBaseActivity.IMAGE_REF", ref);
		intent.putExtra("com.zenmenix.bbsframework.activity.BBSImageBaseActivity.IMAGES", urls);
		intent.putExtra("com.zenmenix.bbsframework.activity.BBSImageBaseActivity.IMAGE_POSITION", index);
		startActivity(intent);
	}

	private void goToPage(int pageNumber) {
		if (pageInfo == null)
			return;
		if (loading)
			return;
		// Only an upper bound is checked here. A number above the page count shows the last-page
		// hint.
		if (pageNumber > pageInfo.getPageCount()) {
			showToast("亲，这是最后一页，向右滑返回列表。");
			return;
		}
		String url = pageInfo.getPageUrl(pageNumber);
		// Pages for which the loader has no real URL are skipped without changing currentPage.
		if (url == null || url.length() <= 1)
			return;
		// Set before loading, so the progress text and threadLoader.setPage use the requested
		// number.
		currentPage = pageNumber;
		loadThreadUrl(url);
	}

	protected String getExtraCss() {
		return null;
	}

	private void showLoadError() {
		String errorHtml = "<div class = \"postcontent\">无法下载帖子，请检查你的网络是否连接。也有可能帖子不存在（被删除）或者暂时不可用。请<a href=\"http://refresh\">刷新</a>试试，或者点击 <a href =\"http://org\">原始页面</a>查看网页版。</div></br></br>";
		setSectionHtml("content_block", errorHtml);
	}

	protected String buildHtml() {
		StringBuilder html = new StringBuilder();
		boolean night = ThemeManager.getInstance().isNightMode();
		html.append("<html>");
		html.append("<head>");
		html.append("<meta name=\"viewport\" content=\"width=device-width, user-scalable = no, initial-scale = 1.0\" />");
		html.append("<meta name=\"format-detection\" content=\"telephone=no\" />");
		html.append("<meta name=\"format-detection\" content=\"email=no\" />");
		html.append("<style type=\"text/css\">");
		// The order of these rules matters: div.fau must stay the second rule (index 1), because
		// setUserModel toggles cssRules[1] to hide or show non-landlord posts.
		html.append("img{    margin-top:10px;    width:auto;    height:auto;    max-width: 100%;}");
		html.append("div.fau{   display:inline;}");
		html.append("body{    word-wrap:break-word;    -webkit-touch-callout:none;    padding:0;    font-family:arial,sans-serif;");
		html.append("margin: 0;");
		html.append(night ? "color:#aaa; background-color:#000;"
				: "color:#444; background-color:#fff");
		html.append("}");
		// 夜间模式设置
		html.append("body.night{   background:#000;\t color: #aaa}");
		html.append("body.night .header{   border-bottom:1px solid #525252;}");
		html.append("body.night .lk{    background-color: #151515;}");
		// 去除所有的APP对象。
		html.append("embed {display:none;}iframe {display:none;}.fromwap {display:none;}");
		html.append("div.postcontent{    overflow:hidden;    margin-top:5px;    margin-left:5px;    margin-right:5px;\t  font: 100%/1.618 sans-serif;}");
		html.append("div.header{   margin:30px 5px 0px 5px;   font-weight:bold;\t padding-bottom:2px;   border-bottom:1px solid #CCCCCC;}");
		html.append("div.header_info{\tmargin-top:2px;   text-align:center;   padding-bottom:16px;}");
		html.append("div.er{    text-align:center;    color:#F00;}");
		html.append("a.reply{color:#CCC;text-decoration:none; }");
		html.append("div.reply{   font-size:13px;   margin-bottom:10px;   margin-right:10px;   text-align:right;   color:#CCC;}");
		html.append("div.lk{    white-space: nowrap;    text-overflow:ellipsis;    overflow:hidden;    margin-left:4px;    margin-right:4px;    padding-left:4px;    padding-right:4px;    padding-top:4px;    line-height:20px;    background-color: #eee;}");
		html.append("span.tp{    color:#7BA7E1;    font-size:12px;}");
		html.append("span.tb{    color:#777777;    font-size:12px;}");
		html.append("span.louzhu{    color:#B05F3C;    font-size:13px;}");
		html.append("span.author{    color:#6699FF;    font-size:13px;}");
		html.append("span.posttime{    color:#999999;    font-size:13px;    float: right;}");
		html.append(".linkBtn{   background-color:#405d81;   color:#ffe; text-decoration:  none;   font-size:12px;   line-height:14px;   border-radius:1px;   border:0;   padding:1px 6px 1px 6px;   margin-left:5px;   margin-right:5px;}");
		html.append("#authorbnt{   float:left;background-color:#ed8223;   color:#ffe; text-decoration:  none;text-align:center;   border-radius:2px;   border:0;   padding:2px;   margin-left:5px;   margin-right:2px;}");
		html.append("a{text-decoration:  none;}");
		html.append("a.adc{color:#555;}");
		// netword ads style设置。
		html.append(".nad { margin:10px;padding:5px 15px 15px 5px;background-color:#fbfbfb;position: relative;}");
		html.append(".nadt {display: -webkit-box;overflow: hidden;text-overflow: ellipsis; -webkit-line-clamp: 1;max-height: 20px; font-size:15px; font-weight: bold;}");
		html.append(".nads {padding-top:5px;display: -webkit-box;overflow: hidden;text-overflow: ellipsis; -webkit-line-clamp: 2;max-height: 30px; font-size:12px;}");
		html.append(".ads_gdt{padding:0 3px 0 3px;position: absolute;bottom: 0;right: 0; color:#505050;font-size:9px;}");
		html.append(".ads{padding:0 3px 0 3px;position: absolute;bottom: 0;right: 0; color:#505050;font-size:9px;}");
		html.append("div#foot_block{text-align:center; color:#B05F3C;font-size:13px; padding-bottom:52px;}");
		html.append("body.night .longbtn{background-color:#151515;color:#aaa;border-color:#111;}");
		html.append(".longbtn{color: #555; margin:10px 20px 10px 20px;display:block;background-color:#eee;line-height:30px;text-align:center;text-decoration:  none;}");
		html.append("object{   display: none;}");
		html.append("a.append{   text-decoration:  none;   border:1px solid #777;   text-align:center;   color:#005;font-size:15pt;   padding:2px;}");
		html.append("body.night a.append{   color:#777;}");

		html.append(".title {     font-size: 25px; color: #F00; } .sec {     font-size: 18px; } .thr {     font-size: 16px; color: #096; } .imp {     font-size: 18px; color: #F00;}");

		String extracss = getExtraCss();
		if (extracss != null)
			html.append(extracss);
		html.append("</style>");
		html.append("<script LANGUAGE=\"JavaScript\" type=\"text/javascript\">");
		html.append("function getImageSrc(x,y){");
		html.append("    var img = document.elementFromPoint(x,y);");
		html.append("    if(img && img.src)");
		html.append("    {         Android.setDoubleTapImageURL(img.src);");
		html.append("    }}");
		html.append("function getURLFromTap(x,y){");
		html.append("    var obj = document.elementFromPoint(x,y);");
		html.append("    if(obj && obj.href)");
		html.append("    {       Android.setTapURL(obj.href);    }}");
		html.append("function getTextFromPost(pid){    var obj = document.getElementById(pid);    if(obj)    {      Android.setElmentText(obj.textContent);    }}");
		html.append("function setViewModel(night){if(night){document.body.className = \"night\";document.body.style.color = \"#aaa\";document.body.style.background = \"#000\";}else{document.body.className = \"\";document.body.style.color = \"#444\";document.body.style.background = \"#fff\";}}");
		html.append("function setSection(section,value){var s = document.getElementById(section);s.innerHTML = value;}");
		// show=0 hides div.fau and labels the button to return to all posts. show=1 does the
		// opposite.
		html.append("function setUserModel(show){document.styleSheets[0].cssRules[1].style.display = show ? 'inline':'none'; document.getElementById('authorbnt').innerHTML= show ? \"只看楼主\":\"全部跟贴\";}");
		html.append("function setFontSize(s1,s2,s3,s4){document.body.style.fontSize = s1;var btn = document.getElementById('authorbnt');btn.style.fontSize=s2;btn.style.lineHeight=s3;btn.style.marginTop=s4;}");
		// Reveals a lazily loaded image by copying its 'original' attribute into src and hiding
		// the link that was tapped.
		html.append("function displayImage(a){   var imgid = a.href.replace(\"http://showimg/\",\"\");   var img = document.getElementById(imgid);   img.style.display = 'inline';   img.src = img.getAttribute('original');   a.style.display='none';}");
		html.append("</script>");
		html.append("</head>");
		if (night)
			html.append("<body class= \"night\">");
		else
			html.append("<body>");
		html.append("<a id=\"authorbnt\" href = \"http://toguser\">只看楼主</a>");
		html.append("<div id=\"head_block\"></div>");
		html.append("<div id=\"content_block\"></div>");
		html.append("<div id=\"foot_block\"></div>");
		html.append("</body>");
		html.append("</html>");
		return html.toString();
	}

	protected String buildHeaderHtml(BBSPost item) {
		StringBuilder html = new StringBuilder();
		// The total page count shown is never less than the current page. Before the count is
		// known (0), page 3 reads as page 3 of 3.
		html.append(String
				.format("<div class=\"header\">%s</div><div class=\"header_info\"><span class=\"tp\">第%d页 | 共%d页 </span><span class=\"tb\">&nbsp;&nbsp;访问%d | 回复%d</span></div>",
						item.getTitle(), currentPage, Math.max(
								currentPage, item.getPageCount()), item.getViewCount(),
						item.getReplyCount()));
		return html.toString();
	}

	protected String buildPostHtml(ThreadPost post){
		return null;
	}
	
	/**
	 * The first post marked as the landlord's supplies the thread author when none is known yet.
	 * Later posts by that same author are also marked landlord. Landlord posts go in div.flz,
	 * which stays visible in landlord-only mode, and all others in div.fau.
	 */
	protected String buildPostsHtml(ArrayList<ThreadPost> posts) {
		StringBuilder html = new StringBuilder();
		int position = 0;
		for (ThreadPost post : posts) {
			if (post.isLandlord()) {
				if (item.getAuthor() == null && post.getAuthor() != null)
					item.setAuthor( post.getAuthor());
				html.append("<div class=\"flz\">");
			} else if (item.getAuthor() != null
					&& post.getAuthor() != null && post.getAuthor().contentEquals(item.getAuthor())) {
				post.setLandlord( true);
				html.append("<div class=\"flz\">");
			} else {
				html.append("<div class=\"fau\">");
			}
			html.append("<div class=\"lk\">");
			html.append(post.isLandlord() ? "<span class=\"louzhu\">"
					: "<span class=\"author\" >");
			html.append(post.getAuthor()).append("</span>");
			html.append("<span class=\"posttime\">");
			html.append(post.getPostTime());
			html.append("</span>").append("</div>");
			html.append("<div class=\"postcontent\">");
			html.append(post.getContent());
			html.append("</div>");
			// The ad slot exists only after the first post, so insertNativeAd has a target once a
			// page is shown.
			if (position == 0) {
				html.append("<div id=\"nativead_gdt\">");
				if (nativeAdData != null) {
					String imgUrl = nativeAdData.getImgUrl();
					String imageTag = "";
					if (imgUrl != null)
						imageTag = String.format("<img src=\"%s\"/>", imgUrl);
					nativeAdData.onExposured(webView);// 向广点通报告已经曝光。
					String desc = nativeAdData.getDesc();
					String adhtml = String
							.format("<a class=\"adc\" href=\"http://clickads_gdt\"><div class = \"nad\"><div class=\"ads_gdt\">推广</div><div class=\"nadt\">%s</div><div class=\"nads\">%s</div>%s</div></a>",
									nativeAdData.getTitle(), desc, imageTag);
					html.append(adhtml);
				}
				html.append("</div>");
			}
			// The reply link carries the post's position in this list, matching its index in posts
			// after showPosts.
			String replyhtml = String.format(
					"<div class=\"reply\"><a class=\"reply\" href=\"http://reply_%d\">回复</a></div>", position);
			html.append(replyhtml);
			html.append("</div>");
			position++;
		}
		return html.toString();
	}

	private void showPosts(ArrayList<ThreadPost> data) {
		// Kept so that a reply link number can be turned back into the post to quote.
		posts = data;
		String headHtml = buildHeaderHtml(item);
		String bodyHtml = buildPostsHtml(data);
		String footHtml = buildFooterHtml(item);
		setSectionHtml("head_block", headHtml);
		setSectionHtml("content_block", bodyHtml);
		setSectionHtml("foot_block", footHtml);
	}

	protected String buildFooterHtml(BBSPost item) {
		StringBuilder html = new StringBuilder();
		html.append("<a class=\"linkbtn\" href=\"http://back\">返回</a><a class=\"linkbtn\" href=\"http://prev\">上页</a>");
		// Uses the page fields that the load task copied from pageInfo, so the footer matches the
		// loader's view of the page.
		String pageText = String.format("第%d页 | 共%d页", item.getCurrentPage(),
				item.getPageCount());
		html.append(pageText);
		html.append("<a class=\"linkbtn\" href=\"http://next\">下页</a>");
		html.append("<a class=\"linkbtn\" href=\"http://last\">末页</a>");
		html.append("<a class=\"longbtn\" href=\"http://weborg\" >查看原文</a>");
		html.append("<a class = \"longbtn\" href=\"http://share\" >转发分享</a>");
		return html.toString();
	}

	private void showProgress(String message) {
		loading = true;
		// The same progressView is reused, so any earlier copy is removed first. Adding a view
		// that still has a parent would throw.
		View oldView = rootLayout.findViewWithTag(progressTag);
		if (oldView != null)
			rootLayout.removeView(oldView);
		loadingText.setText(message);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		rootLayout.addView(progressView, params);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The thread must be read before setupWebView, which uses its URL as the base of the shell
		// page.
		loadItemFromIntent();
		try {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		} catch (Exception e) {
		}
		setContentView(R.layout.threadpage);
		webView = ((BCWebView) findViewById(R.id.webView));
		rootLayout = (RelativeLayout) findViewById(R.id.threadpage);
		threadLoader = createThreadLoader();
		// Shares this activity's thread object with the loader, which the load task depends on.
		threadLoader.item = item;
		// Created before setupWebView, whose touch listener passes every event to this detector.
		gestureDetector = new GestureDetector(this, new GestureHandler(this)); // 加载手势
		initProgressView();
		setupWebView();
		initToolbar();
		// Runs after initProgressView and initToolbar, because it sets backgrounds on both of
		// their views.
		applyTheme();
		initBannerAd();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Opens the custom menu dialog and returns false, so no system options menu appears.
		showMenuDialog();
		return false;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private boolean paused = false;

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadNativeAd();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 99 is the web login started by openLoginPage. A returned weblogin of 1
		// offers to open the reply for the post remembered in replyIndex.
		if (requestCode == 99
				&& (resultCode == RESULT_OK)
				&& data.getExtras().containsKey("weblogin")) {
			int weblogin = (Integer) data.getExtras().get("weblogin");
			if (weblogin == 1) {
				AlertDialog replyDialog = new AlertDialog.Builder(this).create();
				replyDialog.setTitle("提示");
				replyDialog.setMessage("登陆成功, 是否回复本帖？");
				replyDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "确认",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								openReply();
							}
						});
				replyDialog.show();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Runtime.getRuntime().gc();
	}

	// /////////////////////////////////////
	// 以下是释放资源的代码。
	// ////////////////////////////////////
	@Override
	public void releaseResources() {
		super.releaseResources();
	}

	@Override
	public void beforeDestroy() {
		super.beforeDestroy();
	}

	/**
	 * Teardown: cancels the download and drops all pending handler messages (toolbar and ad), then
	 * dismantles the WebView and releases the loader. Listeners and fields are cleared afterwards.
	 */
	@Override
	public void afterDestroy() {
		super.afterDestroy();
		if (loadTask != null)
			loadTask.cancel(true);
		if (uiHandler != null)
			uiHandler.removeCallbacksAndMessages(null);
		if (webView != null) {
			if (rootLayout != null)
				rootLayout.removeView(webView);
			webView.removeAllViews();
			webView.setOnClickListener(null);
			// The client is removed before about:blank loads, so that load cannot reach
			// onPageFinished and start a new thread download.
			webView.setWebViewClient(null);
			webView.setWebChromeClient(null);
			webView.stopLoading();
			// 清空版面内容后销毁。
			webView.loadUrl("about:blank");
			webView.clearHistory();
			webView.freeMemory();
			webView.destroy();
		}
		if (threadLoader != null) {
			threadLoader.release();
		}
		firstButton.setOnClickListener(null);
		pageButton.setOnClickListener(null);
		menuButton.setOnClickListener(null);
		previousButton.setOnClickListener(null);
		nextButton.setOnClickListener(null);
		lastButton.setOnClickListener(null);
		exitButton.setOnClickListener(null);
		if (adContainer != null) {

			adContainer.removeAllViews();
		}
		rootLayout = null;
		threadLoader = null;
		item = null;
		pageInfo = null;
		toolbar = null;
		gestureDetector = null;
		progressView = null;
		loadingText = null;
		currentUrl = null;
		adContainer = null;
		webView = null;
		posts = null;
		uiHandler = null;
		loadTask = null;
	}

	/**
	 * Stops the download and the loader as soon as the screen starts closing, and cancels the
	 * pending toolbar toggle. Ad reload messages are cleared later in afterDestroy.
	 */
	@Override
	public void finish() {
		super.finish();
		if (loadTask != null) {
			loadTask.cancel(true);
			loadTask = null;
		}
		if (threadLoader != null) {
			threadLoader.release();
			threadLoader = null;
		}
		if (uiHandler != null) {
			uiHandler.removeMessages(0);
		}
	}
}
