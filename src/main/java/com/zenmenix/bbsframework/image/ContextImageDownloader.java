package com.zenmenix.bbsframework.image;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * The app's image downloader. A screen passes request headers (such as the thread's Referer) as
 * the display options' extraForDownloader, a Map of header name to value, and each request for
 * the image, redirects included, carries them.
 */
public class ContextImageDownloader extends BaseImageDownloader {

	public ContextImageDownloader(Context context) {
		super(context);
	}

	@Override
	protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
		HttpURLConnection conn = super.createConnection(url, extra);
		if (extra instanceof Map) {
			for (Map.Entry<?, ?> header : ((Map<?, ?>) extra).entrySet()) {
				if (header.getKey() != null && header.getValue() != null)
					conn.setRequestProperty(header.getKey().toString(), header.getValue().toString());
			}
		}
		return conn;
	}
}
