package com.zenmenix.tianya;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

/**
 * Host side: Robolectric's TabHost puts each tab's indicator in the tab host itself, not in the
 * TabWidget as Android does; this moves it there. Tab content is still not started by it.
 */
@Implements(TabHost.class)
public class TabIndicatorShadow extends ShadowTabHost {

    @Implementation
    @Override
    protected void addTab(TabHost.TabSpec spec) {
        super.addTab(spec);
        View indicator = ((ShadowTabSpec) Shadow.extract(spec)).getIndicatorAsView();
        if (indicator != null) {
            ((ViewGroup) indicator.getParent()).removeView(indicator);
            getTabWidget().addView(indicator);
        }
    }
}
