package com.calbebex.bootbox;

public final class BuildConfig {
	public static final boolean DEBUG = true;
}
