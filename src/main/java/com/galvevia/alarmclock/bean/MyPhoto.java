/*
 * Describes one photo as a directory path plus a file name, and is Serializable so it can be
 * stored or passed whole.
 */
package com.galvevia.alarmclock.bean;

import java.io.Serializable;

public class MyPhoto implements Serializable{
	
	private static final long serialVersionUID = 1L;
	private String path_name;
	private String path_absolute;
	
	
	public String getFileName() {
		return path_name;
	}
	/**
	 * The file name is kept in path_name, and getFileName returns it unchanged.
	 */
	public void setFileName(String path_file) {
		this.path_name = path_file;
	}
	public String getPath_absolute() {
		return path_absolute;
	}
	public void setPath_absolute(String path_absolute) {
		this.path_absolute = path_absolute;
	}
}
