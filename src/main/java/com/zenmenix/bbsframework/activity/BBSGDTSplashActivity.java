/*
 * Splash screen that shows an ad splash and closes itself once the ad is dismissed or when no ad
 * can be shown. onCreate asks for phone-state, storage and location permissions on Android M and
 * newer, and loads the ad only once all of them are granted; this class is the ad listener for the
 * load. The visibleOnce flag is shared by onPause, onResume and tryFinish, so that an ad dismissed
 * while the screen is in the background only finishes the screen when it comes back. When no ad
 * arrives, SplashHandler delays the dismissal so the splash stays up for at least minSplashMillis
 * in total.
 */
package com.zenmenix.bbsframework.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class BBSGDTSplashActivity extends BBSActivity implements SplashADListener{

    public ViewGroup splashContainer;
    public TextView skipText;
    public ImageView logoImage;
    public SplashHandler splashHandler;
    public boolean visibleOnce = false;
    private SplashAD splashAd;
    private boolean fromSplashIntent = false;

    /**
     * 无广告时，闪屏至少停留的毫秒数
     */
    private int minSplashMillis = 2000;
    /**
     * Set when the ad load starts; onNoAD measures the elapsed splash time from this value.
     */
    private long loadStartTime = 0;

    private void loadSplashAd(Activity activity, ViewGroup adContainer, View skipContainer, String appId, String posId,
            SplashADListener adListener, int fetchDelay) {
        // 记录开始拉取广告的时间
        loadStartTime = System.currentTimeMillis();
        // Keeping the SplashAD in a field holds a reference to it while the ad is loading and
        // showing.
        splashAd = new SplashAD(activity, adContainer, skipContainer, appId, posId, adListener, fetchDelay);
    }

    /**
     * An empty result array counts as all granted, because the loop never runs.
     */
    private boolean allPermissionsGranted(int[] grantResults) {
        boolean hasAllPermission = true;
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                hasAllPermission = false;
                break;
            }
        }
        return hasAllPermission;
    }

    /**
     * Only permissions that are not yet granted are requested, and request code 1024 is checked
     * again in onRequestPermissionsResult; if nothing is missing, the ad is fetched at once.
     */
    @TargetApi(Build.VERSION_CODES.M) private void requestRequiredPermissions() {
        List<String> permissionList = new ArrayList<>();
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (permissionList.size() == 0) {
            fetchSplashAD();
        } else {
            String[] permissionArray = new String[permissionList.size()];
            permissionList.toArray(permissionArray);
            requestPermissions(permissionArray, 1024);
        }
    }

    private void fetchSplashAD() {
        // The ad is placed in splashContainer and uses skipText as its skip view; a fetch delay of
        // 0 is passed to the SDK.
        loadSplashAd(this, splashContainer, skipText, getAppId(), getPosId(), this, 0);
    }

    /**
     * If the screen is in the foreground (visibleOnce is true, set by onResume), it finishes now.
     * Otherwise the flag is set so that the next onResume finishes it. For example, a user taps
     * the ad and onPause clears the flag; the ad is then dismissed while paused, which sets the
     * flag; on return, onResume sees true and finishes.
     */
    private void tryFinish() {
        if (visibleOnce) {
            // onSplashDone runs only when the screen was not opened with the "Splash" extra.
            if (!fromSplashIntent) {
                onSplashDone();
            }
            finish();
        } else {
            visibleOnce = true;
        }
    }

    /**
     * Used on the no-ad path when the screen was not opened with the "Splash" extra; here it only
     * logs.
     */
    public void dismissAndPresent() {
        Log.i("AD_DEMO", "dismissAndPresent");
    }

    /**
     * Ad placement and app ids passed to the SplashAD; both return null here.
     */
    public String getPosId(){
        return null;
    }


    public String getAppId(){
        return null;
    }

    /**
     * Runs in onCreate after the base setup and before permissions are requested or the ad is
     * loaded.
     */
    public void initBeforeAd(){

    }

    @Override
    public void onADClicked() {
        Log.i("AD_DEMO", "SplashADClicked");
        if (fromSplashIntent) {
            finish();
        }
    }

    @Override
    public void onADDismissed() {
        Log.i("AD_DEMO", "SplashADDismissed");
        tryFinish();
    }

    @Override
    public void onADExposure() {
        Log.i("AD_DEMO", "SplashADExposure");
    }

    @Override
    public void onADPresent() {
        Log.i("AD_DEMO", "SplashADPresent");
        logoImage.setVisibility(View.INVISIBLE);
        skipText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onADTick(long millisUntilFinished) {
        Log.i("AD_DEMO", "SplashADTick " + millisUntilFinished + "ms");
        // The countdown is rounded to whole seconds: 2400 ms shows 2 and 2600 ms shows 3.
        skipText.setText(String.format("点击跳过 %d", Math.round(millisUntilFinished / 1000f)));
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initBeforeAd();

        splashHandler = new SplashHandler(this, Looper.getMainLooper());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestRequiredPermissions();
        } else {
            fetchSplashAD();
        }

        // Read after the ad request has been started, and used by the ad callbacks and DismissTask
        // to decide whether to only finish.
        fromSplashIntent = getIntent().getBooleanExtra("Splash", false);

    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Drops a pending DismissTask so that it cannot run after the screen is gone.
        splashHandler.removeCallbacksAndMessages(null);
        Log.i("AD_DEMO", "onDestroy");
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and Home are consumed so that the key cannot leave the splash while it is showing.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onNoAD(AdError error) {
        Log.i("AD_DEMO", String.format("LoadSplashADFail, eCode=%d, errorMsg=%s", error.getErrorCode(),
                error.getErrorMsg()));
        long alreadyDelayMills = System.currentTimeMillis() - loadStartTime;//从拉广告开始到onNoAD已经消耗了多少时间
        // For example, if the failure comes after 500 ms the dismissal waits 1500 ms; after 2500
        // ms it runs at once.
        long shouldDelayMills = alreadyDelayMills > minSplashMillis ? 0 : minSplashMillis - alreadyDelayMills;//为防止加载广告失败后立即跳出splash的问题，检测下加载广告消耗的时间是否过短。
        splashHandler.scheduleDismiss(shouldDelayMills);
    }

    @Override protected void onPause() {
        super.onPause();
        visibleOnce = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If any permission is denied, or the request code is different, the user is sent to this
        // app's system settings page and the splash closes.
        if (requestCode == 1024 && allPermissionsGranted(grantResults)) {
            fetchSplashAD();
        } else {
            Toast.makeText(this, "应用缺少必要的权限！请点击\"权限\"，打开所需要的权限。", Toast.LENGTH_LONG)
                    .show();
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
            this.finish();
        }
    }

    @Override protected void onResume() {
        super.onResume();
        // visibleOnce is true here only if onADDismissed ran while the screen was paused, because
        // onPause clears it; on the first resume it is false.
        if (visibleOnce) {
            tryFinish();
        }
        visibleOnce = true;
    }

    public void onSplashDone() {

    }

    /**
     * Holds the activity weakly, so a delayed post does not keep a destroyed activity in memory.
     */
    private static class DismissTask implements Runnable {
        private WeakReference<Context> contextWeakReference;

        public DismissTask(Context context) {
            contextWeakReference = new WeakReference<Context>(context);
        }

        @Override public void run() {
            BBSGDTSplashActivity activity = (BBSGDTSplashActivity) contextWeakReference.get();
            if (activity != null) {
                // Launched with the "Splash" extra, the splash only closes, as on the ad paths.
                if (activity.fromSplashIntent)
                    activity.finish();
                else
                    activity.dismissAndPresent();
            }
        }
    }

    /**
     * Bound to the main looper, so DismissTask runs on the UI thread.
     */
    private static class SplashHandler extends Handler {
        private WeakReference<Context> contextWeakReference;
        private DismissTask dismissTask;

        public SplashHandler(Context context, Looper looper) {
            super(looper);
            contextWeakReference = new WeakReference<Context>(context);
            dismissTask = new DismissTask(context);
        }

        public void scheduleDismiss(long delayMills) {
            postDelayed(dismissTask, delayMills);
        }
    }

}
