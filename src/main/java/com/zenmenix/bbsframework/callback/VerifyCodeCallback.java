package com.zenmenix.bbsframework.callback;

/**
 * Receives the code the user typed into a VerifyCodeDialog.
 */
public interface VerifyCodeCallback {
	public void onCodeSubmitted(String code);
}
