/*
 * Renders a list of form items (text fields, checkboxes, single-choice settings, buttons, labels
 * and section headers) as list rows, picking a layout and a view holder for each item type and
 * reusing a recycled row only when its holder type fits the item. Edits made in a row are written
 * back into the item object and reported to the registered FormItemListener, with the item's
 * current index in the list given to setItems. The activity is held weakly and supplies the
 * inflater, so getView needs setItems called first and the activity still alive. The constructor
 * calls the init hook, and release calls the onRelease hook before it clears the activity,
 * listener and items.
 */
package com.zenmenix.bbsframework.adapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.zenmenix.bbsframework.R;
import com.zenmenix.bbsframework.data.model.ThemeManager;
import com.zenmenix.bbsframework.data.form.ButtonItem;
import com.zenmenix.bbsframework.data.form.CheckItem;
import com.zenmenix.bbsframework.data.form.ChoiceSettingItem;
import com.zenmenix.bbsframework.data.form.FormItem;
import com.zenmenix.bbsframework.data.form.LabelItem;
import com.zenmenix.bbsframework.data.form.SectionItem;
import com.zenmenix.bbsframework.data.form.TextFieldItem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class FormAdapter extends BaseAdapter {

	/**
	 * Weak, so the adapter does not keep the activity reachable; getActivity returns null once it
	 * is collected or after release.
	 */
	private WeakReference<Activity> activityRef;
	private FormItemListener listener;
	/**
	 * Stored as given, not copied; the row callbacks find positions with indexOf, so they report
	 * an item's index in this list at the moment of the event.
	 */
	private ArrayList<FormItem> items;

	public FormAdapter(Activity activity) {
		super();
		activityRef = new WeakReference<Activity>(activity);
		init();
	}

	/**
	 * Hook run from the constructor, before any listener or items are set; empty here.
	 */
	public void init() {
	}

	public void setItemListener(FormItemListener listener) {
		this.listener = listener;
	}

	public void setItems(ArrayList<FormItem> items) {
		this.items = items;
	}

	/**
	 * Hook run by release before the fields are cleared; empty here.
	 */
	public void onRelease() {
	}

	/**
	 * Afterwards getCount returns 0, but getView must not run again because getInflater would have
	 * no activity.
	 */
	public void release() {
		onRelease();
		activityRef = null;
		listener = null;
		items = null;
	}

	public Activity getActivity() {
		return activityRef != null ? activityRef.get() : null;
	}

	public LayoutInflater getInflater() {
		// Needs a live activity: after release or collection getActivity returns null and this
		// dereference fails.
		return getActivity().getLayoutInflater();
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int i) {
		// Out-of-range positions yield null.
		if (items == null || i < 0 || i >= getCount()) {
			return null;
		}
		return items.get(i);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids do not follow an item when the list changes.
		return position;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
	public View getView(final int i, View convertView, ViewGroup parent) {
		final FormItem item = (FormItem) getItem(i);
		boolean isNight = ThemeManager.getInstance().isNightMode();
		boolean createView = false;
		RowHolder holder = null;
		if (convertView == null) {
			createView = true;
		} else {
			// Recreate the row when the recycled holder does not match the item type
			Object tag = convertView.getTag();
			if (tag instanceof CheckHolder) {
				createView = !(item instanceof CheckItem);
			} else if (tag instanceof RadioHolder) {
				createView = !(item instanceof ChoiceSettingItem);
			} else if (tag instanceof TextFieldHolder) {
				createView = !(item instanceof TextFieldItem);
			} else if (tag instanceof ButtonHolder) {
				createView = !(item instanceof ButtonItem);
			} else if (tag instanceof LabelHolder) {
				createView = !(item instanceof LabelItem);
			} else if (tag instanceof RowHolder) {
				createView = !(item instanceof SectionItem);
			} else {
				createView = true;
			}
		}
		// For example, a recycled checkbox row offered for a TextFieldItem has a CheckHolder tag,
		// so createView is true and uitextfield is inflated with a new TextFieldHolder.
		if (createView) {
			if (item instanceof TextFieldItem) {
				convertView = getInflater().inflate(R.layout.uitextfield, null);
				holder = new TextFieldHolder();
				TextFieldHolder tfHolder = (TextFieldHolder) holder;
				tfHolder.titleView = (TextView) convertView.findViewById(R.id.textfield_title);
				tfHolder.editText = (EditText) convertView.findViewById(R.id.textfield_text);
			} else if (item instanceof CheckItem) {
				convertView = getInflater().inflate(R.layout.uicheck, null);
				holder = new CheckHolder();
				CheckHolder chHolder = (CheckHolder) holder;
				chHolder.titleView = (TextView) convertView.findViewById(R.id.check_title);
				chHolder.checkBox = (CheckBox) convertView.findViewById(R.id.check_button);
			} else if (item instanceof SectionItem) {
				convertView = getInflater().inflate(R.layout.uirow, null);
				holder = new RowHolder();
				holder.titleView = (TextView) convertView.findViewById(R.id.uirow_title);
			} else if (item instanceof ChoiceSettingItem) {
				convertView = getInflater().inflate(R.layout.uiradio, null);
				holder = new RadioHolder();
				RadioHolder radioHolder = (RadioHolder) holder;
				radioHolder.titleView = (TextView) convertView.findViewById(R.id.radio_title);
				radioHolder.selectedView = (TextView) convertView.findViewById(R.id.radio_select);
			} else if (item instanceof ButtonItem) {
				convertView = getInflater().inflate(R.layout.uibutton, null);
				holder = new ButtonHolder();
				holder.titleView = (TextView) convertView.findViewById(R.id.uirow_title);
			} else if (item instanceof LabelItem) {
				convertView = getInflater().inflate(R.layout.uilabel, null);
				holder = new LabelHolder();
				LabelHolder lbHolder = (LabelHolder) holder;
				lbHolder.titleView = (TextView) convertView.findViewById(R.id.left_title);
				lbHolder.valueView = (TextView) convertView.findViewById(R.id.right_value);
			}
			// The tag lets later calls recognise the row type, and the choice row's click handler
			// reads its selectedView back from the clicked view.
			convertView.setTag(holder);
		} else {
			holder = (RowHolder) convertView.getTag();
		}
		final boolean isSection = item instanceof SectionItem;
		// Section rows get no background; every other row gets the day or night cell drawable,
		// depending on ThemeManager's night mode.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			convertView.setBackgroundDrawable(null);
			if (isSection) {
				convertView.setBackgroundDrawable(null);
			} else {
				convertView.setBackgroundDrawable(getActivity().getResources().getDrawable(!isNight ? R.drawable.cellone : R.drawable.cellone_night));
			}
		} else {
			if (isSection) {
				convertView.setBackground(null);
			} else {
				convertView.setBackgroundDrawable(getActivity().getResources().getDrawable(!isNight ? R.drawable.cellone : R.drawable.cellone_night));
			}
		}
		// Every holder type inherits titleView, so the label and default colour are bound for all
		// rows before the type-specific binding.
		holder.titleView.setText(item.getLabel());
		holder.titleView.setTextColor(ThemeManager.getInstance().getTextColor());
		if (holder instanceof TextFieldHolder) {
			// text field
			if (!(item instanceof TextFieldItem)) {
				return convertView;
			}
			TextFieldHolder holder2 = (TextFieldHolder) holder;
			holder2.editText.setText(((TextFieldItem) item).getValue());
			holder2.editText.setHint(((TextFieldItem) item).getHint());
			holder2.editText.setInputType(((TextFieldItem) item).getType());
			// The item rides on the EditText's tag, so the focus listener updates whichever item
			// the recycled row shows now.
			holder2.editText.setTag(item);
			holder2.editText.setTextColor(ThemeManager.getInstance().getTextColor());
			// Only the exact plain-text password type gets an Enter handler; any other type,
			// including one with extra flags, gets null, which also removes a handler left from
			// the row's previous use.
			if (holder2.editText.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
				holder2.editText.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View arg0, int arg1, KeyEvent arg2) {
						// The key action is not checked, so both the press and the release of
						// Enter reach onEnterKey.
						if (arg1 == KeyEvent.KEYCODE_ENTER && listener != null) {
							return listener.onEnterKey(arg0);
						}
						return false;
					}
				});
			} else {
				holder2.editText.setOnKeyListener(null);
			}
			holder2.editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// The text is copied into the item only when focus leaves the field, only
					// while a listener is set, and only if the item is still in items.
					if (!hasFocus) {
						EditText et = (EditText) v;
						TextFieldItem tfi = (TextFieldItem) et.getTag();
						if (tfi == null) {
							return;
						}
						int index = items.indexOf(tfi);
						if (index < 0) {
							return;
						}
						if (listener != null) {
							tfi.setValue(et.getText().toString());
							listener.onItemChanged(index, tfi);
						}
					}
				}
			});
		} else if (holder instanceof RadioHolder && item instanceof ChoiceSettingItem) {
			// radio
			final ChoiceSettingItem choiceItem = (ChoiceSettingItem) item;
			int selected = choiceItem.getSelected();
			List<String> options = choiceItem.getOptions();
			// An index at or past the end of the options leaves the selectedView text as it was.
			if (options != null && selected < options.size()) {
				((RadioHolder) holder).selectedView.setText(options.get(selected));
			}
			((RadioHolder) holder).selectedView.setTextColor(ThemeManager.getInstance().getTextColor());
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The holder comes from the clicked row's tag, so the dialog updates the same
					// row it was opened from.
					final RadioHolder holder2 = (RadioHolder) arg0.getTag();
					
					AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get());
					builder.setTitle(choiceItem.getLabel());
					CharSequence[] choices = choiceItem.getOptions().toArray(new CharSequence[0]);
					// The dialog preselects the current index; a pick stores the new index, shows
					// its text in the row, closes the dialog and then reports the change.
					builder.setSingleChoiceItems(choices, choiceItem.getSelected(), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							choiceItem.setSelected(which);
							holder2.selectedView.setText(choiceItem.getOptions().get(which));
							dialog.dismiss();
							int index = items.indexOf(choiceItem);
							if (index < 0)
								return;
							if (listener != null) {
								listener.onItemChanged(index, choiceItem);
							}
						}
					});
					builder.create().show();
				}
			});
		} else if (holder instanceof CheckHolder && item instanceof CheckItem) {
			// checkbutton
			CheckHolder holder2 = (CheckHolder) holder;
			final CheckItem checkItem = (CheckItem) item;
			// The recycled row's old listener is dropped first, so showing this item's state
			// changes nothing of the item the row showed before.
			holder2.checkBox.setOnCheckedChangeListener(null);
			holder2.checkBox.setChecked(checkItem.isChecked());
			holder2.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			    	checkItem.setChecked(isChecked);
					int index = items.indexOf(checkItem);
					if (index < 0)
						return;
					if (listener != null) {
						listener.onItemChanged(index, checkItem);
					}
			    }
			});
		} else if (holder instanceof LabelHolder && item instanceof LabelItem) {
			// label
			final LabelHolder holder2 = (LabelHolder) holder;
			final LabelItem labelItem = (LabelItem) item;
			holder2.valueView.setText(labelItem.getRightValue());
			// Highlighting overrides the title colour set earlier for all rows and is applied to
			// the right-hand value too.
			if (labelItem.highlighted) {
				holder2.titleView.setTextColor(ThemeManager.getInstance().getHighlightColor());
				holder2.valueView.setTextColor(ThemeManager.getInstance().getHighlightColor());
			} else {
				holder2.titleView.setTextColor(ThemeManager.getInstance().getTextColor());
				holder2.valueView.setTextColor(ThemeManager.getInstance().getTextColor());
			}
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// A tap changes nothing in the item; it is reported through onItemChanged as
					// the label's only interaction.
					int index = items.indexOf(labelItem);
					if (index < 0)
						return;
					if (listener != null) {
						listener.onItemChanged(index, labelItem);
					}
				}
			});
		}
		return convertView;
	}

	/**
	 * Callbacks for the host: onEnterKey's result is returned as the key listener's consumed flag,
	 * and onItemChanged gets the item's index in items.
	 */
	public interface FormItemListener {
		boolean onEnterKey(View v);

		void onItemChanged(int index, FormItem item);
	}

	/**
	 * The holder's class records the row kind, and getView compares it with the item type before
	 * reusing a row.
	 */
	static class RowHolder {
		TextView titleView;
	}

	static class ButtonHolder extends RowHolder {
	}

	static class TextFieldHolder extends RowHolder {
		EditText editText;
	}

	static class CheckHolder extends RowHolder {
		CheckBox checkBox;
	}

	static class RadioHolder extends RowHolder {
		TextView selectedView;
	}

	static class LabelHolder extends RowHolder {
		TextView valueView;
	}
}
