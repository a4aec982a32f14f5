package com.zenmenix.bbsframework.data.form;

import android.content.Context;

/**
 * A section heading between groups of rows.
 */
public class SectionItem extends FormItem {

	public SectionItem(Context context, String label) {
		super(context, label);
	}
}
