package com.zenmenix.bbsframework.data.form;

import android.content.Context;
import android.text.InputType;

/**
 * A row with a text field. The type is an InputType value; a password field gets
 * TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD.
 */
public class TextFieldItem extends FormItem {
	private String value;
	private String hint;
	private int type = InputType.TYPE_CLASS_TEXT;

	public TextFieldItem(Context context, long rowTag, String label) {
		super(context, rowTag, label);
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getHint() {
		return hint;
	}

	public TextFieldItem setHint(String hint) {
		this.hint = hint;
		return this;
	}

	public int getType() {
		return type;
	}

	public TextFieldItem setType(int type) {
		this.type = type;
		return this;
	}
}
