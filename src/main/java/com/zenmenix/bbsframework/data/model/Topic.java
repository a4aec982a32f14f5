package com.zenmenix.bbsframework.data.model;

import java.io.Serializable;

/**
 * A board or channel. Travels in intents as "BBSTopic" and is kept among the favourites.
 */
public class Topic implements Serializable {
	private static final long serialVersionUID = 1L;

	private String title;
	private String name;
	private String url;

	public Topic(String title, String name, String url) {
		this.title = title;
		this.name = name;
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}
}
