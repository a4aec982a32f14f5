/*
 * Shows a menu of thread actions pinned to the bottom of the screen with the screen dimmed behind
 * it. Each tappable item goes through onClick, which reads an integer index from the tapped view's
 * tag and passes it to the registered ThreadMenuListener. applyTheme repaints dividers,
 * backgrounds, labels and icons from ThemeManager. It also reuses the ownerOnly and favorSelected
 * flags recorded by setOwnerOnly and setFavorite, so the selected icons survive a theme change.
 * Item handlers are bound in the constructor and in every onStart, and onStop drops them along
 * with the listener.
 */
package com.zenmenix.bbsframework.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmenix.bbsframework.R;
import com.zenmenix.bbsframework.data.model.ThemeManager;
import com.zenmenix.bbsframework.core.display.DisplayUtils;

public class ThreadMenuDialog extends Dialog implements View.OnClickListener
{
	/**
	 * The index is the integer parsed from the tapped view's tag, not a child position in the
	 * layout.
	 */
	public interface ThreadMenuListener
	{
		// Return true to close the dialog.
		public boolean onItemClick(ThreadMenuDialog dlg, int index);
	}
	
	/**
	 * Set by setFavorite and read by applyTheme to choose the selected or plain favorite icon.
	 */
	private boolean favorSelected;
	private ThreadMenuListener listener;
	/**
	 * Set by setOwnerOnly and read by applyTheme to choose the selected or plain owner icon.
	 */
	private boolean ownerOnly;
	public ThreadMenuDialog(Context context, int theme) {
		super(context, theme);

		// The window gets a transparent background and bottom gravity, with a 0.5 dim behind it;
		// setAttributes pushes the edited params back to the window.
		Window wnd = getWindow();
		wnd.setBackgroundDrawableResource(android.R.color.transparent);
		
		WindowManager.LayoutParams params = wnd.getAttributes();
		params.gravity = Gravity.BOTTOM;
		params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		params.dimAmount = 0.5f;
		wnd.setAttributes(params);
		
		setContentView(R.layout.threadmenu);
		setCancelable(true);
		// Both the back key and a touch outside the window cancel the dialog.
		setCanceledOnTouchOutside(true);
		
		// Views exist only after setContentView, so binding and theming must come after it.
		bindClickListeners();
		applyTheme();
	}

	/**
	 * Binds the same ten items that onStop clears, so an item added here must also be added there.
	 */
	private void bindClickListeners() {
		findViewById(R.id.tool_ex_reply).setOnClickListener(this);
		findViewById(R.id.tool_ex_owner).setOnClickListener(this);
		findViewById(R.id.tool_ex_favor).setOnClickListener(this);
		findViewById(R.id.tool_ex_web).setOnClickListener(this);
		findViewById(R.id.tool_ex_mail).setOnClickListener(this);
		findViewById(R.id.tool_ex_weibo).setOnClickListener(this);
		findViewById(R.id.tool_ex_img_small).setOnClickListener(this);
		findViewById(R.id.tool_ex_img_normal).setOnClickListener(this);
		findViewById(R.id.tool_ex_img_big).setOnClickListener(this);
		findViewById(R.id.tool_ex_night).setOnClickListener(this);
	}
	
