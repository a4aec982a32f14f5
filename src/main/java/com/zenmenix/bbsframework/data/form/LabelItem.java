package com.zenmenix.bbsframework.data.form;

import android.content.Context;

/**
 * A row with a title on the left and a value on the right; a tap is passed to the form's owner.
 */
public class LabelItem extends FormItem {
	private String rightValue;
	// 高亮显示
	public boolean highlighted;

	public LabelItem(Context context, long rowTag, String label, String rightValue) {
		super(context, rowTag, label);
		this.rightValue = rightValue;
	}

	public String getRightValue() {
		return rightValue;
	}
}
