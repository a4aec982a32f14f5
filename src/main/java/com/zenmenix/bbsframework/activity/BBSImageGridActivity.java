/*
 * Shows image URLs from the launching intent in a grid, with a progress bar on each cell while its
 * image loads. The gridView field, which is inherited, gets the adapter and a click listener that
 * opens BBSImagePagerActivity at the tapped position with the full URL array. Unlike the gallery
 * screen, disc caching here does not depend on CacheConfig.
 */
package com.zenmenix.bbsframework.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zenmenix.bbsframework.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

public class BBSImageGridActivity extends BBSAbsListViewBaseActivity {

	String[] imageUrls;
	
	DisplayImageOptions displayOptions;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_image_grid);
		
		Bundle bundle = getIntent().getExtras();
		// The intent must carry extras with the IMAGES array; the adapter's count and every cell
		// read it.
		imageUrls = bundle.getStringArray("com.zenmenix.bbsframework.activity.BBSImageBaseActivity.IMAGES");
		
	    // Built once and shared by all cells: images are cached in memory and on disc, EXIF
	    // orientation is applied, and RGB_565 halves bitmap memory.
	    displayOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.drawable.ic_stub)
			.showImageForEmptyUri(R.drawable.ic_empty)
			.showImageOnFail(R.drawable.ic_error)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.considerExifParams(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();

		gridView = (GridView) findViewById(R.id.gridview);
		((GridView)gridView).setAdapter(new GridImageAdapter());
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openImagePager(position);
			}
		});
	}
	
	private void openImagePager(int position) {
		Intent intent = new Intent(this, BBSImagePagerActivity.class);
		intent.putExtra("com.zenmenix.bbsframework.activity.BBSImageBaseActivity.IMAGES", imageUrls);
		intent.putExtra("com.zenmenix.bbsframework.activity.BBSImageBaseActivity.IMAGE_POSITION", position);
		startActivity(intent);
	}

	/**
	 * getItem returns null, so callers should use the position or id, which index imageUrls.
	 */
	public class GridImageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return imageUrls.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder holder;
			// A new cell is inflated and its views are looked up once; recycled cells get them
			// back from the tag, which avoids repeated findViewById calls.
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.item_grid_image, parent, false);
				holder = new ViewHolder();
				assert view != null;
				holder.imageView = (ImageView) view.findViewById(R.id.image);
				holder.progressBar = (ProgressBar) view.findViewById(R.id.progress);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			// The anonymous listener needs a final reference to the cell's holder to update its
			// progress bar.
			final ViewHolder currentHolder = holder;
			imageLoader.displayImage(imageUrls[position], holder.imageView, displayOptions, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							// The bar is reset and shown when a load starts, and hidden on failure
							// or on completion.
							currentHolder.progressBar.setProgress(0);
							currentHolder.progressBar.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							currentHolder.progressBar.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedBitmap) {
							currentHolder.progressBar.setVisibility(View.GONE);
						}
					});
			return view;
		}
		
	    /**
	     * Caches a cell's image and progress bar views; it is stored as the view's tag.
	     */
	    class ViewHolder {
	        ImageView imageView;
	        ProgressBar progressBar;
	    }
	}
}
