package com.zenmenix.tianya.activity;

import com.zenmenix.bbsframework.activity.BBSWebLogin;
import com.zenmenix.tianya.application.TianyaAppState;

public class TianyaWebLogin extends BBSWebLogin {
    @Override
    public boolean login(String userName, String password) {
        return TianyaAppState.getInstance().login(userName, password);
    }
}
