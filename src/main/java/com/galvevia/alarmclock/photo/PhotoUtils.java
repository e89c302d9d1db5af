/*
 * Serializable wrapper that carries a MyPhoto list as one object; the list starts empty and
 * setList replaces the reference.
 */
package com.galvevia.alarmclock.photo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 传参
 */
public class PhotoUtils implements Serializable {
	private static final long serialVersionUID = 1L;
	private List<MyPhoto> list = new ArrayList<MyPhoto>();

	public List<MyPhoto> getList() {
		return list;
	}

	public void setList(List<MyPhoto> list) {
		this.list = list;
	}

}
