package com.zenmenix.bbsframework.data.model;

/**
 * Paging of a list or thread. Page urls come from urlFormat, a String.format pattern with one %d
 * for the page number; a site whose next page is not reached by number sets nextUrl instead.
 */
public class TopicPage {
	private int currentPage;
	private int pageCount;
	private String urlFormat;
	private String nextUrl;

	public TopicPage(int currentPage, int pageCount, String urlFormat) {
		this.currentPage = currentPage;
		this.pageCount = pageCount;
		this.urlFormat = urlFormat;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public int getPageCount() {
		return pageCount;
	}

	/**
	 * The url of page n (from 1), or null outside 1..pageCount or without a url format.
	 */
	public String getPageUrl(int page) {
		if (urlFormat == null || page < 1 || page > pageCount)
			return null;
		return String.format(urlFormat, page);
	}

	/**
	 * The next page's url; null on the last page.
	 */
	public String getNextUrl() {
		if (nextUrl != null)
			return nextUrl;
		if (currentPage >= pageCount)
			return null;
		return getPageUrl(currentPage + 1);
	}

	public void setNextUrl(String nextUrl) {
		this.nextUrl = nextUrl;
	}

	public void release() {
		urlFormat = null;
		nextUrl = null;
	}
}
