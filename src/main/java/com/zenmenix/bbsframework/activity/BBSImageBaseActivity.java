/*
 * Base for the image screens: it shares the ImageLoader instance and adds an options menu whose
 * two items clear the loader's memory cache or its disc cache. Subclasses can return false from
 * shouldShowMenu to show no menu.
 */
package com.zenmenix.bbsframework.activity;

import android.view.Menu;
import android.view.MenuItem;

import com.zenmenix.bbsframework.R;
import com.nostra13.universalimageloader.core.ImageLoader;

public class BBSImageBaseActivity extends BBSActivity {

    protected ImageLoader imageLoader = ImageLoader.getInstance();

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (shouldShowMenu()) {
            getMenuInflater().inflate(R.menu.ac_image_menu, menu);
        } else {
            // Returning false tells the system to show no menu.
            return false;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
    	if (R.id.item_clear_memory_cache == item.getItemId()) {
    		imageLoader.clearMemoryCache();
    	} else if (R.id.item_clear_disc_cache == item.getItemId()) {
    		imageLoader.clearDiscCache();
    	} else {
            // Any other item is reported as unhandled, so other handlers can still process it.
            result = false;
        }
        return result;
    }

    public boolean shouldShowMenu(){
        return true;
    }

}
