package com.zenmenix.bbsframework.listener;

/**
 * Receives the text entered in a thread's options dialog.
 */
public interface ThreadOptionListener {
	public void onResult(String text);
}
