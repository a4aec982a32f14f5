package com.zenmenix.bbsframework.data.model;

import java.util.ArrayList;

/**
 * The favourite boards, kept in a private file. A board is known by its url. Every change is
 * written at once; clear() only drops the list held in memory, which is read again on next use.
 */
public class FavoriteManager {
	private static final String FILE_NAME = "favorites";
	private static FavoriteManager instance;

	private ArrayList<Topic> favorites;

	public static synchronized FavoriteManager getInstance() {
		if (instance == null)
			instance = new FavoriteManager();
		return instance;
	}

	@SuppressWarnings("unchecked")
	public synchronized ArrayList<Topic> getFavorites() {
		if (favorites == null) {
			Object saved = DataFile.read(ThemeManager.getInstance().getContext(), FILE_NAME);
			favorites = saved instanceof ArrayList ? (ArrayList<Topic>) saved : new ArrayList<Topic>();
		}
		return favorites;
	}

	public synchronized boolean isFavorite(Topic topic) {
		return indexOf(topic) >= 0;
	}

	public synchronized void addFavorite(Topic topic) {
		if (indexOf(topic) >= 0)
			return;
		getFavorites().add(topic);
		save();
	}

	public synchronized void removeFavorite(Topic topic) {
		int index = indexOf(topic);
		if (index < 0)
			return;
		getFavorites().remove(index);
		save();
	}

	public synchronized void save() {
		if (favorites != null)
			DataFile.write(ThemeManager.getInstance().getContext(), FILE_NAME, favorites);
	}

	/**
	 * Drops the list held in memory; the saved favourites stay.
	 */
	public synchronized void clear() {
		favorites = null;
	}

	private int indexOf(Topic topic) {
		if (topic == null)
			return -1;
		ArrayList<Topic> list = getFavorites();
		for (int i = 0; i < list.size(); i++) {
			String url = list.get(i).getUrl();
			if (url == null ? topic.getUrl() == null : url.equals(topic.getUrl()))
				return i;
		}
		return -1;
	}
}
