/*
 * A mutable holder for one floor of a thread page. Unlike BBSPost it is not Serializable, so it
 * cannot go into intents or the history file as it stands.
 */
package com.zenmenix.bbsframework.data.model;

/**
 * One floor of a thread page.
 */
public class ThreadPost {
	private String author;
	/**
	 * Kept as the page's text, not parsed into a date.
	 */
	private String postTime;
	// 帖子内容（html）
	private String content;
	// 是否楼主
	private boolean landlord;

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getPostTime() {
		return postTime;
	}

	public void setPostTime(String postTime) {
		this.postTime = postTime;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public boolean isLandlord() {
		return landlord;
	}

	public void setLandlord(boolean landlord) {
		this.landlord = landlord;
	}
}
