/*
 * Keeps the app's settings in memory, backed by the private SharedPreferences "settings", and
 * picks day or night colours from the night flag. The constructor fills the cached fields through
 * reload(); each setter updates its field and commits at once, while password and account name are
 * read from preferences on every call. Board areas are read lazily from a private file through
 * DataFile and replaced by a copy in setAreas. getInstance() with no argument returns null until
 * init() or getInstance(Context) has run.
 */
package com.zenmenix.bbsframework.data.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * The app's settings and the colours the screens paint with. Settings live in the private
 * SharedPreferences "settings"; the board areas last loaded in a private file. One instance,
 * made by init() with the application context.
 */
public class ThemeManager {
	private static final String PREFS_NAME = "settings";
	private static final String AREAS_FILE = "areas";

	private static final String KEY_NIGHT = "night_mode";
	private static final String KEY_AUTO_IMAGES = "auto_load_images";
	private static final String KEY_FONT_SIZE = "font_size";
	private static final String KEY_HISTORY_SIZE = "history_size";
	private static final String KEY_FAST_SCROLL = "fast_scroll_mode";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_ACCOUNT = "account_name";

	// 日间颜色
	private static final int DAY_TEXT = 0xFF333333;
	private static final int DAY_READ_TEXT = 0xFF999999;
	private static final int DAY_HIGHLIGHT = 0xFF2A6FBF;
	private static final int DAY_HEADER_TEXT = 0xFF666666;
	private static final int DAY_BACKGROUND = 0xFFFFFFFF;
	private static final int DAY_LINE = 0xFFDDDDDD;
	// 夜间颜色
	private static final int NIGHT_TEXT = 0xFFAAAAAA;
	private static final int NIGHT_READ_TEXT = 0xFF666666;
	private static final int NIGHT_HIGHLIGHT = 0xFF5B9BE6;
	private static final int NIGHT_HEADER_TEXT = 0xFF888888;
	private static final int NIGHT_BACKGROUND = 0xFF000000;
	private static final int NIGHT_LINE = 0xFF333333;

	private static ThemeManager instance;

	private Context context;
	private SharedPreferences prefs;
	private boolean nightMode;
	private boolean autoLoadImages;
	private int fontSize;
	private int historySize;
	private int fastScrollMode;
	private ArrayList<Area> areas;

	private ThemeManager(Context context) {
		// The application context is kept so the single instance holds no activity; the given
		// context serves only when there is none.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		reload();
	}

	/**
	 * Makes the instance on the first call; later calls keep it.
	 */
	public static synchronized void init(Context context) {
		if (instance == null)
			instance = new ThemeManager(context);
	}

	public static ThemeManager getInstance() {
		return instance;
	}

	/**
	 * Makes the instance from the context when there is none yet; a null context only reads it.
	 */
	public static ThemeManager getInstance(Context context) {
		// This check runs outside the lock, but init checks again while synchronized, so two
		// racing callers still make one instance.
		if (instance == null && context != null)
			init(context);
		return instance;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Reads the settings again from storage.
	 */
	public void reload() {
		// First-run defaults: day mode, images load, middle font, 50-thread history, the system's
		// fast-scroll bar.
		nightMode = prefs.getBoolean(KEY_NIGHT, false);
		autoLoadImages = prefs.getBoolean(KEY_AUTO_IMAGES, true);
		fontSize = prefs.getInt(KEY_FONT_SIZE, 1);
		historySize = prefs.getInt(KEY_HISTORY_SIZE, 0);
		fastScrollMode = prefs.getInt(KEY_FAST_SCROLL, 1);
	}

	public boolean isNightMode() {
		return nightMode;
	}

	public void setNightMode(boolean nightMode) {
		this.nightMode = nightMode;
		// commit() writes synchronously on the calling thread, so the value is on disc when the
		// setter returns.
		prefs.edit().putBoolean(KEY_NIGHT, nightMode).commit();
	}

	public boolean isAutoLoadImages() {
		return autoLoadImages;
	}

	public void setAutoLoadImages(boolean autoLoadImages) {
		this.autoLoadImages = autoLoadImages;
		prefs.edit().putBoolean(KEY_AUTO_IMAGES, autoLoadImages).commit();
	}

	/**
	 * 0 small, 1 middle, 2 big.
	 */
	public int getFontSize() {
		return fontSize;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
		prefs.edit().putInt(KEY_FONT_SIZE, fontSize).commit();
	}

	/**
	 * The choice of history length: 0 for 50 threads, 1 for 100, 2 for 500.
	 */
	public int getHistorySize() {
		return historySize;
	}

	public void setHistorySize(int historySize) {
		this.historySize = historySize;
		prefs.edit().putInt(KEY_HISTORY_SIZE, historySize).commit();
	}

	/**
	 * Side of the fast-scroll bar: 0 left, 1 the system's bar, 2 right.
	 */
	public int getFastScrollMode() {
		return fastScrollMode;
	}

	public void setFastScrollMode(int fastScrollMode) {
		this.fastScrollMode = fastScrollMode;
		prefs.edit().putInt(KEY_FAST_SCROLL, fastScrollMode).commit();
	}

	public String getPassword() {
		// Not cached in a field, so reload() need not cover it; null when never set.
		return prefs.getString(KEY_PASSWORD, null);
	}

	public void setPassword(String password) {
		prefs.edit().putString(KEY_PASSWORD, password).commit();
	}

	public String getAccountName() {
		return prefs.getString(KEY_ACCOUNT, null);
	}

	public boolean getBoolean(String key, Boolean defValue) {
		// defValue is unboxed, so a null default throws NullPointerException.
		return prefs.getBoolean(key, defValue.booleanValue());
	}

	public void setBoolean(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}

	/**
	 * The board areas last loaded; empty before the first load.
	 */
	@SuppressWarnings("unchecked")
	public synchronized ArrayList<Area> getAreas() {
		if (areas == null) {
			Object saved = DataFile.read(context, AREAS_FILE);
			// A missing or unreadable file, or one holding another type, yields an empty list that
			// is not written back until setAreas.
			areas = saved instanceof ArrayList ? (ArrayList<Area>) saved : new ArrayList<Area>();
		}
		return areas;
	}

	public synchronized void setAreas(ArrayList<Area> areas) {
		// Copying means later changes to the caller's list leave the stored areas alone; a null
		// argument throws.
		this.areas = new ArrayList<Area>(areas);
		DataFile.write(context, AREAS_FILE, this.areas);
	}

	/****** Colours ******/
	public int getTextColor() {
		// The colours are ARGB ints with full alpha, ready for setTextColor and similar calls.
		return nightMode ? NIGHT_TEXT : DAY_TEXT;
	}

	public int getReadTextColor() {
		return nightMode ? NIGHT_READ_TEXT : DAY_READ_TEXT;
	}

	public int getHighlightColor() {
		return nightMode ? NIGHT_HIGHLIGHT : DAY_HIGHLIGHT;
	}

	public int getHeaderTextColor() {
		return nightMode ? NIGHT_HEADER_TEXT : DAY_HEADER_TEXT;
	}

	public int getBackgroundColor() {
		return nightMode ? NIGHT_BACKGROUND : DAY_BACKGROUND;
	}

	public int getLineColor() {
		return nightMode ? NIGHT_LINE : DAY_LINE;
	}
}
