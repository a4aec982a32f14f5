/*
 * Shows a swipeable gallery of images whose URLs arrive in the launching intent's extras, opening
 * at a chosen page. onCreate reads the URL array, the start page and an optional referrer. The
 * start page is replaced by the saved one when the activity is recreated, and the referrer becomes
 * a Referer header handed to the downloader through extraForDownloader. It builds one
 * DisplayImageOptions and gives the URLs to ImagePagerAdapter. The adapter inflates each page on
 * demand, labels it "n/total" and asks the inherited imageLoader to fill its ImageView while a
 * spinner shows progress.
 */
package com.zenmenix.bbsframework.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmenix.bbsframework.R;
import com.zenmenix.bbsframework.core.util.CacheConfig;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.HashMap;
import java.util.Map;

public class BBSImagePagerActivity extends BBSImageBaseActivity {

	/**
	 * Built once in onCreate before the adapter exists, so every page that instantiateItem creates
	 * loads with the same options.
	 */
	DisplayImageOptions imageOptions;
	ViewPager viewPager;

	private class ImagePagerAdapter extends PagerAdapter {

		private String[] imageUrls;
		private LayoutInflater inflater;

		ImagePagerAdapter(String[] images) {
			this.imageUrls = images;
			inflater = getLayoutInflater();
		}

		/**
		 * Expects a 1-based index: with 5 URLs, formatPageIndex(3) gives "3/5".
		 */
		public String formatPageIndex(int index) {
			return String.format("%d/%d", index, imageUrls.length);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The object is the layout that instantiateItem returned, so this undoes its addView.
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return imageUrls.length;
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {

			// attachToRoot is false because the layout is added to the pager explicitly below.
			View imageLayout = inflater.inflate(R.layout.item_pager_image, view, false);
			assert imageLayout != null;
			final ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
			final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);
			final TextView indexView = (TextView) imageLayout.findViewById(R.id.textView);
			
			// Positions are 0-based, so the first page reads "1/5" for five images.
			indexView.setText(formatPageIndex(position + 1));

			// The spinner is captured as final so each page's listener shows and hides only its
			// own spinner.
			imageLoader.displayImage(imageUrls[position], imageView, imageOptions, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							spinner.setVisibility(View.VISIBLE);
						}
						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							// Turns the loader's failure type into a short toast text. The failure
							// image itself comes from showImageOnFail in the options.
							String message = null;
							switch (failReason.getType()) {
							case IO_ERROR:
								message = "Input/Output error";
								break;
							case DECODING_ERROR:
								message = "Image can't be decoded";
								break;
							case NETWORK_DENIED:
								message = "Downloads are denied";
								break;
							case OUT_OF_MEMORY:
								message = "Out Of Memory error";
								break;
							case UNKNOWN:
								message = "Unknown error";
								break;
							}
							Toast.makeText(BBSImagePagerActivity.this, message, Toast.LENGTH_SHORT).show();
							spinner.setVisibility(View.GONE);
						}
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							spinner.setVisibility(View.GONE);
						}
					});

			// The returned layout doubles as the page's key object, which isViewFromObject and
			// destroyItem rely on.
			view.addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Identity of view and key holds because instantiateItem returns the page view itself.
			return view.equals(object);
		}

		/**
		 * Nothing is restored: pages are rebuilt from the URL array, and the current page is kept
		 * by the activity's own instance state.
		 */
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			// Window features must be requested before setContentView adds content, hence this
			// order.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ac_image_pager);

		Bundle bundle = getIntent().getExtras();
		assert bundle != null;
		// These keys must match the ones the launching code writes into the extras.
		String[] imageUrls = bundle.getStringArray("com.zenmenix.bbsframework.activity.BBSImageBaseActivity.IMAGES");
		int pagerPosition = bundle.getInt("com.zenmenix.bbsframework.activity.BBSImageBaseActivity.IMAGE_POSITION", 0);
		// On recreation the saved page wins over the intent's start page, so a rotation stays on
		// the image being viewed.
		if (savedInstanceState != null) {
			pagerPosition = savedInstanceState.getInt("STATE_POSITION");
		}
		
		String ref = bundle.getString("com.zenmenix.bbsframework.activity.BBSImageBaseActivity.IMAGE_REF");
		// Stays null without a referrer, so no extra headers reach the downloader.
		Map<String, String> headers = null;
		if(ref!=null){
			headers = new HashMap<String, String>();
			headers.put("Referer", ref);
		}
		

		// The two builders differ only in cacheOnDisc(true).
		if(CacheConfig.isDiskCacheEnabled()){
			imageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_empty)
					.showImageOnFail(R.drawable.ic_error)
					.resetViewBeforeLoading(true)
					.cacheOnDisc(true)
					.imageScaleType(ImageScaleType.EXACTLY)
					.considerExifParams(true)
					.displayer(new FadeInBitmapDisplayer(300))
					.extraForDownloader(headers)
					.build();
		}else{
		    imageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_empty)
					.showImageOnFail(R.drawable.ic_error)
					.resetViewBeforeLoading(true)
					.imageScaleType(ImageScaleType.EXACTLY)
					.considerExifParams(true)
					.displayer(new FadeInBitmapDisplayer(300))
					.extraForDownloader(headers)
					.build();
			
		}

		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(new ImagePagerAdapter(imageUrls));
		// Called after setAdapter, since the pager can only select a page its adapter has.
		viewPager.setCurrentItem(pagerPosition);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Written under the same key that onCreate reads back.
		outState.putInt("STATE_POSITION", viewPager.getCurrentItem());
	}
}
