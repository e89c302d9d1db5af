package com.galvevia.alarmclock.bean;

/**
 * One gold top-up record of the top-up history.
 */
public class GoldTopUpHistoryData {

	private String time;
	private int gold;

	public GoldTopUpHistoryData() {
	}

	public String getTime() {
		return time;
	}

	public int getGold() {
		return gold;
	}
}
