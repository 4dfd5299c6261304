/*
 * Mutable record for one launcher entry; fields start empty, and installed is filled in later from
 * the device's app list.
 */
package com.fenvimex.gamelauncher;

public class GameInfo {

	String title;
	String description;
	String imageUrl;
	String downloadUrl;
	String appUrl;
	String titleTag;
	boolean installed;

	public GameInfo() {
		title = null;
		description = null;
		imageUrl = null;
		downloadUrl = null;
		appUrl = null;
		titleTag = null;
		installed = false;
	}
	
}
