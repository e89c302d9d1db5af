/*
 * Filters file names down to image files by extension, for use with File.list or listFiles. accept
 * ignores the directory and passes a name whose lowercased form ends in .gif, .jpg, .png or .jpeg;
 * for example "IMG_01.JPG" becomes "img_01.jpg" and passes, while "a.jpg.tmp" fails.
 */
package com.galvevia.alarmclock.adapter;

import android.annotation.SuppressLint;

import java.io.File;
import java.io.FilenameFilter;

public class OnAdapterScrollListener implements FilenameFilter {

	@SuppressLint("DefaultLocale")
	public boolean isGif(String name) {
		return name.toLowerCase().endsWith(".gif");
	}

	@SuppressLint("DefaultLocale")
	public boolean isJpg(String name) {
		return name.toLowerCase().endsWith(".jpg");
	}

	@SuppressLint("DefaultLocale")
	public boolean isPng(String name) {
		return name.toLowerCase().endsWith(".png");
	}

	@SuppressLint("DefaultLocale")
	public boolean isJpeg(String name) {
		return name.toLowerCase().endsWith(".jpeg");
	}

	@Override
	public boolean accept(File dir, String filename) {
		boolean gif = isGif(filename);
		boolean jpg = isJpg(filename);
		boolean png = isPng(filename);
		boolean jpeg = isJpeg(filename);
		return gif || jpg || png || jpeg;
	}
}
