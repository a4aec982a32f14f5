/*
 * Shows a reply form and hands its text to sendReply. onCreate inflates the reply layout, caches
 * the subject, account and content views, and wires the back and send buttons. It then fills the
 * form from the launching intent, raises the keyboard and colours the views from ThemeManager.
 * Send hides the keyboard and passes the edited text to sendReply, a protected hook with an empty
 * body that subclasses can override. afterDestroy drops the cached views and the post.
 */
package com.zenmenix.bbsframework.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.zenmenix.bbsframework.R;
import com.zenmenix.bbsframework.data.model.BBSPost;
import com.zenmenix.bbsframework.data.model.ThemeManager;
import com.zenmenix.bbsframework.widget.BCNavigation;

public class BBSReplyActivity extends BBSActivity{

	private TextView subjectView;
	private TextView accountView;
	private EditText contentEdit;
	/**
	 * Read from the "Item" extra; when it is null the subject view keeps its layout text.
	 */
	protected BBSPost post;

    public String currentUrl;
    /**
     * Set from the "preVC" extra, and Bundle.getBoolean yields false when that key is absent.
     */
    public Boolean fromPreviousPage = false;
	
	/**
	 * Looks every view up by id, so it must run after setContentView; onCreate calls it last.
	 */
	private void applyTheme(){
		boolean isNight = ThemeManager.getInstance().isNightMode();
		BCNavigation navBar = (BCNavigation)findViewById(R.id.navbar);
		navBar.applyTheme();
		
		findViewById(R.id.reply_main).setBackgroundColor(ThemeManager.getInstance().getBackgroundColor());
		//line1 & line2.
		findViewById(R.id.reply_line1).setBackgroundColor(
				getResources().getColor(isNight ? R.color.line_night : R.color.line_day));
		findViewById(R.id.reply_line2).setBackgroundColor(
				getResources().getColor(isNight ? R.color.line_night : R.color.line_day));
		//navigation title
		TextView titleView = (TextView) findViewById(R.id.bbs_nav_title);
		titleView.setTextColor(ThemeManager.getInstance().getTextColor());

		((TextView) findViewById(R.id.reply_text_account)).setTextColor(ThemeManager.getInstance().getTextColor());
		((TextView) findViewById(R.id.reply_text_subject)).setTextColor(ThemeManager.getInstance().getTextColor());
		((TextView) findViewById(R.id.reply_account)).setTextColor(ThemeManager.getInstance().getTextColor());
		((TextView) findViewById(R.id.reply_subject)).setTextColor(ThemeManager.getInstance().getTextColor());
		((EditText) findViewById(R.id.reply_content)).setTextColor(ThemeManager.getInstance().getTextColor());
	}
	
	private void hideKeyboard(){
		InputMethodManager inputMgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMgr.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
	}
	
	private void showKeyboard(){
		InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput flips the keyboard's state rather than only opening it, so a keyboard
		// that is already shown would be hidden.
		inputMgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}
	
	private void loadIntentExtras(){
		Intent intent = getIntent();
		// The launching intent must carry extras, because getExtras() is dereferenced here and
		// below without a check.
		post = (BBSPost) intent.getExtras().get("Item");
		if(post != null)
			subjectView.setText(post.getTitle());
		
		String content = (String) intent.getExtras().get("Content");
		if(content != null){
			contentEdit.setText(content);
			// Puts the cursor after the prefilled draft, so a 12-character draft gets selection 12
			// and typing continues at its end.
			contentEdit.setSelection(content.length());
		}
		
        String curUrl = (String) intent.getExtras().get("currentUrl");
        // When the extra is absent, currentUrl keeps its earlier value, which starts as null.
        if(curUrl != null)
            currentUrl = curUrl;
        
        fromPreviousPage = intent.getExtras().getBoolean("preVC");
	}
	
	protected void sendReply(String content){
		
	}
	
	/************View Flow**********/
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
		// Clearing these references lets the views and post be collected once the activity is
		// gone.
		subjectView = null;
		accountView = null;
		contentEdit = null;
		post = null;
	}

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		
		setContentView(R.layout.replypage);
		subjectView = (TextView)findViewById(R.id.reply_subject);
		accountView = (TextView)findViewById(R.id.reply_account);
		contentEdit = (EditText)findViewById(R.id.reply_content);
		
		findViewById(R.id.bbs_nav_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();	
				finish();
			}
		});
		
		findViewById(R.id.bbs_nav_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard();
				sendReply(contentEdit.getText().toString());
			}
		});

		accountView.setText(ThemeManager.getInstance().getAccountName());
		
		// Needs subjectView and contentEdit, so it must come after the findViewById calls above.
		loadIntentExtras();	
		
		showKeyboard();
		
		applyTheme();	
	}
	
}