	/**
	 * Reads night mode, line color and text color from ThemeManager and applies them to every
	 * divider, label and icon; while night mode is on, the night item shows menu_btn_day, and
	 * otherwise menu_btn_night.
	 */
	public void applyTheme() {
		boolean isNight = ThemeManager.getInstance().isNightMode();
		int lineColor = ThemeManager.getInstance().getLineColor();
		findViewById(R.id.tool_ex_line_0).setBackgroundColor(lineColor);
		findViewById(R.id.tool_ex_line_1).setBackgroundColor(lineColor);
		findViewById(R.id.tool_ex_line_2).setBackgroundColor(lineColor);
		findViewById(R.id.tool_ex_line_3).setBackgroundColor(lineColor);
		findViewById(R.id.tool_ex_line_4).setBackgroundColor(lineColor);
		findViewById(R.id.tool_ex_line_5).setBackgroundColor(lineColor);
		findViewById(R.id.tool_ex_line_6).setBackgroundColor(lineColor);
		findViewById(R.id.tool_ex_main).setBackgroundColor(isNight ? Color.BLACK : Color.WHITE);
		int textColor = ThemeManager.getInstance().getTextColor();
		((TextView) findViewById(R.id.tool_ex_txt_favor)).setTextColor(textColor);
		((TextView) findViewById(R.id.tool_ex_txt_reply)).setTextColor(textColor);
		((TextView) findViewById(R.id.tool_ex_txt_owner)).setTextColor(textColor);
		((TextView) findViewById(R.id.tool_ex_txt_web)).setTextColor(textColor);
		((TextView) findViewById(R.id.tool_ex_txt_mail)).setTextColor(textColor);
		((TextView) findViewById(R.id.tool_ex_txt_weibo)).setTextColor(textColor);
		((TextView) findViewById(R.id.tool_ex_txt_night)).setTextColor(textColor);
		((ImageView) findViewById(R.id.tool_ex_img_reply)).setImageResource(
				isNight ? R.drawable.menu_btn_reply_nt : R.drawable.menu_btn_reply);
		((ImageView) findViewById(R.id.tool_ex_img_weborg)).setImageResource(
				isNight ? R.drawable.menu_btn_org_nt : R.drawable.menu_btn_org);
		((ImageView) findViewById(R.id.tool_ex_img_share)).setImageResource(
				isNight ? R.drawable.menu_btn_more_nt : R.drawable.menu_btn_more);
		((ImageView) findViewById(R.id.tool_ex_img_small)).setImageResource(
				isNight ? R.drawable.menu_btn_f1_nt : R.drawable.menu_btn_f1);
		((ImageView) findViewById(R.id.tool_ex_img_normal)).setImageResource(
				isNight ? R.drawable.menu_btn_f2_nt : R.drawable.menu_btn_f2);
		((ImageView) findViewById(R.id.tool_ex_img_big)).setImageResource(
				isNight ? R.drawable.menu_btn_f3_nt : R.drawable.menu_btn_f3);
		((ImageView) findViewById(R.id.tool_ex_img_refresh)).setImageResource(
				isNight ? R.drawable.menu_btn_refresh_nt : R.drawable.menu_btn_refresh);
		((ImageView) findViewById(R.id.tool_ex_img_night)).setImageResource(
				isNight ? R.drawable.menu_btn_day : R.drawable.menu_btn_night);
		((TextView) findViewById(R.id.tool_ex_txt_night)).setText(isNight ? "日间模式" : "夜间模式");
		// Here only the icon follows ownerOnly; the owner label text is set only by setOwnerOnly.
		if (ownerOnly)
			((ImageView) findViewById(R.id.tool_ex_img_owner)).setImageResource(
					isNight ? R.drawable.menu_btn_view_nt_s : R.drawable.menu_btn_view_s);
		else
			((ImageView) findViewById(R.id.tool_ex_img_owner)).setImageResource(
					isNight ? R.drawable.menu_btn_view_nt : R.drawable.menu_btn_view);
		if (favorSelected)
			((ImageView) findViewById(R.id.tool_ex_img_favor)).setImageResource(
					isNight ? R.drawable.menu_btn_favor_nt_s : R.drawable.menu_btn_favor_s);
		else
			((ImageView) findViewById(R.id.tool_ex_img_favor)).setImageResource(
					isNight ? R.drawable.menu_btn_favor_nt : R.drawable.menu_btn_favor);
		// Moving the font indicator here lets one call restore the whole menu.
		updateFontLayout();
	}

