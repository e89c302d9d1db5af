/*
 * Mutable data holder for one message row, shared by friend and system messages; setters fill it
 * and getters expose the id, sender, text fields, time, read status and avatar fields.
 */
package com.galvevia.alarmclock.bean;

/**
 * 一条信息：好友信息（/wake/user/getFriendMsg）和系统信息（/wake/user/getSysMsg）共用。
 * 系统信息没有发送者和头像，imageName、downloadUrl 为 null。
 */
public class FriendMessage {

	/**
	 * Int fields default to 0 and String fields to null, so an unset sender reads as 0 and an
	 * unset status reads as unread.
	 */
	private int mid;
	private int sender;
	private String nickname;
	/**
	 * Sex and region have setters only; nothing in this class reads them back.
	 */
	private int sex;
	private String region;
	/** 内容的前10个字 */
	private String title;
	private String content;
	/**
	 * The publish time is kept as the string given to the setter; no parsing or formatting happens
	 * here.
	 */
	private String publishtime;
	/** 0 未读，1 已读 */
	private int status;
	private String imageName;
	private String downloadUrl;

	public int getMid() {
		return mid;
	}

	public void setMid(int mid) {
		this.mid = mid;
	}

	public int getSender() {
		return sender;
	}

	public void setSender(int sender) {
		this.sender = sender;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getPublishtime() {
		return publishtime;
	}

	public void setPublishtime(String publishtime) {
		this.publishtime = publishtime;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getImageName() {
		return imageName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}
}
