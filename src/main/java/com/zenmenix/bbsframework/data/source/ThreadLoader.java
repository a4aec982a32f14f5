package com.zenmenix.bbsframework.data.source;

import com.zenmenix.bbsframework.data.model.BBSPost;
import com.zenmenix.bbsframework.data.model.ThreadPost;
import com.zenmenix.bbsframework.data.model.TopicPage;

import java.util.ArrayList;
import java.util.Map;

/**
 * Loads the pages of one thread. The screen sets item to the thread it shows; the provider parses
 * each page into its floors and keeps item's current page and page count up to date. The parse
 * methods run on a background thread, parsePosts first, then the others for the same url.
 */
public abstract class ThreadLoader {
	public BBSPost item;
	private int page = 1;

	/**
	 * The page (from 1) that the next parsePosts call fetches.
	 */
	public void setPage(int page) {
		this.page = page;
	}

	/**
	 * The floors of the page at url; null or empty when loading failed.
	 */
	public abstract ArrayList<ThreadPost> parsePosts(String url);

	public abstract TopicPage parsePageInfo(String url);

	public abstract ArrayList<String> parseImageUrls(String url);

	/**
	 * The thread's url as the site names it.
	 */
	public abstract String parseUrl(String url);

	public abstract String parseTitle(String url);

	/**
	 * Whether the page was reached from the previous page (the reply screen gets it as "preVC").
	 */
	public abstract Boolean getPreviousFlag();

	/**
	 * Values the reply needs, kept in the post's extras; url is null when asked before a reply
	 * without a loaded page.
	 */
	public abstract Map<String, String> parseExtras(String url);

	/**
	 * Called when a page load is cancelled; the loader is used again for the next page. A
	 * provider that can abort its fetch does it here; the default does nothing.
	 */
	public void cancel() {
	}

	public void release() {
		item = null;
	}
}
