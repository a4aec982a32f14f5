/*
 * Holds one form row's check box state, which the form reads through isChecked and changes through
 * setChecked.
 */
package com.zenmenix.bbsframework.data.form;

import android.content.Context;

/**
 * A row with a check box.
 */
public class CheckItem extends FormItem {
	private boolean checked;

	/**
	 * Leaves the row tag at 0, the default of FormItem's field.
	 */
	public CheckItem(Context context, String label, boolean checked) {
		super(context, label);
		this.checked = checked;
	}

	public CheckItem(Context context, long rowTag, String label, boolean checked) {
		super(context, rowTag, label);
		this.checked = checked;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
