package com.zenmenix.bbsframework.data.model;

import java.io.Serializable;
import java.util.Map;

/**
 * One post (thread) of a list. Travels between screens in intents ("BBSItem", "Item") and is
 * kept in the history and bookmarks, so it is Serializable. The ad slot is transient: a row that
 * holds a native ad is never stored.
 */
public class BBSPost implements Serializable {
	private static final long serialVersionUID = 1L;

	private String title;
	private String author;
	private String date;
	private String others;
	private String extraInfo;
	private String url;
	// 上次阅读的页面和页码
	private String lastUrl;
	private int lastPage;
	private int currentPage;
	private int pageCount;
	private int viewCount;
	private int replyCount;
	private Map<String, String> extras;
	private transient Object nativeAd;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getOthers() {
		return others;
	}

	public void setOthers(String others) {
		this.others = others;
	}

	public String getExtraInfo() {
		return extraInfo;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getLastUrl() {
		return lastUrl;
	}

	public void setLastUrl(String lastUrl) {
		this.lastUrl = lastUrl;
	}

	public int getLastPage() {
		return lastPage;
	}

	public void setLastPage(int lastPage) {
		this.lastPage = lastPage;
	}

	public int getCurrentPage() {
		return currentPage;
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
	}

	public int getPageCount() {
		return pageCount;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	public int getViewCount() {
		return viewCount;
	}

	public void setViewCount(int viewCount) {
		this.viewCount = viewCount;
	}

	public int getReplyCount() {
		return replyCount;
	}

	public void setReplyCount(int replyCount) {
		this.replyCount = replyCount;
	}

	/**
	 * Site-specific values the reply needs (form fields and the like), filled by the thread
	 * loader. Kept with the post in the history, so the map must be Serializable (a HashMap).
	 */
	public Map<String, String> getExtras() {
		return extras;
	}

	public void setExtras(Map<String, String> extras) {
		this.extras = extras;
	}

	/**
	 * The native ad shown in this row, or null for an ordinary post.
	 */
	public Object getNativeAd() {
		return nativeAd;
	}

	public void setNativeAd(Object nativeAd) {
		this.nativeAd = nativeAd;
	}
}
