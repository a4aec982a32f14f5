package com.zenmenix.bbsframework.core.util;

/**
 * How images are cached: the image screens ask whether to cache on disc, and the application
 * whether to bound the disc cache when it sets up the image loader.
 */
public class CacheConfig {

	private static final boolean DISK_CACHE_ENABLED = true;

	private static final boolean LIMITED_DISC_CACHE = true;

	/**
	 * True when loaded images are also kept on disc, not only in memory.
	 */
	public static boolean isDiskCacheEnabled() {
		return DISK_CACHE_ENABLED;
	}

	/**
	 * True when the disc cache is bounded in size.
	 */
	public static boolean useLimitedDiscCache() {
		return DISK_CACHE_ENABLED && LIMITED_DISC_CACHE;
	}
}
