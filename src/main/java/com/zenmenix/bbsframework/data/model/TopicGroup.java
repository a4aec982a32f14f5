package com.zenmenix.bbsframework.data.model;

import java.util.ArrayList;

/**
 * One row of the two-column list: a post that holds the posts of its columns, left first.
 */
public class TopicGroup extends BBSPost {
	private static final long serialVersionUID = 1L;

	private ArrayList<BBSPost> posts = new ArrayList<BBSPost>();

	public void add(BBSPost post) {
		posts.add(post);
	}

	public BBSPost get(int index) {
		return posts.get(index);
	}

	public int size() {
		return posts.size();
	}
}
