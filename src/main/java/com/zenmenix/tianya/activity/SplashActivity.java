/*
 * Shows the splash ad screen and then moves on to the main tab screen. launch starts it with a
 * "Splash" extra. The base class calls initBeforeAd to bind the layout views it shares with this
 * class. When the splash ends it calls dismissAndPresent or onSplashDone, and both of them start
 * TianyaActivity.
 */
package com.zenmenix.tianya.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmenix.bbsframework.activity.BBSGDTSplashActivity;
import com.zenmenix.tianya.R;

public class SplashActivity extends BBSGDTSplashActivity {
    /**
     * The tab activities call this from their showSplash overrides to bring the splash back over
     * the current screen.
     */
    public static void launch(Activity act) {
        act.startActivity(new Intent(act, SplashActivity.class).putExtra("Splash", true));
    }

    @Override
    public void dismissAndPresent() {
        super.dismissAndPresent();
        startActivity(new Intent(this, TianyaActivity.class));
        // Removes the splash from the back stack, so Back from the main screen does not return to
        // it.
        finish();
    }

    @Override
    public void initBeforeAd() {
        setContentView(R.layout.splash);
        // These fields are inherited, not declared here. They are filled from the splash layout
        // before the ad loads.
        splashContainer = (ViewGroup) findViewById(R.id.splash_container);
        skipText = (TextView) findViewById(R.id.skip_view);
        logoImage = (ImageView) findViewById(R.id.splash_holder);
        skipText.setVisibility(View.GONE);
        // The logo stays visible when the extra is absent, and only an explicit false hides it.
        // launch never sets "need_logo", so the logo shows on that path.
        if(!getIntent().getBooleanExtra("need_logo", true)){
            findViewById(R.id.app_logo).setVisibility(View.GONE);
        }
    }

    @Override
    public void onSplashDone() {
        // Unlike dismissAndPresent, this does not call finish, so the splash stays on the back
        // stack.
        startActivity(new Intent(this, TianyaActivity.class));
    }

    @Override
    public String getAppId() {
        return "YOUR_GDT_APP_ID";
    }

    @Override
    public String getPosId() {
        return "YOUR_GDT_SPLASH_POS_ID";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
