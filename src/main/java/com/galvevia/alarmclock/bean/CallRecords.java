/*
 * Holds one call record: the other user's id and nickname, an image name with its download URL,
 * the call time, the duration and the award.
 */
package com.galvevia.alarmclock.bean;

/**
 * 一条通话记录（/wake/user/callRecord 的 callout / callin）
 */
public class CallRecords {

	/** 对方用户id */
	private int fid;
	private String nickname;
	private String callTime;
	private int duration;
	private int award;
	private String imageName;
	private String downloadUrl;

	public int getFid() {
		return fid;
	}

	public void setFid(int fid) {
		this.fid = fid;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getCallTime() {
		return callTime;
	}

	public void setCallTime(String callTime) {
		this.callTime = callTime;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public void setAward(int award) {
		this.award = award;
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
