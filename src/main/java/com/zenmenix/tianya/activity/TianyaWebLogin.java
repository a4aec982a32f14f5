/*
 * Web login screen whose one addition is the result check. It passes the loaded url and the cookie
 * string to TianyaAppState.verifyAndApplyCookie and returns that answer.
 */
package com.zenmenix.tianya.activity;

import com.zenmenix.bbsframework.activity.BBSWebLogin;
import com.zenmenix.tianya.application.TianyaAppState;

public class TianyaWebLogin extends BBSWebLogin {
    @Override
    public boolean checkLoginResult(String url, String cookies) {
        return TianyaAppState.getInstance().verifyAndApplyCookie(url, cookies);
    }
}
