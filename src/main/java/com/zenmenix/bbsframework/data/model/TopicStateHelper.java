package com.zenmenix.bbsframework.data.model;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Reading history, newest first, one entry per thread (known by its url), kept in a private file
 * and trimmed to the history size setting. save() runs on the loader's thread, so access is
 * synchronized. clear() only drops what is held in memory.
 */
public class TopicStateHelper {
	private static final String FILE_NAME = "history";
	// history size choices of the settings screen
	private static final int[] HISTORY_LIMITS = { 50, 100, 500 };
	private static TopicStateHelper instance;

	private ArrayList<BBSPost> history;
	private HashSet<String> readUrls;
	private BBSPost current;
	// the url the current thread was opened with; the loader may change the post's url
	private String currentUrl;

	public static synchronized TopicStateHelper getInstance() {
		if (instance == null)
			instance = new TopicStateHelper();
		return instance;
	}

	/**
	 * Whether the post is in the reading history.
	 */
	public static boolean isRead(BBSPost post) {
		if (post == null || post.getUrl() == null)
			return false;
		return getInstance().contains(post.getUrl());
	}

	/**
	 * Marks the thread being opened.
	 */
	public synchronized void setCurrent(BBSPost post) {
		current = post;
		currentUrl = post != null ? post.getUrl() : null;
	}

	/**
	 * Puts the thread, with its last read url and page, at the head of the history.
	 */
	public synchronized void save(BBSPost post) {
		if (post == null)
			return;
		ArrayList<BBSPost> list = getAll();
		String url = post.getUrl();
		String openedUrl = post == current ? currentUrl : null;
		for (int i = list.size() - 1; i >= 0; i--) {
			String u = list.get(i).getUrl();
			if (list.get(i) == post || (u != null && (u.equals(url) || u.equals(openedUrl))))
				list.remove(i);
		}
		list.add(0, post);
		int limit = HISTORY_LIMITS[ThemeManager.getInstance().getHistorySize()];
		while (list.size() > limit)
			list.remove(list.size() - 1);
		rebuildUrls();
		if (openedUrl != null)
			readUrls.add(openedUrl);
		DataFile.write(ThemeManager.getInstance().getContext(), FILE_NAME, list);
	}

	@SuppressWarnings("unchecked")
	public synchronized ArrayList<BBSPost> getAll() {
		if (history == null) {
			Object saved = DataFile.read(ThemeManager.getInstance().getContext(), FILE_NAME);
			history = saved instanceof ArrayList ? (ArrayList<BBSPost>) saved : new ArrayList<BBSPost>();
			rebuildUrls();
		}
		return history;
	}

	/**
	 * Drops what is held in memory; the saved history stays.
	 */
	public synchronized void clear() {
		history = null;
		readUrls = null;
		current = null;
		currentUrl = null;
	}

	private synchronized boolean contains(String url) {
		getAll();
		return readUrls.contains(url);
	}

	private void rebuildUrls() {
		readUrls = new HashSet<String>();
		for (BBSPost p : history) {
			if (p.getUrl() != null)
				readUrls.add(p.getUrl());
		}
	}
}
