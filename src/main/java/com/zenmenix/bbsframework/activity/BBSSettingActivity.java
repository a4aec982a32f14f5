/*
 * Builds a settings screen whose rows are FormItems seeded from ThemeManager and shown through a
 * FormAdapter. Row edits come back through onItemChanged, where the row tag picks which
 * ThemeManager setter runs. Password text is committed on the enter key or on a tap outside a
 * password field. Either commit path sets dataChanged, and dispatchPendingChanges turns that flag
 * into onSettingsSaved or onSettingsRefresh, including on every pause. Subclasses customise it
 * through the protected hooks: layout, extra rows, update URL and the save and refresh callbacks.
 * Tapping the version row starts an UpdateChecker whose callbacks report the result.
 */
package com.zenmenix.bbsframework.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.IBinder;
import android.text.InputType;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.zenmenix.bbsframework.R;
import com.zenmenix.bbsframework.adapter.FormAdapter;
import com.zenmenix.bbsframework.data.model.ThemeManager;
import com.zenmenix.bbsframework.data.form.CheckItem;
import com.zenmenix.bbsframework.data.form.ChoiceSettingItem;
import com.zenmenix.bbsframework.data.form.FormItem;
import com.zenmenix.bbsframework.data.form.LabelItem;
import com.zenmenix.bbsframework.core.util.LinkOpener;
import com.zenmenix.bbsframework.core.util.UpdateChecker;
import com.zenmenix.bbsframework.core.util.VersionUtil;

import java.util.ArrayList;
import java.util.Arrays;

public class BBSSettingActivity extends BBSActivity implements FormAdapter.FormItemListener, UpdateChecker.UpdateListener {
	private ArrayList<FormItem> settingItems;
	private ListView listView = null;
	private FormAdapter adapter = null;
	/**
	 * Set only when a committed password differs from the saved one, and cleared by
	 * dispatchPendingChanges before it calls onSettingsSaved.
	 */
	private Boolean dataChanged = false;
	/**
	 * Non-null while an update check is running, which keeps checkForUpdate from starting a second
	 * one. It is cleared by onCheckFinished, or by onUpdateFound when no URL arrives.
	 */
	private UpdateChecker updateChecker = null;

	/* ********Overridable methods***** */
	protected int getLayoutId() {
		return R.layout.settingpage;
	}

	/**
	 * When true, initSettingItems adds the row tagged 17, whose value is stored under "bigpic"
	 * with a default of true.
	 */
	protected Boolean isBigPicSupported() {
		return false;
	}

	protected void refreshTheme() {
		boolean isNight = ThemeManager.getInstance().isNightMode();
		findViewById(R.id.setting_view).setBackgroundColor(getResources().getColor(isNight ? R.color.background_night : R.color.background_day2));
		// invalidateViews redraws the visible rows so they pick up the new theme colours.
		listView.invalidateViews();
	}

	/**
	 * check the dataChanged flag, notify client if true.
	 */
	protected void dispatchPendingChanges() {
		// A pending save wins. Otherwise onSettingsRefresh runs only when no reload is pending and
		// no change is deferred, and since both checks return false here, every call without a
		// change refreshes.
		if (dataChanged) {
			dataChanged = false;
			onSettingsSaved();
		} else if (!isReloadPending() && !isChangeDeferred()) {
			onSettingsRefresh();
		}
	}

	protected Boolean isChangeDeferred() {
		return false;
	}

	protected Boolean isReloadPending() {
		return false;
	}

	/********* Protected Update Approachs ********/
	protected void onSettingsSaved() {
		// Do nothing.
	}

	protected void onSettingsRefresh() {
		// Do nothing.
	}

	protected void onCustomAction() {
		// Do nothing.
	}

	/**
	 * Rows a subclass appends after the framework's own; a row tagged 16 reaches onCustomAction.
	 */
	protected void addCustomItems(ArrayList<FormItem> items) {
		// Do nothing.
	}

	/**
	 * Returning null turns update checks off, because checkForUpdate returns at once.
	 */
	protected String getUpdateUrl() {
		return null;
	}

