/*
 * Holds a site login session shared between an Android WebView and an HTTP client. The constructor
 * binds a persistent cookie store to the client and its context. It then reads the WebView cookie
 * for getPageUrl and keeps it as savedCookie only when every login-success marker is present.
 * loadInWebView opens the page in a fresh WebView, seeds the saved cookie when the WebView has
 * none and skips media links. Once a page finishes, it runs verifyAndApplyCookie on the page
 * cookies and clears the session when that fails. Here the marker, URL, domain and verify-code
 * getters return null, and with null markers the marker checks return false.
 */
package com.zenmenix.bbsframework;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.loopj.android.http.PersistentCookieStore;
import com.zenmenix.bbsframework.util.StringUtils;
import com.zenmenix.bbsframework.data.model.ThemeManager;

import cz.msebera.android.httpclient.client.config.CookieSpecs;
import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.client.protocol.HttpClientContext;
import cz.msebera.android.httpclient.cookie.Cookie;
import cz.msebera.android.httpclient.impl.client.BasicCookieStore;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.impl.cookie.BasicClientCookie;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebSession
{
	public static String userAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_14_3) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0.3538.77 Safari/537.36";
	public static String mobileUserAgent = "Mozilla/5.0 (Linux; Android 5.1.1; Nexus 5 Build/LMY48B) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/43.0.2357.78 Mobile Safari/537.36";
	
	// WebView
	private WebView webView = null;
	private String baseUrl;
	/**
	 * True while a page loads; loadInWebView ignores calls until onPageFinished, onReceivedError
	 * or releaseWebView sets it back to false.
	 */
	public boolean loading = false;
	
	/**
	 * Raw cookie header text for the site as read from the WebView; null when there is no valid
	 * session.
	 */
	private String savedCookie;
	/**
	 * Its context comes from ThemeManager, which BBSApplication.onCreate initialises.
	 */
	private PersistentCookieStore cookieStore = new PersistentCookieStore(ThemeManager.getInstance().getContext());
	protected CloseableHttpClient httpClient;
	protected HttpClientContext httpContext = HttpClientContext.create();
	
	public static String getMobileUserAgent()
	{
		return mobileUserAgent;
	}
	
	private void restoreCookies()
	{
		// Copies the cookies parsed from savedCookie into the persistent store; nothing is added
		// when savedCookie or the cookie domain is missing.
		BasicCookieStore tmpCookieStore = buildCookieStore();
		if (tmpCookieStore != null)
		{
			for (Cookie c : tmpCookieStore.getCookies())
			{
				this.cookieStore.addCookie(c);
			}
		}
	}
	
	/**
	 * 获取验证码
	 *
	 * @param url
	 * @return
	 */
	public Bitmap getVerifyCode(String url, int useragentType)
	{
		Log.i("verifycode", "getVerifyCode:" + url);
		// Only type 0 with a null URL falls back to the default code URL; getDefaultVerifyCode
		// calls fetchVerifyCode directly, so the two never call each other in a loop.
		if ((useragentType == 0) && (url == null)) {
			return getDefaultVerifyCode();
		}
		return fetchVerifyCode(url, useragentType);
	}
	
	public Date addMonths(Date date, int months)
	{
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(Calendar.MONTH, months);
		return c.getTime();
	}
	
	public void initCookieManager(Activity activity)
	{
		// 初始化cookie管理器
		CookieSyncManager.createInstance(activity);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
	}
	
	// 是否包含指定标记
	public boolean hasErrorMarker(String html)
	{
		String[] markers = getErrorMarkers();
		
		// With null HTML or null markers this returns false; otherwise it returns true as soon as
		// any one marker is found.
		boolean result = ((html != null) && (markers != null));
		
		if (result)
		{
			for (int i = 0; i < markers.length; ++i)
			{
				if (html.contains(markers[i]))
				{
					return true;
				}
			}
			
			return false;
		}
		
		return result;
	}
	
	
	/**
	 * The success path needs a login-fail marker in the URL and every success marker in the cookie
	 * text; the cookies then become savedCookie and are copied into the store. If success markers
	 * are missing and the URL holds an error marker, the session is cleared here. Every other path
	 * returns false, and onPageFinished clears the session whenever this returns false.
	 */
	public boolean verifyAndApplyCookie(String url, String rawCookies) {
		if (hasLoginFailMarker(url)) {
			if (hasAllSuccessMarkers(rawCookies)) {
				savedCookie = rawCookies;
				this.restoreCookies();
				return true;
			}
			else {
				if (url != null) {
					if (hasErrorMarker(url)) {
						// 清空登录信息
						this.clearSession();
					}
				}
			}
		}
		return false;
	}
	
	public Bitmap fetchVerifyCode(String url, int useragentType)
	{
		return null;
	}
	
	public String getSiteName()
	{
		return null;
	}
	
	public void loadInWebView(Activity activity)
	{
		final String pageUrl = getPageUrl();
		// 需要打开网页
		if (pageUrl != null && activity != null && !this.loading)
		{
			this.loading = true;
			// 置空WebView
			if (webView != null)
			{
				// Any previous WebView is stopped and destroyed before a new one is made, so only
				// one is held at a time.
				webView.stopLoading();
				webView.destroy();
				this.webView = null;
			}
			webView = new WebView(activity);
			webView.getSettings().setJavaScriptEnabled(true);
			
			this.initCookieManager(activity);
			String cookie = CookieManager.getInstance().getCookie(pageUrl);
			
			// The saved cookie is seeded only when the WebView has no cookie for the URL, so an
			// existing WebView cookie wins.
			if (cookie == null)
			{
				if (savedCookie != null)
				{
					putCookie(pageUrl, savedCookie);
				}
			}

			try {
				// Blocks images from loading over the network; the call is wrapped so a failure
				// does not stop the page load.
				webView.getSettings().setBlockNetworkImage(true);
			} catch (Exception e) {
			}
			
			webView.setWebViewClient(new WebViewClient()
			{
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					// Returning true cancels navigation to any URL containing one of these
					// extensions anywhere, so a.png?x=1 is skipped too.
					if (StringUtils.contains(url, ".jpg") || StringUtils.contains(url, ".png") || StringUtils.contains(url, ".jpeg") || StringUtils.contains(url, ".gif") || StringUtils.contains(url, ".swf")
                            || StringUtils.contains(url, ".webp") || StringUtils.contains(url, ".mp3") || StringUtils.contains(url, ".mp4"))
                    {
						// 使用去图模式，跳过该链接
                        return true;
                    }
					
					return false;
				}
				
				@Override
				public void onPageFinished(WebView view, String url)
				{
					// 检查页面Cookie
					String cookies = CookieManager.getInstance().getCookie(url);
					if (cookies != null && !cookies.isEmpty())
					{
						// Page cookies that fail verification clear the session; a page with no
						// cookies leaves the session untouched.
						if (!verifyAndApplyCookie(url, cookies))
						{
							clearSession();
						}
					}
					loading = false;
				}
				
				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
				{
					loading = false;
				}
			});
			webView.loadUrl(pageUrl);
		}
	}
	
	public void putCookie(String url, String value)
	{
		if (url != null)
		{
			// A null value is set as an empty string, and sync pushes the change to persistent
			// storage.
			if (value == null)
			{
				value = "";
			}
			
			CookieManager.getInstance().setCookie(url, value);
			CookieSyncManager.getInstance().sync();
		}
	}
	
	// 是否包含登录失败标记
	public boolean hasLoginFailMarker(String html)
	{
		String[] markers = getLoginFailMarkers();
		
		boolean result = ((html != null) && (markers != null));
		
		if (result)
		{
			for (int i = 0; i < markers.length; ++i)
			{
				if (html.contains(markers[i]))
				{
					return true;
				}
			}
			
			return false;
		}
		
		return result;
	}
	
	protected BasicCookieStore parseCookies(String cookies, String domain)
	{
		BasicCookieStore result = new BasicCookieStore();
		
		// Text without a semicolon yields an empty store, so a lone a=12 is not parsed. For
		// "sid=abc; t=x" only sid=abc is kept, because values of one character or fewer are
		// dropped. Splitting with a limit of 2 keeps any "=" inside a value.
		if (cookies != null && cookies.contains(";"))
		{
			// 根据分号分割
			for (String s : cookies.split(";"))
			{
				if (s.contains("="))
				{
					String[] kv = s.split("=", 2);
					String key = kv[0].trim();
					String value = kv[1].trim();
					
					if (!(value == null || value.length() <= 1))
					{
						BasicClientCookie basicClientCookie = new BasicClientCookie(key, value);
						basicClientCookie.setDomain(domain);
						basicClientCookie.setPath("/");
						
						// Each parsed cookie gets path / and expires one month from now.
						Date expiresDate = addMonths(new Date(), 1);
						basicClientCookie.setExpiryDate(expiresDate);
						result.addCookie(basicClientCookie);
					}
				}
			}
		}
		
		return result;
	}
	
	// 是否包含所有成功标记
	public boolean hasAllSuccessMarkers(String html)
	{
		String[] markers = getLoginSuccessMarkers();
		
		// Every marker is required, and the first missing one returns false; an empty marker array
		// also gives false, because result is reset before the loop.
		boolean result = ((html != null) && (markers != null));
		
		if (result)
		{
			result = false;
			for (int i = 0; i < markers.length; ++i)
			{
				if (html.contains(markers[i]))
				{
					result = true;
				} else
				{
					return false;
				}
			}
		}
		
		return result;
	}
	
	public String[] getErrorMarkers()
	{
		return null;
	}
	
	public int findErrorIndex(String html)
	{
		return -1;
	}
	
	public String getReferer() {
		return null;
	}
	
	public String getPageUrl() {
		return null;
	}
	
	public String[] getLoginFailMarkers()
	{
		return null;
	}
	
	// 返回那些标识为登录成功的数组
	public String[] getLoginSuccessMarkers()
	{
		return null;
	}
	
	// 判断登录Cookie是否有效
	public boolean isCookieValid()
	{
		return hasAllSuccessMarkers(savedCookie);
	}
	
	public void clearSession()
	{
		savedCookie = null;
		cookieStore.clear();
	}
	
	// 获取Cookie域名
	public String getCookieDomain() {
		return null;
	}
	
	public BasicCookieStore buildCookieStore() {
		// Null when there is no saved cookie or no cookie domain; getCookies then returns null and
		// getCookieMap an empty map.
		if (savedCookie == null || savedCookie.isEmpty()) {
			return null;
		}
		String domain = getCookieDomain();
		if (domain == null || domain.isEmpty()) {
			return null;
		}
		return parseCookies(savedCookie, domain);
	}
	
	public List<Cookie> getCookies()
	{
		BasicCookieStore tmpCookieStore = buildCookieStore();
		return tmpCookieStore == null ? null : tmpCookieStore.getCookies();
	}
	
	public WebSession()
	{
		// 关联两者
		httpContext.setCookieStore(cookieStore);
		// Connect timeout is 45 s and socket timeout 15 s.
		RequestConfig requestConfig = RequestConfig.custom()
				.setConnectTimeout(45000)
				.setSocketTimeout(15000)
				.setCircularRedirectsAllowed(true)//允许循环重定向
				.setCookieSpec(CookieSpecs.STANDARD).build();
		httpClient = HttpClientBuilder.create().useSystemProperties()
				.setDefaultRequestConfig(requestConfig)
				.setDefaultCookieStore(cookieStore)
				.build();
		// 加载已保存的cookie,判断是否有效，有效，自动更新cookiestrore，无效，置空savedCookie
		String pageUrl = this.getPageUrl();
		if (pageUrl != null && !pageUrl.isEmpty()) {
			// Reads the WebView's cookie for the page; if it lacks any success marker the session
			// is cleared, otherwise its cookies are copied into the persistent store.
			savedCookie = CookieManager.getInstance().getCookie(pageUrl);
			
			// 验证有效性
			if (!isCookieValid())
			{
				// 清空
				this.clearSession();
			} else
			{
				// 更新CookieStore
				this.restoreCookies();
			}
		}
		// Drops cookies already past their expiry from the persistent store.
		cookieStore.clearExpired(new Date());
	}
	
	// 获取Cookie Map
	public Map<String, String> getCookieMap()
	{
		Map<String, String> result = new HashMap<String, String>();
		
		BasicCookieStore tmpCookieStore = buildCookieStore();
		if (tmpCookieStore != null)
		{
			for (Cookie c : tmpCookieStore.getCookies())
			{
				result.put(c.getName(), c.getValue());
			}
		}
		
		return result;
	}
	
	public void releaseWebView()
	{
		// 关闭WebView
		if (webView != null)
		{
			webView.stopLoading();
			webView.destroy();
			this.webView = null;
		}
		
		// Resetting the flag lets the next loadInWebView call proceed.
		loading = false;
	}
	
	// 获取基本URL
	public String getBaseUrl()
	{
		return this.baseUrl;
	}
	
	public Bitmap getDefaultVerifyCode() {
		// 直接下载，避免 getVerifyCode(null, 0) 再次回到本方法
		return this.fetchVerifyCode(getVerifyCodeUrl(), 0);
	}
	
	public String getVerifyCodeUrl() {
		return null;
	}
	
}
