package com.zenmenix.bbsframework.data.model;

import java.util.ArrayList;

/**
 * The threads saved from the thread menu (the bookmarks tab's second section), newest first, kept
 * in a private file. A thread is known by its url. Every change is written at once; clear() only
 * drops the list held in memory.
 */
public class DraftCache {
	private static final String FILE_NAME = "drafts";
	private static DraftCache instance;

	private ArrayList<BBSPost> posts;

	public static synchronized DraftCache getInstance() {
		if (instance == null)
			instance = new DraftCache();
		return instance;
	}

	@SuppressWarnings("unchecked")
	public synchronized ArrayList<BBSPost> getAll() {
		if (posts == null) {
			Object saved = DataFile.read(ThemeManager.getInstance().getContext(), FILE_NAME);
			posts = saved instanceof ArrayList ? (ArrayList<BBSPost>) saved : new ArrayList<BBSPost>();
		}
		return posts;
	}

	public synchronized boolean isFavorite(BBSPost post) {
		return indexOf(post) >= 0;
	}

	public synchronized void addFavorite(BBSPost post) {
		if (indexOf(post) >= 0)
			return;
		getAll().add(0, post);
		save();
	}

	public synchronized void removeFavorite(BBSPost post) {
		int index = indexOf(post);
		if (index < 0)
			return;
		getAll().remove(index);
		save();
	}

	/**
	 * Drops the list held in memory; the saved threads stay.
	 */
	public synchronized void clear() {
		posts = null;
	}

	private void save() {
		DataFile.write(ThemeManager.getInstance().getContext(), FILE_NAME, posts);
	}

	private int indexOf(BBSPost post) {
		if (post == null)
			return -1;
		ArrayList<BBSPost> list = getAll();
		for (int i = 0; i < list.size(); i++) {
			String url = list.get(i).getUrl();
			if (url == null ? post.getUrl() == null : url.equals(post.getUrl()))
				return i;
		}
		return -1;
	}
}
