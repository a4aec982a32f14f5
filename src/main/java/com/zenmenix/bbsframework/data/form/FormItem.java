package com.zenmenix.bbsframework.data.form;

import android.content.Context;

/**
 * One row of a settings form. The row tag tells the form's owner which setting the row is.
 */
public class FormItem {
	protected Context context;
	private long rowTag;
	private String label;

	public FormItem(Context context, String label) {
		this.context = context;
		this.label = label;
	}

	public FormItem(Context context, long rowTag, String label) {
		this(context, label);
		this.rowTag = rowTag;
	}

	public String getLabel() {
		return label;
	}

	public long getRowTag() {
		return rowTag;
	}

	public FormItem setRowTag(long rowTag) {
		this.rowTag = rowTag;
		return this;
	}
}
