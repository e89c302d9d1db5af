package com.galvevia.alarmclock.bean;

/**
 * A character ("角色") that can wake the user, offered in the clock-type dialog.
 */
public class Character_clock {

	private String name;
	private String introduction;

	public Character_clock() {
	}

	public String getName() {
		return name;
	}

	public String getIntroduction() {
		return introduction;
	}
}