	private boolean isTouchOutside(View v, MotionEvent event) {
		if (v != null && (v instanceof EditText)) {
			// Compares the event's x and y with the field's window location and size. The
			// comparisons are strict, so with left 10 and width 100 only x from just above 10 to
			// just below 110 counts as inside, and a touch at exactly x = 10 counts as outside.
			int[] targetLocation = { 0, 0 };
			v.getLocationInWindow(targetLocation);

			// check the inputbox area.
			int left = targetLocation[0];
			int top = targetLocation[1];
			int height = v.getHeight();
			int width = v.getWidth();
			int bottom = top + height;
			int right = left + width;

			boolean inside = false;
			if (event.getX() > left && event.getX() < right && event.getY() > top && event.getY() < bottom) {
				inside = true;
			}
			return !inside;
		}
		// A null focus or a focused view that is not an EditText gives false, so
		// dispatchTouchEvent leaves it alone.
		return false;
	}

	private void initSettingItems() {
		settingItems = new ArrayList<FormItem>();
		// Row tags are the keys onItemChanged switches on: 7 stores auto-load images and 8 stores
		// night mode.
		settingItems.add(new CheckItem(this, "\u81ea\u52a8\u4e0b\u8f7d\u56fe\u7247", ThemeManager.getInstance().isAutoLoadImages()).setRowTag(7L));
		settingItems.add(new CheckItem(this, "\u4f7f\u7528\u591c\u95f4\u6a21\u5f0f", ThemeManager.getInstance().isNightMode()).setRowTag(8L));
		if (isBigPicSupported())
			settingItems.add(new CheckItem(this, 17L, "\u5927\u56fe\u6a21\u5f0f", ThemeManager.getInstance().getBoolean("bigpic", true)));
		
		// Tags 18 to 20 are choice rows whose selection goes back to ThemeManager unchanged
		// through getSelected.
		settingItems.add(new ChoiceSettingItem(this, 18L, "\u5b57\u4f53\u5927\u5c0f").setOptions(Arrays.asList(new String[] { "\u5c0f\u53f7", 
				"\u4e2d\u53f7", "\u5927\u53f7" })).setSelected(ThemeManager.getInstance().getFontSize()));
		
		settingItems.add(new ChoiceSettingItem(this, 19L, "\u5386\u53f2\u8bb0\u5f55").setOptions(Arrays.asList(new String[] { "50", "100", "500" })).setSelected(
				ThemeManager.getInstance().getHistorySize()));
		
		settingItems.add(new ChoiceSettingItem(this, 20L, "\u5feb\u901f\u6eda\u52a8").setOptions(Arrays.asList(new String[] { "\u5de6\u8fb9", 
				"\u7cfb\u7edf", "\u53f3\u8fb9" })).setSelected(ThemeManager.getInstance().getFastScrollMode()));
		
		// Tag 21 shows the version name, and a change reported on it starts an update check.
		settingItems.add(new LabelItem(this, 21L, "\u7248\u672c", VersionUtil.getVersionName(this)));
		// Custom rows are appended after the version row, so they always come last.
		addCustomItems(settingItems);
	}

	private void checkForUpdate() {
		String surl = getUpdateUrl();
		if (surl == null)
			return;
		if (updateChecker != null)
			return;

		updateChecker = new UpdateChecker(this);
		updateChecker.setListener(this);
		updateChecker.check(surl);
	}

