/*
 * Shows a horizontal Gallery of image URLs taken from the launching intent. Display options are
 * built once in onCreate and are used by each getView call. Tapping an item opens
 * BBSImagePagerActivity with the same URL array and the tapped position.
 */
package com.zenmenix.bbsframework.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.zenmenix.bbsframework.R;
import com.zenmenix.bbsframework.core.util.CacheConfig;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class BBSImageGalleryActivity extends BBSImageBaseActivity {

    String[] imageUrls;

    DisplayImageOptions displayOptions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_image_gallery);

        // The intent must carry extras that hold the IMAGES array; getCount reads its length for
        // every layout pass.
        Bundle bundle = getIntent().getExtras();
        imageUrls = bundle.getStringArray("com.zenmenix.bbsframework.activity.BBSImageBaseActivity.IMAGES");

        DisplayImageOptions.Builder builder = null;

        // Disc caching is added only when CacheConfig reports the disk cache as enabled; both
        // branches share the stub, empty and error drawables and the memory cache.
        if (CacheConfig.isDiskCacheEnabled())
            builder = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_stub)
                    .showImageForEmptyUri(R.drawable.ic_empty)
                    .showImageOnFail(R.drawable.ic_error)
                    .cacheInMemory(true)
                    .cacheOnDisc(true);
        else
            builder = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_stub)
                    .showImageForEmptyUri(R.drawable.ic_empty)
                    .showImageOnFail(R.drawable.ic_error)
                    .cacheInMemory(true);

        // EXIF orientation is applied, and RGB_565 stores 2 bytes per pixel instead of 4 for
        // ARGB_8888, which halves bitmap memory.
        displayOptions = builder.considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        Gallery gallery = (Gallery) findViewById(R.id.gallery);
        gallery.setAdapter(new ImageAdapter());
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openImagePager(position);
            }
        });
    }

    /**
     * The pager receives the full URL array and the start index, so it can page through every
     * image starting at the one tapped.
     */
    private void openImagePager(int position) {
        Intent intent = new Intent(this, BBSImagePagerActivity.class);
        intent.putExtra("com.zenmenix.bbsframework.activity.BBSImageBaseActivity.IMAGES", imageUrls);
        intent.putExtra("com.zenmenix.bbsframework.activity.BBSImageBaseActivity.IMAGE_POSITION", position);
        startActivity(intent);
    }

    /**
     * Item and id are both the position, which indexes imageUrls directly.
     */
    private class ImageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return imageUrls.length;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is reused; a new one is inflated only when none is offered.
            ImageView imageView = (ImageView) convertView;
            if (imageView == null) {
                imageView = (ImageView) getLayoutInflater().inflate(R.layout.item_gallery_image, parent, false);
            }

            imageLoader.displayImage(imageUrls[position], imageView, displayOptions);

            return imageView;
        }
    }
}
