package com.zenmenix.bbsframework.data.form;

import android.content.Context;

/**
 * A row shown as a button.
 */
public class ButtonItem extends FormItem {

	public ButtonItem(Context context, long rowTag, String label) {
		super(context, rowTag, label);
	}
}