	/********* UpdateListener **********/
	@Override
	public void onCheckFinished(int code) {
		// Only code 1 shows a toast. The checker is cleared whatever the code, so a later tap can
		// start a new check.
		if (code == 1) {
			Toast toast = Toast.makeText(this, "\u6ca1\u6709\u65b0\u7684\u7248\u672c\u53ef\u66f4\u65b0\uff01", Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		updateChecker = null;
	}

	@Override
	public void onUpdateFound(final String url, String msg) {
		if (url == null) {
			updateChecker = null;
			return;
		}
		String alert = msg == null
				? "\u4eb2\uff0c\u6709\u65b0\u7248\u53ef\u4f9b\u4e0b\u8f7d\u4e86\uff0c\u662f\u5426\u73b0\u5728\u4e0b\u8f7d\u6700\u65b0\u7248\u4f53\u9a8c\u6700\u65b0\u529f\u80fd\uff1f"
				: msg;
		new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info).setTitle("\u66f4\u65b0\u63d0\u793a")
				.setMessage(alert).setPositiveButton("\u73b0\u5728\u4e0b\u8f7d", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// If onCheckFinished has cleared the checker before the button is tapped,
						// the tap does nothing.
						if (updateChecker != null) {
							updateChecker.download(url);
						}
					}
				}).setNegativeButton("\u4ee5\u540e\u518d\u8bf4", null).show();
	}

	/*********FormItemListener Methods************/
	@Override
	public void onItemChanged(int position, FormItem item) {
		// No row of the framework's own carries tag 16, so that case fires only for items a
		// subclass supplies through addCustomItems.
		switch ((int) item.getRowTag()) {
		// Each case casts to the row type the framework uses for that tag, so a custom row reusing
		// tags 7, 8 or 17 to 20 must be of that same type, or the cast throws ClassCastException.
		case 7:
			ThemeManager.getInstance().setAutoLoadImages(((CheckItem) item).isChecked());
			break;
		case 8:
			ThemeManager.getInstance().setNightMode((((CheckItem) item).isChecked()));
			// Night mode and big-picture mode recolour the screen at once, while the other
			// settings only store their value.
			refreshTheme();
			break;
		case 16:
			onCustomAction();
			break;
		case 17:
			ThemeManager.getInstance().setBoolean("bigpic", ((CheckItem) item).isChecked());
			refreshTheme();
			break;
		case 18:
			// textsize
			ThemeManager.getInstance().setFontSize(((ChoiceSettingItem) item).getSelected());
			break;
		case 19:
			// history size
			ThemeManager.getInstance().setHistorySize(((ChoiceSettingItem) item).getSelected());
			break;
		case 20:
			ThemeManager.getInstance().setFastScrollMode(((ChoiceSettingItem) item).getSelected());
			break;
		case 21:
			// check update
			checkForUpdate();
			break;
		}
	}

	/**
	 * @return don't show keyboard for this key
	 */
	@Override
	public boolean onEnterKey(View view) {
		// Gives true for any non-null view, whether or not the keyboard was active.
		if (view == null)
			return false;
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			try {
				if (view != null && (view instanceof EditText)) {
					String enteredText = ((EditText) view).getText().toString();
					String savedPassword = ThemeManager.getInstance().getPassword();
					// A change means both values are set but differ (saved "abc", entered "abd"),
					// or exactly one of them is null (saved null, entered "").
					boolean changed = savedPassword != null && enteredText != null && !savedPassword.contentEquals(enteredText);
					changed |= ((savedPassword == null && enteredText != null)) || ((savedPassword != null && enteredText == null));
					if (changed) {
						ThemeManager.getInstance().setPassword(enteredText);
						dataChanged = true;
					}
					// Runs even when nothing changed, and then it may call onSettingsRefresh.
					dispatchPendingChanges();
				}
			} catch (Exception ex) {
			}
		}
		return true;
	}

	@Override
	public void onLinkClicked(String url) {
		if (url != null)
			LinkOpener.open(this, url);
	}

	/*********View Flow *************/
	@Override
	public void initView() {
		super.initView();
	}

	@Override
	public void releaseResources() {
		super.releaseResources();
	}

	@Override
	public void afterDestroy() {
		super.afterDestroy();
		settingItems = null;
		// The adapter is detached from the list before it is released.
		if (listView != null)
			listView.setAdapter(null);
		listView = null;
		if (adapter != null)
			adapter.release();
		adapter = null;
	}

	/**
	 * hides the keyboard when touching outside the focused input box
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Acts only on ACTION_DOWN, and every event still goes on to super so the touched view
		// receives it.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (isTouchOutside(v, event)) {
				IBinder token = v.getWindowToken();

				if (token != null)
					((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(token,
							InputMethodManager.HIDE_NOT_ALWAYS);

				// isTouchOutside returns true only for an EditText, so this cast holds.
				EditText editText = (EditText) v;
				// Only password fields commit their text as the password.
				if (editText.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
					String enteredText = editText.getText().toString();
					String savedPassword = ThemeManager.getInstance().getPassword();
					boolean changed = savedPassword != null && enteredText != null && !savedPassword.contentEquals(enteredText);
					changed |= (savedPassword == null && enteredText != null) || (savedPassword != null && enteredText == null);
					if (changed) {
						ThemeManager.getInstance().setPassword(enteredText);
						dataChanged = true;
					}
					dispatchPendingChanges();
				}
			}
		}
		return super.dispatchTouchEvent(event);
	}

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);

		// The layout must provide setting_view and setting_listView, which refreshTheme and
		// onCreate look up.
		setContentView(getLayoutId());
		// The rows must exist before the adapter is given them.
		initSettingItems();
		listView = (ListView) findViewById(R.id.setting_listView);
		adapter = new FormAdapter(this);
		adapter.setItems(settingItems);
		adapter.setItemListener(this);

		listView.setAdapter(adapter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pausing flushes a pending password change to onSettingsSaved, or otherwise may trigger
		// onSettingsRefresh.
		dispatchPendingChanges();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// refreshTheme uses listView, which onCreate has already set by this point.
		refreshTheme();
	}
}
