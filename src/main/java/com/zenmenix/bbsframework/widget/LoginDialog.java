package com.zenmenix.bbsframework.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Tells the user the forum has no login page to open here. Closing it, by its button or by Back,
 * reports onCancel.
 */
public class LoginDialog extends AlertDialog {

	public interface LoginListener {
		public void onCancel();
	}

	private LoginListener listener;

	public LoginDialog(Context context) {
		super(context);
		setTitle("登录");
		setMessage("这个论坛没有可用的登录页面，暂时无法登录。");
		setButton(BUTTON_NEGATIVE, "取消", (DialogInterface.OnClickListener) null);
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (listener != null)
					listener.onCancel();
			}
		});
	}

	public void setListener(LoginListener listener) {
		this.listener = listener;
	}
}
