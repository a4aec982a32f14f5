/*
 * Help screen. The back button finishes it, a web view shows the bundled Help.html asset, and a
 * text view shows the app's versionName read from the package manager.
 */
package com.zenmenix.tianya.activity;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.zenmenix.tianya.R;

public class TianyaHelpActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);

        findViewById(R.id.bbs_nav_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TianyaHelpActivity.this.finish();
            }
        });

        WebView webView=(WebView)findViewById(R.id.webView1);
        webView.loadUrl("file:///android_asset/Help.html");

        try {
            // Flag 0 asks for no extra package details, since only versionName is read. If the
            // lookup fails, the version text keeps its layout default and the error is only
            // printed.
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            TextView textVersion = (TextView) findViewById(R.id.textVersion);
            textVersion.setText(pinfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

}
