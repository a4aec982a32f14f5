/*
 * A titled group of Topic boards; ThemeManager writes lists of these through DataFile, so Area and
 * its topics must stay Serializable.
 */
package com.zenmenix.bbsframework.data.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A group of boards under one title.
 */
public class Area implements Serializable {
	private static final long serialVersionUID = 1L;

	private String title;
	/**
	 * Starts empty, so getTopics gives null only after setTopics(null).
	 */
	private ArrayList<Topic> topics = new ArrayList<Topic>();

	public Area(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public ArrayList<Topic> getTopics() {
		return topics;
	}

	public void setTopics(ArrayList<Topic> topics) {
		this.topics = topics;
	}
}
