/*
 * Asks the user to type the code shown in a captcha image and hands it to a VerifyCodeCallback.
 * Each onStart runs a LoadCaptchaTask, which calls loadCaptchaInBackground and passes the bitmap
 * to showCaptcha; tapping the image reloads it through refreshCaptcha. On submit, the typed text
 * is either delivered at once or first checked by a CheckCodeTask, whose true result triggers
 * submitCode and dismissal. dismiss cancels both tasks and forgets the callback, so setCallback is
 * needed again before each showing.
 */
package com.zenmenix.bbsframework.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmenix.bbsframework.R;
import com.zenmenix.bbsframework.data.task.AsyncLoader;
import com.zenmenix.bbsframework.callback.VerifyCodeCallback;

import java.lang.ref.WeakReference;

public class VerifyCodeDialog extends Dialog {

	/**
	 * AsyncLoader hands the dialog to both steps as host; a null host skips both the load and the
	 * delivery.
	 */
	static protected class LoadCaptchaTask extends AsyncLoader<Void, Void, Bitmap, VerifyCodeDialog>
	{
		public LoadCaptchaTask(VerifyCodeDialog dlg) {
			super(dlg);
		}

		@Override
		protected Bitmap doInBackground(VerifyCodeDialog host, Void... arg) {
			return host != null ? host.loadCaptchaInBackground(arg) : null; 
		}

		@Override
		protected void onPostExecute(VerifyCodeDialog host, Bitmap result) {
			if (host != null)
				host.showCaptcha(result);
		}
	}
	
	static protected class CheckCodeTask extends AsyncLoader<Void, Void, Boolean, VerifyCodeDialog>
	{
		public CheckCodeTask(VerifyCodeDialog dlg) {
			super(dlg);
		}

		@Override
		protected Boolean doInBackground(VerifyCodeDialog host, Void... arg) {
			return host.checkInBackground(arg);
		}

		@Override
		protected void onPostExecute(VerifyCodeDialog host, Boolean result) {
			if (host != null)
				host.onCheckResult(result);
		}
	}
	
	private EditText codeInputView;
	
	private TextView msgView;
	
	private TextView infoView;

	public String result;
	
	private Button submitButton;
					
	/**
	 * Captured when submit is pressed; submitCode reads the input field only while this is still
	 * null.
	 */
	String inputCode = null;								
								  
	private LoadCaptchaTask captchaTask;
	
	private CheckCodeTask checker;
	
	public int retryCount = 0;
	
	/**
	 * setCallback sets both references together and dismiss clears both; deliverCode tries the
	 * strong one first.
	 */
	private WeakReference<VerifyCodeCallback> listenerRef;
	private VerifyCodeCallback listener;
					  
	public VerifyCodeDialog(Context context) {
		super(context, R.style.WidgetVC);
		setContentView(R.layout.bc_verifycode);
		
		codeInputView = (EditText) findViewById(R.id.vc);
		
		msgView = (TextView) findViewById(R.id.msgTextView);
		infoView = (TextView) findViewById(R.id.vcinfo); 
		
		submitButton = (Button) findViewById(R.id.btn_submit);
		
		submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				inputCode = codeInputView.getText().toString();
				// isCheckRequired returns false here, so as written submit delivers and closes at
				// once.
				if (isCheckRequired()) {
					startCheck();
				} else {
					deliverCode(inputCode);
					dismiss();
				}
			}
		});
		
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				dismiss();
			}});
		
		findViewById(R.id.vcimg).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				refreshCaptcha();
			}
		});
	}


	/**
	 * If there is no reference, or the weak one is already cleared, the code is dropped without
	 * notice.
	 */
	private void deliverCode(String s) {
		VerifyCodeCallback callback = listener;
		if (callback == null) {
			if (listenerRef != null) {
				callback = listenerRef.get();
				if (callback == null)
					return;
			} else {
				return;
			}
		}
		callback.onCodeSubmitted(s);
	}
	
	public Boolean checkInBackground(Void... params) {
		return null;
	}
	
	/**
	 * Dismisses instead of delivering when the weak reference is missing or cleared.
	 */
	public void submitCode() {
		if (listenerRef == null || listenerRef.get() == null) {
			dismiss();
			return;
		}
		if (inputCode == null)
			inputCode = codeInputView.getText().toString();
		deliverCode(inputCode);
		
	}
	
	public void showCaptcha(Bitmap bmp) {
		if (bmp != null) {
			ImageView imageView = (ImageView) findViewById(R.id.vcimg);
			imageView.setImageBitmap(bmp);
		} else {
			showMessage("获取验证码失败！");
		}
	}
	
	public void setCallback(VerifyCodeCallback callback) {
		listenerRef = new WeakReference<VerifyCodeCallback>(callback);
		listener = callback;
	}
	
	/**
	 * A false result leaves the dialog open for another try.
	 */
	public void onCheckResult(Boolean result) {
		if (result) {
			submitCode();
			dismiss();
		}
	}

	public void showMessage(String s) {
		if (msgView != null)
			msgView.setText(s);
	}

	public Bitmap loadCaptchaInBackground(Void... params) {
		return null;
	}

	public void refreshCaptcha() {
		// Skips the request while a previous load is still running.
		if (captchaTask != null) {
			// A cancelled task blocks reloads. A pending task is cancelled without interruption,
			// and a finished one is replaced, since an AsyncTask executes only once.
			if (captchaTask.isCancelled())
				return;
			AsyncTask.Status state = captchaTask.getStatus();
			if (state == AsyncTask.Status.RUNNING)
				return;
			if (state != AsyncTask.Status.FINISHED)
				captchaTask.cancel(false);
			captchaTask = new LoadCaptchaTask(this);
		} else {
			captchaTask = new LoadCaptchaTask(this);
		}
		captchaTask.execute();
	}

	/**
	 * Starts a load without checking the previous task, unlike refreshCaptcha.
	 */
	public void loadCaptcha() {
		
		captchaTask = new LoadCaptchaTask(this);
		captchaTask.execute();
	}

	public Boolean isCheckRequired() {
		return false;
	}
	
	@Override
	public void dismiss() {
		// Tasks are cancelled with interruption, and references are cleared only after the window
		// is gone.
		if (checker != null)
			checker.cancel(true);
		if (captchaTask != null)
			captchaTask.cancel(true);
		super.dismiss();
		captchaTask = null;
		listenerRef = null;
		listener = null;
		checker = null;
	}

	public void startCheck() {
		// Skips the request while a previous check is still running.
		if (checker != null) {
			// Follows the same rules as refreshCaptcha: a cancelled or running check blocks a new
			// one.
			if (checker.isCancelled())
				return;
			AsyncTask.Status state = checker.getStatus();
			if (state == AsyncTask.Status.RUNNING)
				return;
			if (state != AsyncTask.Status.FINISHED)
				checker.cancel(false);
			checker = new CheckCodeTask(this);
		} else {
			checker = new CheckCodeTask(this);
		}
		checker.execute();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The keyboard is forced visible only when the input field actually takes focus.
		if (codeInputView.requestFocus()) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
	}
	
	@Override
	protected void onStart() {
		// Fetches a fresh captcha on every showing, before the base start runs.
		loadCaptcha();
		super.onStart();
	}
}
