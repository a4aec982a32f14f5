package com.zenmenix.bbsframework.data.form;

import android.content.Context;

import java.util.List;

/**
 * A row that shows the selected one of several options and lets the user pick another.
 */
public class ChoiceSettingItem extends FormItem {
	private List<String> options;
	private int selected;

	public ChoiceSettingItem(Context context, long rowTag, String label) {
		super(context, rowTag, label);
	}

	public List<String> getOptions() {
		return options;
	}

	public ChoiceSettingItem setOptions(List<String> options) {
		this.options = options;
		return this;
	}

	/**
	 * The index of the selected option.
	 */
	public int getSelected() {
		return selected;
	}

	public ChoiceSettingItem setSelected(int selected) {
		this.selected = selected;
		return this;
	}
}
