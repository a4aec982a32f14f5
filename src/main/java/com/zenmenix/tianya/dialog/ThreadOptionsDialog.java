package com.zenmenix.tianya.dialog;

import android.content.Context;
import android.graphics.Bitmap;

import com.zenmenix.bbsframework.callback.VerifyCodeCallback;
import com.zenmenix.bbsframework.listener.ThreadOptionListener;
import com.zenmenix.bbsframework.widget.VerifyCodeDialog;
import com.zenmenix.tianya.application.TianyaAppState;

/**
 * Asks for the verification code the site wants before a reply. The picture comes through the
 * session, so the site ties the code to the logged-in user.
 */
public class ThreadOptionsDialog extends VerifyCodeDialog {
    public ThreadOptionsDialog(Context context) {
        super(context);
    }

    /**
     * The typed code goes to the listener when the user submits it.
     */
    public void setListener(final ThreadOptionListener listener) {
        setCallback(new VerifyCodeCallback() {
            @Override
            public void onCodeSubmitted(String code) {
                listener.onResult(code);
            }
        });
    }

    @Override
    public Bitmap loadCaptchaInBackground(Void... params) {
        return TianyaAppState.getInstance().getVerifyCode(null, 0);
    }
}