	public void setListener(ThreadMenuListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Stores the flag for later applyTheme calls and updates the label and icon at once, picking
	 * the icon variant from the current night mode.
	 */
	public void setOwnerOnly(boolean flag) {
		TextView txtOwner = (TextView) findViewById(R.id.tool_ex_txt_owner);
		ImageView imgOwner = (ImageView) findViewById(R.id.tool_ex_img_owner);
		ownerOnly = flag;
		boolean isNight = ThemeManager.getInstance().isNightMode();
		if (flag) {
			txtOwner.setText("所有回帖");
			imgOwner.setImageResource(isNight ? R.drawable.menu_btn_view_nt_s : R.drawable.menu_btn_view_s);
		} else {
			txtOwner.setText("只看楼主");
			imgOwner.setImageResource(isNight ? R.drawable.menu_btn_view_nt : R.drawable.menu_btn_view);
		}
	}

	public void updateFontLayout() {
		// Moves the font-size indicator under the selected size button.
		LinearLayout line = (LinearLayout) findViewById(R.id.tool_font_line);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) line.getLayoutParams();
		// Sizes 0, 1 and 2 map to left margins of toPixels(20), toPixels(85) and toPixels(160);
		// any other value keeps the old margin, and setLayoutParams still runs.
		int fontSize = ThemeManager.getInstance().getFontSize();
		switch (fontSize) {
		case 0:
			params.leftMargin = DisplayUtils.toPixels(20.0f); break;
		case 1:
			params.leftMargin = DisplayUtils.toPixels(85.0f); break;
		case 2:
			params.leftMargin = DisplayUtils.toPixels(160.0f); break;
		}
		line.setLayoutParams(params);
	}

	/**
	 * The flag is stored before any view lookup, so even if the icon view is missing and the
	 * method returns early, a later applyTheme still uses it; the label and the icon are each
	 * skipped when not found.
	 */
	public void setFavorite(boolean existed) {
		
		TextView txt = (TextView) findViewById(R.id.tool_ex_txt_favor);
		ImageView img = (ImageView) findViewById(R.id.tool_ex_img_favor);
		favorSelected = existed;
		boolean isNight = ThemeManager.getInstance().isNightMode();
		if (existed) {
			if (txt != null)
				txt.setText("取消收藏");
			if (img == null)
				return;
			img.setImageResource(isNight ? R.drawable.menu_btn_favor_nt_s : R.drawable.menu_btn_favor_s);
		} else { 
			if (txt != null)
				txt.setText("收藏该贴");
			if (img == null)
				return;
			img.setImageResource(isNight ? R.drawable.menu_btn_favor_nt : R.drawable.menu_btn_favor);
		}
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}
	
	@Override
	public void onClick(View v)
	{
		// Every bound view needs a tag whose string form is a decimal integer; a missing tag
		// throws NullPointerException and non-numeric text throws NumberFormatException. With no
		// listener, the tap is ignored and the dialog stays open.
		int index = Integer.parseInt(v.getTag().toString());
		if (listener != null)
		{
			if (listener.onItemClick(this, index))
				dismiss();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Asking for the options menu dismisses the dialog, and returning false means no menu is
	 * shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		super.onCreateOptionsMenu(menu);
		this.dismiss();
		return false;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// onStop clears the item handlers, so a dialog shown again binds them anew.
		bindClickListeners();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// The listener and the item handlers are dropped; onStart binds the handlers again, and
		// the caller sets the listener before showing the same instance again.
		listener = null;
		findViewById(R.id.tool_ex_reply).setOnClickListener(null);
		findViewById(R.id.tool_ex_owner).setOnClickListener(null);
		findViewById(R.id.tool_ex_favor).setOnClickListener(null);
		findViewById(R.id.tool_ex_web).setOnClickListener(null);
		findViewById(R.id.tool_ex_mail).setOnClickListener(null);
		findViewById(R.id.tool_ex_weibo).setOnClickListener(null);
		findViewById(R.id.tool_ex_img_small).setOnClickListener(null);
		findViewById(R.id.tool_ex_img_normal).setOnClickListener(null);
		findViewById(R.id.tool_ex_img_big).setOnClickListener(null);
		findViewById(R.id.tool_ex_night).setOnClickListener(null);
	}
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	// On finger lift, a touch above the bottom strip of the decor view dismisses the dialog.
    	// For example, with a decor height of 1000 and toPixels(150.0f) returning 300, top is 700:
    	// a lift at y 500 dismisses, and one at y 800 does not.
    	if (event.getAction() == MotionEvent.ACTION_UP) {
    		float top = this.getWindow().getDecorView().getHeight() - DisplayUtils.toPixels(150.0f);
    		if (event.getY() < top)
    			dismiss();
    	}
    	// The event still reaches Dialog, which handles its own cancel-on-outside-touch.
    	return super.onTouchEvent(event);
    }
}
