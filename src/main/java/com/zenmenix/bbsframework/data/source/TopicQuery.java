package com.zenmenix.bbsframework.data.source;

import com.zenmenix.bbsframework.data.model.Area;
import com.zenmenix.bbsframework.data.model.Topic;

import java.util.ArrayList;

/**
 * Loads the board index: all boards grouped in areas, and the hot boards. The site's provider
 * fills the loading methods; they run on a background thread.
 */
public abstract class TopicQuery {
	protected volatile boolean cancelled;

	public abstract ArrayList<Area> loadAreas();

	/**
	 * The hot boards.
	 */
	public abstract ArrayList<Topic> loadTopics();

	/**
	 * Marks the query cancelled; a provider checks isCancelled() and stops early.
	 */
	public void cancel() {
		cancelled = true;
	}

	public boolean isCancelled() {
		return cancelled;
	}
}
