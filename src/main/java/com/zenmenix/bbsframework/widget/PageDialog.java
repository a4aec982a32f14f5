/*
 * A jump-to-page picker: the caller fills it with setPages and may set a listener before showing
 * it. Without setPages the list stays empty, and without a listener a tap only closes the dialog.
 */
package com.zenmenix.bbsframework.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the pages 1 to pageCount with the current one checked. Tapping a page closes the dialog
 * and reports its number.
 */
public class PageDialog extends AlertDialog implements AdapterView.OnItemClickListener {

	public interface PageListener {
		public void onPageSelected(int pageNumber);
	}

	private ListView listView;
	private PageListener listener;

	public PageDialog(Context context) {
		super(context);
		setTitle("跳转到页");
		listView = new ListView(context);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemClickListener(this);
		setView(listView);
		setButton(BUTTON_NEGATIVE, "取消", (DialogInterface.OnClickListener) null);
	}

	/**
	 * Rows are zero-based, so with currentPage 3 and pageCount 5, row 2 is checked and scrolled
	 * into view. A currentPage outside 1 to pageCount leaves no row checked, and a pageCount of 0
	 * or less gives an empty list.
	 */
	public void setPages(int currentPage, int pageCount) {
		ArrayList<String> pages = new ArrayList<String>();
		for (int i = 1; i <= pageCount; i++) {
			pages.add("第 " + i + " 页");
		}
		listView.setAdapter(new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_list_item_single_choice, pages));
		if (currentPage >= 1 && currentPage <= pageCount) {
			listView.setItemChecked(currentPage - 1, true);
			listView.setSelection(currentPage - 1);
		}
	}

	public void setListener(PageListener listener) {
		this.listener = listener;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row position is zero-based, so tapping row 0 reports page 1.
		dismiss();
		if (listener != null)
			listener.onPageSelected(position + 1);
	}
}
