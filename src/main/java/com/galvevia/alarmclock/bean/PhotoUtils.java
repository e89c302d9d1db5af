/*
 * Wraps a list of MyPhoto in a Serializable holder; the list starts empty rather than null, and
 * setList replaces it by reference.
 */
package com.galvevia.alarmclock.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PhotoUtils implements Serializable{

	
	private static final long serialVersionUID = 1L;
	private List<MyPhoto> list = new ArrayList<MyPhoto>();
	
	public List<MyPhoto> getList() {
		return list;
	}
	
	public void setList(List<MyPhoto> list) {
		this.list = list;
	}
}
