package com.zenmenix.bbsframework.data.source;

import com.zenmenix.bbsframework.data.model.BBSPost;
import com.zenmenix.bbsframework.data.model.Topic;
import com.zenmenix.bbsframework.data.model.TopicPage;

import java.util.ArrayList;

/**
 * Loads the posts of a list screen, page by page, for the selected channel. The site's provider
 * fills the loading methods; they run on a background thread.
 */
public abstract class TopicSource {
	private Topic channel;
	private int page = 1;

	/**
	 * The selected channel, or null when the screen has none.
	 */
	public void setChannel(Topic channel) {
		this.channel = channel;
	}

	public int getPage() {
		return page;
	}

	/**
	 * The page (from 1) that the next loadTopics call fetches.
	 */
	public void setPage(int page) {
		this.page = page;
	}

	/**
	 * The posts at url; null or empty when loading failed.
	 */
	public abstract ArrayList<BBSPost> loadTopics(String url);

	/**
	 * The paging of the page last loaded; its next url is null on the last page.
	 */
	public abstract TopicPage getTopicPage(int page);

	/**
	 * The channels of the list, or null when it has none.
	 */
	public abstract ArrayList<Topic> loadChannels(String url);

	public void release() {
		channel = null;
	}
}
