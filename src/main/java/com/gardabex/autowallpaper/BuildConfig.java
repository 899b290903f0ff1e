package com.gardabex.autowallpaper;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
