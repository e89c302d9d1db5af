package com.galvevia.alarmclock.bean;

import java.util.List;

/**
 * A friend's alarm as shown on the profile page. repeat holds the weekday labels ("周一" ...),
 * empty for a one-off alarm.
 */
public class Alarm {

	private int id;
	private List<String> repeat;
	private String time;
	private String status;
	private String type;
	private String role;
	private String remark;

	public Alarm(int id, List<String> repeat, String time, String status, String type,
			String role, String remark) {
		this.id = id;
		this.repeat = repeat;
		this.time = time;
		this.status = status;
		this.type = type;
		this.role = role;
		this.remark = remark;
	}

	public int getId() {
		return id;
	}

	public List<String> getRepeat() {
		return repeat;
	}

	public String getTime() {
		return time;
	}
}
