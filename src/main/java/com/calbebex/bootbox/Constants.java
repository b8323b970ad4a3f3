/*
 * Shared string constants: a log tag, a set of server endpoint addresses and a thumbnail address
 * pattern. Fields in an interface are implicitly public, static and final, so they can be read as
 * Constants.NAME or used directly by any class that implements the interface.
 */
package com.calbebex.bootbox;

public interface Constants {
	
	public static final String TAG = "com.calbebex.bootbox";

	/**
	 * %1$s is a positional placeholder that String.format replaces with its first argument.
	 * SERVER_UPLOAD and MENU_THUMB_URL need the same formatting before use.
	 */
	public final String SERVER_GET_ANIMATIONS = "http://server.example/bootbox/bootanimations/FetchAllFrom%1$s.php";
	public final String SERVER_UPLOAD = "http://server.example/bootbox/bootanimations/UploadTo%1$s.php";
	public final String SERVER_GET_LAST_ANIMATIONS = "http://server.example/bootbox/bootanimations/GetLastEntries.php";
	public final String SERVER_GET_LAST_WPENDING_ANIMATIONS = "http://server.example/bootbox/bootanimations/GetLastEntriesPending.php";
	public final String SERVER_GET_ALL_ANIMATIONS = "http://server.example/bootbox/bootanimations/FetchAllFromEverywhere.php";
	public final String SERVER_NEW_ANIMATION = "http://server.example/bootbox/bootanimations/db_add_boot.php";
	public final String SERVER_ANIMATION_CLEANUP = "http://server.example/bootbox/bootanimations/db_cleanup.php";
	public final String SERVER_UPDATE_DOWNLOAD_COUNTER = "http://server.example/bootbox/bootanimations/db_update_download_counter.php";

	public final String MENU_THUMB_URL = "http://server.example/bootbox/thumbnail/menus/%1$s_thumb.png"; 

}
