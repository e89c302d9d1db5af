/*
 * Immutable user snapshot whose constructor takes all ten fields; getters expose only nickname,
 * account, sex, region and the head image.
 */
package com.galvevia.alarmclock.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 个人主页显示的用户：资料、闹钟和动态
 */
public class User implements Serializable {

	private int id;
	private String nickname;
	private String account;
	private String headimage;
	private String token;
	/** "1" 男，其他 女 */
	private String sex;
	private String region;
	private String level;
	/**
	 * Serializing a User also serializes these lists, so their elements must be serializable too.
	 */
	private List<Alarm> alarms;
	private List<Dynamic> dynamics;

	public User(int id, String nickname, String account, String headimage, String token, String sex,
			String region, String level, List<Alarm> alarms, List<Dynamic> dynamics) {
		this.id = id;
		this.nickname = nickname;
		this.account = account;
		this.headimage = headimage;
		this.token = token;
		this.sex = sex;
		this.region = region;
		this.level = level;
		this.alarms = alarms;
		this.dynamics = dynamics;
	}

	public String getNickname() {
		return nickname;
	}

	public String getAccount() {
		return account;
	}

	public String getSex() {
		return sex;
	}

	public String getRegion() {
		return region;
	}

	/**
	 * Returns headimage under a different name.
	 */
	public String getIconPath() {
		return headimage;
	}
}
