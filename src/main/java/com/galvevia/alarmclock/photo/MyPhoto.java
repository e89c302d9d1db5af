/*
 * Serializable holder for one picture's file name and absolute path; both setters store the given
 * string unchanged.
 */
package com.galvevia.alarmclock.photo;

import java.io.Serializable;

/**
 * 照片类
 */
public class MyPhoto implements Serializable {
	private static final long serialVersionUID = 1L;
	// 图片文件名
	private String path_name;
	// 图片文件绝对路径
	private String path_absolute;

	// 获取图片文件名
	public String getFileName() {
		return path_name;
	}

	// 设置图片文件名
	public void setFileName(String path_file) {
		this.path_name = path_file;
	}

	// 获取图片文件绝对路径
	public String getPath_absolute() {
		return path_absolute;
	}

	// 设置图片文件绝对路径
	public void setPath_absolute(String path_absolute) {
		this.path_absolute = path_absolute;
	}

}
